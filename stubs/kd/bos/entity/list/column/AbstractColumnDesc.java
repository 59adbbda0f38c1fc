/*
 * Stand-in for the platform host: how a list column reads its value from a list row. Columns are
 * described by the field they show; a value is masked as the privacy centre masks the field (the
 * input's "desensitize" rule), else passes unchanged.
 */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.format.FormatObject;
import kd.bos.host.HostServices;

public abstract class AbstractColumnDesc {

    protected final String key;
    protected final IDataEntityProperty fieldProp;
    private FormatObject userFormat;
    private int formaType;

    protected AbstractColumnDesc(String key, IDataEntityProperty fieldProp) {
        this.key = key;
        this.fieldProp = fieldProp;
    }

    /** The value of the column's field in the row. */
    public Object getValue(DynamicObject row) {
        return row == null ? null : row.get(fieldProp.getName());
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }

    public void setFormaType(int formaType) {
        this.formaType = formaType;
    }

    public Object getDesensitizeValue(String lang, DynamicObject row, Object value) {
        return HostServices.desensitize(fieldProp, value);
    }
}
