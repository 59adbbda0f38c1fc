/*
 * Drives the form that shows one export log record and downloads its exported file. On load it
 * caches the file name from downloadurl, hides the download panel or the export button as needed,
 * computes usetime and records a view log. A click on the export button checks the deleted flag,
 * the menu permission and the creator, and builds the download URL when it lacks attachId. It then
 * either opens a password form, whose close callback resumes through downloadExportFileOnLog, or
 * downloads at once. Refused downloads and successful ones both go to the application log.
 */
package kd.bos.log.formplugin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 导出日志插件
 */
public class ExportLogPlugin extends AbstractBillPlugIn implements ICloseCallBack {
    /**
     * Resource project name used for this plugin's localized strings and log texts.
     */
    private static final String BOS_EXPORT = "bos-export";
    private static final String IS_DELETED = "isdeleted";
    private static final String FORM_ID = "bos_exportlog";
    /**
     * Passed with FORM_ID to the delete permission check that gates downloads opened from the log
     * menu.
     */
    private static final String PERM_ITEM_ID = "4715e1f1000000ac";
    
    /**
     * 导出按钮
     */
    public static final String   BTN_EXPORT = "btnexport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_EXPORT);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // setUseTime writes into the model on load, so the close-time change check is turned off
        // to avoid a needless save prompt.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Fills the FILENAME page cache entry that the later log calls in click and
        // downloadExportFileOnLog read.
        cacheFileName();
        String url = (String) getModel().getValue("downloadurl");
        if (StringUtils.isBlank(url)) {
            getView().setVisible(Boolean.FALSE, "downloadpanel");
        } else {
            Object isDeleted = getModel().getValue(IS_DELETED);
            // An isdeleted value of "1" marks the file as gone, so the export button and vectorap
            // are hidden.
            if(isDeleted.equals("1")) {
            	getView().setVisible(Boolean.FALSE, new String[] {BTN_EXPORT, "vectorap" });
            }
        }
        setUseTime();

