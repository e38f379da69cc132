/*
 * Renders the back of the swiss pass mobile card: customer photo, name, birthday and gender, card
 * number, a QR code and a barcode, plus an optional info panel. onCreateView binds the views,
 * applies fonts and a light or dark color scheme, then creates a SwissPassMobileBackPresenter,
 * attaches itself to it and decides whether to show the info panel. The presenter pushes content
 * back through the SwissPassMobileBackView methods and receives the fragment's onResume and
 * onStop. Availability changes are passed up to the parent fragment, which enables or disables its
 * view pager with them.
 */
package ch.sbb.spc;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

/**
 * The back side fragment of the swiss pass mobile card.
 */
public class SwissPassMobileBackFragment extends Fragment implements SwissPassMobileBackView {

    private ConstraintLayout layout;
    private ImageView customerImageView;
    private ImageView barcodeImageView;
    private ImageView qrCodeImageView;
    private TextView lastNameTextView;
    private TextView firstNameTextView;
    private TextView birthdayGenderTextView;
    private TextView sNumberTextView;
    /**
     * Derived once in onCreateView from the UI mode; it stays false when the night-mode bits are
     * undefined, so the light scheme is the fallback.
     */
    private boolean isDarkMode = false;
    /**
     * Created and attached in onCreateView, so onResume, onStop and initInfoFragmentIfNeeded rely
     * on onCreateView having run first.
     */
    private SwissPassMobileBackPresenter presenter;
    private FrameLayout infoFragmentContainer;
    private Button infoButton;
    private TextView infoText;
    private ConstraintLayout infoBorder;
    private ImageView infoIcon;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swisspassmobile_back_fragment, container, false);

        layout = view.findViewById(R.id.swisspassmobile_back_fragment_container);
        infoFragmentContainer = view.findViewById(R.id.info_fragment_container);
        infoButton = view.findViewById(R.id.info_ok);
        infoText = view.findViewById(R.id.info_text);
        infoBorder = view.findViewById(R.id.info_border);
        infoIcon = view.findViewById(R.id.info_icon);
        customerImageView = view.findViewById(R.id.customerImage);
        barcodeImageView = view.findViewById(R.id.barcode);
        qrCodeImageView = view.findViewById(R.id.qrcode);
        lastNameTextView = view.findViewById(R.id.lastname);
        firstNameTextView = view.findViewById(R.id.firstname);
        birthdayGenderTextView = view.findViewById(R.id.birthdayGender);
        sNumberTextView = view.findViewById(R.id.sNumber);

        // Loading fonts needs the activity; first and last name get the medium weight, while the
        // number, birthday line, info text and info button get the light weight.
        Typeface helvetica_neue_medium = ResourcesCompat.getFont(getActivity(), R.font.helvetica_new_medium);
        firstNameTextView.setTypeface(helvetica_neue_medium);
        lastNameTextView.setTypeface(helvetica_neue_medium);

        Typeface helvetica_neue_light = ResourcesCompat.getFont(getActivity(), R.font.helvetica_new_light);
        sNumberTextView.setTypeface(helvetica_neue_light);
        birthdayGenderTextView.setTypeface(helvetica_neue_light);
        infoText.setTypeface(helvetica_neue_light);
        infoButton.setTypeface(helvetica_neue_light);

        // Masking uiMode keeps only the night bits; any value other than YES or NO matches no case
        // and leaves isDarkMode at its default of false.
        int nightModeFlags =
                getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                isDarkMode = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                isDarkMode = false;
                break;
        }
        // Must run after every view is bound, because setColorMode writes to the layout, the text
        // views and all the info panel views.
        setColorMode();

        presenter = new SwissPassMobileBackPresenter();
        presenter.attachView(this);
        // Needs the presenter, so it has to come after attachView.
        initInfoFragmentIfNeeded();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.onStop();
    }

    @Override
    public void showQRCode(Bitmap qrCode) {
        qrCodeImageView.setImageBitmap(qrCode);
    }

    @Override
    public void showCustomerImage(Bitmap customerImage) {
        // A null image, or a fragment no longer attached to an activity, is skipped and leaves the
        // image already shown in place.
        if (customerImage != null && getActivity() != null) {
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), customerImage);
            float radius = getResources().getDimension(R.dimen.customer_image_corner_radius);
            roundedBitmapDrawable.setCornerRadius(radius);
            customerImageView.setImageDrawable(roundedBitmapDrawable);
        }
    }

    @Override
    public void showCustomerData(@Nullable SwissPassMobileSecurityElement securityElement) {
        if (securityElement != null) {
            @NonNull SwissPassMobileData customer = securityElement.getCustomer();
            lastNameTextView.setText(customer.getLastname());
            firstNameTextView.setText(customer.getFirstname());
            // Birthday and gender share one view, joined by a single space: values X and Y are
            // shown as X Y.
            birthdayGenderTextView.setText(String.format("%s %s", customer.getBirthday(), customer.getGender()));
            sNumberTextView.setText(securityElement.getCard().getSNumber());
        }
    }

    @Override
    public void showBarcode(final Bitmap barcode) {
        // Posting defers the work until the view has been laid out, so the measured width and
        // height are real sizes rather than zero.
        barcodeImageView.post(new Runnable() {
            @Override
            public void run() {
                int barcodeWidth = barcodeImageView.getMeasuredWidth();
                int barcodeHeight = barcodeImageView.getMeasuredHeight();
                // Scaling without filtering keeps the bar edges sharp. The source bitmap is
                // recycled right afterwards, so a caller must not draw or pass that same bitmap
                // again.
                Bitmap bm = Bitmap.createScaledBitmap(barcode, barcodeWidth, barcodeHeight, false);
                barcode.recycle();
                barcodeImageView.setImageBitmap(bm);
            }
        });
    }

    private void setColorMode() {
        // Both branches set the same ten properties, only with light or dark resources, so a view
        // added to one branch needs its counterpart in the other.
        if (!isDarkMode) {
            layout.setBackgroundColor(getResources().getColor(R.color.swisspass_white));
            firstNameTextView.setTextColor(getResources().getColor(R.color.swisspass_black));
            lastNameTextView.setTextColor(getResources().getColor(R.color.swisspass_black));
            birthdayGenderTextView.setTextColor(getResources().getColor(R.color.swisspass_black));
            sNumberTextView.setTextColor(getResources().getColor(R.color.swisspass_black));
            infoFragmentContainer.setBackgroundColor(getResources().getColor(R.color.swisspass_white));
            infoBorder.setBackground(getResources().getDrawable(R.drawable.round_corners_with_border));
            infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_information_24_black));
            infoText.setTextColor(getResources().getColor(R.color.swisspass_black));
            infoButton.setTextColor(getResources().getColor(R.color.swisspass_light_red));
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.swisspass_darkmode_background));
            firstNameTextView.setTextColor(getResources().getColor(R.color.swisspass_white));
            lastNameTextView.setTextColor(getResources().getColor(R.color.swisspass_white));
            birthdayGenderTextView.setTextColor(getResources().getColor(R.color.swisspass_white));
            sNumberTextView.setTextColor(getResources().getColor(R.color.swisspass_white));
            infoFragmentContainer.setBackgroundColor(getResources().getColor(R.color.swisspass_darkmode_background));
            infoBorder.setBackground(getResources().getDrawable(R.drawable.round_corners_with_border_darkmode));
            infoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_information_24_white));
            infoText.setTextColor(getResources().getColor(R.color.swisspass_white));
            infoButton.setTextColor(getResources().getColor(R.color.swisspass_grey));
        }
    }

    private void initInfoFragmentIfNeeded() {
        boolean infoDialogNeeded = presenter.isInfoDialogNeeded();

        // When no info dialog is needed, the container is left untouched and no click listener is
        // installed on the OK button.
        if (infoDialogNeeded) {

            infoFragmentContainer.setVisibility(View.VISIBLE);

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One tap both hides the panel and records the acceptance with
                    // SwissPassMobileManager.
                    infoFragmentContainer.setVisibility(View.GONE);
                    SwissPassMobileManager.getInstance().setInfoDialogAccepted(true);
                }
            });
        }
    }

    public static SwissPassMobileBackFragment newInstance() {
        return new SwissPassMobileBackFragment();
    }

    @Override
    public void notifyAvailability(boolean isAvailable) {
        Fragment parent = getParentFragment();
        // Forwards only while the fragment is added and nested in a parent fragment; that parent
        // must implement SwissPassMobileView, or the cast throws a ClassCastException.
        if (parent != null && isAdded()) {
            SwissPassMobileView view = (SwissPassMobileView) parent;
            view.activateViewPager(isAvailable);
        }
    }
}
