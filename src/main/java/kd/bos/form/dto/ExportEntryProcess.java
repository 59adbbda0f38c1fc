/*
 * Mutable pair of counts for entry export progress: rows already exported and total rows. The
 * no-argument constructor and setters let an instance be rebuilt from its serialized form.
 */
package kd.bos.form.dto;

/**
 * 单据体按模板导出的进度：已导出行数与总行数，以JSON存于页面缓存
 */
public class ExportEntryProcess {

    /**
     * 已导出的行数
     */
    private int process;

    /**
     * 需导出的总行数
     */
    private int total;

    /**
     * 供反序列化使用
     */
    public ExportEntryProcess() {
    }

    public ExportEntryProcess(int process, int total) {
        this.process = process;
        this.total = total;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
