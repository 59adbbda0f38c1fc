/* Stand-in for the platform host: finds a platform service by its interface; the host's services answer from the input. */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.HostServices;
import kd.bos.inte.api.IInteService;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IInteService.class, new HostServices());
        SERVICES.put(IExportService.class, new HostServices());
        SERVICES.put(MetadataService.class, new HostServices());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T)SERVICES.get(type);
    }
}
