/*
 * Stand-in for the platform host: a query condition, evaluated against in-memory rows.
 * Operators: = != <> > >= < <= in, not in, like (% and _), is null, is not null. A dotted property
 * walks references and entries (any entry row may match); a reference compared with a plain value
 * is compared by its primary key; a LocalDate is the start of that day.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        List<Object> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(Arrays.asList(nest[0], JSON.parse(((QFilter)nest[1]).toSerializedString())));
        }
        json.put("nests", list);
        return json.toJSONString();
    }

    /** Conditions joined left to right, as written. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter)nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> values = new ArrayList<>();
        collect(row, property.split("\\."), 0, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "is not null".equals(cp);
        for (Object actual : values) {
            if (matches(actual)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof Collection) {
            for (Object item : (Collection<?>)current) {
                collect(item, path, index, out);
            }
        } else if (index == path.length) {
            out.add(current instanceof DynamicObject ? ((DynamicObject)current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)current;
            collect(obj.containsProperty(path[index]) ? obj.get(path[index]) : null, path, index + 1, out);
        }
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(actual, value) == 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
            case "not in":
                return asCollection(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "like":
                return actual != null && actual.toString().matches(
                    value.toString().replace(".", "\\.").replace("%", ".*").replace("_", "."));
            case "is null":
            case "is not null":
                return actual == null || "".equals(actual);
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>)value;
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[])value);
        } else if (value instanceof long[]) {
            return Arrays.asList(Arrays.stream((long[])value).boxed().toArray());
        }
        return Collections.singletonList(value);
    }

    private static int compare(Object a, Object b) {
        if (b instanceof LocalDate) {
            b = Date.from(((LocalDate)b).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (a == null || b == null) {
            return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString()) ? 0 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date)a).compareTo((Date)b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a) == toBool(b) ? 0 : 1;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private static boolean toBool(Object value) {
        return Boolean.TRUE.equals(value) || "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }
}
