/* Stand-in for the platform host: the main (header) entity type of a form. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;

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

    /** The fields of the header, its entries and sub-entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields, new LinkedHashMap<>());
        return fields;
    }

    /** The header and its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collect(this, new LinkedHashMap<>(), entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields,
        Map<String, EntityType> entities) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty)prop).getDynamicCollectionItemPropertyType();
                entities.put(item.getName(), (EntityType)item);
                collect(item, fields, entities);
            } else {
                fields.putIfAbsent(prop.getName(), prop);
            }
        }
    }

    /** The main organisation field: the first MainOrgProp, or null. */
    public String getMainOrg() {
        MainOrgProp prop = getMainOrgProperty();
        return prop == null ? null : prop.getName();
    }

    public MainOrgProp getMainOrgProperty() {
        for (IDataEntityProperty prop : getProperties()) {
            if (prop instanceof MainOrgProp) {
                return (MainOrgProp)prop;
            }
        }
        return null;
    }
}
