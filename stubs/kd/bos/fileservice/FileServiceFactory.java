/* Stand-in for the platform host: finds the file services. */
package kd.bos.fileservice;

import kd.bos.host.HostFileService;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new HostFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
