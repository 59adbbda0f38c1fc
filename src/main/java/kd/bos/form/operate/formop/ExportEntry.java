/*
 * Exports the rows of a bill's entry grid through a confirm-then-dialog flow that spans several
 * callbacks. invokeOperation caches the entry key, page id, bound plugin parameter and permission
 * inputs, asks the client for grid info, and shows an OK/Cancel confirm with the row count. On OK,
 * confirmCallBack checks the permission and then opens either an encryption-password form or the
 * bos_exportentryconfig modal. closedCallBack picks up after the password form closes. State
 * passes between these steps only through the page cache, so the cache writes must happen before
 * the confirm is shown.
 */
package kd.bos.form.operate.formop;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.list.IListView;

/**
 * 分录导出操作。
 */
public class ExportEntry extends EntryGridOperate implements IConfirmCallBack, ICloseCallBack
{
    /**
     * This callback id ties the confirm box to confirmCallBack. showExportEntry reads the entry
     * key and page id back from the cache under the next two keys.
     */
    private static final String CONFIRM_EXPORT = "confirm_exprot";
    private static final String EXPORT_ENTRYKEY = "EXPORT_ENTRYKEY";
    private static final String EXPORT_PAGEID = "EXPORT_PAGEID";
    public static final String BOS_EXPORT = "bos-export";
    public static final String PLUGINS = "plugins";

    /**
     * The operation runs without a selection; selected rows only change the count shown in the
     * confirm.
     */
    public boolean needSelectData()
    {
        return false;
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result)
    {
        if(getView() instanceof IListView)
        {
            getView().showErrorNotification(ResManager.loadKDString("列表不支持该操作。",
                    "ExportEntry_6",BOS_EXPORT,
                    new Object[0]));
            return false;
        }
        return super.beforeInvokeOperation(result);
    }

    public OperationResult invokeOperation() {
        IFormView view = getView();
        String entryKey = this.getEntryKey();
        //将导出后的插件参数 从绑定在操作上的 获取放入缓存中 方便导出时取用
        Object pluginsObj = getParameter().get(PLUGINS);
        String pluginsStr = pluginsObj==null?"":JSONObject.toJSONString(pluginsObj);  //传入到导出时的入参
        view.getPageCache().put(PLUGINS, pluginsStr);

        view.getPageCache().put(EXPORT_ENTRYKEY, entryKey);
        view.getPageCache().put(EXPORT_PAGEID, this.getPageId());

        AbstractGrid grid = this.getView().getControl(entryKey);
        // Card entries are rejected only after the cache writes above, so those keys stay set when
        // this returns null.
        if (grid instanceof CardEntry) {
            getView().showTipNotification(ResManager.loadKDString("卡片单据体不支持导出操作。",
                    "ExportEntry_0",BOS_EXPORT, new Object[0]),3000);
            return null;
        }

        // 请求前端返回表格信息
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String,Object> map = new HashMap<>();
        String[] type ={"cw","cv","cs","cwg"};
        map.put("types",type);
        proxy.invokeControlMethod(getEntryKey(),"getGridInfo",new Object[]{map});

        // 确认框回调
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_EXPORT, this);

