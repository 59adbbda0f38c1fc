/* Stand-in for the platform host: the list control of a list view: its entity, selection, filter, model, columns and queries (kd.bos.host.HostList). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.QueryType;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.host.HostList;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class BillList extends AbstractGrid {

    private String entityId;
    private IListModel listModel;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final FilterParameter filterParameter = new FilterParameter();
    private final ListContext context = new ListContext();
    private List<Control> items;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public IListModel getListModel() {
        return listModel;
    }

    public void setListModel(IListModel listModel) {
        this.listModel = listModel;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The list's current filter; its QFilters are the list's conditions. */
    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }

    public ListContext getContext() {
        return context;
    }

    /** The fields the list shows. */
    public List<ListField> getListFields() {
        return HostList.listFields(entityId);
    }

    public String getBillFormId() {
        return entityId;
    }

    /** The list's controls: its grid of columns, built once. */
    public List<Control> getItems() {
        if (items == null) {
            items = new ArrayList<>(Collections.singletonList(HostList.grid(entityId)));
        }
        return items;
    }

    public String getListGridViewKey() {
        return HostList.GRID;
    }

    /** The columns the list shows: the user's own column settings (visibility by list field key) first. */
    public List<IListColumn> getShowListColumns() {
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), entityId);
        Map<String, Integer> userVisible = new HashMap<>();
        for (Object item : setting == null ? new JSONArray() : JSON.parseArray(setting)) {
            userVisible.putIfAbsent(((JSONObject)item).getString("listFieldKey"), ((JSONObject)item).getInteger("visible"));
        }
        List<IListColumn> shown = new ArrayList<>();
        for (ListColumn col : HostList.leaves((Container)getItems().get(0))) {
            if (ViewCommonUtil.getListColumnVisible(true, false,
                userVisible.getOrDefault(col.getListFieldKey(), col.getVisible()))) {
                shown.add(col);
            }
        }
        return shown;
    }

    public List<String> getCachedListFields() {
        List<String> keys = new ArrayList<>();
        getListFields().forEach(field -> keys.add(field.getKey()));
        return keys;
    }

    public String getEntryEntity() {
        return HostList.entryEntity(entityId);
    }

    /** Whether the list shows entry lines as its own rows (a detail list); not here. */
    public boolean isDetailEntry() {
        return false;
    }

    /** The columns the list plug-ins added; no such event is fired here. */
    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        return null;
    }

    public ListUserOption getListUserOption() {
        return ((ListShowParameter)getView().getFormShowParameter()).getListUserOption();
    }

    /** Rows [start, start + limit) of the list under its filter. */
    public QueryResult queryBatchData(int start, int limit) {
        return HostList.query(entityId, HostList.pks(entityId, filterParameter.getQFilters()), start, limit, false);
    }

    public QueryResult queryBatchData(boolean export, int start, int limit) {
        return queryBatchData(start, limit);
    }

    /** IdQuery pages by bills (every row of bills [start, start + limit)), otherwise by rows. */
    public QueryResult queryBatchDataForExport(int start, int limit, QueryType queryType) {
        return HostList.query(entityId, HostList.pks(entityId, filterParameter.getQFilters()), start, limit,
            queryType == QueryType.IdQuery);
    }

    public QueryResult queryBatchDataForExportByDefaultOrder(int start, int limit, QueryType queryType) {
        return queryBatchDataForExport(start, limit, queryType);
    }

    /** The rows of the selected bills. */
    public QueryResult getSelectedRowDatas(List<ListField> listFields, ListSelectedRowCollection selection) {
        return HostList.query(entityId, Arrays.asList(selection.getPrimaryKeyValues()), 0, -1, false);
    }
}
