package kd.bos.form.plugin;

/**
 * 分录导出插件
 */
public interface IExportEntryPlugin {

    /**
     * 分录导出文件生成后、上传前
     */
    void afterExportEntry(AfterExportEntryEvent e);
}
