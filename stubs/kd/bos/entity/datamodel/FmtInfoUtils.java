/* Stand-in for the platform host: format settings; material precision is not applied. */
package kd.bos.entity.datamodel;

public class FmtInfoUtils {

    public static boolean applyMaterialPrecision() {
        return false;
    }
}
