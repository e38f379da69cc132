/*
 * Runs the terms acceptance step of ticket purchase: the user must tick the terms box, may request
 * an emailed receipt, and can open the terms PDF in an external viewer. Continuing validates these
 * inputs, stores them on the current user and runs RegisterUserTask if the user is unregistered,
 * else SaveUserTask. A successful registration chains into SaveUserTask, so onUserSaved ends every
 * successful path. There the user is marked as accepted, persisted and registered for push
 * messages, and the activity then finishes or forwards the purchase inputs to
 * PaymentOptionListActivity. Opening the PDF steps openAgbFile through attempts 0 to 3 over
 * internal cache and public downloads storage.
 */
package ch.glue.fagime.activities.ticketing;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.BaseActivity;
import ch.glue.fagime.fcm.CloudMessaging;
import ch.glue.fagime.fcm.CloudMessagingHelper;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.RegisterUserTask;
import ch.glue.fagime.task.SaveUserTask;
import ch.glue.fagime.util.FileHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ui.Dialogs;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Serves as the callback target for both background tasks it starts; the shared toBeRegistered
 * user is the object they read and update.
 */
public class AgbAcceptActivity extends BaseActivity implements SaveUserTask.SaveUserCallback, RegisterUserTask.RegisterCallback {

    /**
     * Intent extra key read as a boolean in onCreate; an absent key reads as false.
     */
    public static final String QUABEREN_MODE_EXTRA = "quaberenMode";

    private static final String TAG = AgbAcceptActivity.class.getSimpleName();

    private CheckedTextView acceptAgbCheckedTextView;
    private TextView errorTextView;
    /**
     * Mirrors the terms checkbox after each click.
     */
    private boolean agbAccepted = false;
    private CheckedTextView sendReceiptCheckedTextView;
    private boolean marketingPermitted = false;
    private EditText emailEditText;
    private View emailLine;
    private LinearLayout continueLinearLayout;

    // Input data
    private PriceInfo priceInfo;
    private Date startDate;
    private PaymentOption paymentOption;
    private boolean continuePayment = false;
    private boolean quaberenMode;
    /**
     * When true, a saved user finishes this screen instead of opening PaymentOptionListActivity;
     * read from the "goback" extra, default false.
     */
    private boolean goBack = false;

