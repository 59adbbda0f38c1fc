/* Stand-in for the platform host: the approver column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ApproverColumnDesc extends ColumnDesc {

    public ApproverColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
