/*
 * Stand-in for the platform host: the web client of one view; client actions are recorded as shown to
 * the user. Asked by "getGridInfo" for an entry
 * grid's layout, it saves it in the user's settings under the view's setting key, as the client does:
 * {entryKey: {cs: [visible column keys], cwg: [{colId, name, children}], cw: {key: width}}}.
 */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Object control = view.getControl(key);
        if ("getGridInfo".equals(methodName) && control instanceof EntryGrid) {
            long userId = RequestContext.get().getCurrUserId();
            String settingKey = view.getFormShowParameter().getSettingKey();
            String saved = UserConfigServiceHelper.getSetting(userId, settingKey);
            JSONObject settings = saved == null ? new JSONObject() : JSON.parseObject(saved);
            settings.put(key, ((EntryGrid)control).getGridInfo());
            UserConfigServiceHelper.saveSetting(userId, settingKey, settings.toJSONString());
        }
    }

    @Override
    public void addAction(String actionName, Object param) {
        FormView.CLIENT.add("[" + actionName + "] " + param);
    }
}
