/* Stand-in for the platform host: an administrative division field. */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
