/* Stand-in for the platform host: a list is about to query the rows to export; plug-ins may change the query. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {

    private String selectFields;
    private String orderBys;
    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, String selectFields, String orderBys, QFilter[] filters) {
        super(source);
        this.selectFields = selectFields;
        this.orderBys = orderBys;
        this.filters = filters;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
