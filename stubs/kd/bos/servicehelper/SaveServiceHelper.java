/* Stand-in for the platform host: saves business rows into the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.put(row.getDynamicObjectType().getName(), row);
        }
        return rows;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
