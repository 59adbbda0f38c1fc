/* Stand-in for the platform host: its database, as in-memory rows per entity keyed by primary key. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * Rows live in memory per entity, keyed by the primary key's string form, so 1L and "1" match; put
 * marks rows as from the database and replaces an equal key.
 */
public class DataStore {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Saves a row: references given by primary key are resolved to the referred rows where they exist. */
    public static synchronized void put(String entity, DynamicObject row) {
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(prop.getName());
            if (prop instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
                DynamicObject ref = find(((DynamicComplexProperty)prop).getComplexType().getName(), value);
                row.set(prop.getName(), ref != null ? ref : value);
            }
        }
        row.getDataEntityState().setFromDatabase(true);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(String.valueOf(row.getPkValue()), row);
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>()).get(String.valueOf(pk));
    }

    public static synchronized DynamicObject remove(String entity, Object pk) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>()).remove(String.valueOf(pk));
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return new ArrayList<>(TABLES.getOrDefault(entity, new LinkedHashMap<>()).values());
    }
}
