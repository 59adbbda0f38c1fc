/*
 * Turns batches of bills into sheet rows through ListDataExporter. export serializes each batch to
 * JSON, lets the exporter handle and format the values, then writes each bill with writeRecord,
 * which lays a record's fields across one row and its entry rows downward, recursing into
 * sub-entries and optionally copying the record's cells into the rows below. Each cell goes
 * through writeCell, which applies field permissions and desensitizing first, then renders
 * attachments, pictures, decimals, booleans, combos, times, multilingual text, references and
 * dates. For CSV output the rows just written are passed to an ExportCsvWriter and removed from
 * the sheet; flushToLocal closes that writer. bill and mainOrgId hold per-bill state that the
 * helper methods read.
 */
package kd.bos.mvc.export.dataconvert;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.collections4.BidiMap;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.export.ExportCsvWriter;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * 导出数据转换：把单据的表头与分录值按导出格式的列写入工作表，每个分录行占一行；
 * CSV格式时再把这些行写入CSV文件。导出图片、附件时，把写出的文件记入压缩包（包内名称→文件地址），单元格写包内名称。
 */
public class ExportDataConvert {

    private static final String BOS_EXPORT = "bos-export";

    private final ExportDataContext context;

    private final ExportFileType fileType;

    private ExportProgress exportProgress;

    private int total;

    /** 附件面板的附件，key为“单据主键_面板标识” */
    private Map<Object, List<Map<String, Object>>> attachArr;

    /** 正在写入的单据 */
    private JSONObject bill;

    /** 单据及其分录的字段 */
    private Map<String, IDataEntityProperty> fields = new HashMap<>();

    private ExportCsvWriter csvWriter;

    /** 已写入的行数 */
    private int exportedRows;

    /** 正在写入的单据的主组织，无主组织时为0 */
    private long mainOrgId;

