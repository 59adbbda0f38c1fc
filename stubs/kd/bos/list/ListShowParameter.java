/* Stand-in for the platform host: what a list is opened with. */
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListUserOption listUserOption;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillTypeId() {
        return billFormId;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /** Whether the list is opened to pick rows (a lookup); not here. */
    public boolean isLookUp() {
        return false;
    }

    /** A list runs with the configuration of its bill form. */
    @Override
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(billFormId);
    }

    private boolean multiSelect = true;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
