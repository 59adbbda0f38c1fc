/*
 * Shows the export log list and adapts it to how it was opened, judged by the custom parameter
 * isfromlogmenu being "true". Opened from the log menu, initialize adds the delete-file tree
 * plugin once. The delete buttons then show only when the import.candeletefile system property
 * allows it, and the operation column is hidden. Opened any other way, the delete buttons are
 * hidden and the list becomes single-select without checkboxes. Every data page goes through an
 * inner provider that adds a computed usetime column, and setFilter rejects queries whose
 * finishtime range is too wide.
 */
package kd.bos.log.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.TimeFilterLimitUtils;

/**
 * @Description 导出日志列表界面
 */
public class ExportLogListPlugin extends AbstractListPlugin {
	/**
	 * 是否从日志菜单打开
	 */
	private static final String IS_FROM_LOG_MENU = "isfromlogmenu";
	/**
	 * Keys of the two delete buttons; both branches of afterCreateNewData hide them together.
	 */
	private static final String BT_DELETE_DATA = "deletedata";
	private static final String BT_DELETE_FILE = "deletefile";
	
	/**
	 * Only the exact string "true" counts as opened from the log menu; an absent parameter gives
	 * false, so the list takes the embedded path.
	 */
	private boolean isFromLogMenu() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object isfromMenu = formShowParameter.getCustomParam(IS_FROM_LOG_MENU);
		return StringUtils.equals("true", (String) isfromMenu);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		if(!isFromLogMenu()) {
			return;
		}
		// The tree plugin is looked up by class name so that a repeated initialize adds it at most
		// once.
		FormViewPluginProxy formViewPluginProxy = this.getView()
	            .getService(FormViewPluginProxy.class);
	    IFormPlugin plugin = formViewPluginProxy.getPlugin("kd.bos.log.formplugin.ExportLogDeleteFileTreeListPlugin");
	    if (plugin != null) {
	        return;
	    }
        
        // 添加左边的树插件
        this.getView().addPlugin(new ExportLogDeleteFileTreeListPlugin());
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Embedded path: the delete buttons are hidden before the single-select set-up, so they
		// stay hidden even when the early returns below are taken.
		if(!isFromLogMenu()) {
			this.getView().setVisible(false, BT_DELETE_DATA,BT_DELETE_FILE);
			//设置列表为单选
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// Single selection can only be set on a ListShowParameter; any other parameter type
			// leaves selection as it was opened.
			if(!(formShowParameter instanceof ListShowParameter)) {
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter)formShowParameter;
			listShowParameter.setMultiSelect(false);
			ListGridView listGridView = getListGridView();
			if(listGridView==null) {
				return;
			}
			listGridView.setShowSelCheckbox(false);
		}else {
			// 默认不提供删除按钮
			String candelete = System.getProperty("import.candeletefile", "false");
			if(StringUtils.equals("false", candelete)) {
				this.getView().setVisible(false, BT_DELETE_DATA,BT_DELETE_FILE);
			}
		    // 隐藏操作列
		    this.getView().setVisible(false, "listoperationcolumnap");
		}

		

	}
	
	/**
	 * Matches the child control on both the grid key reported by the bill list and the
	 * ListGridView type; returns null when none matches, and the caller then skips the checkbox
	 * change.
	 */
	private ListGridView getListGridView() {
		String listGridViewKey = getBillList().getListGridViewKey();
		List<Control> items = this.getBillList().getItems();
		for(Control item : items) {
			if(!StringUtils.equals(item.getKey(), listGridViewKey)) {
				continue;
			}
			if(!(item instanceof ListGridView)) {
				continue;
			}
			return (ListGridView)item;
		}
		return null;
	}
	
	private BillList getBillList() {
		return getControl("billlistap");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Swapping the provider here means every page the list loads gets the usetime column
		// filled.
		args.setListDataProvider(new ExportLogListDataProviderImpl());
	}
	
	 public void beforeShowBill(BeforeShowBillFormEvent e) {
	        // 将列表父单数据通过BeforeShowBillFormEvent的自定义参数传递给子单
	        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
	        // ExportLogPlugin.getBizEntityId reads ParentEntityId from the opened form's
	        // parameters, so the list's own value is copied into the bill form being shown.
	        e.getParameter().getCustomParams().put("ParentEntityId", formShowParameter.getCustomParam("ParentEntityId"));
	    }
	
	class ExportLogListDataProviderImpl 	extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// The usetime property is added to the loaded collection's type before rows are
			// filled; rows without createtime or finishtime keep usetime unset.
			DynamicObjectCollection objects =super.getData(start, limit);
			//动态添加属性
	        DynamicSimpleProperty property = new DynamicSimpleProperty();
	        property.setName("usetime");
	        objects.getDynamicObjectType().addProperty(property);
	        for (int i = 0; i < objects.size(); i++) {
	            DynamicObject object = objects.get(i);
                if(!object.containsProperty("createtime") || !object.containsProperty("finishtime")) {
                    // 列表上不含有计算耗时所需的字段
                    continue;
                }
	        	String useTime = getUseTime(object.getDate("createtime"), object.getDate("finishtime"));
	        	object.set("usetime", useTime);
	        }
			return objects;
		}
		
	}

	/**
	 * Missing either date gives "". A gap under one second divides to 0 and gives "1" plus the
	 * second label. Otherwise leading zero units are dropped, but lower units are kept once a
	 * higher one shows: 3725 s gives 1 hour, 2 minutes, 5 seconds; 3605 s gives 1 hour, 0 minutes,
	 * 5 seconds; 45 s gives 45 seconds.
	 */
	private String getUseTime(Date createtime,Date finishTime) {
		// 候选显示文字
		String secondDes = ResManager.loadKDString("秒", "ExportLogListPlugin_2", "bos-log-formplugin");
		String minuteDes = ResManager.loadKDString("分钟", "ExportLogListPlugin_1", "bos-log-formplugin");
		String hourDes = ResManager.loadKDString("小时", "ExportLogListPlugin_0", "bos-log-formplugin");
		String useTime = "" + 1 + secondDes;

		if (null != createtime && null != finishTime) {
			long between = (finishTime.getTime() - createtime.getTime()) / 1000;// 除以1000是为了转换成秒

			if (between != 0) {

				StringBuilder sb = new StringBuilder();
				long hour = between / 3600;
				long minute = between % 3600 / 60;
				long second = between % 60;
				if (hour != 0) {
					sb.append(hour).append(hourDes);
					sb.append(minute).append(minuteDes);
					sb.append(second).append(secondDes);
				} else if (minute != 0) {
					sb.append(minute).append(minuteDes);
					sb.append(second).append(secondDes);
				} else {
					sb.append(second).append(secondDes);
				}

				useTime = sb.toString();
			}
		} else {
			useTime = "";
		}
		return useTime;
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		// Only finishtime is checked; a failed check aborts the query with a business exception
		// whose message carries the month limit from getQueryMonthInterval.
		List<QFilter> qfilters = e.getQFilters();
		List<String> timeFieldList = new ArrayList<>(10);
	    timeFieldList.add("finishtime");
        if (!TimeFilterLimitUtils.check(qfilters, timeFieldList)) {
            // 超过允许查询的月份范围
        	throw new KDBizException(String.format(ResManager.loadKDString("时间查询范围不能超过%d个月", "LogOperactionListPlugin_0", "bos-log-formplugin"),  TimeFilterLimitUtils.getQueryMonthInterval()));
        }
	}

}
