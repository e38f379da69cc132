/*
 * Shows each PaymentOption as a row with its name and an icon that MyPaymentMethod supplies for
 * the option's id. Rows are recycled but keep no view holder, so the title and icon views are
 * looked up again on every bind.
 */
package ch.glue.fagime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;

import java.util.List;

/**
 * Represents the List of Payment Options
 */
public class PaymentOptionAdapter extends ArrayAdapter<PaymentOption> {

    /**
     * Same list as given to the superclass; getView reads options from it by position.
     */
    private List<PaymentOption> paymentOptions;
    private Context context;

    public PaymentOptionAdapter(Context context, int textViewResourceId, List<PaymentOption> paymentOptions) {
        super(context, textViewResourceId, paymentOptions);
        this.paymentOptions = paymentOptions;
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            // The inflater is fetched only when a new row must be created.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_paymentoptions, null);
        }

        PaymentOption option = paymentOptions.get(position);
        // The option id is passed to MyPaymentMethod.valueOf to get the method whose resource id
        // becomes the icon.
        MyPaymentMethod method = MyPaymentMethod.valueOf(option.getId());

        TextView title = convertView.findViewById(R.id.payoption);
        title.setText(option.getName());

        ImageView icon = convertView.findViewById(R.id.img);
        icon.setImageResource(method.getResourceId());

        return convertView;
    }

}
