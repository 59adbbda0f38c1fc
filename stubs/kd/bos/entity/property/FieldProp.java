/* Stand-in for the platform host: a field holding a plain value. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private boolean sysField;

    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    /** How the client edits the field: "number" for numeric fields, else "text". */
    public String getClientType() {
        return this instanceof DecimalProp || this instanceof IntegerProp || this instanceof LongProp
            || this instanceof BigIntProp ? "number" : "text";
    }
}
