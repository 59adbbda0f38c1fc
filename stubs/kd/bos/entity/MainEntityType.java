/* Stand-in for the platform host: the main (header) entity type of a form. */
package kd.bos.entity;

public class MainEntityType extends EntityType {

    private String appId;
    private PermissionControlType permissionControlType = new PermissionControlType();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }
}
