/*
 * Handles the close of a background export job's view. It reads the returned TaskInfo, parses its
 * JSON data into a map, and then shows an error notification or downloads the produced file.
 */
package kd.bos.form.plugin.expt;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

/**
 * 转入后台的导出任务结束后的回调：导出成功时下载文件，失败时提示失败信息
 */
public class ExportCallBack implements ICloseCallBack {

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        // Does nothing without a view or when the returned data is not a TaskInfo.
        if (event.getView() == null || !(event.getReturnData() instanceof TaskInfo)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo)event.getReturnData();
        // A blank data string gives a null map, which the next check treats as a failure.
        Map<String, Object> data = StringUtils.isBlank(taskInfo.getData()) ? null
            : (Map<String, Object>)SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        // A non-blank failure reason takes precedence over the failmessage entry. When data is
        // null the fallback text is empty, so the notification can be blank.
        if ("FAILED".equalsIgnoreCase(taskInfo.getStatus()) || data == null) {
            event.getView().showErrorNotification(StringUtils.isNotBlank(taskInfo.getFailureReason())
                ? taskInfo.getFailureReason() : String.valueOf(data == null ? "" : data.get("failmessage")));
        } else if (Boolean.TRUE.equals(data.get("fail"))) {
            event.getView().showErrorNotification((String)data.get("failmessage"));
        } else if (StringUtils.isNotBlank(data.get("downloadurl"))) {
            event.getView().download((String)data.get("downloadurl"));
        }
    }
}
