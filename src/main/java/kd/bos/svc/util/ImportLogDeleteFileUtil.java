/*
 * Gathers stateless static helpers for import and export log forms: they read whether the form was
 * opened from the log menu, check the current user's function permission, build the localized
 * no-delete-permission message, tag download URLs, reach the attachment file service and write an
 * operation log. wrapUrl builds on isFromLogMenu and changes the URL only when that returns true.
 * Nothing is cached, so each call reads the request context, metadata or services afresh.
 */
package kd.bos.svc.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 导入导出日志：从日志菜单打开时的删除文件、下载权限等公共方法
 */
public class ImportLogDeleteFileUtil {

    /**
     * 是否从日志菜单打开的自定义参数
     */
    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";

    /**
     * Resource project passed to ResManager.loadKDString when loading the localized message.
     */
    private static final String BOS_EXPORT = "bos-export";

    /**
     * 是否从日志菜单打开：仅自定义参数为 "true" 时成立
     */
    public static boolean isFromLogMenu(FormShowParameter formShowParameter) {
        Object isFromMenu = formShowParameter.getCustomParam(IS_FROM_LOG_MENU);
        // The cast assumes the parameter, when set, holds a String.
        return StringUtils.equals("true", (String) isFromMenu);
    }

    /**
     * 当前用户是否有日志的权限项（删除）
     */
    public static boolean checkDeletePermission(String appId, String formId, String permItemId) {
        return PermissionServiceHelper.checkFunctionPermission(RequestContext.get().getCurrUserId(), appId, formId,
            permItemId);
    }

    /**
     * 无删除权限的提示
     */
    public static String getNoDeletePermissionMsg(String formId) {
        String caption = EntityMetadataCache.getDataEntityType(formId).getDisplayName().toString();
        // The entity's display name fills the %s, so the message names the form the user may not
        // delete on.
        return String.format(ResManager.loadKDString("无“%s”的“删除”权限，请联系管理员。", "ImportLogDeleteFileUtil_0",
            BOS_EXPORT), caption);
    }

    /**
     * 从日志菜单下载时，在下载地址上标明来源，由文件服务按日志菜单的权限处理
     */
    public static String wrapUrl(FormShowParameter formShowParameter, String url) {
        if (!isFromLogMenu(formShowParameter)) {
            return url;
        }
        // Appends with & rather than ?, so url must already carry a query string; for example
        // a?id=1 becomes a?id=1&isfromlogmenu=true.
        return url + "&" + IS_FROM_LOG_MENU + "=true";
    }

    /**
     * 导入导出文件所在的附件文件服务
     */
    public static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    /**
     * 记录删除文件等的操作日志
     */
    public static void createAppLog(String formId, String bizAppId, MultiLangEnumBridge opNameBridge,
        MultiLangEnumBridge opDescBridge, String[] opDescArgs) {
        // The platform call takes bizAppId before formId, the reverse of this method's own
        // parameter order.
        ImportOperationLog.getInstance().createAppLog(bizAppId, formId, opNameBridge, opDescBridge, opDescArgs);
    }
}
