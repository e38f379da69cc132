/*
 * Front page of the pass: it binds the name, number and photo views and the QR-code view, and
 * colors them for light or dark mode. It creates a SwissPassMobileFrontPresenter and attaches
 * itself as the presenter's view. Resume and stop are forwarded to the presenter, which starts and
 * stops the periodic refresh. The refresh then calls back into the show methods here to fill in
 * data, swap between the QR code and an error text, and report availability. Availability is
 * passed up to the parent pager fragment, which decides whether the back page is shown.
 */
package ch.sbb.spc;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

/**
 * Front fragment with QR-Code, customer image and customer data.
 */
public class SwissPassMobileFrontFragment extends Fragment implements SwissPassMobileFrontView {

    private TextView lastname;
    private TextView firstname;
    private TextView customerNumber;
    private TextView baseCardNumber;
    private TextView birthdayGender;
    private ImageView customerImageView;
    private TextView error;
    private ImageView qrCodeView;
    private SwissPassMobileFrontPresenter presenter;
    private ConstraintLayout containerLayout;
    /**
     * Decided in onCreateView from the night-mode bits; it stays false when the mode is undefined.
     */
    private boolean isDarkMode = false;

    /**
     * Touches the bound views, so it must run only after the findViewById calls in onCreateView.
     */
    private void setColorMode() {
        if (!isDarkMode) {
            containerLayout.setBackgroundColor(getResources().getColor(R.color.swisspass_white));
            firstname.setTextColor(getResources().getColor(R.color.swisspass_black));
            lastname.setTextColor(getResources().getColor(R.color.swisspass_black));
            birthdayGender.setTextColor(getResources().getColor(R.color.swisspass_black));
            baseCardNumber.setTextColor(getResources().getColor(R.color.swisspass_black));
            customerNumber.setTextColor(getResources().getColor(R.color.swisspass_black));
        } else {
            containerLayout.setBackgroundColor(getResources().getColor(R.color.swisspass_darkmode_background));
            firstname.setTextColor(getResources().getColor(R.color.swisspass_white));
            lastname.setTextColor(getResources().getColor(R.color.swisspass_white));
            birthdayGender.setTextColor(getResources().getColor(R.color.swisspass_white));
            baseCardNumber.setTextColor(getResources().getColor(R.color.swisspass_white));
            customerNumber.setTextColor(getResources().getColor(R.color.swisspass_white));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.swisspassmobile_front_fragment, container, false);
        containerLayout = view.findViewById(R.id.swisspassmobile_front_fragment_container);
        qrCodeView = view.findViewById(R.id.qrcode);
        customerImageView = view.findViewById(R.id.customerImage);
        firstname = view.findViewById(R.id.firstname);
        lastname = view.findViewById(R.id.lastname);
        error = view.findViewById(R.id.qrcode_error);
        birthdayGender = view.findViewById(R.id.birthdayGender);
        baseCardNumber = view.findViewById(R.id.baseCardNumber);
        customerNumber = view.findViewById(R.id.customerNumber);

        // Only the night-mode bits are compared; the default branch keeps the light colors.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                isDarkMode = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                isDarkMode = true;
                break;
            default:
                break;
        }
        // Applied once when the view is created; a later mode change needs the view to be created
        // again.
        setColorMode();

        // Fonts are loaded from resources through the activity, so this runs only while the
        // fragment is attached.
        final Typeface fontMedium = ResourcesCompat.getFont(getActivity(), R.font.helvetica_new_medium);
        firstname.setTypeface(fontMedium);
        lastname.setTypeface(fontMedium);
        error.setTypeface(fontMedium);

        final Typeface fontLight = ResourcesCompat.getFont(getActivity(), R.font.helvetica_new_light);
        customerNumber.setTypeface(fontLight);
        baseCardNumber.setTypeface(fontLight);
        birthdayGender.setTypeface(fontLight);

        // A new presenter is made each time the view is created, and it is attached before
        // onResume, whose refresh calls the view methods below.
        presenter = new SwissPassMobileFrontPresenter();
        presenter.attachView(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the presenter's periodic refresh and its delayed customer-data update.
        presenter.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the periodic refresh; it pairs with onResume, so a stopped fragment posts no more
        // refresh cycles.
        presenter.onStop();
    }

    /**
     * Always hides the error text first; a null bitmap then hides the QR view as well, so neither
     * is shown.
     */
    @Override
    public void showQRCode(final Bitmap qrCode) {
        error.setVisibility(View.GONE);
        qrCodeView.setVisibility(View.VISIBLE);
        if (qrCode != null) {
            qrCodeView.setImageBitmap(qrCode);
        } else {
            qrCodeView.setVisibility(View.GONE);
        }
    }

    /**
     * invalid is checked first, so it wins when both flags are set; when both are false the QR
     * view and the error text both end up hidden. The presenter passes (false, true) when the
     * service is unavailable and (true, false) when the element has expired.
     */
    @Override
    public void showError(final boolean expired, final boolean invalid) {
        qrCodeView.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        // make activation required as highest priority
        if (invalid) {
            error.setText(R.string.error_spm_update_invalid);
        } else if (expired) {
            // make update required as second highest priority
            error.setText(R.string.error_spm_update_no_connection);
        } else {
            error.setVisibility(View.GONE);
        }

    }

    @Override
    public void showCustomerImage(final Bitmap customerImage) {
        // A null bitmap leaves the previous image in place; the activity check skips drawing once
        // the fragment is detached.
        if (customerImage != null && getActivity() != null) {
            final RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), customerImage);
            roundedBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.customer_image_corner_radius));
            customerImageView.setImageDrawable(roundedBitmapDrawable);
        }
    }

    @Override
    public void showCustomerData(final SwissPassMobileSecurityElement securityElement) {
        // A null element changes nothing, so the text views keep their previous values.
        if (securityElement != null) {
            final SwissPassMobileData customer = securityElement.getCustomer();
            lastname.setText(customer.getLastname());
            firstname.setText(customer.getFirstname());
            // Joins birthday and gender with a single space in one text view.
            birthdayGender.setText(String.format("%s %s", customer.getBirthday(), customer.getGender()));
            baseCardNumber.setText(customer.getBaseCardNumber());
            customerNumber.setText(customer.getCustomerNumber());
        }
    }

    public static SwissPassMobileFrontFragment newInstance() {
        return new SwissPassMobileFrontFragment();
    }

    @Override
    public void notifyAvailability(final boolean isAvailable) {
        // Only acts when nested and attached; the parent is cast to SwissPassMobileView, which the
        // containing SwissPassMobileFragment implements.
        if (getParentFragment() != null && isAdded()) {

            ((SwissPassMobileView) getParentFragment()).activateViewPager(isAvailable);
        }
    }
}
