/*
 * Stand-in for the platform host: the users' own settings (JSON text by user and setting key): those
 * saved during the run, else the input's "userSettings" (user id, then setting key).
 */
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostInput;

public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String settingKey) {
        String saved = SETTINGS.get(userId + "/" + settingKey);
        if (saved != null) {
            return saved;
        }
        JSONObject settings = HostInput.section("userSettings").getJSONObject(String.valueOf(userId));
        Object setting = settings == null ? null : settings.get(settingKey);
        return setting == null || setting instanceof String ? (String)setting : JSON.toJSONString(setting);
    }

    public static void saveSetting(long userId, String settingKey, String setting) {
        SETTINGS.put(userId + "/" + settingKey, setting);
    }
}
