/*
 * Exports a bill list to a file as a background task, then tells the user where to download it.
 * run reads its inputs from the ExportListContext and opens an export log. It streams rows in
 * batches of 500 through formatRows into the ListExporter, flushes the file to an attachment URL
 * and sends a message-center notice. Progress is shared through the list page cache under the log
 * id: it holds the running count of exported primary keys, is set to the bill count at the end, or
 * to "error" on failure. The static helpers turn each raw column value into its display form,
 * falling back to the list's preformatted row data when the direct value is null.
 */
package kd.bos.mvc.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.NumberColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 *
 * 列表导出线程，用于启动异步任务
 */
@Deprecated
public class ListExportRunnable implements Runnable {

    private static Log log = LogFactory.getLog(ListExportRunnable.class);
    /**
     * Holds every input of the export; the deprecated constructors fill only log id, file name,
     * bill list, entity type, zero-show set, captions and list fields, so selected rows, page id,
     * bill count and export type stay at whatever the context defaults to.
     */
    private ExportListContext ctx;

    /**
     * Only the eight-argument constructor can supply this; when it is null, run builds a default
     * exporter before any rows are written.
     */
    private ListExporter exporter;

    /**
     * @deprecated for {@link ListExportRunnable#ListExportRunnable(ExportListContext)}
     */
    @Deprecated
    public ListExportRunnable(BillList billList, MainEntityType listEntityType, Set<String> zeroShow, List<KeyValue> fieldCaptions, String fileName, List<ListField> listFields, Object logId) {
        // Delegates with a null exporter, so run creates the default one.
        this(billList, null, listEntityType, zeroShow, fieldCaptions, fileName, listFields, logId);
    }

    /**
     * @deprecated for {@link ListExportRunnable#ListExportRunnable(ExportListContext)}
     */
    @Deprecated
    public ListExportRunnable(BillList billList, ListExporter exporter, MainEntityType listEntityType, Set<String> zeroShow, List<KeyValue> fieldCaptions, String fileName, List<ListField> listFields, Object logId) {
        // The context is built through chained setters, and the exporter is assigned after the
        // delegated constructor returns because the context has no exporter slot.
        this(new ExportListContext()
                .setLogId(logId)
                .setFileName(fileName)
                .setBillList(billList)
                .setListEntityType(listEntityType)
                .setZeroShow(zeroShow)
                .setFieldCaptions(fieldCaptions)
                .setListFields(listFields));

        this.exporter = exporter;
    }

    /**
     * Leaves exporter null; run creates it lazily.
     */
    public ListExportRunnable(ExportListContext expCtx) {
        this.ctx = expCtx;
    }

    /**
     * 逐条格式化列表数据并写入流
     */
    @Override
    public void run() {
        // All inputs are read up front from the context, so changes made to the context after run
        // starts are not seen.
        Object logId = ctx.getLogId();
        String mainEntityDisplayName = ctx.getMainEntityDisplayName();
        int billDataCount = ctx.getBillDataCount();
        String expttype = ctx.getExptType();
        String fileName = ctx.getFileName();
        List<ListField> listFields = ctx.getListFields();
        BillList billList = ctx.getBillList();
        MainEntityType listEntityType = ctx.getListEntityType();
        Set<String> zeroShow = ctx.getZeroShow();
        List<KeyValue> fieldCaptions = ctx.getFieldCaptions();

        // The page cache of the list page is the channel through which progress and failure are
        // reported back to that page.
        PageCache listCache = new PageCache(ctx.getListPageId());
        try {
            // The log entry must exist before export starts, because exportRows and notifyDownload
            // update the same log id.
            ExportLogHelper.create(logId, mainEntityDisplayName, billDataCount, expttype);
            log.debug("----开始执行列表导出----" + fileName);
            if (this.exporter == null) {
                // The default exporter uses a localized sheet title and the same captions that
                // drive the column order in formatRows.
                this.exporter = new ListExporter(ResManager.loadKDString("列表数据", "ListExportRunnable_0",
                        "bos-export"), fieldCaptions, true);
                log.debug("----开始执行列表导出----构造exporter");
            }
            exportRows(billList, listEntityType, listFields, zeroShow, fieldCaptions, listCache, logId);
            // The flushed file is turned into a full attachment URL, which becomes both the logged
            // result and the message content.
            String url = UrlService.getAttachmentFullUrl(exporter.flush(listEntityType, fileName));
            // The current user's id is parsed as a long, so the notice goes only to the user who
            // runs this task.
            notifyDownload(logId, listEntityType, url, Long.parseLong(RequestContext.get().getUserId()));
        } catch (Throwable e) {
            // Any Throwable, errors included, is caught here; business exceptions keep their own
            // message in the log, and everything else gets a generic localized failure text.
            log.error(e);
            // 将状态修改为失败
            listCache.put(logId.toString(), "error");
            // 写入导出日志
            ExportLogHelper.logAll(logId, null,
                    e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("导出失败，请查看日志分析。",
                            "ListExportRunnable_1", "bos-export"));
            // The return still runs the finally block, so the running flag is cleared on failure
            // as well as on success.
            return;
        } finally {
            // Removing this key is what lets the list page treat the export as no longer in
            // progress.
            listCache.remove("CacheKey_LIST_EXPORT_RUNNING");
        }

    }

