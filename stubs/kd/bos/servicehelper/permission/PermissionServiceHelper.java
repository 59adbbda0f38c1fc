/* Stand-in for the platform host: permission checks, answered from the input's grants. */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.host.HostServices;

public class PermissionServiceHelper {

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNum, Set<String> permItemIds) {
        Map<String, Boolean> result = new HashMap<>();
        for (String item : permItemIds) {
            result.put(item, HostServices.isGranted(userId, entityNum, item));
        }
        return result;
    }

    public static boolean checkFunctionPermission(long userId, String appId, String entityNum, String permItemId) {
        return HostServices.isGranted(userId, entityNum, permItemId);
    }
}
