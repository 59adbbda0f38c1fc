/* Stand-in for the platform host: the export settings service (per entity). */
package kd.bos.mservice.svc.expt;

import java.util.Map;

public interface IExportService {
    Map<String, Boolean> getSettingOfMultilang(String entityNumber);
}
