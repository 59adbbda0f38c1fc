/*
 * Stand-in for the platform host: its internationalisation, export settings and metadata services.
 * They answer from the input's "settings" and "exportSettings" sections; the layout of an import or
 * export template is the module's own ExportWriterBuilder's.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.metadata.ExportWriterBuilder;
import kd.bos.service.metadata.MetadataService;

public class HostServices implements IInteService, IExportService, MetadataService {

    @Override
    public String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata) {
        return new ExportWriterBuilder().build(formId, templateId, pluginClassName, extenddata);
    }


    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        JSONArray items = HostInput.section("settings").getJSONArray("languages");
        for (Object item : items == null ? new JSONArray() : items) {
            JSONObject lang = (JSONObject)item;
            langs.add(new EnabledLang(lang.getString("number"), lang.getString("name"),
                lang.getBooleanValue("default")));
        }
        return langs;
    }

    @Override
    public Map<String, Boolean> getSettingOfMultilang(String entityNumber) {
        Map<String, Boolean> setting = new HashMap<>();
        JSONObject multilang = exportSetting(entityNumber).getJSONObject("multilang");
        if (multilang != null) {
            multilang.forEach((lang, on) -> setting.put(lang, (Boolean)on));
        }
        return setting;
    }

    private static JSONObject exportSetting(String entityNumber) {
        JSONObject setting = HostInput.section("exportSettings").getJSONObject(entityNumber);
        return setting == null ? new JSONObject() : setting;
    }
}
