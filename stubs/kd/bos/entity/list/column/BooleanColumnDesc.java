/* Stand-in for the platform host: a check box column (show style 0: a check mark, no own titles). */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BooleanColumnDesc extends ColumnDesc {

    private int checkBoxItemShowStyle;
    private Object oTitle;
    private Object xTitle;

    public BooleanColumnDesc(String key, IDataEntityProperty fieldProp) {
        super(key, fieldProp);
    }

    public int getCheckBoxItemShowStyle() {
        return checkBoxItemShowStyle;
    }

    public Object getOTitle() {
        return oTitle;
    }

    public Object getXTitle() {
        return xTitle;
    }
}
