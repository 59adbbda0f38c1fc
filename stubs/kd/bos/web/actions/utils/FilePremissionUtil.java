/* Stand-in for the platform host: the file download's entity permission, from the input's grants for the current user. */
package kd.bos.web.actions.utils;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.HostServices;

public class FilePremissionUtil {

    /** Each parameter's entity and permission item must be granted to the current user. */
    public static boolean hasEntityPermission(List<Map<String, Object>> permissionParams) {
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, Object> param : permissionParams) {
            if (!HostServices.isGranted(userId, (String)param.get("entityNum"), (String)param.get("permItemId"))) {
                return false;
            }
        }
        return true;
    }

    public static String genNoPermissionTips(String entityNum, String permissionItem) {
        return ResManager.loadKDString("无“%s”的“%s”权限，请联系管理员。", "FilePremissionUtil_0", "bos-export",
            EntityMetadataCache.getDataEntityType(entityNum).getDisplayName().toString(), permissionItem);
    }
}
