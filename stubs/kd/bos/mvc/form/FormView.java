/*
 * Stand-in for the platform host: a form view. It keeps its page cache, its controls by key and its
 * show parameter; it creates the plug-ins registered for its form id and fires their events in the
 * platform's order; a form it shows is in its app. What the user would see (notifications, messages,
 * confirms, downloads, forms opened and closed) is recorded in order in CLIENT; confirms wait for the
 * user's answer.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.HostInput;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    /** Everything shown to the user, in order, as "[kind] text". */
    public static final List<String> CLIENT = new CopyOnWriteArrayList<>();

    private final FormShowParameter parameter;
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    protected final List<Object> plugins = new CopyOnWriteArrayList<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> hidden = ConcurrentHashMap.newKeySet();
    private final LinkedList<Object[]> confirms = new LinkedList<>();
    private IDataModel model;
    private Object returnData;
    private volatile boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageCache = new PageCache(parameter.getPageId());
        JSONObject def = HostInput.definition(parameter.getFormId());
        if (def != null && parameter.getCaption() == null) {
            parameter.setCaption(def.getString("caption"));
        }
        JSONArray defControls = def == null ? null : def.getJSONArray("controls");
        for (Object item : defControls == null ? new JSONArray() : defControls) {
            JSONObject control = (JSONObject)item;
            String type = control.getString("type");
            addControl(control.getString("key"), TypesContainer.createInstance(
                type.contains(".") ? type : "kd.bos.form.control." + type));
        }
        JSONArray defPlugins = def == null ? null : def.getJSONArray("plugins");
        for (Object className : defPlugins == null ? new JSONArray() : defPlugins) {
            addPlugin(TypesContainer.createInstance(className.toString()));
        }
        SessionManager.getCurrent().put(this);
    }

    /** Opens a form as the platform does: creates the view and fires its plug-ins' events in order. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        view.setModel(new FormModel(parameter.getFormId()));
        return view.fireOpen();
    }

    public FormView fireOpen() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> ((AbstractFormPlugin)p).initialize());
        plugins.forEach(p -> ((AbstractFormPlugin)p).registerListener(e));
        if (model != null && model.getDataEntity().getDataEntityState().getFromDatabase()) {
            plugins.forEach(p -> ((AbstractFormPlugin)p).afterLoadData(e));
        } else {
            plugins.forEach(p -> ((AbstractFormPlugin)p).afterCreateNewData(e));
        }
        plugins.forEach(p -> ((AbstractFormPlugin)p).afterBindData(e));
        return this;
    }

    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public void addPlugin(Object plugin) {
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin)plugin).setView(this);
        }
        plugins.add(plugin);
    }

    public List<Control> getControls() {
        return new ArrayList<>(controls.values());
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            clickKeys.add(key);
        }
    }

    /** The user clicks a control. */
    public void click(String key) {
        if (clickKeys.contains(key)) {
            EventObject e = new EventObject(controls.get(key));
            plugins.forEach(p -> ((AbstractFormPlugin)p).click(e));
        }
    }

    /** Runs an operation of the view's entity as the platform does; its definition is in the entity's "operations". */
    public OperationResult invokeOperation(String operateKey) {
        JSONArray operations = HostInput.definition(getEntityId()).getJSONArray("operations");
        for (Object item : operations == null ? new JSONArray() : operations) {
            JSONObject op = (JSONObject)item;
            if (operateKey.equals(op.getString("key"))) {
                DefaultDynamicFormOperate operate = TypesContainer.createInstance(op.getString("class"));
                operate.init(this, getEntityId(), op);
                return operate.execute();
            }
        }
        throw new IllegalArgumentException("no operation " + operateKey + " on " + getEntityId());
    }

    /** Whether a confirm waits for the user's answer. */
    public synchronized boolean hasConfirm() {
        return !confirms.isEmpty();
    }

    /** The user answers the oldest open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm;
        synchronized (this) {
            confirm = confirms.removeFirst();
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener)confirm[1];
        CLIENT.add("[answer] " + result);
        listener.getHandler().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model != null ? model.getDataEntityType().getName() : parameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T)controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IFormController.class) {
            return (T)(IFormController)() -> {
                EventObject e = new EventObject(this);
                plugins.forEach(p -> ((AbstractFormPlugin)p).registerListener(e));
            };
        } else if (type == FormViewPluginProxy.class) {
            return (T)createPluginProxy();
        } else if (type == IClientViewProxy.class) {
            return (T)new ClientViewProxy(this);
        }
        return null;
    }

    protected FormViewPluginProxy createPluginProxy() {
        return new FormViewPluginProxy(plugins);
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    /** An open view of the session by its page id. */
    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /** Opens a form from this view: it is in this view's app unless it names its own. */
    @Override
    public void showForm(FormShowParameter child) {
        if (child.getAppId() == null) {
            child.setAppId(parameter.getAppId());
        }
        child.setParentPageId(getPageId());
        child.setRootPageId(parameter.getRootPageId() != null ? parameter.getRootPageId() : getPageId());
        CLIENT.add("[form] " + child.getFormId());
        open(child);
    }

    private void record(String kind, String text) {
        CLIENT.add("[" + kind + "] " + text);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        record("confirm", message);
        synchronized (this) {
            confirms.add(new Object[] {message, listener});
        }
    }

    /**
     * The detail, confirm type and button names are dropped here, unlike the platform, which shows
     * them in the client's message box; only the message and listener reach the queue.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void download(String url) {
        record("download", url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    /**
     * Does nothing here, unlike the platform, which sends the changed metadata to the client's
     * control.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    /**
     * Does nothing here, unlike the platform, which removes the client's loading indicator.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the view unless a plug-in cancels, then tells the opener's close call-back. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> ((AbstractFormPlugin)p).beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        record("close", parameter.getFormId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        FormView parent = (FormView)getParentView();
        if (callBack != null && parent != null) {
            Object handler = null;
            for (Object plugin : parent.plugins) {
                handler = plugin.getClass().getName().equals(callBack.getClassName()) ? plugin : handler;
            }
            if (handler == null) {
                handler = TypesContainer.createInstance(callBack.getClassName());
            }
            if (handler instanceof ICloseCallBack) {
                ((ICloseCallBack)handler).closedCallBack(
                    new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
            }
        }
    }

    /** Pending confirms' messages, oldest first. */
    public synchronized List<String> getConfirms() {
        List<String> messages = new ArrayList<>();
        confirms.forEach(c -> messages.add((String)c[0]));
        return messages;
    }

    /** Whether a control or item is shown (plug-ins hide them with setVisible). */
    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    /** The user clicks an item of a toolbar; hidden items cannot be clicked. */
    public void clickItem(String toolbarKey, String itemKey) {
        if (clickKeys.contains(toolbarKey) && isVisible(itemKey)) {
            ItemClickEvent e = new ItemClickEvent(this, itemKey);
            plugins.forEach(p -> ((AbstractFormPlugin)p).itemClick(e));
        }
    }

    /**
     * The delay is ignored here, as in the int overload, unlike the platform, which keeps the tip
     * shown for that time.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        record("tip", message);
    }
}
