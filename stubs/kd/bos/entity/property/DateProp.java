/* Stand-in for the platform host: a date field. */
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateProp extends DateTimeProp {

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
