/* Stand-in for the platform host: an entry shown as cards instead of a grid; each card row keeps the styles the client shows its fields in. */
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final Map<Integer, Map<String, Object>> rowStyles = new HashMap<>();

    /** The styles (by field key) of a card row. */
    public void setCustomProperties(String entryKey, int row, Map<String, Object> properties) {
        rowStyles.put(row, properties);
    }

    public Map<String, Object> getCustomProperties(int row) {
        return rowStyles.get(row);
    }
}
