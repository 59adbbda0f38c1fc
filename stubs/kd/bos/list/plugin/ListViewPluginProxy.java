/* Stand-in for the platform host: the plug-in proxy of a list view. */
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.form.events.BeforeQueryOfExportEvent;

public class ListViewPluginProxy extends AbstractListViewPluginProxy {

    public ListViewPluginProxy(List<Object> plugins) {
        super(plugins);
    }

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        fire(p -> p.beforeQueryOfExport(e));
    }
}
