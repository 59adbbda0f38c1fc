package kd.bos.form.plugin;

/**
 * 导入模板插件
 */
public interface ImportTemplateListener {

    /**
     * 下载导入模板前，提供基础资料下拉框的值
     */
    void beforeSetBaseData(BeforeDownloadImportTemplateEvent e);
}
