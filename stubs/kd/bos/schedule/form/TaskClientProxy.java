/* Stand-in for the platform host: the client's list of background tasks; clicking one runs its job form's click class. */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    /** Background tasks by task id. */
    public static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId);
        }
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
    }

    public static void delTask(JobFormInfo jobFormInfo, String taskId, Object reason) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }

    /** The user clicks a background task in the list. */
    public static void click(String taskId, IFormView view) {
        JobFormInfo jobFormInfo = TASKS.get(taskId);
        ITaskClick click = kd.bos.dataentity.TypesContainer.createInstance(jobFormInfo.getClickClassName());
        click.click(view, jobFormInfo, taskId);
    }
}
