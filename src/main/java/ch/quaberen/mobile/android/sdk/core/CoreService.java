/*
 * Offers SDK-level operations built on the app's files directory and injected services. A version
 * check turns connection-state errors into pass or fail. A size query and a reader both work on
 * the "logs" folder under context.getFilesDir(). sendLogData feeds the reader's text into a
 * LOG_INFO event and sends it right away through EventService. A private helper zips every entry
 * of that folder into a zip file inside the same folder.
 */
package ch.quaberen.mobile.android.sdk.core;

import android.content.Context;
import android.text.format.Formatter;

import ch.quaberen.mobile.android.sdk.api.BaseService;
import ch.quaberen.mobile.android.sdk.api.exception.APIError;
import ch.quaberen.mobile.android.sdk.api.exception.APIException;
import ch.quaberen.mobile.android.sdk.api.wrapper.ServiceWrapper;
import ch.quaberen.mobile.android.sdk.connection.ConnectionStateService;
import ch.quaberen.mobile.android.sdk.gps.event.service.EventService;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.utils.helper.FileUtil;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Basic core service.
 */

public class CoreService extends BaseService {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the limit for how much of the log directory is read.
     */
    private static final long _5MB = 5 * 1024 * 1024;
    private static final long MAX_LOG_DATA_SIZE = _5MB;
    /**
     * Used only by isSdkVersionSupported. Its state call succeeding or failing decides the
     * outcome.
     */
    private ConnectionStateService connectionStateService;
    private EventService eventService;
    /**
     * Supplies the files directory for every log path, and the locale used for size formatting.
     */
    private Context context;

    public CoreService(ServiceWrapper serviceWrapper, ConnectionStateService connectionStateService, EventService eventService, Context context) {
        super(serviceWrapper);
        this.connectionStateService = connectionStateService;
        this.eventService = eventService;
        this.context = context;
    }

    /**
     * Completes on a successful state response and on every error except APIException with
     * APP_VERSION_TOO_OLD. That one error is passed on, so network failures still count as
     * supported.
     */
    public Completable isSdkVersionSupported() {
        return Completable.create(emitter -> connectionStateService
                .getState()
                .subscribe(response -> emitter.onComplete(), error -> {
                    // Starts false so that errors which are not APIException, such as I/O
                    // failures, complete instead of failing.
                    boolean deprecation = false;
                    if (error instanceof APIException) {
                        APIException apiException = (APIException) error;
                        // error code 104 marks an unsupported SDK version
                        deprecation = apiException.getAPIError().getErrorCode() == APIError.Code.APP_VERSION_TOO_OLD;
                    }
                    if (deprecation) {
                        emitter.onError(error);
                    } else {
                        emitter.onComplete();
                    }
                }))
                .compose(this::applySchedulers);
    }

    /**
     * Sums the size of the logs folder through FileUtil and formats it with Android's Formatter
     * into a readable figure with a unit, following the context's locale.
     */
    public String getEstimatedLogSize() {
        File logDir = new File(context.getFilesDir(), "logs");
        long fileOrFolderSize = FileUtil.getFileOrFolderSize(logDir);
        Logger.d("Log directory size is: %d Bytes", fileOrFolderSize);
        return Formatter.formatFileSize(context, fileOrFolderSize);
    }

