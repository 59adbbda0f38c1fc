/* Stand-in for the platform host: a field shown by a list. */
package kd.bos.entity.datamodel;

public class ListField {

    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
