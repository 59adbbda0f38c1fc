/*
 * Runs one list export as a background task. It resolves the export format for the entity and
 * loads the selected records by primary key in batches. List plugins may adjust each query and its
 * results, and each record is turned into JSON and handed to a ListDataExporter that builds the
 * workbook. After the last batch the exporter yields a file URL, which may be zipped with
 * attachment files, recorded in the export log and sent to the user as a message. Progress and
 * failure are published in the list page's PageCache under the log id, and the running flag is
 * removed when the task ends.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 列表数据导出
 */
@Deprecated
public class ListDataExportRunnable implements Runnable {

    /**
     * Resource project name passed to every ResManager.loadKDString call for localized texts.
     */
    private static final String BOS_EXPORT = "bos-export";
    private static Log log = LogFactory.getLog(ListDataExportRunnable.class);

    /**
     * Holds every input of the export; run reads all its parameters from this context rather than
     * from fields.
     */
    private ExportDataContext ctx;

    /**
     * Packs the individual arguments into an ExportDataContext; run still derives its own formats
     * and file name from the template id, so the formats and fileName given here are not what run
     * writes with.
     */
    @Deprecated
    public ListDataExportRunnable(BillList billList, BillEntityType mainEntityType, List<Object> allPkIds, String orderby,
        List<ExportWriterFormat> formats, String fileName, boolean fillParent, Object logId) {
        this(new ExportDataContext().setLogId(logId).setFileName(fileName).setBillList(billList).setMainEntityType(mainEntityType)
            .setAllPkIds(allPkIds).setOrderby(orderby).setFormats(formats).setFillParent(fillParent));
    }

    @Deprecated
    public ListDataExportRunnable(BillList billList, BillEntityType mainEntityType, List<Object> allPkIds, String orderby, boolean fillParent,
        Object logId, long templateId) {
        // No formats or file name are passed; the template id is set afterwards because run uses
        // it to pick the export writer and to name the file.
        this(billList, mainEntityType, allPkIds, orderby, null, null, fillParent, logId);
        ctx.setTemplateId(templateId);
    }

    public ListDataExportRunnable(ExportDataContext expCtx) {
        this.ctx = expCtx;
    }

    @Override
    public void run() {
        BillList billList = ctx.getBillList();
        BillEntityType mainEntityType = ctx.getMainEntityType();
        List<Object> allPkIds = ctx.getAllPkIds();
        String orderby = ctx.getOrderby();
        boolean fillParent = ctx.isFillParent();
        Object logId = ctx.getLogId();
        long templateId = ctx.getTemplateId();
        String pageId = ctx.getListPageId();
        // The cache is keyed by the list page id, so the list page can read progress, the "error"
        // marker and the running flag written by this task.
        PageCache listCache = new PageCache(pageId);
        try {
            String fileName = genListDataExportFileName(billList, LocalDate.now(), templateId);
            // The log is created with the full id count here, before exportDatas removes ids from
            // allPkIds batch by batch.
            ExportLogHelper.create(logId, ctx.getMainEntityDisplayName(), allPkIds.size(), ctx.getExptType());

            log.debug("----开始执行数据导出----");
            MetadataService metaService = ServiceFactory.getService(MetadataService.class);
            String formatJson = metaService.getExportWriter(mainEntityType.getName(), templateId, null, null);
            List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
            // Only the first format drives field selection and row writing, while the exporter
            // itself receives the whole list to build the header.
            ExportWriterFormat format = formats.get(0);
            ListDataExporter exporter = new ListDataExporter("sheet1", formats, fillParent);
            log.debug("----开始执行数据导出----生成表头完成");
            String selectFields = buildSelectFields(mainEntityType, format);
            exportDatas(mainEntityType, format, exporter, listCache, allPkIds, selectFields, orderby, pageId, fileName, logId, fillParent);
        } catch (Throwable e) {
            log.error(e);
            // 只要有异常，就显示错误
            listCache.put(logId.toString(), "error");
            ExportLogHelper.logAll(logId, null, e instanceof KDBizException ? e.getMessage()
                : ResManager.loadKDString("导出失败，请查看日志分析。", "ListDataExportRunnable_0", BOS_EXPORT));
        } finally {
            // Runs on success and on failure, so the list page never stays flagged as exporting.
            listCache.remove("CacheKey_LIST_EXPORT_RUNNING");
        }
    }

