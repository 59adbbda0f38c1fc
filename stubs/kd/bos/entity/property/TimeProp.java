/* Stand-in for the platform host: a time field (seconds of the day). */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
