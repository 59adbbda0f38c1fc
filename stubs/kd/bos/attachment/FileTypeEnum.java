/* Stand-in for the platform host: kinds of attached files. */
package kd.bos.attachment;

public enum FileTypeEnum {
    ATTACHMENT, IMAGE
}
