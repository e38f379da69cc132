/*
 * Collects a card number, owner name, expiry date and security code for the payment option passed
 * in the launching intent, then asks Datatrans to register a reusable card alias through
 * PaymentProcessAndroid. onCreate reads the extras and, if the current user's isAgbAccepted flag
 * is false, forwards the same extras to AgbAcceptActivity. onSavePaymentInfo checks the input and
 * starts the process. paymentProcessStateChanged receives the outcome, stores the alias through
 * UserHelper, then opens ManagePaymentActivity when no price info was passed, or
 * TicketTypeOptionActivity otherwise.
 */
package ch.glue.fagime.activities.ticketing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.NetworkException;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.android.DisplayContext;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.CreditCardHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.view.CreditCardOwnerText;

import com.devmarvel.creditcardentry.fields.CreditCardText;
import com.devmarvel.creditcardentry.fields.CreditEntryFieldBase;
import com.devmarvel.creditcardentry.fields.ExpDateText;
import com.devmarvel.creditcardentry.fields.SecurityCodeText;
import com.devmarvel.creditcardentry.internal.CreditCardFieldDelegate;
import com.devmarvel.creditcardentry.library.CardType;

import java.util.Date;

import javax.net.ssl.SSLException;

/**
 * Implements both interfaces so it can register itself as the Datatrans state listener and as the
 * delegate of the three card fields.
 */
public class EnterPaymentInfoActivity extends BaseActivity implements IPaymentProcessStateListener, CreditCardFieldDelegate {

    private static final String TAG = "EnterPaymentInfoActivity";

    /**
     * Intent extra key passed unchanged to AgbAcceptActivity, ManagePaymentActivity and
     * TicketTypeOptionActivity; its negation is also the third argument to
     * UserHelper.addPaymentAlias.
     */
    public static final String QUABEREN_MODE_EXTRA = "quaberenMode";

    /**
     * These three fields come from the launching intent; priceInfo being null later decides which
     * activity opens after a successful save.
     */
    private PaymentOption paymentOption;
    private PriceInfo priceInfo;
    private Date startDate;

    private boolean quaberenMode;

    private CreditCardText cardNumberEditText;
    private CreditCardOwnerText cardOwnerEditText;
    private SecurityCodeText cardSecurityCodeEditText;
    private ExpDateText cardExpiryDateEditText;

    /**
     * Loaded in onCreate and reloaded after an alias is stored; onResume reads this cached object
     * rather than asking UserHelper again.
     */
    private User currentUser;

