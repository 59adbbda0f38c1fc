/*
 * Runs a data export as a scheduled job and shows its progress in a dialog. On the first
 * progress-bar tick, it builds a JobInfo from the form's custom parameters, dispatches it, and
 * keeps the task id and serialized JobFormInfo in the page cache. Later ticks query the task for
 * its percent and row counts. When the task ends, a first ending tick only shows 99%, and the next
 * tick downloads the file, writes an operation log and closes the form. Closing, cancelling and
 * moving to the background go through confirm dialogs. Termination is signalled by a key in the
 * entity's app cache that the download step checks.
 */
package kd.bos.form.plugin.expt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Registered as a listener on the progress bar, so onProgress runs on each tick while the bar is
 * started; clicks on the cancel and background buttons arrive in click.
 */
public class ExportDataProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Fallback service app id, used for the job route when the caller's app has no resolvable
     * "<appId>.export" service but this one is deployed.
     */
    private final static String EXPORTAPP = "imp-exp";
    private static Log log = LogFactory.getLog(ExportDataProgressFormPlugin.class);
    private static final String BOS_EXPORT = "bos-export";
    public final static String FORMID_EXPORTDATAPROGRESS = "bos_exportdataprogress";
    /**
     * Key under which the current RequestContext is passed to the job in its params.
     */
    public final static String CUSTPARAM_CONTEXT = "requestcontext";
    // 手工传入
    // 是否为列表通用导出方式
    public static final String CUSTPARAM_BYLIST = "byList";
    // 导出对象的名称
    public static final String CUSTPARAM_ENTITYNAME = "entityname";
    // 导出对象的编号
    public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
    // 模板ID，决定导出什么列数据，不传或传空时取0
    public static final String CUSTPARAM_TEMPLATEID = "templateId";
    // 是否分表单填充列数据
    public static final String CUSTPARAM_FILLPARENT = "fillparent";
    // 缓存导出任务
    public static final String CACHEKEY_JOBFORMINFO = "export_jobforminfo";
    /**
     * Read first from the form's custom params, which is how a dialog reopened for an existing
     * task gets its id, and otherwise from the page cache, where dispatchTask stores it.
     */
    public static final String CACHEKEY_TASKID = "export_taskid";
    // 是否启动
    private static final String CACHEKEY_ISSTART = "isstart";
    // 是否完成(下载结束)
    private static final String CACHEKEY_ISFINISHED = "isfinished";

    /**
     * Action id of the default close callback, used only when the caller supplies no close
     * callback of its own.
     */
    private static final String BACKGROUND_ACTIONID = "background_actionid";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILLNAME = "listname";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_INITTIPS = "inittips";
    private static final String KEY_PROGRESSDATAS = "progressdatas";
    private static final String KEY_LOGID="logid";
    /**
     * Callback ids for the three confirm dialogs; confirmCallBack switches on them to route the
     * user's answer.
     */
    private static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";
    private static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";
    /**
     * Kept on the plugin instance, not in the page cache; closeForm sets it so that beforeClosed
     * lets the form's own close through instead of asking again.
     */
    private boolean canClose = false;

    /**
     * Stored in the page cache under the same key that suspendExport writes into the app cache; a
     * missing or blank value counts as false.
     */
    private boolean isSuspending() {
        String suspending = getPageCache().get(getCurrentAppCacheKey());
        if (StringUtils.isBlank(suspending)) {
            return false;
        } else {
            return Boolean.parseBoolean(suspending);
        }
    }
    
    private void setSuspending(boolean suspending) {
        getPageCache().put(getCurrentAppCacheKey(), String.valueOf(suspending));
    }

    /**
     * Shows an error for the first missing parameter only, checking entity number before entity
     * name, and returns false so no job is built.
     */
    private boolean checkCustParams() {
        if (StringUtils.isBlank(this.getEntityNumber())) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("请传入参数：%s。", "ExportDataProgressFormPlugin_0", BOS_EXPORT), CUSTPARAM_ENTITYNUMBER));
            return false;
        }
        if (StringUtils.isBlank(this.getEntityName())) {
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("请传入参数：%s。", "ExportDataProgressFormPlugin_0", BOS_EXPORT), CUSTPARAM_ENTITYNAME));
            return false;
        }
        return true;
    }

    private String getEntityNumber() {
        return (String)this.getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
    }

    private String getEntityName() {
        return (String)this.getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
    }

    /**
     * An absent or blank value gives false; any other text is read by Boolean.parseBoolean, so
     * only "true" in any letter case gives true.
     */
    private boolean getByList() {
        String byList = (String)this.getFormShowParameter().getCustomParam(CUSTPARAM_BYLIST);
        if (StringUtils.isBlank(byList)) {
            return false;
        } else {
            return Boolean.parseBoolean(byList);
        }
    }

    /**
     * Blank or absent gives 0; otherwise the text is parsed, so "123" gives 123L and non-numeric
     * text throws NumberFormatException.
     */
    private Long getTemplateId() {
        String templateId = (String)this.getFormShowParameter().getCustomParam(CUSTPARAM_TEMPLATEID);
        if (StringUtils.isBlank(templateId)) {
            return 0L;
        } else {
            return Long.valueOf(templateId);
        }
    }

    private boolean getFillParent() {
        String fillparent = (String)this.getFormShowParameter().getCustomParam(CUSTPARAM_FILLPARENT);
        if (StringUtils.isBlank(fillparent)) {
            return false;
        } else {
            return Boolean.parseBoolean(fillparent);
        }
    }

    /**
     * Custom params win over the page cache, so a task id passed in by the opener is never
     * replaced by a cached one.
     */
    private String getTaskId() {
        if (this.getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String)this.getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        } else {
            return this.getPageCache().get(CACHEKEY_TASKID);
        }
    }

    private void putTaskId(String taskId) {
        this.getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        } else {
            return Boolean.parseBoolean(start);
        }
    }

    private void setStart(boolean start) {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        } else {
            return Boolean.parseBoolean(finished);
        }
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    /**
     * Returns null when the required parameters are missing, which makes dispatchTask skip
     * scheduling; otherwise it wraps a realtime JobInfo, run as the current user and language, in
     * a JobFormInfo with the close and click handlers.
     */
    private JobFormInfo buildJobFormInfo() {
        if (!checkCustParams()) {
            return null;
        } else {
            // 建造JobInfo
            JobInfo jobInfo = new JobInfo();
            jobInfo.setName(String.format(ResManager.loadKDString("导出 - %s", "ExportDataProgressFormPlugin_1", BOS_EXPORT), this.getEntityName()));
            // The localized name holds one pattern per language; each pattern gets the entity name
            // formatted in, so every language's job name reads "... - <entity name>".
            LocaleString localeName = ResManager.getLocaleString("导出 - %s", "ExportDataProgressFormPlugin_1", BOS_EXPORT);
            for(Map.Entry<String, String> entry : localeName.entrySet()){
                localeName.setItem(entry.getKey(), String.format(entry.getValue(), this.getEntityName()));
            }
            jobInfo.setlName(localeName);
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setRunByLang(Lang.get());

            // Route choice, for example with app id "fi": use "fi.export" if ServiceLookup
            // resolves that id to itself, else "imp-exp" if that app is deployed, else keep "fi".
            // A blank app id stays blank.
            String routeAppId = getFormShowParameter().getServiceAppId();
            if (StringUtils.isNotBlank(routeAppId)) {
                String subRouteAppId = routeAppId + ".export";
                if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
                    routeAppId = subRouteAppId;
                } else if (ServiceLookup.hasDeployedAppId(ExportDataProgressFormPlugin.EXPORTAPP)) {
                    // 如果没有部署对应的 export 服务，尝试使用 imp-exp 服务
                    routeAppId = ExportDataProgressFormPlugin.EXPORTAPP;
                }
            }
            log.info("buildJobFormInfo ---- routeAppId : " + routeAppId);
            jobInfo.setAppId(routeAppId);

            // The list-style export and the data export run different task classes; the same
            // byList flag is also passed in the params below.
            if (this.getByList()) {
                jobInfo.setTaskClassname("kd.bos.mvc.export.ExportListTask");
            } else {
                jobInfo.setTaskClassname("kd.bos.mvc.export.ExportDataTask");
            }

            // The flags and template id go in already parsed, as booleans and a Long, not as the
            // raw strings the form received.
            Map<String, Object> params = new HashMap<>();
            params.put(CUSTPARAM_CONTEXT, RequestContext.get());
            params.put(CUSTPARAM_BYLIST, this.getByList());
            params.put(CUSTPARAM_TEMPLATEID, this.getTemplateId());
            params.put(CUSTPARAM_FILLPARENT, this.getFillParent());
            params.put(CUSTPARAM_ENTITYNUMBER, this.getEntityNumber());
            params.put(CUSTPARAM_ENTITYNAME, this.getEntityName());
            params.put("parentpageid", this.getFormShowParameter().getParentPageId());
            params.put("EXPORT_LIST_TYPE", this.getFormShowParameter().getCustomParam("EXPORT_LIST_TYPE"));
            params.put("achieveKey", this.getFormShowParameter().getCustomParam("achieveKey"));
            params.put("routeKey", this.getFormShowParameter().getCustomParam("routeKey"));
            params.put("billViewExport", this.getFormShowParameter().getCustomParam("billViewExport"));
            params.put("hasDownloadAttachmentPerm", this.getFormShowParameter().getCustomParam("hasDownloadAttachmentPerm"));
            params.put("password", this.getFormShowParameter().getCustomParam("password"));
            params.put("PermissionItemId", this.getFormShowParameter().getCustomParam("PermissionItemId"));
            //限流并发ID
            params.put("concurrentID", this.getFormShowParameter().getCustomParam("concurrentID"));
            jobInfo.setParams(params);

            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setParentPageId(this.getFormShowParameter().getParentPageId());
            jobFormInfo.setRootPageId(this.getFormShowParameter().getRootPageId());
            // Every custom param of this form is copied into the JobFormInfo params as well, so
            // the background side sees the same options.
            jobFormInfo.getParams().putAll(this.getFormShowParameter().getCustomParams());
            // A caller's close callback is kept as is; only when there is none does the export
            // fall back to the default callback with BACKGROUND_ACTIONID.
            if (this.getFormShowParameter().getCloseCallBack() != null) {
                jobFormInfo.setCloseCallBack(this.getFormShowParameter().getCloseCallBack());
            } else {
                CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", BACKGROUND_ACTIONID);
                jobFormInfo.setCloseCallBack(closeCallBack);
            }
            jobFormInfo.setClickClassName("kd.bos.form.plugin.expt.ExportTaskClick");
            jobFormInfo.setTimeout(600);

            return jobFormInfo;
        }
    }

    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }

    /**
     * Uses the same precedence as getTaskId, custom params before page cache; blank text gives
     * null rather than a deserialized object.
     */
    private JobFormInfo getJobFormInfo() {
        String jobFormInfoStr = null;
        if (this.getFormShowParameter().getCustomParams().containsKey(ExportDataProgressFormPlugin.CACHEKEY_JOBFORMINFO)) {
            jobFormInfoStr = (String)this.getFormShowParameter().getCustomParam(ExportDataProgressFormPlugin.CACHEKEY_JOBFORMINFO);
        } else {
            jobFormInfoStr = this.getPageCache().get(ExportDataProgressFormPlugin.CACHEKEY_JOBFORMINFO);
        }
        if (StringUtils.isBlank(jobFormInfoStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(jobFormInfoStr, JobFormInfo.class);
    }

    /**
     * Passing null removes the cached entry instead of storing an empty value.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            this.getPageCache().remove(ExportDataProgressFormPlugin.CACHEKEY_JOBFORMINFO);
        } else {
            String jobFormInfoStr = SerializationUtils.toJsonString(jobFormInfo);
            this.getPageCache().put(ExportDataProgressFormPlugin.CACHEKEY_JOBFORMINFO, jobFormInfoStr);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        addClickListeners(new String[] {"btncancel", "tobackgroud"});
    }

    /**
     * Starts the bar, which drives onProgress. When a task id is already present, the current
     * progress and counts are shown right away, without waiting for the first tick.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initLabelText();
        startBar();

        String taskId = this.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            // 说明来自后台任务入口
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // Capped at 99 so the bar never shows 100 before complete has run the download; 100 is
            // set only there.
            if (progress >= 100) progress = 99;
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            showExportDetails(taskInfo);
        }
    }

    private void initLabelText() {
        Label title = this.getControl(KEY_BILLNAME);
        String text = String.format(ResManager.loadKDString("正在导出%s，完成后将自动下载", "ExportDataProgressFormPlugin_5", BOS_EXPORT), this.getEntityName());
        title.setText(text);
    }

    /**
     * isStart is read before setStart(true), so only the very first tick can dispatch a job. If
     * that dispatch fails because parameters are missing, the task id stays blank and every later
     * tick returns early.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = this.getTaskId();
        boolean start = isStart();
        this.setStart(true);

        if (!start && StringUtils.isBlank(taskId)) {
            // 说明来自本地
            // 那么没有taskid，就创建并调度任务
            this.dispatchTask();
            return;
        }
        if (StringUtils.isBlank(taskId)) {
            return;
        }

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        log.info("kd.bos.form.plugin.expt.ExportDataProgressFormPlugin.onProgress taskId : " + taskId);
        // An ended task goes to complete, which handles failure, the 99% step and the download; a
        // running task only updates the percent, capped at 99, and the counts.
        if (taskInfo.isTaskEnd()) {
            complete(taskInfo, e);
        } else {
            int progress = taskInfo.getProgress();
            if (progress >= 100) progress = 99;
            e.setProgress(progress);
            this.showExportDetails(taskInfo);
        }
    }

    /**
     * Asks the user only when the export has started, is not being terminated, the form is not
     * closing itself, the download has not finished, and a task id exists. Started exports that
     * lack a task id, or are already closing, close without asking; unstarted or terminating ones
     * are always kept open.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 正在导出时关闭，弹窗确认是终止还是转入后台
        if (isStart() && !isSuspending()) {
            if (!canClose && !isFinished()) {
                if (StringUtils.isNotBlank(this.getTaskId())) {
                    Map<Integer, String> btNameMap = new HashMap<>(16);

                    btNameMap.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("转入后台", "ExportDataProgressFormPlugin_10", BOS_EXPORT));
                    btNameMap.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("终止", "ExportDataProgressFormPlugin_11", BOS_EXPORT));

                    // The Yes button is relabelled for moving to the background and Cancel for
                    // termination; confirmToBackGroundOrSuspend reads the answer by these two
                    // results.
                    this.getView().showConfirm(ResManager.loadKDString("正在准备导出数据，您点击了关闭，请确认是终止还是转入后台?",
                            "ExportDataProgressFormPlugin_2", BOS_EXPORT), "", MessageBoxOptions.OKCancel, null,
                            new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND_OR_SUSPEND, this), btNameMap);
                    // The bar is stopped and the close cancelled, so the form stays open until the
                    // user's answer closes it through closeForm.
                    stopBar();
                    e.setCancel(true);
                }
            }
        } else {
            // 其他情况都不能关闭
            e.setCancel(true);
        }
    }

    /**
     * Routes each confirm result by its callback id; unknown ids are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case ExportDataProgressFormPlugin.CONFIRMED_TOBACKGROUND_OR_SUSPEND:
                confirmToBackGroundOrSuspend(event);
                break;
            case ExportDataProgressFormPlugin.CONFIRMED_TOBACKGROUND:
                this.confirmToBackGround(event);
                break;
            case ExportDataProgressFormPlugin.CONFIRMED_SUSPEND:
                this.confirmSuspend(event);
                break;
            default:
                break;
        }
    }

    private void confirmSuspend(MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            suspendExport();
        }
    }

    private void confirmToBackGround(MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            this.toBackground();
        }
    }

    /**
     * Any result other than Yes, not just the relabelled Cancel button, terminates the export.
     */
    private void confirmToBackGroundOrSuspend(MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            // 转后台
            this.toBackground();
        } else {
            suspendExport();
        }
    }
    // progressbarap
    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * canClose must be set before close so beforeClosed does not cancel it; the task's progress
     * page id is cleared first.
     */
    private void closeForm() {
        this.canClose = true;
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    /**
     * On success, both the task id and the JobFormInfo are cached, since later ticks need the id
     * and toBackground and suspendExport need the JobFormInfo.
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = buildJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);
    }

    /**
     * Shows "unknown" for a count the task has not reported. Whenever a total is present, it hides
     * the initial tips and updates the progress data control's metadata, so this repeats on each
     * such tick.
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return;
        }
        // The task data is JSON; it is read as an untyped map, so the counts may be any JSON value
        // and are shown through String.valueOf.
        Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);

        String totalCount = data.containsKey(KEY_TOTAL) ? String.valueOf(data.get(KEY_TOTAL))
                : ResManager.loadKDString("未知", "ExportDataProgressFormPlugin_3", BOS_EXPORT);
        String completeCount = data.containsKey(KEY_COMPLETE) ? String.valueOf(data.get(KEY_COMPLETE))
                : ResManager.loadKDString("未知", "ExportDataProgressFormPlugin_3", BOS_EXPORT);

        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);
        Label completeLabel = this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);

        if (data.containsKey(KEY_TOTAL)) {
            // 第一次更新
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_INITTIPS});
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
        }
    }

    /**
     * Two-tick finish: on the first ending tick isFinished is false, so it is set to true and only
     * 99% is shown; on the next tick it reads true and the download runs. The concurrency lock is
     * released on both ticks.
     */
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // 先取是否已完成的标识：首次完成只更新进度，再次轮询时才下载
        boolean isFinished = isFinished();
        this.setFinished(true);
        // 获取返回值
        Map<String, Object> taskData = getTaskCustData(taskInfo);
        Object logId = taskData.get(KEY_LOGID);
        // The log id comes from the task data and may be null if the task did not report one, in
        // which case no log is found and logs stays empty.
        DynamicObject exportLog = BusinessDataServiceHelper
                .loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
        String logs = exportLog != null ? exportLog.getString("logs"):"";
        releaseLimitLock();
        // 如果导出失败，那么直接关闭掉表单
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(logs)) {
                log.error(taskInfo.getFailureReason());
                getView().showMessage(logs);
            } else if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                getView().showMessage(taskInfo.getFailureReason());
            } else {
                getView().showMessage(
                        ResManager.loadKDString("导出失败，请查看日志分析。", "ExportDataProgressFormPlugin_4", BOS_EXPORT));
            }
            // 导出任务失败，也要关闭导出进度框
            this.getView().close();
            stopBar();
            this.createOperationLogByExportDetail(Boolean.FALSE, taskInfo);
            return;
        }
        // 检查任务返回的失败信息
        if (taskData.containsKey("fail")){
            boolean fail = (Boolean) taskData.get("fail");
            String failmessage = (String) taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)){
                getView().showErrorNotification(failmessage);
                stopBar();
                this.createOperationLogByExportDetail(Boolean.FALSE, taskInfo);
                return;
            }
        }
        if (!isFinished) {
            e.setProgress(99);
            showExportDetails(taskInfo);
        } else {
            // Order matters: the download is queued on the view before its actions are sent and
            // before closeForm closes the dialog.
            IFormView view = this.getView();
            this.downloadFile(view, taskData);//下载
            this.getView().sendFormAction(view);
            e.setProgress(100);
            this.stopBar();
            this.closeForm();
            // 成功
            this.createOperationLogByExportDetail(Boolean.TRUE, taskInfo);
            // Clears the termination marker for this entity and task so it cannot affect a later
            // export that uses the same key.
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
        }
    }

    /**
     * Releases the limiter only when the opener passed a non-empty concurrentID.
     */
    private void releaseLimitLock() {
        if(StringUtils.isNotEmpty((String) getFormShowParameter().getCustomParam("concurrentID"))){
            ConcurrencyLimiter.release((String) getFormShowParameter().getCustomParam("concurrentID"));
        }
    }

    /**
     * A termination marker in either the app cache or the page cache turns the download into log
     * deletion plus a notice. The finally block clears both entries even if that work throws.
     */
    private void downloadFile(IFormView view, Map<String, Object> taskData) {
        try {
            // 已终止时删除导出日志并提示，否则下载文件
            if (getCurrentAppCache().get(this.getCurrentAppCacheKey(),String.class) != null || isSuspending()){
                this.deleteExportLogAndShowTipNotification(taskData.get(KEY_LOGID), view);
            } else {
                // Nothing is downloaded when the task reported no "downloadurl" or a blank one.
                if (taskData.containsKey("downloadurl")) {
                    String url = (String)taskData.get("downloadurl");
                    if (StringUtils.isNotBlank(url)) {
                        view.download(url);
                    }
                }
            }
        } finally {

            getCurrentAppCache().remove(this.getCurrentAppCacheKey());
            getPageCache().remove(this.getCurrentAppCacheKey());
        }
    }

    /**
     * Resets the page-cache termination flag, notifies the user, writes a termination log entry
     * and deletes the export log record by the given id.
     */
    private void deleteExportLogAndShowTipNotification(Object logId, IFormView view) {
        view.hideLoading();
        setSuspending(false);
        String msg =ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_6", BOS_EXPORT);
        view.showTipNotification(msg);
        //记录操作日志。
        this.suspendLog();
        // 清理日志
        BusinessDataServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bos_exportlog").getDataEntityType(), new Object[]{logId});
    }

    /**
     * Chooses the log texts by export type. For example, a non-list export with EXPORT_LIST_TYPE
     * "IMPT" that succeeded logs the import-template result with the completed count. A failure
     * gets the matching fail text with no argument, and any type other than list, "IMPT" or "EXPT"
     * only writes a warning.
     */
    private void createOperationLogByExportDetail(Boolean success, TaskInfo taskInfo) {
        // 此处不记录暂停的日志
        Map<String, Object> data = getTaskCustData(taskInfo);
        String completeCount = data.containsKey(KEY_COMPLETE) ? String.valueOf(data.get(KEY_COMPLETE))
                : ResManager.loadKDString("未知", "ExportDataProgressFormPlugin_3", BOS_EXPORT);
        String exportType = (String)getFormShowParameter().getCustomParam("EXPORT_LIST_TYPE");
        MultiLangEnumBridge opName;
        MultiLangEnumBridge opDesc;
        String opDescArg = "";
        if (getByList()) {
            opName = ImportOperationLog.OperationEnum.EXPORT_LIST_RESULT.getOpNameBridge();
            if (success) {
                opDesc = ImportOperationLog.OperationEnum.EXPORT_LIST_RESULT.getOpDescFormatBridge();
                opDescArg = completeCount;
            } else {
                opDesc = ImportOperationLog.OperationEnum.EXPORT_LIST_FAIL.getOpDescFormatBridge();
            }
        } else {
            if ("IMPT".equals(exportType)) {
                opName = ImportOperationLog.OperationEnum.EXPORT_BY_IMPORT_TEMPLATE_RESULT.getOpNameBridge();
                if (success) {
                    opDesc = ImportOperationLog.OperationEnum.EXPORT_BY_IMPORT_TEMPLATE_RESULT.getOpDescFormatBridge();
                    opDescArg = completeCount;
                } else {
                    opDesc = ImportOperationLog.OperationEnum.EXPORT_BY_IMPORT_TEMPLATE_FAIL.getOpDescFormatBridge();
                }
            } else {
                if ("EXPT".equals(exportType)){
                    opName = ImportOperationLog.OperationEnum.EXPORT_BY_EXPORT_TEMPLATE_RESULT.getOpNameBridge();
                    if (success) {
                        opDesc = ImportOperationLog.OperationEnum.EXPORT_BY_EXPORT_TEMPLATE_RESULT.getOpDescFormatBridge();
                        opDescArg = completeCount;
                    } else {
                        opDesc = ImportOperationLog.OperationEnum.EXPORT_BY_EXPORT_TEMPLATE_FAIL.getOpDescFormatBridge();
                    }
                } else {
                    log.warn(" createOperationLogByExportDetail type is not support ");
                    return;
                }
            }
        }
        ImportOperationLog.getInstance().createAppLog(this.getView().getFormShowParameter().getAppId(), this.getEntityNumber(),
                opName, opDesc, opDescArg);
    }
    
    /**
     * The cache is the app cache of the entity's own app, looked up through its metadata, so it
     * can be reached from outside this page's cache.
     */
    private IAppCache getCurrentAppCache() {
        return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
    }
    
    /**
     * For entity number "abc" with task id "123" the key is "EXPT_SUSPEND_abc_123"; before a task
     * id exists it is "EXPT_SUSPEND_abc", so the key changes once dispatchTask has run.
     */
    private String getCurrentAppCacheKey() {
        String taskId = StringUtils.isNotBlank(getTaskId()) ? "_" + getTaskId() : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }
    
    /**
     * Returns an empty map instead of null for blank task data, so callers can look up keys
     * without null checks.
     */
    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        } else {
            return (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
        }
    }

    /**
     * The form is closed first. If no task id exists nothing more happens, and a task already
     * known to TaskClientProxy is not added twice. Otherwise the task is registered with the
     * cached JobFormInfo and a subscriber is run once on the "task-background-monitor" pool.
     */
    private void toBackground() {
        this.closeForm();
        // 关闭自身后，把taskId转换成一个backgroundJob
        String taskId = this.getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // 转为后台任务
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (TaskClientProxy.isExistTask(taskId)) {
            return;
        }
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
        BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
        ThreadPools.executeOnce("task-background-monitor", subscriber);
    }

    /**
     * A system property of exactly "true" wins. Otherwise the public "showstacktrace" parameter is
     * read and cast to boolean, and false is returned when neither is set.
     */
    private static boolean isShowStackTrace() {
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        }
        Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
        if (cache != null && cache.size() > 0) {
            Object isShowStackTrace = cache.get("showstacktrace");
            if (isShowStackTrace != null) {
                return (boolean)isShowStackTrace;
            }
        }
        return false;
    }

    /**
     * Neither button acts directly; each opens a confirm dialog whose answer comes back through
     * confirmCallBack under its own callback id.
     */
    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        if ("btncancel".equals(controlKey)) {
            getView().showConfirm(ResManager.loadKDString("确认要终止导出任务吗？", "ExportDataProgressFormPlugin_12", BOS_EXPORT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_SUSPEND, this));
        } else if ("tobackgroud".equals(controlKey)) {
            getView().showConfirm(ResManager.loadKDString("确认要将导出转为后台执行吗？", "ExportDataProgressFormPlugin_13", BOS_EXPORT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMED_TOBACKGROUND, this));
        }
    }

    // 终止导出：1.删除任务 2.关闭view
    private void suspendExport() {
        // 暂停肯定要加缓存禁止，要不然会一直轮询的
        this.getCurrentAppCache().put(this.getCurrentAppCacheKey(), this.getCurrentAppCacheKey());
        // The success notice, the form action sent to the parent and the termination log are
        // skipped when there is no parent view.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_9", BOS_EXPORT));
            //相当于回调一次，把前端的逻辑清空
            this.getView().sendFormAction(parentView);
            this.suspendLog();
        }
        // 标记为已启动，避免再次调度任务
        this.setStart(true);
        // Termination releases the concurrency lock and deletes the task using the cached
        // JobFormInfo and task id before the form closes itself.
        this.releaseLimitLock();
        TaskClientProxy.delTask(this.getJobFormInfo(), this.getTaskId(),null);
        this.closeForm();
    }

    /**
     * Unlike createOperationLogByExportDetail, this log call passes no app id, only the entity
     * number and the termination texts.
     */
    private void suspendLog() {
        ImportOperationLog.getInstance().createAppLog(getEntityNumber(),
                ImportOperationLog.OperationEnum.EXPORT_SUSPEND.getOpNameBridge(),
                ImportOperationLog.OperationEnum.EXPORT_SUSPEND.getOpDescFormatBridge());
    }
}
