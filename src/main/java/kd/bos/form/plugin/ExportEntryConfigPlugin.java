/*
 * Runs as a progress form that exports the rows of an entry grid on another page, found by the
 * "pageid" and "entrykey" parameters, to Excel files, and then offers the result for download.
 * afterCreateNewData starts the progress bar, stores the row total in the page cache and submits
 * the export to a static pool. The worker writes the rows page by page through a ListExporter and
 * cuts them into files of ExportFileInfo.maxFileRowSize rows, zipping them when there are several.
 * It saves an export log and puts either a download URL or an error message into the page cache.
 * onProgress polls those cache keys to show the count, then downloads or reports failure and
 * closes; closing is guarded by the CLOSE_CONFIRM cache state.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.util.ExportZipMaker;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.util.ExportEntryUtil;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.export.ListExporter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Implements ProgresssListener so that each tick of the progress bar calls onProgress. The
 * background worker and the UI talk only through page cache keys (total, exported, url, errmsg,
 * logId, CLOSE_CONFIRM), and each write is followed by saveChanges so the other side can see it.
 */
public class ExportEntryConfigPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Page cache key for the primary key of the export log row. The worker reads it back to build
     * the attachment id in the download link.
     */
    public static final String LOG_ID = "logId";
    private Log log = LogFactory.getLog(this.getClass().getName());
    private static final String PROGRESS_BAR = "progressbarap";
    protected List<UploadListener> uploadListeners = new ArrayList();

    private static final String PARAM_ENTRYKEY = "entrykey";
    private static final String PARAM_PAGEID = "pageid";
    private static final String PARAM_SETTING= "settingkey";
    private static final String FLEX_PROGRESS = "exportpanel";
    private static final String FLEX_OPERATEPANEL = "operatepanel";
    private static final String LABEL_ROWCOUNT = "rowcount";
    private static final String LABEL_PROGRESS_TOTAL = "total";
    private static final String LABEL_PROGRESS_EXPORTED = "complete";
    /**
     * Same literal as LABEL_PROGRESS_TOTAL, but this one names a page cache entry, not a control.
     */
    private static final String CACHE_TOTAL = "total";
    private static final String CACHE_EXPORTED = "exported";
    private static final String CACHE_URL = "url";
    private static final String ERRMSG = "errmsg";
    private static final String DATA_ROWS = "rows";
    private static final String DATA_INDEX = "dataindex";
    /**
     * Value of CLOSE_CONFIRM that lets the form close without a prompt; "Comfirming" is the other
     * value, set while the confirmation box is open.
     */
    private static final String COMFIRMED = "Comfirmed";
    private static final String CLOSE_CONFIRM = "CLOSE_CONFIRM";
    private static final String BOS_EXPORT = "bos-export";
    /**
     * Static, so every instance of this form shares one pool of three threads for its export
     * tasks.
     */
    protected static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ExportEntryThreadPool", 3);
    public static final String PLUGINS = "plugins";
    /**
     * Built in startExport on the UI thread; exportEntry then sets "complete" on it from the
     * worker, and the worker saves it once the URL is known.
     */
    private DynamicObject exportLogObj;
    /**
     * Only filled when getNumberFormatProvider runs with reuse true; getFmtInfo passes false, so
     * each call there builds a fresh provider.
     */
    private NumberFormatProvider numberFormatProvider = null;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Does nothing unless both entrykey and pageid were passed. pageid names the source page
        // whose model and grid hold the rows to export.
        IFormView currView = this.getView();
        FormShowParameter showParameter = currView.getFormShowParameter();
        String entryKey = (String)showParameter.getCustomParam(PARAM_ENTRYKEY);
        String pageid = (String)showParameter.getCustomParam(PARAM_PAGEID);
        String password = (String)showParameter.getCustomParam("password");

        if(StringUtils.isEmpty(entryKey) || StringUtils.isEmpty(pageid)) {
            return;
        }

        IFormView view = currView.getView(pageid);
        ProgressBar progressbar = this.getControl(PROGRESS_BAR);
        // setTotal has to run before startExport submits the worker, because onProgress parses the
        // total and exported cache entries and would throw on a missing value.
        progressbar.start();
        this.setTotal(view, entryKey);
        startExport(currView, password);
    }

    /**
     * Parses the JSON array of plugin descriptors that the source page keeps under "plugins" and
     * instantiates only the first enabled one. It returns null when the string holds no array or
     * no plugin is enabled. If instantiation fails, the error is logged and rethrown as a
     * KDBizException naming the class that failed.
     */
    private IExportEntryPlugin getPlugin(String pluginsStr) {
        List<Plugin> plugins = JSONObject.parseArray(pluginsStr, Plugin.class);
        IExportEntryPlugin exportEntryPlugin = null;
        if (plugins == null) {
            return null;
        }
        String curPlugin = "";
        try {
            for (Plugin plugin : plugins) {
                if (!plugin.isEnabled()) {
                    continue;
                }
                curPlugin = plugin.getClassName();
                exportEntryPlugin = TypesContainer.createInstance(plugin.getClassName());
                break;
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("单据体导出插件%s无法实例化，请检查插件。",
                    "ExportEntry_2", BOS_EXPORT), curPlugin));
        }
        return exportEntryPlugin;
    }

    /**
     * Shows the total on the label, stores it as a string and resets the exported count to "0", so
     * progress starts from zero on every export.
     */
    private void setTotal(IFormView view, String entryKey) {
        String total = String.valueOf(getTotal(view, entryKey));
        Label progressTotal = this.getControl(LABEL_PROGRESS_TOTAL);
        progressTotal.setText(total);
        this.getPageCache().put(CACHE_TOTAL,total);
        this.getPageCache().put(CACHE_EXPORTED,"0");
        this.getPageCache().saveChanges();
    }

    /**
     * Counts the selected grid rows if there are any, otherwise every row in the model; for
     * example, 250 rows with 3 selected gives 3.
     */
    private int getTotal(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int row = view.getModel().getEntryRowCount(entryKey);
        if(grid.getEntryState().getSelectedRows().length > 0){
            row = grid.getEntryState().getSelectedRows().length;
        }
        return row;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String errMsg = this.getPageCache().get(ERRMSG);
        if(errMsg != null) {
            String msg = ResManager.loadKDString("导出失败，请联系管理员。", "ExportDataProgressFormPlugin_14", BOS_EXPORT);
            ProgressBar progressbar = this.getControl(PROGRESS_BAR);
            progressbar.stop();
            evt.setProgress(100);
            // Marks the close as confirmed first, so that beforeClosed does not stop this close
            // with a prompt.
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            IFormView parentView = getView().getParentView();
            parentView.showErrorNotification(msg);
            // The notification was queued on the parent view; sendFormAction pushes it out with
            // this form's response.
            this.getView().sendFormAction(parentView);
            this.getView().close();
            return;
        }

        int total = Integer.parseInt(this.getPageCache().get(CACHE_TOTAL));
        int exported = Integer.parseInt(this.getPageCache().get(CACHE_EXPORTED));
        Label totalexport = this.getControl(LABEL_PROGRESS_EXPORTED);
        totalexport.setText(String.valueOf(exported));
        // Percent is capped at 99 until a URL arrives; for example, 500 of 2000 rows gives 25. A
        // total of 0 gives NaN, which Math.min keeps and the int cast turns into 0.
        evt.setProgress((int)Math.min(99,((double)exported/(double)total) * 100d));
        String url = this.getPageCache().get(CACHE_URL);
        // The worker writes the URL only after every file is flushed and the log is saved, so the
        // download starts here and the form closes without asking.
        if(StringUtils.isNotEmpty(url)) {
            this.getView().download(url);
            this.getView().sendFormAction(this.getView());
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (!COMFIRMED.equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            (this.getPageCache()).put(CLOSE_CONFIRM, "Comfirming");
            this.getView().showConfirm(ResManager.loadKDString("正在执行导出数据，关闭将终止导出数据，您确认关闭吗？", "ExportEntryConfigPlugin_0",
                    "bos-export", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // On Yes, the state is set to COMFIRMED before close() runs, because close() skips its
        // work while the state is still "Comfirming".
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            this.close();
        }
    }

    /**
     * Ends an export the user chose to stop: it shows an "export stopped" notice on the parent
     * page, if there is one, and closes the form. Its CLOSE_CONFIRM write lets the close pass
     * beforeClosed.
     */
    private void close() {
        if (!"Comfirming".equals(this.getPageCache().get(CLOSE_CONFIRM))) {
            this.getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(ResManager
                        .loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_9", BOS_EXPORT));
                getView().sendFormAction(parentView);
            }
            getView().close();
        }
    }
    /**
     * Gathers everything on the UI thread (the user's column settings, the captions, the total,
     * the log object and the request context) and then hands the row writing to the pool. Errors
     * raised before the task is submitted are rethrown to the caller; errors inside the task only
     * reach the page cache.
     */
    private void startExport(IFormView currView, String password) {
        FormShowParameter showParameter = currView.getFormShowParameter();
        String entryKey = (String)showParameter.getCustomParam(PARAM_ENTRYKEY);
        String pageid = (String)showParameter.getCustomParam(PARAM_PAGEID);
        String settingkey = (String)showParameter.getCustomParam(PARAM_SETTING);
        String permId = (String)showParameter.getCustomParam("PermissionItemId_entry");
        try {
            IFormView view = currView.getView(pageid);
            String pluginsStr = view.getPageCache().get(ExportEntryConfigPlugin.PLUGINS);
            IExportEntryPlugin exportEntryPlugin = getPlugin(pluginsStr);
            // The user setting is a JSON object keyed by entry. Under each entry, "cs" lists the
            // visible column keys and "cwg" holds the column header tree. With no saved setting
            // for this entry the chain below throws, and the outer catch rethrows it.
            String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), settingkey);
            JSONObject settings = JSON.parseObject(json).getJSONObject(entryKey);
            JSONArray visibleFields = settings.getJSONArray("cs");
            List<String> fieldNames = visibleFields.toJavaList(String.class);
            // 序号列不需要导出
            fieldNames.remove("seq");
            JSONArray cwgJsonArray = settings.getJSONArray("cwg");
            //明细若包含操作列，不导出操作列
            fieldNames.removeIf(field -> isOperationColumn(view, field));
            // 实体属性
            MainEntityType dataEntityType = view.getModel().getDataEntityType();
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            EntityType entityType = allEntities.get(entryKey);
            // When entryKey is not among the entity's entities, null is passed and every caption
            // gets field type 0.
            List<KeyValue> captions = prepareCaptions(cwgJsonArray, fieldNames, entityType == null ? null : entityType.getFields());
            EntryGrid grid = view.getControl(entryKey);
            int[] selectRows = grid.getSelectRows();
            int total = getTotal(view, entryKey);
            // Exports are capped at 10,000,000 rows; anything larger is refused before any work
            // starts.
            if (total > 10000000) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。",
                                        "ExportDataTask_8", BOS_EXPORT),
                                Integer.valueOf(10000000)));
            }

            String caption = view.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            String entityNumber = view.getFormShowParameter().getFormConfig().getEntityTypeId();
            exportLogObj = ExportLogUtil.buildExportLogObj(caption, "4", entityNumber);
            // The log key goes into the page cache so the worker can rebuild the attachment id
            // from it.
            getPageCache().put(LOG_ID, exportLogObj.getPkValue().toString());
            exportLogObj.set("total", total);
            // The request context is captured on the calling thread and copied into the pool
            // thread by copyAndSet, so that service calls made there run as the same user.
            RequestContext requestContext = RequestContext.get();
            threadPool.submit(new Callable() {
                public Object call() {
                    RequestContext.copyAndSet(requestContext);
                    ListExporter exporter = null;
                    try {

                        exporter = new ListExporter(getEntryName(entryKey, view.getModel()), captions, true);

                        // BEGIN --- 处理导出excel耗时的变量 ---
                        // 分录是否分页
                        boolean isSplitEntry = isSplit(view, entryKey);
                        // 单据体每页行数
                        int pageRows = ExportFileInfo.maxFileRowSize >= 50_000 ? 50_000 : ExportFileInfo.maxFileRowSize;
                        if (isSplitEntry) {
                            pageRows = grid.getModel().getEntryPageSize();
                        }
                        // 当前写入excel行数
                        int[] excelRowIndexs = new int[] {exporter.getRowCount() + 1};
                        // 进度信息，0->已导出数据 1->总共要导出的数据。
                        int[] progress = new int[] {0, total};
                        // END --- 处理导出excel耗时的变量 ---

                        // 分割成多个数据文件
                        int fileCount = ExportFileInfo.getFileCount(total);
                        List<ExportFileInfo> fileList = new ArrayList<>(fileCount);
                        for (int i = 0; i < fileCount; i++) {
                            // Every file but the last holds maxFileRowSize rows, and the last
                            // holds the rest. For example, with fileCount 3, maxFileRowSize
                            // 100,000 and a total of 250,000, the batches are 100,000, 100,000 and
                            // 50,000.
                            int batchSize =
                                // 最后一个文件
                                i == (fileCount - 1)
                                    ? // 剩余的记录数
                                    total - (i * ExportFileInfo.maxFileRowSize)
                                    // 最大行的数据
                                    : ExportFileInfo.maxFileRowSize;

                            fileList.add(createExportFileInfo(batchSize));
                        }

                        int startIndex = 0, endIndex;
                        // With a selection, reading starts at the first row of the grid's current
                        // page; for example, page 3 with 50 rows per page starts at 100.
                        if(grid.getSelectRows().length > 0){
                            startIndex = (grid.getEntryState().getCurrentPageIndex() - 1) * grid.getPageRow();
                        }
                        // Counts pages across all files, not per file, and is passed to
                        // getEntryData.
                        int curPage = 1;
                        int selectRowsStartIndex = 0, selectRowsEndIndex = 0;
                        for (ExportFileInfo fileInfo : fileList) {
                            // 分录数据页数
                            int pages =
                                fileInfo.getBatchSize() / pageRows
                                    + ((fileInfo.getBatchSize() % pageRows) == 0 ? 0 : 1);
                            for (int i = 1; i <= pages; i++) {
                                if (i == pages) {
                                    // 最后一页的数据
                                    if (selectRows.length > 0) {
                                        // With a selection, the slice ends one past the selected
                                        // row that closes this page's share of selectRows. For
                                        // example, selectRows {2,5,9} with a batch of 3 gives
                                        // selectRowsEndIndex 3 and endIndex 10; exportEntry then
                                        // skips the rows that are not selected.
                                        selectRowsEndIndex = selectRowsStartIndex + (fileInfo.getBatchSize() - (i - 1) * pageRows);
                                        endIndex = selectRows[selectRowsEndIndex - 1] + 1;
                                    } else {
                                        // Without a selection, the last page takes only what is
                                        // left of the batch: a 50,000-row batch with 20,000 per
                                        // page ends its third page 10,000 rows after its start.
                                        endIndex = startIndex + (fileInfo.getBatchSize() - (i - 1) * pageRows);
                                    }
                                } else {
                                    if (selectRows.length > 0) {
                                        selectRowsEndIndex = selectRowsStartIndex + pageRows;
                                        endIndex = selectRows[selectRowsEndIndex - 1] + 1;
                                    } else {
                                        endIndex = startIndex + pageRows;
                                    }
                                }
                                EntryData entrydata;
                                // Paged entries are loaded from the model one page of the export
                                // (startIndex to endIndex) at a time and bound row by row. The entry
                                // data is built by hand here with the same "rows" and "dataindex"
                                // keys that exportEntry reads.
                                if (isSplit(view, entryKey)) {
                                    // fetchEntryRows loads only rows startIndex up to endIndex
                                    // into the collection. Each binding uses the absolute row
                                    // index, so that position 0 of rows matches startIndex, which
                                    // exportEntry needs for realIndex.
                                    DynamicObjectCollection coll = view.getModel().getEntryEntity(entryKey);
                                    coll.fetchEntryRows(startIndex, endIndex - startIndex);
                                    List<Object> rows = new ArrayList<Object>(10);
                                    for (int j = 0; j < coll.size(); j++) {
                                        BindingContext bindCtx =
                                            new BindingContext(coll.getDynamicObjectType(), coll.get(j),
                                                startIndex + j, null);
                                        List<Object> rowBindValue = grid.getRowBindValue(bindCtx);
                                        rows.add(rowBindValue);
                                    }
                                    Map<String, Object> data = new HashMap<>();
                                    data.put(DATA_ROWS, rows);
                                    data.put("pagerows", pageRows);
                                    data.put(DATA_INDEX, grid.getDataIndex());
                                    // Formatting info is built only for the fetched rows, starting
                                    // at startIndex.
                                    Map<String, Object> fmtInfo = getFmtInfo(coll.toArray(new DynamicObject[0]), startIndex, view, grid, entryKey);

                                    entrydata = new EntryData(entryKey, startIndex, endIndex, pageRows, coll.toArray(new DynamicObject[0]), data, fmtInfo);
                                } else {
                                    // Entries that are not loaded by page already hold all their
                                    // rows, so the grid builds the slice itself from the batch
                                    // size, the range and the page numbers.
                                    entrydata = grid.getEntryData(fileInfo.getBatchSize(),
                                            startIndex, endIndex, curPage,
                                            pageRows, i, Boolean.TRUE);
                                }
                                // Passes exportEntry only the selected indexes that fall in this
                                // slice's part of the selection.
                                int[] subSelectRows = splitSelectRows(selectRows, selectRowsStartIndex, selectRowsEndIndex);
                                exportEntry(view, grid, exporter, entrydata, fieldNames, excelRowIndexs, progress, subSelectRows, exportEntryPlugin);

                                // The next page continues where this one ended, both in row index
                                // and in position within selectRows.
                                startIndex = endIndex;
                                selectRowsStartIndex = selectRowsEndIndex;
                                curPage++;
                            }

                            // 生成 Excel 文件
                            LocalDate now = LocalDate.now();
                            // Files are named with a month-and-day suffix: the entry name when it
                            // is not blank, or a default localized name otherwise.
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                            String formattedStr = now.format(formatter);

                            String entryName = getEntryName(entryKey, view.getModel());
                            String url;
                            if (StringUtils.isBlank(entryName)) {
                                url = exporter.flush(view.getModel().getDataEntityType(), String.format(ResManager.loadKDString("导出分录数据_%s",
                                        "ExportEntryConfigPlugin_1", BOS_EXPORT), formattedStr), exportEntryPlugin);
                            } else {
                                url = exporter.flush(view.getModel().getDataEntityType(), entryName +
                                        String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth()), exportEntryPlugin);
                            }
                            // Records the flushed file's URL and starts a new exporter, so the
                            // next file begins with headers only.
                            fileInfo.setUrl(url);
                            exporter = new ListExporter(getEntryName(entryKey, view.getModel()), captions, true);
                        }

                        // 全部文件已创建，生成下载地址
                        String url;
                        // When the total is 0, no files exist. The user is told to select data and
                        // the form closes, since no URL comes.
                        if (fileList.isEmpty() == true) {
                            // 未选择要导出数据信息
                            view.showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "ExportList_0",
                                "bos-form-business"));
                            getPageCache().put(CLOSE_CONFIRM, COMFIRMED);
                            getView().close();
                            return null;
                        } else if (fileList.size() > 1) {

                            LocalDate now = LocalDate.now();
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                            String formattedStr = now.format(formatter);
                            String fileName = String.format(ResManager.loadKDString("导出分录数据_%s",
                                    "ExportEntryConfigPlugin_1", BOS_EXPORT), formattedStr);
                            url = ExportZipMaker.createZipForMainEntityType(exporter,
                                getView().getParentView().getModel().getDataEntityType(), fileList, fileName);

                        } else {
                            url = fileList.get(0).getUrl();
                        }

                        // 生成下载路径
                        boolean checkFilePermission = ServiceFactory
                                .getService(IAttachmentService.class).checkFilePermission();
                        String logPkId = getPageCache().get(LOG_ID);
                        String appId = view.getFormShowParameter().getAppId();
                        String attachId;
                        if (checkFilePermission) {
                            String logEntityNum = "bos_exportlog";
                            String fileType = "";
                            attachId = PermissionParam.genAttacId(appId, entityNumber,
                                    logEntityNum, logPkId, fileType, permId);
                        } else {
                            attachId = logPkId + "@" + "bos_exportlog";
                            attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
                        }
                        // The log keeps the full attachment URL. The user instead receives the
                        // download.do link, built from attachId, the entity number and the app id.
                        url = UrlService.getAttachmentFullUrl(url);
                        String downloadUrl =
                            (UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=");
                        downloadUrl += (attachId + "&fId=" + entityNumber + "&appId=" + appId);
                        // A non-empty password is passed on in the download link, URL-encoded.
                        if (StringUtils.isNotEmpty(password)) {
                            try {
                                downloadUrl += ("&password=" + URLEncoder.encode(password, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                log.error(e);
                            }
                        }
                        // The bill number is appended only for bill entities whose data object has
                        // the bill number property.
                        if (view.getModel().getDataEntityType() instanceof BillEntityType) {
                            BillEntityType dataEntityType = (BillEntityType)view.getModel().getDataEntityType();
                            DynamicObject dataEntity = view.getModel().getDataEntity();
                            if (dataEntity.containsProperty(dataEntityType.getBillNo())) {
                                downloadUrl += "&billNo=" + dataEntity.get(dataEntityType.getBillNo());
                            }
                        }
                        exportLogObj.set("downloadurl", url);
                        ExportLogUtil.saveExportLog(exportLogObj);

                        // Writing the URL is the last step, so onProgress starts the download only
                        // after the log has been saved.
                        getPageCache().put(CACHE_URL, downloadUrl);
                        getPageCache().saveChanges();
                        return null;
                    } catch (Exception e) {
                        log.error(e);
                        getPageCache().put(ERRMSG, e.toString());
                        getPageCache().saveChanges();
                        return null;
                    } finally {
                        if (exporter != null) {
                            // 释放文件
                            exporter.dispose();
                        }
                    }
                }

                // Takes the entries at positions [startIndex, endIndex) of the selection array,
                // not the row values themselves; for example, {4,7,12,15} with 1 and 3 gives
                // {7,12}. An empty selection is returned as it is.
                private int[] splitSelectRows(int[] selectRows, int startIndex, int endIndex) {
                    if (selectRows.length == 0)
                        return selectRows;
                    int[] subSelectRows = new int[endIndex - startIndex];
                    int index = 0;
                    for (int i = 0; i < selectRows.length; i++) {
                        if (i >= startIndex && i < endIndex) {
                            subSelectRows[index] = selectRows[i];
                            index++;
                        }
                    }
                    return subSelectRows;
                }
            });
        } catch (Exception e) {
            // Failures before the task is submitted note a generic message on the log object and
            // are rethrown. When the system parameter allows stack traces they surface as a
            // RuntimeException, otherwise as a KDBizException with that message.
            log.error(e);
            String errMsg = ResManager.loadKDString("导出异常，请查日志分析", "ExportEntryConfigPlugin_2", BOS_EXPORT);
            if (exportLogObj != null) {
                exportLogObj.set("logs", errMsg);
            }
            if (SystemParamServiceHelper.isShowStackTrace()) {
                throw new RuntimeException(e);
            } else {
                throw new KDBizException(errMsg);
            }
        }

    }
    
    /**
     * 生成导出文件信息
     */
    private ExportFileInfo createExportFileInfo(int batchSize) {
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setBatchSize(batchSize);
        return fileInfo;
    }

    /**
     * Uses the entry property's display name, or entryKey when that name is empty; with no display
     * name at all, it returns a localized "no entry name" text.
     */
    private String getEntryName(String entryKey, IDataModel dataModel) {
        LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
        if (caption != null) {
            return StringUtils.isEmpty(caption.toString()) ? entryKey : caption.getLocaleValue();
        } else {
            return ResManager.loadKDString("无单据体名称。", "ExcortEntry_1", BOS_EXPORT);
        }
    }

    /**
     * Writes the rows from startIndex to endIndex of one slice. The rows list is indexed from the
     * slice start, and only selected rows are written when a selection exists. For each field in
     * order, the value is taken from the column given by dataindex; fields with no column are
     * skipped.
     */
    private void exportEntry(IFormView view, EntryGrid grid, ListExporter exporter, EntryData entrydata,
        List<String> fields, int[] excelRowIndexs, int[] progress, int[] selectRows, IExportEntryPlugin exportEntryPlugin) {
        List<Object> rowdata = new ArrayList();
        List<Object> rows = (List<Object>)entrydata.getData().get(DATA_ROWS);
        boolean hasSelectRows = selectRows.length > 0;
        int startIndex = entrydata.getStartIndex();
        int endIndex = entrydata.getEndIndex();
        if (hasSelectRows) {
            //判断本次导出的行是否有选择行,若无需导出到临时文件的行不在选择行内,直接无视
            if (endIndex < selectRows[0] || startIndex > selectRows[selectRows.length - 1]) {
                return;
            }
        }
        Map<String, Integer> dataindex = (Map<String, Integer>)entrydata.getData().get(DATA_INDEX);
        Map<String, Object> fmtinfo = entrydata.getFmtInfo();
        for (int i = startIndex; i < endIndex; i++) {
            int rowIndex = i;
            // Rows not in this slice's selection are skipped; each check is a linear scan of
            // subSelectRows.
            if (hasSelectRows && IntStream.of(selectRows).noneMatch(value -> value == rowIndex)) {
                continue;
            }
            int realIndex = i - startIndex;
            List<Object> row = (List<Object>)rows.get(realIndex);
            for (String fieldname : fields) {
                Integer index = dataindex.get(fieldname);
                if (index == null) {
                    continue;
                }
                Object val = row.get(index);
                // ExportEntryUtil turns the raw grid value into its exported form, using the
                // slice's formatting info and its relative row index.
                val = ExportEntryUtil.getExportValue(view, grid, entrydata, dataindex, fmtinfo,
                    realIndex, row, fieldname, val);

                rowdata.add(val);
            }
            if (exportEntryPlugin != null) {
                // The plugin gets the same list that is written next, so it can change the values
                // before the write.
                exportEntryPlugin.beforeExportEntry(new BeforeExportEntryEvent(view, rowdata));
            }
            exporter.writeLine(rowdata);
            excelRowIndexs[0]++;
            // The list is reused and cleared after each write, so it must not be kept across rows.
            rowdata.clear();
            progress[0]++;
            // The check uses the absolute row index, not the count: rows 0 to 2499 publish
            // progress at 0, 1000 and 2000, and the total is published after the loop.
            if (i % 1000 == 0) {
                getPageCache().put(CACHE_EXPORTED, String.valueOf(progress[0]));
                getPageCache().saveChanges();
            }
        }
        exportLogObj.set("complete", progress[0]);
        getPageCache().put(CACHE_EXPORTED, String.valueOf(progress[0]));
        getPageCache().saveChanges();
    }

    private boolean isOperationColumn(IFormView view, String fieldName) {
        Control control = view.getControl(fieldName);
        if (control instanceof OperationColumn) {
            return true;
        }
        return false;
    }

    /**
     * Starts the caption position counter at 0 and fills the list by walking the column header
     * tree.
     */
    private List<KeyValue> prepareCaptions(JSONArray cwgNames, List fieldNames, Map<String, IDataEntityProperty> properties) {
        // 初始化 captions
        List<KeyValue> captions = new ArrayList<>();
        // 生成caption
        ReferenceInteger referenceInteger = new ReferenceInteger(0);
        createCaptions(captions, cwgNames, referenceInteger, fieldNames, properties);
        return captions;
    }

    /**
     * Follows the cwg tree, so columns come out in header order, not in "cs" order. A leaf is kept
     * only if it has a colId in fieldNames, and it carries its field type, 0, "default" and its
     * position. A group is added even when none of its children are kept, and its children are
     * numbered from 0 in their own list.
     */
    private void createCaptions(List<KeyValue> captions, JSONArray cwgNames, ReferenceInteger index, List<String> fieldNames, Map<String, IDataEntityProperty> properties) {
        for (Object cwgName : cwgNames) {
            JSONObject cwgNameJsonObject = (JSONObject) cwgName;
            String colId = cwgNameJsonObject.getString("colId");
            String name = cwgNameJsonObject.getString("name");

            if (cwgNameJsonObject.get("children") == null
                    && StringUtils.isNotEmpty(colId)
                    && fieldNames.contains(colId)) {
                int fieldType = getTypeField(colId, properties);
                captions.add(new KeyValue(colId, name, new Object[] {fieldType, Integer.valueOf(0), "default"}, index.getValue()));
                index.increase();
            }
            if (cwgNameJsonObject.get("children") != null) {
                captions.add(new KeyValue(colId, new KeyValue(name, new ArrayList(), index.getValue()), index.getValue()));
                // The group sits at index.getValue() because the counter rises once for each
                // caption added at this level; its inner list then receives the children.
                createCaptions((List)((KeyValue)captions.get(index.getValue()).value).value, cwgNameJsonObject.getJSONArray("children"), new ReferenceInteger(0), fieldNames, properties);
                index.increase();
            }
        }
    }

    /**
     * Maps a column to a type code: 2 for decimal, 3 for date, 4 for date-time and 0 otherwise,
     * including unknown columns or no property map. The checks run in this order and the first
     * match wins.
     */
    private int getTypeField(String colId, Map<String, IDataEntityProperty> properties){
        if(MapUtils.isEmpty(properties)) return 0;
        if(properties.get(colId) == null) return 0;
        IDataEntityProperty iDataEntityProperty = properties.get(colId);
        if (iDataEntityProperty instanceof DecimalProp) {
            return 2;
        }
        if (iDataEntityProperty instanceof DateProp) {
            return 3;
        }
        if (iDataEntityProperty instanceof DateTimeProp) {
            return 4;
        }
        return 0;
    }

    /**
     * A mutable counter that createCaptions passes down so positions keep increasing across calls
     * at the same level.
     */
    static class ReferenceInteger {

        Integer value;

        public ReferenceInteger(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        public Integer increase(){
            Integer value = this.value;
            this.value += 1;
            return this.value;
        }

    }

    /**
     * 对一维数组进行分组，每一步步进一定数量
     * */
    private List<Set<Integer>> intStep(int[] numbers, int size) {
        int count = 1;
        List<Set<Integer>> setList = new ArrayList<>();
        Set<Integer> integerSet = new TreeSet<>();
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] <= size * count) {
                integerSet.add(numbers[i]);
            }else {
                setList.add(new TreeSet<>(integerSet));
                integerSet.clear();
                //判断数组当前值属于那一个分块
                count = (numbers[i] / size) + 1;
                i--;
            }
        }
        setList.add(integerSet);
        return setList;
    }

    /**
     * Returns false when the entry has rows and either its count fits within getModel()'s entry
     * page size or the source data is not split into pages. It returns true otherwise, including
     * when there are no rows; for example, 500 rows with a page size of 100 and paging on gives
     * true.
     */
    private boolean isSplit(IFormView view, String entryKey) {
        int count = view.getModel().getEntryRowCount(entryKey);
        if (count > 0
            && (count <= this.getModel().getEntryPageSize()
                || !view.getModel().getDataEntity().getDataEntityState().isSplitPage())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 获取格式化信息
     */
    private NumberFormatProvider getNumberFormatProvider(DynamicObject[] dataEntitys, int rowStartIndex, boolean reuse, IFormView view, EntryGrid entryGrid, String entryKey) {
        if (numberFormatProvider != null && reuse) {
            return numberFormatProvider;
        }
        IDataModel model = view.getModel();
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(entryKey)).getItemType();
        // 获取单据体数字类型字段的格式化参数
        List<FmtField> fmtFields = new ArrayList<>();
        for (FieldEdit ctl : entryGrid.getFieldEdits()) {
            if (ctl.isFlatField()) {
                continue;
            }
            if (ctl instanceof DecimalEdit) {
                IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
                String propName = ((DecimalEdit)ctl).getControlPropName();
                FmtField fmtField = new FmtField(prop, ctl.getKey(), propName);
                fmtFields.add(fmtField);
            } else if (ctl instanceof DateTimeEdit) {
                IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
                FmtField fmtField = new FmtField(prop, ctl.getKey(),
                    ctl instanceof DateEdit ? null : ((DateTimeProp)prop).getRelateOrg());
                fmtFields.add(fmtField);
            } else if (ctl instanceof DateRangeEdit) {
                IDataEntityProperty prop = entryType.getProperties()
                    .get(((DateRangeEdit)ctl).getStartDateFieldKey());
                FmtField fmtField = new FmtField(prop, ctl.getKey(), null);
                fmtFields.add(fmtField);
            }
        }

        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)view.getModel().getProperty(entryKey);
        List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
        DynamicObjectCollection dynamicObjectCollection =
            new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(),
                dynamicObjects);

        NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, dynamicObjectCollection,
            view.getModel().getDataEntity(), rowStartIndex);
        if (reuse) {
            this.numberFormatProvider = numberFormatProvider;
        }
        return numberFormatProvider;
    }

    /**
     * 获取单据体格式化信息
     *
     * @param dataEntitys 单据体数据
     * @param rowStartIndex 开始行索引
     * @param view 视图
     * @param entryGrid 分录控件
     * @param entryKey 分录标识
     * @return 格式化信息
     */
    private Map<String, Object> getFmtInfo(DynamicObject[] dataEntitys, int rowStartIndex, IFormView view, EntryGrid entryGrid,
        String entryKey) {
        NumberFormatProvider numberFormatProvider =
            getNumberFormatProvider(dataEntitys, rowStartIndex, false, view, entryGrid, entryKey);
        Map<String, Object> numFmtInfo = new HashMap<>();
        numFmtInfo.put("colfmt", numberFormatProvider.getColfmt());
        numFmtInfo.put("currencyfmt", numberFormatProvider.getCurrencyfmt());
        numFmtInfo.put("unitfmt", numberFormatProvider.getUnitfmt());
        numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
        return numFmtInfo;
    }
}