    private void exportDatas(BillEntityType mainEntityType, ExportWriterFormat format, ListDataExporter exporter, PageCache listCache,
        List<Object> allPkIds, String selectFields, String orderby, String pageId, String fileName, Object logId, boolean fillParent)
        throws Throwable {

        // **********加载导出数据**********
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // A proxy exists only when the view is a ListView; with null, every plugin event below is
        // skipped and the loaded data is used as is.
        ListViewPluginProxy proxy = getListViewPluginProxy(view);

        ExportFileEvent exportEvt = new ExportFileEvent(view, mainEntityType, fileName);
        if (proxy != null) {
            // Plugins may rename the file here; writeData reads exportEvt.getFileName, so the
            // changed name reaches the workbook.
            proxy.fireBeforeExportFile(exportEvt);
        }

        List<List<Map<String, Object>>> attachArr = new ArrayList();
        int batchCount = 10;// 首批10行
        // The first batch takes at most 10 ids, later batches at most 500; for 1,234 ids the
        // batches are 10, 500, 500 and 224.
        List<Object> subPkIds = allPkIds.subList(0, Math.min(allPkIds.size(), batchCount));
        // 实际写数据的索引，先写两行，一行字段显示名，二行字段编码
        int rowIndex = fillParent ? 1 : 3;
        int rowFlush = rowIndex;
        boolean firstBatch = true;
        int complete = 0;
        List<DynamicObject> allListValue = new LinkedList<>();

        // Ends when allPkIds is empty, because each pass clears its subList view, which removes
        // those ids from allPkIds itself; allPkIds must therefore be a mutable list.
        while (!subPkIds.isEmpty()) {
            log.debug("----开始执行数据导出----准备一个批次的数据，size=" + subPkIds.size());
            QFilter[] filters = new QFilter[] {new QFilter(mainEntityType.getPrimaryKey().getName(), "in", subPkIds)};
            if (proxy != null) {
                BeforeQueryOfExportEvent e = new BeforeQueryOfExportEvent(view, selectFields, orderby, filters);
                proxy.fireBeforeQueryOfExport(e);
                // The values a plugin returns overwrite the local variables, so its changes to
                // fields, order and filters carry into every later batch.
                selectFields = e.getSelectFields();
                orderby = e.getOrderBys();
                filters = e.getFilters();
            }
            DynamicObject[] arr = BusinessDataServiceHelper.load(mainEntityType.getName(), selectFields, filters, orderby);

            // The list is reused across batches and must be emptied before it collects this
            // batch's plugin results.
            allListValue.clear();
            if (proxy != null) {
                int fromIndex = 0;
                while (fromIndex < arr.length) {
                    // Plugins see the rows in slices of at most 1000; for 2,500 rows the slices
                    // are 0-1000, 1000-2000 and 2000-2500.
                    int toIndex = fromIndex + 1000 < arr.length ? fromIndex + 1000 : arr.length;
                    DynamicObject[] subArray = Arrays.copyOfRange(arr, fromIndex, toIndex);
                    fromIndex = toIndex;
                    AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(view, subArray);
                    proxy.fireAfterQueryOfExport(e);
                    allListValue.addAll(Arrays.asList(e.getQueryValues()));
                }
                arr = allListValue.toArray(new DynamicObject[0]);
            }
            // **********加载导出数据**********

            String json = SerializationUtils.toJsonString(arr);
            // jsonArr element i is read as the JSON of arr element i, so serialization must keep
            // the count and order of the array.
            JSONArray jsonArr = JSONArray.parseArray(json);
            if (arr.length > 0) {
                log.debug("----开始执行数据导出----开始处理一个批次的数据：" + arr.length);
                BillEntityType entityType = (BillEntityType)arr[0].getDataEntityType();
                // **********处理被控字段需要的主组织**********
                List<DynamicObject> lstMainOrg = new ArrayList<>(10);
                for (DynamicObject obj : arr) {
                    MainOrgProp mainOrgProp = entityType.getMainOrgProperty();
                    // One entry per record, null when the entity has no main org property, so
                    // lstMainOrg index i lines up with jsonArr index i.
                    lstMainOrg.add(mainOrgProp == null ? null : (DynamicObject)mainOrgProp.getValueFast(obj));
                }
                // **********处理被控字段需要的主组织**********

                // **********处理数据**********
                for (int i = 0; i < jsonArr.size(); i++) {
                    DynamicObject mainOrg = lstMainOrg.get(i);
                    exporter.handleData(jsonArr.getJSONObject(i), entityType, mainOrg);
                }
                DynamicObjectCollection coll = new DynamicObjectCollection(entityType, null, Arrays.asList(arr));
                // Runs after every row has passed handleData, with the loaded objects and their
                // JSON together.
                exporter.formatData(coll, entityType, jsonArr);
                // **********处理数据**********
            }
            // **********生成表格数据**********
            for (int i = 0; i < arr.length; i++) {
                // writeData returns how many rows the record took; 0 and 1 both advance one row,
                // larger values skip all the rows used.
                int offset = exporter.writeData(jsonArr.getJSONObject(i), rowIndex, format,
                    !fillParent && firstBatch && !attachArr.isEmpty(), exportEvt.getFileName(), fillParent);
                if (offset > 1) {
                    rowIndex += offset;
                } else {
                    rowIndex++;
                }
                if (rowIndex - rowFlush > 5000) {
                    exporter.flush();
                }

            }
            // **********生成表格数据**********
            log.debug("----开始执行数据导出----生成当前批次表格数据完成");
            // Progress counts requested ids, not loaded rows, so ids that load no record still
            // count as done.
            complete += subPkIds.size();
            listCache.put(logId.toString(), Integer.toString(complete));
            subPkIds.clear();
            // After the clear, index 0 of allPkIds is the next unexported id, so this view is the
            // next batch of up to 500.
            subPkIds = allPkIds.subList(0, Math.min(allPkIds.size(), 500));
            firstBatch = false;
        }

        // The total is written again after the loop, so it is set even when allPkIds was empty and
        // the loop never ran.
        listCache.put(logId.toString(), Integer.toString(complete));
        ExportLogHelper.log(logId, complete);
        exporter.clear();

        // **********生成导出文件*********************
        String url = exporter.flush(proxy, exportEvt);
        log.debug("----开始执行数据导出----文件生成完成");
        if (!attachArr.isEmpty()) {
            url = zipExportFiles(exporter, mainEntityType, url, attachArr, fileName);
        }
        // **********生成导出文件*********************

        url = UrlService.getAttachmentFullUrl(url);
        // The current user id is parsed as a long; a non-numeric id throws here and run reports
        // the export as failed.
        notifyDownload(logId, mainEntityType, url, Long.parseLong(RequestContext.get().getUserId()));
    }

