/*
 * Answers sizing questions for list export. Both counts first query the entity's primary keys
 * under the list's current general filters. getBillDataCount returns the number of keys.
 * getBillDataLineCount loads those bills and adds up the lines each one takes, as computed by the
 * recursive getRowCount. getSysParamListMaxLimit reads the LIST_MAX_LIMIT custom parameter.
 */
package kd.bos.export.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 列表导出工具：列表单据数、导出行数、列表最大取数
 */
public class ExportListUtil {

    /** 列表最大取数的默认值 */
    private static final int DEFAULT_LIST_MAX_LIMIT = 10000;

    /**
     * 列表当前过滤条件下的单据数
     */
    public static int getBillDataCount(BillList billList, IPageCache pageCache, String entityNumber) {
        return queryListPkIds(billList, entityNumber).size();
    }

    /**
     * 列表当前过滤条件下导出的行数：每张单据占其最长分录的行数（子分录行展开在分录行下），无分录行时占1行
     */
    public static int getBillDataLineCount(BillList billList, IPageCache pageCache, String entityNumber) {
        List<Object> pkIds = queryListPkIds(billList, entityNumber);
        int lines = 0;
        for (DynamicObject bill : BusinessDataServiceHelper.load(pkIds.toArray(),
            EntityMetadataCache.getDataEntityType(entityNumber))) {
            lines += getRowCount(bill);
        }
        return lines;
    }

    private static int getRowCount(DynamicObject row) {
        // Starting at 1 keeps a row without entry rows at one line. For example, an entry of 2
        // rows, where the first has 3 subentry rows and the second has none, gives 3 + 1 = 4, so
        // the bill takes 4 lines.
        int max = 1;
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                int entryRows = 0;
                for (DynamicObject entryRow : (DynamicObjectCollection)row.get(prop.getName())) {
                    entryRows += getRowCount(entryRow);
                }
                // Entries side by side share lines, so the longest entry decides the count, not
                // their sum.
                max = Math.max(max, entryRows);
            }
        }
        return max;
    }

    private static List<Object> queryListPkIds(BillList billList, String entityNumber) {
        // The filters come from the list's general filter parameter, so the counts follow what the
        // user is currently filtering.
        QFilter[] filters = billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]);
        return QueryServiceHelper.queryPrimaryKeys("export", entityNumber, filters, null, -1);
    }

    /**
     * 列表最大取数：自定义参数LIST_MAX_LIMIT，未设置时为10000
     */
    public static int getSysParamListMaxLimit(String entityNumber) {
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String limit = params.get("LIST_MAX_LIMIT");
        // A value that is not numeric falls back to 10000.
        return StringUtils.isNumeric(limit) ? Integer.parseInt(limit) : DEFAULT_LIST_MAX_LIMIT;
    }
}
