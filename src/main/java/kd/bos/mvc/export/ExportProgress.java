package kd.bos.mvc.export;

/**
 * 导出进度反馈
 */
public interface ExportProgress {

    /** 反馈总数与已完成数 */
    void feedbackProgress(int total, int complete);

    /** 反馈导出日志主键 */
    void feedbackLogId(Object logId);

    /** 反馈文件下载地址 */
    void feedbackFileUrl(String url);

    /** 反馈失败信息 */
    void fail(String message);

    /** 导出结束 */
    void complete();
}
