/*
 * Packs exported pictures, attachments or already uploaded export files into zip archives. Each
 * method turns name/address pairs into a batch download request, and the attachment file service
 * streams the zip into an output stream. batchDownloadPictureOrAtt writes the zip into a
 * caller-given local directory and returns its path. createZipForMainEntityType writes it to a
 * temp file, uploads that file through the given ExcelWriter and then deletes the temp file. Both
 * wrap an IOException in a KDException whose localized message carries the cause text.
 */
package kd.bos.export.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.BidiMap;

import kd.bos.attachment.FileTypeEnum;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.export.ExcelWriter;

/**
 * 导出压缩包：图片、附件打包
 */
public class ExportZipMaker {

    /**
     * Resource project name used for every localized string in this class.
     */
    private static final String BOS_EXPORT = "bos-export";

    /**
     * 附件压缩包名称，如“销售订单_附件”
     */
    public static String genAttZipFileName(String displayName) {
        // The localized pattern's %s receives displayName, so a display name "Order" gives
        // "Order_附件" with the default text.
        return String.format(ResManager.loadKDString("%s_附件", "ExportZipMaker_0", BOS_EXPORT), displayName);
    }

    /**
     * 把图片或附件从文件服务打包到本地目录
     *
     * @param fileType 图片或附件
     * @param messageMap key为压缩包内的文件名，value为文件地址
     * @param displayName 导出对象名称
     * @param saveDir 本地目录
     * @param zipName 压缩包名称，为空时按类型生成
     * @return 压缩包的本地路径
     */
    public static String batchDownloadPictureOrAtt(FileTypeEnum fileType, BidiMap<String, String> messageMap,
        String displayName, File saveDir, String zipName) {
        // Only null triggers a generated name; any other value, including an empty one, is used as
        // given.
        if (zipName == null) {
            zipName = fileType == FileTypeEnum.IMAGE
                ? String.format(ResManager.loadKDString("%s_图片", "ExportZipMaker_1", BOS_EXPORT), displayName)
                : genAttZipFileName(displayName);
        }
        BatchDownloadRequest request = new BatchDownloadRequest(zipName + ".zip");
        // The array is sized from the map and filled in its iteration order. Keys become entry
        // names inside the zip and values are file service addresses; a bidirectional map keeps
        // both unique.
        BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[messageMap.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : messageMap.entrySet()) {
            files[i++] = new BatchDownloadRequest.File(entry.getKey(), entry.getValue());
        }
        request.setFiles(files);
        // The zip goes straight into saveDir as zipName plus .zip, so an existing file of that
        // name is overwritten.
        File zip = new File(saveDir, zipName + ".zip");
        try (OutputStream out = new FileOutputStream(zip)) {
            // try-with-resources closes the file stream even when the download throws.
            FileServiceFactory.getAttachmentFileService().batchDownload(request, out, null);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("", String.format(
                ResManager.loadKDString("生成导出文件失败：%s。", "ExportDataTask_7", BOS_EXPORT), e.getMessage())));
        }
        // The caller receives the absolute path of the zip left in saveDir.
        return zip.getAbsolutePath();
    }

    /**
     * 把已上传的多个导出文件打成一个压缩包并上传，压缩包内文件按序号命名，如“导出分录数据_0307_1.xlsx”
     *
     * @param writer 上传所用的导出器
     * @param mainEntityType 导出对象，决定上传路径
     * @param fileList 已上传的导出文件
     * @param fileName 压缩包名称（不含后缀）
     * @return 压缩包在文件服务上的地址
     */
    public static String createZipForMainEntityType(ExcelWriter writer, MainEntityType mainEntityType,
        List<ExportFileInfo> fileList, String fileName) {
        BatchDownloadRequest request = new BatchDownloadRequest(fileName + ".zip");
        BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[fileList.size()];
        // Entries are numbered from 1 in list order. With fileName "Export" and three files, the
        // entries are Export_1.xlsx, Export_2.xlsx and Export_3.xlsx, whatever the uploaded files
        // were called.
        for (int i = 0; i < fileList.size(); i++) {
            files[i] = new BatchDownloadRequest.File(fileName + "_" + (i + 1) + ".xlsx", fileList.get(i).getUrl());
        }
        request.setFiles(files);
        File temp = null;
        try {
            // A random UUID prefix keeps concurrent exports from sharing a temp file.
            temp = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            // This stream is closed before the file is reopened for reading, so the upload reads
            // the fully written archive.
            try (OutputStream out = new FileOutputStream(temp)) {
                FileServiceFactory.getAttachmentFileService().batchDownload(request, out, null);
            }
            try (InputStream in = new FileInputStream(temp)) {
                // The result is whatever address the writer's upload returns for the zip.
                return writer.upload(mainEntityType, fileName + ".zip", in);
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("", String.format(
                ResManager.loadKDString("生成导出文件失败：%s。", "ExportDataTask_7", BOS_EXPORT), e.getMessage())));
        } finally {
            // Runs whether the upload returned or an exception was thrown.
            FileSecurityUtil.safeDeleteFile(temp);
        }
    }
}
