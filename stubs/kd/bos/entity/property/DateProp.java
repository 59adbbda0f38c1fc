/* Stand-in for the platform host: a date field. */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
