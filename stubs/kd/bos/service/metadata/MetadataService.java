/* Stand-in for the platform host: its metadata service. */
package kd.bos.service.metadata;

public interface MetadataService {

    /** The import/export template layout of a form, as JSON. */
    String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata);
}