    /*
     *  逐行获取数据导出
     */
    private void exportRows(BillList billList, MainEntityType listEntityType, List<ListField> listFields,
            Set<String> zeroShow, List<KeyValue> fieldCaptions, PageCache listCache, Object logId) {
        // In all-data mode start is a row offset advanced by the real batch size; in selected-row
        // mode it is an index into the selected rows advanced by batchSize.
        int start = 0;
        int batchSize = 500;
        // 获取选中行
        int selectedRowCount = ctx.getSelectedRows().size();
        QueryResult rows = null;
        // Collects primary keys across all batches; a key that appears on several rows is counted
        // once, so the progress count can be lower than the number of written rows.
        Set<Object> idSet = new HashSet<>(16);
        // A null field list means export everything the list query returns; otherwise only the
        // rows selected in the context are exported, using the given fields.
        if (listFields == null) {
            // 全部数据
            while (true) {
                log.debug("----开始执行列表导出----全部");
                rows = billList.queryBatchData(start, batchSize);
                // The loop ends only on a null or empty batch, so a short final batch costs one
                // more query that comes back empty.
                if (rows == null || rows.getCollection().isEmpty()) {
                    break;
                }
                start += rows.getCollection().size();
                log.debug("----开始执行列表导出----格式化" + rows.getCollection().size());
                List<List<Object>> dataRows = formatRows(listEntityType, billList, zeroShow, rows,
                        fieldCaptions, idSet);
                log.debug("----开始执行列表导出----格式化完成");
                this.exporter.write(dataRows);
                // 以主键数作为已导出的数据条数
                listCache.put(logId.toString(), Integer.toString(idSet.size()));
            }
        } else {
            // 获取选中行
            int idSetSize;
            ListSelectedRowCollection subRowSelection = new ListSelectedRowCollection();
            // Batches are slices of the selected rows; with 1200 selections the slices are 0–500,
            // 500–1000 and 1000–1200, the last bounded by Math.min.
            while (start < selectedRowCount) {
                for (ListSelectedRow selectRow : ctx.getSelectedRows().subList(start,
                        Math.min(start + batchSize, selectedRowCount))) {
                    subRowSelection.add(selectRow);
                }
                log.debug("----开始执行列表导出----勾选");
                // 查询批次数据
                rows = billList.getSelectedRowDatas(listFields, subRowSelection);
                // 格式化
                if (rows != null && rows.getCollection() != null) {
                    log.debug("----开始执行列表导出----从列表取数" + rows.getCollection().size());
                    this.exporter.write(formatRows(listEntityType, billList, zeroShow, rows,
                            fieldCaptions, idSet));
                }
                idSetSize = idSet.size();
                listCache.put(logId.toString(), Integer.toString(
                        ctx.getBillDataCount() == idSetSize ? idSetSize - 1 : idSetSize));
                start += batchSize;
                // The same selection object is reused for every batch, so it must be cleared or
                // the next query would include earlier rows again.
                subRowSelection.clear();
            }
        }
        // The final progress value is the context's bill count, not the number of keys counted, in
        // both modes.
        listCache.put(logId.toString(), Integer.toString(ctx.getBillDataCount()));
        ExportLogHelper.log(logId, ctx.getBillDataCount());
    }

