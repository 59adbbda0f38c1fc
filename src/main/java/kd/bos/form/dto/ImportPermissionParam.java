/*
 * Parameter holder for an import or export permission check. It holds the business app, main org
 * ids, real and current entity ids, operation name, permission item and an OperationResult. There
 * are no setters; the nested Buidler writes straight into a single instance's fields.
 */
package kd.bos.form.dto;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 导入导出权限校验参数
 */
public class ImportPermissionParam {

    private String bizAppId;

    /**
     * The list is stored by reference, so later changes the caller makes to it show here.
     */
    private List<Long> mainOrgIds;

    private String realEntityId;

    private String currentEntityId;

    private String operateName;

    private String permissionItemId;

    private OperationResult result;

    public String getBizAppId() {
        return bizAppId;
    }

    public List<Long> getMainOrgIds() {
        return mainOrgIds;
    }

    public String getRealEntityId() {
        return realEntityId;
    }

    public String getCurrentEntityId() {
        return currentEntityId;
    }

    public String getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public OperationResult getResult() {
        return result;
    }

    /**
     * 参数构建器
     */
    public static class Buidler {

        /**
         * The builder wraps one instance created up front, so every setter changes it and build
         * returns that same object on each call. Setting a field after build also changes the
         * object already returned.
         */
        private final ImportPermissionParam param = new ImportPermissionParam();

        public Buidler setBizAppId(String bizAppId) {
            param.bizAppId = bizAppId;
            return this;
        }

        public Buidler setMainOrgIds(List<Long> mainOrgIds) {
            param.mainOrgIds = mainOrgIds;
            return this;
        }

        public Buidler setRealEntityId(String realEntityId) {
            param.realEntityId = realEntityId;
            return this;
        }

        public Buidler setCurrentEntityId(String currentEntityId) {
            param.currentEntityId = currentEntityId;
            return this;
        }

        public Buidler setOperateName(String operateName) {
            param.operateName = operateName;
            return this;
        }

        public Buidler setPermissionItemId(String permissionItemId) {
            param.permissionItemId = permissionItemId;
            return this;
        }

        public Buidler setResult(OperationResult result) {
            param.result = result;
            return this;
        }

        /**
         * No checks are made; fields never set stay null.
         */
        public ImportPermissionParam build() {
            return param;
        }
    }
}