    /**
     * Only ListView pages expose list plugins; any other view type, or no view at all, yields
     * null.
     */
    private ListViewPluginProxy getListViewPluginProxy(IFormView view) {
        if (view instanceof ListView) {
            return (ListViewPluginProxy)view.getService(FormViewPluginProxy.class);
        } else {
            return null;
        }
    }

    /**
     * Builds the comma-separated field list for the load; for format fields "qty,price", where qty
     * is a DecimalProp controlled by "unit" and the main org key is "org", the result is
     * "org,qty,price,unit"; an empty format loads "*".
     */
    private String buildSelectFields(BillEntityType mainEntityType, ExportWriterFormat format) {
        StringBuilder selectFields = new StringBuilder(
            String.join(",", format.listFields(new ArrayList<String>())));
        if (StringUtils.isBlank(selectFields)) {
            selectFields = new StringBuilder("*");
        } else {
            // 把被控字段加上
            Set<String> appendControlProps = new HashSet<>(16);
            List<String> fieldKeyArr = Arrays.asList(selectFields.toString().split(","));
            for (String fieldKey : fieldKeyArr) {
                IDataEntityProperty prop = mainEntityType.getAllFields().get(fieldKey);
                if (prop instanceof DecimalProp) {
                    String controlPropName = ((DecimalProp)prop).getControlPropName();
                    // A control field is added once, and only when the format does not already
                    // list it; the set stops two decimal fields sharing one control field from
                    // adding it twice.
                    if (StringUtils.isNotBlank(controlPropName) && !fieldKeyArr.contains(controlPropName)
                        && appendControlProps.add(controlPropName)) {
                        selectFields.append(',').append(controlPropName);
                    }
                }
            }
            // 追加主组织编码
            String mainOrgKey = mainEntityType.getMainOrg();
            // The main org field goes first in the list and is needed to read each record's main
            // org later.
            if (StringUtils.isNotBlank(mainOrgKey) && !fieldKeyArr.contains(mainOrgKey)) {
                StringBuilder temp = new StringBuilder(mainOrgKey);
                temp.append(',').append(selectFields);
                selectFields = temp;
            }
        }
        log.debug("----开始执行数据导出----准备selectfields完成");
        return selectFields.toString();
    }

