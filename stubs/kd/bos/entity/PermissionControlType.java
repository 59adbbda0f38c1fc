/* Stand-in for the platform host: how an entity controls permissions (function rights by organisation). */
package kd.bos.entity;

public class PermissionControlType {

    public boolean isControlFunction() {
        return true;
    }

    public boolean isAnonymousUserControl() {
        return false;
    }

    public String getDimension() {
        return "DIM_ORG";
    }
}
