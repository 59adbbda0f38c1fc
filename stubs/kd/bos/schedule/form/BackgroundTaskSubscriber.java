/*
 * Stand-in for the platform host: follows a task moved to the background; when it ends, the job
 * form's close call-back class is told (action id, the task's data as return data).
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final RequestContext context;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.context = context;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext.set(context);
        TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
        while (!info.isTaskEnd()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null) {
            Object handler = TypesContainer.createInstance(callBack.getClassName());
            if (handler instanceof ICloseCallBack) {
                ((ICloseCallBack)handler).closedCallBack(new ClosedCallBackEvent(
                    SessionManager.getCurrent().getView(jobFormInfo.getParentPageId()), callBack.getActionId(), info));
            }
        }
    }
}
