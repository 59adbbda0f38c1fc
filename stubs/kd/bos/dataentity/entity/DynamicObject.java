/* Stand-in for the platform host: a row of an entity type, a property bag read and written by name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value == null) {
            IDataEntityProperty prop = type.getProperty(name);
            if (prop instanceof DynamicCollectionProperty) {
                value = new DynamicObjectCollection(
                    ((DynamicCollectionProperty)prop).getDynamicCollectionItemPropertyType(), this);
                values.put(name, value);
            }
        }
        return value;
    }

    /** Sets a value; "ref_id" sets the reference "ref" by its primary key, resolved when the row is saved. */
    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString)value : new LocaleString(value == null ? null : value.toString());
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean)value : "1".equals(String.valueOf(value))
            || "true".equalsIgnoreCase(String.valueOf(value));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        return value instanceof Number ? ((Number)value).longValue()
            : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int)getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
