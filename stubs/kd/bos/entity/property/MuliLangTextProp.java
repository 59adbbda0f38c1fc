/* Stand-in for the platform host: a multi-language text field. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
