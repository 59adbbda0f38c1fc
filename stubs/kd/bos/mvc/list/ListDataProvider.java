/*
 * Stand-in for the platform host: the standard provider of a list's rows: the stored rows of the
 * entity that meet the list's conditions, as a query result of their own type (one simple property
 * per field), so that a provider may add properties.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.host.DataStore;
import kd.bos.host.HostList;
import kd.bos.orm.query.QFilter;

public class ListDataProvider implements IListDataProvider {

    private String entityName;
    private List<QFilter> qFilters = new ArrayList<>();

    public ListDataProvider() {
    }

    public ListDataProvider(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public boolean isCustomListDataProvider() {
        return false;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The rows start .. start + limit - 1 that meet the conditions. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            DynamicSimpleProperty field = new DynamicSimpleProperty();
            field.setName(prop.getName());
            type.addProperty(field);
            fields.add(prop.getName());
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        int index = 0;
        for (DynamicObject stored : DataStore.rows(entityName)) {
            if (QFilter.testAll(filters, stored) && index++ >= start && rows.size() < limit) {
                DynamicObject row = type.createInstance();
                fields.forEach(field -> row.set(field, stored.get(field)));
                rows.add(row);
            }
        }
        return rows;
    }

    private ListUserOption listUserOption;

    @Override
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    /** The stand-in lists bills by primary key. */
    @Override
    public String getOrderByExpr() {
        return "id";
    }

    @Override
    public List<ListField> getVisibleSelectFieldList() {
        return HostList.listFields(entityName);
    }
}
