/*
 * On export of the list, replaces the material of each entry row numbered NZL002 with the material
 * record numbered NZL003. The rows are then handed back to the event in the order received, with
 * custom ordering switched on.
 */
package kd.bos.log.formplugin;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 测试导出相关功能
 */
@Deprecated
public class TestExportPlugin extends AbstractListPlugin {

    public static final String ENTRYENTITY = "entryentity";
    public static final String BD_MATERIAL = "bd_material";
    public static final String MATERIAL = "material";

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();

        List<DynamicObject> queryValueList = Arrays.stream(queryValues).collect(Collectors.toList());
        Iterator<DynamicObject> iterator = queryValueList.iterator();
        while(iterator.hasNext()) {
            DynamicObject next = iterator.next();
            DynamicObjectCollection entryRows = next.getDynamicObjectCollection(ENTRYENTITY);
            // The replacement material is loaded from cache by number once for each header row,
            // before its entry rows are scanned.
            DynamicObject newMaterial = BusinessDataServiceHelper.loadSingleFromCache(BD_MATERIAL, "id,number,name", new QFilter("number", "=", "NZL003").toArray());
            for(int i = 0 ; i < entryRows.size();i++) {
                DynamicObject entryRow = entryRows.get(i);
                // Rows with no material are left untouched; the check also keeps the cast below
                // from running on null.
                if(entryRow.get(MATERIAL) == null) {
                    continue;
                }

                if(((DynamicObject)entryRow.get(MATERIAL)).get("number").equals("NZL002")) {
                    entryRow.set(MATERIAL, newMaterial);
                }

            }
        }

        DynamicObject[] dynamicObjects = queryValueList.toArray(new DynamicObject[0]);

        // The rows are passed back in the order they were received.
        e.setCustomOrder(true);
        e.setQueryValues(dynamicObjects);
    }
}
