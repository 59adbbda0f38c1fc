/* Stand-in for the platform host: the edit control of a date-time field. */
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
