/*
 * Stand-in for the platform host: the base of form operations. The view creates the operation from
 * the entity's operation definition (key, type, name, parameter, permission item) and runs
 * beforeInvokeOperation (the function permission check), invokeOperation and afterInvokeOperation.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.host.HostServices;
import kd.bos.log.api.AppLogInfo;

/**
 * init copies the operation's key, type, name, permission item, parameter map and log flag from a
 * JSON definition, and a missing log flag means logging is on. execute runs beforeInvokeOperation;
 * on failure it joins every validation message into one error notification on the view and returns
 * that result. Otherwise it returns invokeOperation's result after afterInvokeOperation. Both
 * doPermission overloads ignore organizations: they check the current user's grant on the entity
 * with org 0, and a blank permission item passes.
 */
public class DefaultDynamicFormOperate extends AbstractOperate {

    private IFormView view;
    private String entityId;
    private String operateKey;
    private String type;
    private LocaleString operateName = new LocaleString("");
    private String permissionItemId;
    private boolean logEnable = true;
    private Map<String, Object> parameter = new HashMap<>();
    protected Long mainOrgId;

    public void init(IFormView view, String entityId, JSONObject definition) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = definition.getString("key");
        this.type = definition.getString("type");
        this.operateName = new LocaleString(definition.getString("name"));
        this.permissionItemId = definition.getString("permissionItemId");
        this.logEnable = !Boolean.FALSE.equals(definition.getBoolean("log"));
        if (definition.getJSONObject("parameter") != null) {
            this.parameter = definition.getJSONObject("parameter");
        }
    }

    public OperationResult execute() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            StringBuilder message = new StringBuilder();
            for (ValidateResult errors : result.getValidateResult().getValidateErrors()) {
                for (IOperateInfo info : errors.getAllErrorInfo()) {
                    message.append(info.getMessage());
                }
            }
            view.showErrorNotification(message.toString());
            return result;
        }
        result = invokeOperation();
        afterInvokeOperation(result);
        return result;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        checkRightInListForm(EntityMetadataCache.getDataEntityType(getEntityId()), result);
        return result.isSuccess();
    }

    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
        doPermission(result, getPermissionItemId(), 0L);
        return 1;
    }

    public OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult result) {
    }

    protected void doPermission(OperationResult result, String permissionItemId, long orgId) {
        if (StringUtils.isNotBlank(permissionItemId)
            && !HostServices.isGranted(RequestContext.get().getCurrUserId(), getRealPermissionEntityId(), permissionItemId)) {
            ValidateResult errors = new ValidateResult();
            errors.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "permission", "", String.format(
                "您没有“%s”的“%s”操作的功能权限。", EntityMetadataCache.getDataEntityType(getEntityId()).getDisplayName(),
                getOperateName()), ErrorLevel.Error));
            result.setSuccess(false);
            result.getValidateResult().addValidateError("permission", errors);
        }
    }

    protected void doPermission(OperationResult result, String permissionItemId, List<Long> orgIds) {
        doPermission(result, permissionItemId, 0L);
    }

    protected AppLogInfo buildLogInfo(String message, Long mainOrgId) {
        AppLogInfo info = new AppLogInfo();
        info.setBizAppID(EntityMetadataCache.getDataEntityType(getEntityId()).getAppId());
        info.setBizObjID(getEntityId());
        info.setOpName(getOperateName().getLocaleValue());
        info.setOpDescription(message);
        return info;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The operation's entity; an operation made for a call-back takes its view's. */
    public String getEntityId() {
        return entityId != null ? entityId : view.getEntityId();
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public String getRealPermissionEntityId() {
        return getEntityId();
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    /** Whether the operation works on rows selected in a list. */
    public boolean needSelectData() {
        return true;
    }
}
