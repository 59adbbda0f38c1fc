/* Stand-in for the platform host: builds file service items. */
package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileSource;

public class FileServerUtil {

    public static FileItem createFileItem(String fileName, String path, InputStream in, FileSource source) {
        return new FileItem(fileName, path, in);
    }
}
