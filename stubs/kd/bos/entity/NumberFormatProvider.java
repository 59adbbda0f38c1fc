/* Stand-in for the platform host: the precision of decimal fields: the field's scale (no control fields here). */
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    public NumberFormatProvider(List<FmtField> fields, DynamicObjectCollection rows, DynamicObject controlRow,
        int rowStartIndex) {
        this.fields = fields;
    }

    /** The precision of each decimal column: its field's scale. */
    public Map<String, Object> getColfmt() {
        Map<String, Object> colfmt = new HashMap<>();
        for (FmtField field : fields) {
            if (field.getFieldProp() instanceof DecimalProp) {
                colfmt.put(field.getFieldName(), ((DecimalProp)field.getFieldProp()).getScale());
            }
        }
        return colfmt;
    }

    /** No currency, unit or time-zone control fields here. */
    public Map<String, Object> getCurrencyfmt() {
        return new HashMap<>();
    }

    public Map<String, Object> getUnitfmt() {
        return new HashMap<>();
    }

    public Map<String, Object> getTimeZoneFmt() {
        return new HashMap<>();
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
