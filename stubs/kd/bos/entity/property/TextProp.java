/* Stand-in for the platform host: a text field. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
