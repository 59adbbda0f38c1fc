/* Stand-in for the platform host: reads designer metadata; ids are the entity numbers, forms and entities come from the definitions. */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.HostInput;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return HostInput.definition(number) == null ? null : number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject def = HostInput.definition(id);
        if (category == MetaCategory.Entity && def.containsKey("type")) {
            return EntityMetadata.of(id, def);
        }
        FormMetadata meta = new FormMetadata();
        meta.setKey(id);
        JSONArray panels = def.getJSONArray("attachmentPanels");
        for (Object item : panels == null ? new JSONArray() : panels) {
            JSONObject panel = (JSONObject)item;
            meta.getItems().add(new AttachmentPanelAp(panel.getString("key"), new LocaleString(panel.getString("caption"))));
        }
        return meta;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }
}
