/*
 * Event passed before an entry import template download. It carries one entity type and two maps
 * keyed by base data field: one of drop-down values and one of import properties.
 */
package kd.bos.form.plugin.importentry.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 下载单据体导入模板前事件
 */
public class BeforeDownloadImportEntryTemplateEvent {

    private final MainEntityType entityType;

    /**
     * key为基础资料字段，value为其下拉框的值，由插件填写
     */
    private final Map<String, List<String>> baseDataDropDownValues;

    /**
     * key为基础资料字段，value为其引入属性
     */
    private final Map<String, String> baseDataImportType;

    /**
     * The maps are stored by reference. The final fields fix which maps are used, not their
     * contents, so additions by listeners reach the code that built the event.
     */
    public BeforeDownloadImportEntryTemplateEvent(MainEntityType entityType,
        Map<String, List<String>> baseDataDropDownValues, Map<String, String> baseDataImportType) {
        this.entityType = entityType;
        this.baseDataDropDownValues = baseDataDropDownValues;
        this.baseDataImportType = baseDataImportType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }

    public Map<String, String> getBaseDataImportType() {
        return baseDataImportType;
    }
}
