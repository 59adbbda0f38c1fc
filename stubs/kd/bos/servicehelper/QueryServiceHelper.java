/* Stand-in for the platform host: queries the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Primary keys of the matching rows in the store's order, at most top of them (top <= 0: all). */
    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys,
        int top) {
        List<Object> pks = new ArrayList<>();
        // orderBys is ignored here; the platform sorts the keys by it.
        for (DynamicObject row : DataStore.rows(entityName)) {
            if ((top <= 0 || pks.size() < top) && QFilter.testAll(filters, row)) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }
}
