/* Stand-in for the platform host: a yes/no field. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
