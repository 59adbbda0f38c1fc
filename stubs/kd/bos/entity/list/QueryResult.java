/* Stand-in for the platform host: one page of list rows, each with its shown values, plus summaries and number formats. */
package kd.bos.entity.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

/**
 * Carries one page of rows with their shown values, summaries and number formats, exactly as the
 * constructor gets them.
 */
public class QueryResult {

    private final DynamicObjectCollection collection;
    private final List<FormatRowData> formatRowDatas;
    private final List<SummaryResult> summaryResults;
    private final NumberFormatProvider numberFormatProvider;

    public QueryResult(DynamicObjectCollection collection, List<FormatRowData> formatRowDatas,
        List<SummaryResult> summaryResults, NumberFormatProvider numberFormatProvider) {
        this.collection = collection;
        this.formatRowDatas = formatRowDatas;
        this.summaryResults = summaryResults;
        this.numberFormatProvider = numberFormatProvider;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public List<FormatRowData> getFormatRowDatas() {
        return formatRowDatas;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }
}
