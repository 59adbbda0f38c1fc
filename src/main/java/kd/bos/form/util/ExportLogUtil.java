/*
 * Creates and saves export log records of entity bos_exportlog. buildExportLogObj fills a new
 * in-memory object with a generated id, status fields, the creation time, the current user and a
 * coded bill number. saveExportLog stamps the finish time and persists the object, so callers
 * build first and save later.
 */
package kd.bos.form.util;

import kd.bos.context.RequestContext;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 导出日志（bos_exportlog）工具
 */
public class ExportLogUtil {

    private static final String BOS_EXPORTLOG = "bos_exportlog";

    /**
     * 创建导出日志对象，主键即时生成，未保存
     *
     * @param caption 导出对象名称
     * @param exptType 导出类型
     * @param entityNumber 导出对象编码
     */
    public static DynamicObject buildExportLogObj(String caption, String exptType, String entityNumber) {
        DynamicObject obj = EntityMetadataCache.getDataEntityType(BOS_EXPORTLOG).createInstance();
        // The id and the other fields are set before the coding rule runs, so the rule receives an
        // object that already has them.
        obj.set("id", DBServiceHelper.genGlobalLongId());
        obj.set("bizobject", caption);
        obj.set("billstatus", "C");
        obj.set("exportstatus", "0");
        obj.set("createtime", TimeServiceHelper.now());
        obj.set("creator", RequestContext.get().getUserId());
        obj.set("expttype", exptType);
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        obj.set("billno", coderule.getNumber(BOS_EXPORTLOG, obj, null));
        // A blank entity number leaves the source object unset.
        if (StringUtils.isNotBlank(entityNumber)) {
            obj.set("sourceObj_id", entityNumber);
        }
        return obj;
    }

    /**
     * 记录完成时间并保存导出日志
     */
    public static void saveExportLog(DynamicObject exportLog) {
        exportLog.set("finishtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {exportLog});
    }
}
