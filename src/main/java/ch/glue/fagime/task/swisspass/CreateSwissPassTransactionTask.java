/*
 * Builds a ticket purchase request from the user, the chosen payment option, the traveler
 * purchases and a start date. It posts that request as JSON on a worker thread and parses the
 * reply into a MobileTicketTransaction. Back on the main thread, the result is routed to exactly
 * one of three callback methods: success, invalid user or general error. The start date is
 * formatted once in the constructor, and the context is used later both to delete the stored user
 * and to show an error dialog. For that reason the context must be one that can host a dialog.
 */
package ch.glue.fagime.task.swisspass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.swisspass.CreateSwissPassTransaction;
import ch.glue.fagime.model.swisspass.TravelerTicketPurchase;
import ch.glue.fagime.model.ticketing.CreateTransactionError;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MobileTicketTransaction;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.CreateTransactionCallback;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateSwissPassTransactionTask extends AsyncTask<String, Void, MobileTicketTransaction> {
    private static final String TAG = CreateSwissPassTransactionTask.class.getSimpleName();

    /**
     * The pattern gives year, month, day, hour and minute as 12 digits in a row, with no
     * separators and no seconds.
     */
    private static final SimpleDateFormat DATE_AND_TIME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

    private final HttpHelper httpHelper;

    private CreateTransactionCallback callback;
    private Context context;
    private User currentUser;
    private PaymentOption currentPaymentOption;
    private List<TravelerTicketPurchase> purchases;
    private DataTransAliasPaymentInfo dataTransAliasPaymentInfo;

    private String startDateAndTime;

    public CreateSwissPassTransactionTask(Context context, User currentUser,
                                          PaymentOption currentPaymentOption, List<TravelerTicketPurchase> purchases,
                                          @Nullable DataTransAliasPaymentInfo dataTransAliasPaymentInfo, Date startDate, CreateTransactionCallback callback) {
        this.context = context;
        this.currentUser = currentUser;
        this.currentPaymentOption = currentPaymentOption;
        this.purchases = purchases;
        this.dataTransAliasPaymentInfo = dataTransAliasPaymentInfo;
        // startDate must be non-null, because it is formatted here before the null-aware log line
        // below runs.
        this.startDateAndTime = DATE_AND_TIME_FORMATTER.format(startDate);

        Logger.d(TAG, "startDate = " + (startDate != null ? (startDate.getTime() + " (" + startDate + ")") : "<null>"));
        Logger.d(TAG, "startDateAndTime = " + startDateAndTime);

        this.callback = callback;
        // A single fixed endpoint is used for every purchase, whatever the payment option.
        this.httpHelper = new HttpHelper("https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/transaction/createPurchase");
    }

    @Override
    protected MobileTicketTransaction doInBackground(String... params) {
        CreateSwissPassTransaction transaction = new CreateSwissPassTransaction();
        try {
            // Encoding a plain lowercase word leaves it unchanged. UTF-8 is always supported, so
            // the catch only logs, and the app field would simply stay unset.
            transaction.setApp(URLEncoder.encode("fagime", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "URL-encoding failed", e);
        }
        transaction.setDate(startDateAndTime);
        transaction.setEmail(currentUser.getEmail());
        transaction.setInstallationId(currentUser.getRegistrationId());
        transaction.setProvider(currentPaymentOption.getProvider());
        transaction.setMethod(currentPaymentOption.getId());
        transaction.setPurchases(purchases);

        // Any exception from serialization, the POST or parsing is caught and turns into a null
        // return, which onPostExecute reports as a general error.
        try {
            String requestStr = transaction.asJsonString();
            String response = httpHelper.doPost(requestStr);
            Logger.d(TAG, "Response: " + response);

            return JsonHelper.parseMobileTicketTransaction(response);
        } catch (Exception e) {
            Logger.e(TAG, "Error parsing mobile ticket transaction in response", e);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(MobileTicketTransaction result) {
        // A null result means the request or parsing failed. The error callback is invoked in that
        // case.
        if (result == null) {
            callback.onCreateTransactionError();
            return;
        }

        // Error codes arrive as strings and are compared against the names of
        // CreateTransactionError constants.
        if (result.getErrorCode() != null) {
            if (result.getErrorCode().equals(CreateTransactionError.INVALID_CREDENTIALS.name())) {
                // Invalid credentials go only to the invalid-user callback; the general error
                // callback is not called in this case.
                callback.onCreateTransactionInvalidUser();
            } else if (result.getErrorCode().equals(CreateTransactionError.INVALID_EMAIL.name())) {
                // The stored user is deleted before the error is reported, so the caller sees no
                // current user once it handles the callback.
                UserHelper.deleteCurrentUser(context);
                callback.onCreateTransactionError();
            } else {
                // Any other error code shows the server's message in a dialog and then reports a
                // general error. The button listener does nothing beyond the dialog's own
                // dismissal.
                new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                        .setTitle(R.string.error)
                        .setMessage(result.getErrorMessage())
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                callback.onCreateTransactionError();
            }
        } else {
            // The return value is unused. The call's only effect is to throw
            // IllegalArgumentException on the main thread when the option id names no
            // MyPaymentMethod constant, which stops the success callback from running.
            MyPaymentMethod.valueOf(currentPaymentOption.getId());

            // dataTransAliasPaymentInfo is passed through unchanged and may be null, as the
            // constructor allows.
            callback.onCreateTransactionSuccess(currentPaymentOption, dataTransAliasPaymentInfo, result);
        }
    }
}
