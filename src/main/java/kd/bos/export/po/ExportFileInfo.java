/*
 * Describes one output file of a split export: the primary-key batches of the bills in it, its
 * local url, and whether it ends a big bill spread over several files. For list export it also
 * holds the file's row count and its selected rows.
 */
package kd.bos.export.po;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 导出的一个文件：其单据分批主键、本地地址，及是否为大单据的最后一部分
 */
public class ExportFileInfo {

    /** 单个文件最大行数，Excel最大行数1048576扣除表头 */
    public static int maxFileRowSize = 1000000;

    private List<List<Object>> pkIdGroups = new ArrayList<>();

    private String url;

    /**
     * Defaults to true, so a file counts as ending its bill unless it is set to false.
     */
    private boolean bigBillComplete = true;

    /** 按列表导出：本文件的行数（未选中时按行数分文件） */
    private int batchSize;

    /** 按列表导出：本文件导出的选中行 */
    private List<ListSelectedRow> selectedRowList = new ArrayList<>();

    /**
     * 行数需要的文件数，如2500000行为3个文件
     */
    public static int getFileCount(Integer rowCount) {
        // Rounds up: at 1000000 rows a file, 2500000 rows give (2500000 + 999999) / 1000000 = 3,
        // and 0 rows give 0.
        return (rowCount + maxFileRowSize - 1) / maxFileRowSize;
    }

    public List<List<Object>> getPkIdGroups() {
        return pkIdGroups;
    }

    public void setPkIdGroups(List<List<Object>> pkIdGroups) {
        this.pkIdGroups = pkIdGroups;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getBigBillComplete() {
        return bigBillComplete;
    }

    public void setBigBillComplete(boolean bigBillComplete) {
        this.bigBillComplete = bigBillComplete;
    }

    public List<ListSelectedRow> getSelectedRowList() {
        return selectedRowList;
    }

    public void setSelectedRowList(List<ListSelectedRow> selectedRowList) {
        this.selectedRowList = selectedRowList;
    }
}
