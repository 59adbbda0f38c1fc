/* Stand-in for the platform host: a field referring to one basedata row. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {

    public String getBaseEntityId() {
        return getComplexType().getName();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType)getComplexType();
    }

    public String getNumberProp() {
        return ((BasedataEntityType)getComplexType()).getNumberProperty();
    }

    public String getDisplayProp() {
        return ((BasedataEntityType)getComplexType()).getNameProperty();
    }

    /** The client type of the referred property a list field such as "material.name" shows. */
    public String getClientType(String listFieldKey) {
        String name = listFieldKey.contains(".") ? listFieldKey.substring(listFieldKey.lastIndexOf('.') + 1) : "name";
        Object prop = getDynamicComplexPropertyType().findProperty(name);
        return prop instanceof FieldProp ? ((FieldProp)prop).getClientType() : "text";
    }
}
