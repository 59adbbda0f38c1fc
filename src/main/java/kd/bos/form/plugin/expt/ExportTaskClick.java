/*
 * Reopens the export progress form modally when a background export task is clicked. It copies the
 * job's parameters and adds the task id and the job form info serialized to JSON as custom
 * parameters.
 */
package kd.bos.form.plugin.expt;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.ITaskClick;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 点击后台导出任务：以原参数重新打开导出进度界面，跟踪该任务，完成后下载文件
 */
public class ExportTaskClick implements ITaskClick {

    @Override
    public void click(IFormView view, JobFormInfo jobFormInfo, String taskId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_exportdataprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job's own params go in first, so the task id and job info set afterwards replace any
        // keys of the same name.
        showParameter.getCustomParams().putAll(jobFormInfo.getParams());
        showParameter.setCustomParam(ExportDataProgressFormPlugin.CACHEKEY_TASKID, taskId);
        showParameter.setCustomParam(ExportDataProgressFormPlugin.CACHEKEY_JOBFORMINFO,
            SerializationUtils.toJsonString(jobFormInfo));
        view.showForm(showParameter);
    }
}
