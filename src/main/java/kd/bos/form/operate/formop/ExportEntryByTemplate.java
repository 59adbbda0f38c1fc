/*
 * Exports the entry rows of the open bill through an entry import/export template. invokeOperation
 * rejects list views and bills without an entry, then copies the form's launch parameters into the
 * page cache and queries templates bound to this bill. Depending on how many enabled templates it
 * finds, it offers to create one, reports an error, opens the export form directly or opens a
 * selection dialog. Once those dialogs close, closedCallBack and confirmCallBack continue the
 * flow. Every child form gets its custom parameters through setCustomParam, which reads the page
 * cache, so setCustomParamToPageCache must run before any of them is opened.
 */
package kd.bos.form.operate.formop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.permission.datarule.DataRulePermissionUtil;

/**
 * 模版导出
 */
public class ExportEntryByTemplate extends DefaultDynamicFormOperate implements ICloseCallBack, IConfirmCallBack {
    /**
     * Page-cache key and custom-parameter name for the page id of the bill that started the
     * export.
     */
    private static final String TOPPAGEID = "topPageId";
    /**
     * 多语言
     */
    public static final String BOS_EXPORT = "bos-export";
    /**
     * 单据体导出
     */
    public static final String BOS_EXPORTINGENTRY_TPL = "bos_exportingentry_tpl";
    /**
     * 单据体导入导出模版
     */
    public static final String BOS_IMPORTENTRY_TEMPLATE = "bos_importentry_template";

    /**
     * Form id of the modal dialog opened when more than one enabled template matches.
     */
    public static final String BOS_DOWNLOADENTRYTEMPLATE = "bos_downloadentrytemplate";
    /**
     * 选择导出模板的callbackId
     */
    public static final String SELECTEXPORTENTRYTEMPLATE = "selectexportentrytemplate";
    /**
     * 可配置参数
     */
    public static final String SERVICE_APP_ID = "ServiceAppId";
    /**
     * This and the following key constants serve both as page-cache keys and as custom-parameter
     * names on child forms.
     */
    public static final String CHECK_RIGHT_APP_ID = "CheckRightAppId";
    public static final String BILL_FORM_ID = "BillFormId";
    // 操作标识
    public static final String OPERATE_KEY = "OperateKey";
    // 指定权限控制项标识
    public static final String PERMISSION_ITEM_ID = "PermissionItemId";
    // 指定实体标识
    public static final String REAL_PERMISSION_ENTITY_ID = "RealPermissionEntityId";
    /** 操作名称 */
    public static final String OPERATE_NAME = "OperateName";
    /**
     * 模板ID
     */
    public static final String TEMPLATE_ID = "templateId";

    /**
     * Callback id that routes the "create a template?" answer into confirmCallBack.
     */
    public static final String EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK = "ExportEntryTemplateConfirmCallBack";

    /**
     * Action id on the close callback of the new-template form.
     */
    private static final String BTN_NEWTEMPLATE = "newtemplate";

    /**
     * Passed as the string "true" to the selection dialog.
     */
    public static final String IS_FOR_EXPORT_ENTRY = "isForExportEntry";
    /** 加密 */
    public static final String ENCRYPT_EXPORT_ENTRY_FILE = "encrypt_export_entry_file";

