/* Stand-in for the platform host: the data model of a form: its row and type, its entries' rows and page size. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
}
