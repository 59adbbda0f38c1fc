/*
 * Exports the entries of a top page to an Excel workbook built from a chosen template, and shows
 * per-entry progress in a card entry plus an overall progress bar. afterCreateNewData counts the
 * rows to export per entry, caches those counts in the page cache, fills one card row per
 * non-empty entry, then hands startExport to a background pool. startExport writes the workbook
 * with one worker task per non-empty entry, waits for them, saves an export log and stores the
 * download URL in the page cache. onProgress polls the page cache on each bar tick, refreshes the
 * cards and the bar, and downloads and closes once the URL appears. The page cache is the only
 * state shared between the background export and the UI callbacks, and CLOSE_CONFIRM decides
 * whether a close needs user confirmation.
 */
package kd.bos.form.exportentry;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.dto.ExportEntryProcess;
import kd.bos.form.dto.ExportEntryTemplateResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.form.util.ImportAndExportEntryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 单据体按模板导出进度的控制的类
 */
public class ExportEntryByTemplateProgressPlugin extends AbstractFormPlugin implements ProgresssListener, ICloseCallBack {
    private static final String PROGRESS_BAR = "progressbarap";


    public static final String ALL_ENTRY_ROW_COUNT = "allEntryRowCount";

    public static final String BILL_FORM_ID = "BillFormId";

    public static final String TOP_PAGE_ID = "topPageId";

    public static final String DATA_EXPORTER = "dataExporter";

    public static final String DOWNLOAD_URL = "downloadUrl";

    public static final String ENTRY_TOTAL_ROW_LIST = "entryTotalRowList";

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Static, so every instance of this plugin shares it: this pool runs the per-entry worker
     * tasks, while threadPoolForStart runs each whole startExport call.
     */
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("ExportEntryByTemplateThreadPool", 2, 6);

    protected static ThreadPool threadPoolForStart = ThreadPools.newCachedThreadPool("ExportEntryByTemplateThreadForStart", 1, 6);

    private static final Log log = LogFactory.getLog(ExportEntryByTemplateProgressPlugin.class);

    private static final String EXPORT_LABEL = "exportlabel";

    private static final String ENTRY_NAME = "entryname";

    private static final String PROCESS = "process";

    private static final String ENTRY_PROGRESS = "progress";

    private static final String COMFIRMED = "Comfirmed";

    private static final String CLOSE_CONFIRM = "CLOSE_CONFIRM";

    private static final String PASSWORD = "password";

    /**
     * Characters matched here are stripped from generated file names; the class covers ASCII
     * punctuation and their full-width counterparts.
     */
    private static Pattern FileNamePattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#" + "￥%……&*（）——+|{}【】‘；：”“’。， 、？]");

    private static Pattern BlankPattern = Pattern.compile(" ");


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        // Registering this plugin is what makes the bar call onProgress, which is the only place
        // the UI picks up the background export's progress.
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        // Starting the bar begins the onProgress ticks; until a download URL is cached they only
        // refresh progress.
        progressbar.start();
        IFormView currentView = this.getView();

        FormShowParameter showParameter = currentView.getFormShowParameter();

        Object billFormId = showParameter.getCustomParam(BILL_FORM_ID);

        Object templateId = showParameter.getCustomParam("templateId");
        String topPageId = (String)showParameter.getCustomParam(TOP_PAGE_ID);
        String password = (String)showParameter.getCustomParam(PASSWORD);

        IFormView topView = currentView.getView(topPageId);

        if (StringUtils.isEmpty(topPageId)) {
            return;
        }

        // The template is resolved into a parent format whose next list holds one child format per
        // exported entry; it is used here only to count rows.
        ExportWriterFormat exportWriterFormat = new ImportEntryWriterBuilder().build(billFormId.toString(), (Long)templateId);

        this.initParamForProgress(exportWriterFormat, topPageId, billFormId, topView);

