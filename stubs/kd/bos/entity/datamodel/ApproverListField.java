/* Stand-in for the platform host: the approver list field. */
package kd.bos.entity.datamodel;

public class ApproverListField extends ListField {

    public ApproverListField(String fieldName) {
        super(fieldName);
    }
}
