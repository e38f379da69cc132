/*
 * Displays a ticket's security element from the TicketValidity passed through newInstance. When a
 * Base64 image is present it is shown; otherwise the short and long codes are shown as text. The
 * background shows the ticket's state: green while validUntil has not passed and red after it.
 * Orange replaces both whenever the time-in-sync flag is false. onCreate restores the validity and
 * the flag from the arguments before onCreateView uses them.
 */
package ch.glue.fagime.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.TicketValidity;
import ch.glue.fagime.util.Logger;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SecurityElementFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SecurityElementFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String TICKET_VALIDITY = "validity";
    private static final String TIME_IN_SYNC = "timeInSync";

    private TicketValidity validity;
    private boolean timeInSync;


    public SecurityElementFragment() {
        //Empty constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ticketValidity ticket validity.
     * @param timeInSync     time in sync
     * @return A new instance of fragment SecurityElementFragment.
     */
    public static SecurityElementFragment newInstance(
            TicketValidity ticketValidity, boolean timeInSync) {
        SecurityElementFragment fragment = new SecurityElementFragment();
        Bundle args = new Bundle();
        args.putSerializable(TICKET_VALIDITY, ticketValidity);
        args.putBoolean(TIME_IN_SYNC, timeInSync);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            validity = (TicketValidity) getArguments().getSerializable(TICKET_VALIDITY);
            timeInSync = getArguments().getBoolean(TIME_IN_SYNC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d("SecurityElementShow", "onCreateView");

        View view = inflater.inflate(R.layout.fragment_in_modo_code, container, false);

        TextView ticketCodeTextView = (TextView) view.findViewById(R.id.ticket_code_view);
        ImageView ticketCodeImageView = (ImageView) view.findViewById(R.id.nova_code_image_view);

        // The image form takes precedence over the text. The string is Base64-decoded to bytes and
        // the bytes are then decoded to a bitmap.
        if (validity.getNovaBase64Image() != null) {
            ticketCodeTextView.setVisibility(View.GONE);
            ticketCodeImageView.setVisibility(View.VISIBLE);
            byte[] imageBytes = Base64.decode(validity.getNovaBase64Image(), Base64.DEFAULT);
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            ticketCodeImageView.setImageBitmap(imageBitmap);
        } else {
            Logger.i("SecurityElementShow", "validity is showing inmodo");
            ticketCodeImageView.setVisibility(View.GONE);
            ticketCodeTextView.setVisibility(View.VISIBLE);
            // The text form puts the short code and the long code on two lines.
            ticketCodeTextView.setText(validity.getShortCode() + "\n" + validity.getLongCode());
        }

        // Colours need a context, so without an attached activity the background stays as
        // inflated.
        if (getActivity() != null) {
            Logger.i("SecurityElementShow", "Activity is not null");

            if (isValid()) {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ticket_green));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ticket_red));
            }

            // Checked after validity, so the orange warning replaces the green or red set just
            // above.
            if (!timeInSync) {
                Logger.i("SecurityElementShow", "time is not in sync");
                view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ticket_orange));
            }
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        // Empty method
    }

    /**
     * Compares validUntil with the current time in epoch milliseconds, so validUntil must use that
     * unit. A ticket whose validUntil equals the current time still counts as valid.
     */
    private boolean isValid() {
        long time = new Date().getTime();
        return validity.getValidUntil() >= time;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
