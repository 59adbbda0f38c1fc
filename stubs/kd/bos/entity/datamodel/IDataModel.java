/* Stand-in for the platform host: the data model of a form: its row and type. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    Object getValue(String key);

    void setValue(String key, Object value);

    void setDataChanged(boolean dataChanged);
}
