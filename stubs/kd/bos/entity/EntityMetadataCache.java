/* Stand-in for the platform host: its cache of entity types, built from the input's and the module's definitions. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostInput;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject def = HostInput.definition(name);
            if (def == null) {
                throw new IllegalArgumentException("no entity " + name);
            }
            type = HostInput.buildEntity(name, def);
        }
        return type;
    }

    public static synchronized void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static synchronized void clear() {
        TYPES.clear();
    }

    /** The type that loads the given fields; the in-memory store always holds whole rows, so the entity's type. */
    public static MainEntityType getSubDataEntityType(String name, java.util.Set<String> fields) {
        return getDataEntityType(name);
    }
}
