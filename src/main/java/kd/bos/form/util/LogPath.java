/*
 * Record of a log entry's primary key, bill number, file paths and an error-file flag, all fixed
 * at construction. The three-argument constructor sets the flag to false.
 */
package kd.bos.form.util;

import java.util.Set;

/**
 * 导入导出日志的待删除文件：日志主键、编号、文件路径，及是否含错误文件
 */
public class LogPath {

    private final Object pkId;

    private final String billNo;

    /**
     * The set is kept by reference, so the caller's later changes to it show here.
     */
    private final Set<String> pathSet;

    private final boolean existErrFile;

    public LogPath(Object pkId, String billNo, Set<String> pathSet) {
        this(pkId, billNo, pathSet, false);
    }

    public LogPath(Object pkId, String billNo, Set<String> pathSet, boolean existErrFile) {
        this.pkId = pkId;
        this.billNo = billNo;
        this.pathSet = pathSet;
        this.existErrFile = existErrFile;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Set<String> getPathSet() {
        return pathSet;
    }

    public boolean isExistErrFile() {
        return existErrFile;
    }
}
