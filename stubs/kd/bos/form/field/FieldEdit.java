/* Stand-in for the platform host: the edit control of a field (its key is the field's key). */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private IDataEntityProperty property;
    private boolean visible = true;

    /** The edit control the platform makes for a field of this type. */
    public static FieldEdit of(IDataEntityProperty property) {
        FieldEdit edit = property instanceof DecimalProp ? new DecimalEdit()
            : property instanceof DateProp ? new DateEdit()
            : property instanceof DateTimeProp ? new DateTimeEdit() : new FieldEdit();
        edit.setKey(property.getName());
        edit.property = property;
        return edit;
    }

    public String getFieldKey() {
        return property.getName();
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /** A flat field shows a sub-entry's value in the entry's row; none here. */
    public boolean isFlatField() {
        return false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
