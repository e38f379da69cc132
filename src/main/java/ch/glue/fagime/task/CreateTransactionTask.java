/*
 * Creates a ticket purchase transaction from the user, the chosen payment option, the selected
 * price tickets and a start time. It POSTs the request as JSON and parses the reply into a
 * MobileTicketTransaction. onPostExecute sorts the outcome on the main thread: a null result,
 * backend error codes and success each take their own callback path. INVALID_EMAIL also deletes
 * the stored user, and other codes show an alert when the context is a live activity. The alias
 * payment info is not sent in the request; it is only passed through to the success callback.
 */
package ch.glue.fagime.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import ch.glue.fagime.R;
import ch.glue.fagime.model.ticketing.CreateTransaction;
import ch.glue.fagime.model.ticketing.CreateTransactionError;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceTicket;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateTransactionTask extends AsyncTask<String, Void, MobileTicketTransaction> {

    private static final String TAG = CreateTransactionTask.class.getSimpleName();

    /**
     * Gives 12 digits with minute precision in the device's default time zone. Locale.US keeps the
     * digits ASCII.
     */
    private final static SimpleDateFormat DATE_AND_TIME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

    private final HttpHelper httpHelper;
    private final User currentUser;
    private final PaymentOption currentPaymentOption;
    private final List<PriceTicket> priceTicketList;
    private final String startDateAndTime;
    private final CreateTransactionCallback callback;
    private DataTransAliasPaymentInfo dataTransAliasPaymentInfo;
    private Context context;

    public CreateTransactionTask(final Context context, final User currentUser, final PaymentOption currentPaymentOption,
                                 final List<PriceTicket> priceTicketList,
                                 DataTransAliasPaymentInfo dataTransAliasPaymentInfo, final Date startDateAndTime,
                                 final CreateTransactionCallback callback) {
        this.context = context;
        this.currentUser = currentUser;
        this.currentPaymentOption = currentPaymentOption;
        this.priceTicketList = priceTicketList;
        this.dataTransAliasPaymentInfo = dataTransAliasPaymentInfo;
        // Formatted once here, so the transaction date is fixed when the task is created, not when
        // it runs.
        this.startDateAndTime = DATE_AND_TIME_FORMATTER.format(startDateAndTime);
        this.callback = callback;
        httpHelper = new HttpHelper("https://webplatform.example/webplattform/mobile/geo/ticket/transaction/create");
    }

    @Override
    protected void onPreExecute() { }

    @Override
    protected MobileTicketTransaction doInBackground(String... strings) {

        // Prepare create transaction json
        final CreateTransaction createTransaction = new CreateTransaction();
        try {
            // "fagime" has only ASCII letters, so URL-encoding leaves it unchanged. A failure
            // would only leave the app field unset.
            createTransaction.setApp(URLEncoder.encode("fagime", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "Failed to encode app parameter", e);
        }
        createTransaction.setDate(startDateAndTime);
        createTransaction.setEmail(currentUser.getEmail());
        createTransaction.setInstallationId(currentUser.getRegistrationId());
        createTransaction.setProvider(currentPaymentOption.getProvider());
        createTransaction.setMethod(currentPaymentOption.getId());
        final List<String> productIds = new ArrayList<>();
        // Null entries are skipped, and an empty list sends an empty productIds list.
        for (final PriceTicket priceTicket : priceTicketList) {
            if (priceTicket != null) {
                productIds.add(priceTicket.getId());
            }
        }
        createTransaction.setProductIds(productIds);

        // Get mobile ticket as response to the create transaction request
        String mobileTicketTransactionJson = "";
        // Any failure in serializing, posting or parsing returns null, and onPostExecute turns
        // that into onCreateTransactionError.
        try {
            final String createTransactionJson = createTransaction.asJsonString();
            mobileTicketTransactionJson = httpHelper.doPost(createTransactionJson);
            Logger.d(TAG, "Response: " + mobileTicketTransactionJson);
            return JsonHelper.parseMobileTicketTransaction(mobileTicketTransactionJson);
        } catch (Exception e) {
            Logger.e(TAG, "Error parsing mobile ticket transaction in response", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(final MobileTicketTransaction result) {
        // A null result ends here with the error callback.
        if (result == null) {
            callback.onCreateTransactionError();
            return;
        }
        // The error code is compared with enum constant names, for example the string
        // "INVALID_CREDENTIALS".
        if (result.getErrorCode() != null) {
            if (result.getErrorCode().equals(CreateTransactionError.INVALID_CREDENTIALS.name())) {
                callback.onCreateTransactionInvalidUser();

            } else if (result.getErrorCode().equals(CreateTransactionError.INVALID_EMAIL.name())) {
                // The stored user is removed before the generic error is reported.
                UserHelper.deleteCurrentUser(context);
                callback.onCreateTransactionError();
            } else {
                Activity activity = null;
                if (context instanceof Activity){
                    activity = (Activity) context;
                }
                // The dialog is shown only for an Activity that is neither finishing nor
                // destroyed. Showing a dialog on a window that is gone would throw.
                if ((context instanceof Activity) && (!activity.isFinishing()) && (!activity.isDestroyed())) {
                    new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                            .setTitle(R.string.error)
                            .setMessage(result.getErrorMessage())
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                // Reached whether or not the dialog was shown.
                callback.onCreateTransactionError();
            }
        } else {
            // Throws if the payment option id is not a known payment method
            MyPaymentMethod.valueOf(currentPaymentOption.getId());
            // Reached only when valueOf above succeeded, so the payment option id names a
            // MyPaymentMethod constant.
            callback.onCreateTransactionSuccess(currentPaymentOption, dataTransAliasPaymentInfo, result);
        }
    }
}
