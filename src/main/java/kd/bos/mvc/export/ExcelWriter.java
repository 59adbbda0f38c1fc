/*
 * Builds an .xlsx export in a streaming workbook and then writes it out in one of three ways:
 * uploaded to the attachment file service, saved into a local directory, or stored in the temp
 * file cache. Subclasses fill the shared workbook through getRow and createCell. Then they call
 * exactly one flush variant. Every flush variant closes and disposes the workbook when it
 * finishes, so a flush is the last use of a given writer. The uploading variants go through
 * upload, which shortens the file name and builds the storage path from the request context and
 * the entity.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * export excel 工具类
 */
public abstract class ExcelWriter
{

    /** excel 文件格式 */
    private static final String XLSX = ".xlsx";

    /**
     * Byte limit for an uploaded file name, suffix included. upload applies it before it builds
     * the storage path.
     */
    private static final int MAX_FILE_NAME_LENGTH = 250;

    /**
     * Row count of one xlsx sheet. Row indexes are zero-based, so getRow accepts 0 through 1048575
     * and rejects 1048576 and above.
     */
    public static final int MAX_ROW_SIZE = 1048576;

    /**
     * Filled by subclasses and consumed by the flush methods, each of which closes it through
     * try-with-resources.
     */
    protected SXSSFWorkbook wb;

    public ExcelWriter()
    {
        // Keeps a window of 5000 rows in memory and writes older rows to temporary files, which
        // the next line has compressed to save disk space.
        wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
    }

