/* Stand-in for the platform host: the columns list plug-ins add before a list creates its columns. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns = new ArrayList<>();

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