    public ExportDataConvert(ExportDataContext context, ExportFileType fileType) {
        this.context = context;
        this.fileType = fileType;
        // Starts from the context's map; setAttachArr replaces it for later bills.
        this.attachArr = context.getAttachArr();
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setAttachArr(Map<Object, List<Map<String, Object>>> attachArr) {
        this.attachArr = attachArr;
    }

    /**
     * 已写入的行数
     */
    public int getExportResult() {
        return exportedRows;
    }

    /**
     * 从rowIndex行起写入单据，返回占用的行数
     */
    public int export(DynamicObject[] objs, int rowIndex) {
        // The context's writer must be a ListDataExporter, otherwise this cast throws.
        ListDataExporter exporter = (ListDataExporter)context.getExcelWriter();
        BillEntityType subMainType = context.getSubMainType();
        // Index i of jsonArr matches objs[i]; both loops below rely on that to pair each JSON bill
        // with its main organization.
        JSONArray jsonArr = JSONArray.parseArray(SerializationUtils.toJsonString(Arrays.asList(objs)));
        MainOrgProp mainOrgProp = subMainType.getMainOrgProperty();
        for (int i = 0; i < objs.length; i++) {
            DynamicObject mainOrg = mainOrgProp == null ? null : (DynamicObject)mainOrgProp.getValueFast(objs[i]);
            exporter.handleData(jsonArr.getJSONObject(i), subMainType, mainOrg);
        }
        // formatData is skipped for an empty batch, which then writes no rows and returns 0.
        if (objs.length > 0) {
            exporter.formatData(new DynamicObjectCollection(subMainType, null, Arrays.asList(objs)), subMainType,
                jsonArr);
        }
        // Only the first format is used as the root of the column layout.
        ExportWriterFormat format = context.getFormats().get(0);
        fields = subMainType.getAllFields();
        int rows = 0;
        for (int i = 0; i < jsonArr.size(); i++) {
            DynamicObject mainOrg = mainOrgProp == null ? null : (DynamicObject)mainOrgProp.getValueFast(objs[i]);
            // The main organization's primary key must be numeric; 0 stands for no main
            // organization, which makes maskedText apply every rule.
            mainOrgId = mainOrg == null ? 0L : ((Number)mainOrg.getPkValue()).longValue();
            bill = jsonArr.getJSONObject(i);
            // A bill takes at least one row even when writeRecord reports 0: a bill with a 3-row
            // entry uses 3 rows, one with no entries uses 1.
            int used = Math.max(1, writeRecord(exporter, bill, rowIndex + rows, format));
            // CSV rows are flushed right after each bill, so the sheet holds at most one bill's
            // rows at a time.
            if (fileType == ExportFileType.CsvFile) {
                writeCsvRows(exporter, rowIndex + rows, used);
            }
            rows += used;
        }
        exportedRows += rows;
        return rows;
    }

    /**
     * 写入一条记录及其下级分录，返回占用的行数，无下级行时为0
     */
    private int writeRecord(ListDataExporter exporter, JSONObject data, int rowIndex, ExportWriterFormat format) {
        SXSSFRow row = exporter.getRow(rowIndex);
        // Columns run from format.col, one per field or one per split column, so col ends one past
        // this record's last column.
        int col = format.col;
        for (String field : format.fields) {
            Map<String, Object> property = format.properties.get(field);
            List<String> splitCols = format.flexColumn.get(field);
            if (splitCols == null) {
                writeCell(exporter, row, col++, data, field, property, field, 0);
            } else {
                for (int j = 0; j < splitCols.size(); j++) {
                    writeCell(exporter, row, col++, data, field, property, splitCols.get(j), j);
                }
            }
        }
        int maxOffset = 0;
        // Each entry is written from this record's row, so different entries sit side by side;
        // with entry A of 2 rows and entry B of 4 rows, maxOffset becomes 4.
        for (ExportWriterFormat entryFormat : format.next) {
            // Attachment panels use the bill's id from this.bill, not data, and write only into
            // the current row, adding nothing to maxOffset.
            if (entryFormat.isAttachPanel()) {
                writeFiles(exporter, row, entryFormat.col, false,
                    attachments(attachArr.get(bill.get("id") + "_" + entryFormat.name), null));
                continue;
            }
            JSONArray entryRows = data.getJSONArray(entryFormat.name);
            int offset = 0;
            for (int i = 0; entryRows != null && i < entryRows.size(); i++) {
                // An entry row with no sub-rows still counts as one row, so the next entry row
                // starts below it.
                offset += Math.max(1, writeRecord(exporter, entryRows.getJSONObject(i), rowIndex + offset, entryFormat));
            }
            maxOffset = Math.max(maxOffset, offset);
        }
        // 父级数据填充到分录展开的各行
        if (context.isFillParent()) {
            // Rows start at 1 because row 0 is this record's own row; nothing is copied unless
            // there are at least two rows.
            for (int r = 1; r < maxOffset; r++) {
                SXSSFRow fillRow = exporter.getRow(rowIndex + r);
                for (int c = format.col; c < col; c++) {
                    exporter.copyCell(fillRow, c, row.getCell(c));
                }
            }
        }
        // Returns 0 when no entry has rows; export turns that into 1.
        return maxOffset;
    }

    @SuppressWarnings("unchecked")
    private void writeCell(ListDataExporter exporter, SXSSFRow row, int col, JSONObject data, String field,
        Map<String, Object> property, String column, int splitIndex) {
        Object inputType = property.get("InputType");
        // A field whose InputType is "id" always shows the record's id rather than the field's own
        // value.
        Object value = "id".equals(inputType) ? data.get("id") : data.get(field);
        // A null value leaves the cell uncreated, so permission masking is not applied to it
        // either.
        if (value == null) {
            return;
        }
        // Masking runs before any type handling, so a hidden or desensitized field is always
        // written as plain text.
        String masked = maskedText(field, column, property, splitIndex, value);
        if (masked != null) {
            exporter.createCell(row, col, exporter.getStyles().getTextStyle()).setCellValue(masked);
            return;
        }
        IDataEntityProperty prop = fields.get(field);
        // Each list item of an attachment field holds its attachment under fbasedataid.
        if (prop instanceof AttachmentProp && value instanceof List) {
            writeFiles(exporter, row, col, false, attachments((List<Map<String, Object>>)value, "fbasedataid"));
            return;
        }
        // With picture export off, a picture value falls through to the later branches; with it
        // on, the name is the text after the last '/', so a/b/c.png becomes c.png.
        if (prop instanceof PictureProp && context.getExportPictureProp()) {
            String path = value.toString();
            writeFiles(exporter, row, col, true,
                Arrays.<String[]>asList(new String[] {path.substring(path.lastIndexOf('/') + 1), path}));
            return;
        }
        if ("decimal".equals(inputType) || value instanceof BigDecimal) {
            // 数值及其精度：NumberPrecision或其Map形式
            Map<String, Object> precision = value instanceof Map || value instanceof NumberPrecision
                ? (JSONObject)JSONObject.toJSON(value) : null;
            // The number comes from the "result" key when a precision object is present, otherwise
            // from the value's text.
            BigDecimal number = new BigDecimal(precision != null ? String.valueOf(precision.get("result")) : value.toString());
            // Numbers reported too big are written as plain text; others become doubles styled by
            // the precision.
            if (ListDataExporter.isDecimalTooBig(number.toPlainString())) {
                exporter.createCell(row, col, exporter.getStyles().getTextStyle()).setCellValue(number.toPlainString());
            } else {
                exporter.createCell(row, col, exporter.getDecimalStyle(precision)).setCellValue(number.doubleValue());
            }
            return;
        }
        String text;
        if (value instanceof Boolean) {
            text = Boolean.TRUE.equals(value) ? ResManager.loadKDString("是", "ListDataExporter_4", BOS_EXPORT)
                : ResManager.loadKDString("否", "ListDataExporter_5", BOS_EXPORT);
        } else if (inputType instanceof JSONArray) {
            text = comboCaptions((JSONArray)inputType, value.toString(), "MulComboProp".equals(property.get("PropType")));
        } else if ("time".equals(inputType)) {
            // The value is seconds: 3725 gives 01:02:05, and hours wrap at 24, so 90000 gives
            // 01:00:00.
            int seconds = Integer.parseInt(value.toString());
            text = String.format("%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
        } else if ("multilang".equals(inputType) && value instanceof Map) {
            // The language key is the part of the column after its first '.', so f.k reads key k;
            // a column without '.' uses the whole column as the key.
            text = toText(((Map<String, Object>)value).get(column.substring(column.indexOf('.') + 1)));
        } else if (value instanceof Map) {
            text = toText(walk((Map<String, Object>)value, dataKey(property, column, splitIndex)));
        } else if (value instanceof List) {
            // Each list item is walked with the same key and the results are joined with ',', with
            // null items shown as empty text.
            String key = dataKey(property, column, splitIndex);
            List<String> items = new ArrayList<>();
            for (Object item : (List<Object>)value) {
                items.add(toText(item instanceof Map ? walk((Map<String, Object>)item, key) : item));
            }
            text = String.join(",", items);
        } else {
            // Any other value is treated as text that may be a date.
            text = formatDate(field, value.toString());
        }
        // Date and datetime fields get their styles, but the value is still written as text.
        SXSSFCell cell = exporter.createCell(row, col, "date".equals(inputType) ? exporter.getStyles().getDateStyle()
            : "datetime".equals(inputType) ? exporter.getStyles().getDatetimeStyle() : exporter.getStyles().getTextStyle());
        cell.setCellValue(text);
    }

    /**
     * 附件的{名称, 地址}：附件面板的附件，或附件字段各行引用的附件（ref为其引用属性）
     */
    @SuppressWarnings("unchecked")
    private static List<String[]> attachments(List<Map<String, Object>> items, String ref) {
        List<String[]> files = new ArrayList<>();
        // A null list yields no files.
        for (Map<String, Object> item : items == null ? new ArrayList<Map<String, Object>>() : items) {
            // Without ref each item is the attachment itself; with ref the attachment is nested
            // under that key, and items lacking it are skipped.
            Map<String, Object> attachment = ref == null ? item : (Map<String, Object>)item.get(ref);
            if (attachment != null) {
                files.add(new String[] {toText(attachment.get("name")), toText(attachment.get("url"))});
            }
        }
        return files;
    }

    /**
     * 写入图片或附件的名称，多个以换行分隔；导出图片（附件）时按其命名方式记入压缩包，
     * 0为文件名，1为“单据编号_文件名”，重名时加序号，同一文件只记一次
     */
    private void writeFiles(ListDataExporter exporter, SXSSFRow row, int col, boolean picture, List<String[]> files) {
        if (files.isEmpty()) {
            return;
        }
        boolean pack = picture ? context.getExportPictureProp() : context.getExportAttPropAndPanel();
        BidiMap<String, String> messageMap =
            picture ? context.getExportPictureMessageMap() : context.getExportAttMessageMap();
        int nameType = picture ? context.getExportPictureType() : context.getExportAttType();
        List<String> names = new ArrayList<>();
        for (String[] file : files) {
            // When packing, a url already in the map reuses its name, so the same file is recorded
            // once; without packing the display name is used and nothing is recorded.
            String name = pack ? messageMap.getKey(file[1]) : file[0];
            if (name == null) {
                String fileName = nameType == 1 ? bill.getString(context.getSubMainType().getBillNo()) + "_" + file[0]
                    : file[0];
                // A name whose only '.' is at index 0 is treated as having no extension; if a.png
                // is taken, the next is a(1).png, then a(2).png.
                int dot = fileName.lastIndexOf('.') > 0 ? fileName.lastIndexOf('.') : fileName.length();
                name = fileName;
                for (int i = 1; messageMap.containsKey(name); i++) {
                    name = fileName.substring(0, dot) + "(" + i + ")" + fileName.substring(dot);
                }
                messageMap.put(name, file[1]);
            }
            names.add(name);
        }
        // Several files share one cell, one name per line.
        exporter.createCell(row, col, exporter.getStyles().getTextStyle()).setCellValue(String.join("\n", names));

    }

    /**
     * 字段权限与脱敏，同按列表导出：用户无权查看的字段为“******”；隐私中心脱敏的字段为脱敏后的值，
     * 其列标识记入敏感字段。无需处理时返回null
     */
    @SuppressWarnings("unchecked")
    private String maskedText(String field, String column, Map<String, Object> property, int splitIndex, Object value) {
        FieldControlRules rules = context.getFieldControlRules();
        // No rules means no field is hidden by permission.
        for (FieldControlRuleDto dto : rules == null ? new ArrayList<FieldControlRuleDto>()
            : rules.getFieldControlRuleDtos()) {
            // 无主组织时取全部规则，否则取该主组织（或包含它的下级组织）的规则
            boolean ofOrg = mainOrgId == 0 || Objects.equals(dto.getMainOrgId(), mainOrgId)
                || dto.getIncludeSubOrg() && dto.getSubOrgId().contains(mainOrgId);
            if (ofOrg && dto.getFieldControlRule() != null
                && dto.getFieldControlRule().getCanNotReadFields().contains(field)) {
                // The first matching rule decides; desensitizing is not tried for a hidden field.
                return "******";
            }
        }
        IDataEntityProperty prop = fields.get(field);
        // 数值取其结果，引用取其显示的属性
        Map<String, Object> map = value instanceof Map ? (Map<String, Object>)value : null;
        // A NumberPrecision or a map with "result" gives its result; any other map is walked by
        // its data key.
        Object plain = value instanceof NumberPrecision ? ((NumberPrecision)value).getResult()
            : map == null ? value : map.containsKey("result") ? map.get("result")
            : walk(map, dataKey(property, column, splitIndex));
        // Unknown fields, null values and values that are still maps or lists are left to the
        // normal rendering.
        if (prop == null || plain == null || plain instanceof Map || plain instanceof List) {
            return null;
        }
        Object shown = PrivacyCenterServiceHelper.getDesensitizeValue(prop, ResManager.getLanguage(), "EXPORT",
            null, plain);
        // When desensitizing leaves the text unchanged, null lets writeCell carry on with the
        // type-specific rendering.
        if (String.valueOf(shown).equals(String.valueOf(plain))) {
            return null;
        }
        // Only columns whose value actually changed are recorded as sensitive.
        context.addSensitiveField(column);
        return String.valueOf(shown);
    }

    /**
     * 按导出模板设置的格式输出日期，如yyyy/MM/dd；未设置格式时原样输出
     */
    private String formatDate(String field, String text) {
        String pattern = context.getDateFieldFormatMapping() == null ? null : context.getDateFieldFormatMapping().get(field);
        if (pattern == null || text.isEmpty()) {
            return text;
        }
        try {
            // Text longer than 10 characters is parsed with a time part; text that fails to parse
            // is returned unchanged.
            Date date = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            return new SimpleDateFormat(pattern).format(date);
        } catch (ParseException e) {
            return text;
        }
    }

    /**
     * 引用值的取值属性：模板的DataKey，否则为列标识中第一个“.”后的部分，如customer.number取number
     */
    private static String dataKey(Map<String, Object> property, String column, int splitIndex) {
        Object dataKey = property.get("DataKey");
        if (dataKey instanceof String && !((String)dataKey).isEmpty()) {
            return (String)dataKey;
        }
        // A list DataKey belongs to split columns and is indexed by splitIndex; a shorter list
        // falls through to the column.
        if (dataKey instanceof List && ((List<?>)dataKey).size() > splitIndex) {
            return String.valueOf(((List<?>)dataKey).get(splitIndex));
        }
        // A '.' at index 0 does not count, so such a column is used whole.
        return column.indexOf('.') > 0 ? column.substring(column.indexOf('.') + 1) : column;
    }

    @SuppressWarnings("unchecked")
    private static Object walk(Map<String, Object> value, String path) {
        Object current = value;
        // Walking stops at the first value that is not a map and returns it, even if keys remain.
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return current;
            }
            current = ((Map<String, Object>)current).get(key);
        }
        // 多语言文本取当前语言
        if (current instanceof Map) {
            // A map left at the end is taken as multilingual text and read under the current
            // language's name.
            current = ((Map<String, Object>)current).get(RequestContext.get().getLang().name());
        }
        return current;
    }

