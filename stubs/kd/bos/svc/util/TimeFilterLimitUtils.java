/*
 * Stand-in for the platform host: the limit on a list's time range. A time field bounded from both
 * sides (> or >= and < or <=) may span at most the input's setting "queryMonthInterval" months
 * (default 3); an open range is not limited.
 */
package kd.bos.svc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.host.HostInput;
import kd.bos.orm.query.QFilter;

public class TimeFilterLimitUtils {

    public static int getQueryMonthInterval() {
        Integer months = HostInput.section("settings").getInteger("queryMonthInterval");
        return months == null ? 3 : months;
    }

    public static boolean check(List<QFilter> qFilters, List<String> timeFields) {
        for (String field : timeFields) {
            Date from = null;
            Date to = null;
            for (QFilter filter : qFilters) {
                if (!field.equals(filter.getProperty())) {
                    continue;
                }
                if (filter.getCP().startsWith(">")) {
                    from = toDate(filter.getValue());
                } else if (filter.getCP().startsWith("<")) {
                    to = toDate(filter.getValue());
                }
            }
            if (from != null && to != null) {
                Calendar limit = Calendar.getInstance();
                limit.setTime(from);
                limit.add(Calendar.MONTH, getQueryMonthInterval());
                if (to.after(limit.getTime())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date)value;
        } else if (value instanceof LocalDate) {
            return Date.from(((LocalDate)value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String text = String.valueOf(value);
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("date " + text, e);
        }
    }
}
