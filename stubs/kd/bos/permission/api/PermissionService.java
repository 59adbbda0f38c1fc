/* Stand-in for the platform host: the permission service. */
package kd.bos.permission.api;

import java.util.List;

public interface PermissionService {
    /** 1 when the user holds the permission item on the entity, else 0. */
    int checkPermission(long userId, String dimType, List<Long> orgIds, String appId, String entityNum,
        String permItemId);

    FieldControlRules getFieldControlRules(long userId, String appId, String entityNum);
}
