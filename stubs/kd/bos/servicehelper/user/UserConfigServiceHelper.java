/* Stand-in for the platform host: the users' own settings (JSON text by user and setting key), kept for the run. */
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String settingKey) {
        return SETTINGS.get(userId + "/" + settingKey);
    }

    public static void saveSetting(long userId, String settingKey, String setting) {
        SETTINGS.put(userId + "/" + settingKey, setting);
    }
}
