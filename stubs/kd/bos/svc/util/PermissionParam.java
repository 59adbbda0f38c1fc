/* Stand-in for the platform host: file permission parameters of download links, and the switch for clearing old files. */
package kd.bos.svc.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.HostInput;

public class PermissionParam {

    /** An attachment id carrying the app, entity, owner row and permission item. */
    public static String genAttacId(String appId, String entityNum, String logEntityNum, Object logPkId,
        String fileType, String permissionItemId) {
        String id = String.join("@", appId, entityNum, logEntityNum, String.valueOf(logPkId), fileType,
            String.valueOf(permissionItemId));
        return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    public static String genAttacId(String appId, String entityNum, String logEntityNum, Object logPkId,
        String fileType) {
        return genAttacId(appId, entityNum, logEntityNum, logPkId, fileType, null);
    }

    /** The parameters an attachment id carries. */
    public static List<Map<String, Object>> getPermissionParamList(String attachId) {
        String[] parts = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8).split("@", -1);
        Map<String, Object> param = new HashMap<>();
        String[] names = {"appId", "entityNum", "logEntityNum", "logPkId", "fileType", "permItemId"};
        for (int i = 0; i < names.length && i < parts.length; i++) {
            param.put(names[i], "null".equals(parts[i]) ? null : parts[i]);
        }
        return Collections.singletonList(param);
    }

    /** Keeps the checked parameter for the download; the new id names the owner row ("<row id>@<entity>"). */
    public static String cachePermissionParam(Map<String, Object> param) {
        String id = param.get("logPkId") + "@" + param.get("logEntityNum");
        return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    /** The switch for clearing old import and export files: the input's setting "clearImpExpFiles". */
    public static boolean isClearImpExpFiles() {
        return HostInput.section("settings").getBooleanValue("clearImpExpFiles");
    }
}
