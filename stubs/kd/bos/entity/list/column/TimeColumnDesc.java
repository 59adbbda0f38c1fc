/* Stand-in for the platform host: a time column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TimeColumnDesc extends ColumnDesc {

    public TimeColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