    private static String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 下拉值转为名称，如“A”转为“暂存”；多选值以“,”分隔；没有匹配的选项时保留原值
     */
    private static String comboCaptions(JSONArray items, String value, boolean multiple) {
        List<String> values = Arrays.asList(value.split(","));
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Each item is "caption # value"; items without a " # " part are ignored.
            String[] item = items.getString(i).split(" # ", -1);
            // A single value must match whole; multiple values are split on ','. Captions follow
            // the items' order, so with items for A and B, value "B,A" yields A's caption first.
            if (item.length > 1 && (multiple ? values.contains(item[1]) : item[1].equals(value))) {
                captions.add(item[0]);
            }
        }
        return captions.isEmpty() ? value : String.join(",", captions);
    }

    /**
     * 把工作表中刚写入的行写入CSV文件，表头为工作表首行的标题；写入后从工作表移除这些行
     */
    private void writeCsvRows(ListDataExporter exporter, int rowIndex, int count) {
        try {
            // Headers and the column count come from sheet row 0; getLastCellNum is one past the
            // last column index, so it equals the column count.
            SXSSFRow titleRow = exporter.getRow(0);
            int columns = titleRow.getLastCellNum();
            // The writer is created on the first call and reused for every later bill, so the
            // header is written once.
            if (csvWriter == null) {
                String[] headNames = new String[columns];
                for (int c = 0; c < columns; c++) {
                    headNames[c] = cellText(titleRow.getCell(c));
                }
                csvWriter = new ExportCsvWriter(headNames, StandardCharsets.UTF_8, context.getMainEntityType(),
                    context.getFileName(), context.getSaveDir());
            }
            for (int r = rowIndex; r < rowIndex + count; r++) {
                SXSSFRow row = exporter.getRow(r);
                Object[] values = new Object[columns];
                for (int c = 0; c < columns; c++) {
                    Cell cell = row.getCell(c);
                    // Numeric cells lose trailing zeros: 12.50 becomes 12.5 and 100.0 becomes 100.
                    values[c] = cell != null && cell.getCellType() == CellType.NUMERIC
                        ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString()
                        : cellText(cell);
                }
                csvWriter.list2csv(values);
                // Rows are removed once copied, keeping the streamed sheet small.
                row.getSheet().removeRow(row);
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("导出CSV文件数据异常。", "ExportDataTask_9", BOS_EXPORT));
        }
    }

    private static String cellText(Cell cell) {
        return cell == null ? "" : cell.getStringCellValue();
    }

    /**
     * CSV文件写入完成，返回其本地路径
     */
    public String flushToLocal() throws IOException {
        // Returns null when no CSV row was ever written, for example for a non-CSV export.
        if (csvWriter == null) {
            return null;
        }
        // The writer is closed before the path is read, so the file is complete when the caller
        // gets it.
        csvWriter.close();
        return csvWriter.getCsvFile().getAbsolutePath();
    }
}
