/*
 * Stand-in for the platform host: the attachments of rows, from the input's "attachments"
 * (entity, then primary key, then attachment panel key: a list of {name, path}, the path a stored
 * file of the file service). Keyed "<primary key>_<panel key>", each attachment as {pkId, name, url}.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostInput;

public class AttachmentServiceHelper {

    public static Map<String, List<Map<String, Object>>> getAttachmentsByExport(String entityNumber, Object[] pkIds,
        String panelKey) {
        Map<String, List<Map<String, Object>>> attachments = new HashMap<>();
        JSONObject rows = HostInput.section("attachments").getJSONObject(entityNumber);
        for (Object pkId : pkIds) {
            JSONObject panels = rows == null ? null : rows.getJSONObject(String.valueOf(pkId));
            JSONArray files = panels == null ? null : panels.getJSONArray(panelKey);
            if (files == null || files.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object item : files) {
                Map<String, Object> attachment = new HashMap<>();
                attachment.put("pkId", pkId);
                attachment.put("name", ((JSONObject)item).getString("name"));
                attachment.put("url", ((JSONObject)item).getString("path"));
                list.add(attachment);
            }
            attachments.put(pkId + "_" + panelKey, list);
        }
        return attachments;
    }
}
