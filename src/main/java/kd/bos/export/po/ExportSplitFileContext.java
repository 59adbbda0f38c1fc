/*
 * Carries state across the files of a split list export: how many bills have been exported so far
 * and, for each query batch, its summary results for the totals row. The list is held by
 * reference, not copied.
 */
package kd.bos.export.po;

import java.util.List;

import kd.bos.entity.list.SummaryResult;

/**
 * 按列表分文件导出时跨文件累计的状态：已导出单据数，及各批查询的汇总结果（合计行用）
 */
public class ExportSplitFileContext {

    private int complete;

    private List<List<SummaryResult>> summaryResultsList;

    public ExportSplitFileContext(int complete, List<List<SummaryResult>> summaryResultsList) {
        this.complete = complete;
        this.summaryResultsList = summaryResultsList;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public List<List<SummaryResult>> getSummaryResultsList() {
        return summaryResultsList;
    }

    public void setSummaryResultsList(List<List<SummaryResult>> summaryResultsList) {
        this.summaryResultsList = summaryResultsList;
    }
}
