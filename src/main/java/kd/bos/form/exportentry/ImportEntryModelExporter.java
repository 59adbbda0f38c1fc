/*
 * Builds a streaming Excel import template from a parent ExportWriterFormat: one data sheet for
 * each child format in parentFormat.next, plus hidden helper sheets for dropdown options,
 * base-data options and per-column count formulas. The constructor only stores the parent. init
 * must run before write, because it creates the workbook, styles, sheets and the table sheet's
 * header row. write visits each data sheet, rebases the column offsets of that sheet's nested
 * formats, and fills four header rows (entity title, tips, field codes, field names with comments)
 * while adding column styles, list validations and COUNTA formulas. The counters itemCol and
 * baseDataCol run across all sheets, and close releases the workbook.
 */
package kd.bos.form.exportentry;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Relies on ExcelWriter for the wb field, createCell, getRow and MAX_ROW_SIZE. Per-sheet cursor
 * state (format, sheet, the four header rows, colNum) lives in fields, and the write helpers read
 * it there instead of taking parameters.
 */
public class ImportEntryModelExporter extends ExcelWriter implements Closeable {
	
	private static final Log log = LogFactory.getLog(ImportEntryModelExporter.class);
	
	protected static final String BOS_IMPORT = "bos-import";
	
	// 主实体
	private ExportWriterFormat format;
	// 关联多个分录，模板也可以导入单条信息
	private final  ExportWriterFormat parentFormat;
	private ExportSheetStyle sheetStyle;
	
	@Override
	protected SXSSFWorkbook getWb(){
		return super.getWb();
	}
	/**
	 * write visits these in HashMap order, while sheet positions in the workbook follow creation
	 * order in init. The visit order also decides which helper-sheet columns and table rows each
	 * sheet's fields receive.
	 */
	private final  Map<ExportWriterFormat, SXSSFSheet> entrySheetMap = new HashMap<>();
	private SXSSFSheet sheet;
	private SXSSFSheet itemsSheet;
	private SXSSFSheet baseDataSheet;
	// 用于存放隐藏表的名称和id字段列的统计公式
	private SXSSFSheet tableSheet;
	private SXSSFRow tableRow;
	private SXSSFRow entityRow;
	private SXSSFRow tipRow;
	private SXSSFRow numberRow;
	private SXSSFRow nameRow;
	/**
	 * Next free column on the hidden dropdown sheet; with baseDataCol it is never reset, so every
	 * list gets its own column across all data sheets.
	 */
	private int itemCol = 0;
	private int baseDataCol =0;
	/**
	 * Running column on the current data sheet: reset per sheet in write, then advanced once per
	 * field code written by the main format and each nested format in turn.
	 */
	private int colNum;
	/**
	 * Letter table for getColumnLabel, indexed by a zero-based remainder 0..25.
	 */
	private static final String[] sources = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	
	private final String InputType = "InputType";
	private final String DROPDOWNITEMSSHEET = "dropdown_items_sheet";
	private final String BASEDATAITEMSSHEET = "basedata_items_sheet";
	
	private static final String ENTITY_IS_MUST_INPUT = "ismustinput";
	private static final String ENTITY_PROP_NAME = "propName";
	private static final String ENTITY_DISPLAY_NAME = "displayname";
	private static final String ENTITY_TEMPLATE_DESC_KEY = "EntityDescription";
	public ImportEntryModelExporter(ExportWriterFormat format) {
		this.parentFormat = format;
	}
	
	
	/**
	 * Keeps 5000 rows per sheet in memory before flushing to compressed temp files. Data sheets
	 * are created first so they come before the helper sheets in tab order.
	 */
	public void init(String entityId){
		wb = new SXSSFWorkbook(5000);
		wb.setCompressTempFiles(true);
		createSheetStyle(entityId);
		for (ExportWriterFormat exportWriterFormat : parentFormat.next) {
			createDataSheet(exportWriterFormat);
			format = exportWriterFormat;
		}
		createTableSheet();
        createItemSheet();
        createBaseDataSheet();
        // Row 0 of the table sheet is reserved for the parent header, so match-id formula rows
        // start at row 1.
        tableRow = getOrCreateRowIfAbsent(tableSheet, 0);
	}
	private void createDataSheet(ExportWriterFormat format){
		// Excel forbids '*' in sheet names, so the must-input star on the display name is removed
		// here.
		String name = format.displayName.replace("*", "");
		entrySheetMap.put(format,wb.createSheet(name + " # " + format.name));
	}
	
