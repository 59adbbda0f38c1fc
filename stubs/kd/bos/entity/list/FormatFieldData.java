/* Stand-in for the platform host: the value a list cell shows. */
package kd.bos.entity.list;

public class FormatFieldData {

    private final Object fieldValue;

    public FormatFieldData(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return fieldValue;
    }
}
