/*
 * Supplies custom Excel column headers for a list export: before the file is written, it maps the
 * field keys "id" and "creator.number" to localized header texts and hands that map to the event.
 */
package kd.bos.form.plugin.test;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 测试Excel自定义内码头
 */
public class ExportCustomExcelHeaderTestListPlugin extends AbstractListPlugin {

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // The event passed in must be an ExportFileEvent, since it is cast to that type before the
        // map is set.
        Map<String,String> map = new HashMap<>();
        map.put("id",ResManager.loadKDString("Excel自定义内码头","ExportCustomExcelHeaderTestListPlugin_0","bos-export"));
        map.put("creator.number",ResManager.loadKDString("自定义Excel创建人工号","ExportCustomExcelHeaderTestListPlugin_1","bos-export"));
        ((ExportFileEvent)e).setCustomHeaderMap(map);
    }
}
