/*
 * Stand-in for the platform host: a basedata column such as "customer.name": the basedata field
 * of the row and the column of the referred entity's property it shows.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BaseDataColumnDesc extends ColumnDesc {

    private final AbstractColumnDesc columnDesc;

    public BaseDataColumnDesc(String key, IDataEntityProperty fieldProp, AbstractColumnDesc columnDesc) {
        super(key, fieldProp);
        this.columnDesc = columnDesc;
    }

    public AbstractColumnDesc getColumnDesc() {
        return columnDesc;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object ref = super.getValue(row);
        return ref instanceof DynamicObject ? columnDesc.getValue((DynamicObject)ref) : null;
    }
}
