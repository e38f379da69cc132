/*
 * Static file helpers that measure the bytes under a path, pack a list of files into one flat zip
 * archive, and unpack an archive into a folder. Unpacking stops with an IOException on any entry
 * whose path resolves outside the target folder, using the private canonical-path check. The zip
 * and unzip methods close the streams they open in finally blocks, so a failed copy does not leave
 * them open.
 */
package ch.quaberen.mobile.android.sdk.utils.helper;

import ch.quaberen.mobile.android.sdk.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    /**
     * Adds file lengths recursively through subfolders, and only regular files contribute bytes. A
     * path that is neither a file nor a directory, such as one that does not exist, counts as 0.
     */
    public static long getFileOrFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    size += child.length();
                } else {
                    size += getFileOrFolderSize(child);
                }
            }
        } else if (file.isFile()) {
            size += file.length();
        }

        return size;
    }

    /**
     * Entries are named by the text after the last '/', so folders are flattened:
     * "/data/logs/a.txt" becomes entry "a.txt", and a path without '/' is used whole. Two inputs
     * with the same file name produce a duplicate entry, which ZipOutputStream rejects with a
     * ZipException.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[6144];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 6144);
                try {
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 6144)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            // Closing the ZipOutputStream also finishes the archive by writing its central
            // directory, so it runs even after a failure.
            out.close();
        }
    }

    /**
     * Every failure, including a rejected entry, is logged and passed on to the caller. Files
     * already written stay in place.
     */
    public static void unzip(String _zipFile, String _targetLocation) throws IOException {
        // Because e is never reassigned, Java lets the catch-all below rethrow it while the method
        // still declares only IOException.
        try {
            File f = new File(_targetLocation);
            if (!f.isDirectory()) {
                f.mkdirs();
            }

            //get the zip file content
            ZipInputStream zis = new ZipInputStream(new FileInputStream(_zipFile));

            ZipEntry ze;
            File unzipFile;
            int nextByte;
            File targetDir = new File(_targetLocation + File.separator);

            try {
                //get the zipped file list entry
                while ((ze = zis.getNextEntry()) != null) {
                    String path = _targetLocation + File.separator + ze.getName();
                    // The check runs before anything is written for the entry, so a name such as
                    // "../x" that climbs out of the target aborts the whole extraction.
                    if (!isInsideDirectory(targetDir, new File(path))) {
                        throw new IOException("Zip entry outside of target directory: " + ze.getName());
                    }

                    if (ze.isDirectory()) {
                        unzipFile = new File(path);
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {

                        // Missing parent folders are created before the file is written.
                        File parentDir = new File(path).getParentFile();
                        if (parentDir != null && !parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(path, false);

                        try {
                            // Copies one byte per call; read returns -1 at the end of the current
                            // entry, not at the end of the whole archive.
                            while ((nextByte = zis.read()) != -1) {
                                fout.write(nextByte);
                            }
                            zis.closeEntry();
                        } finally {
                            fout.close();
                        }
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e, "Unzip exception");
            throw e;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
     * separator to both so that a sibling with a longer name does not match. With directory
     * /data/t, the file /data/t2/x gives "/data/t2/x/", which does not start with "/data/t/",
     * while /data/t itself gives "/data/t/" and counts as inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath += File.separator;
        }
        return (file.getCanonicalPath() + File.separator).startsWith(directoryPath);
    }
}
