/*
 * Creates, updates and closes export log rows of the bos_exportlog entity by primary key. create
 * builds the row through ExportLogUtil, gives it the caller's key and total, and saves it. log
 * stores the completed count, and logAll stores the download url and log text through
 * ExportLogUtil.saveExportLog. Both later methods load the row by that key and do nothing when it
 * is absent, so create has to run first.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 导出日志记录（供旧的导出线程使用）
 */
public class ExportLogHelper {

    private static final String BOS_EXPORTLOG = "bos_exportlog";

    /**
     * 以给定主键创建并保存导出日志
     */
    public static void create(Object logId, String bizobject, int total, String exptType) {
        DynamicObject log = ExportLogUtil.buildExportLogObj(bizobject, exptType, null);
        log.set("id", logId);
        log.set("total", total);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 记录已完成数
     */
    public static void log(Object logId, int complete) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, BOS_EXPORTLOG);
        if (log != null) {
            log.set("complete", complete);
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }

    /**
     * 记录下载地址与日志信息，导出结束
     */
    public static void logAll(Object logId, String url, String logs) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, BOS_EXPORTLOG);
        if (log != null) {
            log.set("downloadurl", url);
            log.set("logs", logs);
            ExportLogUtil.saveExportLog(log);
        }
    }
}
