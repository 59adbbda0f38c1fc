/*
 * Stand-in for the platform host: a bill view of an entity showing one row: a stored bill (opened
 * by primary key) or a new, unsaved one; its form plug-ins are the entity definition's "plugins".
 */
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(BillShowParameter parameter, DynamicObject dataEntity) {
        super(parameter);
        setModel(new BillModel(dataEntity));
    }

    /** Opens the entity's bill with this primary key, or a new bill when the key is null. */
    public static BillView open(String entityId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setAppId(EntityMetadataCache.getDataEntityType(entityId).getAppId());
        DynamicObject bill = pk == null ? EntityMetadataCache.getDataEntityType(entityId).createInstance()
            : DataStore.find(entityId, pk);
        BillView view = new BillView(parameter, bill);
        view.fireOpen();
        return view;
    }
}
