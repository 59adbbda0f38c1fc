package kd.bos.form.dto;

/**
 * 单据体按模板导出时，一个单据体的导出结果
 */
public class ExportEntryTemplateResult {

    /**
     * 是否导出完成
     */
    private boolean completed;

    /**
     * 单据体标识
     */
    private String entryKey;

    /**
     * 导出失败的原因
     */
    private String errorMsg;

    /**
     * 导出的行数
     */
    private int total;

    /**
     * 是否分页导出
     */
    private boolean splitEntry;

    /**
     * 导出失败
     *
     * @param entryKey 单据体标识
     * @param errorMsg 失败原因
     */
    public ExportEntryTemplateResult(String entryKey, String errorMsg) {
        // This is the failure form: completed stays false, total is 0 and splitEntry is false.
        this.entryKey = entryKey;
        this.errorMsg = errorMsg;
    }

    /**
     * 导出结束
     *
     * @param completed 是否完成
     * @param entryKey 单据体标识
     * @param total 导出的行数
     * @param splitEntry 是否分页导出
     */
    public ExportEntryTemplateResult(boolean completed, String entryKey, int total, boolean splitEntry) {
        // errorMsg stays null here, so a null message marks a result that did not fail.
        this.completed = completed;
        this.entryKey = entryKey;
        this.total = total;
        this.splitEntry = splitEntry;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
