/* Stand-in for the platform host: the operation save service; writes the rows back into the in-memory store (no modify date is kept there). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static void update(DynamicObject[] rows, OperateOption option) {
        kd.bos.servicehelper.SaveServiceHelper.update(rows);
    }
}
