/*
 * Runs the export operation for list and bill forms. invokeOperation checks that the operation
 * exists and throttles repeat clicks, then stores the export parameters and permission context in
 * the page cache. It then either asks the user to confirm or calls export directly.
 * confirmCallBack and closedCallBack pick up after the dialogs close: they recheck revoked rights
 * and permissions, then call export or showProgressForm. Those steps read their context back from
 * the page cache, not from fields. export picks the import/export template and opens the progress
 * form or a template picker. Paths that abandon the export call releaseLimitLock to free the
 * concurrency slot held under concurrentID.
 */
package kd.bos.form.operate.listop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ExportListUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.imp.ImportPluginUtils;
import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.limiter.DuplicateLimiter;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Passes its own class name to CloseCallBack and itself to ConfirmCallBackListener, so dialog
 * results come back to closedCallBack and confirmCallBack.
 */
public class ExportList extends DefaultDynamicFormOperate implements ICloseCallBack, IConfirmCallBack {
    /**
     * Page cache key for the JSON form of the operation parameter map; it is written in
     * invokeOperation and parsed again in export and showProgressForm.
     */
    private static final String EXPORTPARAMETER = "ExportParameter";
    private static final String ENTITYNUMBER = "EntityNumber";
    /**
     * Control key of the list grid whose model and selection drive list exports.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    private static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";
    private static final String BOS_EXPORT = "bos-export";
    /**
     * Page cache key for the concurrency limiter id; it is set only when invokeOperation actually
     * acquired the list export limit.
     */
    private static final String CONCURRENTID = "concurrentID";
    private static Log log = LogFactory.getLog(ExportList.class);
    /**
     * App id looked up with ServiceLookup; when it is deployed and the form has a route app id,
     * the local concurrency limit is skipped.
     */
    private static final String EXPORTAPP = "imp-exp";
    /**
     * Validates function and data permission in checkPermission() before the export continues.
     */
    private ImportPermissionService importPermissionService = new ImportPermissionService();

    /**
     * Bill views take one path and all other views are handled as list views; only invokeOperation
     * first rejects views that are neither.
     */
    private boolean isBillView(){
        if(this.getView() instanceof IBillView) return true;
        return false;
    }

    /**
     * Overrides the base setting with false; the case of no selected rows is handled inside
     * invokeOperation instead.
     */
    public boolean needSelectData() {
        return false;
    }

    /**
     * Template type used to filter templates, passed to the picker and progress form; fillparent
     * becomes true only when a subclass returns "EXPT".
     */
    protected String getTemplateType() {
        return "IMPT";
    }

    /**
     * Read from the list model and passed to the progress form; a bill view has no list control,
     * so it yields null.
     */
    protected String getAchieveKey(){
        if(!isBillView())  {
            IListView listview = (IListView) this.getView();
            BillList billList = listview.getControl(BILLLISTAP);
            return billList.getListModel().getAchiveKey();
        }else{
            return null;
        }
    }

    protected String getRouteKey() {
        if(!isBillView())  {
            IListView listview = (IListView) this.getView();
            BillList billList = listview.getControl(BILLLISTAP);
            return billList.getListModel().getRouteKey();
        }else{
            return null;
        }
    }

    /**
     * Template id 0 is sent to the progress form when no saved template matches or when exporting
     * by list.
     */
    protected long getBlankTemplateId() {
        return 0;
    }

