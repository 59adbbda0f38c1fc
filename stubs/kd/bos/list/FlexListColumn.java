/* Stand-in for the platform host: a flex field column; the stand-in has no flex dimensions to expand. */
package kd.bos.list;

import java.util.Map;

import kd.bos.entity.MainEntityType;

public class FlexListColumn extends ListColumn {

    private boolean expand;
    private Map<String, Object> userConfigColumnSettings;

    public boolean isExpand() {
        return expand;
    }

    public Map<String, Object> getUserConfigColumnSettings() {
        return userConfigColumnSettings;
    }

    /** The column layout with its dimension children; none here. */
    public Map<String, Object> createColumn(MainEntityType entityType) {
        return null;
    }
}
