/* Stand-in for the platform host: a large text field with its tag field. */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
