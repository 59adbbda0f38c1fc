/* Stand-in for the platform host: form configurations, from the definitions (a form's entity is itself). */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostInput;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        JSONObject def = HostInput.definition(formId);
        return def == null ? null : new FormConfig(new LocaleString(def.getString("caption")), formId);
    }
}
