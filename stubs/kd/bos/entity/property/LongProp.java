/* Stand-in for the platform host: a long integer field. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
