/*
 * Checks whether the request user holds a function permission before an operation, and records a
 * denial as an error on the caller's OperationResult. validatePermission skips the check in three
 * cases: a blank permission item, an entity without function control, and the anonymous user -1
 * when the entity enables anonymous control. Otherwise it normalises the org list and asks
 * PermissionService, using the entity's permission dimension. Success is then read back from the
 * shared result. A caller that gets false is expected to call doFailCheckRight, which shows the
 * collected messages.
 */
package kd.bos.form.mservice;

import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class ImportPermissionService {
    private static final Log log = LogFactory.getLog(ImportPermissionService.class);

    /**
     * The template takes %1 for the form caption and %2 for the operation name; doPermission fills
     * both when building a denial message.
     */
    private final String NO_OPERATE_PERMISSION_MSG_TYPE =
        ResManager.loadKDString("您没有“%1”的“%2”操作的功能权限。", "ImportStartPlugin_1", "bos-import", new Object[0]);

    /**
     * 检查导入权限
     */
    public boolean validatePermission(ImportPermissionParam permissionParam) {
        if (StringUtils.isBlank(permissionParam.getPermissionItemId())) {
            return true;
        }
        // 控制权限才校验
        MainEntityType mainEntityType =
            EntityMetadataCache.getDataEntityType(permissionParam.getRealEntityId());
        // When the entity does not control function permission, no check is made and the operation
        // is allowed.
        if (!mainEntityType.getPermissionControlType().isControlFunction()) {
            return true;
        }
        // 匿名用户，跳过权限检测
        if (mainEntityType.getPermissionControlType().isAnonymousUserControl()
            && RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
            return true;
        }
        // The result object travels inside the parameter and is filled in place, so the caller
        // sees the same errors that decide the return value here.
        checkRightInListForm(mainEntityType, permissionParam.getResult(),
            permissionParam.getPermissionItemId(), permissionParam.getRealEntityId(),
            permissionParam.getCurrentEntityId(), permissionParam.getOperateName(),
            permissionParam.getMainOrgIds(), permissionParam.getBizAppId());
        // The outcome is read from the shared result, which doPermission marks unsuccessful on
        // denial; the int returned by checkRightInListForm plays no part.
        if (!permissionParam.getResult().isSuccess()) {
            return false;
        }
        return true;
    }

    /**
     * 列表权限点解析
     * @param mainOrgIds           null 移除
     */
    private int checkRightInListForm(MainEntityType mainEntityType, OperationResult result,
        String permissionItemId, String realPermissionEntityId, String entityId, String operateName, List<Long> mainOrgIds, String bizAppId) {
        // This changes the caller's list. Null ids are dropped, and an empty list becomes [0],
        // meaning no org isolation; for example, [null] is sent on as [0].
        mainOrgIds.removeIf(Objects::isNull);
        if (mainOrgIds.isEmpty()) {
            // 不做隔离，传0
            mainOrgIds.add(0L);
        }
        doPermission(result, permissionItemId, mainOrgIds, realPermissionEntityId, entityId,
            operateName, bizAppId);
        return 1;
    }

    private void doPermission(OperationResult result, String permissionItemId,
        List<Long> orgIds, String realPermissionEntityId, String entityId, String operateName, String bizAppId) {
        // Any return value other than 1 counts as a denial. The error is added under the key
        // permission, so that doFailCheckRight can later gather its message.
        if (checkFunctionPermission(orgIds, permissionItemId, realPermissionEntityId,
            bizAppId) != 1) {
            ValidateResult validateResult = new ValidateResult();
            ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "",
                ResManager.loadResFormat(NO_OPERATE_PERMISSION_MSG_TYPE, "FormOperate_5",
                    "bos-form-core",
                    new Object[] {
                        FormMetadataCache.getFormConfig(entityId).getCaption().toString(),
                        operateName }), ErrorLevel.Error);
            validateResult.addErrorInfo(info);
            result.setSuccess(false);
            result.getValidateResult().addValidateError("permission", validateResult);
        }
    }

    private int checkFunctionPermission(List<Long> orgIds, String permissionItemId,
        String realPermissionEntityId, String bizAppId) {
        //获取用户ID，根据权限ID物理类型和检查权限
        long userId = Long.parseLong(RequestContext.get().getUserId());
        PermissionService permissionService = ServiceFactory
            .getService(PermissionService.class);
        return permissionService.checkPermission(
            userId, ImportPermissionService.getPermType(realPermissionEntityId),
            orgIds, bizAppId, realPermissionEntityId, permissionItemId);
    }

    /**
     * 根据实体获取权限管理维度，取不到时默认 DIM_ORG
     */
    public static String getPermType(String realPermissionEntityId) {
        // Falls back to DIM_ORG both when the entity's dimension is blank and when the metadata
        // lookup throws, so callers always receive a non-empty dimension.
        try {
            MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType(realPermissionEntityId);
            PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
            String dimType = permissionControlType.getDimension();
            if (!StringUtils.isBlank(dimType)) {
                return dimType;
            }
            log.info("get dimType is empty");
            return "DIM_ORG";
        } catch (Exception e) {
            log.error(e);
        }
        return "DIM_ORG";
    }

    /**
     * 处理校验失败后的权限操作
     */
    public void doFailCheckRight(IFormView view, OperationResult result){
        // Messages from every validation error are joined with no separator into one error
        // notification.
        List<ValidateResult> errList = result.getValidateResult().getValidateErrors();
        StringBuilder sb = new StringBuilder();
        for (ValidateResult errResult : errList) {
            for (IOperateInfo errInfo : errResult.getAllErrorInfo()) {
                sb.append(errInfo.getMessage());
            }
        }
        view.showErrorNotification(sb.toString());
    }
}
