/* Stand-in for the platform host: a number with how to show it (precision, sign, grouping, trailing zeros). */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberPrecision {

    private BigDecimal result;
    private int precision;
    private String sign = "";
    private boolean showSign;
    private boolean groupingUsed = true;
    private boolean stripTrailingZeros;

    public NumberPrecision(BigDecimal result, int precision) {
        this.result = result;
        this.precision = precision;
    }

    /** The number at its own scale. */
    public NumberPrecision(BigDecimal result) {
        this(result, Math.max(0, result.scale()));
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    /** Adds another result of the same field, as a summary over several pages does. */
    public void addResult(BigDecimal other) {
        this.result = result.add(other);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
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

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    /** The number as shown: rounded to the precision, grouped by thousands if asked, trailing zeros dropped if asked. */
    @Override
    public String toString() {
        BigDecimal shown = result.setScale(Math.max(0, precision), RoundingMode.HALF_UP);
        if (stripTrailingZeros && shown.scale() > 0) {
            shown = shown.stripTrailingZeros();
            shown = shown.scale() < 0 ? shown.setScale(0) : shown;
        }
        DecimalFormat format = new DecimalFormat(groupingUsed ? "#,##0" : "0");
        format.setMinimumFractionDigits(Math.max(0, shown.scale()));
        format.setMaximumFractionDigits(Math.max(0, shown.scale()));
        return sign + format.format(shown);
    }
}
