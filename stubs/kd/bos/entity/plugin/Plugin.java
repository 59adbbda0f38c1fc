/* Stand-in for the platform host: a plug-in registration of a template (class name, enabled), read from its JSON. */
package kd.bos.entity.plugin;

public class Plugin {

    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
