/* Stand-in for the platform host: the edit control of a date field. */
package kd.bos.form.field;

public class DateEdit extends DateTimeEdit {
}
