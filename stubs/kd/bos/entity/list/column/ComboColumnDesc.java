/* Stand-in for the platform host: a combo column; its value is the stored item value. */
package kd.bos.entity.list.column;

import kd.bos.entity.property.ComboProp;

public class ComboColumnDesc extends ColumnDesc {

    public ComboColumnDesc(String key, ComboProp fieldProp) {
        super(key, fieldProp);
    }

    public ComboProp getComboProp() {
        return (ComboProp)fieldProp;
    }
}
