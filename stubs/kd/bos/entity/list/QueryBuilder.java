/* Stand-in for the platform host: a list query (entity, filters, order). */
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

/**
 * Holds a query's entity name, its filters (initially empty) and its order string.
 */
public class QueryBuilder {

    private final String entityType;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;

    public QueryBuilder(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
