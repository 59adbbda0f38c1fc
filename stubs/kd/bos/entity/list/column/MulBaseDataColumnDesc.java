/* Stand-in for the platform host: a multi-basedata column. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MulBaseDataColumnDesc extends BaseDataColumnDesc {

    public MulBaseDataColumnDesc(String key, IDataEntityProperty fieldProp, AbstractColumnDesc columnDesc) {
        super(key, fieldProp, columnDesc);
    }
}
