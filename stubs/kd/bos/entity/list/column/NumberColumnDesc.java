/* Stand-in for the platform host: a number shown by a basedata column; formats it to the field's scale. */
package kd.bos.entity.list.column;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;

public class NumberColumnDesc extends ColumnDesc {

    public NumberColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }

    /** {text, value}: the value to the field's scale. */
    public Object formatCell(DynamicObject row, Object value, boolean export) {
        BigDecimal number = new BigDecimal(value.toString());
        if (fieldProp instanceof DecimalProp) {
            number = number.setScale(((DecimalProp)fieldProp).getScale(), RoundingMode.HALF_UP);
        }
        return new Object[] {number.toPlainString(), number};
    }
}
