/* Stand-in for the platform host: finds deployed micro-service apps; everything runs in this one process. */
package kd.bos.service.lookup;

public class ServiceLookup {

    public static boolean hasDeployedAppId(String appId) {
        return false;
    }

    public static String getServiceAppId(String appId) {
        return null;
    }
}
