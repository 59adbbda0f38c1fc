/* Stand-in for the platform host: the file service. */
package kd.bos.fileservice;

import java.io.OutputStream;

public interface FileService {
    /** Stores the file and returns its stored path. */
    String upload(FileItem item);

    void delete(String path);

    boolean exists(String path);

    void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent);
}
