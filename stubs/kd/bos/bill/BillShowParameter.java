/* Stand-in for the platform host: what a bill form is opened with. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    public String getBillTypeId() {
        return getFormId();
    }
}
