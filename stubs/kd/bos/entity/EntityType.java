/* Stand-in for the platform host: an entity type of the business model. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import java.util.Map;
import java.util.LinkedHashMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity itself, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(prop -> fields.put(prop.getName(), prop));
        return fields;
    }
}