    /**
     * Records the download URL in the export log with an empty message, then sends a
     * message-center notice to the single given user.
     */
    private void notifyDownload(Object logId, MainEntityType mainEntityType, String url, Long uid) {
        log.debug("----开始执行列表导出----写日志");
        ExportLogHelper.logAll(logId, url, "");
        log.debug("----开始执行列表导出----写日志完成");
        // 消息中心
        MessageInfo messageInfo = new MessageInfo();
        StringBuilder yzjMessage = new StringBuilder();
        yzjMessage.append(url);
        messageInfo.setTitle(ResManager.loadKDString("导出已完成，请复制下载链接在新页签中打开。", "ListExportRunnable_2",
                "bos-export"));
        // The entity's display name becomes the message tag.
        messageInfo.setTag(mainEntityType.getDisplayName().toString());
        messageInfo.setContent(yzjMessage.toString());
        messageInfo.setMessageType("message");
        messageInfo.setUserIds(Collections.singletonList(uid));
        // The content URL opens the export log form on the record whose primary key is this log
        // id.
        messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/ierp/index.html?formId=bos_exportlog&pkId=" + logId);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    private static List<List<Object>> formatRows(MainEntityType listEntityType, BillList billList, Set<String> zeroShow,
            QueryResult rows, List<KeyValue> fieldCaptions, Set<Object> idSet) {
        // Each inner list is one output row whose cells follow the order of fieldCaptions.
        List<List<Object>> dataRows = new ArrayList<>();

        List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
        // Maps visible select fields by key; a caption whose key is absent here is treated as a
        // complex column.
        Map<String, ListField> fieldMapping = buildFieldMapping(billList.getListModel().getProvider()
                .getVisibleSelectFieldList());
        // i indexes the preformatted row data in step with the collection, so both lists must be
        // in the same order and of at least the same length.
        int i = 0;
        // The user's format settings are fetched once per call and applied to every column
        // description built below.
        FormatObject format = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        for (DynamicObject row : rows.getCollection()) {
            // Reading "id" from every row feeds the distinct-key progress count used by
            // exportRows.
            idSet.add(row.get("id"));
            NumberFormatProvider numFormat = rows.getNumberFormatProvider();
            List<Object> rowData = new ArrayList<>(10);
            for (KeyValue kv : fieldCaptions) {
                ListField f = fieldMapping.get(kv.key);
                Object value = null;
                if (f == null) {
                    value = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv,
                            fieldMapping, row, i);
                } else if (f instanceof DynamicTextListField) {
                    String formatExp = ((DynamicTextListField) f).getFormatExpression();
                    value = formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv,
                            fieldMapping, row, i, formatExp);
                } else {
                    value = formatNormalColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv, f, row,
                            i);
                }
                // Only string values are cleaned; numbers, NumberPrecision and other objects pass
                // through unchanged.
                if (value instanceof String) {
                    // 将其他字符去除，只保留空格、换行、制表
                    value = ((String) value).replaceAll("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]", "");
                }
                rowData.add(value);
            }
            dataRows.add(rowData);
            i++;
        }
        return dataRows;
    }

    /**
     * 格式化查询结果集，以适用于导出文件的格式
     *
     * @deprecated for {@link ListExportRunnable#formatRows(MainEntityType, BillList, Set, QueryResult, List, Set)}
     */
    @Deprecated
    public static List<List<Object>> formatRows(MainEntityType listEntityType, BillList billList,
            Set<String> zeroShow, QueryResult rows, List<KeyValue> fieldCaptions) {
        // Uses a throwaway key set, so callers of this overload get no progress count.
        return formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, new HashSet(16));
    }

    private static Object formatNormalColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas,
            FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, ListField f,
            DynamicObject row, int i) {
        // A new column description is built per cell from the row's own type and the entity's main
        // org, and the user format is set on it before any value is read.
        AbstractColumnDesc columnDesc = f.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(),
                isSpecialFormat(f));
        columnDesc.setUserFormat(format);
        Object value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(kv.key));
        // formatExportValue returns null only when the column gives no value, so the preformatted
        // value from the list is used instead.
        if (value == null) {
            FormatRowData formatRow = formatRowDatas.get(i);
            value = formatRow.get(kv.key).getFieldValue();
            if (StringUtils.isNotBlank(value)) {
                // For base data, the inner column description decides how the fallback value is
                // treated.
                if (columnDesc instanceof BaseDataColumnDesc) {
                    columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
                }
                if (columnDesc instanceof TimeColumnDesc) {
                    // The fallback value is cast to int, so the preformatted time must already be
                    // a whole number of seconds.
                    value = formatTimeStr((int) value);
                } else if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc
                        || columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
                    // Array values keep element 1 for numbers and element 0 for dates, the same
                    // choice formatExportValue makes.
                    if (value.getClass().isArray() && ((Object[])value).length >= 2) {
                        value = ((Object[])value)[1];
                    }
                    // Zero becomes null unless the key is in zeroShow; for example "0.00" compares
                    // equal to zero and is dropped.
                    if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 && !zeroShow.contains(kv.key)) {
                        value = null;
                    }
                } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray() && ((Object[])value).length >= 2) {
                    value = ((Object[])value)[0];
                }
            }
        }
        return value;
    }

    /**
     * format time type to HH:mm:ss
     */
    private static String formatTimeStr(int time) {
        // Negative input yields null, not a string.
        if (time < 0) {
            return null;
        }
        int second = time % 60;
        time = time / 60;
        int minute = time % 60;
        time = time / 60;
        // Hours wrap modulo 24: 3725 gives 01:02:05, and 90000 seconds (25 hours) gives 01:00:00.
        int hour = time % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private static Object formatComplexColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas,
            FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv,
            Map<String, ListField> fieldMapping, DynamicObject row, int i) {
        // Only in the KeyValue case is value overwritten with the joined string; otherwise the
        // cell comes straight from the preformatted row data.
        Object value = null;
        // 复合列按字段配置合并值，以空格分隔
        if (kv.value instanceof KeyValue) {
            // Each present sub-value is appended after a space, so a non-empty result starts with
            // a space: values A and B give " A B", and no values give "".
            String v = "";
            for (String k : (List<String>) ((KeyValue) kv.value).value) {
                // Every key in the sub-list must exist in fieldMapping; each one is formatted like
                // a normal column, including the same fallback to the preformatted row.
                AbstractColumnDesc columnDesc = fieldMapping.get(k).getColumnDesc(row.getDynamicObjectType(),
                        listEntityType.getMainOrg(), isSpecialFormat(fieldMapping.get(k)));
                columnDesc.setUserFormat(format);
                value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(k));
                if (value != null) {
                    v = v + " " + value;
                } else {
                    value = formatRowDatas.get(i).get(k).getFieldValue();
                    if (StringUtils.isNotBlank(value)) {
                        if (columnDesc instanceof BaseDataColumnDesc) {
                            columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
                        }
                        if ((columnDesc instanceof DecimalColumnDesc) || (columnDesc instanceof AmountColumnDesc)
                                || (columnDesc instanceof BigIntColumnDesc) || (columnDesc instanceof IntegerColumnDesc)) {
                            if (value.getClass().isArray() && ((Object[])value).length >= 2) {
                                value = ((Object[])value)[1];
                            }
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 && !zeroShow.contains(k)) {
                                value = null;
                            }
                        } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray() && ((Object[])value).length >= 2) {
                            value = ((Object[])value)[0];
                        }
                    }
                    if (value != null) {
                        v = v + " " + value;
                    }
                }
            }
            value = v;
        } else {
            FormatRowData formatRow = formatRowDatas.get(i);
            // A caption without a sub-field list takes the list's preformatted value as it is,
            // with no type handling.
            value = formatRow.get(kv.key).getFieldValue();
        }
        return value;
    }

    private static Object formatDynamicTextListColumn(MainEntityType listEntityType,
            List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat,
            Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping, DynamicObject row, int i,
            String formatExp) {
        Object value = null;
        // A null expression gives an empty template, so the result is then always "".
        String v = formatExp != null ? formatExp : "";

        // Each sub-field key k fills every "{k}" placeholder in the template; with "{a}-{b}", a as
        // X and b missing, the result is "X-".
        for (String k : (List<String>) ((KeyValue) kv.value).value) {
            AbstractColumnDesc columnDesc = fieldMapping.get(k).getColumnDesc(row.getDynamicObjectType(),
                    listEntityType.getMainOrg(), isSpecialFormat(fieldMapping.get(k)));
            columnDesc.setUserFormat(format);
            value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(k));
            if (value != null) {
                // A value from formatExportValue is inserted with toString, so a NumberPrecision
                // is inserted in its string form.
                v = v.replace(String.format("{%s}", k), value.toString());
            } else {
                value = formatRowDatas.get(i).get(k).getFieldValue();
                if (StringUtils.isNotBlank(value)) {
                    if (columnDesc instanceof BaseDataColumnDesc) {
                        columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
                    }
                    if ((columnDesc instanceof DecimalColumnDesc) || (columnDesc instanceof AmountColumnDesc)
                            || (columnDesc instanceof BigIntColumnDesc) || (columnDesc instanceof IntegerColumnDesc)) {
                        if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                            value = ((Object[]) value)[1];
                        }
                        if (BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0
                                && !zeroShow.contains(k)) {
                            value = null;
                        }
                    } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()
                            && ((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[0];
                    }
                }

                // A missing or zero-suppressed value empties the placeholder rather than leaving
                // "{k}" in the text.
                v = v.replace(String.format("{%s}", k), value != null ? value.toString() : "");
            }
        }
        return v;

    }

    /**
     * 显示值
     */
    private static Object formatExportValue(DynamicObject dr, AbstractColumnDesc col,
            NumberFormatProvider numberFormatProvider, boolean zeroShow) {
        // A blank raw value is returned untouched, and a null one makes callers fall back to
        // preformatted data.
        Object value = col.getValue(dr);
        if (StringUtils.isNotBlank(value)) {
            // 引用弹性域
            if (col instanceof FlexColumnDesc) {
                FlexColumnDesc flexColumnDesc = ((FlexColumnDesc) col);
                // Flex fields become their non-blank aliases joined by "; ", and entries without
                // an alias are skipped.
                List<Map<String, Object>> flexValues = FlexValueFormatUtils.getListDisplayValue(dr,
                        (FlexProp) flexColumnDesc.getFieldProp(), flexColumnDesc.getBasePropKey());
                List<String> displayValues = new ArrayList<>();
                for (Map<String, Object> item : flexValues) {
                    String alias = (String) item.get("alias");
                    if (StringUtils.isNotBlank(alias)) {
                        displayValues.add(alias);
                    }
                }
                value = String.join("; ", displayValues);
            } else if (col instanceof ComboColumnDesc) {
                value = formatComboItems((ComboColumnDesc) col, value);
                // format time type to HH:mm:ss
            } else if (col instanceof TimeColumnDesc) {
                // Time values arrive as seconds and are cast straight to int.
                value = formatTimeStr((int) value);
            } else if ((col instanceof DecimalColumnDesc) || (col instanceof AmountColumnDesc)
                    || (col instanceof BigIntColumnDesc) || (col instanceof IntegerColumnDesc)) {
                if (value instanceof Object[]) {
                    if (((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[1];
                    }                }
                // Blank or suppressed zero numbers become "", not null, so callers do not fall
                // back to the preformatted row for them.
                if (StringUtils.isBlank(value)
                        || (!zeroShow && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0)) {
                    value = "";
                } else {
                    NumberPrecision numberPrecision =
                            numberFormatProvider.getFormatPrecision(((ColumnDesc) col).getFieldProp().getName(), dr);
                    if (numberPrecision != null) {
                        value = numberPrecision;
                    } else {
                        value = new NumberPrecision(((BigDecimal) value));
                    }
                }
            } else if (col instanceof DateTimeColumnDesc && value.getClass().isArray()) {
                if (((Object[])value).length >= 2) {
                    value = ((Object[])value)[0];
                }
            } else if (col instanceof IconColumnDesc || (col instanceof ColumnDesc
                    && ((ColumnDesc) col).getSrcFieldProp() instanceof PictureProp)) {
                // Icons and pictures are exported as empty text.
                value = "";
            } else if (col instanceof BooleanColumnDesc) {
                value = formatBooleanColumn(value);
            } else if (col instanceof BaseDataColumnDesc) {
                // For base data the inner column description chooses the handling; a combo value
                // is translated first, and the chain below then runs on the result.
                AbstractColumnDesc columnDesc = ((BaseDataColumnDesc) col).getColumnDesc();
                if (columnDesc instanceof ComboColumnDesc) {
                    value = formatComboItems((ComboColumnDesc) columnDesc, value);
                }
                if (columnDesc instanceof BooleanColumnDesc) {
                    value = formatBooleanColumn(value);
                } else if (columnDesc instanceof ColumnDesc && ((ColumnDesc) columnDesc).getSrcFieldProp() instanceof PictureProp) {
                    value = "";
                } else if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()) {
                    if (((Object[])value).length >= 2) {
                        value = ((Object[])value)[0];
                    }
                } else if (columnDesc instanceof NumberColumnDesc) {
                    // 数值类型，取基础资料对象上的值再格式化
                    DynamicObject basedataObj = (DynamicObject) ((BaseDataColumnDesc) col).getFieldProp().getValue(dr);
                    value = formatBasedataNumberColumn((NumberColumnDesc) columnDesc, basedataObj, zeroShow);
                }
            }
        }
        return value;
    }

    private static Object formatBooleanColumn(Object value) {
        if (value instanceof Boolean) {
            // True maps to a localized text, false to "", and non-Boolean values pass through
            // unchanged.
            return Boolean.TRUE.equals(value) ?
                    ResManager.loadKDString("是", "ListExportRunnable_3", "bos-export") : "";
        }
        return value;
    }

    private static Object formatBasedataNumberColumn(NumberColumnDesc numberCol, DynamicObject dr, boolean zeroShow) {
        IDataEntityProperty prop = numberCol.getFieldProp();
        Object value = null;
        // With a null property or object the value stays null and ends up as "".
        if (null != prop && null != dr) {
            value = prop.getValueFast(dr);
        }
        if (StringUtils.isBlank(value)
                || (!zeroShow && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0)) {
            value = "";
        } else {
            // formatCell may return an array; as elsewhere, element 1 is taken as the number text.
            value = numberCol.formatCell(dr, value, true);
            if (value instanceof Object[]) {
                if (((Object[])value).length >= 2) {
                    value = ((Object[])value)[1];
                }
            }
        }
        return value;
    }

    private static Object formatComboItems(ComboColumnDesc col, Object value) {
        List<String> desc = new ArrayList<>();
        // Multi-select combos match any item whose value appears anywhere in the stored string;
        // single combos need an exact match.
        boolean isMulCombo = col.getComboProp() instanceof MulComboProp;
        for (ValueMapItem item : col.getComboProp().getComboItems()) {
            if (isMulCombo ? ((String) value).contains(item.getValue()) : item.getValue().equals(value)) {
                desc.add(item.getName().toString());
            }
        }
        // Matched item names are joined by spaces; if none match, the raw value is kept.
        return !desc.isEmpty() ? String.join(" ", desc) : value;
    }

    private static Map<String, ListField> buildFieldMapping(List<ListField> listFields) {
        // Later fields with a duplicate key replace earlier ones.
        Map<String, ListField> mapping = new HashMap<>(16);
        for (ListField f : listFields) {
            mapping.put(f.getKey(), f);
        }
        return mapping;
    }

    /**
     * 源字段为小数、图标、图片或弹性域类型
     */
    private static boolean isSpecialFormat(ListField listField) {
        // Only the source field property is checked, not the list field's own property; the result
        // is passed on to getColumnDesc.
        final IDataEntityProperty srcProp = listField.getSrcFieldProp();
        return srcProp instanceof DecimalProp
                || srcProp instanceof IconProp
                || srcProp instanceof PictureProp
                || srcProp instanceof FlexProp;
    }
}
