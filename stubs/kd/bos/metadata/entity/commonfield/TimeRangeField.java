/* Stand-in for the platform host: a time range field of the designer metadata, shown as one control over its start and end fields. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class TimeRangeField extends EntityItem<Object> {

    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public TimeRangeField(String startDateFieldKey, String endDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
