/* Stand-in for the platform host: the file a list exports: its name, custom header captions and the written file. */
package kd.bos.form.events;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * Holds the export's entity type, a settable file name and file, and a replaceable header caption
 * map, initially empty.
 */
public class ExportFileEvent extends BeforeExportFileEvent {

    private final MainEntityType mainEntityType;
    private String fileName;
    private File file;
    private Map<String, String> customHeaderMap = new HashMap<>();

    public ExportFileEvent(Object source, MainEntityType mainEntityType, String fileName) {
        super(source);
        this.mainEntityType = mainEntityType;
        this.fileName = fileName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Map<String, String> getCustomHeaderMap() {
        return customHeaderMap;
    }

    public void setCustomHeaderMap(Map<String, String> customHeaderMap) {
        this.customHeaderMap = customHeaderMap;
    }
}
