/* Stand-in for the platform host: a designer metadata object (entity or form). */
package kd.bos.metadata;

public class AbstractMetadata {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The application of the metadata: its entity's "appId". */
    public String getBizappId() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(key).getAppId();
    }
}
