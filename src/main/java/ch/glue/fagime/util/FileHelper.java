/*
 * Static helpers that locate, inspect, copy and delete files on Android storage. Each directory
 * getter picks a platform root: internal data, cache, app-private external or public external. The
 * external getters first require a high enough SDK level and mounted storage. All of them hand off
 * to getDirectory, which appends an optional subpath, creates it if missing, and returns null
 * unless the result is an existing directory. The item helpers each build a File from a parent
 * directory and a name, and the copy helpers stream through StreamHelper.copyStream and close both
 * streams in a finally block.
 */
package ch.glue.fagime.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
@SuppressLint("ObsoleteSdkInt")
public class FileHelper {

	/**
	 * Log tag used when the asset-size lookup or a file copy fails.
	 */
	private static final String TAG = "FileHelper";

	/**
	 * Chunk size in bytes passed to every StreamHelper.copyStream call in this class.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Needs no Context because it resolves from Environment; returns null when the subpath cannot
	 * be created or is not a directory.
	 */
	public static File getPrivateInternalDataDirectory(@Nullable String subPath) {
		return FileHelper.getDirectory(Environment.getDataDirectory(), subPath);
	}

	public static File getPrivateInternalDownloadCacheDirectory(@Nullable String subPath) {
		return FileHelper.getDirectory(Environment.getDownloadCacheDirectory(), subPath);
	}

	public static File getPrivateInternalCacheDirectory(@NonNull Context context, @Nullable String subPath) {
		return FileHelper.getDirectory(context.getCacheDir(), subPath);
	}

