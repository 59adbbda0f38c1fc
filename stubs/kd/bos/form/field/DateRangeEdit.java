/* Stand-in for the platform host: the edit control of a date range (two date fields); the input defines none. */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }
}
