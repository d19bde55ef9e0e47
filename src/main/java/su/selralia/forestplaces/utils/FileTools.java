package su.selralia.forestplaces.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;

import timber.log.Timber;

/**
 * Class to work with files and folders on disk.
 */
public class FileTools {
    /**
     * Copies two folders into each other.
     *
     * @param sourceFolder the folder from which the files are copied.
     * @param targetFolder the folder into which the files are copied, new subdirectories are created if necessary.
     * @throws IOException if reading or writing to the file system is failed.
     */
    public static void copyFolder(@NonNull final File sourceFolder, @NonNull final File targetFolder) throws IOException {
        // This recurses. A source that is not a directory is copied as a single file, so a plain
        // file can be passed too. The mkdirs result is ignored; if it fails, the later file copy
        // throws.
        if (sourceFolder.isDirectory()) {
            if (!targetFolder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                targetFolder.mkdirs();
            }

            // list() returns null on an I/O error, and then the folder contributes nothing without
            // an exception.
            String[] files = sourceFolder.list();
            if (files != null) {
                for (String file : files) {
                    File srcFile = new File(sourceFolder, file);
                    File destFile = new File(targetFolder, file);
                    copyFolder(srcFile, destFile);
                }
            }
        } else {
            copyFile(sourceFolder, targetFolder);
        }
    }

    /**
     * Copies one file into another on file system.
     *
     * @param sourceFile the file from which the data is copied.
     * @param targetFile the file into which the data is copied.
     * @throws IOException if reading or writing to the file system is failed.
     */
    public static void copyFile(@NonNull final File sourceFile, @NonNull final File targetFile) throws IOException {
        // An existing target is truncated and overwritten. A missing parent directory makes
        // FileOutputStream throw FileNotFoundException.
        try (InputStream inputStream = new FileInputStream(sourceFile);
             OutputStream outputStream = new FileOutputStream(targetFile)) {
            byte buffer[] = new byte[1024];
            int length;
            // Copies in 1 KB chunks. read returns -1 at end of file, which ends the loop.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Copies the content behind a uri into a file.
     *
     * @param context          context
     * @param sourceUri        uri of the source content.
     * @param targetFile       file to copy into.
     * @throws IOException if reading or writing to the file system is failed.
     */
    public static void copyUriToFile(@NonNull final Context context, @NonNull final Uri sourceUri, @NonNull final File targetFile) throws IOException {
        // The target file is created or truncated before the null check. An unreadable uri
        // therefore leaves an empty target file and shows a message instead of throwing.
        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
             OutputStream outputStream = new FileOutputStream(targetFile)) {
            byte buffer[] = new byte[1024];
            int length;
            if (null != inputStream) {
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } else {
                ErrorTrap.showErrorMsg(context, String.format(context.getString(R.string.msg_invalid_source_uri), sourceUri));
            }
        }
    }

    /**
     * Copies an existing file into a new folder selected by user through standard Android file dialog.
     *
     * @param context       activity context for DocumentFile shenanigans
     * @param targetUriRoot a root of the path copied file to be saved to
     * @param sourcePath    source file's path
     * @param destFileName  copied file's name
     * @param targetMime    copied file's MIME type
     * @throws IOException if the copy cannot be created, or reading or writing it fails.
     */
    public static void copyFileToUri(final Context context, final String sourcePath, final String destFileName,
                                     final String targetMime, final Uri targetUriRoot) throws IOException {
        // Start by getting the document tree using the user selected Uri
        DocumentFile targetDocumentRoot = DocumentFile.fromTreeUri(context, targetUriRoot);
        // If the tree uri cannot be resolved, nothing is written and nothing is reported.
        if (null == targetDocumentRoot) {
            return;
        }

        try {
            // The source file is read from sourcePath + "/" + destFileName, so source and copy
            // share the same name. A document that cannot be created, like any other failure, is
            // logged and thrown on to the caller.
            DocumentFile targetDocument = targetDocumentRoot.createFile(targetMime, destFileName);
            if (targetDocument != null) {
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(targetDocument.getUri());
                     InputStream inputStream = new FileInputStream(sourcePath + "/" + destFileName)) {
                    byte buffer[] = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                }
            } else {
                throw new IOException("Cannot create " + destFileName);
            }
        } catch (Exception e) {
            Timber.e(e);
            throw e;
        }
    }

    /**
     * Deletes a folder recursively.
     *
     * @param folder a folder to be deleted.
     * @return true if the folder was successfully deleted, false if it doesn't exist or anything goes wrong.
     */
    public static boolean deleteFolder(@NonNull File folder) {
        // After the first failed deletion the remaining entries are skipped and the result is
        // false. For a folder that does not exist, folder.delete() returns false. For a plain
        // file, listFiles returns null and only the file itself is deleted.
        boolean result = true;
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (result) {
                            result = deleteFolder(f);
                        }
                    } else {
                        if (result) {
                            result = f.delete();
                        }
                    }
                }
            }
        }
        return result && folder.delete();
    }

    /**
     * "a.tar.gz" gives "a.tar". ".nomedia" stays unchanged because its dot is at index 0. A null
     * name is returned as null.
     */
    static String stripExtension(final String fileName) {
        if (fileName != null && fileName.lastIndexOf(".") > 0) {
            return fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    /**
     * "dir/photo.jpg" gives "photo.jpg". A name without '/' gives null, and a trailing '/' gives
     * "".
     */
    public static String getFileName(String filePathName) {
        int index = filePathName.lastIndexOf('/');
        if (index != -1) {
            return filePathName.substring(index + 1);
        } else {
            return null;
        }
    }
}
