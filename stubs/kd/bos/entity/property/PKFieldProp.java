/* Stand-in for the platform host: the primary key field of an entity or entry. */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
}
