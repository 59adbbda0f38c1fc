/* Stand-in for the platform host: an entity type made of dynamic properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private LocaleString displayName = new LocaleString(null);
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public void addProperty(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty)properties.get(name);
    }

    /** Finds a property of this type or of its entries and sub-entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = properties.get(name);
        for (int i = 0; prop == null && i < properties.size(); i++) {
            if (properties.get(i) instanceof DynamicCollectionProperty) {
                DynamicObjectType item =
                    ((DynamicCollectionProperty)properties.get(i)).getDynamicCollectionItemPropertyType();
                prop = item == null ? null : item.findProperty(name);
            }
        }
        return prop;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        return pk instanceof ISimpleProperty ? (ISimpleProperty)pk : null;
    }

    @Override
    public String getDBRouteKey() {
        return null;
    }

    /** Entities have no table here. */
    public String getAlias() {
        return null;
    }

    /** A new row; properties with a default value start with it. */
    public DynamicObject createInstance() {
        DynamicObject row = new DynamicObject(this);
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i) instanceof DynamicProperty && ((DynamicProperty)properties.get(i)).getDefaultValue() != null) {
                row.set(properties.get(i).getName(), ((DynamicProperty)properties.get(i)).getDefaultValue());
            }
        }
        return row;
    }
}
