/* Stand-in for the platform host: the rows of a split-page entry in the model: one page at a time, fetched from all its rows. */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryPageRows extends DynamicObjectCollection {

    private final DynamicObjectCollection allRows;

    public EntryPageRows(DynamicObjectCollection allRows, int pageSize) {
        super(allRows.getDynamicObjectType(), allRows.getParent());
        this.allRows = allRows;
        fetchEntryRows(0, pageSize);
    }

    @Override
    public void fetchEntryRows(int startIndex, int rowCount) {
        clear();
        for (int i = startIndex; i < Math.min(startIndex + rowCount, allRows.size()); i++) {
            add(allRows.get(i));
        }
    }
}
