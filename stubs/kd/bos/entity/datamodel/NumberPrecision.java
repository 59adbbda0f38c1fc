/* Stand-in for the platform host: a number with how to show it (precision, sign, grouping). */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {

    private final BigDecimal result;
    private final int precision;
    private String sign = "";
    private boolean showSign;
    private boolean groupingUsed = true;
    private boolean stripTrailingZeros;

    public NumberPrecision(BigDecimal result, int precision) {
        this.result = result;
        this.precision = precision;
    }

    public BigDecimal getResult() {
        return result;
    }

    public int getPrecision() {
        return precision;
    }

    public String getSign() {
        return sign;
    }

    public boolean isShowSign() {
        return showSign;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    public boolean isStripTrailingZeros() {
        return stripTrailingZeros;
    }
}