    /**
     * Records the outcome of the permission check in result and returns 1 whatever that outcome
     * is.
     */
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
        checkPermission(result);
        return 1;
    }

    /**
     * List views check against the selected main orgs with null ids removed, falling back to org 0
     * when none remain; bill views use the inherited mainOrgId, or 0 when it is null.
     */
    private void checkPermission(OperationResult result) {
        if (this.getView() instanceof IListView) {
            List<Long> mainOrgIds = ((IListView) this.getView()).getSelectedMainOrgIds();
            mainOrgIds.removeIf(id -> id == null);
            if (mainOrgIds.isEmpty()) {
                this.doPermission(result, this.getPermissionItemId(), 0L);
            } else {
                this.doPermission(result, this.getPermissionItemId(), mainOrgIds);
            }

        } else {
            this.doPermission(result, this.getPermissionItemId(), mainOrgId != null ? mainOrgId.longValue() : 0L);
        }
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult e) {
        return super.beforeInvokeOperation(e);
    }

    /**
     * Always returns an empty OperationResult; the export itself continues in export or in the
     * dialog callbacks.
     */
    public OperationResult invokeOperation() {
        if(!isBillView() && !(this.getView() instanceof IListView)) return new OperationResult();

        Boolean opExist = checkOperationExist();
        if (!opExist){
            return new OperationResult();
        }

        // Keyed by entity id and page id, so a second click from the same page is refused while
        // the first acquisition holds.
        boolean acquired = DuplicateLimiter.acquire("EXPORT_DUPLICATE", getEntityId(), this.getView().getPageId());

        if (!acquired){
            this.getView().showTipNotification(ResManager.loadKDString("操作过于频繁，请稍后再试。", "ExportList_18", BOS_EXPORT));
            return new OperationResult();
        }

        if (isBillView()) {
            IBillView billView = (IBillView) this.getView();
            // Exporting by list needs the list grid, which a bill form does not have.
            if(isByListExport()){
                billView.showTipNotification(ResManager.loadKDString("不支持在表单界面按列表导出当前数据，请在列表界面导出。", "ExportList_9", BOS_EXPORT));
                return new OperationResult();
            }
            // Only a bill loaded from the database can be exported; unsaved changes only switch
            // the confirm text to a warning.
            boolean isFromDB =billView.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            boolean isChange = billView.getModel().getDataChanged();

            if(isFromDB) {
                // The context must be cached before showConfirm, because confirmCallBack reads
                // every value back from the page cache.
                this.saveCacheForPermission(billView.getPageCache());
                billView.getPageCache().put(EXPORTPARAMETER, SerializationUtils.toJsonString(this.getParameter()));
                billView.getPageCache().put(ENTITYNUMBER, getEntityId());
                billView.getPageCache().put("CurFormIdImport", billView.getFormShowParameter().getFormId());
                // A bill form exports just its current bill, hence the count of 1.
                String description = getExportConfirmMsg(1, isChange);
                billView.showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
            }else{
                billView.showTipNotification(ResManager.loadKDString("请保存后再导出。", "ExportList_8", BOS_EXPORT));
            }
            return new OperationResult();
        } else {
            String concurrentID = null;
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            // The shared limit is taken only when the form has no route app id or the export app
            // is not deployed; otherwise concurrentID stays null and there is nothing to release.
            if (!StringUtils.isNotBlank(routeAppId) || !ServiceLookup.hasDeployedAppId(EXPORTAPP)) {
                ConcurrencyLimiter acquire = null;
                try {
                    acquire = ConcurrencyLimiter.acquire("EXPORT_LIMIT", "exportListTask");
                } catch (AcquireFailedException e) {
                    this.getView().showTipNotification(ResManager.loadKDString("为了保障您的业务顺利，系统对导出操作进行了限流。当前导出操作次数已达上限，请等候其他用户导出操作完成后再操作。", "ExportList_17", BOS_EXPORT));
                    return new OperationResult();
                }
                concurrentID = acquire.getConcurrentID();
            }

            IListView listview = (IListView) this.getView();
            BillList billList = listview.getControl(BILLLISTAP);
            // The number of selected primary keys decides between confirming an export of all data
            // and exporting the selection at once.
            int selectRows = billList.getSelectedRows().getPrimaryKeyValues().length;
            listview.getPageCache().put(EXPORTPARAMETER, SerializationUtils.toJsonString(this.getParameter()));
            listview.getPageCache().put(ENTITYNUMBER, getEntityId());
            listview.getPageCache().put("CurFormIdImport", listview.getBillFormId());
            if (StringUtils.isNotEmpty(concurrentID)) {
                listview.getPageCache().put(CONCURRENTID, concurrentID);
            }
            // With nothing selected, the total bill count decides whether to offer exporting
            // everything or just show a tip.
            if (selectRows == 0) {
                int billCount = ExportListUtil.getBillDataCount(billList, this.getView().getPageCache(), this.getEntityId());

                // Offering to export all rows requires the list option to allow it and at least
                // one bill in the list.
                if (isDefaultExportListAll() && billCount > 0) {
                    saveCacheForPermission(listview.getPageCache());
                    Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
                    String maxExportDataSize = customParameterFromCache.get("EXPORT_MAX_EXPORT_DATA_SIZE");
                    // A missing or non-numeric custom parameter falls back to 1,000,000 rows when
                    // the license mode type is 2 or 4, and to 10,000,000 otherwise; a value of
                    // "500" is used as 500.
                    if (!StringUtils.isNumeric(maxExportDataSize)) {
                        int modeType = LicenseServiceHelper.getModeType();
                        if (modeType == 2 || modeType == 4) {
                            maxExportDataSize = String.valueOf(1000000);
                        } else {
                            maxExportDataSize = String.valueOf(10000000);
                        }
                    }

                    Integer maxExportDataSizeInt = Integer.valueOf(maxExportDataSize);

                    String showMsg = getExportConfirmMsg(billCount, false);
                    // The limit is compared with the data line count, not the bill count; with a
                    // limit of 1,000,000 and 1,200,000 lines, the normal confirm text is replaced
                    // by a warning that not all rows can be exported.
                    int billDataLineCount = ExportListUtil.getBillDataLineCount(billList, this.getView().getPageCache(), this.getEntityId());
                    if (billDataLineCount > maxExportDataSizeInt) {
                        showMsg = String.format(
                                ResManager.loadKDString("公共设置->参数配置->系统参数->自定义参数中EXPORT_MAX_EXPORT_DATA_SIZE限制导出行数为%1$s，当前列表存在%2$s行数据，将无法全部导出，确定是否导出？", "ExportList_13", BOS_EXPORT),
                                maxExportDataSizeInt, billDataLineCount);
                    }

                    this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
                    return new OperationResult();
                } else {
                    // Either tip ends the flow, so the concurrency slot taken above is released
                    // here.
                    if (billCount > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExportList_12", BOS_EXPORT));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "ExportList_0", BOS_EXPORT));
                    }
                    this.releaseLimitLock();
                }
            }else {
                // Selected rows are exported without a confirmation dialog.
                saveCacheForPermission(listview.getPageCache());
                export();
            }
            return new OperationResult();
        }
    }

    /**
     * Only a real Boolean true counts; a missing value or false means a normal export.
     */
    private boolean isByListExport() {
        return Boolean.TRUE.equals(getParameter().get("byList"));
    }

    /**
     * Scans the entity's operation metadata for an entry of the same type. A by-list request needs
     * an entry whose parameter has byList true; otherwise the entry must have no parameter at all.
     * A null operation type passes with only a warning, and a failed match shows an error and
     * returns false.
     */
    private Boolean checkOperationExist(){
        String operateType = this.getType();
        if (operateType == null) {
            log.warn("OpExistChecker.check opType is null " );
            return Boolean.TRUE;
        }

        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        List<String> opMetaList = metaService.loadEntityAllOperationMeta(this.getEntityId());
        if(MapUtils.isNotEmpty(this.getParameter()) && this.getParameter().get("byList") != null && (Boolean)this.getParameter().get("byList")){
            for (String opMetaString : opMetaList) {
                Map<String, Object> op = SerializationUtils.fromJsonString(opMetaString, Map.class);
                if (operateType.equals(op.get("type")) && op.get("parameter") instanceof Map && ((Map) op.get("parameter")).get("byList") instanceof Boolean
                        && (Boolean) ((Map) op.get("parameter")).get("byList")) {
                    return Boolean.TRUE;
                }
            }
        }else{
            for (String opMetaString : opMetaList) {
                Map<String, Object> op = SerializationUtils.fromJsonString(opMetaString, Map.class);
                if (operateType.equals(op.get("type")) && op.get("parameter") == null) {
                    return Boolean.TRUE;
                }
            }
        }
        String errorTips = String.format(ResManager.loadKDString("实体%1$s上没有没有该操作", "ExportList_16", BOS_EXPORT), this.getEntityId());
        this.getView().showErrorNotification(errorTips);

        return Boolean.FALSE;
    }

    /**
     * Builds the confirm text. For example, 3 bills on a list give "3", the unit and the entity
     * display name. Basedata entities get the item unit and other entities the sheet unit. A
     * changed bill on a bill form returns the unsaved-changes text instead.
     */
    private String getExportConfirmMsg(int billNum, boolean isChanged) {
        String displayName = ResManager.loadKDString("单据", "ExportList_6", BOS_EXPORT);
        EntityType entityType = null;

        if (isBillView()) {
            IBillView billView = (IBillView) this.getView();
            entityType = billView.getModel().getDataEntityType();
            displayName = entityType.getDisplayName().toString();
            if(isChanged){
                return String.format(ResManager.loadKDString("当前%s修改后未保存，确定是否导出？", "ExportList_7", BOS_EXPORT), displayName);
            }
        }else if(this.getView() instanceof IListView){
            IListView listview = (IListView) this.getView();
            entityType = listview.getListModel().getDataEntityType();
            displayName = entityType.getDisplayName().toString();
        }

        // When the view is neither bill nor list, entityType stays null, so the sheet unit and the
        // default display name are used.
        String unit = entityType instanceof BasedataEntityType ? ResManager.loadKDString("条", "ExportList_10", BOS_EXPORT) : ResManager.loadKDString("张", "ExportList_11", BOS_EXPORT);

        String message = ResManager.loadKDString("当前操作将导出%1$s%2$s%3$s，确定是否导出？", "ExportList_3", BOS_EXPORT);
        return String.format(message, billNum, unit, displayName);
    }



    /**
     * Copies the context that checkPermission(), showSelectTemplate and export need later into the
     * page cache. On a list, BillTypeId is the list's bill type id; on a bill form it is the
     * entity id. The list caption comes from the form config, and the bill caption from the show
     * parameter or its form config.
     */
    private void saveCacheForPermission(IPageCache pageCache) {
        String entityId = null;
        String listName = null;
        String curFormId = null;
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (view instanceof IListView) {
            IListView listview = (IListView) this.getView();
            FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
            entityId = config.getEntityTypeId();
            curFormId = listview.getBillFormId();
            listName = config.getCaption().toString();
            pageCache.put("BillTypeId", "" + ((ListShowParameter) formShowParameter).getBillTypeId());
        } else if (isBillView()) {
            entityId = view.getEntityId();
            curFormId = view.getFormShowParameter().getFormId();
            String caption = formShowParameter.getCaption();
            if (StringUtils.isNotBlank(caption)) {
                listName = caption;
            } else {
                listName = formShowParameter.getFormConfig() != null ? formShowParameter.getFormConfig().getCaption().toString() : "";
            }
            pageCache.put("BillTypeId", "" + this.getView().getEntityId());
        }
        pageCache.put("ServiceAppId", formShowParameter.getServiceAppId());
        pageCache.put("CheckRightAppId", formShowParameter.getCheckRightAppId());
        pageCache.put("BillFormId", entityId);
        pageCache.put("CurFormIdImport", curFormId);
        pageCache.put("ListName", listName);
        pageCache.put("OperateKey", getOperateKey());
        pageCache.put("PermissionItemId", getPermissionItemId());
        pageCache.put("RealPermissionEntityId", getRealPermissionEntityId());
        List<Long> mainOrgIds = null;
        if (view instanceof IListView) {
            mainOrgIds = ((IListView) this.getView()).getSelectedMainOrgIds();
        } else if (this.mainOrgId != null) {
            mainOrgIds = new ArrayList<>();
            mainOrgIds.add(this.mainOrgId);
        }
        // Org ids are stored as a JSON array, such as [100,200], only when at least one exists;
        // checkPermission() then parses an absent value as an empty list.
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            pageCache.put("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }
        pageCache.put("OperateName", this.getOperateName().toString());
    }

    /**
     * Handles both the template picker and the encryption dialog. A null view or null return data
     * means nothing more will happen, so the concurrency slot is released.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getView() == null){
            releaseLimitLock();
            return;
        }
        // Rebinds this operation to the view from the event, so the page cache reads below use the
        // right page.
        setView(event.getView());
        if (event.getReturnData() == null) {
            this.releaseLimitLock();
            return;
        }

        // Rights may have been revoked while the picker was open, so both revocation flags and the
        // cached permission context are checked again.
        if ("selectexporttemplate".equals(event.getActionId())) {
            try {
                handleCancelDataRight();
                handleCancelRight();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                releaseLimitLock();
                return;
            }
            if (!checkPermission()) {
                releaseLimitLock();
                return;
            }

        }

        // The encryption dialog returns a map with the password and an optional template id;
        // passing false for showEncrypt keeps the dialog from opening a second time.
        if ("encryptexportfile".equals(event.getActionId()) && event.getReturnData() instanceof Map) {
            Map<String, Object> params = (Map<String, Object>) event.getReturnData();
            String password = params.get("password").toString();
            Long templateId = (Long) params.get("templateId");
            String entityNumber = this.getView().getPageCache().get(ENTITYNUMBER);
            if (templateId == null) {
                templateId = 0L;
            }
            showProgressForm(entityNumber, templateId, password, false);
            return;
        }

        // Any other result is taken as an array whose first element is the chosen template id.
        Object[] templates = (Object[]) event.getReturnData();
        String entitynumber = this.getView().getPageCache().get(ENTITYNUMBER);
        this.showProgressForm(entitynumber, (Long) templates[0]);
    }

    /**
     * A missing user option is replaced by a fresh default ListUserOption before its flag is read.
     */
    private boolean isDefaultExportListAll() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            ListUserOption listOption = listShowParameter.getListUserOption();
            if (listOption == null) {
                listOption = new ListUserOption();
            }

            return listOption.isDefaultExportListAll();
        } else {
            return false;
        }
    }

    /**
     * Opens the modal template picker with the cached permission context. Its close callback comes
     * back to closedCallBack as "selectexporttemplate".
     */
    private void showSelectTemplate(QFilter customFilter, QFilter applyLayoutFilter) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_selectexporttemplate");
        showParameter.setCustomParam("TemplateType", this.getTemplateType());
        if(!isBillView()) {
            showParameter.setCustomParam("BillTypeId", ((ListShowParameter) this.getView().getFormShowParameter()).getBillTypeId());
        }else{
            showParameter.setCustomParam("BillTypeId", ((BillShowParameter) this.getView().getFormShowParameter()).getBillTypeId());
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "selectexporttemplate");
        showParameter.setCloseCallBack(closeCallBack);
        IFormView view = this.getView();
        showParameter.setCustomParam("ServiceAppId", view.getPageCache().get("ServiceAppId"));
        showParameter.setCustomParam("CheckRightAppId", view.getPageCache().get("CheckRightAppId"));
        showParameter.setCustomParam("BillFormId", view.getPageCache().get("BillFormId"));
        showParameter.setCustomParam("ListName", view.getPageCache().get("ListName"));
        showParameter.setCustomParam("OperateKey", view.getPageCache().get("OperateKey"));
        showParameter.setCustomParam("PermissionItemId", view.getPageCache().get("PermissionItemId"));
        showParameter.setCustomParam("RealPermissionEntityId", view.getPageCache().get("RealPermissionEntityId"));
        showParameter.setCustomParam("MainOrgIds", view.getPageCache().get("MainOrgIds"));
        showParameter.setCustomParam("OperateName", view.getPageCache().get("OperateName"));
        // The plugin filter is ANDed into applyLayoutFilter itself, so the picker lists the same
        // templates the query in export counted.
        if (customFilter != null) {
            applyLayoutFilter.and(customFilter);
        }
        showParameter.setCustomParam("TemplateListAddFilter", applyLayoutFilter.toSerializedString());
        this.getView().showForm(showParameter);
    }

    /**
     * Shorthand that allows the encryption prompt and sends no password.
     */
    private void showProgressForm(String entitynumber, long templateId) {
        this.showProgressForm(entitynumber, templateId, null, true);
    }

    private void showProgressForm(String entitynumber, long templateId, String password, boolean showEncrypt) {
        // When files must be encrypted, the password dialog is shown first and the slot is
        // released now; the progress form opened from closedCallBack still gets the concurrentID
        // that stays in the page cache.
        if (AttachmentManageUtil.needEncrypt(this.getView(), true) && showEncrypt) {
            this.showEncryptConfirm(templateId);
            releaseLimitLock();
            return;
        }else{
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_exportdataprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The parameter map comes from the cache written in invokeOperation, so byList is
            // passed on as the string "true", "false" or "null".
            Map<String, Object> parameter = SerializationUtils.fromJsonString(this.getView().getPageCache().get(EXPORTPARAMETER), Map.class);
            Map<String, Object> customParams = showParameter.getCustomParams();
            customParams.put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
            customParams.put("entitynumber", entitynumber);
            // The form caption is used when it is not blank; otherwise the caption from the form
            // config is used.
            customParams.put("entityname", StringUtils.isBlank(this.getView().getFormShowParameter().getCaption()) ? this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : this.getView().getFormShowParameter().getCaption());
            customParams.put("templateId", String.valueOf(templateId));
            customParams.put("fillparent", String.valueOf("EXPT".equals(this.getTemplateType())));
            customParams.put("byList", String.valueOf(parameter.get("byList")));
            customParams.put("billViewExport", isBillView());
            customParams.put("EXPORT_LIST_TYPE", getTemplateType());
            customParams.put("achieveKey", this.getAchieveKey());
            customParams.put("routeKey", this.getRouteKey());
            // With byList present the attachment flag is false; otherwise it depends on the
            // entity's attachment export setting and a permission lookup.
            customParams.put("hasDownloadAttachmentPerm", this.checkAttDownloadPermission(parameter.get("byList")));
            customParams.put("password", password);
            customParams.put("PermissionItemId", this.getView().getPageCache().get("PermissionItemId"));
            // The limiter id is forwarded only when one was acquired, so the progress form can
            // release it.
            if (StringUtils.isNotEmpty(this.getView().getPageCache().get(CONCURRENTID))) {
                customParams.put(CONCURRENTID, this.getView().getPageCache().get(CONCURRENTID));
            }
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Any answer other than Yes abandons the export and frees the slot. A Yes passes the
     * revocation checks and checkPermission() before export runs.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            this.releaseLimitLock();
            return;
        }

        try {
            this.handleCancelDataRight();
            this.handleCancelRight();
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            releaseLimitLock();
            return;
        }

        if (!this.checkPermission()) {
            this.releaseLimitLock();
        } else {
            this.export();
        }

    }

    /**
     * Releases the id only when one is cached; the id stays in the cache afterwards, so a later
     * call releases the same id again.
     */
    private void releaseLimitLock() {
        if (StringUtils.isNotEmpty(this.getView().getPageCache().get(CONCURRENTID))) {
            ConcurrencyLimiter.release(this.getView().getPageCache().get(CONCURRENTID));
        }

    }

    /**
     * The template id is passed along so that closedCallBack can hand it to the progress form
     * after the password is entered.
     */
    private void showEncryptConfirm(Long templateId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_file_encrypt_confirm");
        showParameter.setCustomParam("encryptType","1");
        if (null != templateId) {
            showParameter.setCustomParam("templateId", templateId);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "encryptexportfile"));
        this.getView().showForm(showParameter);
    }

    /**
     * Any non-null byList, including false, yields false. If the entity is not set up for
     * attachment export, the result is true. Otherwise the user must hold the hard-coded
     * permission item; if not, a tip says only data will be exported and the result is false.
     */
    private boolean checkAttDownloadPermission(Object byList) {
        if (null != byList) {
            return false;
        } else {
            IExportService exportService = ServiceFactory.getService(IExportService.class);
            Optional<Map<String, String>> settingOfExportAtt = exportService.getSettingOfExportAtt(this.getEntityId());
            boolean isExportAtt = settingOfExportAtt.map((item) -> {
                return Boolean.valueOf(item.get("forattexport"));
            }).orElse(Boolean.FALSE);
            if (!isExportAtt) {
                return true;
            } else {
                Set<String> permSet = new HashSet();
                permSet.add("2NJ5XVVCMBCL");
                // The entity number is read from the page cache under the key written by
                // invokeOperation.
                Map<String, Boolean> permMap = PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(), this.getView().getPageCache().get("EntityNumber"), permSet);
                if (permMap.get("2NJ5XVVCMBCL") != null && permMap.get("2NJ5XVVCMBCL")) {
                    return true;
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有%1$s的“下载文件”操作的功能权限。此操作将只导出数据，并不会同时导出附件压缩包。", "ExportList_14", BOS_EXPORT),
                            StringUtils.isBlank(this.getView().getFormShowParameter().getCaption()) ? this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : this.getView().getFormShowParameter().getCaption()));
                    return false;
                }
            }

        }
    }

    /**
     * Rebuilds the permission request from the values saved by saveCacheForPermission. On failure,
     * doFailCheckRight reports the result on the view and the caller releases the slot.
     */
    private boolean checkPermission() {
        OperationResult result = new OperationResult();
        IFormView view = this.getView();
        String orgIdsStr = view.getPageCache().get("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = (new ImportPermissionParam.Buidler()).setBizAppId(view.getPageCache().get("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList(0)).setRealEntityId(view.getPageCache().get("RealPermissionEntityId")).setCurrentEntityId(view.getPageCache().get("BillFormId")).setOperateName(view.getPageCache().get("OperateName")).setPermissionItemId(view.getPageCache().get("PermissionItemId")).setResult(result);
        if (!this.importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
            this.importPermissionService.doFailCheckRight(this.getView(), result);
            return false;
        } else {
            return true;
        }
    }

    /**
     * A non-zero cancel-right flag means function rights changed after the page opened; the
     * exception is caught by both callbacks and shown as an error.
     */
    private void handleCancelRight() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCancelRight() == 0) {
            return;
        }

        FormConfig config = formShowParameter.getFormConfig();
        String formName = config.getCaption().toString();

        throw new KDBizException(String.format(ResManager.loadKDString("对不起，您的\"%1$s\"功能权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_1", BOS_EXPORT), formName));
    }

    /**
     * Throws when data rights were revoked after the page opened; callers run this before
     * handleCancelRight.
     */
    private void handleCancelDataRight() {
        if (!this.getView().getFormShowParameter().isCancelDataRight()) {
            return;
        }

        throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_2", BOS_EXPORT));
    }

    /**
     * Picks the template for the export. Exporting by list skips template lookup and uses the
     * blank template id.
     */
    private void export() {
        String entityNumber = this.getView().getPageCache().get(ENTITYNUMBER);
        String curFormId = this.getView().getPageCache().get("CurFormIdImport");
        Map<String, Object> parameter = SerializationUtils.fromJsonString(this.getView().getPageCache().get(EXPORTPARAMETER), Map.class);
        if (Boolean.TRUE.equals(parameter.get("byList"))) {
            this.showProgressForm(entityNumber, this.getBlankTemplateId(), null, true);
            return;
        }
        Long userId = Long.parseLong(RequestContext.getOrCreate().getUserId());
        // A template is visible when its apply scope is "0", when the user created it, or when the
        // scope is "1" and the user is in its user list.
        QFilter validScope = (new QFilter("applyscope", "=", "0"))
                .or("creator", "=", userId)
                .or((new QFilter("applyscope", "=", "1")).and("users.fbasedataid.id", "in", userId));
        List<QFilter> filters = new ArrayList(4);
        filters.add(new QFilter("bizobject.number", "=", entityNumber));
        // Keeps enabled templates of this operation's type, plus templates with no type.
        filters.
                add((new QFilter("templatetype", "=", this.getTemplateType())).and((new QFilter("enable", "=", "1")))
                        .or((new QFilter("templatetype", "is null", null))));
        filters.add(validScope);
        String appId = this.getView().getPageCache().get("CheckRightAppId");
        QFilter dataRule = DataRulePermissionUtil.getDataRule(RequestContext.get().getCurrUserId(), appId, "bos_importtemplate");
        if (dataRule != null) {
            filters.add(dataRule);
        }

        // Templates bound to the current form id or to no layout at all both apply.
        QFilter applyLayoutFilter = (new QFilter("applylayout", "=", curFormId)).or("applylayout", "=", "");
        filters.add(applyLayoutFilter);
        QFilter customFilter = ImportPluginUtils.fireGetTemplateCustomFilter(new TemplateFilterArgs(entityNumber, curFormId), entityNumber);
        if (customFilter != null) {
            filters.add(customFilter);
        }

        // At most 2 keys are fetched, which is enough to tell none, one and many apart. None uses
        // the blank template, one opens the progress form with it, and several open the picker.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters.toArray(new QFilter[0]), "", 2);
        if (pkIds.isEmpty()) {
            this.showProgressForm(entityNumber, this.getBlankTemplateId(), null, true);
        } else if (pkIds.size() == 1) {
            this.showProgressForm(entityNumber, (Long) pkIds.get(0));
        } else {
            this.showSelectTemplate(customFilter, applyLayoutFilter);
        }
    }

    /**
     * Writes its own success entry through ILogService and marks the result so the default log
     * write is skipped; this happens only when logging is enabled.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        if(this.isLogEnable()) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            opResult.setCancelWriteLog(true);
            String msg = String.format(ResManager.loadKDString("点击“%s”按钮执行成功。", "ExportList_15", BOS_EXPORT), this.getOperateName().getLocaleValue());
            AppLogInfo logInfo = this.buildLogInfo(msg, this.mainOrgId);
            OpLogAppInfo opLogAppInfo = ImportOperationLog.getInstance().reBuildAppInfo(this.getOperateKey(), this.getOperateName(), logInfo);
            logService.addLog(opLogAppInfo);
        }
        super.afterInvokeOperation(opResult);
    }
}
