/*
 * Stand-in for the platform host: the columns and rows of an entity's list, from the input. The
 * columns are the entity definition's "listColumns" (each a field key, "basedata.property", an
 * object {key, caption, visible} or a group {key, caption, items}), else the header fields and
 * then the fields of the first entry, its sub-entries left out; basedata fields show their "name".
 * The list has one row per line of the entry whose fields it shows (one row for a bill without
 * lines), in primary key order, each with the values the list shows. A query's result carries the
 * sum of the rows it returned for each column object marked "summary": true, a header field counted
 * once per bill, an entry field once per line.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HostList {

    /** The key of the list's grid. */
    public static final String GRID = "gridview";

    /** The list's grid: its columns and column groups in list order. */
    public static Container grid(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        JSONArray listColumns = HostInput.definition(entityId).getJSONArray("listColumns");
        JSONArray spec = listColumns == null ? new JSONArray() : listColumns;
        if (listColumns == null) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (!"id".equals(prop.getName()) && !(prop instanceof EntryProp)) {
                    spec.add(prop.getName());
                }
            }
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof EntryProp) {
                    ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperties().stream()
                        .filter(p -> !"id".equals(p.getName()) && !(p instanceof EntryProp))
                        .forEach(p -> spec.add(p.getName()));
                    break;
                }
            }
        }
        Container grid = new kd.bos.list.ListGridView();
        grid.setKey(GRID);
        addColumns(type, grid, spec, new int[1]);
        return grid;
    }

    private static void addColumns(MainEntityType type, Container parent, JSONArray spec, int[] seq) {
        for (Object item : spec) {
            JSONObject column = item instanceof JSONObject ? (JSONObject)item : new JSONObject().fluentPut("key", item);
            if (column.containsKey("items")) {
                ListColumnGroup group = new ListColumnGroup();
                group.setKey(column.getString("key"));
                group.setName(new LocaleString(column.getString("caption")));
                addColumns(type, group, column.getJSONArray("items"), seq);
                parent.getItems().add(group);
                continue;
            }
            String key = column.getString("key");
            IDataEntityProperty prop = type.findProperty(key.split("\\.")[0]);
            if (prop instanceof BasedataProp && !key.contains(".")) {
                key += ".name";
            }
            ListColumn col = new ListColumn();
            col.setKey(key);
            col.setListFieldKey(key);
            col.setSrcFieldProp(prop);
            col.setCaption(new LocaleString(column.containsKey("caption") ? column.getString("caption")
                : prop.getDisplayName().getLocaleValue()));
            col.setSeq(++seq[0]);
            col.setColType(prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp
                || prop instanceof BigIntProp ? 2 : prop instanceof DateTimeProp ? 3 : 1);
            col.setVisible(Boolean.FALSE.equals(column.getBoolean("visible")) ? 0 : 11);
            col.setParent(parent);
            parent.getItems().add(col);
        }
    }

    /** The columns of the grid, groups opened. */
    public static List<ListColumn> leaves(Container container) {
        List<ListColumn> leaves = new ArrayList<>();
        for (Control item : container.getItems()) {
            if (item instanceof Container) {
                leaves.addAll(leaves((Container)item));
            } else {
                leaves.add((ListColumn)item);
            }
        }
        return leaves;
    }

    /** The fields the list shows, one per column. */
    public static List<ListField> listFields(String entityId) {
        List<ListField> fields = new ArrayList<>();
        for (ListColumn col : leaves(grid(entityId))) {
            fields.add(new ListField(col.getListFieldKey(), col.getSrcFieldProp()));
        }
        return fields;
    }

    /** The entry whose fields the list shows, or null. */
    public static String entryEntity(String entityId) {
        for (ListField field : listFields(entityId)) {
            if (field.getSrcFieldProp().getParent() instanceof EntryType) {
                return field.getSrcFieldProp().getParent().getName();
            }
        }
        return null;
    }

    /** The primary keys of the list under its filter, in order. */
    public static List<Object> pks(String entityId, List<QFilter> filters) {
        return QueryServiceHelper.queryPrimaryKeys("list", entityId, filters.toArray(new QFilter[0]), null, -1);
    }

    /**
     * A page of the list: rows [start, start + limit) of the given bills, or, byBill, every row of
     * the bills [start, start + limit). limit -1: all.
     */
    public static QueryResult query(String entityId, List<Object> pks, int start, int limit, boolean byBill) {
        List<ListField> fields = listFields(entityId);
        String entry = entryEntity(entityId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        rowType.getProperties().add(type.getProperty("id"));
        if (entry != null) {
            DynamicSimpleProperty entryId = new DynamicSimpleProperty();
            entryId.setName(entry + ".id");
            rowType.addProperty(entryId);
        }
        for (ListField field : fields) {
            if (rowType.getProperties().get(field.getSrcFieldProp().getName()) == null) {
                rowType.getProperties().add(field.getSrcFieldProp());
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : byBill ? page(pks, start, limit) : pks) {
            DynamicObject bill = DataStore.find(entityId, pk);
            List<DynamicObject> lines = entry == null ? Collections.emptyList() : bill.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, lines.size()); i++) {
                DynamicObject line = lines.isEmpty() ? null : lines.get(i);
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", bill.getPkValue());
                if (line != null) {
                    row.set(entry + ".id", line.getPkValue());
                }
                for (ListField field : fields) {
                    IDataEntityProperty prop = field.getSrcFieldProp();
                    DynamicObject owner = prop.getParent() instanceof EntryType ? line : bill;
                    row.set(prop.getName(), owner == null ? null : owner.get(prop.getName()));
                }
                rows.add(row);
            }
        }
        if (!byBill) {
            rows = page(rows, start, limit);
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(rowType, null, rows);
        List<FormatRowData> shown = new ArrayList<>();
        List<FmtField> fmtFields = new ArrayList<>();
        for (ListField field : fields) {
            if (field.getSrcFieldProp() instanceof DecimalProp) {
                fmtFields.add(new FmtField(field.getSrcFieldProp(), field.getSrcFieldProp().getName(), null));
            }
        }
        for (DynamicObject row : rows) {
            FormatRowData data = new FormatRowData();
            for (ListField field : fields) {
                data.put(field.getKey(), new FormatFieldData(shownValue(field, row)));
            }
            shown.add(data);
        }
        List<SummaryResult> sums = new ArrayList<>();
        for (String key : summed(HostInput.definition(entityId).getJSONArray("listColumns"), new ArrayList<>())) {
            IDataEntityProperty prop = type.findProperty(key);
            BigDecimal sum = BigDecimal.ZERO;
            Set<Object> bills = new HashSet<>();
            for (DynamicObject row : rows) {
                if (!(prop.getParent() instanceof EntryType) && !bills.add(row.get("id"))) {
                    continue;
                }
                Object value = row.get(prop.getName());
                sum = value == null ? sum : sum.add(new BigDecimal(value.toString()));
            }
            sums.add(new SummaryResult(key, new NumberPrecision(sum, prop instanceof DecimalProp
                ? ((DecimalProp)prop).getScale() : 0)));
        }
        return new QueryResult(collection, shown, sums, new NumberFormatProvider(fmtFields, collection, null));
    }

    /** The keys of the list columns marked for summing, groups opened. */
    private static List<String> summed(JSONArray spec, List<String> keys) {
        for (Object item : spec == null ? new JSONArray() : spec) {
            if (item instanceof JSONObject && ((JSONObject)item).containsKey("items")) {
                summed(((JSONObject)item).getJSONArray("items"), keys);
            } else if (item instanceof JSONObject && ((JSONObject)item).getBooleanValue("summary")) {
                keys.add(((JSONObject)item).getString("key"));
            }
        }
        return keys;
    }

    /** What a list cell shows: combo captions, numbers as {text to the field's scale, value}, dates as {text, date}. */
    private static Object shownValue(ListField field, DynamicObject row) {
        AbstractColumnDesc desc = field.getColumnDesc(row.getDynamicObjectType(), null, false);
        Object value = desc.getValue(row);
        if (desc instanceof ComboColumnDesc && value != null) {
            for (ValueMapItem item : ((ComboColumnDesc)desc).getComboProp().getComboItems()) {
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        } else if (field.getSrcFieldProp() instanceof DecimalProp && value != null) {
            BigDecimal number = ((BigDecimal)value).setScale(((DecimalProp)field.getSrcFieldProp()).getScale(),
                RoundingMode.HALF_UP);
            return new Object[] {number.toPlainString(), number};
        }
        return value;
    }

    private static <T> List<T> page(List<T> items, int start, int limit) {
        int end = limit < 0 ? items.size() : Math.min(items.size(), start + limit);
        return start >= end ? new ArrayList<>() : new ArrayList<>(items.subList(start, end));
    }
}
