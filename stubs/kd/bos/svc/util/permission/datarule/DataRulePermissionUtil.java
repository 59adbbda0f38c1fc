/* Stand-in for the platform host: data rules of a user on an entity; the input sets none. */
package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;

public class DataRulePermissionUtil {

    public static QFilter getDataRule(long userId, String appId, String entityNum) {
        return null;
    }
}
