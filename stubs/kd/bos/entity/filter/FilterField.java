/* Stand-in for the platform host: a field of an entity named in a filter or summary. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final IDataEntityProperty fieldProp;

    private FilterField(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        return new FilterField(entityType.findProperty(fieldName.split("\\.")[0]));
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
