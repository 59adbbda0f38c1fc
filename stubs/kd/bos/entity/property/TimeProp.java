/* Stand-in for the platform host: a time field (seconds of the day). */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    private String relateTimeRange;

    /** The time range field this time is the start or end of (the input's field "range"), or null. */
    public String getRelateTimeRange() {
        return relateTimeRange;
    }

    public void setRelateTimeRange(String relateTimeRange) {
        this.relateTimeRange = relateTimeRange;
    }
}
