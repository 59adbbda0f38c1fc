/* Stand-in for the platform host: the voucher number column of a list. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class VoucherNoColumnDesc extends ColumnDesc {

    public VoucherNoColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }
}
