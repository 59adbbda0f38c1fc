/*
 * Deletes the files behind import and export log records from the file service and marks those
 * records as cleaned. deleteFile runs the whole flow: collectPathsAndNeedUpdateLogS picks records
 * and flags them in memory, deleteFileInFileServer removes their paths in batches and returns the
 * primary keys of records with a failure, and updateDeletedLogS saves only the other flagged
 * records. The isdeleted field holds the state: "1" means fully cleaned and skipped, while "2"
 * marks an import record whose source file alone was removed. Import records take their paths from
 * the JSON data field, and export records take theirs from the download URL.
 */
package kd.bos.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.util.ImportLogDeleteFileUtil;
import kd.bos.web.actions.utils.FilePathUtil;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class DeleteImpExtFileUtil {

    private static final Log log = LogFactory.getLog(DeleteImpExtFileUtil.class);
    private final static String IS_DELETED = "isdeleted";
    private final static String DOWNLOADURL = "downloadurl";
    /**
     * Marker that comes just before the file path in a URL; both URL parsers split on it.
     */
    private final static String PATH = "path=";
    private final static String BILLNO = "billno";
    private static final String BOS_EXPORT = "bos-export";

    /**
     * An empty array returns at once. Flags are set only in memory first and saved after deletion,
     * so a record whose delete failed keeps its stored flag.
     */
    public static void deleteFile(final DynamicObject[] logObjS, boolean isImport) {
        if (logObjS.length == 0) {
            return;
        }
        List<DynamicObject> needUpdateLogDynS = new ArrayList<>(16);
        // 收集需要删除的文件路径和需要更新的日志
        List<LogPath> logPaths = collectPathsAndNeedUpdateLogS(logObjS, needUpdateLogDynS, isImport);
        //删除文件服务器文件
        if (!CollectionUtils.isEmpty(logPaths)) {
            // With writeLog false no application log is written, so the operation and form
            // arguments can be null.
            Set<Object> failDeletePkIds = deleteFileInFileServer(logPaths, false, null, null, null, null);
            //更新删除成功的日志
            updateDeletedLogS(needUpdateLogDynS, failDeletePkIds);
        }
    }

    /**
     * Skips records already at "1" and records with no resolvable path; a record is kept when it
     * has an error file or is not at "2". Kept records are flagged and appended to the caller's
     * list, which this method fills as a side effect. Example: an import record at "0" with only a
     * source file becomes "2"; with an error-file URL it becomes "1"; every export record becomes
     * "1".
     */
    public static List<LogPath> collectPathsAndNeedUpdateLogS(final DynamicObject[] logObjS, final List<DynamicObject> needUpdateLogDynS, final boolean isImport) {
        List<LogPath> logPaths = new ArrayList<>(16);
        for (DynamicObject logObj : logObjS) {
            String isDeleted = logObj.getString(IS_DELETED);
            if (StringUtils.equals("1", isDeleted)) {
                continue;
            }
            Optional<LogPath> optional = resolve(logObj, isImport);
            if (!optional.isPresent()) {
                continue;
            }
            LogPath logPath = optional.get();
            if (logPath.isExistErrFile() || !"2".equals(logObj.get(IS_DELETED))) {
                logPaths.add(logPath);
                if (logPath.isExistErrFile() || !isImport) {
                    logObj.set(IS_DELETED, "1");
                } else {
                    logObj.set(IS_DELETED, "2");
                }
                needUpdateLogDynS.add(logObj);
            }

        }
        return logPaths;
    }

    private static Optional<LogPath> resolve(DynamicObject logDynamicObject, final boolean isImport) {
        if (isImport) {
            return resolveImportSourceAndErrFileUrl(logDynamicObject);
        } else {
            return resolveExportFileUrl(logDynamicObject);
        }
    }

    /**
     * A null set, which deleteFileInFileServer returns only for a null path list, saves nothing.
     * Otherwise records whose primary key is in the failure set are left out, so their in-memory
     * flag is never persisted.
     */
    public static void updateDeletedLogS(final List<DynamicObject> needUpdateLogDynS, Set<Object> failDeletePkIds) {
        if (failDeletePkIds == null) {
            return;
        }
        List<DynamicObject> deletedLogDynS = needUpdateLogDynS.stream()
                .filter(updateDynamicObject -> !failDeletePkIds.contains(updateDynamicObject.getPkValue())).collect(Collectors.toList());
        OperateOption option = OperateOption.create();
        option.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.update(deletedLogDynS.toArray(new DynamicObject[0]), option);
    }

    /**
     * Each path of a record is deleted through the file service; a failure logs the error and adds
     * the record's primary key to the returned set. Paths holding the temp-file download marker
     * are skipped and count as success. With writeLog true an app log with the bill number follows
     * each deleted path, but once one path of a record fails, its later paths are still tried and
     * no longer logged.
     */
    public static Set<Object> deleteFileInFileServer(final List<LogPath> logPaths, final boolean writeLog, String opName, String opDesc, String formId, String bizAppId) {
        if (logPaths == null) {
            return null;
        }
        Set<Object> failDeletePkIds = new HashSet<>(16);
        // Partition yields views of up to 1000 records, and a 3000 ms pause follows every batch,
        // the last one included. Example: 2500 records run as 1000, 1000 and 500 with three
        // pauses.
        final List<List<LogPath>> splitLogPaths = Lists.partition(logPaths, 1000);
        for (List<LogPath> splitLogPath : splitLogPaths) {
            for (LogPath logPath : splitLogPath) {
                boolean deleted = true;
                final Set<String> pathSet = logPath.getPathSet();
                for (String path : pathSet) {
                    if (path.contains("tempfile/download.do?configKey")) {
                        continue;
                    }
                    try {
                        ImportLogDeleteFileUtil.getFileService().delete(path);
                    } catch (Exception e) {
                        log.error(e);
                        failDeletePkIds.add(logPath.getPkId());
                        deleted = false;
                    }
                    if (deleted && writeLog) {
                        ImportLogDeleteFileUtil.createAppLog(formId, bizAppId, new MultiLangEnumBridge("删除文件", "ExportLogDeleteFileListPlugin_15", BOS_EXPORT), new MultiLangEnumBridge("编号%s，删除文件成功。", "ExportLogDeleteFileListPlugin_16", BOS_EXPORT), new String[]{logPath.getBillNo()});
                    }
                }
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                log.error("[导入导出文件清理分批失败] ：" + e);
                // Stops at the interrupt and keeps it set; the logs of the batches not reached count
                // as failed, so they keep their flag.
                Thread.currentThread().interrupt();
                // indexOf finds the first element equal to the current batch's last record;
                // everything after it was not reached. Example: an interrupt after the first of
                // three batches gives next = 1000, so records 1000 to 2499 count as failed.
                int next = logPaths.indexOf(splitLogPath.get(splitLogPath.size() - 1)) + 1;
                logPaths.subList(next, logPaths.size()).forEach(notReached -> failDeletePkIds.add(notReached.getPkId()));
                break;
            }
        }
        // Logs the number of records handed in, not the number of files deleted.
        log.warn("[删除导入导出文件]" + logPaths.size() + "个");
        return failDeletePkIds;
    }

    /**
     * Blank or unparsable data yields empty. Each key of the info object names an entry: its
     * srcFile is taken unless the record is at "2", and its errFile counts only when splitting on
     * "path=" gives exactly two parts. Example: "x?path=a/b.xlsx" gives "a/b.xlsx" and marks an
     * error file.
     */
    private static Optional<LogPath> resolveImportSourceAndErrFileUrl(DynamicObject dynamicObject) {
        String jsonData = dynamicObject.getString("data");

        if (StringUtils.isBlank(jsonData)) {
            return Optional.empty();
        }
        JSONObject data;
        try {
            data = JSON.parseObject(jsonData);
        } catch (Exception e) {
            return Optional.empty();
        }

        JSONObject info = data.getJSONObject("info");
        // Data without an info object has no file to delete.
        Set<String> pathSet = info == null ? Collections.emptySet() : info.keySet();
        Set<String> set = pathSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet());

        if (CollectionUtils.isEmpty(set)) {
            return Optional.empty();
        }
        Set<String> deletePathSet = new HashSet<>(16);
        boolean isExistErrFile = false;
        for (String key : set) {
            JSONObject jsonObject = info.getJSONObject(key);
            String isOnlyDeletedSrcFile = dynamicObject.getString(IS_DELETED);
            if (!StringUtils.equals("2", isOnlyDeletedSrcFile)) {
                String srcFileUrl = jsonObject.getString("srcFile");
                if (StringUtils.isNotBlank(srcFileUrl)) {
                    deletePathSet.add(srcFileUrl);
                }
            }
            String errFileUrl = jsonObject.getString("errFile");
            if (StringUtils.isBlank(errFileUrl) || !errFileUrl.contains(PATH)) {
                continue;
            }
            String[] split = errFileUrl.split(PATH);
            if (split.length != 2) {
                continue;
            }
            String path = split[1];
            deletePathSet.add(path);
            isExistErrFile = true;
        }

        // A LogPath is returned even when no path was found, so the caller may still flag the
        // record though no file is deleted.
        return Optional.of(new LogPath(dynamicObject.getPkValue(), dynamicObject.getString(BILLNO), deletePathSet, isExistErrFile));
    }

    /**
     * The download URL must split on "path=" into exactly two parts; the part after it goes with
     * "attach" to FilePathUtil.dealPath to build the single path. This result is built without an
     * error-file mark.
     */
    private static Optional<LogPath> resolveExportFileUrl(DynamicObject dynamicObject) {
        String downloadUrl = dynamicObject.getString(DOWNLOADURL);
        if (StringUtils.isBlank(downloadUrl)) {
            return Optional.empty();
        }
        String[] urlParts = downloadUrl.split(PATH);
        if (urlParts.length != 2) {
            return Optional.empty();
        }
        String id = urlParts[1];
        String path = FilePathUtil.dealPath(id, "attach");
        return Optional.of(new LogPath(dynamicObject.getPkValue(), dynamicObject.getString(BILLNO), Collections.singleton(path)));
    }

}
