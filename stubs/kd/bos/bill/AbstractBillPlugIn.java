/* Stand-in for the platform host: the base of bill form plug-ins, with the bill's data model. */
package kd.bos.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {

    public IDataModel getModel() {
        return getView().getModel();
    }
}
