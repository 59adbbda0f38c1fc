/*
 * Handles the delete buttons of the export-log list: delete-file removes the selected logs'
 * exported files from the file server and updates those logs, and delete-data also deletes the log
 * records whose file deletion did not fail. A click passes through a permission check, then a
 * selection check, then loads the logs, collects their file paths, deletes the files, updates the
 * logs and finally reports success or the number of failures. Log details opened from this list
 * are flagged as coming from the log menu.
 */
package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.util.DeleteImpExtFileUtil;
import kd.bos.form.util.LogPath;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.svc.util.ImportLogDeleteFileUtil;

/**
 * 导出日志列表（从日志菜单打开）：删除所选日志的导出文件，或连同日志一并删除
 */
public class ExportLogDeleteFileTreeListPlugin extends AbstractListPlugin {
    private static final String BOS_EXPORT = "bos-export";
    private static final String FORM_ID = "bos_exportlog";
    /**
     * 删除权限项
     */
    private static final String PERM_ITEM_ID = "4715e1f1000000ac";
    private static final String BT_DELETE_DATA = "deletedata";
    private static final String BT_DELETE_FILE = "deletefile";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of the toolbarap toolbar reach itemClick through this registration.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 从日志菜单打开的日志明细同样按日志菜单处理（下载不限创建人，改查删除权限）
        e.getParameter().getCustomParams().put("isfromlogmenu", "true");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Any other toolbar item is left to its own handling.
        if (!BT_DELETE_FILE.equals(itemKey) && !BT_DELETE_DATA.equals(itemKey)) {
            return;
        }
        // Permission is checked before the selection, so a user without it gets the error even
        // when no row is selected.
        if (!ImportLogDeleteFileUtil.checkDeletePermission(this.getView().getFormShowParameter().getAppId(), FORM_ID,
            PERM_ITEM_ID)) {
            this.getView().showErrorNotification(ImportLogDeleteFileUtil.getNoDeletePermissionMsg(FORM_ID));
            return;
        }
        BillList billList = this.getControl("billlistap");
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        // An empty selection stops here, before any log is loaded or any file is touched.
        if (pks.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的日志。", "ExportLogDeleteFileListPlugin_0", BOS_EXPORT));
            return;
        }
        MainEntityType logType = EntityMetadataCache.getDataEntityType(FORM_ID);
        DynamicObject[] logObjS = BusinessDataServiceHelper.load(pks, logType);
        // 删除文件服务器上的导出文件，记录操作日志，再把删除成功的日志标记为已删除
        List<DynamicObject> needUpdateLogDynS = new ArrayList<>(16);
        // needUpdateLogDynS is filled by this call as a second output alongside the returned
        // paths.
        List<LogPath> logPaths = DeleteImpExtFileUtil.collectPathsAndNeedUpdateLogS(logObjS, needUpdateLogDynS, false);
        String opName = BT_DELETE_FILE.equals(itemKey) ? ResManager.loadKDString("删除文件", "ExportLogDeleteFileListPlugin_15", BOS_EXPORT)
            : ResManager.loadKDString("删除数据", "ExportLogDeleteFileListPlugin_1", BOS_EXPORT);
        // The returned set holds the primary keys of logs whose files could not be deleted; it
        // drives both the log update and the record deletion below.
        Set<Object> failDeletePkIds = DeleteImpExtFileUtil.deleteFileInFileServer(logPaths, true, opName, opName, FORM_ID,
            BizAppServiceHelp.getAppIdByFormNum(FORM_ID));
        DeleteImpExtFileUtil.updateDeletedLogS(needUpdateLogDynS, failDeletePkIds);
        if (BT_DELETE_DATA.equals(itemKey)) {
            // 文件删除失败的日志保留，以便再次删除其文件
            List<Object> deletePks = new ArrayList<>(pks.length);
            // Example: selected keys 1, 2 and 3 with a failure on 2 deletes logs 1 and 3 and keeps
            // 2; contains relies on equals, so a key is kept only if the failure set holds an
            // equal object.
            for (Object pk : pks) {
                if (!failDeletePkIds.contains(pk)) {
                    deletePks.add(pk);
                }
            }
            BusinessDataServiceHelper.delete(logType, deletePks.toArray());
        }
        // With 2 failures the error reads the formatted count 2, and it is shown even though the
        // other logs were handled.
        if (failDeletePkIds.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExportLogDeleteFileListPlugin_2", BOS_EXPORT));
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%d条日志的文件删除失败。", "ExportLogDeleteFileListPlugin_3", BOS_EXPORT), failDeletePkIds.size()));
        }
    }
}
