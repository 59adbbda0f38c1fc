/* Stand-in for the platform host: a flex field column; the key of its base property. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FlexColumnDesc extends ColumnDesc {

    public FlexColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }

    public String getBasePropKey() {
        return key;
    }
}
