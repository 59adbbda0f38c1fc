/* Stand-in for the platform host: a flex field controlled by a base property. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
