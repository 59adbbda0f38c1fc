/* Stand-in for the platform host: attachments of rows; the input has no attachments. */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    public static Map<String, List<Map<String, Object>>> getAttachmentsByExport(String entityNumber, Object[] pkIds,
        String panelKey) {
        return new HashMap<>();
    }
}
