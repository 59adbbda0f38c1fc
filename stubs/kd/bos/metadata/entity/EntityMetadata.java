/*
 * Stand-in for the platform host: the designer metadata of an entity, read from its definition: the
 * header and each entry and sub-entry as an Entity holding its fields, and the date and time range
 * fields the definition lists under "ranges" ({key, type DateRangeField|TimeRangeField, start, end})
 * of the header or of an entry.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

public class EntityMetadata extends AbstractMetadata {

    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    /** Every element: the entities and their fields. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public static EntityMetadata of(String number, JSONObject def) {
        EntityMetadata meta = new EntityMetadata();
        meta.setKey(number);
        meta.addEntity(number, def);
        return meta;
    }

    private void addEntity(String key, JSONObject def) {
        Entity<Object, Object> entity = new Entity<>();
        entity.setKey(key);
        entitys.add(entity);
        items.add(entity);
        for (Object item : def.getJSONArray("fields") == null ? new JSONArray() : def.getJSONArray("fields")) {
            JSONObject field = (JSONObject)item;
            if (field.containsKey("fields")) {
                addEntity(field.getString("key"), field);
            } else {
                EntityItem<Object> fieldItem = new EntityItem<>();
                fieldItem.setKey(field.getString("key"));
                entity.getItems().add(fieldItem);
                items.add(fieldItem);
            }
        }
        for (Object item : def.getJSONArray("ranges") == null ? new JSONArray() : def.getJSONArray("ranges")) {
            JSONObject range = (JSONObject)item;
            EntityItem<Object> rangeItem = "TimeRangeField".equals(range.getString("type"))
                ? new TimeRangeField(range.getString("start"), range.getString("end"))
                : new DateRangeField(range.getString("start"), range.getString("end"));
            rangeItem.setKey(range.getString("key"));
            entity.getItems().add(rangeItem);
            items.add(rangeItem);
        }
    }
}
