/* Stand-in for the platform host: an integer column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IntegerColumnDesc extends ColumnDesc {

    public IntegerColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
