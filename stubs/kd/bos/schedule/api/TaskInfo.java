/* Stand-in for the platform host: the state of a dispatched task (progress, data, status, failure reason). */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private volatile int progress;
    private volatile String data;
    private volatile String status = "SCHEDULED";
    private volatile String failureReason;
    private volatile boolean taskEnd;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
