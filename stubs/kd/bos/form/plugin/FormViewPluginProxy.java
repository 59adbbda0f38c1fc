/* Stand-in for the platform host: fires events on the plug-ins of a view. */
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {

    private final List<Object> plugins;

    public FormViewPluginProxy(List<Object> plugins) {
        this.plugins = plugins;
    }

    public List<Object> getPlugIns() {
        return plugins;
    }

    public IFormPlugin getPlugin(String className) {
        for (Object plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return (IFormPlugin)plugin;
            }
        }
        return null;
    }
}
