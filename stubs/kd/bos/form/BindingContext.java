/* Stand-in for the platform host: a row to bind to a control: its type, the row and its index in the entry. */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BindingContext {

    private final IDataEntityType dataEntityType;
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(IDataEntityType dataEntityType, DynamicObject dataEntity, int rowIndex, Object extend) {
        this.dataEntityType = dataEntityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
