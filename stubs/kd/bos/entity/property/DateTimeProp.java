/* Stand-in for the platform host: a date-time field, shown in the system time zone. */
package kd.bos.entity.property;

import kd.bos.service.InteTimeZone;

public class DateTimeProp extends FieldProp {

    public InteTimeZone getTimeZone(long orgId) {
        return InteTimeZone.getSysTimeZone();
    }

    /** The organisation field whose time zone the value is shown in; none here. */
    public String getRelateOrg() {
        return null;
    }

    /** Whether the field is a date range (2: its start and end); a single date here. */
    public int getRegionType() {
        return 0;
    }

    private String relateDateTimeRange;

    /** The date range field this date is the start or end of (the input's field "range"), or null. */
    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    public void setRelateDateTimeRange(String relateDateTimeRange) {
        this.relateDateTimeRange = relateDateTimeRange;
    }
}
