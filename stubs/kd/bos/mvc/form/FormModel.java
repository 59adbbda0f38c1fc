/* Stand-in for the platform host: the data model of a dynamic form (not a bill): one new, empty row of the form (of its definition's fields and entries, when it has them). */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.HostInput;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormModel(String formId) {
        JSONObject def = HostInput.definition(formId);
        MainEntityType type = def != null && def.containsKey("type") ? EntityMetadataCache.getDataEntityType(formId)
            : new MainEntityType();
        type.setName(formId);
        this.dataEntity = type.createInstance();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType)dataEntity.getDynamicObjectType();
    }

    @Override
    public boolean getDataChanged() {
        return false;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
    }
}
