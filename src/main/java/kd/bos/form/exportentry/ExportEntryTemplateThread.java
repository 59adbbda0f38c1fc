/*
 * Writes the rows of one entry grid into a streaming Excel sheet in the column order of an import
 * template, as a Callable whose end is signalled through a CountDownLatch shared with the caller.
 * call runs doExport, which checks the row limit, maps each template field to its slot in the
 * grid's row data with reSortToTemplate, then writes rows from zero-based sheet row 4 on through
 * exportEntry2Excel. That method picks the selected-rows or all-rows path, fetches EntryData with
 * retries, and hands each row to formatAndWriteToCell, which turns each value into text, number,
 * date or multi-column cells by its InputType. For each parent row the sub-entry formats in
 * writerFormat.next are exported by a recursive call that starts on the parent's own sheet row.
 * Progress goes to the page cache every 1000 top-level rows and at the end, and the latch is
 * counted down once per run, whether it succeeds, fails or is refused.
 */
package kd.bos.form.exportentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.dto.ExportEntryByTemplateForSort;
import kd.bos.form.dto.ExportEntryProcess;
import kd.bos.form.dto.ExportEntryTemplateResult;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.util.ExportEntryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Each instance owns its grid, progress counter and layout cache, but writes into a workbook,
 * sheet and page cache passed in by its creator. The process counter and the layout cache are
 * never reset, so one instance serves one export run.
 */
public class ExportEntryTemplateThread implements Callable<ExportEntryTemplateResult> {

    private static final Log log = LogFactory.getLog(ExportEntryTemplateThread.class);
    /**
     * Key of the grid's field-to-index map in the data map built by hand for split entries; the
     * same kind of map tells formatAndWriteToCell where each field sits in a row list.
     */
    public static final String DATAINDEX = "dataindex";
    /**
     * Prefix of the page cache key for progress; entryIndex is appended, so each exported entry
     * has its own key, holding an ExportEntryProcess of done and total rows as JSON.
     */
    public static final String EXPORT_PROCESS = "export_process_";
    /**
     * 单元格内容最大长度
     */
    private static final int MAX_CELLCONTENT_LENGTH = 32767;
    /**
     * Shared with the caller; doExport counts it down exactly once per run, including the early
     * row-limit refusal, so a waiting caller is released whatever the outcome.
     */
    private CountDownLatch countDownLatch;
    /**
     * Streaming workbook that owns the sheet; it also backs the style set and the per-precision
     * decimal styles.
     */
    private SXSSFWorkbook workbook;
    /**
     * Top-level grid of this run. Property lookups in formatAndWriteToCell and reSortToTemplate go
     * through this grid's model even while a sub-entry grid is being written.
     */
    private EntryGrid entryGrid;
    /**
     * Holds the progress entry, the "hasMatchId" flag set once a match id is written, and the
     * "BillFormId" value read for flex column groups.
     */
    private IPageCache pageCache;

    /**
     * Layout of the top-level entry: start column, ordered template fields, per-field property
     * maps, flex column lists, and the sub-entry formats in next.
     */
    private ExportWriterFormat writerFormat;
    /**
     * Target sheet. Rows are looked up before being created, because a parent row and the first
     * row of each of its sub-entries share one sheet row.
     */
    private SXSSFSheet sheet;
    /**
     * When true the entry is paged: the all-rows path uses the grid's page size per batch and, for
     * a top-level grid, reads pages straight from the model instead of through getEntryData.
     */
    private boolean isSplitEntry;
    /**
     * Row count of the top-level entry, used for batching, the row-limit check and the progress
     * total.
     */
    private int total;
    /**
     * Cached only by a getNumberFormatProvider call with reuse set to true; otherwise a new
     * provider is built per page.
     */
    private NumberFormatProvider numberFormatProvider = null;
    /**
     * Starts at 0 and is compared with the sheet row limit in doExport.
     */
    private ExportEntryTemplateThread.ReferenceInteger subEntryEntityRowCount = new ExportEntryTemplateThread.ReferenceInteger(0);
    /**
     * Keyed by entry key, so the field layout of a sub-entry is built once and reused for every
     * parent row that exports it.
     */
    private Map<String, List<ExportEntryByTemplateForSort>> templateFieldSortMap = new HashMap<>();

    /**
     * Appended to EXPORT_PROCESS so runs for different entries keep separate progress keys.
     */
    private int entryIndex;
    /**
     * Number of top-level rows written so far; sub-entry rows are not counted.
     */
    private int process;
    /**
     * Built from the workbook in the constructor and reused for every cell this run writes.
     */
    private ExportSheetStyle styles;

    /**
     * Resource app names passed to ResManager.loadKDString for the import and export messages.
     */
    private static final String BOS_IMPORT = "bos-import";
    private static final String BOS_EXPORT = "bos-export";

    /**
     * Only stores its arguments and builds the style set; nothing is written until call. The
     * request context is handed to RequestContext.copyAndSet during construction.
     */
    public ExportEntryTemplateThread(RequestContext requestContext, CountDownLatch countDownLatch,
                                     SXSSFWorkbook workbook, EntryGrid entryGrid, IPageCache pageCache,
                                     ExportWriterFormat writerFormat, SXSSFSheet sheet,
                                     boolean isSplitEntry, int total, int entryIndex) {
        RequestContext.copyAndSet(requestContext);
        this.countDownLatch = countDownLatch;
        this.workbook = workbook;
        this.entryGrid = entryGrid;
        this.pageCache = pageCache;
        this.writerFormat = writerFormat;
        this.sheet = sheet;
        this.isSplitEntry = isSplitEntry;
        this.total = total;
        this.styles = new ExportSheetStyle(workbook);
        this.entryIndex = entryIndex;
    }