    /**
     * 重写权限校验方法，仅在单据视图下校验权限。
     */
    @Override
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult opResult) {
        // The check runs only in bill views; a null mainOrgId is passed as 0. The method returns 1
        // in every case, and any permission outcome goes through doPermission into opResult.
        if (getView() instanceof IBillView) {
            doPermission(opResult, getPermissionItemId(), null == mainOrgId ? 0L : mainOrgId.longValue());
        }
        return 1;
    }

    @Override
    public boolean needSelectData() {
        // The export works from the open bill and its templates, so the operation does not ask for
        // selected data.
        return false;
    }

    /**
     * 重写操作执行逻辑，根据导出模版配置情况进行弹出页面。
     */
    @Override
    public OperationResult invokeOperation() {
        // 判断当前视图是否是单据视图
        if (!(getView() instanceof IBillView)) {
            // Each early exit returns an empty OperationResult after showing its message.
            getView().showErrorNotification(ResManager.loadKDString("列表不支持该操作。", "ExportEntryByTemplate_1", BOS_EXPORT));
            return new OperationResult();
        }
        // 判断是否有单据体
        Map<String, EntityType> allEntities = getView().getModel().getDataEntityType().getAllEntities();
        // Any entity of type EntryType counts as a bill entry; with none, entry export makes no
        // sense.
        Optional<EntityType> anyEntry = allEntities.values().stream().filter(i -> i instanceof EntryType).findAny();
        if (!anyEntry.isPresent()) {
            getView().showErrorNotification(ResManager.loadKDString("当前单据不存在单据体，不支持单据体导出。", "ExportEntryByTemplate_0", BOS_EXPORT));
            return new OperationResult();
        }
        IFormView view = getView();

        // 当前页面单据标识
        String billFormId = view.getEntityId();
        // 将自定义参数切换至pageCache中
        setCustomParamToPageCache();
        // 数据过滤
        List<QFilter> filters = new ArrayList<>(4);
        // 筛选指定单据模板
        filters.add(new QFilter("bizobject.number", "=", billFormId));

        // The data rule uses the current user and the form's check-right app id. A null rule means
        // only the bill filter applies.
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        Long userId = RequestContext.get().getCurrUserId();
        // 校验数据权限
        QFilter dataRule = DataRulePermissionUtil.getDataRule(userId, appId, BOS_IMPORTENTRY_TEMPLATE);
        if (dataRule != null) {
            filters.add(dataRule);
        }
        // 根据查询条件，进行查询筛选
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", BOS_IMPORTENTRY_TEMPLATE,
                filters.toArray(new QFilter[0]), "", 2);
        // 不存在模版，则进行提示
        if (pkIds.isEmpty()) {
            // 提示是否新增模版
            getView().showConfirm(ResManager.loadKDString("无可用的单据体导入模板，是否前往新增单据体导入模板？", "ExportEntryTemplate_1", BOS_EXPORT),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK, this));
            // The method returns at once. If the user agrees, confirmCallBack later opens the
            // new-template form.
            return new OperationResult();
        }
        /**
         * 筛选已启用的模板
         */
        {
            // The same filter list is reused with enable = "1" added. This separates two cases: no
            // template at all (offer to create one) and templates that are all disabled (error
            // only). The last query argument is 2, and the code only needs to tell none, one and
            // several apart.
            filters.add(new QFilter("enable", "=", "1"));
            // 根据查询条件，进行查询筛选
            pkIds = QueryServiceHelper.queryPrimaryKeys("export", BOS_IMPORTENTRY_TEMPLATE,
                    filters.toArray(new QFilter[0]), "", 2);
            // 不存在模版，则进行提示
            if (pkIds.isEmpty()) {
                // 提示启用或新增模版
                getView().showErrorNotification(ResManager.loadKDString("无可用的单据体导入模板，请启用已有或新增可用的单据体导入模板。", "ExportEntryTemplate_0", BOS_EXPORT));
                return new OperationResult();
            }
        }
        // 只有一个模板时直接导出，否则打开模板选择界面
        if (pkIds.size() == 1) {
            // With a single template the export starts directly. showEncrypt is true, so the
            // encryption dialog may be shown first.
            showExportProgressForm((Long) pkIds.get(0), true,null);
        } else {
            showSelectTemplate();
        }
        return new OperationResult();
    }

    /**
     * Saves the launch values in the page cache so they are still available after a dialog closes.
     * For example, closedCallBack calls showExportProgressForm, which calls createShowParameter
     * and then setCustomParam, which reads these keys back.
     */
    private void setCustomParamToPageCache() {
        IPageCache pageCache = getView().getPageCache();
        IFormView view = getView();
        // 应用标识，调用校验permission接口传入的应用标识
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 当前页面单据标识
        String billFormId = view.getEntityId();
        // 当前页面的pageId
        String topPageId = view.getPageId();
        pageCache.put(SERVICE_APP_ID, formShowParameter.getServiceAppId());
        pageCache.put(CHECK_RIGHT_APP_ID, formShowParameter.getCheckRightAppId());
        pageCache.put(PERMISSION_ITEM_ID, getPermissionItemId());
        pageCache.put(REAL_PERMISSION_ENTITY_ID, getRealPermissionEntityId());
        pageCache.put(OPERATE_KEY, this.getOperateKey());
        pageCache.put(OPERATE_NAME, this.getOperateName().getLocaleValue());
        pageCache.put(TOPPAGEID, topPageId);
        pageCache.put(BILL_FORM_ID, billFormId);
    }

    private void showSelectTemplate() {
        // 打开单据体导出选择模板界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_DOWNLOADENTRYTEMPLATE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback names this class and SELECTEXPORTENTRYTEMPLATE. closedCallBack
        // receives the chosen template's primary key as an Object[].
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), SELECTEXPORTENTRYTEMPLATE);
        showParameter.setCloseCallBack(closeCallBack);
        // 设置自定义信息
        setCustomParam(showParameter);

        showParameter.setCustomParam(IS_FOR_EXPORT_ENTRY, "true");
        this.getView().showForm(showParameter);
    }

    /**
     * Copies the cached keys onto a child form. A non-null mainOrgId is wrapped in a one-element
     * list and sent as a JSON array; for example, 100 becomes "[100]". A null mainOrgId leaves
     * MainOrgIds unset.
     */
    private void setCustomParam(FormShowParameter showParameter) {
        IPageCache pageCache = getView().getPageCache();
        showParameter.setCustomParam(SERVICE_APP_ID, pageCache.get(SERVICE_APP_ID));
        showParameter.setCustomParam(CHECK_RIGHT_APP_ID, pageCache.get(CHECK_RIGHT_APP_ID));
        showParameter.setCustomParam(PERMISSION_ITEM_ID, pageCache.get(PERMISSION_ITEM_ID));
        showParameter.setCustomParam(REAL_PERMISSION_ENTITY_ID, pageCache.get(REAL_PERMISSION_ENTITY_ID));
        List<Long> mainOrgIds = null;
        if (mainOrgId != null) {
            mainOrgIds = new ArrayList<>();
            mainOrgIds.add(mainOrgId);
        }
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }
        showParameter.setCustomParam(OPERATE_KEY, pageCache.get(OPERATE_KEY));
        showParameter.setCustomParam(OPERATE_NAME, pageCache.get(OPERATE_NAME));
        showParameter.setCustomParam(TOPPAGEID, pageCache.get(TOPPAGEID));
        showParameter.setCustomParam(BILL_FORM_ID, pageCache.get(BILL_FORM_ID));
    }

    /**
     * Convenience overload: the encryption dialog is allowed and no password is passed.
     */
    private void showExportProgressForm(Long templateId) {
        showExportProgressForm(templateId, true,null);
    }

    private void showExportProgressForm(Long templateId, boolean showEncrypt,String password) {
        // When encryption is required and showEncrypt is true, the encryption dialog opens
        // instead. Its callback calls back in with showEncrypt false and the password, so the
        // dialog is not shown a second time.
        if (AttachmentManageUtil.needEncrypt(getView(), true) && showEncrypt) {
            showEncryptConfirm(templateId);
            return;
        }
        // 打开导出界面
        FormShowParameter showParameter = createShowParameter();
        showParameter.setCustomParam(TEMPLATE_ID, templateId);
        // 加密导出文件的密码
        showParameter.setCustomParam("password", password);
        getView().showForm(showParameter);
    }

    /**
     * Protected so that subclasses can change the export form setup. Operation parameters from
     * getParameter are copied first, and the cached keys are set afterwards.
     */
    protected FormShowParameter createShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BOS_EXPORTINGENTRY_TPL);
        Map<String, Object> parameter = getParameter();
        if (parameter != null && !parameter.isEmpty()) {
            showParameter.setCustomParams(parameter);
        }
        IFormView view = getView();
        view.getFormShowParameter();
        setCustomParam(showParameter);
        // 模态显示
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Without a view there is nothing to update. Otherwise setView rebinds this operation to
        // the callback's view, so getView and its page cache refer to that page.
        if (e.getView() == null) {
            return;
        }
        this.setView(e.getView());
        // A null return value means the dialog was closed without a result, and nothing happens.
        if (e.getReturnData() == null) {
            return;
        }
        // 选择导出模板的回调
        if (SELECTEXPORTENTRYTEMPLATE.equals(e.getActionId())) {
            try {
                handleCancelDataRight();
                handleCancelRight();
            } catch (KDBizException ex) {
                getView().showErrorNotification(ex.getMessage());
                return;
            }
        }

        // 数据加密响应
        if (ENCRYPT_EXPORT_ENTRY_FILE.equals(e.getActionId())) {
            // The encryption dialog returns a Map holding the password and the template id echoed
            // back from showEncryptConfirm. A missing template id falls back to 0.
            if (e.getReturnData() instanceof Map) {
                // 打开导出界面，传递密码
                Map<String, Object> params = (Map<String, Object>) e.getReturnData();

                String password = params.get("password").toString();
                Long templateId = (Long) params.get(TEMPLATE_ID);
                if (templateId == null) templateId = 0L;
                showExportProgressForm(templateId, false, password);
                return;
            }
        }
        // Reached for the selection dialog and for an encryption result that is not a Map. The
        // first element of the returned array is taken as the template id.
        Object[] pk = (Object[]) e.getReturnData();
        // 打开导出界面，传入所选模板
        showExportProgressForm((Long) pk[0]);
    }

    private void handleCancelDataRight() {
        // 判断是否操作过程中，取消数据权限
        FormShowParameter showParameter = getView().getFormShowParameter();
        // isCancelDataRight marks that data permissions changed during the operation.
        if (!showParameter.isCancelDataRight()) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_2", BOS_EXPORT));
    }

    private void handleCancelRight() {
        // 判断是否操作过程中，取消了功能权限
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A non-zero getCancelRight means function rights changed. The form caption from
        // FormConfig fills the %1$s slot in the message.
        if (formShowParameter.getCancelRight() == 0) {
            return;
        }
        FormConfig config = formShowParameter.getFormConfig();
        String formName = config.getCaption().toString();
        throw new KDBizException(
                String.format(ResManager.loadKDString("对不起，您的\"%1$s\"功能权限已发生变更，无法继续操作，请重新打开页面。", "ExportList_1", BOS_EXPORT), formName));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes result opens the template bill. It opens in ADDNEW status with bindEntityId
        // set to the current form id, so the new template is bound to this bill.
        if (EXPORT_ENTRY_TEMPLATE_CONFIRM_CALL_BACK.equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                // 构建单据页面
                FormShowParameter parameter = new BillShowParameter();
                // 单据体模版
                parameter.setFormId(BOS_IMPORTENTRY_TEMPLATE);
                // 自定义参数
                parameter.setCustomParam("bindEntityId", getView().getFormShowParameter().getFormId());
                // 设置页面状态为新增
                parameter.setStatus(OperationStatus.ADDNEW);

                // 互动形式为模态显示
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // 关闭回调
                parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), BTN_NEWTEMPLATE));
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * encryptType "1" is passed to the encryption dialog. The template id is forwarded only when
     * non-null, so that closedCallBack can resume with the right template.
     */
    private void showEncryptConfirm(Long templateId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_file_encrypt_confirm");
        showParameter.setCustomParam("encryptType", "1");
        if (null != templateId) {
            showParameter.setCustomParam(TEMPLATE_ID, templateId);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),
                ENCRYPT_EXPORT_ENTRY_FILE));
        this.getView().showForm(showParameter);
    }
}
