/* Stand-in for the platform host: the voucher number list field. */
package kd.bos.entity.datamodel;

public class VoucherNoListField extends ListField {

    public VoucherNoListField(String fieldName) {
        super(fieldName);
    }
}
