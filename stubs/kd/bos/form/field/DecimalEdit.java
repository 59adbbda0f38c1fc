/* Stand-in for the platform host: the edit control of a decimal field; no control field sets its precision here. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    public String getControlPropName() {
        return null;
    }
}
