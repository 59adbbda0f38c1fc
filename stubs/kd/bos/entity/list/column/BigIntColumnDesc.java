/* Stand-in for the platform host: a long integer column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BigIntColumnDesc extends ColumnDesc {

    public BigIntColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
