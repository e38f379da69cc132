package ch.glue.fagime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.AliasPaymentMethodReka;
import ch.glue.fagime.R;
import ch.glue.fagime.gesture.OnSwipeTouchListener;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.quaberen.QuaberenHelper;

import java.util.List;

/**
 * Lists saved payment aliases. The row text, check mark and gesture handling depend on flags from
 * the constructors and setters. Every row uses R.layout.list_cards, whatever resource is passed.
 */
public class SavedPaymentMethodsListAdapter extends ArrayAdapter<DataTransAliasPaymentInfo> {

    private static final String TAG = "SavedPaymentMethodsListAdapter";

    private boolean quaberenModeEnabled;
    /**
     * The first constructor leaves this false, so rows show arrows rather than check marks.
     */
    private boolean checkMarkModeEnabled = false;
    private boolean dragSlideViewDisabled = false;
    private boolean swipeListenerEnabled = false;

    private User user;
    private Context context;
    private List<DataTransAliasPaymentInfo> paymentInfoList;
    private PaymentMethodsListener callback;

    /**
     * Constructor for the adapter
     *
     * @param context context of acitivity
     * @param resource     layout resource id
     * @param paymentInfos list of payment options
     * @param user         current user logged in
     */
    public SavedPaymentMethodsListAdapter(Context context, int resource, List<DataTransAliasPaymentInfo> paymentInfos, User user, boolean quaberenModeEnabled) {
        super(context, resource, paymentInfos);
        Logger.d(TAG, "SavedPaymentMethodsListAdapter(quaberenModeEnabled = "+quaberenModeEnabled+")");
        this.paymentInfoList = paymentInfos;
        this.context = context;
        this.user = user;
        this.quaberenModeEnabled = quaberenModeEnabled;
    }

    /**
     * Constructor for the adapter
     *
     * @param context           context of acitivity
     * @param resource          layout resource id
     * @param paymentInfos      list of payment options
     * @param user              current user logged in
     * @param checkMarkModeEnabled if true checkmarks will be used for indicating the active payment methids
     *                             otherwise arrows will be used
     * @param quaberenModeEnabled true if Quaberen mode is enabled
     */
    public SavedPaymentMethodsListAdapter(Context context, int resource, List<DataTransAliasPaymentInfo> paymentInfos,
                                          User user, boolean checkMarkModeEnabled, boolean quaberenModeEnabled) {
        super(context, resource, paymentInfos);
        Logger.d(TAG, "SavedPaymentMethodsListAdapter(quaberenModeEnabled = "+quaberenModeEnabled+")");
        this.paymentInfoList = paymentInfos;
        this.context = context;
        this.user = user;
        this.checkMarkModeEnabled = checkMarkModeEnabled;
        this.quaberenModeEnabled = quaberenModeEnabled;
    }

    /**
     * If set to true the view which allows to drag the dialog up/down will be hidden.
     *
     * @param dragSlideViewDisabled true to hide the drag handle
     */
    public void setDragSlideViewDisabled(boolean dragSlideViewDisabled) {
        this.dragSlideViewDisabled = dragSlideViewDisabled;
    }

    /**
     * If set to true, swipe left and touch on an item are reported to the callback
     * @param swipeListenerEnabled true to enable the swipe listener
     */
    public void setSwipeListenerEnabled(boolean swipeListenerEnabled) {
        this.swipeListenerEnabled = swipeListenerEnabled;
    }

    /**
     * Sets the logged in user
     *
     * @param user logged in user
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Sets the callback to handle click listener of payment methods
     *
     * @param callback the callback to handle click listener of payment methods
     */
    public void setCallback(PaymentMethodsListener callback) {
        this.callback = callback;
    }