	private void createItemSheet(){
		itemsSheet = wb.createSheet(DROPDOWNITEMSSHEET);
		// A window of -1 keeps every row in memory, so getRow can return to earlier rows when
		// later lists add columns; a flushed row could not be written again. The same holds for
		// the other two helper sheets.
		itemsSheet.setRandomAccessWindowSize(-1);
		wb.setSheetHidden(wb.getSheetIndex(itemsSheet), true);
	}
	
	private void createBaseDataSheet(){
		baseDataSheet = wb.createSheet(BASEDATAITEMSSHEET);
		baseDataSheet.setRandomAccessWindowSize(-1);
		wb.setSheetHidden(wb.getSheetIndex(baseDataSheet), true);
	}
	
	private void createTableSheet() {
        tableSheet = wb.createSheet("table");
        tableSheet.setRandomAccessWindowSize(-1);
        // Hidden only when child sheets exist; with none, the table sheet is the only sheet left
        // visible.
        wb.setSheetHidden(wb.getSheetIndex(tableSheet), parentFormat.next.size() > 0);
    }
	
	private void createSheetStyle(String entityId){
		sheetStyle = new ExportSheetStyle(wb,entityId);
	}
	
	private SXSSFRow getOrCreateRowIfAbsent(SXSSFSheet sheet, int rowIndex) {
        // Indexes at or above the inherited MAX_ROW_SIZE raise a localized business exception
        // before the sheet is touched.
        if (rowIndex >= MAX_ROW_SIZE) {
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                "ExportDataTask_3", "bos-export", new Object[0]), MAX_ROW_SIZE));
        }
        // An existing row is reused, so repeated calls for one index add cells to the same row.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }
	public void write(){
		Set<Entry<ExportWriterFormat, SXSSFSheet>> entry = entrySheetMap.entrySet();
		for (Entry<ExportWriterFormat, SXSSFSheet> entryFormatEntry : entry) {
			// colNum restarts at 0 on each sheet, so field codes begin in column A.
			colNum = 0;
			format = entryFormatEntry.getKey();
			// 处理子分录的col顺序
			for (ExportWriterFormat exportWriterFormat : format.next) {
				exportWriterFormat.col -= format.col;
			}
			// 主实体顺序重置
			format.col = 0;
			sheet = entryFormatEntry.getValue();
			// 获取分录头行
			entityRow = getOrCreateRowIfAbsent(sheet, 0);
			// 获取提示行
			tipRow = getOrCreateRowIfAbsent(sheet, 1);
			// 获取字段编码行
			numberRow = getOrCreateRowIfAbsent(sheet, 2);
			// 获取字段名称行
			nameRow = getOrCreateRowIfAbsent(sheet, 3);
			writeHead();
		}
		// The parent header is written once, after all sheets, into row 0 of the table sheet.
		writeTableName();
	}
	
	private void writeHead() {
		// 创建表头
		writeEntityRow();
		// 创建字段提示
        writeTipRow();
        // 创建字段编码行
        writePropertyNumber();
        // 创建字段名称行
        writePropertyName();
    }
	
	/**
	 * Only the current main format and its direct children are visited; deeper levels are not.
	 */
	private void writeAllCellModel(Consumer<ExportWriterFormat> consumer) {
        consumer.accept(format);
        for (ExportWriterFormat subEntryFormat : format.next) {
            consumer.accept(subEntryFormat);
        }
    }
	
	private void writeTableName(){
		createCellForTableNameHead(parentFormat);
	}
	
	private void writeEntityRow() {
        writeAllCellModel(this::createCellForHead);
    }
	
	private void createCellForHead(ExportWriterFormat format) {
		writeEntityOrName(format,entityRow);
	}
	
	private void writeEntityOrName(ExportWriterFormat format , SXSSFRow row){
		// A format with nested formats writes at column 0, and a leaf format uses its own col.
		int col = 0;
        if (format.next.size() == 0) {
            col = format.col;
        }
        // A star-prefixed display name marks a required entity and gets the highlight style.
        CellStyle cellStyle = format.displayName != null && format.displayName.startsWith("*")
            ? sheetStyle.getTextHighLightStyle() : sheetStyle.getTextStyle();
        row.getSheet().setColumnWidth(col, calcColumnWidth(format.displayName + " # " + format.name, 0, 0));
        SXSSFCell cell = createCell(wb, row, col, cellStyle);
        cell.setCellValue(format.displayName + " # " + format.name);
	}
	
	private void createCellForTableNameHead(ExportWriterFormat format) {
		writeEntityOrName(format,tableRow);
    }


	private void writeTipRow() {
        writeAllCellModel(this::createCellForTips);
    }
	
	private void createCellForTips(ExportWriterFormat format) {
		int col = 0;
        if (format.next.size() == 0) {
            col = format.col;
        }
        List<String> fieldNumbers = format.fields;
        for (int i = 0; i < fieldNumbers.size(); i++) {
            String fieldNumber = fieldNumbers.get(i);
            Map<String, Object> property = format.properties.get(fieldNumber);
            String entityDesc = (String)property.get(ENTITY_TEMPLATE_DESC_KEY);
            // Only column 0 of the tip row gets the full instruction text; every other column
            // shows only that field's template description.
            if (i + col == 0) {
                CellStyle textHighLightStyle = sheetStyle.getTextHighLightStyle();
                // 居上对齐并自动换行
                textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
                textHighLightStyle.setWrapText(true);
                SXSSFCell cell = createCell(wb, tipRow, 0, textHighLightStyle);
                cell.setCellValue(buildTip(tipRow, entityDesc));
            }else{
                createCell(wb, tipRow, i + col, sheetStyle.getTextStyle()).setCellValue(entityDesc);
            }
        }
    }
	
	/**
	 * Two fixed localized lines, then an optional separator, description and blank block, then two
	 * blank lines. Example: without a description the tip has 4 lines, with one it has 7.
	 */
	private String buildTip(SXSSFRow tipRow, String entityDesc) {
        StringBuilder strb = new StringBuilder();
        int tipLineCount;
        List<String> tips = new ArrayList<>(8);
        tips.add(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求。", "ImportConfig_4", BOS_IMPORT,
                new Object[0]));
        tips.add(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段。", "ImportConfig_5", BOS_IMPORT, new Object[0]));
        if (StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
            tips.add("");
        }
        tips.add("");
        tips.add("");
        tipLineCount = addTips(strb, tips);
        // The comparator never returns 0, so this simply picks one of the longest lines to size
        // column 0.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        // The text is split on CRLF, so the row height is the line count times the default height,
        // e.g. 4 × default for a tip without a description.
        tipRow.setHeightInPoints(tipLineCount * tipRow.getSheet().getDefaultRowHeightInPoints());
        tipRow.getSheet().setColumnWidth(0, calcColumnWidth(maxLengthStr.orElse(""), 0, 0));
        return strb.toString();
    }
	
	/**
	 * Joins the lines with CRLF and removes the final separator. The count returned includes blank
	 * lines; buildTip always passes at least four lines, so there is always a separator to remove.
	 */
	private int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }
	
	/**
	 * Returns POI width units (1/256 of a character). A designated width is multiplied by 32.
	 * Otherwise the caption's GBK byte length plus 12 characters is used, so each Chinese
	 * character counts twice. Example: an 8-byte caption gives 256 × 20 = 5120. The result is
	 * capped at 51200 (200 characters). All callers pass zeros, so only the caption term counts.
	 */
	private int calcColumnWidth(String caption, int defColWidth, int designatedColWidth) {
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth = 0;
        try {
            colWidth = Math.max(256 * defColWidth / 8 * 2, 256 * (caption.getBytes("GBK").length + 12));
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            // Fallback when GBK is unavailable: UTF-8 byte length plus 8 characters of padding.
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 51200);
    }
	
	
	/**
	 * Sets the default style of column colNum, so values typed into the data rows later take the
	 * date, datetime, decimal or text format. Fields without properties fall back to text.
	 */
	private void createColStyle(ExportWriterFormat format, String fieldNumber){
		ExportSheetStyle styles = new ExportSheetStyle(wb,null);
		Map<String, Object> property = format.properties.get(fieldNumber);
		if(null != property){
			Object inputType = property.get(InputType);
			if("date".equals(inputType)){
				sheet.setDefaultColumnStyle(colNum, styles.getDateStyle());
			}else if("datetime".equals(inputType)){
				sheet.setDefaultColumnStyle(colNum, styles.getDatetimeStyle());
			}else if("decimal".equals(inputType)){
				// The decimal style is built from the property's own DecimalFormat map.
				sheet.setDefaultColumnStyle(colNum, styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
			}else{
				sheet.setDefaultColumnStyle(colNum, styles.getTextStyle());
			}
		}else{
			sheet.setDefaultColumnStyle(colNum, styles.getTextStyle());
		}
	}
	
	private void writePropertyNumber() {
		writeAllCellModel(this::createCellForEntityNumber);
	}
	
	
	private void createCellForEntityNumber(ExportWriterFormat format) {
        List<String> fieldNumbers = format.fields;
        // After expansion this list can be longer than format.fields, so colNum, not i, places
        // each code.
        fieldNumbers = rebuildFieldNumbers(format, fieldNumbers);
        // Base-data metadata keyed by expanded column code, for the option lookup below.
        Map<String, Map<String, Object>> baseDataFields = rebuildProperties(format);
        for (int i = 0; i < fieldNumbers.size(); i++) {
            String fieldNumber = fieldNumbers.get(i);
            SXSSFCell cell = createCell(wb, numberRow, colNum, sheetStyle.getTitleStyle());
            cell.setCellValue(fieldNumber);
            createColStyle(format, fieldNumber);
            numberRow.getSheet().setColumnWidth(colNum, calcColumnWidth(fieldNumber, 0, 0));
            
            // 创建下拉内容
            createCellForItem(format, fieldNumber);
            
            createBaseDataForProperty(baseDataFields, fieldNumber);
            
            //特殊处理匹配字段
            createCellForIdColCountFormula(fieldNumber,cell.getColumnIndex());
            colNum++;
        }
    }
	
	private void createCellForIdColCountFormula(String fieldNumber,int columnIndex){
		// Only codes ending in $matchid$ get a row on the table sheet.
		if(fieldNumber.endsWith("$matchid$")){
			SXSSFRow row = tableSheet.createRow(tableSheet.getLastRowNum() + 1);
            SXSSFCell cellFieldNumber = row.createCell(0);
            cellFieldNumber.setCellStyle(sheetStyle.getTextStyle());
            cellFieldNumber.setCellValue(fieldNumber);
            SXSSFCell cellFormula = row.createCell(1);
            // The +1 mirrors createDropdownList, which passes a one-based number to the local
            // getColumnLabel.
            String columnLabel = ListDataExporter.getColumnLabel(columnIndex + 1);
            // Counts non-empty cells from row 5 to Excel's last row, 1048576, i.e. the data below
            // the four header rows. The sheet name is quoted because it contains spaces and '#'.
            String formula = String.format("COUNTA('%1$s'!%2$s5:%2$s1048576)", sheet.getSheetName(), columnLabel, columnLabel);
            cellFormula.setCellFormula(formula);
		}
	}
	
	   /**
     * 重构字段编号分组，适用于基础资料类型字段
     * 
     * @param format 单据格式
     * @param fieldNumbers 字段编码
     * @return 整理后的字段结果集
     */
    private List<String> rebuildFieldNumbers(ExportWriterFormat format, List<String> fieldNumbers) {
        // Example: a basedata field "org" whose flexColumn entry is ["org.number", "org.name"]
        // becomes two column codes; fields without properties are dropped.
        List<String> newFieldNames = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            Map<String, Object> property = format.properties.get(fieldNumber);
            if (property == null) {
                continue;
            }
            Object inputType = property.get(InputType);
            if ("id".equals(inputType) || "pid".equals(inputType)) {
                // e.g. "entry.id" becomes "entry_id".
                fieldNumber = fieldNumber.replace('.', '_');
                newFieldNames.add(fieldNumber);
            } else if ("basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType) || "largetext".equals(inputType)) {
                // Split types are replaced by their split column codes, or dropped entirely when
                // they have none.
                List<String> splitCols = format.flexColumn.get(fieldNumber);
                if (CollectionUtils.isEmpty(splitCols)) {
                    continue;
                }
                newFieldNames.addAll(splitCols);
            } else {
                newFieldNames.add(fieldNumber);
            }
        }
        return newFieldNames;
    }
    
    /**
     * Builds one key per basedata property from its first ImportProp entry. Example: "org" with
     * ImportProp ["number", …] is stored under "org.number". createBaseDataForProperty finds an
     * entry only when an expanded column code equals such a key.
     */
    private Map<String, Map<String, Object>> rebuildProperties(ExportWriterFormat format) {
        Map<String, Map<String, Object>> properties = format.properties;
        Map<String, Map<String, Object>> newProperties = new HashMap<>();
        for (Entry<String, Map<String, Object>> property : properties.entrySet()) {
            Object inputType = property.getValue().get(InputType);
            Object importProp= property.getValue().get("ImportProp");
            if ("basedata".equals(inputType) && importProp instanceof List && !((List<String>)importProp).isEmpty()) {
                newProperties.put(property.getKey()+"."+((List<String>)importProp).get(0), property.getValue());
            }
        }
        return newProperties;
    }

	private void writePropertyName() {
       writeAllCellModel(this::createCellForEntityName);
    }
	
	
	private void createCellForEntityName(ExportWriterFormat format) {
		int col = 0;
        if (format.next.size() == 0) {
            col = format.col;
        }
        List<String> fieldNumbers = format.fields;
        List<Map<String, Object>> fieldNames = rebuildFieldNames(format, fieldNumbers);
        for (int i = 0; i < fieldNames.size(); i++) {
            Map<String, Object> fieldDetail = fieldNames.get(i);
            String fieldName = String.valueOf(fieldDetail.get(ENTITY_DISPLAY_NAME));
            Boolean mustInput = (Boolean)fieldDetail.get(ENTITY_IS_MUST_INPUT);
            // A leading '*' and the must-input style flag required columns.
            fieldName = (mustInput ? "*" : "") + fieldName;
            SXSSFCell cell =
                createCell(wb, nameRow, i + col, mustInput ? sheetStyle.getTitleMustInputStyle() : sheetStyle.getTitleStyle("default"));
            cell.setCellValue(fieldName);
        }
        List<String> fieldDescs = rebuildFieldDescs(format, fieldNumbers);
        for (int i = 0; i < fieldDescs.size(); i++) {
            // Comments are placed at format.col + i rather than colNum, on name-row cells created
            // by the loop above.
            int colTip = format.col + i;
            String fieldDesc = fieldDescs.get(i);
            SXSSFCell cell = nameRow.getCell(colTip);
            bindCellDesc(sheet, cell, colTip, nameRow.getRowNum(), fieldDesc);
        }
	}
	
	 /**
     * 重构字段名称信息，适用于拆分为多列的字段
     */
    private List<Map<String, Object>> rebuildFieldNames(ExportWriterFormat format, List<String> fieldNumbers) {
        List<Map<String, Object>> newFieldNames = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            Map<String, Object> fieldDetails = new HashMap<>();
            Map<String, Object> property = format.properties.get(fieldNumber);
            if (property == null) {
                continue;
            }
            Object inputType = property.get(InputType);
            // True only when the value's text is "true", ignoring case, and false when it is
            // missing. The result is never null, which the unboxing in createCellForEntityName
            // relies on.
            Boolean isMustInput = Boolean.valueOf(String.valueOf(property.get(ENTITY_IS_MUST_INPUT)));
            if ("basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType) || "largetext".equals(inputType)) {
                List<String> splitColDisplayKey = format.flexColumn.get(fieldNumber);
                List<String> splitColDisplayNames = format.flexColumnDisplay.get(fieldNumber);
                // Split fields without display names are skipped. The loop walks the key list and
                // indexes the names by the same position, so both lists need the same length.
                if (CollectionUtils.isEmpty(splitColDisplayNames)) {
                    continue;
                }
                for (int i = 0; i < splitColDisplayKey.size(); i++) {
                    Map<String, Object> splitColFieldDetails = new HashMap<>();
                    splitColFieldDetails.put(ENTITY_PROP_NAME, splitColDisplayKey.get(i));
                    splitColFieldDetails.put(ENTITY_DISPLAY_NAME, splitColDisplayNames.get(i));
                    splitColFieldDetails.put(ENTITY_IS_MUST_INPUT, false);
                    // Only the first split column inherits the field's must-input flag; the others
                    // are always optional.
                    if (i == 0) {
                        splitColFieldDetails.put(ENTITY_IS_MUST_INPUT, isMustInput);
                    }
                    newFieldNames.add(splitColFieldDetails);
                }
            } else {
                fieldDetails.put(ENTITY_PROP_NAME, fieldNumber);
                fieldDetails.put(ENTITY_DISPLAY_NAME, property.get("DisplayName"));
                fieldDetails.put(ENTITY_IS_MUST_INPUT, isMustInput);
                newFieldNames.add(fieldDetails);
            }
        }
        return newFieldNames;
    }
	
    /**
     * 重构字段描述信息，适用于多字段组合的描述
     */
    private List<String> rebuildFieldDescs(ExportWriterFormat format, List<String> fieldNumbers) {
        // An InputDesc gives one entry per field. Otherwise the field's flexColumnDesc list is
        // used, or one blank placeholder. Unlike the name list, fields without properties still
        // produce an entry.
        List<String> newFieldDescs = new ArrayList<>(fieldNumbers.size());
        for (String fieldNumber : fieldNumbers) {
            Map<String, Object> fieldMsgMap = format.properties.get(fieldNumber);
            if (fieldMsgMap != null && fieldMsgMap.get("InputDesc") != null) {
                newFieldDescs.add(fieldMsgMap.get("InputDesc").toString());
            } else  {
                List<String> splitColDescs = format.flexColumnDesc.get(fieldNumber);
                if (CollectionUtils.isEmpty(splitColDescs)) {
                    newFieldDescs.add("");
                    continue;
                }
                newFieldDescs.addAll(splitColDescs);
            } 
        }
        return newFieldDescs;
    }
	
    /**
     * 
     * @param cell 目标单元
     * @param colSeq 所在单元的列（从0开始）
     * @param rowSeq 所在单元的行（从0开始）
     * @param fieldDesc 字段描述
     */
    private void bindCellDesc(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String fieldDesc) {
        // A blank description creates no comment at all.
        if (!StringUtils.isBlank(fieldDesc)) {
            SXSSFDrawing drawing = sheet.createDrawingPatriarch();
            Comment comment =
                drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short)colSeq, rowSeq, (short)colSeq + 2, rowSeq + 3));
            comment.setString(new XSSFRichTextString(fieldDesc));
            cell.setCellComment(comment);
        }
    }
	
	/**
     * 根据字段的类型动态创建下拉列表
     */
    private void createCellForItem(ExportWriterFormat format, String fieldName){
        Map<String, Object> property = format.properties.get(fieldName);
        if (null == property) {
            return;
        }
        Object inputType = property.get(InputType);
        // 当支持下拉的字段类型（枚举数组）不为空，且非下拉组合类型时，添加下拉
        if (inputType instanceof String[]){
            if ("MulComboProp".equals(property.get("PropType"))){
                return;
            }
            List<String> items = new ArrayList<>();
            // 选项格式为“值 # 名称”时，取值部分作为下拉项
            if (((String[])inputType).length > 0
                && ((String[])inputType)[0].indexOf("#") != -1) {
                Arrays.stream((String[])inputType).forEach(obj -> {
                    items.add(obj.split(" # ", -1)[0]);
                });
            }
            if (!items.isEmpty()) {
                // 首行存放字段标识，选项从第二行开始
                items.add(0, format.name + " # " + fieldName);
                for (int j = 0; j < items.size(); j++) {
                    SXSSFRow itemRow = getRow(itemsSheet,j);
                    SXSSFCell itemRowCell = itemRow.createCell(itemCol);
                    itemRowCell.setCellValue(items.get(j));
                }
                // items.size() includes the header row, so it equals the one-based row of the last
                // option.
                createDropdownList(sheet, colNum, items, itemCol, DROPDOWNITEMSSHEET);
                itemCol++;
            }
        }
    }
    
    /**
     * 为关联基础资料的字段设置数据
     */
    private void createBaseDataForProperty(Map<String, Map<String, Object>> baseDataFields, String fieldNumber){
        if (!baseDataFields.containsKey(fieldNumber)) {
            return;
        }else{
            List<String> items = new ArrayList<>();
            Map<String, Object> propertyValue = baseDataFields.get(fieldNumber);
            Object inputValues = propertyValue.get("InputValues");
            // Only a non-empty InputValues list produces a dropdown; the values are written as
            // stored.
            if (inputValues instanceof List<?> && !((List<?>)inputValues).isEmpty()) {
                items.addAll((List<String>)inputValues);
            }
            if (!items.isEmpty()) {
                items.add(0, fieldNumber);
                for(int j = 0; j < items.size(); j++){
                    SXSSFRow itemRow = getRow(baseDataSheet,j);
                    SXSSFCell itemRowCell = itemRow.createCell(baseDataCol);
                    itemRowCell.setCellValue(items.get(j));
                }
                createDropdownList(sheet, colNum, items, baseDataCol, BASEDATAITEMSSHEET);
                baseDataCol++;
            }
        }
    }
	
    /**
     * Skips the header row. Example: itemCol 0 with 3 options (size 4) gives
     * "dropdown_items_sheet!$A$2:$A$4".
     */
    private void createDropdownList(SXSSFSheet sheet, int currCol, List<String> items, int itemCol, String sheetName){
        //首行作为提示行
        String currColLabel = getColumnLabel(itemCol + 1);
        String strFormula = String.format(sheetName + "!$%s$%d:$%s$%d",
        		currColLabel,2,currColLabel,items.size());
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // Zero-based rows 4 to 10000 are Excel rows 5 to 10001, the entry area below the headers,
        // in one column.
        CellRangeAddressList addressList = new CellRangeAddressList(4/*起始行*/, 10000/*结束行*/, currCol, currCol);
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // The error box is turned on only for XSSF validations, so there a typed value outside the
        // list is refused.
        if(dataValidation instanceof XSSFDataValidation){
        	dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        }else{
        	dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }
    
    /**
     * Converts a one-based column number to letters. Examples: 28 gives remainder 2 ("B"), then
     * (28 − 2) / 26 − 1 = 0 gives "A", so "AB". 26 gives "Z" and stops at −1. 52 gives "AZ".
     */
    private static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(sources[remainder - 1]);
        }
        // Each pass removes the digit just emitted and shifts down by one, because letters have no
        // zero digit.
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }
        return sb.reverse().toString();
    }
    @Override
	public void close() throws IOException {
		// wb is null when init never ran.
		if(wb != null){
			wb.close();
		}
	}


	/**
	 * Returns the internal map itself, so changes made by callers affect which sheets write
	 * visits.
	 */
	public Map<ExportWriterFormat, SXSSFSheet> getEntrySheetMap() {
		return entrySheetMap;
	}
}
