/* Stand-in for the platform host: loads, creates and deletes business rows in the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    /** The store holds whole rows: the selected fields are all there. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingleFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The rows with these primary keys, in the store's order; keys without a row are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.find(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    /**
     * orderBy is ignored in this stub, so rows come back in the store's order, whereas the
     * platform's load sorts them by orderBy.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            if (QFilter.testAll(filters, row)) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.remove(type.getName(), pk);
        }
    }

    /** At most top rows, ordered by the one field named (ascending). */
    @SuppressWarnings("unchecked")
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
        int top) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(load(entityName, selectFields, filters)));
        if (orderBy != null && !orderBy.isEmpty()) {
            rows.sort(Comparator.comparing(row -> (Comparable<Object>)row.get(orderBy),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return rows.subList(0, Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }
}
