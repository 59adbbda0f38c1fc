/* Stand-in for the platform host: system parameters, from the input's "parameters" section. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.CustomParam;
import kd.bos.host.HostInput;
import kd.bos.param.ParameterReader;

public class SystemParamServiceHelper {

    /**
     * The param argument is ignored in this stub, so every call gives the same "custom" values,
     * whereas the platform reads the parameters of the CustomParam it is given.
     */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        JSONObject custom = HostInput.section("parameters").getJSONObject("custom");
        if (custom != null) {
            custom.forEach((k, v) -> values.put(k, String.valueOf(v)));
        }
        return values;
    }

    public static Map<String, Object> loadPublicParametersFromCache() {
        return ParameterReader.loadPublicParameterFromCache();
    }

    public static boolean isShowStackTrace() {
        return Boolean.TRUE.equals(loadPublicParametersFromCache().get("showstacktrace"));
    }

    public static Object loadPublicParameterFromCache(String key) {
        return loadPublicParametersFromCache().get(key);
    }
}
