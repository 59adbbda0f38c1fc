/* Stand-in for the platform host: the cache of one page, kept across requests. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void saveChanges();
}
