/* Stand-in for the platform host: provides the rows of a list. */
package kd.bos.entity.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.datamodel.ListField;
import java.util.List;
public interface IListDataProvider {
    boolean isCustomListDataProvider();

    String getEntityName();

    ListUserOption getListUserOption();

    String getOrderByExpr();

    List<ListField> getVisibleSelectFieldList();
}
