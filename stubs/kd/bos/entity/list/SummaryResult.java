/* Stand-in for the platform host: the summary of one list field over a page of rows. */
package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    private final String fieldName;
    private final NumberPrecision numberPrecision;

    public SummaryResult(String fieldName, NumberPrecision numberPrecision) {
        this.fieldName = fieldName;
        this.numberPrecision = numberPrecision;
    }

    public String getFieldName() {
        return fieldName;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }
}
