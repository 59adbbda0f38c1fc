/*
 * Stand-in for the platform host: its JSON serialisation, on fastjson. Data objects are written as
 * their properties: references as nested objects, entries as arrays, dates as "yyyy-MM-dd HH:mm:ss".
 */
package kd.bos.dataentity.serialization;

import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(toJson(value));
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)value;
            JSONObject json = new JSONObject(true);
            for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
                json.put(prop.getName(), toJson(obj.get(prop.getName())));
            }
            return json;
        } else if (value instanceof Collection && !((Collection<?>)value).isEmpty()
            && ((Collection<?>)value).iterator().next() instanceof DynamicObject) {
            JSONArray array = new JSONArray();
            ((Collection<?>)value).forEach(item -> array.add(toJson(item)));
            return array;
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        return (List<T>)JSON.parseArray(json, type);
    }
}
