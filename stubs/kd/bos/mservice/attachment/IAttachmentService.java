/* Stand-in for the platform host: the attachment service. */
package kd.bos.mservice.attachment;

public interface IAttachmentService {
    boolean checkFilePermission();
}
