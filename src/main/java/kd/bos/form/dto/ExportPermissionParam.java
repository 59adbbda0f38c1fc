/*
 * Value holding the entity number, permission item and current user id for an export permission
 * check. All three are fixed in the constructor and only read through the getters.
 */
package kd.bos.form.dto;

/**
 * 导出权限校验参数：业务对象、权限项、当前用户
 */
public class ExportPermissionParam {

    private final String entityNum;

    private final String permissionItem;

    /**
     * Boxed, so it can be null.
     */
    private final Long curUserId;

    public ExportPermissionParam(String entityNum, String permissionItem, Long curUserId) {
        this.entityNum = entityNum;
        this.permissionItem = permissionItem;
        this.curUserId = curUserId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermissionItem() {
        return permissionItem;
    }

    public Long getCurUserId() {
        return curUserId;
    }
}
