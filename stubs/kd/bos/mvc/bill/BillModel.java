/*
 * Stand-in for the platform host: the data model of a bill view over one row (a stored bill, or a new
 * one). When an entry has more rows than a page, the bill is split into pages: the model holds one
 * page of the entry's rows at a time. A sub-entry's rows are those of its entry's current row.
 */
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class BillModel implements IDataModel {

    private final DynamicObject dataEntity;
    private boolean dataChanged;

    private final Map<String, EntryPageRows> entryPages = new HashMap<>();

    public BillModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        // an entry with more rows than a page splits the bill into pages
        boolean splitPage = false;
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            splitPage |= prop instanceof EntryProp
                && dataEntity.getDynamicObjectCollection(prop.getName()).size() > getEntryPageSize();
        }
        dataEntity.getDataEntityState().setSplitPage(splitPage);
        contextVariables.put("MODEL_INIT_LOADSPLITPAGE", splitPage);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType)dataEntity.getDynamicObjectType();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** The current page of the entry's rows when the bill is split into pages, else all its rows. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty prop = getProperty(entryKey);
        if (prop != null && prop.getParent() != getDataEntityType()) {
            // a sub-entry: the rows of its entry's current row
            DynamicObjectCollection parentRows = getEntryEntity(prop.getParent().getName());
            int row = currentRows.getOrDefault(prop.getParent().getName(), 0);
            return row < parentRows.size() ? parentRows.get(row).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(((EntryProp)prop).getDynamicCollectionItemPropertyType(), null);
        }
        if (!dataEntity.getDataEntityState().isSplitPage()) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        return entryPages.computeIfAbsent(entryKey,
            k -> new EntryPageRows(dataEntity.getDynamicObjectCollection(k), getEntryPageSize()));
    }

    /** All rows of the entry, paged or not; of a sub-entry, those of its entry's current row. */
    @Override
    public int getEntryRowCount(String entryKey) {
        if (getProperty(entryKey).getParent() != getDataEntityType()) {
            return getEntryEntity(entryKey).size();
        }
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged = true;
    }

    private final Map<String, Object> contextVariables = new HashMap<>();

    private final Map<String, Integer> currentRows = new HashMap<>();

    /** MODEL_INIT_LOADSPLITPAGE: whether the bill was loaded split into pages. */
    @Override
    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }
}
