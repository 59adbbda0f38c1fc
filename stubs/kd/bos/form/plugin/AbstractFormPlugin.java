/* Stand-in for the platform host: the base of form plug-ins; the view fires these events in the platform's order. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;

/**
 * Reaches model, page cache and controls through the view given to setView; event handlers are
 * empty, and both listener methods register keys as FormView click listeners.
 */
public class AbstractFormPlugin implements IConfirmCallBack, ICloseCallBack, IFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        ((FormView)view).addClickListeners(keys);
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void click(EventObject e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void initialize() {
    }

    public void addItemClickListeners(String... keys) {
        ((FormView)view).addClickListeners(keys);
    }

    public void itemClick(ItemClickEvent e) {
    }
}
