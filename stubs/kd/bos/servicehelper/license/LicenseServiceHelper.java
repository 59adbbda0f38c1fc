/* Stand-in for the platform host: the licence service. There is no licence here: no mode is known. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static int getModeType() {
        return 0;
    }
}
