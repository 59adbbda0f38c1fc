/* Stand-in for the platform host: a date-time field. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