        RequestContext requestContext = RequestContext.get();
        // The request context is captured on this thread and copied into the pooled thread,
        // because startExport loads data and writes files outside the current request.
        threadPoolForStart.submit(new Callable(){
            @Override
            public Object call() throws Exception {
                RequestContext.copyAndSet(requestContext);
                ExportEntryByTemplateProgressPlugin.this.startExport(topView, templateId, password);
                return null;
            }
        });
    }

    /**
     * 进度需要的参数初始化
     */
    private void initParamForProgress(ExportWriterFormat exportWriterFormatParent, String topPageId, Object billFormId,
        IFormView topView) {
        // Sums the rows of every child entry into ALL_ENTRY_ROW_COUNT and keeps each entry's
        // count, in the order of next, as a JSON list. startExport and onProgress both index
        // entries by this position, so the order must match the order of next.
        Integer allEntryRowCount = 0;
        this.getPageCache().put(TOP_PAGE_ID, topPageId);
        this.getPageCache().put(BILL_FORM_ID, billFormId.toString());

        List<Integer> entryRowNumList = new ArrayList<>(exportWriterFormatParent.next.size());
        for (ExportWriterFormat exportWriterFormat : exportWriterFormatParent.next) {
            int total = this.getTotal(topView, exportWriterFormat.name);
            allEntryRowCount += total;
            entryRowNumList.add(total);
        }
        this.getPageCache().put(ALL_ENTRY_ROW_COUNT, allEntryRowCount.toString());
        this.getPageCache().put(ENTRY_TOTAL_ROW_LIST, SerializationUtils.toJsonString(entryRowNumList));
        this.initProgressMsg(exportWriterFormatParent.next, entryRowNumList);
    }

    /*** 开始导出 ***/
    private void startExport(IFormView topView, Object templateId, String password) {
        // An empty value means initParamForProgress never ran for this page, so there is nothing
        // to export.
        String billFormId = this.getPageCache().get(BILL_FORM_ID);

        if (StringUtils.isEmpty(billFormId)){
            this.getView().showErrorNotification(ResManager.loadKDString("导出异常。", "ExportEntryByTemplateProgressPlugin_0", "bos-export"));
            return;
        }
        DynamicObject exportLogObj = null;
        try{
            //组装导出日志
            String caption = topView.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            exportLogObj = ExportLogUtil.buildExportLogObj(caption, "5", topView.getFormShowParameter().getFormId());
            exportLogObj.set("total", this.getPageCache().get(ALL_ENTRY_ROW_COUNT));

            // The format is built again from the same ids, so its next list has the same order as
            // the cached row counts.
            ExportWriterFormat exportWriterFormatParent = new ImportEntryWriterBuilder().build(billFormId, (Long)templateId);

            ImportEntryModelExporter dataExporter = new ImportEntryModelExporter(exportWriterFormatParent);
            dataExporter.init(billFormId);

            dataExporter.write();

            Map<ExportWriterFormat, SXSSFSheet> entrySheetMap = dataExporter.getEntrySheetMap();

            // The latch is sized to every entry sheet; entries with zero rows count it down at
            // once so the wait below does not hang on them.
            CountDownLatch countDownLatch = new CountDownLatch(entrySheetMap.size());
            List<Future<ExportEntryTemplateResult>> threadFutureList = new ArrayList<>(entrySheetMap.size());
            IPageCache pageCache = this.getPageCache();

            String entryTotalRowListJson = this.getPageCache().get(ENTRY_TOTAL_ROW_LIST);
            List entryTotalRowList = SerializationUtils.fromJsonString(entryTotalRowListJson, List.class);
            RequestContext requestContext = RequestContext.get();

            // entryThreadIndex is the position in next; it is also the suffix of the
            // "export_process_" page cache key read back for that entry.
            int entryThreadIndex = 0;
            for (ExportWriterFormat writerFormat : exportWriterFormatParent.next) {
                String name = writerFormat.name;

                EntryGrid entryGrid = topView.getControl(name);
                int total = (int)entryTotalRowList.get(entryThreadIndex);
                if (total > 0) {
                    // 提交子线程导出单据体数据
                    Future<ExportEntryTemplateResult> future =
                        threadPool.submit(new ExportEntryTemplateThread(requestContext, countDownLatch, dataExporter.getWb(), entryGrid, pageCache,
                            writerFormat, entrySheetMap.get(writerFormat), this.isSplit(topView, entryGrid.getEntryKey()), total, entryThreadIndex));
                    threadFutureList.add(future);
                } else {
                    countDownLatch.countDown();
                }
                entryThreadIndex++;
            }

            // Waits at most 60 minutes; on a timeout only a message is added, and the Future.get
            // calls below still block until each task ends.
            boolean await = countDownLatch.await(60, TimeUnit.MINUTES);
            StringBuilder errorMsgSb = new StringBuilder();
            if (!await) {
                errorMsgSb.append(ResManager.loadKDString("线程未正常结束", "ExportEntryByTemplateProgressPlugin_2", "bos-export"));
            }

            for (Future<ExportEntryTemplateResult> exportEntryTemplateResultFuture : threadFutureList) {
                // A task that threw surfaces here as an ExecutionException, which lands in the
                // catch block below.
                ExportEntryTemplateResult exportEntryTemplateResult = exportEntryTemplateResultFuture.get();
                if (!exportEntryTemplateResult.isCompleted()) {
                    errorMsgSb.append(String.format(ResManager.loadKDString("%1$s导出失败：%2$s", "ExportEntryByTemplateProgressPlugin_1", "bos-export"),
                            getEntryName(exportEntryTemplateResult.getEntryKey(),topView.getModel()), exportEntryTemplateResult.getErrorMsg()));
                }
            }

            int completeRowCount = 0;
            // Adds up the progress entries found in the page cache, so the log's complete count is
            // what the workers reported, not the planned total.
            for (int i = 0; i < entryTotalRowList.size(); i++) {
                String exportEntryProcessJson = this.getPageCache().get("export_process_" + i);
                if (!StringUtils.isEmpty(exportEntryProcessJson)) {
                    ExportEntryProcess exportEntryProcess =
                            SerializationUtils.fromJsonString(exportEntryProcessJson, ExportEntryProcess.class);
                    completeRowCount += exportEntryProcess.getProcess();
                }
            }
            exportLogObj.set("complete", completeRowCount);

            // 向前台显示异常信息
            if (!errorMsgSb.toString().isEmpty()) {
                topView.showErrorNotification(errorMsgSb.toString());
                exportLogObj.set("logs", errorMsgSb);
                this.getView().sendFormAction(topView);
                this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
                this.getView().close();
            }

            // Cell B2 of the "table" sheet is set to 1.0 when the page cache holds hasMatchId and
            // to 0.0 otherwise; a sheet without a second row is left alone.
            SXSSFSheet table = dataExporter.getWb().getSheet("table");
            SXSSFRow formulaRowOne  = table.getRow(1);
            if(null != formulaRowOne){
                SXSSFCell formulaCellOne= formulaRowOne.getCell(1);
                formulaCellOne.setCellValue(pageCache.get("hasMatchId")==null?0.0d:1.0d);
            }
            // flush returns a relative path, which the next line turns into a full attachment URL.
            String url = dataExporter.flush(this.getModel().getDataEntityType(), this.getFileName(templateId));

            url = UrlService.getAttachmentFullUrl(url);
            String downloadUrl  = url;
            if (StringUtils.isNotEmpty(password)){
                // The password goes only into the URL handed to the page. The export log keeps the
                // plain URL. It is URL-encoded.
                downloadUrl += "&" + PASSWORD + "=" + URLEncoder.encode(password, "UTF-8");
            }

            this.getPageCache().put(DOWNLOAD_URL, downloadUrl);
            // Saved explicitly so that onProgress, which runs on later requests, can see the URL
            // and finish the export.
            this.getPageCache().saveChanges();

            exportLogObj.set("downloadurl", url);
        } catch (Exception e){
            log.error(e);
            if (exportLogObj != null) {
                exportLogObj.set("logs", e);
            }
            // No download URL comes, so the user is told here and the form closes.
            topView.showErrorNotification(ResManager.loadKDString("导出异常。", "ExportEntryByTemplateProgressPlugin_0", "bos-export"));
            this.getView().sendFormAction(topView);
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.getView().close();
        } finally {
            // The log is saved on success and on failure, whenever it was built.
            if (exportLogObj != null) {
                ExportLogUtil.saveExportLog(exportLogObj);
            }
        }
    }

    /**
     * Builds the name as the fixed prefix, the template name, and "_" plus a ten-digit MMddHHmmss
     * stamp, then strips the FileNamePattern characters and turns remaining spaces into
     * underscores.
     */
    private String getFileName(Object templateId){
        DynamicObject templateDyo = BusinessDataServiceHelper.loadSingle(templateId,
                "bos_importentry_template", "name");
        ILocaleString name = templateDyo.getLocaleString("name");
        String fileName = ResManager.loadKDString("单据体导出模板_", "ExportEntryTemplate_6", "bos-export");
        fileName += name.getLocaleValue();
        //附加当前时间到文件名当中
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        String nowDateFormat = format.format(now);
        fileName += String.format("_%s", nowDateFormat);
        fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("_");
        // Length is measured in bytes of the default charset; at 255 bytes or more the name falls
        // back to a list-style name of the bill form id and the same stamp.
        int length = fileName.getBytes().length;
        //如果文件名达到255个字节，那么使用默认的文件名称+时间戳
        if (length >= 255){
            String billFormId = this.getPageCache().get(BILL_FORM_ID);
            fileName = String.format(ResManager.loadKDString("导出列表_%1$s_%2$s", "ExportListTask_1", "bos-export"), billFormId, nowDateFormat);
            fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("_");
        }
        return fileName;
    }

    /*** 初始化进度 ***/
    private void initProgressMsg(List<ExportWriterFormat> exportWriterFormatList, List<Integer> entryRowNumList) {
        // Clears empty rows first so the card entry holds only the rows created below; entries
        // with zero rows get no card, so card row numbers can be lower than entry positions.
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        this.getModel().clearNoDataRow();
        for (int i = 0; i < exportWriterFormatList.size(); i++) {
            if (entryRowNumList.get(i) == 0){
                continue;
            }

            int row = this.getModel().createNewEntryRow(ENTRYENTITY);
            String exporting = ""; // 正在导出
            this.getModel().setValue(PROCESS, String.format(ResManager.loadKDString("%1$s/%2$s行", "ExportEntryTemplate_8", "bos-export"), 0, entryRowNumList.get(i)), row);
            exporting = ResManager.loadKDString("正在导出", "ExportEntryTemplate_3", "bos-export");
            cardEntry.setCustomProperties(ENTRYENTITY, row, ImportAndExportEntryUtil.getImportingOrExportingStyles(EXPORT_LABEL, ENTRY_NAME, PROCESS));
            String displayName = exportWriterFormatList.get(i).displayName;
            this.getModel().setValue(ENTRY_NAME, displayName, row);
            this.getModel().setValue(EXPORT_LABEL, exporting, row);
        }
    }

    /*** 更新进度 ***/
    private void updateProgress(CardEntry cardEntry, int entryIndex, int progress, int total) {
        String exporting = "";
        if (progress > 0 && progress < total) {
            this.getModel().setValue(PROCESS, String.format(ResManager.loadKDString("%1$s/%2$s行", "ExportEntryTemplate_8", "bos-export"), progress, total), entryIndex);
            exporting = ResManager.loadKDString("正在导出", "ExportEntryTemplate_3", "bos-export");
            cardEntry.setCustomProperties(ENTRYENTITY, entryIndex,  ImportAndExportEntryUtil.getImportingOrExportingStyles(EXPORT_LABEL, ENTRY_NAME, PROCESS));
        }
        if (progress == total) {
            this.getModel().setValue(PROCESS, ResManager.loadKDString("已完成", "ExportEntryTemplate_4", "bos-export"), entryIndex);
            cardEntry.setCustomProperties(ENTRYENTITY, entryIndex, ImportAndExportEntryUtil.getImportedOrExportedStyles(EXPORT_LABEL, ENTRY_NAME, PROCESS));
        }
        // 正在导出
        this.getModel().setValue(EXPORT_LABEL, exporting, entryIndex);
    }

    /*** 导出结束，显示结束的样式 ***/
    private void endExportEntryRowStyle() {
        // Marks every card row as completed, used once the download URL exists even if some rows
        // never reported full progress.
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        int[] entryRowArr = new int[entryRowCount];
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            // 已完成
            this.getModel().setValue(PROCESS, ResManager.loadKDString("已完成", "ExportEntryTemplate_4", "bos-export"), i);
            entryRowArr[i] = i;
            cardEntry.setCustomProperties(ENTRYENTITY, i,   ImportAndExportEntryUtil.getImportedOrExportedStyles(EXPORT_LABEL, ENTRY_NAME, PROCESS));
        }
    }

    /**
     * 进度条的进度回调方法，在委托事件中调用
     *
     * @param progressEvent 回调事件对象
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Without cached row counts there is no export to track, so closing is allowed without
        // confirmation.
        String entryTotalRowListJson = this.getPageCache().get(ENTRY_TOTAL_ROW_LIST);
        if (StringUtils.isEmpty(entryTotalRowListJson)){
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            return;
        }

        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);

        List<Integer> entryTotalRowList = SerializationUtils.fromJsonString(entryTotalRowListJson, List.class);
        int curEntryRowCount = 0;
        // Maps entry positions to card rows by counting only entries with rows. With totals [3, 0,
        // 5], entry 0 updates card 0, entry 1 is skipped and entry 2 updates card 1.
        int indexForProcess = 0;
        for (int i = 0; i < entryTotalRowList.size(); i++) {
            String exportEntryProcessJson = this.getPageCache().get("export_process_" + i);
            if (!StringUtils.isEmpty(exportEntryProcessJson)) {
                ExportEntryProcess exportEntryProcess =
                    SerializationUtils.fromJsonString(exportEntryProcessJson, ExportEntryProcess.class);
                if (entryTotalRowList.get(i) > 0){
                    // 更新进度条
                    this.updateProgress(cardEntry, indexForProcess, exportEntryProcess.getProcess(), exportEntryProcess.getTotal());
                    indexForProcess++;
                }
                curEntryRowCount += exportEntryProcess.getProcess();
            } else if (entryTotalRowList.get(i) > 0) {
                // An entry that has not written its progress yet keeps its card row.
                indexForProcess++;
            }
        }

        String allEntryRowCount = this.getPageCache().get(ALL_ENTRY_ROW_COUNT);
        Integer allEntryRowCountInteger = Integer.valueOf(allEntryRowCount);
        // Capped at 99 so 100 is shown only once the file is ready. With 150 of 400 rows done: 150
        // / 400 * 100 = 37.5, cast to 37.
        progressEvent.setProgress((int)Math.min(99, (curEntryRowCount * 1.0 / allEntryRowCountInteger) * 100));

        String url = this.getPageCache().get(DOWNLOAD_URL);
        // The URL is cached only after the file is flushed, so its presence means the export
        // finished; the form then downloads it and closes without asking.
        if (StringUtils.isNotEmpty(url)) {
            endExportEntryRowStyle();
            progressEvent.setProgress(100);
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.getView().download(url);
            this.getView().sendFormAction(this.getView());
            this.getView().close();
        }
    }

    /**
     * True only when the top page's entry has more rows than this model's entry page size and
     * split-page loading is on, either by the model's context variable or the billmodel.splitpage
     * system property; any exception yields false.
     */
    private boolean isSplit(IFormView view, String entryKey){
        int count = view.getModel().getEntryRowCount(entryKey);
        try {
            return count > this.getModel().getEntryPageSize() && (Boolean.TRUE.equals(view.getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE")) || Boolean.parseBoolean(System.getProperty("billmodel.splitpage", "false")));
        } catch (Exception e) {
            return false;
        }

    }

    /*** 获取导出行的行数，根据当前是否选中行 ***/
    private int getTotal(IFormView view, String entryKey){
        // Counts only the selected rows when a selection exists; otherwise every row of the entry
        // is exported.
        EntryGrid grid = view.getControl(entryKey);
        int row = view.getModel().getEntryRowCount(entryKey);
        if (grid.getEntryState().getSelectedRows().length > 0){
            row = grid.getEntryState().getSelectedRows().length;
        }
        return row;
    }

    /**
     * Falls back to the entry key when the display name is empty, and to a fixed "no entry name"
     * text when there is none.
     */
    private String getEntryName(String entryKey,IDataModel dataModel) {
        LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
        if (caption != null) {
            return StringUtils.isEmpty(caption.toString()) ? entryKey : caption.getLocaleValue();
        } else {
            return ResManager.loadKDString("无单据体名称。", "ExcortEntry_1", "bos-export");
        }
    }

    /*** 在关闭窗口前的处理 ***/
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 未确认关闭时，弹出二次确认并取消关闭
        if (!COMFIRMED.equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            // 正在二次确认中
            this.getPageCache().put(CLOSE_CONFIRM, "Comfirming");
            getView().showConfirm(
                    ResManager.loadKDString("正在执行导出数据，关闭将终止导出数据，您确认关闭吗？", "ExportEntryConfigPlugin_0", "bos-export"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
            e.setCancel(true);
        }
    }

    /**
     * 确认框返回事件处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // Only a Yes answer closes; on any other answer CLOSE_CONFIRM stays "Comfirming" and the
        // form stays open.
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.close();
        }
    }

    /**
     * 让上层页面显示 导出数据已被终止。
     * 并触发关闭事件
     */
    private void close() {
        // Skipped while CLOSE_CONFIRM is "Comfirming"; confirmCallBack sets COMFIRMED before
        // calling, so the parent is told the export was stopped and the form closes.
        if (!"Comfirming".equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_9", "bos-export"));
                this.getView().sendFormAction(parentView);
            }
            this.getView().close();
        }
    }
}
