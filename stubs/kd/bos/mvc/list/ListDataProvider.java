/* Stand-in for the platform host: the standard provider of a list's rows. */
package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;

public class ListDataProvider implements IListDataProvider {

    private final String entityName;

    public ListDataProvider(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public boolean isCustomListDataProvider() {
        return false;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }
}
