/* Stand-in for the platform host: a time zone; dates travel as "yyyy-MM-dd HH:mm:ss" in the system zone. */
package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InteTimeZone {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone();
    }

    public Date parse(String text) throws ParseException {
        return new SimpleDateFormat(PATTERN).parse(text);
    }

    public String format(Date date) {
        return new SimpleDateFormat(PATTERN).format(date);
    }
}
