/* Stand-in for the platform host: reads bill and public parameters from the input's "parameters" section. */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostInput;

public class ParameterReader {

    public static DynamicObject getBillParameter(String formId) {
        JSONObject values = HostInput.section("parameters").getJSONObject("bill") == null ? null
            : HostInput.section("parameters").getJSONObject("bill").getJSONObject(formId);
        if (values == null) {
            return null;
        }
        DynamicObject parameter = new DynamicObject(new DynamicObjectType(formId));
        values.forEach(parameter::set);
        return parameter;
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        JSONObject values = HostInput.section("parameters").getJSONObject("public");
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
