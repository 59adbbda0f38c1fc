/* Stand-in for the platform host: the export settings service (per entity). */
package kd.bos.mservice.svc.expt;

import java.util.Map;
import java.util.Optional;

public interface IExportService {
    Map<String, Boolean> getSettingOfMultilang(String entityNumber);

    Optional<Boolean> getSettingOfAutoFullSuperInfoAtImportTemplate(String entityNumber);

    Optional<Boolean> getSettingOfAutoFullSuperInfoAtExportTemplate(String entityNumber);

    Optional<Boolean> getSettingOfIsCsvFileAtExportTemplate(String entityNumber);

    Optional<Boolean> getSettingOfIsCsvFileAtList(String entityNumber);

    Optional<Map<String, String>> getSettingOfExportAtt(String entityNumber);

    Optional<Map<String, String>> getSettingOfExportImg(String entityNumber);

    Optional<Boolean> getSettingOfAutoFullSuperInfoAtList(String entityNumber);

    boolean getSettingOfExportSummaryLine(String entityNumber);
}
