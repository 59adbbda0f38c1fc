/* Stand-in for the platform host: the values a list row shows, by list field key. */
package kd.bos.entity.list;

import java.util.HashMap;
import java.util.Map;

public class FormatRowData {

    private final Map<String, FormatFieldData> fields = new HashMap<>();

    public FormatFieldData get(String key) {
        return fields.get(key);
    }

    public void put(String key, FormatFieldData data) {
        fields.put(key, data);
    }
}
