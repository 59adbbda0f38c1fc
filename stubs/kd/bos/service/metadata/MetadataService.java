/* Stand-in for the platform host: its metadata service. */
package kd.bos.service.metadata;

import java.util.List;

public interface MetadataService {

    /** The import/export template layout of a form, as JSON. */
    String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata);

    /** The entity's operations, each as JSON (key, type, parameter). */
    List<String> loadEntityAllOperationMeta(String entityNumber);
}
