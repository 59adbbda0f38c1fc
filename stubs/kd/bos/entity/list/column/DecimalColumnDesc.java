/* Stand-in for the platform host: a decimal column (raw BigDecimal value) of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalColumnDesc extends ColumnDesc {

    public DecimalColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
