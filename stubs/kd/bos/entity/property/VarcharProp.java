/* Stand-in for the platform host: a variable-length text field. */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
}
