/* Stand-in for the platform host: a rich text field. */
package kd.bos.entity.property;

public class RichTextProp extends FieldProp {
}
