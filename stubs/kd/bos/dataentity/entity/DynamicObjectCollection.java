/* Stand-in for the platform host: the rows of an entry, or a list of rows. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType itemType;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, java.util.List<DynamicObject> rows) {
        this(itemType, parent instanceof DynamicObject ? (DynamicObject)parent : null);
        addAll(rows);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    /** Loads rows of a split-page entry; an entry not split into pages holds all its rows already. */
    public void fetchEntryRows(int startIndex, int rowCount) {
    }
}
