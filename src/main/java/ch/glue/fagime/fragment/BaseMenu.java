/*
 * Routes each clicked menu item to a submenu, another screen, an external viewer or a PDF download
 * flow, chosen by its sub items and its link suffix. The PDF flow runs in steps: the click stores
 * the link in pdfUrl and requests storage permission, onRequestPermissionsResult calls
 * downloadAndOpenPdf, and that method either opens a fresh cached copy or enqueues a
 * DownloadManager download. The receiver registered in onCreate waits for the broadcast whose ID
 * equals downloadId, copies the file into the private pdf cache with a StreamCopyTask, and opens
 * it through a FileProvider URI. The state these steps share (downloadId, downloadFileName,
 * downloadProgressDialog, streamCopyTask) is reset after success, failure, cancel and pause.
 */
package ch.glue.fagime.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.glue.android.mezi.core.widget.AppWidgetHelper;
import ch.glue.android.mezi.core.widget.FavoritesWidget;
import ch.glue.fagime.R;
import ch.glue.fagime.activities.HowToActivity;
import ch.glue.fagime.activities.MainActivity;
import ch.glue.fagime.activities.favorites.FavoritesActivity;
import ch.glue.fagime.activities.mfk.SendReceiveMfkActivity;
import ch.glue.fagime.activities.registration.RegistrationActivity;
import ch.glue.fagime.activities.swisspass.SwissPassMenuActivity;
import ch.glue.fagime.activities.ticketing.ManagePaymentActivity;
import ch.glue.fagime.model.MenuItem;
import ch.glue.fagime.model.MobileError;
import ch.glue.fagime.model.MobileResponse;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.task.StreamCopyTask;
import ch.glue.fagime.task.smsregistration.SmsRegisterTask;
import ch.glue.fagime.util.FileHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.PermissionsHelper;
import ch.glue.fagime.util.StreamHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ui.Dialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.hockeyapp.android.FeedbackManager;

/**
 * Base class for menu fragments. Handles clicks on menu items, opening submenus,
 * other screens, links and PDF downloads.
 */
