/* Stand-in for the platform host: the main (header) entity type of a form. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String appId;
    private PermissionControlType permissionControlType = new PermissionControlType();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    /** The header and its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        addEntries(this, entities);
        return entities;
    }

    private static void addEntries(DynamicObjectType type,
        Map<String, EntityType> entities) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType item = (EntityType)((EntryProp)prop).getDynamicCollectionItemPropertyType();
                entities.put(item.getName(), item);
                addEntries(item, entities);
            }
        }
    }
}
