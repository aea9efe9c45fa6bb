/*
 * Small file helpers that log errors instead of throwing. Appending opens the file in append mode,
 * writes one UTF-8 line and closes the file whether or not the write worked. Deleting skips a file
 * that does not exist.
 */
package assistant.otvcloud.com.virtuallauncher.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static String TAG = "FileUtils";

    /**
     * Appends the text as one line to the file at path. A failure is only logged.
     */
    public static void appendLine(String path, String text) {
        FileOutputStream fos = null;
        try {
            // The true flag appends and creates the file if it is absent, but a missing parent
            // folder makes the open fail, which is only logged.
            fos = new FileOutputStream(path, true);
            fos.write((text + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "appendLine: " + e);
        } finally {
            // fos is still null when the open failed, so there is nothing to close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "appendLine close: " + e);
                }
            }
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
