/* Stand-in for the platform host: fires the export events on the list plug-ins of a list view. */
package kd.bos.list.plugin;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.FormViewPluginProxy;

public class AbstractListViewPluginProxy extends FormViewPluginProxy {

    public AbstractListViewPluginProxy(List<Object> plugins) {
        super(plugins);
    }

    protected void fire(Consumer<AbstractListPlugin> event) {
        for (Object plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin)plugin);
            }
        }
    }

    public void fireBeforeExportFile(ExportFileEvent e) {
        fire(p -> p.beforeExportFile(e));
    }

    public void fireAfterExportFile(ExportFileEvent e) {
        fire(p -> p.afterExportFile(e));
    }

    public void fireBeforeDesensitive(SensitiveArgs args) {
        fire(p -> p.beforeDesensitive(args));
    }

    public void fireAfterQueryOfExport(AfterQueryOfExportEvent e) {
        fire(p -> p.afterQueryOfExport(e));
    }
}
