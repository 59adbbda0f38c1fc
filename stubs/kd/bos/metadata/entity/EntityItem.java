/* Stand-in for the platform host: an element of an entity's designer metadata (a field, an entity), by key. */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
