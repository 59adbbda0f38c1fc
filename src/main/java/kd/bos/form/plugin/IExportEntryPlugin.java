package kd.bos.form.plugin;

/**
 * 分录导出插件
 */
public interface IExportEntryPlugin {

    /**
     * 分录每行数据写入文件前，插件可修改该行的值
     */
    void beforeExportEntry(BeforeExportEntryEvent e);

    /**
     * 分录导出文件生成后、上传前
     */
    void afterExportEntry(AfterExportEntryEvent e);
}
