package kd.bos.mvc.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.FileNameUtils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FilenameUtils;

/**
 * 生成CSV工具类
 */
public class ExportCsvWriter
{

    /**
     * Suffix appended to both the temp file and the uploaded name.
     */
    public static final String CSV = ".csv";

    public static final String TIME_FORMAT = "yyyyMMdd";

    public static final String FORMAT_STR = "/%s/%s/%s/%s/%s";

    public static final String UTF8 = "UTF-8";

    /** csv工具类 */
    private CSVPrinter csvPrinter;

    private File csvFile;

    /** 表头信息，描述 */
    private final String[] headNames;

    /** 编码字符集 */
    private final Charset charset;

    /** 导出主实体类型 */
    private final MainEntityType mainEntityType;

    /**
     * Character limit applied by inciseFileName before upload; the .csv suffix is added after the
     * cut.
     */
    private static final int MAX_FILE_NAME_LENGTH = 50;

    /**
     * Row limit for CSV exports; this class does not check it itself.
     */
    public static final int MAX_ROW_SIZE = 10000000;

    private final String BOS_EXPORT = "bos-export";

    /** 日志工具类 */
    protected static Log log = LogFactory.getLog(ExportCsvWriter.class);

    /**
     * 数据非空检验后，在随机目录中创建临时CSV文件
     * 
     * @param headNames 表头信息
     * @param charset 编码字符集，为空时使用UTF-8
     * @param mainEntityType 导出主实体类型
     */
    @Deprecated
    public ExportCsvWriter(String[] headNames, Charset charset, MainEntityType mainEntityType)
    {
        if (headNames == null || headNames.length == 0)
        {
            log.error("CSV表头信息不能为空。");
            throw new KDBizException(ResManager.loadKDString("CSV表头信息不能为空。", "ExportToCsv_0", BOS_EXPORT, new Object[0]));
        }
        if (mainEntityType == null)
        {
            log.error("CSV单据实体不能为空。");
            throw new KDBizException(
                ResManager.loadKDString("CSV单据实体不能为空。", "ExportToCsv_1", BOS_EXPORT, new Object[0]));
        }
        if (charset == null)
        {
            charset = Charset.forName(UTF8);
        }
        this.headNames = headNames;
        this.charset = charset;
        this.mainEntityType = mainEntityType;
        // The random UUID becomes the temp file prefix; createTempFile adds its own random part as
        // well. The random directory is created first, as createTempFile needs it to exist.
        File saveDir = new File(UUID.randomUUID().toString() + "dir");
        saveDir.mkdirs();
        initCsvUtil(UUID.randomUUID().toString(), saveDir);
    }

    public ExportCsvWriter(String[] headNames, Charset charset, MainEntityType mainEntityType, String fileName,
        File saveDir)
    {
        if (headNames == null || headNames.length == 0)
        {
            log.error("CSV表头信息不能为空。");
            throw new KDBizException(ResManager.loadKDString("CSV表头信息不能为空。", "ExportToCsv_0", BOS_EXPORT, new Object[0]));
        }
        if (mainEntityType == null)
        {
            log.error("CSV单据实体不能为空。");
            throw new KDBizException(
                ResManager.loadKDString("CSV单据实体不能为空。", "ExportToCsv_1", BOS_EXPORT, new Object[0]));
        }
        if (charset == null)
        {
            charset = Charset.forName(UTF8);
        }
        this.headNames = headNames;
        this.charset = charset;
        this.mainEntityType = mainEntityType;
        initCsvUtil(fileName, saveDir);
    }

    /**
     * Creates the temp CSV file and writes the BOM and the header row at once, so every later
     * record follows the header.
     */
    private void initCsvUtil(String fileName, File saveDir)
    {
        try
        {
            // getName removes path segments from the caller's name so the file stays inside
            // saveDir.
            this.csvFile = File.createTempFile(FilenameUtils.getName(fileName), ExportCsvWriter.CSV, saveDir);
            PrintWriter printWriter = new PrintWriter(csvFile, charset.displayName());
            // UTF-8 BOM
            byte[] bs = new byte[] {(byte)0xef, (byte)0xbb, (byte)0xbf};
            // The three bytes are read as UTF-8 into the BOM character, which the writer encodes
            // back into them. It marks UTF-8 only, so a file in another charset gets none.
            if (UTF8.equals(charset.name()))
            {
                printWriter.append(new String(bs, charset));
            }
            // EXCEL format with the header printed immediately; the printer owns printWriter, and
            // close() closes both.
            this.csvPrinter = CSVFormat.EXCEL.withHeader(headNames).print(printWriter);
        }
        catch (IOException e)
        {
            log.error(e);
            throw new KDBizException(
                ResManager.loadKDString("CSV标题信息不能为空", "ExportListTask_1", BOS_EXPORT, new Object[0]));
        }
    }

    /**
     * @Desc 输出多行数据CSV格式文档内容
     * 
     * @param rowsData 导出行数据集合
     * @throws IOException IOException
     */
    public void lists2csv(List<List<Object>> rowsData) throws IOException
    {
        if (rowsData == null)
        {
            return;
        }
        for (List<Object> rowData : rowsData)
        {
            csvPrinter.printRecord(rowData);
        }
    }

    /**
     * @Desc 数据转csv格式，输出一行数据
     * 
     * @param rowData 导出行数据
     * @throws IOException IOException
     */
    public void list2csv(Object[] rowData) throws IOException
    {
        if (rowData == null)
        {
            return;
        }
        csvPrinter.printRecord(rowData);
    }

    /**
     * 刷新缓冲区
     */
    public void flush() throws IOException
    {
        csvPrinter.flush();
    }

    /**
     * 关闭流
     */
    public void close() throws IOException
    {
        csvPrinter.close();
    }

    /**
     * 上传文件到文件服务器
     * 
     * @param fileName 文件名
     * @return 文件地址
     * @throws IOException IOException
     */
    public String upload(String fileName) throws IOException
    {
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        fileName = inciseFileName(fileName);
        // The stored path gets ".csv" appended, while the file item is given the name without the
        // suffix.
        String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
            mainEntityType.getAppId(), mainEntityType.getName() + Uuid8.generateShortUuid(), fileName + CSV);
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(csvFile);
            return service.upload(
                FileServerUtil.createFileItem(fileName, path, fis, FileSource.EXCEL_EXPORT));
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            FileSecurityUtil.safeClose(fis);
        }
    }

    /**
     * Shortens names longer than 50 characters while keeping any extension. For example, a
     * 60-character name "…x.dat" becomes 46 characters plus ".dat", 50 in total. A name without a
     * dot, or whose suffix leaves no room for the name, is simply cut to 50.
     */
    private String inciseFileName(String fileName)
    {
        if (fileName.length() <= ExportCsvWriter.MAX_FILE_NAME_LENGTH)
        {
            return fileName;
        }
        int trimLength = fileName.length() - ExportCsvWriter.MAX_FILE_NAME_LENGTH;
        int suffixIndex = fileName.lastIndexOf('.');
        String suffix = suffixIndex < 0 || fileName.length() - suffixIndex >= ExportCsvWriter.MAX_FILE_NAME_LENGTH ? ""
            : fileName.substring(suffixIndex);
        fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        return fileName;
    }

    public File getCsvFile()
    {
        return csvFile;
    }

}