    /**
     * Returns one of four results: a row-limit error, a template-layout error, an exception
     * message, or success with the entry key, total and isSplitEntry.
     */
    private ExportEntryTemplateResult doExport() {
        // 1048576 is the maximum row count of an xlsx sheet; anything at or above it cannot fit
        // and is refused before any row is written. This return is before the try, so it counts
        // the latch down itself.
        if (total >= ExcelWriter.MAX_ROW_SIZE || subEntryEntityRowCount.getValue() >= ExcelWriter.MAX_ROW_SIZE) {
            // The message is filled with the sheet row limit that was exceeded.
            String tooLargeErrMsg = String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                    "ExportDataTask_3", BOS_EXPORT), ExcelWriter.MAX_ROW_SIZE);
            countDownLatch.countDown();
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), tooLargeErrMsg);
        }
        try {
            // Maps template fields to row-data positions; a null or empty layout is turned into an
            // error result before anything is written.
            List<ExportEntryByTemplateForSort> templateFieldSort = this.reSortToTemplate(entryGrid, writerFormat);
            ExportEntryTemplateResult templateFieldResult = this.isTemplateFieldInEntry(templateFieldSort);
            // Returning here still passes through finally, so the latch is counted down on this
            // path as well.
            if (templateFieldResult != null) {
                return templateFieldResult;
            }
            // Zero-based row 4 is the fifth sheet row; this class writes nothing above it.
            final int currentRowIndex = 4;
            this.exportEntry2Excel(entryGrid, templateFieldSort, writerFormat, total, currentRowIndex);
            // Sets progress to total of total, because updateProcess publishes only at each 1000th
            // row and a reader would otherwise stay at the last multiple, e.g. 2000 of 2345.
            pageCache.put(EXPORT_PROCESS + entryIndex, SerializationUtils.toJsonString(new ExportEntryProcess(total, total)));
        } catch (Exception e) {
            String detailMsg = "";
            try {
                // Frames are joined without separators; if this fails, the failure is logged and
                // the detail stays empty.
                detailMsg = Arrays.stream(e.getStackTrace()).map(item -> item.toString()).collect(Collectors.joining());
            } catch (Exception ex) {
                log.error(String.format(ResManager.loadKDString("[按单据体导入模板导出错误：报错堆栈无法转换]%s",
                        "BOS_IMPORT_22", BOS_IMPORT), ex));
            }
            log.error(String.format(ResManager.loadKDString("[按单据体导入模板导出错误：当前线程：]%1$s，错误堆栈：%2$s",
                    "BOS_EXPORT_8", BOS_EXPORT), Thread.currentThread().getName(), detailMsg));
            // The error result carries e.toString(), the exception class and message, not the
            // stack trace logged above.
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), e.toString());
        } finally {
            countDownLatch.countDown();
        }
        // Reached only when neither an exception nor a layout error occurred.
        return new ExportEntryTemplateResult(true, entryGrid.getEntryKey(), total, isSplitEntry);
    }

    /**
     * Returns the zero-based sheet row index after the last row written, which the recursive
     * sub-entry calls use to move the parent's row cursor. The grid's own selection decides the
     * path, so a sub-entry is exported whole unless rows of it are selected.
     */
    private int exportEntry2Excel(EntryGrid entryGrid, List<ExportEntryByTemplateForSort> templateFieldSort,
                                  ExportWriterFormat writerFormat, int total, int currentRowIndex) {
        boolean hasSelectedRows = entryGrid.getSelectRows().length > 0;
        if (hasSelectedRows) {
            return exportEntryHasSelected(entryGrid, templateFieldSort, writerFormat, currentRowIndex);
        }
        return exportEntryNotSelected(entryGrid, templateFieldSort, writerFormat, total, currentRowIndex);
    }

    /**
     * Returns null when the layout can be used. A null layout means reSortToTemplate found no grid
     * or an empty data index; an empty one means the format listed no fields, since every listed
     * field adds exactly one entry.
     */
    private ExportEntryTemplateResult isTemplateFieldInEntry(List<ExportEntryByTemplateForSort> templateFieldSort) {
        if (templateFieldSort == null) {
            String unKnownError = String.format(ResManager.loadKDString("导出单据体%1$s失败，请排查当前分录元数据是否正常",
                    "ExportEntryTemplateThread_1", BOS_EXPORT), writerFormat.displayName);
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), unKnownError);
        }
        if (templateFieldSort.isEmpty()) {
            String notHasTemplateFieldToExport = String.format(ResManager.loadKDString("单据体%1$s不存在模板所需字段，请检查是否存在表单插件动态隐藏单据体列",
                    "ExportEntryTemplateThread_2", BOS_EXPORT), writerFormat.displayName);
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), notHasTemplateFieldToExport);
        }
        return null;
    }

    private int exportEntryNotSelected(EntryGrid entryGrid, List<ExportEntryByTemplateForSort> templateFieldSort,
                                       ExportWriterFormat writerFormat, int total, int currentRowIndex) {
        // Non-split entries are read in batches of 50000 rows.
        int pageRows = isSplitEntry ? entryGrid.getModel().getEntryPageSize() : 50000;
        int startIndex = 0;
        int endIndex = pageRows;
        // Ceiling division: a total of 120000 with pages of 50000 gives 2 + 1 = 3 batches covering
        // [0,50000), [50000,100000) and [100000,120000). A total of 0 gives no batch, and the row
        // index is returned unchanged.
        int batchCount = (total / pageRows) + (total % pageRows == 0 ? 0 : 1);
        String entryKey = entryGrid.getEntryKey();
        IFormView view = entryGrid.getView();
        // With a single batch the end is clamped to total at once, e.g. 300 rows give the range
        // [0,300) instead of [0,50000).
        if (batchCount == 1) {
            endIndex = total;
        }
        // One pass per batch; startIndex and endIndex move forward together at the bottom of the
        // loop.
        for (int i = 0; i < batchCount; i++) {
            EntryData entryData = null;
            // Non-split entries and sub-entry grids go through getEntryData; a split top-level
            // entry reads its page from the model and builds the EntryData by hand in the else
            // branch.
            if ((!isSplitEntry) || (entryGrid instanceof SubEntryGrid)) {
                boolean retry = true;
                int retryCount = 0;
                // Up to 21 retries with a 4 ms pause, because parallel export threads may fetch
                // entry data at the same time. After that, or at once when the thread is
                // interrupted, the loop exits with entryData possibly null, which the check below
                // turns into an exception.
                while(retry) {
                    try {

                        entryData = entryGrid.getEntryData(pageRows, startIndex, endIndex, batchCount, pageRows, i, Boolean.TRUE);
                        retry = false;
                    } catch (Exception e) {
                        log.error("[按单据体导入模板导出,多线程并发获取分录数据异常]" + e);
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            log.error("[按单据体导入模板导出,多线程并发获取分录数据，线程休眠异常]" + ex);
                            break;
                        }
                        retry = true;
                        retryCount++;
                    } finally {
                        if (retryCount > 20) {
                            retry = false;
                        }
                    }
                }
            } else {
                // fetchEntryRows loads one page beginning at startIndex, so the collection holds
                // only that page and index j is relative to it.
                DynamicObjectCollection coll = entryGrid.getModel().getEntryEntity(entryGrid.getEntryKey());
                coll.fetchEntryRows(startIndex, entryGrid.getModel().getEntryPageSize());
                List<Object> rows = new ArrayList<>(10);
                for (int j = 0; j < coll.size(); j++) {
                    // The binding context gets the absolute row index startIndex + j, not the
                    // position within the page.
                    BindingContext bindCtx = new BindingContext(coll.getDynamicObjectType(), coll.get(j),
                            (startIndex + j), null);
                    List<Object> rowBindValue = entryGrid.getRowBindValue(bindCtx);
                    rows.add(rowBindValue);
                }
                // Only "rows" is read back by the loop below; page rows and the data index travel
                // along in the same map.
                Map<String, Object> data = new HashMap(3);
                data.put("rows", rows);
                data.put("pagerows", pageRows);
                data.put(DATAINDEX, entryGrid.getDataIndex());
                // Number, currency, unit and time-zone formats for this page, later used when
                // amounts and quantities are formatted.
                Map<String, Object> fmtInfo =
                        getFmtInfo(coll.toArray(new DynamicObject[0]), startIndex,
                                entryGrid.getView(), entryGrid, entryKey);
                entryData = new EntryData(entryKey, startIndex, endIndex, pageRows,
                        coll.toArray(new DynamicObject[0]),
                        data, fmtInfo);
            }
            // The next batch is clamped to total when it is the last one. Every earlier batch moves
            // forward by one page.
            if (i == batchCount - 2) {
                endIndex = total;
            } else {
                endIndex += pageRows;
            }
            // entryData can still be null after the retries end, and a missing "rows" list leaves
            // nothing to write, so both fail the whole export with a business exception that
            // doExport turns into an error result.
            if (entryData == null || MapUtils.isEmpty(entryData.getData()) || entryData.getData().get("rows") == null) {
                throw new KDBizException(ResManager.loadKDString("单据体导出异常，无法获取分录数据", "ExportEntryTemplateThread_0", BOS_EXPORT));
            }
            List<List<Object>> rows = (List<List<Object>>) entryData.getData().get("rows");
            for (List<Object> rowObjectList : rows) {
                // Element 0 of a row list is used as its absolute row index; subtracting the batch
                // start gives its position among the data entities, e.g. row 50012 in the batch
                // starting at 50000 is entity 12.
                DynamicObject dataEntity = entryData.getDataEntitys()[(int) rowObjectList.get(0) - entryData.getStartIndex()];
                Object pkValue = dataEntity.getPkValue();
                // Rows without a saved key (null or 0) fall back to the instance id;
                // formatAndWriteToCell writes a match id only for a non-zero Long.
                if (pkValue == null || StringUtils.equals(pkValue.toString(), "0")) {
                    pkValue = dataEntity.getDataEntityState().getInstanceId();
                }
                // Cells start at the format's start column and follow the template order to the
                // right.
                this.writeRowDataNotSelected(currentRowIndex, writerFormat.col, rowObjectList, templateFieldSort, pkValue, entryGrid, entryData, writerFormat);
                currentRowIndex++;
                // Counted before the sub-entries are written, so progress tracks parent rows only.
                updateProcess(entryGrid);
                // Sub-entries are exported only below a top-level grid; a sub-entry grid's own
                // next list is not followed.
                if (!writerFormat.next.isEmpty() && !(entryGrid instanceof SubEntryGrid)) {
                    // Sub-entry grids read the rows of the focused parent row, so focus must be
                    // moved to this parent before exporting its children: its absolute row index,
                    // or its index in the loaded page when the entry is split into pages.
                    entryGrid.getEntryState().setFocusRow((int) rowObjectList.get(0) - (isSplitEntry ? entryData.getStartIndex() : 0));
                    // The first child row goes on the parent's own sheet row, beside the parent's
                    // columns, which is why the row writers reuse an existing row.
                    int subEntryRowIndex = currentRowIndex - 1;
                    for (int t = 0; t < writerFormat.next.size(); t++) {
                        ExportWriterFormat exportWriterFormat = writerFormat.next.get(t);
                        SubEntryGrid subEntryGrid = view.getControl(exportWriterFormat.name);
                        int subEntryColIndex = writerFormat.col;
                        // Each sub-entry uses its own layout, format and row total; its layout
                        // comes from the cache after the first parent row.
                        int subEntryNextRowIndex =
                                exportEntry2Excel(subEntryGrid, this.reSortToTemplate(subEntryGrid, exportWriterFormat),
                                        exportWriterFormat, getTotal(view, subEntryGrid.getEntryKey()),
                                        subEntryRowIndex);
                        // The cursor moves past the longest child block. A parent at row 4 leaves
                        // the cursor at 5; a sub-entry of 3 rows fills rows 4 to 6 and returns 7,
                        // another of 1 row returns 5, so the next parent goes to row 7. A
                        // sub-entry with no rows returns 4 and changes nothing.
                        if (subEntryNextRowIndex > currentRowIndex) {
                            currentRowIndex = subEntryNextRowIndex;
                        }
                    }
                }
            }
            // The next batch starts one page further; endIndex was already moved above.
            startIndex += pageRows;
        }
        return currentRowIndex;
    }

    /**
     * Counts only top-level rows and publishes progress at every 1000th one, e.g. after rows 1000
     * and 2000, calling saveChanges on the page cache each time.
     */
    private void updateProcess(EntryGrid entryGrid) {
        if (!(entryGrid instanceof SubEntryGrid)) {
            this.process++;
            if (this.process % 1000 == 0) {
                pageCache.put(EXPORT_PROCESS + entryIndex,
                        SerializationUtils.toJsonString(new ExportEntryProcess(this.process, this.total)));
                pageCache.saveChanges();
            }
        }
    }

    /**
     * Gets the target sheet row, creating it only if absent, and writes the row's cells starting
     * at currentColIndex.
     */
    private void writeRowDataNotSelected(int currentRowIndex, int currentColIndex, List<Object> rowObjectList, List<ExportEntryByTemplateForSort> templateFieldSort, Object pkValue,
                                         EntryGrid entryGrid, EntryData entryData, ExportWriterFormat exportWriterFormat) {
        IFormView view = entryGrid.getView();
        Map<String, Object> fmtInfo = entryData.getFmtInfo();
        SXSSFRow row;
        // A row already exists when a parent row, or an earlier sub-entry of the same parent, has
        // written to it.
        if (sheet.getRow(currentRowIndex) == null) {
            row = sheet.createRow(currentRowIndex);
        } else {
            row = sheet.getRow(currentRowIndex);
        }
        Map<String, Integer> dataIndex = entryGrid.getDataIndex();
        formatAndWriteToCell(currentColIndex, rowObjectList, templateFieldSort, pkValue, entryData, exportWriterFormat, row,
                entryGrid);
    }

    /**
     * Walks the template fields in order and keeps excelColForEntry as the offset from
     * currentColIndex. Every field, written or skipped, moves the offset by one column or by its
     * flex column count, so later fields stay in their template columns. The first matching branch
     * writes and continues; values no branch claims end in the plain-text branch at the bottom.
     */
    private void formatAndWriteToCell(int currentColIndex, List<Object> rowObjectList, List<ExportEntryByTemplateForSort> templateFieldSort, Object pkValue, EntryData entryData,
                                      ExportWriterFormat exportWriterFormat, SXSSFRow row, EntryGrid entryGrid) {
        int excelColForEntry = 0;
        // Property lookups use the top-level grid's model, also for sub-entry fields.
        IDataModel model = this.entryGrid.getView().getModel();
        for (ExportEntryByTemplateForSort exportEntryByTemplateForSort : templateFieldSort) {
            Integer indexInEntry = exportEntryByTemplateForSort.getIndexInEntry();
            List<String> flexColumns = exportEntryByTemplateForSort.getFlexColumns();
            // -1 marks the match id column set up in reSortToTemplate.
            if (indexInEntry != null && indexInEntry == -1) {
                // Only a non-zero Long key is written, as text; any other key leaves the cell
                // empty while the column is still counted.
                if (pkValue instanceof Long && (Long) pkValue != 0L) {
                    SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
                    cell.setCellStyle(styles.getTextStyle());
                    cell.setCellValue(pkValue.toString());
                    // Marks that at least one match id was written; set once and then left as is.
                    if (pageCache.get("hasMatchId") == null) {
                        pageCache.put("hasMatchId", "true");
                    }
                }
                excelColForEntry++;
                continue;
            }
            //字段不在分录中或值为空时，跳过对应的列
            if (indexInEntry == null || null == rowObjectList.get(indexInEntry)) {
                // A missing or empty value still takes its full width: all of its flex columns, or
                // one column.
                if (CollectionUtils.isNotEmpty(flexColumns)) {
                    excelColForEntry += flexColumns.size();
                } else {
                    excelColForEntry++;
                }
                continue;
            }
            String fieldName = exportEntryByTemplateForSort.getFieldName();
            // Per-field metadata such as InputType, PropType, ImportProp and isStart.
            Map<String, Object> propertyInputMessageMap = exportWriterFormat.properties.get(fieldName);
            Object valueInEntryData = rowObjectList.get(indexInEntry);
            //没有InputType类型时，直接按字符串输出
            Object inputType = propertyInputMessageMap.get("InputType");
            if (null == inputType) {
                String finalValue = formatNoTypeValue(propertyInputMessageMap, valueInEntryData);
                CellUtil.createCell(row, excelColForEntry + currentColIndex, finalValue, styles.getTextStyle());
                excelColForEntry++;
                continue;
            }
            //针对是下拉属性的数据做处理
            if (propertyInputMessageMap.get("PropType") != null && inputType instanceof String[]) {
                // Each item has the form "shown text # stored value". A combo value "1" with items
                // "Red # 1" and "Blue # 2" writes "Red". With no match the value falls through to
                // the later branches.
                String[] comboItemArr = (String[])inputType;
                if (StringUtils.equals(propertyInputMessageMap.get("PropType").toString(), "ComboProp")) {
                    String valueText = valueInEntryData.toString();
                    Optional<String> first = Arrays.stream(comboItemArr).filter(item -> item.split(" # ")[1].equals(valueText)).findFirst();
                    if (first.isPresent()) {
                        String finalValue = first.get().split(" # ")[0];
                        CellUtil.createCell(row, excelColForEntry + currentColIndex, finalValue, styles.getTextStyle());
                        excelColForEntry++;
                        continue;
                    }
                }
                // The value holds stored values joined by commas. Each match is added with a
                // leading comma that substring(1) drops, e.g. "1,2" gives ",Red,Blue" and then
                // "Red,Blue". Unmatched parts are left out; if none match, the value falls
                // through.
                if (StringUtils.equals(propertyInputMessageMap.get("PropType").toString(), "MulComboProp")) {
                    StringBuilder finalValueSb = new StringBuilder();
                    for (String valueCombo : valueInEntryData.toString().split(",")) {
                        Optional<String> first = Arrays.stream(comboItemArr).filter(item -> item.split(" # ")[1].equals(valueCombo)).findFirst();
                        if (first.isPresent()) {
                            finalValueSb.append(",");
                            finalValueSb.append(first.get().split(" # ")[0]);
                        }
                    }
                    if (StringUtils.isNotEmpty(finalValueSb.toString())) {
                        String finalValue = finalValueSb.substring(1);
                        CellUtil.createCell(row, excelColForEntry + currentColIndex, finalValue, styles.getTextStyle());
                        excelColForEntry++;
                        continue;
                    }
                }
                // The first item is written for true and the second for false.
                if (StringUtils.equals(propertyInputMessageMap.get("PropType").toString(), "BooleanProp") && valueInEntryData instanceof Boolean) {
                    String finalValue;
                    finalValue = ((Boolean)valueInEntryData) ? comboItemArr[0] : comboItemArr[1];
                    CellUtil.createCell(row, excelColForEntry + currentColIndex, finalValue, styles.getTextStyle());
                    excelColForEntry++;
                    continue;
                }
            }
            String inputTypeStr = inputType.toString();
            if (StringUtils.equals(inputTypeStr, "basedata")) {
                // Without an import prop the template gives the field a number and a name column,
                // filled from the value's number and name.
                if (CollectionUtils.isEmpty((List<?>) propertyInputMessageMap.get("ImportProp")) && valueInEntryData instanceof Object[]) {
                    CellUtil.createCell(row, excelColForEntry + currentColIndex, ((Object[]) valueInEntryData)[0].toString(), styles.getTextStyle());
                    CellUtil.createCell(row, excelColForEntry + currentColIndex + 1, ((Object[]) valueInEntryData)[1].toString(), styles.getTextStyle());
                    // The offset moves by the field's flex column count, not by the two cells just
                    // written.
                    excelColForEntry += flexColumns.size();
                    continue;
                }
                // With an import prop, a single cell holds the numbers or names it selects.
                String finalValue = formatBaseDataValue(propertyInputMessageMap, valueInEntryData);
                CellUtil.createCell(row, excelColForEntry + currentColIndex, finalValue, styles.getTextStyle());
                excelColForEntry++;
                continue;
            }
            if (StringUtils.equals(inputType.toString(), "flex")) {
                // Values come in threes per flex entry: property name, value key and value name.
                List<String> finalFlexValues = formatFlexValue(propertyInputMessageMap, valueInEntryData);
                int flexPropGroups = ExportEntryUtil.getFlexPropGroups(pageCache.get("BillFormId"));
                // Output is cut to three cells per flex property group configured for the bill
                // form, e.g. 2 groups allow 6 cells; the offset still moves by the full flex
                // column count.
                int flexPropGropusSplit = flexPropGroups * 3;
                if (finalFlexValues.size() > flexPropGropusSplit) {
                    finalFlexValues = finalFlexValues.subList(0, flexPropGropusSplit);
                }
                for (int i = 0; i < finalFlexValues.size(); i++) {
                    CellUtil.createCell(row, excelColForEntry + currentColIndex + i, finalFlexValues.get(i), styles.getTextStyle());
                }
                excelColForEntry += flexColumns.size();
                continue;
            }
            if (StringUtils.equals(inputType.toString(), "largetext")) {
                // Empty text leaves the first column blank.
                if (valueInEntryData != null && StringUtils.isNotEmpty(valueInEntryData.toString())) {
                    CellUtil.createCell(row, excelColForEntry + currentColIndex, valueInEntryData.toString(), styles.getTextStyle());
                }
                // The second column takes the "<field>_tag" value from this row's data entity.
                String finalValueTag = entryData.getDataEntitys()[(int) rowObjectList.get(0) - entryData.getStartIndex()].getString(fieldName + "_tag");
                // 32767 characters is the content limit of an xlsx cell; a tag of that length or
                // more is replaced by a message stating the limit.
                if (finalValueTag.length() >= MAX_CELLCONTENT_LENGTH) {
                    finalValueTag = String.format(ResManager.loadKDString("数据长度超过单元格支持的最大长度%s。",
                            "ExportToExcel_1", "bos-export"),MAX_CELLCONTENT_LENGTH);
                }
                CellUtil.createCell(row, excelColForEntry + currentColIndex + 1, finalValueTag, styles.getTextStyle());
                excelColForEntry += flexColumns.size();
                continue;
            }
            if (StringUtils.equals(inputType.toString(), "multilang")) {
                // One value per language column, in flex column order.
                List<String> finalMultiLangValues = this.formatMultiLangValue(propertyInputMessageMap, valueInEntryData, flexColumns);
                for (int i = 0; i < finalMultiLangValues.size(); i++) {
                    CellUtil.createCell(row, excelColForEntry + currentColIndex + i, finalMultiLangValues.get(i), styles.getTextStyle());
                }
                excelColForEntry += flexColumns.size();
                continue;
            }
            IDataEntityProperty property = model.getProperty(exportEntryByTemplateForSort.getFieldName());
            // Administrative divisions are written as the full name looked up by the id in element
            // 0, only for arrays of more than two elements; otherwise the column stays blank.
            if (property instanceof AdminDivisionProp) {
                if (valueInEntryData instanceof Object[] && ((Object[]) valueInEntryData).length > 2) {
                    Object adminDivisionFullName = ORMUtil.getAdminDivisionFullName(((Object[]) valueInEntryData)[0].toString());
                    if (adminDivisionFullName != null) {
                        CellUtil.createCell(row, excelColForEntry + currentColIndex, adminDivisionFullName.toString(), styles.getTextStyle());
                    }
                }
                excelColForEntry++;
                continue;
            }
            // Decimals are written as numeric cells rather than text.
            if (StringUtils.equals(inputType.toString(), "decimal")) {
                //金额、数量字段按其格式化信息处理
                if (property instanceof AmountProp) {
                    // An array value holds the amount in element 0.
                    if (valueInEntryData.getClass().isArray() && ((Object[]) valueInEntryData).length >= 2) {
                        valueInEntryData = ((Object[]) valueInEntryData)[0];
                    }
                    // Formatting uses the grid's data index and the page format info from
                    // getFmtInfo, and may yield text with group separators.
                    valueInEntryData = ExportEntryUtil.formatAmount(property, rowObjectList, entryGrid.getDataIndex(),
                            entryData.getFmtInfo(), entryData.getDataEntitys()[(int) rowObjectList.get(0) - entryData.getStartIndex()],
                            valueInEntryData);
                } else if (property instanceof QtyProp) {
                    if (valueInEntryData.getClass().isArray() && ((Object[]) valueInEntryData).length >= 2) {
                        valueInEntryData = ((Object[]) valueInEntryData)[0];
                    }
                    // The "cprop" column holds a map whose "fmtinfo" entry carries the material's
                    // quantity formats.
                    Integer cppropIndex = entryGrid.getDataIndex().get("cprop");
                    Map<String, Object> cpprop = (Map<String, Object>)rowObjectList.get(cppropIndex);
                    Map<String, Object> materialFmtinfo = (Map<String, Object>) cpprop.get("fmtinfo");
                    valueInEntryData = ExportEntryUtil.formatQty(property, rowObjectList, entryGrid.getDataIndex(), materialFmtinfo,
                            entryData.getFmtInfo(), entryData.getDataEntitys()[(int) rowObjectList.get(0) - entryData.getStartIndex()], valueInEntryData);
                }
                // Zero values are written only when the property is set to show zero. The comma
                // strip lets formatted text like "1,200.00" be compared and written as a number.
                if (valueInEntryData != null && !kd.bos.util.StringUtils.isEmpty(valueInEntryData.toString())
                        && (((DecimalProp)property).isZeroShow()
                        || BigDecimal.ZERO.compareTo(new BigDecimal(valueInEntryData.toString().replace(",", ""))) != 0)) {
                    Map<String, Object> dataMap = new HashMap<>();
                    // Parsed again with commas removed and written as a double, e.g. "1,200.50"
                    // becomes 1200.5.
                    BigDecimal bigDecimalValue = new BigDecimal(valueInEntryData.toString().replace(",", ""));
                    int scale = 0;
                    // Amounts and quantities keep the scale of their formatted text, e.g. 2 for
                    // "1,200.50"; other decimals use the property's scale. The precision picks the
                    // decimal cell style.
                    if (property instanceof QtyProp || property instanceof AmountProp) {
                        scale = bigDecimalValue.scale();
                    } else {
                        scale = ((DecimalProp)property).getScale();
                    }
                    dataMap.put("precision", scale);
                    SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
                    cell.setCellValue(bigDecimalValue.doubleValue());
                    cell.setCellStyle(styles.getDecimalStyle(workbook, dataMap));
                    excelColForEntry++;
                } else {
                    // Nothing is written; the column stays blank.
                    valueInEntryData = null;
                    excelColForEntry++;
                }
                continue;
            }
            if (StringUtils.equals(inputType.toString(), "date")) {
                String finalValueDate = null;
                // Both keys are set for fields that reSortToTemplate mapped to a range column; the
                // value then holds start and end joined by a comma. isStart "true" takes the part
                // before it, otherwise the part after it, trimmed.
                if (propertyInputMessageMap.get("PropType") != null && propertyInputMessageMap.get("isStart") != null) {
                    String propType = propertyInputMessageMap.get("PropType").toString();
                    if (valueInEntryData.toString().indexOf(',') != -1) {
                        if (StringUtils.equals(propertyInputMessageMap.get("isStart").toString(), "true")) {
                            finalValueDate = ((String)valueInEntryData).split(",")[0];
                        } else {
                            finalValueDate = ((String)valueInEntryData).split(",")[1].trim();
                        }
                    }
                }
                SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
                // Without a range part the whole value is written; either way it is a string with
                // the date style.
                cell.setCellValue(StringUtils.isEmpty(finalValueDate) ? valueInEntryData.toString() : finalValueDate);
                cell.setCellStyle(styles.getDateStyle());
                excelColForEntry++;
                continue;
            }
            // Same split as for dates, but the end part is not trimmed here.
            if (StringUtils.equals(inputType.toString(), "datetime")) {
                String finalValueDate = null;
                if (propertyInputMessageMap.get("PropType") != null && propertyInputMessageMap.get("isStart") != null) {
                    String propType = propertyInputMessageMap.get("PropType").toString();
                    if (valueInEntryData.toString().indexOf(',') != -1) {
                        if (StringUtils.equals(propertyInputMessageMap.get("isStart").toString(), "true")) {
                            finalValueDate = ((String)valueInEntryData).split(",")[0];
                        } else {
                            finalValueDate = ((String)valueInEntryData).split(",")[1];
                        }
                    }
                }
                SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
                cell.setCellValue(StringUtils.isEmpty(finalValueDate) ? valueInEntryData.toString() : finalValueDate);
                cell.setCellStyle(styles.getDatetimeStyle());
                excelColForEntry++;
                continue;
            }
            if (StringUtils.equals(inputType.toString(), "time")) {
                String finalValueDate = "";
                // Integer values go straight through formatTimeStr.
                if (valueInEntryData instanceof Integer) {
                    finalValueDate = ExportEntryUtil.formatTimeStr((Integer)valueInEntryData);
                } else if (propertyInputMessageMap.get("PropType") != null && propertyInputMessageMap.get("isStart") != null) {
                    String propType = propertyInputMessageMap.get("PropType").toString();
                    if (valueInEntryData.toString().indexOf(',') != -1) {
                        if (StringUtils.equals(propertyInputMessageMap.get("isStart").toString(), "true")) {
                            finalValueDate = ((String)valueInEntryData).split(",")[0];
                        } else {
                            finalValueDate = ((String)valueInEntryData).split(",")[1];
                        }
                        // Range parts are trimmed and parsed as Integer before formatting; a value
                        // without a comma leaves the cell as an empty string.
                        finalValueDate = ExportEntryUtil.formatTimeStr(Integer.valueOf(finalValueDate.trim()));
                    }
                }
                SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
                cell.setCellValue(finalValueDate);
                // Times are written as text, not as a date cell.
                cell.setCellStyle(styles.getTextStyle());
                excelColForEntry++;
                continue;
            }
            // Remaining types: arrays write element 0, other values their text; null leaves the
            // column blank.
            if (valueInEntryData != null) {
                if (valueInEntryData instanceof Object[]) {
                    CellUtil.createCell(row, excelColForEntry + currentColIndex, ((Object[])valueInEntryData)[0].toString(), styles.getTextStyle());
                } else {
                    CellUtil.createCell(row, excelColForEntry + currentColIndex, valueInEntryData.toString(), styles.getTextStyle());
                }
            }
            excelColForEntry++;
        }
    }

    /**
     * 获取多语言字段在导出excel文件中各语言列对应的值
     * @param propertyInputMessageMap 属性相关数据
     * @param valueInEntryData 分录该列数据
     * @param flexColumns 各语言对应的列
     * @return 按列顺序排列的各语言值
     */
    private List<String> formatMultiLangValue(Map<String, Object> propertyInputMessageMap,
                                              Object valueInEntryData, List<String> flexColumns) {
        // Other values give an empty list, so no cells are written, though the caller still moves
        // past all language columns.
        if (!(valueInEntryData instanceof OrmLocaleValue)) {
            return new ArrayList<>();
        }
        List<String> langKeyList = new ArrayList<>(flexColumns.size());
        List<String> langValueList = new ArrayList<>(flexColumns.size());
        for (String flexColumn : flexColumns) {
            // A flex column has the form "<field>.<language>" and is split at the first dot only,
            // e.g. "name.zh_CN" gives "zh_CN".
            String[] split = flexColumn.split("\\.", 2);
            langKeyList.add(split[1]);
        }
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) valueInEntryData;
        for (String langKey : langKeyList) {
            // Languages are looked up in the same order as the columns, so each value lands under
            // its own column.
            String langValue = ormLocaleValue.get(langKey);
            langValueList.add(langValue);
        }
        return langValueList;
    }

    /**
     * 获取辅助属性字段在导出excel文件中的值，每组依次为属性名、值编码、值名称
     * @param propertyInputMessageMap 属性相关数据
     * @param valueInEntryData 分录该列数据
     * @return 辅助属性各组的值
     */
    private List<String> formatFlexValue(Map<String, Object> propertyInputMessageMap, Object valueInEntryData) {
        List<String> formatFlexValueList = new ArrayList<>(8);
        if (!(valueInEntryData instanceof List)) {
            return formatFlexValueList;
        }
        List<Map> flexValueList = (List<Map>) valueInEntryData;
        for (Map flexValueMap : flexValueList) {
            // Entries with an empty alias add nothing; others take the text before the first colon
            // as property name.
            String alias = flexValueMap.get("alias").toString();
            if (StringUtils.isEmpty(alias)) {
                continue;
            }
            String flexName = alias.split(":")[0];
            Object flexValue = flexValueMap.get("v");
            String flexValueKey = "";
            String flexValueName = "";
            // A string value gives only a name with an empty key; an array gives key and name from
            // elements 0 and 1; any other type leaves both empty. Every kept entry adds exactly
            // three items.
            if (flexValue instanceof String) {
                flexValueName = flexValue.toString();
            } else if (flexValue instanceof Object[]) {
                Object[] valueArr = (Object[]) flexValueMap.get("v");
                flexValueKey = valueArr[0].toString();
                flexValueName = valueArr[1].toString();
            }
            formatFlexValueList.add(flexName);
            formatFlexValueList.add(flexValueKey);
            formatFlexValueList.add(flexValueName);
        }
        return formatFlexValueList;

    }

    private String formatNoTypeValue(Map<String, Object> propertyInputMessageMap, Object valueInEntryData) {
        return valueInEntryData.toString();
    }

    /**
     * The first ImportProp item chooses element 0 ("number") or element 1 ("name") of each value
     * array; a missing ImportProp gives empty text. A multi-valued field is joined with commas,
     * e.g. values ["A01","Alpha"] and ["B02","Beta"] with "number" give "A01,B02".
     */
    private String formatBaseDataValue(Map<String, Object> propertyInputMessageMap, Object valueInEntryData) {
        Object importProp = propertyInputMessageMap.get("ImportProp");
        if (importProp == null) {
            return "";
        }
        String importPropStr = ((ArrayList)importProp).get(0).toString();
        StringBuilder sb = new StringBuilder();
        if (valueInEntryData instanceof List) {
            for (Object valueInEntryDataArrObj : (List)valueInEntryData) {
                if (StringUtils.equals(importPropStr, "number")) {
                    Object[] valueBasedataArr = (Object[])valueInEntryDataArrObj;
                    sb.append(valueBasedataArr[0].toString());
                    sb.append(",");
                }
                if (StringUtils.equals(importPropStr, "name")) {
                    Object[] valueBasedataArr = (Object[])valueInEntryDataArrObj;
                    sb.append(valueBasedataArr[1].toString());
                    sb.append(",");
                }
            }
            // Drops the trailing comma; an empty list, or an import prop other than number or
            // name, gives an empty text.
            return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
        } else {
            if (StringUtils.equals(importPropStr, "number")) {
                Object[] valueBasedataArr = (Object[])valueInEntryData;
                return valueBasedataArr[0].toString();
            }
            if (StringUtils.equals(importPropStr, "name")) {
                Object[] valueBasedataArr = (Object[])valueInEntryData;
                return valueBasedataArr[1].toString();
            }
        }
        return "";
    }

    /**
     * Writes the selected rows in selection order and returns the next free sheet row. When the
     * selection is dense one fetch covers the span from the first to the last selected row;
     * otherwise intStep splits it into blocks that are fetched one by one.
     */
    private int exportEntryHasSelected(EntryGrid entryGrid, List<ExportEntryByTemplateForSort> templateFieldSort,
                                       ExportWriterFormat writerFormat, int currentRowIndex) {
        int[] selectRows = entryGrid.getSelectRows();
        int startIndex = selectRows[0];
        int endIndex = selectRows[selectRows.length - 1];
        int pageRow = entryGrid.getPageRow();
        // Dense means the average gap is at most 100: rows 3, 10 and 250 give (250 - 3) / 3 = 82,
        // one fetch; rows 0 and 5000 give 2500, so blocks are used.
        if ((endIndex - startIndex) / selectRows.length <= 100) {
            Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
            // Span including both ends, e.g. 248 rows for 3 to 250; the end passed to getEntryData
            // is exclusive, hence the + 1.
            int rowCount = selectRows[selectRows.length - 1] - selectRows[0] + 1;
            EntryData entryData = null;
            boolean retry = true;
            int retryCount = 0;
            // Same retry as in exportEntryNotSelected: up to 21 retries 4 ms apart, ending early
            // when the thread is interrupted.
            while(retry) {
                try {
                    entryData = entryGrid.getEntryData(rowCount, selectRows[0], selectRows[selectRows.length - 1] + 1,
                            selectRows.length, pageRow, currentPageIndex, true);
                    retry = false;
                } catch (Exception e) {
                    log.error("[按单据体导入模板导出,多线程并发获取分录数据异常]" + e);
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        log.error("[按单据体导入模板导出,多线程并发获取分录数据，线程休眠异常]" + ex);
                        break;
                    }
                    retry = true;
                    retryCount++;
                } finally {
                    if (retryCount > 20) {
                        retry = false;
                    }
                }
            }
            if (entryData == null || MapUtils.isEmpty(entryData.getData()) || entryData.getData().get("rows") == null) {
                throw new KDBizException(ResManager.loadKDString("单据体导出异常，无法获取分录数据", "ExportEntryTemplateThread_0", BOS_EXPORT));
            }
            // Rows are indexed from the first selected row, which writeToExcelForHasSelected
            // subtracts.
            List<Object> rows = (List<Object>) entryData.getData().get("rows");
            for (int selectRow : selectRows) {
                // The whole selection is passed, so its first element is the base for every row's
                // index.
                this.writeToExcelForHasSelected(entryGrid, entryData, Arrays.stream(selectRows).boxed().toArray(Integer[]::new), templateFieldSort, currentRowIndex, writerFormat, selectRow, rows);
                currentRowIndex++;
                if (!writerFormat.next.isEmpty() && !(entryGrid instanceof SubEntryGrid)) {
                    // The focus row is the selected row's own index in the grid.
                    entryGrid.getEntryState().setFocusRow(selectRow);
                    int subEntryRowIndex = currentRowIndex - 1;
                    for (ExportWriterFormat subExportWriterFormat : writerFormat.next) {
                        IFormView view = entryGrid.getView();
                        SubEntryGrid subEntryGrid = view.getControl(subExportWriterFormat.name);
                        int subEntryNextRowIndex =
                                exportEntry2Excel(subEntryGrid, this.reSortToTemplate(subEntryGrid, subExportWriterFormat),
                                        subExportWriterFormat, getTotal(view, subEntryGrid.getEntryKey()), subEntryRowIndex);
                        if (subEntryNextRowIndex > currentRowIndex) {
                            currentRowIndex = subEntryNextRowIndex;
                        }
                    }
                }
            }
        } else {
            // Each block is fetched on its own, so rows far apart are not loaded along with the
            // gap between them.
            List<Integer[]> selectRowsSetList = this.intStep(selectRows, 100);
            for (Integer[] selectRowsArr : selectRowsSetList) {
                Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
                EntryData entryData = null;
                boolean retry = true;
                int retryCount = 0;
                while(retry) {
                    try {
                        entryData = entryGrid.getEntryData(selectRowsArr.length, selectRowsArr[0], (selectRowsArr[selectRowsArr.length - 1] + 1),
                                selectRowsArr.length, pageRow, currentPageIndex, true);
                        retry = false;
                    } catch (Exception e) {
                        log.error("[按单据体导入模板导出,多线程并发获取分录数据异常]" + e);
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            log.error("[按单据体导入模板导出,多线程并发获取分录数据，线程休眠异常]" + ex);
                            break;
                        }
                        retry = true;
                        retryCount++;
                    } finally {
                        if (retryCount > 20) {
                            retry = false;
                        }
                    }
                }
                // A block without data fails the export, as in the dense path.
                if (entryData != null && !MapUtils.isEmpty(entryData.getData()) && entryData.getData().get("rows") != null) {
                    List<Object> rows = (List<Object>) entryData.getData().get("rows");
                    for (Integer selectRow : selectRowsArr) {
                        this.writeToExcelForHasSelected(entryGrid, entryData, selectRowsArr, templateFieldSort, currentRowIndex, writerFormat, selectRow, rows);
                        currentRowIndex++;
                        if (!writerFormat.next.isEmpty() && !(entryGrid instanceof SubEntryGrid)) {
                            int subEntryRowIndex = currentRowIndex - 1;
                            entryGrid.getEntryState().setFocusRow(selectRow);
                            for (ExportWriterFormat subExportWriterFormat : writerFormat.next) {
                                IFormView view = entryGrid.getView();
                                SubEntryGrid subEntryGrid = view.getControl(subExportWriterFormat.name);
                                int subEntryNextRowIndex = exportEntry2Excel(subEntryGrid, this.reSortToTemplate(subEntryGrid, subExportWriterFormat), subExportWriterFormat,
                                        getTotal(view, subEntryGrid.getEntryKey()), subEntryRowIndex);
                                if (subEntryNextRowIndex > currentRowIndex) {
                                    currentRowIndex = subEntryNextRowIndex;
                                }
                            }
                        }

                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("单据体导出异常，无法获取分录数据", "ExportEntryTemplateThread_0", BOS_EXPORT));
                }

            }
        }
        return currentRowIndex;
    }

    /**
     * realIndex assumes rows and data entities start at the first element of selectRowsArr, e.g.
     * selected row 12 in a block starting at 10 is item 2.
     */
    private void writeToExcelForHasSelected(EntryGrid entryGrid, EntryData entryData, Integer[] selectRowsArr, List<ExportEntryByTemplateForSort> templateFieldSort, int currentRowIndex,
                                            ExportWriterFormat writerFormat, Integer selectRow, List<Object> rows) {
        int startIndex = selectRowsArr[0];
        int realIndex = selectRow - startIndex;
        List<Object> rowObjectList = (List<Object>) rows.get(realIndex);
        DynamicObject dataEntity = entryData.getDataEntitys()[realIndex];
        Object pkValue = dataEntity.getPkValue();
        if (pkValue == null || StringUtils.equals(pkValue.toString(), "0")) {
            pkValue = dataEntity.getDataEntityState().getInstanceId();
        }
        SXSSFRow row;
        if (sheet.getRow(currentRowIndex) == null) {
            row = sheet.createRow(currentRowIndex);
        } else {
            row = sheet.getRow(currentRowIndex);
        }
        this.formatAndWriteToCell(writerFormat.col, rowObjectList, templateFieldSort, pkValue, entryData,
                writerFormat, row, entryGrid);
        // Counted once per written row, after its cells.
        updateProcess(entryGrid);
    }

    /**
     * Splits sorted indexes into blocks: the first takes values up to size, and each later block
     * opens at the first value v above the previous limit and takes values up to (v / size + 1) *
     * size. With size 100, [5, 99, 150, 420, 480] gives [5, 99], [150] and [420, 480].
     * Decrementing i re-checks the opening value against the new limit, which it always meets.
     */
    private List<Integer[]> intStep(int[] numbers, int size) {
        int count = 1;
        List<Integer[]> setList = new ArrayList<>();
        Set<Integer> integerSet = new TreeSet<>();
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] <= size * count) {
                integerSet.add(numbers[i]);
            } else {
                if (!integerSet.isEmpty()) {
                    setList.add(new TreeSet<>(integerSet).toArray(new Integer[0]));
                }
                integerSet.clear();
                count = numbers[i] / size + 1;
                i--;
            }
        }
        // The last block is added even when empty, e.g. for an empty input.
        setList.add(integerSet.toArray(new Integer[0]));
        return setList;
    }


    /**
     * Builds one entry per template field, in template order, holding the field's position in the
     * grid's row data. Returns null for a missing grid or an empty data index, and otherwise
     * caches the list under the entry key; a cached list is returned without looking at the
     * writerFormat passed in.
     */
    private List<ExportEntryByTemplateForSort> reSortToTemplate(EntryGrid entryGrid, ExportWriterFormat writerFormat) {
        List<ExportEntryByTemplateForSort> templateFieldSort = new ArrayList<>(writerFormat.fields.size());
        if (entryGrid == null || (MapUtils.isEmpty(entryGrid.getDataIndex()))) {
            return null;
        }
        if (templateFieldSortMap.get(entryGrid.getEntryKey()) != null) {
            return templateFieldSortMap.get(entryGrid.getEntryKey());
        }
        //字段在分录行数据中的下标
        Map<String, Integer> dataIndexMap = entryGrid.getDataIndex();
        for (String field : writerFormat.fields) {
            // "<entry>.$matchid$" becomes the key column with index -1.
            if (StringUtils.equals(field, writerFormat.name + ".$matchid$")) {
                templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder.anExportEntryByTemplateForSort()
                        .withIsPk(true)
                        .withIndexInEntry(-1)
                        .withFieldName(field)
                        .build());
                continue;
            }
            Integer indexInEntry = dataIndexMap.get(field);
            List<String> flexColumnList = writerFormat.flexColumn.get(field);
            // Multi-column fields keep their flex columns; the name is null when the grid has no
            // such field, so formatAndWriteToCell skips the value but still counts its width.
            if (flexColumnList != null) {
                //字段不在分录中时，字段名置为null
                templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder.anExportEntryByTemplateForSort()
                        .withFieldName(indexInEntry == null ? null : field)
                        .withFlexColumns(flexColumnList)
                        .withIndexInEntry(indexInEntry)
                        .withFlexColumns(flexColumnList)
                        .build());
                continue;
            }
            IDataEntityProperty property = this.entryGrid.getModel().getProperty(field);
            // A date or time field without its own column may sit in a range column whose key is
            // given in PropType; its index is taken from that column, which the date, datetime and
            // time branches then split with isStart.
            if (indexInEntry == null && (property instanceof DateTimeProp || property instanceof TimeProp)) {
                Map<String, Object> propertyInputMessageMap = writerFormat.properties.get(field);
                if (MapUtils.isNotEmpty(propertyInputMessageMap) && propertyInputMessageMap.get("PropType") != null) {
                    String dateTimeRangeFieldName = propertyInputMessageMap.get("PropType").toString();
                    indexInEntry = dataIndexMap.get(dateTimeRangeFieldName);
                    templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder.anExportEntryByTemplateForSort()
                            .withFieldName(field)
                            .withFlexColumns(flexColumnList)
                            .withIndexInEntry(indexInEntry)
                            .build());
                    continue;
                }

            }
            templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder.anExportEntryByTemplateForSort()
                    .withFieldName(indexInEntry == null ? null : field)
                    .withIndexInEntry(indexInEntry)
                    .build());
        }
        templateFieldSortMap.putIfAbsent(entryGrid.getEntryKey(), templateFieldSort);
        return templateFieldSort;
    }

    @Override
    public ExportEntryTemplateResult call() {
        return doExport();
    }

    /**
     * Returns the number, currency, unit and time-zone format maps for one page of rows, stored
     * with that page's EntryData.
     */
    private Map<String, Object> getFmtInfo(DynamicObject[] dataEntitys, int rowStartIndex, IFormView view, EntryGrid entryGrid, String entryKey) {
        NumberFormatProvider numberFormatProvider = getNumberFormatProvider(dataEntitys, rowStartIndex, false, view, entryGrid, entryKey);
        Map<String, Object> numFmtInfo = new HashMap<>();
        numFmtInfo.put("colfmt", numberFormatProvider.getColfmt());
        numFmtInfo.put("currencyfmt", numberFormatProvider.getCurrencyfmt());
        numFmtInfo.put("unitfmt", numberFormatProvider.getUnitfmt());
        numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
        return numFmtInfo;
    }

    /**
     * Collects a format field for each non-flat decimal, date-time and date-range edit of the
     * grid, wraps the page's entities in a new collection under the entry property, and builds a
     * provider with the model's data entity and the page's start row. With reuse true the provider
     * is kept and returned on later reuse calls.
     */
    private NumberFormatProvider getNumberFormatProvider(DynamicObject[] dataEntitys, int rowStartIndex, boolean reuse, IFormView view, EntryGrid entryGrid, String entryKey) {
        if (this.numberFormatProvider != null && reuse) {
            return this.numberFormatProvider;
        }

        IDataModel model = view.getModel();
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(entryKey)).getItemType();
        List<FmtField> fmtFields = new ArrayList();
        for(FieldEdit ctl : entryGrid.getFieldEdits()) {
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
                // Plain date edits get no related org; other date-time edits use the related org
                // of their DateTimeProp.
                FmtField fmtField = new FmtField(prop, ctl.getKey(), ((ctl instanceof DateEdit) ? null : ((DateTimeProp)prop).getRelateOrg()));
                fmtFields.add(fmtField);
            } else if (ctl instanceof DateRangeEdit) {
                // A date range is formatted through its start date field.
                IDataEntityProperty prop = entryType.getProperties().get(((DateRangeEdit) ctl).getStartDateFieldKey());
                FmtField fmtField = new FmtField(prop, ctl.getKey(),(String) null);
                fmtFields.add(fmtField);
            }
        }
        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)view.getModel().getProperty(entryKey);
        List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(), dynamicObjects);
        NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, dynamicObjectCollection, view.getModel().getDataEntity(), rowStartIndex);
        if (reuse) {
            this.numberFormatProvider = numberFormatProvider;
        }
        return numberFormatProvider;
    }

    /**
     * Mutable holder so an Integer count can be shared by reference; increase adds one and returns
     * the new value.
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

        public Integer increase() {
            this.value = value;
            return ++(this.value);
        }
    }

    /**
     * Returns the entry's row count, or the number of selected rows when any are selected; the
     * selected-rows path does not use this total.
     */
    private int getTotal(IFormView view, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int row = view.getModel().getEntryRowCount(entryKey);
        if (grid.getEntryState().getSelectedRows().length > 0) {
            row = grid.getEntryState().getSelectedRows().length;
        }
        return row;
    }
}
