/* Stand-in for the platform host: a basedata field whose basedata type is named by another field. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
