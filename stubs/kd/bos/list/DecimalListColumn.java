/* Stand-in for the platform host: a number list column, maybe showing zeros. */
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
