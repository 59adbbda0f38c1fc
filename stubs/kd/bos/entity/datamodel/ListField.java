/*
 * Stand-in for the platform host: a field shown by a list (key such as "billno" or
 * "customer.name") and the entity property it comes from; its column descriptor follows the
 * property's type.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public class ListField {

    private final String fieldName;
    private IDataEntityProperty srcFieldProp;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public ListField(String fieldName, IDataEntityProperty srcFieldProp) {
        this(fieldName);
        this.srcFieldProp = srcFieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getKey() {
        return fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public boolean isSeq() {
        return "seq".equals(fieldName) || "fseq".equals(fieldName);
    }

    public AbstractColumnDesc getColumnDesc(DynamicObjectType rowType, String mainOrg, boolean specialFormat) {
        return columnDesc(fieldName, srcFieldProp);
    }

    private static AbstractColumnDesc columnDesc(String key, IDataEntityProperty prop) {
        if (prop instanceof BasedataProp) {
            // "customer.name": the column of the referred entity's property, "name" when none is given
            String rest = key.contains(".") ? key.substring(key.indexOf('.') + 1) : "name";
            DynamicObjectType ref = ((BasedataProp)prop).getDynamicComplexPropertyType();
            return new BaseDataColumnDesc(key, prop, columnDesc(rest, ref.findProperty(rest.split("\\.")[0])));
        } else if (prop instanceof ComboProp) {
            return new ComboColumnDesc(key, (ComboProp)prop);
        } else if (prop instanceof BooleanProp) {
            return new BooleanColumnDesc(key, prop);
        } else if (prop instanceof DateTimeProp) {
            return new DateTimeColumnDesc(key, prop);
        } else if (prop instanceof DecimalProp) {
            return new DecimalColumnDesc(key, prop);
        } else if (prop instanceof IntegerProp) {
            return new IntegerColumnDesc(key, prop);
        } else if (prop instanceof LongProp || prop instanceof BigIntProp) {
            return new BigIntColumnDesc(key, prop);
        }
        return new TextColumnDesc(key, prop);
    }
}
