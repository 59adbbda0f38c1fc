/* Stand-in for the platform host: an icon field. */
package kd.bos.entity.property;

public class IconProp extends FieldProp {
}
