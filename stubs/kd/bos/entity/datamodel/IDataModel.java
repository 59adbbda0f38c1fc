/* Stand-in for the platform host: the data model of a form: its row and type, its entries' rows and page size. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.HostInput;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    Object getValue(String key);

    /** The rows of an entry that the model holds. */
    default DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    default int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Rows of an entry per page: the input's setting "entryPageSize" (default 100). */
    default int getEntryPageSize() {
        Integer size = HostInput.section("settings").getInteger("entryPageSize");
        return size == null ? 100 : size;
    }

    /** A field of the header or of an entry, or an entry, by key. */
    default IDataEntityProperty getProperty(String key) {
        return getDataEntityType().findProperty(key);
    }

    void setValue(String key, Object value);

    void setDataChanged(boolean dataChanged);

    /** Sets a field of the header, or of the given row of its entry. */
    default void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = getProperty(key);
        if (prop.getParent() == getDataEntityType()) {
            getDataEntity().set(key, value);
        } else {
            getEntryEntity(prop.getParent().getName()).get(row).set(key, value);
        }
    }

    /** Adds an empty row to the entry; returns its index. */
    default int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    /** Removes the rows of the header's entries that hold no value. */
    default void clearNoDataRow() {
        for (IDataEntityProperty prop : getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                getEntryEntity(prop.getName()).removeIf(row -> row.getDynamicObjectType().getProperties().stream()
                    .noneMatch(p -> !(p instanceof DynamicCollectionProperty) && row.get(p.getName()) != null));
            }
        }
    }

    /** A variable the model was loaded with; none by default. */
    default Object getContextVariable(String key) {
        return null;
    }

    /** The entry's current row (its focus row in the grid); its sub-entries' rows are that row's. */
    default void setEntryCurrentRowIndex(String entryKey, int row) {
    }
}