    /**
     * Current user loaded in onCreate; onContinueClick, onRegisterCompleted and onUserSaved all
     * modify this same instance and write it back through UserHelper.
     */
    private User toBeRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agb_accept);

        // Without extras every input stays null or false, so a later forward to
        // PaymentOptionListActivity passes a null price, date and payment option.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            paymentOption = (PaymentOption) extras.getSerializable("paymentOption");
            Logger.d(TAG, "paymentoption is: " + paymentOption);
            priceInfo = (PriceInfo) extras.getSerializable("priceinfo");
            startDate = (Date) extras.getSerializable("startdate");
            continuePayment = extras.getBoolean("continuePayment", false);
            quaberenMode = extras.getBoolean(QUABEREN_MODE_EXTRA);
            goBack = extras.getBoolean("goback", false);
        }

        acceptAgbCheckedTextView = findViewById(R.id.accept_agb_ctv);
        acceptAgbCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the listener flips the state
                // and then copies it into the field and into this activity's own intent extras
                // under "agb".
                acceptAgbCheckedTextView.setChecked(!acceptAgbCheckedTextView.isChecked());
                agbAccepted = acceptAgbCheckedTextView.isChecked();
                getIntent().putExtra("agb", acceptAgbCheckedTextView.isChecked());
            }
        });

        sendReceiptCheckedTextView = findViewById(R.id.ticket_purchase_receipt_check_box);
        sendReceiptCheckedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the same way as the terms box; the checked state also decides whether
                // the email field and its separator line are visible.
                sendReceiptCheckedTextView.setChecked(!sendReceiptCheckedTextView.isChecked());
                marketingPermitted = sendReceiptCheckedTextView.isChecked();
                getIntent().putExtra("marketing", sendReceiptCheckedTextView.isChecked());
                showOrHideEmailViews(sendReceiptCheckedTextView.isChecked());
            }
        });

        emailEditText = findViewById(R.id.agb_purchase_receipt_email_input_field);
        emailLine = findViewById(R.id.agb_purchase_receipt_separator_line);
        continueLinearLayout = findViewById(R.id.continue_linear_layout);

        errorTextView = findViewById(R.id.ticket_purchase_receipt_error_view);

        // Highlights the tab remembered in lastSelectedTabId, falling back to the tickets tab when
        // that id is 0 or not present in this layout.
        if (lastSelectedTabId == 0 || findViewById(lastSelectedTabId) == null) {
            findViewById(R.id.tab_tickets).setSelected(true);
        } else {
            findViewById(lastSelectedTabId).setSelected(true);
        }

        toBeRegistered = UserHelper.getCurrentUser(this);
    }

    /**
     * Click handler for the continue button. The terms check runs first, so when both checks would
     * fail only the terms error shows; the email is validated only when a receipt is requested.
     */
    public void onContinueClick(View view) {

        if (!acceptAgbCheckedTextView.isChecked()) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(R.string.ticket_agb_accept_error);
            return;
        }

        if (sendReceiptCheckedTextView.isChecked() && !Helper.isEmailValid(emailEditText.getText().toString())) {
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(R.string.ticket_agb_email_error);
            return;
        }

        errorTextView.setVisibility(View.GONE);
        // The email text is stored even when receipts are off, in which case it was not validated;
        // receiptActive records whether it applies.
        toBeRegistered.setReceiptEmail(emailEditText.getText().toString());
        toBeRegistered.setReceiptActive(sendReceiptCheckedTextView.isChecked());

        // Both branches end in onUserSaved: registration reaches it through onRegisterCompleted,
        // which starts SaveUserTask on success.
        if (!toBeRegistered.isRegistered()) {
            Logger.d(TAG, "Starting RegisterUserTask");
            new RegisterUserTask(toBeRegistered, this, this).execute();
        } else {
            Logger.d(TAG, "Starting SaveUserTask");
            new SaveUserTask(this, toBeRegistered, this).execute();
        }
    }


    @Override
    public void onBackPressed() {
        // Counts as a cancel for a caller waiting for a result.
        setResultIfExpected(RESULT_CANCELED);
        finish();
    }

    public void onReadAgb(View v) {
        Logger.d(TAG, "onReadAgb clicked");

        // Try to open AGB file for up to 4 times before showing a generic error message to the user
        openAgbFile(0, false);
    }

    /**
     * Opens AGB file with external PDF viewer application.
     * In case we have no write access to external storage yet, we will ask the user for permission.
     *
     * @param attempt Number of attempt to open AGB file
     * @param gotPermission Whether this call continues an attempt after asking for permission to write on external storage
     */
    private void openAgbFile(int attempt, boolean gotPermission) {

        // Recursion ends here once attempt 3 has failed. The message follows storage state: both
        // stores under MIN_FREE_BYTES (307200 bytes) gives the short-storage text; external with
        // at least that much but no permission gives the permission text; anything else gives the
        // unknown-reason text.
        if (attempt >= 4) {

            // Show generic error message
            long freeInternalDiskSpace = FileHelper.getEstimatedAvailableInternalStorageSpace();
            long freeExternalDiskSpace = FileHelper.getEstimatedAvailableExternalStorageSpace();
            if (freeInternalDiskSpace < MIN_FREE_BYTES && freeExternalDiskSpace < MIN_FREE_BYTES) {
                Toast.makeText(this, getString(R.string.ticket_agb_cannot_open_agb_short_storage), Toast.LENGTH_LONG).show();
            } else if (freeExternalDiskSpace >= MIN_FREE_BYTES && !hasExternalStoragePermission()) {
                Toast.makeText(this, getString(R.string.ticket_agb_cannot_open_agb_no_permission), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.ticket_agb_cannot_open_agb_unknown_reason), Toast.LENGTH_LONG).show();
            }

            return;
        }

        Logger.d(TAG, "--- Attempt " + attempt + (gotPermission ? " (continued)" : "") + " ---");

        File file = null;
        // Attempts 0 and 2 use the app's internal cache and need no permission; attempts 1 and 3
        // use the public downloads directory, which needs write permission; attempts 2 and 3 skip
        // the free-space check.
        switch (attempt) {
            case 0:
                // Try to open file from internal storage, checking available disk space
                Logger.d(TAG, "Trying to create/open AGB file on/from internal storage without enforcing");
                file = createAgbFile(FileHelper.getPrivateInternalCacheDirectory(this, "agb"), true, false);
                break;
            case 1:
                // Try to open file from external storage, checking available disk space (asking user for permission)
                if (gotPermission) {
                    // Only reached after asking user for permission
                    if (hasExternalStoragePermission()) {
                        file = createAgbFile(FileHelper.getPublicExternalDownloadsDirectory("agb"), false, false);
                    }
                } else {
                    Logger.d(TAG, "Trying to create/open AGB file on/from external storage without enforcing");
                    // Returns here because the permission result arrives asynchronously;
                    // onRequestPermissionsResult decodes attempt 1 from request code 101 and calls
                    // openAgbFile(1, true).
                    askUserForExternalStoragePermissionIfNeeded(attempt); // Will call the following after asking for permission: openAgbFile(attempt, true);
                    return;
                }
                break;
            case 2:
                // Try to open file from internal storage, ignoring available disk space
                Logger.d(TAG, "Trying to create/open AGB file on/from internal storage with enforcing");
                file = createAgbFile(FileHelper.getPrivateInternalCacheDirectory(this, "agb"), true, true);
                break;
            case 3:
                // Try to open file from external storage, ignoring available disk space
                if (hasExternalStoragePermission()) {
                    Logger.d(TAG, "Trying to create/open AGB file on/from external storage with enforcing");
                    file = createAgbFile(FileHelper.getPublicExternalDownloadsDirectory("agb"), false, true);
                }
                break;
        }

        // A failed attempt falls through to the next one; for example a denied permission in
        // attempt 1 leaves file null, so attempt 2 runs next.
        if (file == null || !file.isFile()) {

            Logger.d(TAG, "Attempt " + attempt + " to create AGB file failed");

            // Try again with next attempt
            openAgbFile(attempt + 1, false);

        } else {

            // Success
            Logger.i(TAG, "AGB file created/exists at " + file.getAbsolutePath());

            // Open with external app
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The read grant lets the viewer open the content URI; NEW_TASK is needed because the
            // viewer is started from the application context, not from this activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.d(TAG, "Creating URI for file " + file.getAbsolutePath());
            // The file must lie under a path configured for this FileProvider authority, otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(AgbAcceptActivity.this, getString(R.string.file_provider_authorities), file);
            Logger.d(TAG, "Opening AGB file using URI " + uri.toString());
            intent.setDataAndType(uri, "application/pdf");
            try {
                getApplicationContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.no_pdf_viewer_installed), Toast.LENGTH_LONG).show();
                Logger.e(TAG, "No PDF viewer installed", e);
            }
        }
    }

    /**
     * Create AGB file
     *
     * 1. Check if exists
     * 2. Check if enough space is available (if not enforcing)
     * 3. Try to extract from asset
     *
     * @param directory Directory where file could be located or needs to be created
     * @param internalStorage Whether directory represents internal or external storage
     * @param enforce Whether to enforce the creation, ignoring available disk space
     * @return AGB file, or null on error
     */
    private File createAgbFile(File directory, boolean internalStorage, boolean enforce) {
        // A null directory yields a null file, and this method then returns null.
        File file = null != directory ? new File(directory, AGB_FILE_NAME) : null;

        Logger.d(TAG, "createAgbFile   (directory = "
                + (directory != null ? directory.getAbsolutePath() : null) + ", "
                + "internalStorage = " + internalStorage + ", "
                + "forceCreation = " + enforce + ")");
        Logger.d(TAG, "Path to AGB file: " + (file != null ? file.getAbsolutePath() : "<null>"));

        if (file == null) {
            Logger.e(TAG, "Directory for AGB file creation is null");
            return null;
        }

        // An existing file is reused without checking its contents; an existing directory with
        // that name makes this location fail.
        if (file.exists()) {

            Logger.d(TAG, "AGB file already exists");
            if (file.isFile()) {
                Logger.d(TAG, "AGB file is a file");
                return file;
            } else /* is not a file */ {
                Logger.d(TAG, "AGB file is not a file");
                return null;
            }

        } else /* does not exist */ {
            Logger.d(TAG, "AGB file does not exist");
            if (!enforce) {
                long freeSpace = (internalStorage ? FileHelper.getEstimatedAvailableInternalStorageSpace() : FileHelper.getEstimatedAvailableExternalStorageSpace());
                long totalSpace = (internalStorage ? FileHelper.getTotalInternalStorageSpace() : FileHelper.getTotalExternalStorageSpace());
                // Needs both 10 percent of the store free and at least 307200 free bytes; for
                // example 2 GB free of 32 GB is 6.25 percent and fails. A reported total of 0
                // counts as not enough space.
                boolean hasEnoughSpaceLeft = (totalSpace > 0 && ((float) freeSpace) / totalSpace >= MIN_FREE_RATIO && freeSpace >= MIN_FREE_BYTES);
                if (!hasEnoughSpaceLeft) {
                    Logger.d(TAG, "Not enough space left for file on " + (internalStorage ? "internal" : "external") + " storage");
                    return null;
                } else {
                    Logger.d(TAG, "Enough space left for file on " + (internalStorage ? "internal" : "external") + " storage");
                }
            }

            Logger.d(TAG, "Extracting asset file to " + file.getAbsolutePath());
            try {
                // Returns the file reported by the helper, which replaces the path built above.
                file = FileHelper.extractAssetFile(this, directory, AGB_FILE_NAME);
                Logger.d(TAG, "Successfully created AGB file " + file.getAbsolutePath() + " from asset file");
                return file;
            } catch (IOException e) {
                Logger.e(TAG, "Cannot create AGB file " + file.getAbsolutePath() + " from asset file", e);
                return null;
            }
        }
    }

    /**
     * Check if we have permission to write on external storage
     *
     * @return true if we have permission to write on external storage, false otherwise
     */
    private boolean hasExternalStoragePermission() {
        boolean hasExternalStoragePermission = true;
        // Before Android 6.0 permissions are granted at install time, so the runtime check only
        // runs from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        Logger.d(TAG, hasExternalStoragePermission ? "Permission granted" : "Permission not granted");
        return hasExternalStoragePermission;
    }

    /**
     * Base request code; the attempt number is added so the result callback knows which attempt to
     * resume, for example 100 + 1 = 101.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 100;

    private void askUserForExternalStoragePermissionIfNeeded(int attempt) {
        final String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // When permission is already granted, the result callback is called directly with a
        // synthetic grant, so control continues just as it would after a real request.
        if (hasExternalStoragePermission()) {
            Logger.d(TAG, "Permission to write on external storage granted");
            onRequestPermissionsResult(EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + attempt, permissionArray, new int[]{PackageManager.PERMISSION_GRANTED});
            return;
        }

        Logger.d(TAG, "Permission to write on external storage not yet granted");

        requestPermissions: {
            // Android reports true here after an earlier denial; the explanation dialog then
            // requests the permission only when the user confirms with OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Logger.d(TAG, "Showing dialog explaining reason why permission is needed");
                Dialogs.DialogCallback callback = new Dialogs.DialogCallback() {
                    @Override
                    public void onDialogOk() {
                        Logger.d(TAG, "User clicked OK on explanation dialog, requesting permission now");
                        ActivityCompat.requestPermissions(AgbAcceptActivity.this, permissionArray, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + attempt);
                    }
                };
                Dialogs.dialogForTitleMessage(
                        getString(R.string.ticket_agb_rationale_title),
                        getString(R.string.ticket_agb_rationale_message),
                        this,
                        callback
                ).show();
            } else {
                Logger.d(TAG, "No need to showing dialog explaining reason why permission is needed, requesting permission now");
                ActivityCompat.requestPermissions(this, permissionArray, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + attempt);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Maps the request code back to its attempt, for example 101 to 1. openAgbFile is resumed
        // whether or not the permission was granted, because it checks the permission again
        // itself.
        int attempt = requestCode - EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;
        Logger.d(TAG, "onRequestPermissionsResult (attempt = " + attempt + ")");
        // Only codes 100 to 103 are handled; any other request code is ignored.
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + 1:
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + 2:
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE + 3:
                // Check whether the desired permission was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.d(TAG, "Permission to access external storage granted by user on attempt " + attempt);
                } else {
                    Logger.e(TAG, "Permission to access external storage denied by user on attempt " + attempt);
                }
                openAgbFile(attempt, true);
                break;
        }
    }

    /**
     * 300 * 1024 = 307200 bytes; used both for the per-location space check and for choosing the
     * final error message.
     */
    private static final long MIN_FREE_BYTES = 300 * 1024;
    private static float MIN_FREE_RATIO = 0.10f;

    /**
     * Asset name that is extracted into the chosen directory and looked up there on later opens.
     */
    private static final String AGB_FILE_NAME = "agbs_oevplus_19102015.pdf";

    /**
     * Shows or hides UI elements that require to enter an email address.
     */
    private void showOrHideEmailViews(boolean show) {
        // Hiding uses GONE, so the hidden views take no layout space.
        emailLine.setVisibility(show ? View.VISIBLE : View.GONE);
        emailEditText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Click handler for the back control; gives the same cancel result as the system back press.
     */
    public void goBack(View view) {
        setResultIfExpected(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRegisterCompleted(RegisterUserTask.RegisterResponse response) {
        // Called by RegisterUserTask. On success the user is marked registered and persisted
        // before saving, so onContinueClick would take the save branch if reached again.
        Logger.d(TAG, "onRegisterCompleted()");

        // Only a null error code continues. Otherwise the error code is shown and the screen stays
        // open.
        if (response.getErrorCode() == null) {
            toBeRegistered.setRegistered(true);
            UserHelper.setCurrentUser(this, toBeRegistered);

            Logger.d(TAG, "Starting SaveUserTask");
            new SaveUserTask(this, toBeRegistered, this).execute();
        } else {
            Logger.e(TAG, "Registration failed with error code " + response.getErrorCode());
            errorTextView.setVisibility(View.VISIBLE);
            // Shows the raw error code as text, replacing any earlier message.
            errorTextView.setText(String.valueOf(response.getErrorCode()));
        }
    }

    /**
     * Called when user was saved to the backend.
     * Either ends or continues with purchase, depending on state.
     *
     * @param result Result of saving user
     */
    @Override
    public void onUserSaved(String result) {
        // Called by SaveUserTask with the raw response body.
        Logger.d(TAG, "onUserSaved(result = " + result + ")");

        // Acceptance is stored before the response is parsed, so it is persisted even when the
        // result is not ok.
        toBeRegistered.setAgbAccepted(true);
        UserHelper.setCurrentUser(this, toBeRegistered);

        // Register for push notifications of the current user
        CloudMessaging.getInstance(this).setAlias(toBeRegistered.getRegistrationId());
        // The alias is set from the saved user's registration id before the installation
        // registration runs in the background.
        CloudMessagingHelper.registerInstallationAndMigrateTopicsAsync(this);

        boolean success = false;
        try {
            JSONObject jsonResult = new JSONObject(result);
            // success is true only for JSON whose "response" string equals "ok" ignoring case;
            // invalid JSON or a missing key throws and leaves it false.
            success = jsonResult.getString("response").equalsIgnoreCase("ok");
        } catch (Exception e) {
            // Ignore
        }
        setResultIfExpected(success ? RESULT_OK : RESULT_CANCELED);

        // Without goBack the purchase inputs from onCreate are forwarded with continuePayment
        // forced to true, and this screen finishes so back does not return to it.
        if (goBack) {
            finish();
        } else {
            Intent intent = new Intent(this, PaymentOptionListActivity.class);
            intent.putExtra("priceinfo", priceInfo);
            intent.putExtra("startdate", startDate);
            intent.putExtra("paymentOption", paymentOption);
            intent.putExtra("continuePayment", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Used when caller (opener intent) expects this activity to return a result.
     */
    private void setResultIfExpected(int result) {
        Logger.d(TAG, "setResultIfExpected(" + result + ")");
        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult, so a plain start gets no result set.
        if (getCallingActivity() != null) {
            Logger.d(TAG, AgbAcceptActivity.class.getSimpleName() + " was started expecting a result --> setResult(" + result + ")");
            setResult(result);
        } else {
            Logger.d(TAG, AgbAcceptActivity.class.getSimpleName() + " was started without expecting a result");
        }
    }
}
