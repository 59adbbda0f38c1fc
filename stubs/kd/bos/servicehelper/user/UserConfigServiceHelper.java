/* Stand-in for the platform host: a user's saved settings, from the input's "userSettings" (user id, then setting key). */
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostInput;

public class UserConfigServiceHelper {

    public static String getSetting(long userId, String key) {
        JSONObject settings = HostInput.section("userSettings").getJSONObject(String.valueOf(userId));
        Object setting = settings == null ? null : settings.get(key);
        return setting == null || setting instanceof String ? (String)setting : JSON.toJSONString(setting);
    }
}
