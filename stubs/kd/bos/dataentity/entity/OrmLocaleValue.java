/* Stand-in for the platform host: the stored value of a multi-language text field, a text per language. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
