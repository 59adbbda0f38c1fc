/* Stand-in for the platform host: a decimal field to format, with its control field. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField {

    private final IDataEntityProperty fieldProp;
    private final String fieldName;
    private final String controlPropName;

    public FmtField(IDataEntityProperty fieldProp, String fieldName, String controlPropName) {
        this.fieldProp = fieldProp;
        this.fieldName = fieldName;
        this.controlPropName = controlPropName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getControlPropName() {
        return controlPropName;
    }
}
