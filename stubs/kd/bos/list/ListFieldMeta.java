/* Stand-in for the platform host: a field used by a dynamic text column. */
package kd.bos.list;

public class ListFieldMeta {

    private String key;

    public String getKey() {
        return key;
    }
}
