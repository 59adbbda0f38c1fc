/* Stand-in for the platform host: an integer field. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
