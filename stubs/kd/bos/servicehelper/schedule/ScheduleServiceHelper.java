/*
 * Stand-in for the platform host: the scheduler. dispatch creates the task class a job names, sets
 * its task id and runs execute on a thread; the task's TaskInfo ends COMPLETED, or FAILED with the
 * exception's message.
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        TaskInfo info = new TaskInfo(taskId);
        TASKS.put(taskId, info);
        AbstractTask task = TypesContainer.createInstance(jobInfo.getTaskClassname());
        task.setTaskId(taskId);
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            info.setStatus("RUNNING");
            try {
                task.execute(context, jobInfo.getParams());
                info.setStatus("COMPLETED");
            } catch (RuntimeException e) {
                info.setFailureReason(e.getMessage());
                info.setStatus("FAILED");
            } finally {
                info.setTaskEnd(true);
            }
        }, "task-" + taskId);
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
