/* Stand-in for the platform host: what a form is opened with. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * The service app id, cancel-right and cancel-data-right have no setters here, so they stay null,
 * 0 and false, whereas the platform's parameter lets callers set them; getFormConfig rebuilds the
 * configuration from the definitions on every call.
 */
public class FormShowParameter {

    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private int cancelRight;
    private boolean cancelDataRight;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public int getCancelRight() {
        return cancelRight;
    }

    public boolean isCancelDataRight() {
        return cancelDataRight;
    }

    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** The key the user's settings of the form are kept under: the form id. */
    public String getSettingKey() {
        return formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    private kd.bos.bill.OperationStatus status;

    /** The status the form opens in (new, edit, view). */
    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }
}
