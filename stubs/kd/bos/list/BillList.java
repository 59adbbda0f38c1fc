/* Stand-in for the platform host: the list control of a list view: its entity, selection, filter and model. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;

public class BillList extends AbstractGrid {

    private String entityId;
    private IListModel listModel;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final FilterParameter filterParameter = new FilterParameter();
    private final ListContext context = new ListContext();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public IListModel getListModel() {
        return listModel;
    }

    public void setListModel(IListModel listModel) {
        this.listModel = listModel;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The list's current filter; its QFilters are the list's conditions. */
    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }

    public ListContext getContext() {
        return context;
    }

    /** The header fields the list shows. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (IDataEntityProperty prop : getEntityType().getProperties()) {
            fields.add(new ListField(prop.getName()));
        }
        return fields;
    }

    private final ListGridView gridView = new ListGridView();

    public String getListGridViewKey() {
        return "gridview";
    }

    /** The list control's items: its grid. */
    public List<Control> getItems() {
        gridView.setKey(getListGridViewKey());
        List<Control> items = new ArrayList<>();
        items.add(gridView);
        return items;
    }
}
