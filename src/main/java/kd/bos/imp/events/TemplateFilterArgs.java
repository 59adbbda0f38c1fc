/*
 * Carries the business object number and form id of one template query, plus a single custom
 * filter that starts as null; each setCustomFilter call replaces the previous filter rather than
 * combining with it.
 */
package kd.bos.imp.events;

import kd.bos.orm.query.QFilter;

/**
 * 模板查询参数：插件可追加模板的过滤条件
 */
public class TemplateFilterArgs {

    private final String entityNumber;

    private final String formId;

    private QFilter customFilter;

    public TemplateFilterArgs(String entityNumber, String formId) {
        this.entityNumber = entityNumber;
        this.formId = formId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFormId() {
        return formId;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }
}
