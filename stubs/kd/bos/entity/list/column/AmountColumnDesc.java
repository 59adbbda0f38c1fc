/* Stand-in for the platform host: an amount column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AmountColumnDesc extends ColumnDesc {

    public AmountColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