    /**
     * Records the URL in the export log with an empty message, then sends it as a message to the
     * single given user, linking to the bos_exportlog form for this log id.
     */
    private void notifyDownload(Object logId, BillEntityType mainEntityType, String url, Long uid) {
        ExportLogHelper.logAll(logId, url, "");
        // 通知导出数据
        MessageInfo messageInfo = new MessageInfo();
        StringBuilder yzjMessage = new StringBuilder();
        yzjMessage.append(url);

        messageInfo.setTitle(ResManager.loadKDString("导出已完成，请复制下载链接在新页签中打开。", "ListDataExportRunnable_1", BOS_EXPORT));
        messageInfo.setTag(mainEntityType.getDisplayName().toString());

        messageInfo.setContent(yzjMessage.toString());
        messageInfo.setMessageType("message");

        messageInfo.setUserIds(Collections.singletonList(uid));
        messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/ierp/index.html?formId=bos_exportlog&pkId=" + logId);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * A template id above zero names the file after the template; otherwise it uses the display
     * name of the list's entity.
     */
    private String genListDataExportFileName(BillList billList, LocalDate now, long templateId) {
        DynamicObject templateData = templateId > 0 ? BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate") : null;

        String fileName = ResManager.loadKDString("导出数据_", "ListDataExportRunnable_2", BOS_EXPORT);
        if (templateData != null) {
            fileName += templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType)EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billList.getEntityId()).getEntityTypeId());
            fileName += listEntityType.getDisplayName();
        }
        // 增加导出时间到文件名称
        fileName += String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        // 替换掉特殊符号
        fileName = fileName
            .replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "")
            .replaceAll(" ", "_");
        return fileName;
    }

    /**
     * Bundles the workbook and attachment files into one zip via the attachment file service,
     * uploads it, and returns the new URL; an IOException is logged and the workbook URL is
     * returned unchanged.
     */
    private String zipExportFiles(ListDataExporter exporter, BillEntityType mainEntityType, String url, List<List<Map<String, Object>>> attachArr, String fileName) {
        BatchDownloadRequest attachReq = new BatchDownloadRequest(fileName + ".zip");
        BatchDownloadRequest.Dir[] attDirs = new BatchDownloadRequest.Dir[attachArr.size()];
        for (int i = 0; i < attachArr.size(); i++) {
            List<Map<String, Object>> attachs = attachArr.get(i);
            if (!attachs.isEmpty()) {
                // Each non-empty attachment list gets its own folder named after the pkId of its
                // first entry; an empty list leaves its slot in attDirs null.
                BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(String.format(ResManager.loadKDString("附件-%s", "ListDataExportRunnable_3", BOS_EXPORT), attachs.get(0).get("pkId")));
                BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[attachs.size()];
                for (int j = 0; j < files.length; j++) {
                    Map<String, Object> att = attachs.get(j);
                    files[j] = new BatchDownloadRequest.File((String)att.get("name"), (String)att.get("url"));
                }
                dir.setFiles(files);
                attDirs[i] = dir;
            }
        }
        attachReq.setDirs(attDirs);
        // The workbook is placed at the zip root as the file name plus ".xlsx", fetched from its
        // current URL.
        attachReq.setFiles(new BatchDownloadRequest.File[] {new BatchDownloadRequest.File(fileName + ".xlsx", url)});
        try {
            // The zip is first written to a temporary file, then read back for upload and deleted
            // afterwards.
            File temp = File.createTempFile(UUID.randomUUID().toString(), ".zip");
            OutputStream fos = new FileOutputStream(temp);
            FileService service = FileServiceFactory.getAttachmentFileService();
            service.batchDownload(attachReq, fos, null);
            fos.close();
            InputStream fin = new FileInputStream(temp);
            url = exporter.upload(mainEntityType, fileName + ".zip", fin);
            fin.close();
            Files.delete(temp.toPath());
        } catch (IOException e) {
            log.error(e);
        }
        return url;
    }
}
