/*
 * Event passed before an import template download. It carries the entity types and two maps keyed
 * by base data field. The references are final, but the maps stay mutable so listeners can fill in
 * drop-down values.
 */
package kd.bos.form.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 下载导入模板前事件
 */
public class BeforeDownloadImportTemplateEvent {

    private final List<MainEntityType> entityTypes;

    /**
     * key为基础资料字段，value为其下拉框的值，由插件填写
     */
    private final Map<String, List<String>> baseDataDropDownValues;

    /**
     * key为基础资料字段，value为其引入属性
     */
    private final Map<String, String> baseDataImportType;

    /**
     * Stores the given list and maps by reference, so entries a listener adds are visible to
     * whoever built the event.
     */
    public BeforeDownloadImportTemplateEvent(List<MainEntityType> entityTypes,
        Map<String, List<String>> baseDataDropDownValues, Map<String, String> baseDataImportType) {
        this.entityTypes = entityTypes;
        this.baseDataDropDownValues = baseDataDropDownValues;
        this.baseDataImportType = baseDataImportType;
    }

    public List<MainEntityType> getEntityTypes() {
        return entityTypes;
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }

    public Map<String, String> getBaseDataImportType() {
        return baseDataImportType;
    }
}
