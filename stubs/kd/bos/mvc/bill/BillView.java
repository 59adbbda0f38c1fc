/*
 * Stand-in for the platform host: a bill view of an entity showing one row: a stored bill (opened
 * by primary key) or a new, unsaved one; its form plug-ins are the entity definition's "plugins";
 * each entry is shown in a grid (EntryGrid) of its fields' edits, each sub-entry in a SubEntryGrid.
 */
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.DataStore;
import kd.bos.host.HostInput;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(BillShowParameter parameter, DynamicObject dataEntity) {
        super(parameter);
        setModel(new BillModel(dataEntity));
        addEntryGrids(dataEntity.getDynamicObjectType(), HostInput.definition(parameter.getFormId()));
    }

    /** A grid for each entry, with an edit for each of its fields; a field defined "visible": false is a hidden column. */
    private void addEntryGrids(DynamicObjectType type, JSONObject def) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && getControl(prop.getName()) == null) {
                EntryGrid grid = prop instanceof SubEntryProp ? new SubEntryGrid() : new EntryGrid();
                addControl(prop.getName(), grid);
                for (IDataEntityProperty field : ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!(field instanceof PKFieldProp) && !(field instanceof EntryProp)) {
                        FieldEdit edit = FieldEdit.of(field);
                        edit.setVisible(isVisible(def, prop.getName(), field.getName()));
                        grid.addFieldEdit(edit);
                        addControl(field.getName(), edit);
                    }
                }
                addEntryGrids(((EntryProp)prop).getDynamicCollectionItemPropertyType(), def);
            }
        }
    }

    private static boolean isVisible(JSONObject def, String entryKey, String fieldKey) {
        for (Object entry : def == null ? new JSONArray() : def.getJSONArray("fields")) {
            if (entryKey.equals(((JSONObject)entry).getString("key"))) {
                for (Object field : ((JSONObject)entry).getJSONArray("fields")) {
                    if (fieldKey.equals(((JSONObject)field).getString("key"))) {
                        return !Boolean.FALSE.equals(((JSONObject)field).getBoolean("visible"));
                    }
                }
            }
        }
        return true;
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