    /**
     * Returns the row at index r if the sheet still holds it, otherwise creates it, so several
     * cells can be written into one row.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r)
    {
        // Checked before the sheet is touched, so an oversized export fails with a localized
        // business message showing 1048576 rather than with a library error.
        if (r >= MAX_ROW_SIZE)
        {
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                "ExportDataTask_3", "bos-export", new Object[0]), MAX_ROW_SIZE));
        }

        SXSSFRow row = sheet.getRow(r);
        if (row == null)
        {
            row = sheet.createRow(r);

        }
        return row;
    }

    /**
     * Creates the cell at the given column of row, applies style and returns the cell so the
     * caller can set its value.
     */
    protected static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style)
    {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Writes the workbook to a randomly named temp .xlsx and lets the list plugin proxy see that
     * file through exportEvt. Then it uploads the file under the event's file name plus .xlsx and
     * returns the upload result. The finally block deletes the temp file on success and on
     * failure.
     */
    public String flush(AbstractListViewPluginProxy abstractListViewPluginProxy, ExportFileEvent exportEvt)
    {
        FileInputStream fis = null;
        OutputStream fos = null;
        File temp = null;
        try
        {
            try (SXSSFWorkbook workbook = wb)
            {
                temp = File.createTempFile(UUID.randomUUID().toString(), XLSX);
                fos = new FileOutputStream(temp);
                workbook.write(fos);
                workbook.dispose();
                // The plugin runs before upload, and the event's file name is read only
                // afterwards, so a name the plugin sets on the event is the one uploaded.
                if (abstractListViewPluginProxy != null)
                {
                    exportEvt.setFile(temp);
                    abstractListViewPluginProxy.fireAfterExportFile(exportEvt);
                }
                fis = new FileInputStream(temp);
                return upload(exportEvt.getMainEntityType(), exportEvt.getFileName() + XLSX, fis);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }
    }

    /**
     * Writes directly into saveDir instead of a temp file and returns the absolute path. The file
     * is kept, and only the stream is closed. buildFile picks a name that no existing file has.
     */
    public String flushToLocal(AbstractListViewPluginProxy abstractListViewPluginProxy, ExportFileEvent exportEvt,
        File saveDir)
    {
        OutputStream fos = null;
        try
        {
            try (SXSSFWorkbook workbook = wb)
            {
                File file = buildFile(exportEvt.getFileName(), ExcelWriter.XLSX, 0, saveDir);
                fos = new FileOutputStream(file);
                workbook.write(fos);
                workbook.dispose();
                if (abstractListViewPluginProxy != null)
                {
                    exportEvt.setFile(file);
                    abstractListViewPluginProxy.fireAfterExportFile(exportEvt);
                }
                return file.getAbsolutePath();
            }
        }
        catch (IOException e)
        {
            throw new KDException(e,
                new ErrorCode("",
                    String.format(ResManager.loadKDString("上传导出文件异常", "ExportDataTask_10", "bos-export", new Object[0]),
                        e.getMessage())),
                new Object[0]);
        }
        finally
        {
            FileSecurityUtil.safeClose(fos);
        }
    }

    /**
     * 输出到文件服务器
     */
    @Deprecated
    public String flush(MainEntityType listEntityType, String fileName)
    {
        // Same temp-file-and-upload sequence as the event-based flush, but with no plugin
        // callback.
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        try
        {
            try (SXSSFWorkbook workbook = wb)
            {
                temp = File.createTempFile(UUID.randomUUID().toString(), XLSX);
                fos = new FileOutputStream(temp);
                workbook.write(fos);
                workbook.dispose();
                fis = new FileInputStream(temp);
                return upload(listEntityType, fileName + XLSX, fis);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }
    }

    /**
     * Like the deprecated flush, but plugin.afterExportEntry first sees the finished temp file.
     */
    public String flush(MainEntityType listEntityType, String fileName, IExportEntryPlugin plugin)
    {
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        try
        {
            try (SXSSFWorkbook workbook = wb)
            {
                temp = File.createTempFile(UUID.randomUUID().toString(), XLSX);
                fos = new FileOutputStream(temp);
                workbook.write(fos);
                workbook.dispose();

                // afterExportEntry plugin
                if (plugin != null)
                {
                    AfterExportEntryEvent afterExportEntryEvent = new AfterExportEntryEvent(listEntityType, fileName);
                    afterExportEntryEvent.setFile(temp);
                    plugin.afterExportEntry(afterExportEntryEvent);
                    // The plugin may replace the name: if it sets "orders", the upload is named
                    // "orders.xlsx".
                    fileName = afterExportEntryEvent.getFileName();
                }

                fis = new FileInputStream(temp);
                return upload(listEntityType, fileName + XLSX, fis);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }
    }

    /**
     * 输出到Cache
     */
    public String flush(String fileName, int timeoutSecond)
    {
        // Saves the file in the temp file cache for timeoutSecond seconds and returns its full URL
        // instead of a file service result.
        FileInputStream fis = null;
        OutputStream fos = null;
        File temp = null;
        try
        {
            try (SXSSFWorkbook workbook = wb)
            {
                temp = File.createTempFile(UUID.randomUUID().toString(), XLSX);
                fos = new FileOutputStream(temp);
                workbook.write(fos);
                workbook.dispose();
                fis = new FileInputStream(temp);
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(fileName + XLSX, fis, timeoutSecond);
                // Closing again in finally has no further effect on an already closed
                // FileInputStream.
                fis.close();
                return url;
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            FileSecurityUtil.safeClose(fos);
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(temp);
        }
    }

    public String upload(MainEntityType listEntityType, String fileName, InputStream in)
    {
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        // The name is cut by bytes, a character at a time, so that it and its suffix take at most
        // 250 bytes. A name of 300 ASCII characters ending in ".xlsx" keeps its first 245
        // characters plus ".xlsx"; a Chinese name loses whole characters.
        if (fileName.getBytes().length > MAX_FILE_NAME_LENGTH)
        {
            // Every caller in this class passes a name ending in .xlsx, so a dot is found.
            int suffixIndex = fileName.lastIndexOf('.');
            String suffix = fileName.substring(suffixIndex);
            String name = fileName.substring(0, suffixIndex);
            while ((name + suffix).getBytes().length > MAX_FILE_NAME_LENGTH)
            {
                name = name.substring(0, name.length() - 1);
            }
            fileName = name + suffix;
        }
        // The entity name is joined with a short UUID, so two exports of the same entity and file
        // name get different storage paths.
        String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), listEntityType.getAppId(),
            listEntityType.getName() + Uuid8.generateShortUuid(), fileName);
        // The shortened name is used both as the stored file's name and inside its path.
        return service
            .upload(FileServerUtil.createFileItem(fileName, path, in, FileSource.EXCEL_EXPORT));
    }

    /**
     * Does nothing here. Since the method is public and not final, a subclass can override it.
     */
    public void clear()
    {
    }

    /**
     * Renders the full stack trace, causes included, into a string. The IOException branch exists
     * because StringWriter.close declares that exception.
     */
    public static String formatException(Throwable throwable)
    {
        try
        {
            try (StringWriter stringWriter = new StringWriter())
            {
                try (PrintWriter writer = new PrintWriter(stringWriter))
                {
                    throwable.printStackTrace(writer);
                    return stringWriter.getBuffer().toString();
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first name that does not yet exist in dir, trying name+suffix, then name_1,
     * name_2 and so on by recursion. For example, if report.xlsx and report_1.xlsx exist, the
     * result is report_2.xlsx. FilenameUtils.getName drops any directory part, so the file always
     * lands directly in dir.
     */
    private static File buildFile(String fileName, String suffix, Integer index, File dir)
    {
        String tmpFileName = fileName;
        if (index != 0)
        {
            tmpFileName = fileName + "_" + index;
        }
        File file = new File(dir, FilenameUtils.getName(tmpFileName + suffix));
        if (file.exists())
        {
            file = buildFile(fileName, suffix, ++index, dir);
        }
        return file;
    }

    /**
     * Gives subclasses the same workbook that the flush methods write and close.
     */
    protected SXSSFWorkbook getWb()
    {
        return this.wb;
    }

}
