/* Stand-in for the platform host: the attachment model. */
package kd.bos.mservice.svc.attach;

import java.util.HashSet;
import java.util.Set;

public interface IAttachmentModelProxy {
    /** The primary keys (as text) of the rows that have attachments. */
    Set<Object> filterExistAttachmentByExport(String entityNumber, HashSet<Object> pkIds);
}
