/* Stand-in for the platform host: an exchange rate field between two currency fields. */
package kd.bos.entity.property;

public class ExchangeRateProp extends DecimalProp {

    private String originalCurrencyFieldKey;
    private String targetCurrencyFieldKey;

    public String getOriginalCurrencyFieldKey() {
        return originalCurrencyFieldKey;
    }

    public String getTargetCurrencyFieldKey() {
        return targetCurrencyFieldKey;
    }
}
