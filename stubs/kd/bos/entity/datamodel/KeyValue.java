/* Stand-in for the platform host: a list column caption: key, value (a caption or sub-captions), extra info and order. */
package kd.bos.entity.datamodel;

public class KeyValue {

    public String key;
    public Object value;
    public Object[] extend;
    public Integer seq;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, Object value, Object[] extend) {
        this(key, value);
        this.extend = extend;
    }

    public KeyValue(String key, Object value, int seq) {
        this(key, value, null, seq);
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this(key, value, extend);
        this.seq = seq;
    }
}
