/* Stand-in for the platform host: the grid of a sub-entry: it shows the sub-entry rows of its entry's focus row. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SubEntryGrid extends EntryGrid {

    /** The sub-entry rows of the parent entry's current row, as the model holds them. */
    @Override
    protected DynamicObjectCollection entryRows() {
        return getModel().getEntryEntity(getKey());
    }
}