    /**
     * This loads all log files from the internal directory. After reading all the files,
     * it sends the log-data as an event.
     */
    public Completable sendLogData() {
        // A failure in reading skips the send and reaches the subscriber as an error. Otherwise
        // the whole text goes out as one event.
        return readLogFiles()
                .flatMapCompletable(logString -> {
                    Event event = new Event();
                    event.setType(Event.EventType.LOG_INFO);
                    // The timestamp is taken after the logs have been read, not when sendLogData
                    // was called.
                    event.setCreatedTimestamp(new Date());
                    event.setDescription("sending log data");
                    HashMap<String, String> hashMap = new HashMap<>();
                    // The entire log text is one property value under the key "logInfo".
                    hashMap.put("logInfo", logString);
                    event.setProperties(hashMap);
                    return eventService.sendEventImmediately(event);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reads all log files and adds them to a String to be part of the event
     *
     * @return Completion of {@link Single} with the log files read into a single String
     */
    private Single<String> readLogFiles() {
        return Single.create(emitter -> {
            String logString = "";
            try {
                File logDir = new File(context.getFilesDir(), "logs");
                long fileOrFolderSize = FileUtil.getFileOrFolderSize(logDir);

                StringBuilder sb = new StringBuilder();
                /*
                 * To only send a maximum of the max_log_data_size, we only read the log if it is not bigger than 5MB.
                 */
                if (fileOrFolderSize <= MAX_LOG_DATA_SIZE) {
                    File[] logFiles = logDir.listFiles();
                    // listFiles returns null if the folder is missing or unreadable. An empty
                    // array then yields an empty string, which is still sent.
                    if (logFiles == null) {
                        logFiles = new File[0];
                    }
                    // Oldest modification comes first. Files changed at times 100 and 200 are
                    // joined in that order, so the text runs in chronological order.
                    Arrays.sort(logFiles, (file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified()));
                    for (File file : logFiles) {
                        Logger.d("Read file: %s", file.getName());
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                            // readLine strips line endings, so each line gets "\n" back. A file
                            // without a trailing newline still ends with one.
                            sb.append("\n");
                        }
                        reader.close();
                    }
                } else {
                    // An oversized folder still succeeds. The event carries a message with the
                    // formatted size in place of the contents.
                    String logSize = getEstimatedLogSize();
                    sb.append("Log data too big (").append(logSize).append(")");
                }
                logString = sb.toString();
                Logger.d("Log-String: %s", logString);
                // Skips the delivery if the subscriber has already disposed.
                if (!emitter.isDisposed()) {
                    emitter.onSuccess(logString);
                }
            } catch (Exception e) {
                Logger.e(e, "Error reading log file");
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Zips all log files and stores them into one file.
     *
     * @param zipFileName Name that the zip file should have
     * @return Completion of {@link Single} with the size of the zip file or error
     */
    private Single<Long> zipLogFiles(String zipFileName) {
        // Logged when the method is called. The zipping itself runs only when the returned Single
        // is subscribed to.
        Logger.d("Start zipping log files...");
        return Single.create(emitter -> {
            File logDir = new File(context.getFilesDir(), "logs");
            long fileOrFolderSize = FileUtil.getFileOrFolderSize(logDir);
            Logger.d("Log directory size is: %d Bytes", fileOrFolderSize);

            File[] logFiles = logDir.listFiles();
            // Takes the absolute path of every entry in the logs folder, including any earlier zip
            // files there.
            String[] filePaths = new String[logFiles.length];
            for (int i = 0; i < filePaths.length; i++) {
                filePaths[i] = logFiles[i].getAbsolutePath();
            }
            try {
                // The archive is written inside the logs folder itself. Later size checks and
                // listings therefore include it.
                FileUtil.zip(filePaths, logDir.getPath() + "/" + zipFileName + ".zip");

                // Rebuilds the same path from the files directory to check that FileUtil.zip
                // really produced the file.
                File zipFile = new File(context.getFilesDir(), "logs/" + zipFileName + ".zip");
                if (zipFile.exists()) {
                    // The success value is the archive's size in bytes.
                    long zipFileSize = zipFile.length();
                    Logger.d("Zip created at: %s", zipFile.getAbsolutePath());
                    Logger.d("Zipped log files are: %d Bytes", zipFileSize);
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(zipFileSize);
                        Logger.d("... zipping log files finished");
                    }
                } else {
                    if (!emitter.isDisposed()) {
                        emitter.onError(new Throwable("Zipping log files failed"));
                    }
                }
            } catch (IOException e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }
}