    @Override    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_payment_info);
        currentUser =  UserHelper.getCurrentUser(this);
        Bundle extras = getIntent().getExtras();

        final TextView titleView = (TextView) findViewById(R.id.title_descr);

        // The extra keys read here are the same strings written when forwarding to
        // AgbAcceptActivity and TicketTypeOptionActivity, so they must stay in step.
        if (extras != null) {
           paymentOption = (PaymentOption) extras.getSerializable("paymentOption");
            priceInfo = (PriceInfo) extras.getSerializable("priceinfo");
            startDate = (Date) extras.getSerializable("startdate");
            quaberenMode = extras.getBoolean(QUABEREN_MODE_EXTRA);
            titleView.setText(paymentOption.getName());
        }

        // This screen is not finished here; the following onResume sees the same unaccepted user
        // and closes it, leaving AgbAcceptActivity, which carries the same extras.
        if (!currentUser.isAgbAccepted()) {
            Intent intent = new Intent(this, AgbAcceptActivity.class);

            intent.putExtra("paymentOption", paymentOption);
            intent.putExtra("priceinfo", priceInfo);
            intent.putExtra("startdate", startDate);
            intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);

            startActivity(intent);
        }

        //Set the card number edit text
        cardNumberEditText = (CreditCardText) findViewById(R.id.card_number_edit_text);
        cardNumberEditText.addTextChangedListener(new CreditCardHelper.FourDigitCardFormatWatcher());
        // The delegate callbacks are all empty, so field-level signals are ignored and validation
        // only happens in onSavePaymentInfo.
        cardNumberEditText.setDelegate(this);

        cardOwnerEditText = (CreditCardOwnerText) findViewById(R.id.card_owner_edit_text);

        cardSecurityCodeEditText = (SecurityCodeText) findViewById(R.id.card_security_code);
        // The security code field follows the card type of the selected payment option
        cardSecurityCodeEditText.setType(MyPaymentMethod.valueOf(paymentOption.getId()).getMarvelCardType());
        cardSecurityCodeEditText.setDelegate(this);

        cardExpiryDateEditText = (ExpDateText) findViewById(R.id.card_expiry_date);
        cardExpiryDateEditText.setDelegate(this);
    }



    @Override    public void onResume() {
        super.onResume();

        // On the first resume after onCreate this is true exactly when AgbAcceptActivity was just
        // started, so this screen closes instead of staying beneath it.
        if (!currentUser.isAgbAccepted()) {
                finish();

        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Handler handler = new Handler();
        // Runs on every onStart, including a return from the background; the one second delay lets
        // the layout settle before the card number field is clicked to take focus.
        handler.postDelayed(() -> {
            cardNumberEditText.onClick(cardNumberEditText); //focus the card number field
        }, 1000);


    }

    public void onCancelPaymentInfo(View view) {
        finish();
    }


    /**
     * Validates the entered card data and starts the Datatrans alias request.
     *
     * @param view View of the button
     */
    public void onSavePaymentInfo(View view) {
        // Datatrans uses this context, which holds this activity, to show its own screens during
        // the alias request.
        DisplayContext displayContext =
                new DisplayContext(new DatatransResourceProviderWrapper(), this);

        MyPaymentMethod paymentMethod = MyPaymentMethod.valueOf(paymentOption.getId());
        String securityCode = cardSecurityCodeEditText.getText().toString();
        String cardNumber = cardNumberEditText.getText().toString();

        // Check that the card number matches the selected payment method type
        if (!CreditCardHelper.isCorrectCardType(cardNumber, paymentMethod)) {
            Toast.makeText(this, String.format(getString(R.string.ticket_card_number_type_mismatch),
                    paymentOption.getName()), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String expiryDate = cardExpiryDateEditText.getText().toString();


            // Expects the "MM/YY" form: for "07/26", substring(0, 2) gives month 7 and "20" +
            // substring(3, 5) gives year 2026. A shorter text would make those substrings throw.
            if (TextUtils.isEmpty(expiryDate) || expiryDate.length() < 5) {
                Toast.makeText(this, R.string.ticket_invalid_date, Toast.LENGTH_LONG).show();
                return;
            }

            // The code is later turned into a number with Integer.valueOf, e.g. "123" becomes 123;
            // non-digit text throws NumberFormatException, which the outer catch reports as an
            // invalid card number.
            if (TextUtils.isEmpty(securityCode) || securityCode.length() < 2) {
                Toast.makeText(this, R.string.ticket_invalid_secure_code, Toast.LENGTH_LONG).show();
                return;
            }

            if(CreditCardHelper.isValid(cardNumberEditText)){
                int expiryMonth = Integer.parseInt(expiryDate.substring(0, 2));
                int expiryYear = Integer.parseInt("20" + expiryDate.substring(3, 5));

                PaymentMethodCreditCard paymentMethodCreditCard =
                        new PaymentMethodCreditCard(paymentMethod.getDatatransMethod(),
                                cardNumber, expiryYear, expiryMonth,
                                Integer.valueOf(securityCode), cardOwnerEditText.getText().toString());


                // The merchant id comes from the selected payment option, and the currency is
                // always "CHF".
                AliasRequest aliasRequest = new AliasRequest(paymentOption.getMerchantId(), "CHF",
                        paymentMethodCreditCard);


                PaymentProcessAndroid paymentProcessAndroid =
                        new PaymentProcessAndroid(displayContext, aliasRequest);
                // The listener is registered before start so no state change from the process is
                // missed.
                paymentProcessAndroid.addStateListener(this);

                paymentProcessAndroid.start();
            }else{
                Toast.makeText(this, R.string.ticket_invalid_card_number, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Toast.makeText(this, R.string.ticket_invalid_card_number, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toasts below go through runOnUiThread so they are shown on the main thread whichever thread
     * delivers this callback.
     */
    @Override    public void paymentProcessStateChanged(PaymentProcessAndroid paymentProcess) {
        switch (paymentProcess.getState()) {
            case COMPLETED:
                Logger.d(TAG, "Datatrans payment process completed");

                // Not all payment methods support recurring payments
                AliasPaymentMethod aliasPaymentMethod = paymentProcess.getAliasPaymentMethod();
                // A null alias means the method cannot be reused; nothing is stored and the screen
                // stays open.
                if (aliasPaymentMethod != null) {
                    Logger.d(TAG, "Payment method supports recurring payments using alias");
                    DataTransAliasPaymentInfo paymentAlias = PaymentMethodHelper.createPaymentAlias(this,
                            aliasPaymentMethod, paymentOption);

                    if (paymentAlias != null) {
                        // The stored alias changes the user, so currentUser is reloaded to keep
                        // the cached copy current.
                        UserHelper.addPaymentAlias(this, paymentAlias, !quaberenMode);
                        currentUser = UserHelper.getCurrentUser(this);
                        Logger.d(TAG, "Payment method added");

                        // With no price info this screen was opened for managing payment methods;
                        // with price info the alias goes on to TicketTypeOptionActivity along with
                        // price and start date. CLEAR_TOP with SINGLE_TOP reuses an existing
                        // instance of the target in the back stack, clearing activities above it.
                        if(priceInfo == null){
                        Intent savePaymentInfoIntent = new Intent(this, ManagePaymentActivity.class);
                        savePaymentInfoIntent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                        savePaymentInfoIntent.putExtra("paymentInfo", paymentAlias);
                        savePaymentInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        this.startActivity(savePaymentInfoIntent);
                        finish();

                        }else{

                        Intent savePaymentInfoIntent = new Intent(this, TicketTypeOptionActivity.class);

                        savePaymentInfoIntent.putExtra("priceinfo", priceInfo);
                        savePaymentInfoIntent.putExtra("startdate", startDate);
                        savePaymentInfoIntent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                        savePaymentInfoIntent.putExtra("paymentInfo", paymentAlias);
                        savePaymentInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        this.startActivity(savePaymentInfoIntent);
                        finish();
                        }
                    } else {
                        // createPaymentAlias returned null, so nothing is stored and the user sees
                        // no message.
                        Logger.e(TAG, "Failed to create payment method");
                    }
                } else {
                    Logger.d(TAG, "Payment method does not support recurring payments using alias");
                }
                break;

            // A canceled process is only logged; the entered data remains on screen.
            case CANCELED:
                Logger.d(TAG, "Datatrans payment process canceled");
                break;

            case ERROR:
                Exception exception = paymentProcess.getException();
                Logger.e(TAG, "Datatrans payment process failed", exception);

                // Datatrans rejected the card data; the error code and message are only logged,
                // and the user sees the generic invalid card number text.
                if (exception instanceof BusinessException) {
                    BusinessException businessException = (BusinessException) exception;
                    int errorCode = businessException.getErrorCode();
                    String errorMessage = businessException.getLocalizedMessage();

                    Logger.d(TAG, "Datatrans error code:    " + errorCode);
                    Logger.d(TAG, "Datatrans error message: " + errorMessage);

                    runOnUiThread(() -> {
                        Toast.makeText(EnterPaymentInfoActivity.this, R.string.ticket_invalid_card_number, Toast.LENGTH_LONG).show();
                    });
                } else if (exception instanceof SSLException) {
                    Logger.e(TAG, "Datatrans SSL error: ", exception);

                    runOnUiThread(() -> {
                        Toast.makeText(EnterPaymentInfoActivity.this, R.string.datatrans_ssl_error, Toast.LENGTH_LONG).show();
                    });
                } else {
                    // NetworkException maps to the no network message; any other exception gets
                    // the unexpected error message.
                    runOnUiThread(() -> {
                        Toast.makeText(EnterPaymentInfoActivity.this,
                                exception instanceof NetworkException ? R.string.no_network : R.string.transaction_unexpected_error,
                                Toast.LENGTH_LONG).show();
                    });
                }
                break;

            // Any other state needs no handling here.
            default:
                break;
        }
    }

    /**
     * Like onCancelPaymentInfo, takes the clicked View and closes the screen without saving
     * anything.
     */
    public void goBack(View view){
        finish();
    }

    /**
     * This and the following delegate callbacks are intentionally empty; the card fields still
     * report to the activity, but nothing reacts until the save button.
     */
    @Override
    public void focusOnField(CreditEntryFieldBase creditEntryFieldBase, String s) {

    }

    @Override
    public void onBadInput(EditText editText) {

    }

    @Override
    public void focusOnPreviousField(CreditEntryFieldBase creditEntryFieldBase) {

    }

    @Override
    public void onCreditCardNumberValid(String s) {

    }

    @Override
    public void onExpirationDateValid(String s) {

    }

    @Override
    public void onSecurityCodeValid(String s) {

    }

    /**
     * Card type changes are ignored, so the security code field keeps the type set from the
     * payment option in onCreate.
     */
    @Override
    public void onCardTypeChange(CardType cardType) {

    }

    @Override
    public void onZipCodeValid() {

    }


}
