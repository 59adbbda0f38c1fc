/*
 * Stand-in for the platform host: a list view of an entity, with its list control "billlistap"
 * (selection, filter, model), the list plug-ins of the entity's definition ("listPlugins") and its
 * plug-in proxy; it binds its rows through the plug-ins' filter and provider, and opens a row in its bill.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.DataStore;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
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

            // The list fields are dropped in this stub, so they never shape the rows it returns;
            // the platform's list model keeps them for its query.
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

            // The filter parameter is dropped in this stub, unlike the platform's list model,
            // which keeps it for the next query of the list.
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

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> list.add((AbstractListPlugin)p));
        return list;
    }

    /** Opens the list of an entity with the custom parameters its opener gives (a menu, another list). */
    public static ListView open(String entityId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        parameter.setCaption(EntityMetadataCache.getDataEntityType(entityId).getDisplayName().toString());
        parameter.setAppId(EntityMetadataCache.getDataEntityType(entityId).getAppId());
        parameter.getCustomParams().putAll(customParams);
        ListView view = new ListView(parameter);
        view.fireOpen();
        return view;
    }

    /**
     * The list binds its rows under these conditions: the plug-ins may change or refuse them
     * (a refusal is shown as an error and no rows come), and may give their own row provider.
     */
    public DynamicObjectCollection getData(QFilter... filters) {
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>(Arrays.asList(filters)));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        try {
            listPlugins().forEach(p -> p.setFilter(filterEvent));
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return new DynamicObjectCollection();
        }
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() instanceof ListDataProvider
            ? (ListDataProvider)args.getListDataProvider() : new ListDataProvider();
        provider.setEntityName(getBillFormId());
        provider.setQFilters(filterEvent.getQFilters());
        return provider.getData(0, 100);
    }

    /** The user opens a row: the plug-ins may add to the bill's show parameter; the bill shows the stored row as loaded. */
    public BillView showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setAppId(getFormShowParameter().getAppId());
        parameter.setParentPageId(getPageId());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        listPlugins().forEach(p -> p.beforeShowBill(e));
        CLIENT.add("[form] " + parameter.getFormId());
        DynamicObject stored = DataStore.find(getBillFormId(), pk);
        DynamicObject bill = stored.getDynamicObjectType().createInstance();
        for (IDataEntityProperty prop : stored.getDynamicObjectType().getProperties()) {
            bill.set(prop.getName(), stored.get(prop.getName()));
        }
        bill.getDataEntityState().setFromDatabase(true);
        BillView view = new BillView(parameter, bill);
        view.fireOpen();
        return view;
    }
}