	/**
	 * Returns null when the SDK is below 8 or the storage is neither mounted nor mounted
	 * read-only. getExternalCacheDir can itself yield null, which getDirectory passes through. On
	 * a read-only mount a missing subpath cannot be created, so the isDirectory check in
	 * getDirectory turns the result into null.
	 */
	@TargetApi(8)
	public static File getPrivateExternalCacheDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalCacheDir(), subPath);
		}

		return null;
	}

	public static File getPrivateInternalFilesDirectory(@NonNull Context context, @Nullable String subPath) {
		return FileHelper.getDirectory(context.getFilesDir(), subPath);
	}

	@TargetApi(8)
	public static File getPrivateExternalFilesDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			// Passing null to getExternalFilesDir gives the root of the app's external files area
			// rather than a typed subfolder such as pictures or music.
			return FileHelper.getDirectory(context.getExternalFilesDir(null), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPrivateExternalPicturesDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPrivateExternalMusicDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPrivateExternalMoviesDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPrivateExternalPodcastsDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPrivateExternalNotificationsDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPrivateExternalAlarmsDirectory(@NonNull Context context, @Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(context.getExternalFilesDir(Environment.DIRECTORY_ALARMS), subPath);
		}

		return null;
	}

	/**
	 * Takes no subpath and, unlike the other external getters, does not check the mount state; it
	 * only requires SDK 11.
	 */
	@TargetApi(11)
	public static File getPrivateExternalObbDirectory(@NonNull Context context) {
		// Requires SDK Level 11.
		if (Build.VERSION.SDK_INT < 11) {
			return null;
		}

		return FileHelper.getDirectory(context.getObbDir(), null);
	}

	/**
	 * No mount-state check here, so the root is returned only if getDirectory finds it to be an
	 * existing directory.
	 */
	public static File getPublicExternalStorageRootDirectory(@Nullable String subPath) {
		return FileHelper.getDirectory(Environment.getExternalStorageDirectory(), subPath);
	}

	/**
	 * The public getters share one pattern: they return null when the SDK is too low or storage is
	 * unreadable, and otherwise resolve the shared public folder of the given type.
	 */
	@TargetApi(8)
	public static File getPublicExternalDownloadsDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalPicturesDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalDcimDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalMusicDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalMoviesDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalRingTonesDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalPodcastsDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalNotificationsDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), subPath);
		}

		return null;
	}

	@TargetApi(8)
	public static File getPublicExternalAlarmsDirectory(@Nullable String subPath) {
		// Requires API Level 8.
		if (Build.VERSION.SDK_INT >= 8 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), subPath);
		}

		return null;
	}

	/**
	 * The documents folder constant needs SDK 19, so this getter uses a higher gate than its
	 * siblings.
	 */
	@TargetApi(19)
	public static File getPublicExternalDocumentsDirectory(@Nullable String subPath) {
		// Requires API Level 19.
		if (Build.VERSION.SDK_INT >= 19 && FileHelper.isExternalStorageReadable()) {
			return FileHelper.getDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), subPath);
		}

		return null;
	}

	public static boolean isExternalStorageReadableAndWritable() {
		// Checks if external storage is available for read and write.
		String state = Environment.getExternalStorageState();
        // Only a read-write mount passes; a read-only mount returns false here but true from
        // isExternalStorageReadable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	public static boolean isExternalStorageReadable() {
		// Checks if external storage is available to at least read.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Both checks are needed because exists is also true for a regular file of that name.
	 */
	public static boolean doesDirectoryExist(File subDirectory, String name) {
		File directory = new File(subDirectory, name);
		return directory.exists() && directory.isDirectory();
	}

	public static boolean doesFileExist(File subDirectory, String name) {
		File file = new File(subDirectory, name);
		return file.exists() && file.isFile();
	}

	public static boolean doesItemExist(File subDirectory, String name) {
		File item = new File(subDirectory, name);
		return item.exists();
	}

	/**
	 * File.delete removes a directory only when it is empty, so a non-empty directory stays and
	 * false is returned; a regular file of that name is never touched because of the isDirectory
	 * guard.
	 */
	public static boolean deleteEmptyDirectory(File subDirectory, String name) {
		File directory = new File(subDirectory, name);
		boolean success = false;

		if (directory.isDirectory()) {
		  	success = directory.delete();
		}

		return success;
	}

	public static boolean deleteFile(File subDirectory, String name) {
		File file = new File(subDirectory, name);
		boolean success = false;

		if (file.isFile()) {
		  	success = file.delete();
		}

		return success;
	}

	/**
	 * Depth-first delete. A directory's children are removed before the directory itself, because
	 * delete fails on a non-empty directory. For example, a directory holding a.txt and sub/b.txt
	 * loses b.txt, then sub, then a.txt, then the directory. A missing item is neither a file nor
	 * listable, so the result is false.
	 */
	public static boolean deleteItemRecursively(File subDirectory, String name) {
		File item = new File(subDirectory, name);
		boolean success = false;

		if (item.isFile()) {
			success = item.delete();
		} else {
			// Note that only direct children of the subdirectory are returned in the array.
			// item.list() returns null if called on a file.
			String[] children = item.list();
			if (children != null) {
				boolean childrenDeleted = true;
				for (String child : children) {
					// Skips blank names, since a File built from the parent and an empty child
					// names the parent itself and would recurse into it again.
					if (child != null && !child.isEmpty()) {
						// The &= operator keeps deleting the remaining children after one fails,
						// while still remembering the failure.
						childrenDeleted &= FileHelper.deleteItemRecursively(item, child);
					}
				}

				// The directory delete is attempted even after a child failed; it then fails on
				// the leftover entries, so the result is false either way.
				success = item.delete() && childrenDeleted;
			}
		}

		return success;
	}

	public static boolean isEmptyDirectory(File subDirectory, String name) {
		File directory = new File(subDirectory, name);

		// listFiles returns null for a missing path or a non-directory, so isEmptyDirectory and
		// isNonEmptyDirectory are both false in that case and are not exact opposites.
		File[] children = directory.listFiles();
		return children != null && children.length == 0;
	}

	public static boolean isNonEmptyDirectory(File subDirectory, String name) {
		File directory = new File(subDirectory, name);

		File[] children = directory.listFiles();
		return children != null && children.length > 0;
	}

	/**
	 * Returns -1 for a missing item, whereas lastModified on its own would report 0.
	 */
	public static long getItemTimestamp(File subDirectory, String name) {
		File item = new File(subDirectory, name);
		return FileHelper.doesItemExist(subDirectory, name)
				? item.lastModified()
				: -1;
	}

	/**
	 * Counts only regular files; a directory or a missing name yields -1.
	 */
	public static long getFileSize(File subDirectory, String name) {
		File file = new File(subDirectory, name);
		return FileHelper.doesFileExist(subDirectory, name)
				? file.length()
				: -1;
	}

	/**
	 * There is no existence check, and lastModified is 0 for a missing item, so the age then
	 * equals the current epoch time in milliseconds.
	 */
	public static long getItemAge(File subDirectory, String name) {
		File item = new File(subDirectory, name);
		return System.currentTimeMillis() - item.lastModified();
	}

	public static long getEstimatedAvailableInternalStorageSpace() {
		return FileHelper.getEstimatedAvailableStorageSpace(Environment.getDataDirectory());
	}

	public static long getTotalInternalStorageSpace() {
		return FileHelper.getTotalStorageSpace(Environment.getDataDirectory());
	}

	public static long getEstimatedAvailableExternalStorageSpace() {
		// Reports 0 rather than -1 when external storage is not readable; the same holds for the
		// total below.
		return FileHelper.isExternalStorageReadable()
				? FileHelper.getEstimatedAvailableStorageSpace(Environment.getExternalStorageDirectory())
				: 0;
	}

	public static long getTotalExternalStorageSpace() {
		return FileHelper.isExternalStorageReadable()
				? FileHelper.getTotalStorageSpace(Environment.getExternalStorageDirectory())
				: 0;
	}

	/**
	 * Returns -1 when the size is unknown, when the asset cannot be opened as a file descriptor,
	 * or below SDK 3. openFd throws for assets stored compressed, and the catch maps that to -1.
	 */
	@TargetApi(3)
	public static long getAssetFileSize(@NonNull Context context, @NonNull String assetFileName) {
		// Requires API level 3.
		if (Build.VERSION.SDK_INT >= 3) {
			long assetFileSize;
			try {
				AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(assetFileName);
				assetFileSize = assetFileDescriptor.getLength();
				assetFileDescriptor.close();
				// UNKNOWN_LENGTH is mapped to -1 so that callers see one failure value.
				if (assetFileSize == AssetFileDescriptor.UNKNOWN_LENGTH) {
					assetFileSize = -1;
				}
			} catch (IOException ioException) {
				Logger.e(FileHelper.TAG, "Cannot determine size of asset file " + assetFileName, ioException);
				assetFileSize = -1;
			}

			return assetFileSize;
		}

		return -1;
	}

	/**
	 * The target file takes the asset's own name, so a name with path separators needs matching
	 * subdirectories under targetDirectory. Any exception, including runtime ones, is rethrown as
	 * IOException. A file already created before a failure is left in place.
	 */
	public static File extractAssetFile(@NonNull Context context, @NonNull File targetDirectory, @NonNull String name) throws IOException {
		File targetFile;
		AssetManager assetManager = context.getAssets();

		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = assetManager.open(name);
			targetFile = new File(targetDirectory, name);
			outputStream = new FileOutputStream(targetFile);

			StreamHelper.copyStream(inputStream, outputStream, FileHelper.BUFFER_SIZE, null, null);
		} catch (Exception exception) {
			throw new IOException("Failed to extract asset file", exception);
		} finally {
			// Runs on success and on failure; a stream that never opened stays null when handed to
			// flushAndClose.
			StreamHelper.flushAndClose(outputStream, inputStream);
		}

		return targetFile;
	}

	/**
	 * Reads the uri through the ContentResolver and writes it to targetDirectory/targetFileName,
	 * replacing an existing file. Failures are wrapped in IOException, and the streams are closed
	 * in the finally block as in extractAssetFile.
	 */
	public File copyContentProviderFile(@NonNull Context context, @NonNull Uri uri, @NonNull File targetDirectory, @NonNull String targetFileName) throws IOException {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);
			File targetFile = new File(targetDirectory, targetFileName);
			outputStream = new FileOutputStream(targetFile);
			StreamHelper.copyStream(inputStream, outputStream, FileHelper.BUFFER_SIZE, null, null);
			return targetFile;
		} catch (Exception exception) {
			throw new IOException("Failed to extract source file", exception);
		} finally {
			StreamHelper.flushAndClose(outputStream, inputStream);
		}
	}

	/**
	 * Reports failure only through the false return from renameTo; no exception is raised for a
	 * failed move.
	 */
	public static boolean renameItem(File srcDirectory, String srcName, File dstDirectory, String dstName) {
		File srcItem = new File(srcDirectory, srcName);
		File dstItem = new File(dstDirectory, dstName);

		return srcItem.renameTo(dstItem);
	}

	/**
	 * Unlike extractAssetFile, errors are logged and not thrown; false means the copy did not
	 * complete. FileOutputStream truncates an existing destination before writing.
	 */
	public static boolean copyFile(File srcDirectory, String srcName, File dstDirectory, String dstName) {
		boolean success = false;

		File srcFile = null;
		File dstFile = null;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			srcFile = new File(srcDirectory, srcName);
			dstFile = new File(dstDirectory, dstName);

			inputStream = new FileInputStream(srcFile);
			outputStream = new FileOutputStream(dstFile);

			StreamHelper.copyStream(inputStream, outputStream, FileHelper.BUFFER_SIZE, null, null);

			success = true;
		} catch (Exception exception) {
			// srcFile or dstFile is still null only if building the File threw, so the log falls
			// back to a placeholder text.
			String srcPath = srcFile != null
					? srcFile.getAbsolutePath()
					: "<null>";
			String dstPath = dstFile != null
					? dstFile.getAbsolutePath()
					: "<null>";
			Logger.e(FileHelper.TAG, "Failed to copy file " + srcPath + " to " + dstPath, exception);
		} finally {
			StreamHelper.flushAndClose(outputStream, inputStream);
		}

		return success;
	}

	/**
	 * Shared resolver for every directory getter. Given the cache directory and "img/thumbs", it
	 * creates both levels and returns that path. If a regular file named img already exists,
	 * mkdirs fails silently and the final isDirectory check returns null. A null or empty name
	 * returns subDirectory itself, provided it is a directory.
	 */
	private static File getDirectory(@Nullable File subDirectory, @Nullable String name) {

		if (subDirectory == null) {
			return null;
		}

		File directory;
		if (name != null && name.length() > 0) {
			directory = new File(subDirectory, name);
			if (!directory.exists()) {
				directory.mkdirs();
			}
		} else {
			directory = subDirectory;
		}

		// External storage may not (yet) exist.
		if (!directory.isDirectory()) {
			directory = null;
		}

		return directory;
	}

    /**
     * Free bytes are computed as available blocks times block size; for example, 1000 blocks of
     * 4096 bytes gives 4,096,000. The available count covers blocks usable by apps, which is why
     * the name says estimated.
     */
    @SuppressWarnings("deprecation")
    private static long getEstimatedAvailableStorageSpace(File subDirectory) {
		StatFs statFs = new StatFs(subDirectory.getPath());
		long blockSize;
		long availableBlocks;

		// Requires API level 18.
		if (Build.VERSION.SDK_INT >= 18) {
			blockSize = statFs.getBlockSizeLong();
			availableBlocks = statFs.getAvailableBlocksLong();
		} else {
			// These older calls return int, but the values are stored in long variables, so the
			// later multiplication happens in long arithmetic and cannot overflow int.
			blockSize = statFs.getBlockSize();
			availableBlocks = statFs.getAvailableBlocks();
		}

		return availableBlocks * blockSize;
	}

	@SuppressWarnings("deprecation")
    private static long getTotalStorageSpace(File subDirectory) {
		StatFs statFs = new StatFs(subDirectory.getPath());

		long blockSize;
		long blockCount;

		// Requires API level 18.
		if (Build.VERSION.SDK_INT >= 18) {
			blockSize = statFs.getBlockSizeLong();
			blockCount = statFs.getBlockCountLong();
		} else {
			blockSize = statFs.getBlockSize();
			blockCount = statFs.getBlockCount();
		}

		return blockCount * blockSize;
	}

}
