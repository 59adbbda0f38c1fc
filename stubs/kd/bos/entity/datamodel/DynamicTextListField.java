/* Stand-in for the platform host: a dynamic text list field: text made from a template of fields. */
package kd.bos.entity.datamodel;

public class DynamicTextListField extends ListField {

    public DynamicTextListField(String fieldName) {
        super(fieldName);
    }

    private String formatExpression;

    public String getFormatExpression() {
        return formatExpression;
    }
}