    /**
     * TextView customization
     *
     * @param position the position of the view
     * @param convertView the view
     * @param parent the parent
     * @return the created view
     */
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_cards, parent, false);
        }

        final DataTransAliasPaymentInfo paymentInfo = this.paymentInfoList.get(position);

        // The handle is only ever hidden here and never shown again.
        if (dragSlideViewDisabled) {
            convertView.findViewById(R.id.fling_handle_cards).setVisibility(View.GONE);
        }
        // A fresh listener is installed on each bind, so callbacks report the item and position
        // currently shown in this row.
        if (swipeListenerEnabled) {
            convertView.setOnTouchListener(new OnSwipeTouchListener(convertView.getContext()) {

                @Override
                public void onSwipeLeft() {
                    if (callback != null) {
                        callback.onPaymentMethodLeftSwipe(paymentInfo, position);
                    }
                }

                @Override
                public void onTouch() {
                    if (callback != null) {
                        callback.onPaymentMethodClick(paymentInfo, position);
                    }
                }
            });
        }

        TextView cardTextView = convertView.findViewById(R.id.card_text);
        final ImageView checkMarkImage = convertView.findViewById(R.id.arrow_or_check_mark_image);

        // With no payment option the row shows the buy label and the check-mark image is left
        // untouched.
        if (paymentInfo.getPaymentOpt() == null) {
            cardTextView.setText(R.string.ticket_buy);
        } else if ("TWI".equals(paymentInfo.getPaymentOpt().getId()) || "SAM".equals(paymentInfo.getPaymentOpt().getId())) {
            // For TWI and SAM only the payment option name is shown
            cardTextView.setText(paymentInfo.getPaymentOpt().getName());
            setCheckMarkVisibility(checkMarkModeEnabled, paymentInfo, checkMarkImage);
        } else {
            cardTextView.setText(paymentInfo.getPaymentOpt().getName());
            setCheckMarkVisibility(checkMarkModeEnabled, paymentInfo, checkMarkImage);

            // Decryption is only attempted with a user set. Otherwise the row keeps the option
            // name set above.
            if(user != null) {
                // Any failure in decrypting or parsing is logged and the row keeps the plain
                // option name.
                try {
                    String decryptedPaymentMethodString = UserHelper.decryptPaymentMethodString(context, paymentInfo.getEncryptedPm());
                    AliasPaymentMethod paymentMethod = UserHelper.extractAliasPaymentMethodFromDecryptedPmString(decryptedPaymentMethodString);
                    if (paymentMethod instanceof AliasPaymentMethodCreditCard) {
                        AliasPaymentMethodCreditCard aliasPaymentMethodCreditCard = (AliasPaymentMethodCreditCard) paymentMethod;
                        // Text becomes the option name, a space and the masked card number.
                        cardTextView.setText(paymentInfo.getPaymentOpt().getName() + " " + aliasPaymentMethodCreditCard.getMaskedCardNumber());
                    } else if (paymentMethod instanceof AliasPaymentMethodReka) {
                        AliasPaymentMethodReka aliasPaymentMethodReka = (AliasPaymentMethodReka) paymentMethod;
                        cardTextView.setText(paymentInfo.getPaymentOpt().getName() + " " + aliasPaymentMethodReka.getMaskedCardNumber());
                    } else {
                        Logger.d(TAG, "Payment method is not a credit or reka card");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error decrypting or deserializing payment info", e);
                }
            }
        }

        return convertView;
    }

    /**
     * In check-mark mode only the active alias shows the image, now a check mark. Otherwise the
     * image is always visible with its existing drawable.
     */
    private void setCheckMarkVisibility(boolean checkMarkModeEnabled, DataTransAliasPaymentInfo paymentInfo, ImageView checkMarkImage) {
        // If checkmark mode set, we display the check mark on the active payment method
        if (checkMarkModeEnabled) {
            Context context = getContext();
            DataTransAliasPaymentInfo activePaymentInfo = null;
            if (quaberenModeEnabled) {
                // In Quaberen mode the active alias comes from the stored Quaberen user. With no
                // stored user it stays null.
                final QuaberenUser quaberenUser = QuaberenHelper.getInstance(context).loadQuaberenUser();
                if (quaberenUser != null) {
                    activePaymentInfo = quaberenUser.getActivePaymentInfo();
                }
            } else {
                // user is dereferenced here, so check-mark mode outside Quaberen mode requires a
                // user to be set.
                activePaymentInfo = user.getActivePaymentAlias();
            }
            // Matching relies on DataTransAliasPaymentInfo.equals.
            boolean showCheckMark = paymentInfo.equals(activePaymentInfo);
            checkMarkImage.setImageResource(R.drawable.check_mark_black);
            checkMarkImage.setVisibility(showCheckMark ? View.VISIBLE : View.GONE);
        } else {
            checkMarkImage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Listener interace to handle payment method clicks
     */
    public interface PaymentMethodsListener {
        void onPaymentMethodClick(@NonNull DataTransAliasPaymentInfo paymentInfo, int position);
        void onPaymentMethodLeftSwipe(@NonNull DataTransAliasPaymentInfo paymentInfo, int position);
    }
}
