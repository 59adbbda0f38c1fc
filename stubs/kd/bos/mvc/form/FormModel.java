/* Stand-in for the platform host: the data model of a dynamic form (not a bill): one new, empty row of the form. */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormModel(String formId) {
        MainEntityType type = new MainEntityType();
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
