/*
 * Decides whether the current user may export, for a given entity and permission item. The on/off
 * switch comes from the cached public parameter bos_filesecurityparam, or from the system property
 * check.export.permission when that parameter map is empty. With the switch off, or for user id
 * -1, export is allowed without any lookup. Otherwise the single permission item is wrapped in a
 * set and checked through PermissionServiceHelper, and the entry for that item alone decides the
 * result.
 */
package kd.bos.form.mservice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.dto.ExportPermissionParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description: 导出权限校验服务
 */
public class ExportPermissionService {
    private static final Log log = LogFactory.getLog(ExportPermissionService.class);

    /**
     * 检验导出权限
     */
    public boolean checkPermission(ExportPermissionParam exportPermissionParam) {
        String entityNum = exportPermissionParam.getEntityNum();
        String permItem = exportPermissionParam.getPermissionItem();
        Long curUserId = exportPermissionParam.getCurUserId();
        //拿到文件安全参数中的控制项
        Map<String, Object> securityParam = ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class)).loadPublicParameterFromCache("bos_filesecurityparam");
        Boolean checkExportPerm;
        // An empty parameter map falls back to the JVM property, which defaults to false. A
        // non-empty map is read through String.valueOf, so a missing exportpermission key becomes
        // "null" and parses to false.
        if (securityParam.size() == 0) {
            checkExportPerm = Boolean.parseBoolean(System.getProperty("check.export.permission", "false"));
        } else {
            checkExportPerm = Boolean.parseBoolean(String.valueOf(securityParam.get("exportpermission")));
        }
        // 参数不为true时，返回true不做权限控制
        if (!checkExportPerm) {
            return true;
        }
        // 打印用户信息
        log.info("curUserId : " + curUserId + " ; formId : " + entityNum + " ; permItem : " + permItem);
        // 匿名用户 -1 不做权限控制
        if (curUserId == -1) {
            return true;
        }
        Boolean hasPermission = false;
        // The helper takes a set of items, so the one requested item is wrapped in a
        // single-element set; only its entry in the returned map is read below.
        Set<String> permissionCheckSet = convertPermItem(permItem);
        Map<String, Boolean> permMap = PermissionServiceHelper.checkMultiPermItemInfos(curUserId, entityNum, permissionCheckSet);
        log.info("checkFunctionPermission : permMap = " + permMap);
        if (permMap.get(permItem)) {
            hasPermission = true;
        }
        log.info("hasPermission : " + hasPermission + " ; curUserId : " + curUserId);
        return hasPermission;
    }

    private static Set<String> convertPermItem(String permItem) {
        Set<String> permSet = new HashSet<>();
        permSet.add(permItem);
        return permSet;
    }

}
