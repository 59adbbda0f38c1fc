/* Stand-in for the platform host: file permission parameters of download links. */
package kd.bos.svc.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PermissionParam {

    /** An attachment id carrying the app, entity, owner row and permission item. */
    public static String genAttacId(String appId, String entityNum, String logEntityNum, Object logPkId,
        String fileType, String permissionItemId) {
        String id = String.join("@", appId, entityNum, logEntityNum, String.valueOf(logPkId), fileType,
            String.valueOf(permissionItemId));
        return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }
}