        // 加载后设置了耗时字段，将数据重置为未修改状态
        this.getModel().setDataChanged(false);
        // Records the view of the export result against the business entity id that the list
        // passed as ParentEntityId.
        ImportOperationLog.getInstance().createAppLog(this.getView(),
                (String) this.getView().getFormShowParameter().getCustomParam("ParentEntityId"),
                ImportOperationLog.OperationEnum.EXPORT_RESULT_VIEW.getOpNameBridge(),
                ImportOperationLog.OperationEnum.EXPORT_RESULT_VIEW.getOpDescFormatBridge());
    }

    /**
     * 生成下载url
     */
    private boolean parseDownloadUrl() {
        // A stored URL that already contains attachId is reused as is, so only the first click
        // builds it.
        Object downloadurl = this.getModel().getValue("downloadurl");
        if (downloadurl != null && downloadurl.toString().contains("attachId")) {
            return true;
        }

        String attachId = null;
    	String domainContextUrl = UrlService.getDomainContextUrl();
    	String fileService = domainContextUrl + "/attachment/download.do?";

        IAttachmentService attaSvc = ServiceFactory.getService(IAttachmentService.class);
        boolean isfilecontrol = attaSvc.checkFilePermission();
        // With file permission control on, attachId encodes the app, the business entity, the log
        // entity and the log primary key with an empty file type. Otherwise it is Base64 of
        // "<id>@<log entity name>": for id 42 the encoded text is "42@" followed by the entity
        // name.
        if(isfilecontrol) {
			String entityNum = getBizEntityId();
			String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
			String logEntityNum = this.getModel().getDataEntityType().getName();
			Object logPkId = this.getModel().getValue("id");
			String fileType = "";
        	attachId = PermissionParam.genAttacId(appId, entityNum, logEntityNum, logPkId, fileType);
        }else {
        	String arg = this.getModel().getValue("id") + "@" + this.getModel().getDataEntityType().getName();
        	try {
                attachId = Base64.getEncoder().encodeToString(arg.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                this.getView().showErrorNotification("un supported encoding.");
                return false;
            }
        	
        }

        String url = fileService + "attachId=" + attachId;
        // Written back to the model so that click reads it right after this call and later calls
        // return early.
        this.getModel().setValue("downloadurl", url);

        return true;
    }

    private void cacheFileName() {
        String url = (String) getModel().getValue("downloadurl");
        if (StringUtils.isBlank(url)) {
            return;
        }

        String fileName = "unresolved.xlsx";
        try {
            fileName = url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception exception) {

        }

        this.getPageCache().put("FILENAME", fileName);
    }

    @Override
    public void click(EventObject evt) {
        // Only the export button is handled; other registered clicks fall through.
        if ("btnexport".equals(((Control) evt.getSource()).getKey())) {
            Object isDeleted = getModel().getValue(IS_DELETED);
            // A deleted file gets a three-second tip and no download or log entry.
            if(StringUtils.equals("1", (String) isDeleted)) {
            	String msg = ResManager.loadKDString("文件已删除。", "ExportLogPlugin_0", BOS_EXPORT);
                this.getView().showTipNotification(msg,3000);
                return;
            }
        	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        	// Opened from the log menu, downloading needs the permission checked by
        	// checkDeletePermission for this form and permission item.
        	if(ImportLogDeleteFileUtil.isFromLogMenu(formShowParameter)) {
        		if(!ImportLogDeleteFileUtil.checkDeletePermission(formShowParameter.getAppId(), FORM_ID, PERM_ITEM_ID)) {
            		String msg = ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID);
            		this.getView().showErrorNotification(msg);
                    return;
            	}
        	}
        	// 解析url
        	if(!parseDownloadUrl()) {
        		return;
        	}
            String url = (String) getModel().getValue("downloadurl");
            if (StringUtils.isBlank(url)) {
                return;
            }

            // The record's creator id is compared with the current user id for the check below.
            DynamicObject userObj = (DynamicObject) getModel().getValue("creator");
            String createId = userObj.getString("id");
            String curUserId = RequestContext.get().getUserId();
            
            IAttachmentService attaSvc = ServiceFactory.getService(IAttachmentService.class);
            boolean checkFilePermission = attaSvc.checkFilePermission();
            // Outside the log menu only the creator may download; anyone else gets a message, and
            // the refusal is logged with the cached file name.
            if (!ImportLogDeleteFileUtil.isFromLogMenu(formShowParameter) && !StringUtils.equals(createId, curUserId)) {
                this.getView().showMessage("No permission!");
                this.createOperationLog(
                        new MultiLangEnumBridge("下载导出文件", "ExportLogPlugin_1", BOS_EXPORT),
                        new MultiLangEnumBridge("查看导出结果下载导出文件%s失败", "ExportLogPlugin_3", BOS_EXPORT),
                        this.getPageCache().get("FILENAME"));
                return;
            }

            String formId = this.getBizEntityId();
            // When the business form requires encryption, the download waits for the password
            // form, and closedCallBack finishes it.
            boolean needEncryptAndPlatlog = AttachmentManageUtil.needEncrypt(formId, true);
            if(needEncryptAndPlatlog) {
                this.showEncryptForm(url);
                return;
            }

            this.downloadExportFileOnLog(url, checkFilePermission, formShowParameter, null);
        }
    }

    /**
     * Appends "&a=t" to the URL, and under permission control swaps in a freshly cached attachId.
     * It then adds the encoded password when one is given, passes the URL through wrapUrl and
     * queues a client download. Only a completed path writes the success log; a failed entity
     * permission check shows a tip and returns without a log.
     */
    private void downloadExportFileOnLog(String url, boolean checkFilePermission, FormShowParameter formShowParameter, String password) {
        // 获取 url 中的 attachId 的信息，可根据这个信息中的 appId, billFormNumber, billEntryIds 等信息判断是否有查看附件权限
        String downloadUrl = url + "&a=t";
        if(checkFilePermission) {
            String attachIdOld = UrlUtil.getParam(url, "attachId");
            List<Map<String,Object>> permissionParamList = PermissionParam.getPermissionParamList(attachIdOld);
            // Only the first permission entry is re-cached, so the list parsed from attachId must
            // hold at least one entry, while the entity permission check below uses the whole
            // list.
            String attachIdNew = PermissionParam.cachePermissionParam(permissionParamList.get(0));
            boolean hasEntityPermission = FilePremissionUtil.hasEntityPermission(permissionParamList);
            if(!hasEntityPermission) {
                String permissionItem = ResManager.loadKDString("导出", "Permission_EXPT", BOS_EXPORT);
                String nopermissiontips = FilePremissionUtil.genNoPermissionTips(this.getBizEntityId(), permissionItem);
                this.getView().showErrorNotification(nopermissiontips);
                return;
            }

            // String.replace swaps every occurrence of the old attachId text in the URL for the
            // new one.
            downloadUrl = url.replace(attachIdOld,  attachIdNew) + "&a=t";
        }

        // The direct path from click passes null, so no password parameter is added there.
        if(StringUtils.isNotBlank(password)) {
            // The password is URL-encoded, so characters such as '&', '#', '+' or a space reach the
            // server as entered.
            try {
                downloadUrl = downloadUrl + "&password=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                this.getView().showErrorNotification("un supported encoding.");
                return;
            }
        }

        // wrapUrl gets the complete URL, with attachId, a=t and any password already in place.
        downloadUrl = ImportLogDeleteFileUtil.wrapUrl(formShowParameter, downloadUrl);

        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // The client receives a "download" action carrying the final URL.
        proxy.addAction("download", downloadUrl);

        
        this.createOperationLog(
                new MultiLangEnumBridge("下载导出文件", "ExportLogPlugin_1", BOS_EXPORT),
                new MultiLangEnumBridge("查看导出结果下载导出文件%s成功", "ExportLogPlugin_2", BOS_EXPORT),
                this.getPageCache().get("FILENAME"));
    }

    /**
     * The application id is resolved from the business entity's form number, the operation name is
     * keyed by BTN_EXPORT, and opDescArgs fill the %s in the description, here the cached file
     * name.
     */
    private void createOperationLog(MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(getBizEntityId()));
        appLogInfo.setBizObjID(getBizEntityId());

        appLogInfo.setOpName(BTN_EXPORT, opNameBridge);
        appLogInfo.setOpDesc(opDescBridge, opDescArgs);

        ILogService service = ServiceFactory.getService(ILogService.class);
        service.addLog(appLogInfo);
    }
    
    /**
     * A non-blank ParentEntityId custom parameter wins; otherwise the entity id of this view is
     * used.
     */
    private String getBizEntityId() {
        Object parentEntityId = this.getView().getFormShowParameter().getCustomParam("ParentEntityId");
        if (parentEntityId == null || StringUtils.isBlank(parentEntityId.toString())) {
            return this.getView().getEntityId();
        }
        return parentEntityId.toString();
    }

    /**
     * Uses the same rules as the list's usetime column: for example, 59 s gives "59" plus the
     * second label, and missing dates give "". The result is written into the model, which is why
     * afterLoadData then resets the changed flag.
     */
    private void setUseTime() {
        Date createTime = (Date) this.getModel().getValue("createtime");
        Date finishTime = (Date) this.getModel().getValue("finishtime");

        // 候选显示文字
        String secondDes = ResManager.loadKDString("秒", "ExportLogListPlugin_2", "bos-log-formplugin");
        String minuteDes = ResManager.loadKDString("分钟", "ExportLogListPlugin_1", "bos-log-formplugin");
        String hourDes = ResManager.loadKDString("小时", "ExportLogListPlugin_0", "bos-log-formplugin");
        String useTime = "" + 1 + secondDes;

        if (null != createTime && null != finishTime) {
            long between = (finishTime.getTime() - createTime.getTime()) / 1000;// 除以1000是为了转换成秒

            if (between != 0) {

                StringBuilder sb = new StringBuilder();
                long hour = between / 3600;
                long minute = between % 3600 / 60;
                long second = between % 60;
                if (hour != 0) {
                    sb.append(hour).append(hourDes);
                    sb.append(minute).append(minuteDes);
                    sb.append(second).append(secondDes);
                } else if (minute != 0) {
                    sb.append(minute).append(minuteDes);
                    sb.append(second).append(secondDes);
                } else {
                    sb.append(second).append(secondDes);
                }

                useTime = sb.toString();
            }
        } else {
            useTime = "";
        }
        this.getModel().setValue("usetime", useTime);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A null return means the password form closed without confirming, so nothing is
        // downloaded.
        if(returnData == null) {
            return;
        }

        // The map keys password and exportLogUrl come back from the form opened in
        // showEncryptForm; the permission flag is read again here because this path does not pass
        // through click.
        if("encryptExportOnLog".equals(event.getActionId())) {
            Map<String, Object> params = (Map<String, Object>)returnData;
            Object password = params.get("password");
            String exportLogUrl = (String) params.get("exportLogUrl");
            IAttachmentService attaSvc = ServiceFactory.getService(IAttachmentService.class);
            boolean checkFilePermission = attaSvc.checkFilePermission();

            this.downloadExportFileOnLog(exportLogUrl, checkFilePermission, this.getView().getFormShowParameter(), (String)password);
        }
    }

    /**
     * Opens the confirmation form modally with encryptType "1" and the URL; on close,
     * closedCallBack runs with action id "encryptExportOnLog".
     */
    private void showEncryptForm(String url) {
        FormShowParameter showParameterEncrypt = new FormShowParameter();
        showParameterEncrypt.getOpenStyle().setShowType(ShowType.Modal);
        showParameterEncrypt.setFormId("bos_file_encrypt_confirm");
        showParameterEncrypt.setCustomParam("encryptType", "1");
        showParameterEncrypt.setCustomParam("exportLogUrl", url);
        showParameterEncrypt.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "encryptExportOnLog"));
        this.getView().showForm(showParameterEncrypt);
    }
}