public abstract class BaseMenu extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Smallest size in bytes a cached PDF must have to be reused; a 60-byte file, for example, is
     * treated as broken and downloaded again.
     */
    public static final int MIN_PDF_SIZE = 100;
    private static final String TAG = BaseMenu.class.getSimpleName();
    private static final String INTERNAL_PDF_DOWNLOAD_DIRECTORY_NAME = "pdf/";
    private static final int BUFFER_SIZE = 2048;

    /**
     * Twelve hours: 12 * 60 * 60 * 1000 = 43,200,000 ms, which still fits in an int before
     * widening to long; cached PDFs at least this old are downloaded again.
     */
    private static final long MAX_FILE_AGE_MILLIS = 12 * 60 * 60 * 1000;

    /**
     * Matched in onRequestPermissionsResult to resume the PDF download that waits for the
     * permission.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 111;

    /**
     * Matched in onActivityResult to refresh the favorites app widget once the favorites screen
     * returns.
     */
    private static final int EDIT_FAVORITES_REQUEST_CODE = 22;

    /**
     * Link of the PDF item waiting for the permission result; set before each permission request
     * and read in onRequestPermissionsResult.
     */
    private String pdfUrl;
    /**
     * Spinner shown while a PDF downloads and copies; null when none is shown, which
     * dismissDownloadProgressDialog relies on.
     */
    private ProgressDialog downloadProgressDialog;
    /**
     * Spinner for the SMS registration status check; registerStatusCB dismisses it when the
     * response arrives.
     */
    private ProgressDialog smsRegisterProgressDialog;

    /**
     * Target name inside the private pdf cache directory, kept from enqueueing until the
     * completion broadcast starts the copy.
     */
    private String downloadFileName;
    /**
     * ID of the download in flight, or -1 when there is none; it blocks a second download and lets
     * the receiver ignore broadcasts for other downloads.
     */
    private long downloadId = -1;
    /**
     * Looked up lazily on the first PDF download and reused afterwards.
     */
    private DownloadManager downloadManager;

    /**
     * Copy task of the current download; asked to stop on pause or dialog cancel, and set back to
     * null when its copy finishes.
     */
    private StreamCopyTask streamCopyTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();

        if (null != context) {
            // Registered for the fragment's whole lifetime, paired with the unregister in
            // onDestroy, so broadcasts arrive even when nothing is pending; the receiver filters
            // them by downloadId.
            context.registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    public void onPause() {
        // Leaving the screen abandons any PDF download: the copy is asked to stop, the
        // DownloadManager entry is removed and downloadId returns to -1, so a later broadcast for
        // it is ignored.
        cancelCopyTask();
        cancelEnqueuedDownload();
        dismissDownloadProgressDialog();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Context context = getContext();

        if (null != context) {
        // Mirrors the registration in onCreate so the receiver does not outlive the fragment.
        context.unregisterReceiver(downloadBroadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * Sub items take priority over the link; after that, link suffixes are tested in order. A link
     * ending in .pdf therefore goes to the download flow even when it starts with http, and an
     * http link that matches none of the earlier suffixes opens in an external viewer. A link
     * matching nothing is ignored. Example: "a/b/plan.pdf" takes the PDF branch.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter must hold MenuItem objects; any other type makes this cast throw.
        final MenuItem item = (MenuItem) adapterView.getItemAtPosition(position);

        final String link = item.getLink();

        // first: the item is containing sub items
        if (item.hasSubItems()) {
            open(SubMenuFragment.newInstance(item));
        } else if (link.endsWith("/start")) {
            final Intent intent = new Intent(getActivity(), MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity instance
            // instead of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (link.endsWith("/infos")) {
            open(DisruptionFragment.newInstance());
        } else if (link.endsWith("/infopush")) {
            open(TrafficInfoListFragment.newInstance());
        } else if (link.endsWith("/routes")) {
            open(RouteListFragment.newInstance());
        } else if (link.endsWith("/swisspassmobile")) {
            startActivity(new Intent(getActivity(), SwissPassMenuActivity.class));
        } else if (link.endsWith("/impressum")) {
            open(ImpressumFragment.newInstance());
        } else if (link.endsWith("/howto")) {
            startActivity(new Intent(getActivity(), HowToActivity.class));
        } else if (link.endsWith("/paymentmethods")) {
            startActivity(new Intent(getActivity(), ManagePaymentActivity.class));
        } else if (link.endsWith("/favorites")) {
            // Started for a result so onActivityResult can refresh the favorites widget
            // afterwards.
            startActivityForResult(new Intent(getActivity(), FavoritesActivity.class), EDIT_FAVORITES_REQUEST_CODE);
        } else if (link.endsWith("/mfk")) {
            final Intent intent = new Intent(getActivity(), SendReceiveMfkActivity.class);
            startActivity(intent);
        } else if (link.endsWith("/feedback")) {
            FeedbackManager.register(getActivity(), "YOUR_HOCKEYAPP_APP_ID", null);
            FeedbackManager.showFeedbackActivity(getActivity());
        } else if (link.endsWith("/registration")) {
            final User currentUser = UserHelper.getCurrentUser(getContext());
            Logger.d(TAG, "Starting registration link...");
            // The status check runs only for a user whose isAgbAccepted flag is set and who
            // already has a phone number; anyone else goes straight to registration.
            if (currentUser.isAgbAccepted() && currentUser.getPhonenumber() != null) {
                final SmsRegisterTask task =
                        new SmsRegisterTask(currentUser, getActivity(), registerStatusCB, SmsRegisterTask.Operation.CHECK_STATUS);
                // Indeterminate spinner; registerStatusCB closes it on every path.
                smsRegisterProgressDialog = ProgressDialog.show(getContext(), "", getString(R.string.register_check_status_loading), true);
                task.execute(currentUser.getPhonenumber());
            } else {
                Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                startActivity(intent);
            }
        } else if (link.endsWith(".pdf")) {
            FragmentActivity activity = getActivity();

            if (null == activity) {
                return;
            }

            // Only one permission is requested, so onRequestPermissionsResult looks at
            // grantResults[0] alone.
            final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

            // When the system says a rationale should be shown, the request waits until the user
            // confirms the explanation dialog; if the dialog is dismissed, no request is made.
            if (PermissionsHelper.shouldExplainWhyPermissionsAreNeeded(activity, permissions)) {
                // User denied permission previously
                Dialogs.dialogForTitleMessage(
                        getString(R.string.write_on_external_storage_explanation_title),
                        getString(R.string.write_on_external_storage_explanation_message),
                        activity,
                        new Dialogs.DialogCallback() {
                            @Override
                            public void onDialogOk() {
                                // Store for later use on permission grant
                                pdfUrl = link;
                                PermissionsHelper.requestPermissions(BaseMenu.this, permissions, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                            }
                        }).show();
            } else {
                // Store for later use; the download starts once the permission result arrives
                pdfUrl = link;
                PermissionsHelper.requestPermissions(this, permissions, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else if (link.startsWith("http")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored; only the PDF storage request resumes work here.
        if (EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE == requestCode) {
            Context context = getContext();

            if (null == context) {
                // The result can arrive after the fragment has detached; pdfUrl stays set, but
                // nothing is downloaded.
                Logger.e(TAG, "Activity gone, cannot download and open PDF");
                return;
            }

            // An empty grantResults array means the request was interrupted, and it is treated
            // like a denial.
            if (grantResults.length > 0 && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                // Permission was granted
                try {
                    // Any exception thrown while setting up the download ends as a logged error
                    // and a toast instead of a crash.
                    downloadAndOpenPdf(context, pdfUrl);
                } catch (Exception e) {
                    Logger.e(TAG, "Error downloading or opening PDF file", e);
                    Toast.makeText(context, R.string.download_error_downloading_or_opening_file, Toast.LENGTH_LONG).show();
                }
            } else {
                // Permission was denied or request was cancelled
                Logger.e(TAG, "Permission to write on external storage denied");
                Toast.makeText(context, R.string.download_error_cannot_open_file_due_to_missing_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the widget is refreshed whenever the favorites screen
        // returns, whether or not anything changed.
        if (EDIT_FAVORITES_REQUEST_CODE == requestCode) {
            AppWidgetHelper.broadcastAppWidgetUpdateIntent(getContext(), FavoritesWidget.class);
        }
    }

    /**
     * Replaces the menu container content and pushes the change onto the back stack, so back
     * returns to the previous menu level.
     */
    private void open(final Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();

        if (null != fragmentManager) {
            fragmentManager.beginTransaction()
                    .replace(R.id.menu_container, fragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            Logger.e(TAG, "No fragment manager found, cannot replace fragment in container view");
        }
    }

    /**
     * Handles the CHECK_STATUS result. A null response, or one without an error, sends the user to
     * registration. PHONE_NOT_REGISTERED clears the stored phone number before offering
     * registration, so the next click on the registration item skips the status check. Any other
     * error is only shown.
     */
    public SmsRegisterTask.SmsRegisterCallback registerStatusCB = new SmsRegisterTask.SmsRegisterCallback() {
        @Override
        public void onResponseReceived(final MobileResponse response) {
            // Dismissed first, so the spinner also closes on the early returns below.
            if (null != smsRegisterProgressDialog) {
                smsRegisterProgressDialog.dismiss();
            }

            final Activity activity = getActivity();

            if (null == activity) {
                Logger.e(TAG, "No activity, cannot process SMS registration response");
                return;
            }

            if (response != null && response.getError() != null) {
                final MobileError error = response.getError();

                if (MobileError.ErrorCode.PHONE_NOT_REGISTERED.equals(error.getCode())) {
                    Context context = getContext();

                    if (null == context) {
                        Logger.e(TAG, "No context, cannot process SMS registration response");
                        return;
                    }

                    final User currentUser = UserHelper.getCurrentUser(context);
                    currentUser.setPhonenumber(null);
                    // With the number now null, the condition in onItemClick fails next time and
                    // RegistrationActivity opens directly.
                    UserHelper.setCurrentUser(activity, currentUser);

                    Dialogs.dialogForError(error, activity, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {
                            startActivity(new Intent(activity, RegistrationActivity.class));
                        }
                    }).show();
                } else {
                    Dialogs.dialogForError(error, activity, new Dialogs.DialogCallback() {
                        @Override
                        public void onDialogOk() {
                            // Nothing to do
                        }
                    }).show();
                }
            } else {
                startActivity(new Intent(activity, RegistrationActivity.class));
            }
        }
    };

    /**
     * Hands the content URI to any PDF viewer. The read grant lets the viewer open the
     * FileProvider URI of a private file, and FLAG_ACTIVITY_NEW_TASK is required when the context
     * passed is not an activity.
     */
    private static void openPdf(Context context, Uri contentUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(contentUri, "application/pdf");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing viewer is reported with a toast instead of crashing.
            Toast.makeText(context, context.getString(R.string.no_pdf_viewer_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refuses to start if a download is pending, then works out the cache file. A fresh cached
     * copy is opened directly. Otherwise the method gets the DownloadManager, deletes any stale
     * copy, shows the progress dialog and enqueues; the result arrives later through
     * downloadBroadcastReceiver.
     */
    private void downloadAndOpenPdf(Context context, String url) {
        // Starting another download here would overwrite downloadFileName and orphan the first
        // one.
        if (-1 != downloadId) {
            Toast.makeText(context, R.string.download_error_download_pending, Toast.LENGTH_LONG).show();
            return;
        }

        String fileName = getFileNameFromUrl(url);

        // The file lives in the private cache subdirectory pdf/ and is named after the last URL
        // segment.
        File directory = FileHelper.getPrivateInternalCacheDirectory(context, INTERNAL_PDF_DOWNLOAD_DIRECTORY_NAME);

        File file = new File(directory, fileName);

        // Built before the cache check because only the cached-file case uses it; the copy
        // callback builds an equal URI for a freshly downloaded file.
        final Uri contentUri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authorities), file);

        if (isExistingFileAcceptable(directory, fileName)) {
            // File exists and is acceptable -> open it
            openPdf(context, contentUri);
            return;
        }

        if (null == downloadManager) {
            // Fetched once and kept; null means the device offers no download service, and the
            // method stops with downloadId still -1.
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            if (null == downloadManager) {
                Logger.e(TAG, "No download manager available, aborting");
                Toast.makeText(context, R.string.download_error_no_download_manager, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Delete existing file if present to make way for a possibly newer version
        if (!deleteFileIfExisting(directory, fileName)) {
            // Deletion failed: nothing is enqueued and downloadId stays -1, so the user can tap
            // again.
            Toast.makeText(context, R.string.download_error_cannot_delete_old_file, Toast.LENGTH_LONG).show();
            return;
        }

        // The dialog goes up before the enqueue, and its cancel listener removes the download.
        showDownloadProgressDialog(context);

        enqueueDownload(url, fileName);
    }

    /**
     * Takes everything after the last '/' and URL-decodes it as UTF-8. Example:
     * "a/b/Fahr%20plan.pdf" gives "Fahr%20plan.pdf", which decodes to "Fahr plan.pdf". Without any
     * '/', lastIndexOf returns -1, so the whole URL is used.
     */
    private String getFileNameFromUrl(String url) {
        String fileName;

        try {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } catch (IndexOutOfBoundsException e) {
            Logger.e(TAG, "Invalid URL (no file name after last '/')", e);
            throw e; // Re-throw
        }

        try {
            fileName = URLDecoder.decode(fileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // On failure, fileName keeps the undecoded last segment.
            Logger.w(TAG, "Failed to decode file name from URL using UTF-8 encoding, using raw URL", e);
        }

        return fileName;
    }

    /**
     * Example: a 5,000-byte file aged 2 h is reused; the same file aged 13 h, a 40-byte file or a
     * file with a negative age is downloaded again.
     */
    private boolean isExistingFileAcceptable(File directory, String fileName) {
        if (!FileHelper.doesFileExist(directory, fileName)) {
            // Precondition: File must exist to be acceptable ...
            return false;
        }

        long sizeInBytes = FileHelper.getFileSize(directory, fileName);

        long ageInMilliseconds = FileHelper.getItemAge(directory, fileName);


        return sizeInBytes >= MIN_PDF_SIZE &&
                ageInMilliseconds >= 0 &&
                ageInMilliseconds < MAX_FILE_AGE_MILLIS;
    }

    /**
     * Returns true when there is nothing to delete or the delete succeeded; a false result or an
     * exception from FileHelper.deleteFile yields false.
     */
    private boolean deleteFileIfExisting(File directory, String fileName) {
        boolean fileExists = FileHelper.doesFileExist(directory, fileName);

        boolean deleted = false;

        if (fileExists) {
            try {
                deleted = FileHelper.deleteFile(directory, fileName);

                if (!deleted) {
                    Logger.e(TAG, "Failed to delete file");
                }
            } catch (Exception e) {
                Logger.d(TAG, "Error while trying to delete file", e);
            }
        }

        return !fileExists || deleted;
    }

    private void showDownloadProgressDialog(Context context) {
        ProgressDialog progressDialog = ProgressDialog.show(context, "", getString(R.string.downloading), true);
        // Cancelable, so the back key can close it, which runs the listener below.
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Same cleanup as onPause: stop the copy, remove the download and reset
                // downloadId, then close the dialog.
                cancelCopyTask();
                cancelEnqueuedDownload();
                dismissDownloadProgressDialog();
            }
        });

        // Kept so the cleanup paths and the copy callback can reach the dialog.
        downloadProgressDialog = progressDialog;
    }

    private void dismissDownloadProgressDialog() {
        if (null != downloadProgressDialog) {
            downloadProgressDialog.dismiss();
            // Nulled so repeated calls from the several cleanup paths are harmless.
            downloadProgressDialog = null;
        }
    }

    /**
     * Used by the asynchronous copy callback to skip opening a PDF once the fragment is detached
     * or has lost its activity or context.
     */
    private boolean isFragmentNoLongerActive() {
        FragmentActivity activity = getActivity();
        Context context = getContext();
        boolean isAdded = isAdded();

        return null == activity || null == context || !isAdded;
    }

    private void enqueueDownload(String url, String fileName) {
        // Guarded because downloadManager is set lazily; downloadAndOpenPdf already returns before
        // this point when it is null.
        if (null != downloadManager) {
            DownloadManager.Request request = createDownloadManagerRequest(url);

            // The returned ID is what the receiver compares each broadcast against.
            downloadId = downloadManager.enqueue(request);

            // Remember file name for the copy step once the download has completed
            downloadFileName = fileName;
        }
    }

    private void cancelEnqueuedDownload() {
        if (null != downloadManager && -1 != downloadId) {
            // remove stops a running download and also deletes a finished one from
            // DownloadManager, so calling it after the copy drops the system's copy of the file
            // too.
            int numRowsDeleted = downloadManager.remove(downloadId);

            if (numRowsDeleted < 1) {
                Logger.w(TAG, "Canceling/removing download with ID " + downloadId + " failed, ignoring");
            }
        }

        // Reset even when removal failed, so a new download can always be started.
        downloadId = -1;
    }

    private DownloadManager.Request createDownloadManagerRequest(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The notification is hidden and the entry is kept out of the Downloads app because the
        // file is copied into private storage and removed afterwards.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);

        return request;
    }

    private void cancelCopyTask() {
        if (null != streamCopyTask) {
            // Only asks the task to stop; the field itself is cleared in onStreamCopyDone.
            streamCopyTask.requestToCancel();
        }
    }

    /**
     * Handles only the download held in downloadId. It reads the download's status; an empty
     * result or a failure resets the state, a download still running is left alone, and a
     * successful file is copied from DownloadManager into the private pdf cache by a
     * StreamCopyTask whose callback opens the copy.
     */
    private final BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (-1 == downloadId) {
                // No download expected, return
                return;
            }

            // A missing intent or extra yields -1, which can never match here, because a
            // downloadId of -1 already returned above.
            long idFromIntent = (null != intent) ? intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) : -1;

            if (idFromIntent != downloadId) {
                // Download ID does not match ID of expected download, ignoring
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query().setFilterById(idFromIntent);

            // downloadManager is non-null here because downloadId is only set after enqueueing
            // through it.
            Cursor cursor = downloadManager.query(query);

            FileOutputStream destinationOut = null;
            ParcelFileDescriptor.AutoCloseInputStream sourceIn = null;

            try {
                Logger.d(TAG, cursor.getCount() + " row(s) found for downloadId " + idFromIntent);

                if (!cursor.moveToFirst()) {
                    // Empty cursor (likely cancelled download)
                    StreamHelper.flushAndClose(cursor);

                    // Make sure to reset internal state
                    cancelEnqueuedDownload();
                    dismissDownloadProgressDialog();
                    return;
                }

                // Status and reason are read into locals so the cursor can be closed before the
                // checks below.
                final int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Logger.d(TAG, "downloadStatus: " + downloadStatus);

                final int statusReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                Logger.d(TAG, "statusReason: " + statusReason);

                Logger.d(TAG, "Flushing and closing cursor");
                StreamHelper.flushAndClose(cursor);

                // Example: a failure with reason 404 shows the not-found text from
                // getDownloadStatusMessage.
                if (DownloadManager.STATUS_FAILED == downloadStatus) {
                    Logger.e(TAG, "Download status is FAILED (reason code: " + statusReason + "), aborting");
                    cancelEnqueuedDownload();
                    cancelCopyTask();
                    dismissDownloadProgressDialog();
                    Toast.makeText(context, getDownloadStatusMessage(context, downloadStatus, statusReason), Toast.LENGTH_LONG).show();
                    return;
                } else if (DownloadManager.STATUS_SUCCESSFUL != downloadStatus) {
                    // Download is still ongoing, ignore
                    getDownloadStatusMessage(context, downloadStatus, statusReason);
                    // The state is left untouched so a later broadcast for the same ID can still
                    // complete the copy.
                    return;
                }

                // The finished file is opened through DownloadManager before
                // cancelEnqueuedDownload removes the entry; the copy reads from this descriptor.
                ParcelFileDescriptor sourceFileDescriptor = downloadManager.openDownloadedFile(idFromIntent);

                File destinationDirectory = FileHelper.getPrivateInternalCacheDirectory(context, INTERNAL_PDF_DOWNLOAD_DIRECTORY_NAME);
                // downloadFileName comes from enqueueDownload, so the copy lands where
                // downloadAndOpenPdf looks for a cached file next time.
                File destinationFile = new File(destinationDirectory, downloadFileName);

                sourceIn = new ParcelFileDescriptor.AutoCloseInputStream(sourceFileDescriptor);
                // FileOutputStream creates or truncates the destination; both streams are closed
                // in onStreamCopyDone or, if setup fails, in the catch below.
                destinationOut = new FileOutputStream(destinationFile);

                // Copies with a buffer of BUFFER_SIZE bytes; once execute is called, the callback
                // owns all cleanup.
                streamCopyTask = new StreamCopyTask(sourceIn, destinationOut, BUFFER_SIZE,
                        new StreamCopyTask.Callback() {
                    @Override
                    public void onStreamCopyDone(InputStream inputStream, OutputStream outputStream, StreamHelper.StreamCopyResult result) {
                        try {
                            if (null != downloadProgressDialog) {
                                // Task is pretty much done at this point -> prevent user from
                                // cancelling the task, as this could lead to copying being skipped
                                downloadProgressDialog.setCancelable(false);
                            }

                            // On success, the copy stays in the cache for reuse whether or not it
                            // is opened.
                            if (result.isSuccessful()) {
                                if (isFragmentNoLongerActive()) {
                                    // Not active any more: do not try to display file
                                    Logger.w(TAG, "Not opening PDF, because fragment no longer active");
                                    return;
                                }

                                // Content URI to hand over to PDF viewer
                                String authorities = getString(R.string.file_provider_authorities);

                                Context currentContext = getContext();

                                if (null != currentContext) {
                                    // Uses a freshly fetched context, because the fragment may
                                    // have detached while the copy ran.
                                    final Uri contentUri = FileProvider.getUriForFile(currentContext, authorities, destinationFile);
                                    openPdf(currentContext, contentUri);
                                } else {
                                    Logger.e(TAG, "Context lost, cannot open PDF");
                                }
                            } else {
                                // A failure without a throwable is not reported to the user, but
                                // the possibly partial file is still deleted below.
                                Throwable throwable = result.getThrowable();

                                if (null != throwable) {
                                    Logger.e(TAG, "Copying failed", throwable);

                                    Context currentContext = getContext();

                                    if (null != currentContext) {
                                        Toast.makeText(currentContext, R.string.download_error_copying_downloaded_file, Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Delete file in case of error just in case copying was aborted and
                                // the file is incomplete or corrupt
                                deleteFileIfExisting(destinationDirectory, downloadFileName);
                            }
                        } finally {
                            // Runs on every outcome, including the early return when the fragment
                            // is gone: it closes both streams, removes the DownloadManager entry,
                            // resets downloadId, closes the dialog and drops the task.
                            StreamHelper.flushAndClose(inputStream, outputStream);

                            // Make sure to reset internal state
                            cancelEnqueuedDownload();
                            dismissDownloadProgressDialog();
                            streamCopyTask = null;
                        }
                    }

                    @Override
                    public void onStreamCopyUpdate(long totalNumBytesCopied) {
                        // Nothing to do
                    }
                });

                streamCopyTask.execute();
            } catch (Exception e) {
                // Covers setup failures such as openDownloadedFile throwing or the destination
                // file failing to open; everything opened so far is closed and the state is reset.
                Logger.e(TAG, "Unexpected error while setting up or starting copy task", e);
                Toast.makeText(context, R.string.download_error_copying_downloaded_file, Toast.LENGTH_LONG).show();
                StreamHelper.flushAndClose(sourceIn, destinationOut, cursor);

                // Make sure to reset internal state
                cancelEnqueuedDownload();
                dismissDownloadProgressDialog();
            }
        }
    };

    /**
     * Maps a DownloadManager status and reason to a user text; a null context or an unlisted
     * status gives "". For FAILED, the reason holds either an ERROR_* constant or an HTTP status,
     * so one switch matches both.
     */
    private static String getDownloadStatusMessage(Context context, int downloadStatus, int statusReason) {
        if (null == context) {
            return "";
        }

        switch (downloadStatus) {
            case DownloadManager.STATUS_FAILED:
                // Every case of this inner switch returns, so FAILED never falls through into
                // SUCCESSFUL.
                switch (statusReason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        return context.getString(R.string.download_error_cannot_resume);
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        return context.getString(R.string.download_error_device_not_found);
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        return context.getString(R.string.download_error_file_already_exists);
                    case DownloadManager.ERROR_FILE_ERROR:
                        return context.getString(R.string.download_error_file_error);
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        return context.getString(R.string.download_error_http_data_error);
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        return context.getString(R.string.download_error_insufficient_space);
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        return context.getString(R.string.download_error_too_many_redirects);
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        return context.getString(R.string.download_error_unhandled_http_code);
                    // HTTP status codes reported as reason
                    case 400:
                        return context.getString(R.string.download_error_bad_request);
                    case 401:
                        return context.getString(R.string.download_error_unauthorized);
                    case 403:
                        return context.getString(R.string.download_error_forbidden);
                    case 404:
                        return context.getString(R.string.download_error_not_found);
                    case 406:
                        return context.getString(R.string.download_error_not_acceptable);
                    case 408:
                        return context.getString(R.string.download_error_request_timeout);
                    case 410:
                        return context.getString(R.string.download_error_gone);
                    case 500:
                        return context.getString(R.string.download_error_internal_server_error);
                    case 503:
                        return context.getString(R.string.download_error_service_unavailable);
                    case 504:
                        return context.getString(R.string.download_error_gateway_timeout);
                    // Example: reason 418 has no case of its own and yields the unknown-error text
                    // formatted with 418.
                    default:
                        // Unknown error
                        return context.getString(R.string.download_error_unknown, statusReason);
                }
            case DownloadManager.STATUS_SUCCESSFUL:
                return context.getString(R.string.download_successful);
            case DownloadManager.STATUS_RUNNING:
                return context.getString(R.string.download_running);
            case DownloadManager.STATUS_PENDING:
                return context.getString(R.string.download_pending);
            case DownloadManager.STATUS_PAUSED:
                // Any reason not listed, PAUSED_UNKNOWN included, gives the generic paused text.
                switch (statusReason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        return context.getString(R.string.download_paused_queued_for_wifi);
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        return context.getString(R.string.download_paused_waiting_for_network);
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        return context.getString(R.string.download_paused_waiting_to_retry);
                    case DownloadManager.PAUSED_UNKNOWN:
                    default:
                        return context.getString(R.string.download_paused);
                }
            default:
                // Fall through
        }

        return "";
    }
}
