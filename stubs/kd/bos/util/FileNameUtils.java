/* Stand-in for the platform host: the storage path of an exported file. */
package kd.bos.util;

public class FileNameUtils {

    public static String getExportFileName(String tenantId, String accountId, String appId, String entity,
        String fileName) {
        return String.join("/", tenantId, accountId, String.valueOf(appId), "export", entity, fileName);
    }
}
