/* Stand-in for the platform host: an attachment field. */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
