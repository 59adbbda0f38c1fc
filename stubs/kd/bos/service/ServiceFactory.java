/* Stand-in for the platform host: finds a platform service by its interface; the host's services answer from the input. */
package kd.bos.service;

import kd.bos.host.HostServices;

public class ServiceFactory {

    private static final HostServices SERVICES = new HostServices();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return type.isInstance(SERVICES) ? (T)SERVICES : null;
    }
}
