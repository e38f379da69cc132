/*
 * Lists the payment options loaded in the background and turns a tapped option into a stored
 * payment alias. A tap either opens AGB acceptance first, registers a placeholder alias for
 * Samsung options, forwards classic credit cards to manual entry, or starts a Datatrans alias
 * process. That process reports back through paymentProcessStateChanged, where the result is
 * encrypted, saved and followed by ticket type selection when a price is being bought, or by
 * payment management otherwise. onCreate resumes alias creation directly when started with
 * continuePayment, which is one of the extras handed to the AGB screen. The quaberen flag filters
 * the list and is passed on to most follow-up screens.
 */
package ch.glue.fagime.activities.ticketing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.android.DisplayContext;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.adapter.PaymentOptionAdapter;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.PaymentOptionLoadTask;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ObjectSerializer;
import ch.glue.fagime.util.PaymentMethodHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.quaberen.QuaberenPaymentMethodUpdateCallback;
import ch.glue.fagime.util.ui.Dialogs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLException;

public class PaymentOptionListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
                                                                       PaymentOptionLoadTask.PaymentOptionLoadCallback,
                                                                       IPaymentProcessStateListener,
                                                                       QuaberenPaymentMethodUpdateCallback {

    private static final String TAG = "PaymentOptionListActivity";

    public static final String QUABEREN_MODE_EXTRA = "quaberenMode";

    private PriceInfo priceInfo;
    private Date startDate;
    /**
     * Set on each tap or restored from the extras; the COMPLETED branch attaches it to the new
     * alias, so it must hold the chosen option before the Datatrans process finishes.
     */
    private PaymentOption selectedPaymentOption;

    private ListView paymentOptionListView;
    /**
     * Re-read after an alias is added so that this field matches the stored user.
     */
    User currentUser;

    /**
     * Shared with the adapter and only mutated in place; assigning a new list would leave the
     * adapter showing the old one.
     */
    private List<PaymentOption> supportedPaymentMethods = new ArrayList<>();
    private PaymentOptionAdapter supportedPaymentMethodsAdapter;

    private boolean quaberenMode;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_option_list);

        paymentOptionListView = findViewById(R.id.payment_list);
        supportedPaymentMethodsAdapter = new PaymentOptionAdapter(this, R.layout.list_paymentoptions, supportedPaymentMethods);
        paymentOptionListView.setAdapter(supportedPaymentMethodsAdapter);
        paymentOptionListView.setOnItemClickListener(this);

        currentUser = UserHelper.getCurrentUser(this);

        // get the payment state and continue if it was interrupted
        boolean continuePayment = false;
        // Without extras, quaberenMode and continuePayment stay false and priceInfo, startDate and
        // selectedPaymentOption stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            quaberenMode = extras.getBoolean(QUABEREN_MODE_EXTRA);
            priceInfo = (PriceInfo) extras.getSerializable("priceinfo");
            startDate = (Date) extras.getSerializable("startdate");
            selectedPaymentOption = (PaymentOption) extras.getSerializable("paymentOption");
            continuePayment = extras.getBoolean("continuePayment", false);
        }

        // The activity is both the context and the callback; the list is filled later in
        // onPaymentOptionsLoaded.
        PaymentOptionLoadTask paymentOptionLoadTask = new PaymentOptionLoadTask(PaymentOptionListActivity.this, this, currentUser);
        paymentOptionLoadTask.execute();

        // Resuming runs before the options have loaded, so it uses the option from the extras
        // rather than anything in the list.
        if (continuePayment) {
            startAliasCreation(selectedPaymentOption);
        }

        // restore tab selection
        if (lastSelectedTabId != 0) {
            // A nonzero saved tab id marks a tab to show as selected again.
            View tab = findViewById(lastSelectedTabId);
            if (tab != null) {
                tab.setSelected(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The row id, not the position, indexes the backing list, so this relies on the adapter
        // reporting ids equal to positions.
        PaymentOption pm = supportedPaymentMethods.get((int) id);
        selectedPaymentOption = pm;

        // Without AGB acceptance, the option, price, date and quaberen flag are handed on together
        // with continuePayment=true, and this screen stays open.
        if (!currentUser.isAgbAccepted()) {
            // Fork to AGB
            Intent i = new Intent(this, AgbAcceptActivity.class);
            i.putExtra("paymentOption", pm);
            i.putExtra("priceinfo", priceInfo);
            i.putExtra("startdate", startDate);
            i.putExtra("continuePayment", true);
            i.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
            startActivity(i);
        } else {
            startAliasCreation(pm);
        }
    }

    private void startAliasCreation(PaymentOption pm) {
        // valueOf throws IllegalArgumentException when the id names no MyPaymentMethod constant,
        // and because it runs before every branch, an unknown id fails even for the Samsung and
        // credit-card paths.
        MyPaymentMethod myPaymentMethod = MyPaymentMethod.valueOf(pm.getId());

        if (PaymentMethodHelper.isSamsungPaymentOption(pm)) {
            // create a dummy alias and make it the active one
            DataTransAliasPaymentInfo dataTransAliasPaymentInfo = PaymentMethodHelper.createDummyPaymentAlias(pm);
            // The placeholder becomes the active alias, the user is persisted, and then the alias
            // is added with the flag set to true.
            currentUser.setActivePaymentAlias(dataTransAliasPaymentInfo);
            UserHelper.setCurrentUser(this, currentUser);
            UserHelper.addPaymentAlias(this, dataTransAliasPaymentInfo, true);

            // In quaberen mode, CLEAR_TOP with SINGLE_TOP brings an existing ManagePaymentActivity
            // forward with this intent and drops the screens above it; otherwise finish just
            // returns to the caller.
            if (quaberenMode) {
                Intent intent = new Intent(this, ManagePaymentActivity.class);
                intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                intent.putExtra("paymentInfo", dataTransAliasPaymentInfo);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return;
        }

        // The manual-entry screen takes over and this activity stays on the back stack.
        if (PaymentMethodHelper.isClassicCreditCardPaymentOption(pm)) {
            // fork to the manual entry of a credit card
            Intent intent = new Intent(this, EnterPaymentInfoActivity.class);
            intent.putExtra("paymentOption", pm);
            intent.putExtra("priceinfo", priceInfo);
            intent.putExtra("startdate", startDate);
            intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
            startActivity(intent);
            return;
        }

        // The Datatrans path requests a recurring alias in CHF for the option's merchant; progress
        // comes back through paymentProcessStateChanged because this activity is registered as the
        // state listener before start.
        PaymentMethod paymentMethod = new PaymentMethod(myPaymentMethod.getDatatransMethod());
        DisplayContext displayContext = new DisplayContext(new DatatransResourceProviderWrapper(), this);
        AliasRequest aliasRequest = new AliasRequest(pm.getMerchantId(), "CHF", paymentMethod);
        PaymentProcessAndroid paymentProcess = new PaymentProcessAndroid(displayContext, aliasRequest);
        paymentProcess.setTestingEnabled(pm.isTesting());
        paymentProcess.getPaymentOptions().setRecurringPayment(true);
        paymentProcess.addStateListener(this);
        paymentProcess.start();
    }

    public void goBack(View v) {
        this.finish();
    }

    @Override
    public void onPaymentOptionsLoaded(List<PaymentOption> paymentOptions) {
        // A null result leaves the current list and display unchanged.
        if (paymentOptions == null) {
            return;
        }
        supportedPaymentMethods.clear();
        supportedPaymentMethods.addAll(paymentOptions);

        if (quaberenMode) {
            // Filtering happens on the shared list before the adapter is notified, so only the
            // filtered options are ever drawn.
            PaymentMethodHelper.filterPaymentOptionListForQuaberen(supportedPaymentMethods);
        }

        supportedPaymentMethodsAdapter.notifyDataSetChanged();
    }

    @Override
    public void paymentProcessStateChanged(final PaymentProcessAndroid proc) {
        // Only ERROR and COMPLETED are acted on; every other state is ignored.
        switch (proc.getState()) {
            case ERROR: {
                Exception exception = proc.getException();
                // Only BusinessException and SSLException are logged and shown; other exception
                // types fall through without a dialog.
                if (exception instanceof BusinessException) {
                    BusinessException businessException = (BusinessException) exception;
                    Logger.e(TAG, "Datatrans error: ", businessException);
                    final String message = businessException.getLocalizedMessage();
                    // The dialog is built through runOnUiThread, and its empty OK handler only
                    // dismisses it.
                    this.runOnUiThread(() -> new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(R.string.error)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show());
                } else  if (exception instanceof SSLException) {
                    Logger.e(TAG, "Datatrans SSL error: ", exception);
                    this.runOnUiThread(() -> new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(R.string.error)
                        .setMessage(R.string.datatrans_ssl_error)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show());
                }
            }
            break;

            case COMPLETED: {
                AliasPaymentMethod aliasPaymentMethod = proc.getAliasPaymentMethod();
                if (aliasPaymentMethod != null) {
                    // store the encrypted, serialized payment method as a new payment alias
                    try {
                        // The alias method is serialized first and the resulting string is
                        // encrypted, so only the encrypted form is stored in the alias info.
                        String encryptedPaymentMethod = UserHelper.encryptPaymentMethodString(this, ObjectSerializer.serialize(aliasPaymentMethod));

                        DataTransAliasPaymentInfo dataTransAliasPaymentInfo = new DataTransAliasPaymentInfo();
                        dataTransAliasPaymentInfo.setEncryptedPm(encryptedPaymentMethod);
                        dataTransAliasPaymentInfo.setPaymentOpt(selectedPaymentOption);
                        // The flag here is the inverse of quaberenMode, while the placeholder path
                        // always passes true.
                        UserHelper.addPaymentAlias(this, dataTransAliasPaymentInfo, !quaberenMode);
                        currentUser = UserHelper.getCurrentUser(this);

                        // A non-null priceInfo means a purchase is in progress, so the flow
                        // continues with price and date; the quaberen flag is not forwarded on
                        // this path.
                        if (priceInfo != null) {
                            // continue to the ticket type selection
                            Intent intent = new Intent(this, TicketTypeOptionActivity.class);
                            intent.putExtra("priceinfo", priceInfo);
                            intent.putExtra("startdate", startDate);
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // Without a purchase, the management screen is brought forward the same
                        // way as for the Samsung placeholder.
                        Intent intent = new Intent(this, ManagePaymentActivity.class);
                        intent.putExtra(QUABEREN_MODE_EXTRA, quaberenMode);
                        intent.putExtra("paymentInfo", dataTransAliasPaymentInfo);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Logger.e(TAG, "Failed to add payment method", e);
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onQuaberenPaymentMethodUpdateSuccess(QuaberenUser quaberenUser) {
        Logger.d(TAG, "onQuaberenPaymentMethodUpdateSuccess()");
        hideProgressDialog();
    }

    @Override
    public void onQuaberenPaymentMethodUpdateError(Throwable error) {
        Logger.d(TAG, "onQuaberenPaymentMethodUpdateError()");
        hideProgressDialog();

        // The progress dialog is closed before the error dialog is shown so the two never overlap.
        Dialogs.dialogForTitleMessage(getString(R.string.quaberen_payment_error),
            getString(R.string.quaberen_payment_activation_failed), this);
    }

    private void showProgressDialog() {
        // just to be sure...
        hideProgressDialog();

        // The arguments make the dialog indeterminate (true) and not cancelable (false), so only
        // hideProgressDialog closes it.
        progressDialog = ProgressDialog.show(this,
            null,
            getString(R.string.quaberen_payment_activating),
            true,
            false);
    }

    private void hideProgressDialog() {
        // The reference is cleared only when a dismissal happens; a dialog that is not showing, or
        // one on a destroyed activity, keeps its reference.
        if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
