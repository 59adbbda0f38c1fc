/*
 * Event passed after an entry export file is produced. It carries the fixed entity type, plus a
 * file name and a file that listeners may read and replace through the setters.
 */
package kd.bos.form.plugin;

import java.io.File;

import kd.bos.entity.MainEntityType;

/**
 * 分录导出文件生成后事件：插件可读取文件，修改上传的文件名
 */
public class AfterExportEntryEvent {

    private final MainEntityType mainEntityType;

    private String fileName;

    /**
     * The constructor does not set it, so it stays null until setFile is called.
     */
    private File file;

    public AfterExportEntryEvent(MainEntityType mainEntityType, String fileName) {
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
}
