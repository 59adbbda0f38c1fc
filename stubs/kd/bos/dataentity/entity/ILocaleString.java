/* Stand-in for the platform host: a text per language; its value is the current language's. */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
