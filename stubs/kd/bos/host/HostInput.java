/*
 * Stand-in for the platform host: what the platform holds in its metadata and database for a run,
 * read from one JSON input file (entities, rows, settings, grants, parameters, the current user, and
 * the system properties it is configured with).
 * The module's own entity and form definitions are read in the same format from the classpath
 * folder metadata/.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.lang.Lang;

/**
 * load parses one JSON file, resets the metadata cache and the store, sets the request context and
 * system properties, then converts every row of the data section into the store. definition()
 * prefers the input's entities section over the classpath's metadata folder and gives null when
 * neither has the name. References found while converting are filled in only after all rows are
 * stored, so a row may refer to one listed after it.
 */
public class HostInput {

    private static JSONObject input = new JSONObject();

    /** Reads the input file: the registries, the store and the current user are filled from it. */
    public static void load(String path) throws IOException {
        input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        EntityMetadataCache.clear();
        DataStore.clear();
        JSONObject ctx = section("context");
        RequestContext context = new RequestContext();
        context.setUserId(ctx.getLongValue("userId"));
        context.setUserName(ctx.getString("userName"));
        context.setTenantId(ctx.getString("tenantId"));
        context.setAccountId(ctx.getString("accountId"));
        context.setLang(Lang.valueOf(ctx.getString("lang") == null ? "zh_CN" : ctx.getString("lang")));
        RequestContext.set(context);
        section("systemProperties").forEach((key, value) -> System.setProperty(key, String.valueOf(value)));
        List<Object[]> references = new ArrayList<>();
        for (Map.Entry<String, Object> rows : section("data").entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(rows.getKey());
            for (Object row : (JSONArray)rows.getValue()) {
                DataStore.put(rows.getKey(), toObject(type, (JSONObject)row, references));
            }
        }
        // references are resolved once every row is in the store: {row, property, raw value}
        for (Object[] ref : references) {
            DynamicObject row = (DynamicObject)ref[0];
            IDataEntityProperty prop = (IDataEntityProperty)ref[1];
            if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection items = row.getDynamicObjectCollection(prop.getName());
                for (Object pk : (JSONArray)ref[2]) {
                    items.addNew().set("fbasedataid", DataStore.find(
                        ((MulBasedataProp)prop).getComplexType().getName(), pk));
                }
            } else {
                row.set(prop.getName(), DataStore.find(
                    ((DynamicComplexProperty)prop).getComplexType().getName(), ref[2]));
            }
        }
    }

    /** A top-level section of the input, empty when absent. */
    public static JSONObject section(String key) {
        JSONObject value = input.getJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /** The definition of an entity or form: the input's, else the module's own from the classpath. */
    public static JSONObject definition(String name) {
        JSONObject def = section("entities").getJSONObject(name);
        if (def == null) {
            try (InputStream in = HostInput.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
                if (in != null) {
                    def = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return def;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Builds an entity type from its definition; the type is registered before its fields resolve references. */
    public static MainEntityType buildEntity(String name, JSONObject def) {
        try {
            MainEntityType type = (MainEntityType)Class.forName("kd.bos.entity." + def.getString("type"))
                .getDeclaredConstructor().newInstance();
            type.setName(name);
            type.setDisplayName(new LocaleString(def.getString("caption")));
            type.setAppId(def.getString("appId"));
            if (type instanceof BasedataEntityType && def.containsKey("numberProperty")) {
                ((BasedataEntityType)type).setNumberProperty(def.getString("numberProperty"));
                ((BasedataEntityType)type).setNameProperty(def.getString("nameProperty"));
            }
            EntityMetadataCache.register(type);
            addFields(type, def.getJSONArray("fields"));
            return type;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("entity " + name + ": " + e, e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) throws ReflectiveOperationException {
        // Every type, entry types included, gets a system field id of PKFieldProp ahead of its
        // defined fields.
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setSysField(true);
        type.addProperty(pk);
        for (Object item : fields == null ? new JSONArray() : fields) {
            JSONObject field = (JSONObject)item;
            // The field's type names a class in kd.bos.entity.property, such as DecimalProp; an
            // unknown name throws ClassNotFoundException, which buildEntity wraps in
            // IllegalArgumentException.
            DynamicProperty prop = (DynamicProperty)Class.forName("kd.bos.entity.property." + field.getString("type"))
                .getDeclaredConstructor().newInstance();
            prop.setName(field.getString("key"));
            prop.setDisplayName(new LocaleString(field.getString("caption")));
            prop.setMustInput(field.getBooleanValue("mustInput"));
            prop.setDefaultValue(field.get("default"));
            // importable and exportable default to true; only an explicit false turns them off.
            prop.setImportable(!Boolean.FALSE.equals(field.getBoolean("importable")));
            prop.setExportable(!Boolean.FALSE.equals(field.getBoolean("exportable")));
            if (prop instanceof DecimalProp && field.containsKey("scale")) {
                ((DecimalProp)prop).setScale(field.getIntValue("scale"));
            }
            if (prop instanceof DecimalProp) {
                ((DecimalProp)prop).setZeroShow(field.getBooleanValue("zeroShow"));
            }
            if (prop instanceof DateTimeProp) {
                ((DateTimeProp)prop).setRelateDateTimeRange(field.getString("range"));
            } else if (prop instanceof TimeProp) {
                ((TimeProp)prop).setRelateTimeRange(field.getString("range"));
            }
            if (prop instanceof ComboProp) {
                // A ComboProp field must have an items array; each item is visible unless marked
                // false.
                for (Object comboItem : field.getJSONArray("items")) {
                    JSONObject ci = (JSONObject)comboItem;
                    ((ComboProp)prop).getComboItems().add(new ValueMapItem(ci.getString("value"),
                        new LocaleString(ci.getString("caption")), !Boolean.FALSE.equals(ci.getBoolean("visible"))));
                }
            }
            if (field.containsKey("ref")) {
                MainEntityType ref = EntityMetadataCache.getDataEntityType(field.getString("ref"));
                if (prop instanceof MulBasedataProp) {
                    ((MulBasedataProp)prop).setComplexType(ref);
                    // Each value of a multi-select reference is a row of an item type whose only
                    // field, fbasedataid, holds the referred row.
                    DynamicObjectType itemType = new DynamicObjectType(prop.getName());
                    DynamicComplexProperty basedataId = new DynamicComplexProperty();
                    basedataId.setName("fbasedataid");
                    basedataId.setComplexType(ref);
                    itemType.addProperty(basedataId);
                    ((MulBasedataProp)prop).setItemType(itemType);
                } else {
                    ((DynamicComplexProperty)prop).setComplexType(ref);
                }
            } else if (prop instanceof DynamicCollectionProperty) {
                EntryType itemType = prop instanceof SubEntryProp ? new SubEntryType() : new EntryType();
                itemType.setName(prop.getName());
                itemType.setDisplayName(prop.getDisplayName());
                itemType.setParent(type);
                addFields(itemType, field.getJSONArray("fields"));
                ((DynamicCollectionProperty)prop).setItemType(itemType);
            }
            type.addProperty(prop);
        }
    }

    /** A row of the type from its JSON form; references are noted for resolution after loading. */
    public static DynamicObject toObject(DynamicObjectType type, JSONObject row, List<Object[]> references) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            Object raw = row.get(prop.getName());
            if (raw == null) {
                continue;
            }
            if (prop instanceof MulBasedataProp || prop instanceof DynamicComplexProperty) {
                references.add(new Object[] {obj, prop, raw});
            } else if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (Object entryRow : (JSONArray)raw) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject)entryRow, references));
                }
            } else {
                obj.set(prop.getName(), toValue(prop, raw));
            }
        }
        return obj;
    }

    private static Object toValue(IDataEntityProperty prop, Object raw) {
        if (prop instanceof PKFieldProp || prop instanceof LongProp) {
            return Long.valueOf(raw.toString());
        } else if (prop instanceof IntegerProp || prop instanceof TimeProp) {
            return Integer.valueOf(raw.toString());
        } else if (prop instanceof DecimalProp) {
            return new BigDecimal(raw.toString());
        } else if (prop instanceof BooleanProp) {
            return Boolean.valueOf(raw.toString());
        } else if (prop instanceof DateTimeProp) {
            return toDate(raw.toString());
        } else if (prop instanceof FieldProp) {
            return raw.toString();
        }
        // Fields matching none of the classes above keep the raw JSON value.
        return raw;
    }

    private static Date toDate(String text) {
        try {
            // Text of more than 10 characters must carry a time of day; shorter text is a bare
            // date.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("date " + text, e);
        }
    }
}
