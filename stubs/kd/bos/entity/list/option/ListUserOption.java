/* Stand-in for the platform host: a user's list options. */
package kd.bos.entity.list.option;

public class ListUserOption {

    private boolean defaultExportListAll;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
