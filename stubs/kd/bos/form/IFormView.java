/* Stand-in for the platform host: a form view as the plug-ins see it. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> T getControl(String key);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message, int delay);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void download(String url);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void hideLoading();

    void returnDataToParent(Object data);

    void close();

    void addPlugin(Object plugin);

    void showTipNotification(String message, Integer delay);
}
