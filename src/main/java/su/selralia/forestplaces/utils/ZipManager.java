/*
 * Packs files from disk into one zip archive with the java.util.zip streams, copying each file
 * through a single shared buffer.
 */
package su.selralia.forestplaces.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public class ZipManager {

    /**
     * Writes the files into one zip at zipPath, each under its own name without the folders.
     * Errors are only logged.
     */
    public static void zip(String[] files, String zipPath) {
        // The 8192-byte buffer is reused for every file, so memory use does not grow with file
        // size.
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String file : files) {
                // Two inputs with the same file name in different folders give a duplicate entry,
                // which throws a ZipException; the copy stops there and the error is logged.
                out.putNextEntry(new ZipEntry(new File(file).getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int count;
                    // read returns -1 at end of file, which ends the copy; a 20000-byte file goes
                    // out as 8192, 8192 and 3616 bytes.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }
}
