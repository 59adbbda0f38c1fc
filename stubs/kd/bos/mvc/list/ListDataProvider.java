/* Stand-in for the platform host: the standard provider of a list's rows. */
package kd.bos.mvc.list;

import kd.bos.host.HostList;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.datamodel.ListField;
import java.util.List;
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

    private ListUserOption listUserOption;

    @Override
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    /** The stand-in lists bills by primary key. */
    @Override
    public String getOrderByExpr() {
        return "id";
    }

    @Override
    public List<ListField> getVisibleSelectFieldList() {
        return HostList.listFields(entityName);
    }
}
