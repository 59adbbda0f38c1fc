/* Stand-in for the platform host: the model of a list. */
package kd.bos.entity.datamodel;

import kd.bos.entity.filter.FilterParameter;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    MainEntityType getDataEntityType();

    IListDataProvider getProvider();

    void setNeedKeyFields(boolean needKeyFields);

    void setListFields(List<ListField> listFields);

    String getAchiveKey();

    void setAchiveKey(String key);

    String getRouteKey();

    void setRouteKey(String key);

    int getRealCount();

    void setFilterParameter(FilterParameter filterParameter);
}
