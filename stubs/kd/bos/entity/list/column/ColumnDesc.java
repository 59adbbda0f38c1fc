/* Stand-in for the platform host: a list column showing one field of the row. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return fieldProp;
    }
}
