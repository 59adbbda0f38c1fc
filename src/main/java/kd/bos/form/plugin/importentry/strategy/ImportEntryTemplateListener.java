package kd.bos.form.plugin.importentry.strategy;

/**
 * 单据体导入模板插件
 */
public interface ImportEntryTemplateListener {

    /**
     * 下载单据体导入模板前，提供基础资料下拉框的值
     */
    void beforeSetBaseData(BeforeDownloadImportEntryTemplateEvent e);
}