        // All model rows are counted first, and a non-empty selection replaces that count. With 50
        // rows and 3 selected, the confirm shows 3; with 0 rows and no selection, the export stops
        // with a tip.
        int rowCount = view.getModel().getEntryRowCount(entryKey);
        int row = (rowCount == 0 ? view.getModel().getEntryRowCount(entryKey) : rowCount);
        if (grid.getEntryState().getSelectedRows().length > 0) {
            row = grid.getEntryState().getSelectedRows().length;
        }
        if (row == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。","ExportEntry_1",BOS_EXPORT,new Object[0]));
            return null;
        }
        String msg = MessageFormat.format(ResManager.loadKDString("本次将导出{0}行数据，点击“确定”开始执行。","ExportEntry_3",BOS_EXPORT,new Object[0]),row);
        // The permission inputs are cached now because the check runs later in confirmCallBack,
        // which reads them only from the page cache.
        saveCacheForPermission();
        view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
        return null;
    }

    /**
     * Only bill views get these keys. A null mainOrgId is stored as an empty string, which
     * hasPermission turns into an empty org list and the permission service then turns into org 0.
     */
    private void saveCacheForPermission(){
        if (getView() instanceof IBillView) {
            FormShowParameter formShowParameter = ((IBillView)getView()).getFormShowParameter();
            ((IBillView)getView()).getPageCache().put("MainOrgIds_entry", mainOrgId == null ? "" : String.valueOf(mainOrgId));
            ((IBillView)getView()).getPageCache().put("CheckRightAppId_entry", formShowParameter.getCheckRightAppId());
            ((IBillView)getView()).getPageCache().put("RealPermissionEntityId_entry", getRealPermissionEntityId());
            ((IBillView)getView()).getPageCache().put("BillFormId_entry", ((IBillView)getView()).getEntityId());
            FormConfig formConfig = formShowParameter.getFormConfig();
            ((IBillView)getView()).getPageCache().put("OperateName_entry", formConfig == null ? "" : formConfig.getCaption().getLocaleValue());
            ((IBillView)getView()).getPageCache().put("PermissionItemId_entry", getPermissionItemId());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e)
    {
        // Only OK on this confirm goes on. The order is permission check, then the encryption
        // choice, then the export form, so a denied user never sees the password dialog.
        if(CONFIRM_EXPORT.equals(e.getCallBackId()) &&  MessageBoxResult.Yes.equals(e.getResult()))
        {
            //权限校验
            if (!checkPermission()) {
                return;
            }

            if(AttachmentManageUtil.needEncrypt(getView(), true))
            {
                showEncryptForm();
                return;
            }

            showExportEntry(null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event)
    {
        if(event.getView() == null)
        {
            return;
        }

        // The view from the event is adopted before showExportEntry calls getView for its cache
        // reads.
        this.setView(event.getView());
        Object returnData = event.getReturnData();
        // A null return from the password form ends the flow without exporting.
        if(returnData == null)
        {
            return;
        }

        if("encryptExportEntry".equals(event.getActionId()))
        {
            // Only the encryptExportEntry action, registered by showEncryptForm, carries the
            // password map.
            Map<String, Object> params = (Map)returnData;
            Object password = params.get("password");
            showExportEntry(password);
        }
    }

    /**
     * Opens the modal export configuration form with values taken from the cache; password is null
     * when no encryption was requested.
     */
    private void showExportEntry(Object password) {
        // 显示导出
        String entryKey = getView().getPageCache().get(EXPORT_ENTRYKEY);
        String pageId = getView().getPageCache().get(EXPORT_PAGEID);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_exportentryconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entrykey",entryKey);
        showParameter.setCustomParam("pageid",pageId);
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("settingkey", this.getView().getFormShowParameter().getSettingKey());
        showParameter.setCustomParam("password", password);
        showParameter.setCustomParam("PermissionItemId_entry", getView().getPageCache().get("PermissionItemId_entry"));
        getView().showForm(showParameter);
    }

    private void showEncryptForm() {
        FormShowParameter showParameterEncrypt = new FormShowParameter();
        showParameterEncrypt.getOpenStyle().setShowType(ShowType.Modal);
        showParameterEncrypt.setFormId("bos_file_encrypt_confirm");
        showParameterEncrypt.setCustomParam("encryptType", "1");
        // The close callback names this class and the action encryptExportEntry, which routes the
        // password back into closedCallBack.
        showParameterEncrypt.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "encryptExportEntry"));
        this.getView().showForm(showParameterEncrypt);
    }

    private boolean checkPermission() {
        // Two stale-rights guards run first: cancelled data rights, then a nonzero cancel-right
        // flag on function rights. Each one shows a reopen-the-page message and stops the export.
        if(getView().getFormShowParameter().isCancelDataRight()) {
            getView().showErrorNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。","ExportEntry_4",BOS_EXPORT,new Object[0]));
            return false;
        }

        //参数设置-权限控制项 功能权限校验
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getCancelRight() != 0) {
            FormConfig config = formShowParameter.getFormConfig();
            String formName = config.getCaption().toString();
            getView().showErrorNotification(String.format(ResManager.loadKDString("对不起，您的\"%1$s\"功能权限已发生变更，无法继续操作，请重新打开页面。","ExportEntry_5",BOS_EXPORT,new Object[0]), formName));
            return false;
        }

        return  hasPermission();
    }

    private boolean hasPermission() {
        OperationResult result = new OperationResult();
        IFormView view = getView();
        String orgIdsStr = view.getPageCache().get("MainOrgIds_entry");
        // A blank cached org string leaves the list empty, which ImportPermissionService replaces
        // with org 0; a non-blank string must be one numeric id.
        List<Long> mainOrgList = new ArrayList(0);
        if(StringUtils.isNotBlank(orgIdsStr)){
            mainOrgList.add(Long.parseLong(orgIdsStr.trim()));
        }

        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId(view.getPageCache().get("CheckRightAppId_entry"))
                .setMainOrgIds(mainOrgList)
                .setRealEntityId(view.getPageCache().get("RealPermissionEntityId_entry"))
                .setCurrentEntityId(view.getPageCache().get("BillFormId_entry"))
                .setOperateName(view.getPageCache().get("OperateName_entry"))
                .setPermissionItemId(view.getPageCache().get("PermissionItemId_entry"))
                .setResult(result);

        // The import permission service is used for this export check. On denial, its collected
        // messages are shown and the export stops.
        ImportPermissionService importPermissionService = new ImportPermissionService();
        if(!importPermissionService.validatePermission(importPermissionParamBuidler.build())){
            importPermissionService.doFailCheckRight(getView(), result);
            return false;
        }
        return true;
    }

}
