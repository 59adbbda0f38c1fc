/* Stand-in for the platform host: a property of an entity type; its value in a row is read by its name. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    default Object getValue(DynamicObject row) {
        return row.get(getName());
    }

    default Object getValueFast(DynamicObject row) {
        return row.get(getName());
    }
}
