/* Stand-in for the platform host: a decimal field with its scale. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private int scale = 2;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The field that controls the precision, such as a currency; none here. */
    public String getControlPropName() {
        return null;
    }

    private boolean zeroShow;

    /** Whether a zero value is shown (the input's field "zeroShow"). */
    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
