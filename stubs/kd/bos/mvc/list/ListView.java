/*
 * Stand-in for the platform host: a list view of an entity, with its list control "billlistap"
 * (selection, filter, model), the list plug-ins of the entity's definition ("listPlugins") and its
 * plug-in proxy.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.HostInput;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    private final IListModel listModel;

    public ListView(ListShowParameter parameter) {
        super(parameter);
        String entityId = parameter.getBillFormId();
        listModel = new IListModel() {
            private final IListDataProvider provider = new ListDataProvider(entityId);
            private String achiveKey;
            private String routeKey;

            public MainEntityType getDataEntityType() {
                return EntityMetadataCache.getDataEntityType(entityId);
            }

            public IListDataProvider getProvider() {
                return provider;
            }

            public void setNeedKeyFields(boolean needKeyFields) {
            }

            public void setListFields(List<ListField> listFields) {
            }

            public String getAchiveKey() {
                return achiveKey;
            }

            public void setAchiveKey(String key) {
                achiveKey = key;
            }

            public String getRouteKey() {
                return routeKey;
            }

            public void setRouteKey(String key) {
                routeKey = key;
            }

            public int getRealCount() {
                BillList billList = getControl("billlistap");
                return billList.queryBatchData(0, -1).getCollection().size();
            }

            public void setFilterParameter(FilterParameter filterParameter) {
            }
        };
        BillList billList = new BillList();
        billList.setEntityId(entityId);
        billList.setListModel(listModel);
        addControl("billlistap", billList);
        JSONArray listPlugins = HostInput.definition(entityId).getJSONArray("listPlugins");
        for (Object className : listPlugins == null ? new JSONArray() : listPlugins) {
            addPlugin(TypesContainer.createInstance(className.toString()));
        }
    }

    /** Opens the list of an entity with the user's option and the given rows selected. */
    public static ListView open(String entityId, boolean exportListAll, Object... selectedPks) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        parameter.setCaption(EntityMetadataCache.getDataEntityType(entityId).getDisplayName().toString());
        parameter.setAppId(EntityMetadataCache.getDataEntityType(entityId).getAppId());
        ListUserOption option = new ListUserOption();
        option.setDefaultExportListAll(exportListAll);
        parameter.setListUserOption(option);
        ListView view = new ListView(parameter);
        BillList billList = view.getControl("billlistap");
        for (Object pk : selectedPks) {
            // the list hands primary keys on in their own type
            billList.getSelectedRows().add(new ListSelectedRow(Long.valueOf(pk.toString())));
        }
        view.fireOpen();
        return view;
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter)getFormShowParameter()).getBillFormId();
    }

    @Override
    public IListModel getListModel() {
        return listModel;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return new ArrayList<>();
    }

    @Override
    protected FormViewPluginProxy createPluginProxy() {
        return new ListViewPluginProxy(plugins);
    }
}
