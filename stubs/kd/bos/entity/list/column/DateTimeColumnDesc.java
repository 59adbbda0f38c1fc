/* Stand-in for the platform host: a date or date-time column; its value is {shown text, date}. */
package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;

public class DateTimeColumnDesc extends ColumnDesc {

    public DateTimeColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object value = super.getValue(row);
        if (!(value instanceof Date)) {
            return value;
        }
        String pattern = fieldProp instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        return new Object[] {new SimpleDateFormat(pattern).format((Date)value), value};
    }
}
