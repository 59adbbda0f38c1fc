/* Stand-in for the platform host: finds a platform service by its interface, as ServiceFactory does. */
package kd.bos.service;

public class ServiceSvcFactory {

    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
