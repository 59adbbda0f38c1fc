/* Stand-in for the platform host: closes streams and deletes local files quietly. */
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileSecurityUtil {

    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

    public static void safeDeleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static void safeDeleteFileWithOutException(File file) {
        safeDeleteFile(file);
    }
}
