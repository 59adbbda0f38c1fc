/* Stand-in for the platform host: the state of a row: whether it was read from the database (saved). */
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private boolean splitPage;

    /** Whether an entry of the row holds only one page of its rows at a time. */
    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    private final String instanceId = java.util.UUID.randomUUID().toString();

    /** The row's id in memory (text), for rows not saved yet. */
    public String getInstanceId() {
        return instanceId;
    }
}
