/*
 * Implements ExportProgress by keeping the latest values in a map and a percentage, and after
 * every call rewriting the whole map as JSON, plus the percentage, onto the scheduled task found
 * by its id.
 */
package kd.bos.mvc.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 把导出进度写入调度任务：进度百分比，及数据 total、complete、logid、downloadurl、fail、failmessage
 */
public class ExportProgressImpl implements ExportProgress {

    private final String taskId;

    /**
     * Insertion order fixes the order of keys in the JSON; putting a key again overwrites its
     * value, so only the latest total, complete or url is kept.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    private int percent;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void feedbackProgress(int total, int complete) {
        data.put("total", total);
        data.put("complete", complete);
        // 无数据时进度保持为0，直至结束
        percent = total > 0 ? complete * 100 / total : 0;
        write();
    }

    @Override
    public void feedbackLogId(Object logId) {
        data.put("logid", logId);
        write();
    }

    @Override
    public void feedbackFileUrl(String url) {
        data.put("downloadurl", url);
        write();
    }

    @Override
    public void fail(String message) {
        data.put("fail", true);
        data.put("failmessage", message);
        write();
    }

    @Override
    public void complete() {
        // Jumps to 100 regardless of the last counts reported.
        percent = 100;
        write();
    }

    /**
     * Synchronized so concurrent callers write one full snapshot at a time; when the task lookup
     * returns null the update is dropped silently.
     */
    private synchronized void write() {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo != null) {
            taskInfo.setData(SerializationUtils.toJsonString(data));
            taskInfo.setProgress(percent);
        }
    }
}
