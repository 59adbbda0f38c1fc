/* Stand-in for the platform host: the precision of decimal fields: the field's scale (no control fields here). */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;

public class NumberFormatProvider {

    private final List<FmtField> fields;

    public NumberFormatProvider(List<FmtField> fields, DynamicObjectCollection rows, DynamicObject controlRow) {
        this.fields = fields;
    }

    public NumberPrecision getFormatPrecision(String fieldName, DynamicObject row, DynamicObject controlRow) {
        for (FmtField field : fields) {
            if (field.getFieldName().equals(fieldName)) {
                BigDecimal value = row.getBigDecimal(fieldName);
                return new NumberPrecision(value == null ? BigDecimal.ZERO : value,
                    ((DecimalProp)field.getFieldProp()).getScale());
            }
        }
        return null;
    }

    public NumberPrecision getFormatPrecision(String fieldName, DynamicObject row) {
        return getFormatPrecision(fieldName, row, null);
    }
}
