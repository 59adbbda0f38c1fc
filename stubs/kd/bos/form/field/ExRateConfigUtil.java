/* Stand-in for the platform host: exchange rate settings; precision control is off. */
package kd.bos.form.field;

public class ExRateConfigUtil {

    public static boolean isEnableExRatePrecisionControl() {
        return false;
    }
}
