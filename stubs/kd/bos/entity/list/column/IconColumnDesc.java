/* Stand-in for the platform host: an icon column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IconColumnDesc extends ColumnDesc {

    public IconColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
