/* Stand-in for the platform host: a user's list options. */
package kd.bos.entity.list.option;

/**
 * The hide-sequence and show-zero flags have no setters, so both stay false.
 */
public class ListUserOption {

    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }

    private boolean hideSeq;
    private boolean showZero;

    public boolean isHideSeq() {
        return hideSeq;
    }

    public boolean isShowZero() {
        return showZero;
    }
}
