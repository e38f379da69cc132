/*
 * Timber tree that appends SDK-tagged, non-debug log lines to one text file per user and day, kept
 * in a "logs" folder under the app's files directory. log hands each entry to an RxJava
 * Completable on the IO scheduler. logToFile is synchronized, so concurrent writes to the shared
 * file are serialized. Each line holds a timestamp, the tag and the message; the priority and the
 * Throwable are not written. Whenever a new daily file is created, reduceFilesIfNeeded keeps only
 * the seven most recently modified files.
 */
package ch.quaberen.mobile.android.sdk.logging;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.UserCredentialsRepository;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {

    /**
     * Number of most recently modified files left in the log directory after pruning.
     */
    private static final int MAX_FILE_COUNT = 7;
    public static final String LOG_FILE_DIRECTORY = "logs";
    private UserCredentialsRepository userCredentialsRepository;
    private Context context;

    public FileLoggingTree(UserCredentialsRepository userCredentialsRepository, Context context) {
        this.userCredentialsRepository = userCredentialsRepository;
        this.context = context;
    }

    @Override
    protected boolean isLoggable(@Nullable String tag, int priority) {
        // Accepts only entries whose tag contains the prefix that Logger adds, so untagged (null)
        // or foreign Timber calls never reach the file. Filtering out DEBUG also keeps the
        // Logger.d calls inside logToFile from feeding back into this tree.
        return priority != Log.DEBUG && tag != null && tag.contains(Logger.QUABEREN_SDK_LOG_TAG_PREFIX);
    }

    @Override
    protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        // Moves the disk work off the caller's thread; logToFile catches its own exceptions, so
        // the empty subscribe has nothing to handle from it.
        Completable
                .fromAction(() -> logToFile(priority, tag, message, t))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Synchronized on this tree so that two IO threads never append to the same file or prune the
     * directory at the same time.
     */
    private synchronized void logToFile(int priority, String tag, @NonNull String message, Throwable t) {
        Logger.d("Logging into file on thread: %s", Thread.currentThread().getName());

        try {
            File logDir = new File(this.context.getFilesDir(), LOG_FILE_DIRECTORY);
            Logger.d("Log file directory is: %s", logDir.getPath());

            if(!logDir.exists()) logDir.mkdir();
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String dateTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
            // The name is the username, an underscore, the yyyy-MM-dd date and ".txt", so a new
            // file starts each day and for each user.
            String fileName = this.userCredentialsRepository.getUsername() + "_" + date + ".txt";
            File file = new File(this.context.getFilesDir(), LOG_FILE_DIRECTORY + File.separator + fileName);
            // createNewFile returns true only when it actually created the file, which marks the
            // first entry in that file and triggers pruning below.
            boolean newFile = file.createNewFile();
            if(file.exists()) {
                // Append mode keeps earlier entries from the same day.
                OutputStream fileOutputStream = new FileOutputStream(file, true);
                try {
                    fileOutputStream.write((dateTime + " " + tag + ": " + message + "\n").getBytes());
                } finally {
                    fileOutputStream.close();
                }
            }
            // Pruning only runs on file creation, so the directory is listed and sorted once per
            // new file rather than on every line.
            if(newFile) this.reduceFilesIfNeeded(logDir);
        } catch (Exception e) {
            // Reported at debug level, which isLoggable rejects, so a failing write cannot recurse
            // into another file write.
            Logger.d(e,"Error while logging into file");
        }

    }

    /**
     * Sorts the directory newest first and deletes every entry from index MAX_FILE_COUNT on. For
     * example, with 9 files, indices 7 and 8 (the two oldest) are removed; the file just created
     * is newest and stays.
     */
    private void reduceFilesIfNeeded(File dir) {
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            int noOfFiles = files.length;
            Arrays.sort(files, new FileComparator());
            if(noOfFiles > MAX_FILE_COUNT) {
                for (int i = MAX_FILE_COUNT; i < noOfFiles; ++i) {
                    Logger.d("Delete File: %s", files[i].getName());
                    files[i].delete();
                }
            }
        }
    }


}
