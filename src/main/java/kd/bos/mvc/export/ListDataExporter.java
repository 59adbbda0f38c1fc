/*
 * Writes list data into an Excel workbook using Apache POI's streaming SXSSF model: header rows
 * first, then one or more data rows per record. innit creates the main sheet and a hidden
 * dropdown_items_sheet, and calls writeHeader for each ExportWriterFormat. writeHeader lays out
 * entity captions, comments, field names, titles, widths, default styles and combo dropdowns,
 * recursing into child formats. handleData reshapes a record's JSON (dates, admin divisions, flex
 * and basedata values) into the form writeData reads. writeData finds each column's field through
 * the maps held by the shared ExportSheetStyle and recurses into entry arrays; flush and clear
 * finish the sheet.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.InteTimeZone;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.ExcelHelper;
import kd.bos.web.actions.export.ExportWriter;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 列表数据导出：处理表头、导出的数据及其样式，使用POI的SXSSF模式写入Excel。
 */
public class ListDataExporter extends ExcelWriter {

	/**
	 * Style key passed to getTitleStyle for title cells of fields that are not mandatory.
	 */
	private static final String DEFAULT = "default";
	/**
	 * Resource project name used by every ResManager.loadKDString lookup in this class.
	 */
	private static final String BOS_EXPORT = "bos-export";
    private static Log log = LogFactory.getLog(ListDataExporter.class);
    /**
     * Letters indexed 0 to 25 by getColumnLabel when it builds labels such as AB.
     */
    static final private String[] sources ={ "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * Excel's per-cell character limit; writeData replaces longer text values with a localized
     * notice instead of the data.
     */
    private static final int MAX_CELLCONTENT_LENGTH = 32767;

    /**
     * Receives the formatData calls unchanged.
     */
    private ExportDecimalFieldFormat decimalFieldFormat = new ExportDecimalFieldFormat();

    /**
     * Built lazily by handleFlexField for the top-level entity of the first type it sees, then
     * reused for every later record.
     */
    private FlexEntityTypeReader flexEntityTypeReader;

    /**
     * Trimmed basedata entity types keyed by flex property name + "_" + basedata property name,
     * filled by loadFlexBasedataObj.
     */
    private Map<String, BasedataEntityType> flexRefBDTypes = new HashMap<>();

    /**
     * Loaded basedata objects grouped first by entity extend name (or name) and then by id, so an
     * id repeated across records is loaded once.
     */
    private Map<String, Map<Object, DynamicObject>> flexBasedataObjs = new HashMap<>();
    
    /**
     * Main sheet that holds the header rows and the data rows.
     */
    private SXSSFSheet sheet;

    // 下拉数据源sheet
    private SXSSFSheet dropdownSheet;
    
    /**
     * Shared style holder; it also exposes the column-indexed entity and field-name maps that
     * writeData reads to find each column's field.
     */
    private ExportSheetStyle styles;
    
    /**
	 * 表头偏移量，展开形式可能每个sheet有差别
	 */
	private int headerOffset = 0;
    
    /**
     * Key of the number entry in a flex basedata value map, matching the "number" key
     * handleFlexField writes.
     */
    private static final String NUMBER = "number";
    
    private static final String COLWIDTH_KEY = "ColWidth";
    
    /**
     * Caption overrides keyed by field or split-column name; a match replaces the display name in
     * writeHeader and splitColumn.
     */
    private Map<String,String> headerMap = new HashMap<>(16);
    
    /**
     * Its boolean argument reaches innit as isExptType, which selects the export layout (titles on
     * row 0) instead of the template layout (titles on row 3).
     */
    public ListDataExporter(String sheetName
    		, List<ExportWriterFormat> formats
    		, Map<String,String> headerMap
    		, boolean fillParent
    		,String entityId) {
        innit(sheetName, formats, headerMap, fillParent,entityId);
    }

	/**
	 * Same as the first constructor but with an empty caption-override map.
	 */
	public ListDataExporter(String sheetName,List<ExportWriterFormat> formats, boolean isExptType, String entityId) {
		innit(sheetName,formats,new HashMap<>(16), isExptType, entityId);
	}

    /**
     * Sets up the workbook, both sheets and every header row; this must finish before writeData,
     * which depends on the entity and field-name maps held by styles.
     */
    private void innit(String sheetName,List<ExportWriterFormat> formats, Map<String,String> headerMap, boolean isExptType, String entityId) {
        /**
         * 压缩临时文件，避免磁盘或内存过大
         */
        this.wb = new SXSSFWorkbook(-1);
        wb.setCompressTempFiles(true);
        this.styles = new ExportSheetStyle(wb, entityId);
        if (headerMap != null) {
            this.headerMap = headerMap;
        }
        this.sheet = this.wb.createSheet(sheetName);
        // Each combo column stores its items in the same column index here as in the main sheet,
        // so its validation formula can point straight at that column.
        dropdownSheet = wb.createSheet("dropdown_items_sheet");
        // Items for different combo columns share rows 0, 1, 2 and so on but are written at
        // different times, so every row of this sheet must stay reachable.
        dropdownSheet.setRandomAccessWindowSize(-1);
        Map<Integer,String> propDisplayNames = new HashMap<>();
        // Each top-level format continues from the offset the previous one returned; the final
        // value stays in headerOffset and later sets the dimension in clear.
        for(ExportWriterFormat format : formats){
            headerOffset = writeHeader(this.wb,this.sheet,this.dropdownSheet,this.styles,format,propDisplayNames,headerOffset, isExptType);
        }
        // Only when styles has no maps yet are rows 0 and 2 handed to it; in the export layout the
        // two rows are passed in the opposite order.
        if(styles.getEntities() == null || styles.getFieldnames() == null){
            // 增加模板上实体名称和字段名行
            styles.reference(getRow(sheet, isExptType ? 2 : 0), getRow(sheet, isExptType ? 0 : 2));
         }
        // getSheetIndex returns -1 when the sheet is absent, hence the guard; the hidden sheet
        // still feeds the validation lists.
        int dropdownItemsSheetIndex = wb.getSheetIndex("dropdown_items_sheet");
        if (dropdownItemsSheetIndex >= 0) {
            wb.setSheetHidden(dropdownItemsSheetIndex, true);
        }
        // In the export layout only row 0, which holds the titles, remains; rows 1 and 2 were
        // created by writeHeader for comments and field names.
        if (isExptType) {
            this.sheet.removeRow(this.sheet.getRow(1)); // 删除注释行
            this.sheet.removeRow(this.sheet.getRow(2)); // 删除字段标识行
        }
    }

	/**
	 * Delegates with a null entity id for ExportSheetStyle.
	 */
	@Deprecated
	public ListDataExporter(String sheetName,List<ExportWriterFormat> formats, boolean isExptType) {
		this(sheetName, formats, isExptType, null);
	}
	
    public ExportSheetStyle getStyles() {
        return this.styles;
    }

    /**
     * Delegates to styles with the decimal settings in dataMap, the same call writeData makes for
     * numeric decimal cells.
     */
    public CellStyle getDecimalStyle(Map<String, Object> dataMap) {
        return this.styles.getDecimalStyle(wb, dataMap);
    }
    
    /**
     * Returns the main-sheet row and creates it if absent; the index check comes first, so an
     * oversized export fails with a localized message asking for narrower filters.
     */
    public SXSSFRow getRow(int rowIndex) {
    	if (rowIndex >= MAX_ROW_SIZE) {
    		throw new KDBizException(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数1048576行，请合理设置过滤条件，分批导出。", "ListDataExporter_14", BOS_EXPORT, new Object[0]));
    	}
        SXSSFRow row = this.sheet.getRow(rowIndex);
        if (row == null) {
            row = this.sheet.createRow(rowIndex);
        }
        return row;
    }
    
    public SXSSFCell createCell(SXSSFRow row,int column,CellStyle style){
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }
    
    /**
     * Builds one suffix per Lang constant, each a dot followed by the constant's name, in enum
     * order.
     */
    private List<String> getLangEndFix(){
        List<String> langs = new ArrayList<>(10);
        for(Lang lang : Lang.values())
            langs.add("." + lang.name());
        return langs;
    }

    /**
     * Writes the header cells for one format, starting at column format.col + preOffset, then
     * recurses into its child formats and returns the running column offset. Row 0 gets the entity
     * caption "displayName # name", row 1 the comments, row 2 the field names (template layout
     * only) and the title row the captions. Each field takes one column unless its input type
     * sends it to splitColumn, which may use several.
     */
    private  int writeHeader(SXSSFWorkbook wb,SXSSFSheet sheet,SXSSFSheet dropdownSheet,ExportSheetStyle styles,ExportWriterFormat format,Map<Integer,String> propDisplayNames,int preOffset, boolean isExptType) {
        SXSSFRow entityRow = getRow(sheet, 0);
        SXSSFRow commentRow = getRow(sheet, 1);
        SXSSFRow nameRow = getRow(sheet, 2);
        // Because the title row is row 0 in the export layout, titles share that row with the
        // entity captions there.
        int titleRowIndex = isExptType? 0:3;
        SXSSFRow titleRow = getRow(sheet, titleRowIndex);
        // Hiding rows 0 to 2 keeps the machine-readable rows in the file while only the titles
        // show.
        if(format.getHideFieldRow()){
            entityRow.setHidden(Boolean.TRUE);
            commentRow.setHidden(Boolean.TRUE);
            nameRow.setHidden(Boolean.TRUE);
        }
        // A display name starting with "*" gives the entity caption the highlight style.
        CellStyle cellStyle = format.displayName!=null && format.displayName.startsWith("*") ? styles.getTextHighLightStyle() : styles.getTitleStyle();
        createCell(wb,entityRow, format.col+preOffset, cellStyle).setCellValue(format.displayName+" # "+format.name);
        int offset = preOffset;
        for(int i = 0 ; i < format.fields.size() ; i++) {            
            String fieldName = format.fields.get(i);
            Map<String, Object> property = format.properties.get(fieldName);
            boolean mustInput = false;
            Object inputType = null;
            int defaultColWidth = 0;

            if (property != null) {
            	// Only a Boolean TRUE marks the field mandatory; a missing or non-Boolean value
            	// leaves it optional.
            	mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                inputType = property.get("InputType");
                // Id-like fields appear in the field-name row as, for example, "org_id"; writeData
                // turns the "_id" suffix back into ".id" when reading.
                if ("id".equals(inputType) || "pid".equals(inputType)) {
                    fieldName = fieldName.replace('.', '_');
                } else if (inputType instanceof JSONArray) {
                    // Combo items arrive as "caption # value"; only the caption before the first "
                    // # " goes into the list.
                    List<String> items = new ArrayList<>();
                    ((JSONArray) inputType).forEach(obj -> items.add(obj.toString().split(" # ", -1)[0]));
                    // MulComboProp columns get no list, since an Excel list validation accepts a
                    // single item per cell.
                    if (!items.isEmpty() && !"MulComboProp".equals(property.get("PropType"))) {
                        int currCol = format.col + offset;
                        for (int j = 0; j < items.size(); j++) {
                            // Item j goes to row j of the dropdown sheet; for example, three items
                            // in column 2 fill C1 to C3, the range createDropdownList references.
                            getRow(dropdownSheet, j).createCell(currCol).setCellValue(items.get(j));
                        }
                        createDropdownList(sheet, currCol, items, isExptType);
                    }
                } else if ("date".equals(inputType)) {
                    // With defColWidth 60, calcColumnWidth's default term is 256 * 60 / 8 * 2 =
                    // 3840, compared against the caption-based width.
                    defaultColWidth = 60;
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDateStyle());
                } else if ("datetime".equals(inputType)) {
                    defaultColWidth = 80;
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDatetimeStyle());
                } else if ("decimal".equals(inputType)) {
                    // The property's DecimalFormat map decides the column's default number style.
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
                } else if ("basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType) ||
                        "largetext".equals(inputType) || "refbilldata".equals(inputType) || "geoPointField".equals(inputType)) {
                	// Split fields write their own titles, names, comments and widths and return
                	// the advanced offset, so the shared steps below are skipped for them.
                	offset = splitColumn(wb,sheet,nameRow,titleRow,commentRow,styles,format,property,fieldName,offset,titleRowIndex,propDisplayNames,mustInput,isExptType,defaultColWidth);
                	continue;
                } else {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTitleStyle());
                }
                // A non-string propName becomes "", which writeComment then uses as the column
                // identifier.
                String propName = property.get("propName") instanceof String ? (String) property.get("propName") : "";
                writeComment(wb, commentRow, format, styles, property, propName, null, offset);
            }
            
            // A field with no property metadata keeps an empty caption but still occupies one
            // column.
            String caption = "";
            if (property != null) {
                String displayName = (String) property.get("DisplayName");
                // With name-and-mark exchange enabled, the resolved entity description replaces
                // the display name; a headerMap entry then overrides both.
                if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(property.get("EntityDescription"))) {
                    String description = (String) property.get("EntityDescription");
                    displayName = ExportWriter.getRealDescByInputType(description, property, null, fieldName);
                }
                if(headerMap.containsKey(fieldName)){
                	displayName = headerMap.get(fieldName);
                }
                // For example, a mandatory field named "Name" is captioned "*Name".
                caption = (mustInput ? "*" : "") + displayName;
            }
            // The field-name row is written only in the template layout; in the export layout
            // innit removes row 2.
            if (!isExptType) {
            	createCell(wb,nameRow, format.col + offset, styles.getTitleStyle()).setCellValue(fieldName);
            }			
            SXSSFCell cell = createCell(wb,titleRow, format.col + offset, mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle(DEFAULT));
			cell.setCellValue(caption);
			// Column 0's width is set by buildTips, so it is skipped here.
			if (format.col + offset != 0 && property != null) {
				Object colWidth = property.get("ColWidth");
				// ColWidth counts only when it is an Integer; anything else means no designated
				// width.
				int designatedColWidth = colWidth instanceof Integer ? (int) colWidth : 0;
				sheet.setColumnWidth(format.col + offset,
						calcColumnWidth(caption, defaultColWidth, designatedColWidth));
			}
			// bindCellTip returns at once for a blank InputDesc, so only non-blank descriptions
			// become comments.
			if (property != null && property.containsKey("InputDesc")) {
				String tip = (String) property.getOrDefault("InputDesc", "");
				bindCellTip(sheet, cell, format.col + offset, titleRowIndex, tip);
			}
            offset++;
        }
        // Each child format starts again from preOffset, and its returned offset is added to this
        // format's offset.
        for(ExportWriterFormat wr : format.next){
            offset+=writeHeader(wb, sheet, dropdownSheet, styles, wr,propDisplayNames,preOffset, isExptType);
        }
        return offset;
    }

	/**
	 * Expands one field into the split columns listed under fieldName in format.flexColumn, taking
	 * display names and descriptions from the parallel flexColumnDisplay and flexColumnDesc lists.
	 * Only the first split column carries the "*" of a mandatory field. Returns the offset
	 * advanced by the number of split columns, or unchanged when none are listed.
	 */
	private int splitColumn(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow nameRow, SXSSFRow titleRow,
			SXSSFRow commentRow, ExportSheetStyle styles, ExportWriterFormat format, Map<String, Object> property,
			String fieldName, int offset, int titleRowIndex, Map<Integer, String> propDisplayNames, boolean mustInput,
			boolean isExptType, int defaultColWidth) {
		List<String> splitCols = format.flexColumn.get(fieldName);
		List<String> splitColDisplayNames = format.flexColumnDisplay.get(fieldName);
		List<String> splitColDesc = format.flexColumnDesc.get(fieldName);
		// getPropList derives the per-column property list that writeComment uses to resolve each
		// column's description.
		List<String> propList = ExportWriter.getPropList(splitCols);
		if (splitCols != null) {
			for (int j = 0; j < splitCols.size(); j++) {
				String displayName = ExportWriter.dealDisplayName(j, format.getExchangeNameAndMark(), property,
						splitCols, splitColDisplayNames);
				int colIndex = format.col + offset;
				String colsName = splitCols.get(j);
				if(headerMap.containsKey(colsName)){
					displayName = headerMap.get(colsName);
				}
				// Display names are recorded by absolute column index.
				propDisplayNames.put(colIndex,displayName);
				String caption = (j == 0 && mustInput ? "*" : "") + displayName;
				sheet.setDefaultColumnStyle(colIndex, styles.getTitleStyle());
				if (!isExptType) {
					createCell(wb,nameRow, format.col + offset, styles.getNameStyle()).setCellValue(colsName);
				}
				SXSSFCell cell = createCell(wb,titleRow, colIndex,j==0 && mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle(DEFAULT));
				cell.setCellValue(caption);
				// The description list may be shorter than the column list; columns past its end
				// get no tip, but the list itself must exist whenever splitCols does.
				if (j <splitColDesc.size()) {
					bindCellTip(sheet, cell, format.col + offset, titleRowIndex, splitColDesc.get(j));
				}
				Object colWidth = property.get("ColWidth");
				int designatedColWidth = colWidth instanceof Integer ? (int) colWidth : 0;
				sheet.setColumnWidth(format.col + offset,
						calcColumnWidth(caption, defaultColWidth, designatedColWidth));
				// Each split column passes its own name, so the description written to the comment
				// row can differ per column.
				writeComment(wb, commentRow, format, styles, property, colsName, propList, offset);
				offset++;
			}
		}
		return offset;

	}

    /**
     * Adds list validation to one main-sheet column, reading the choices from the same column of
     * the hidden dropdown sheet. getColumnLabel is 1-based, hence currCol + 1: column index 2 with
     * three items gives "dropdown_items_sheet!$C$1:$C$3". Validated rows run from the first data
     * row (1 in the export layout, 4 in the template layout) to row index 10000.
     */
    private static void createDropdownList(SXSSFSheet sheet, int currCol, List<String> items, boolean isExptType) {
        String currColLabel = ListDataExporter.getColumnLabel(currCol + 1);
        String strFormula = String.format("dropdown_items_sheet!$%s$%d:$%s$%d", currColLabel, 1, currColLabel, items.size());
        DataValidationHelper helper = sheet.getDataValidationHelper();
        CellRangeAddressList addressList = new CellRangeAddressList(isExptType ? 1 : 4, 10000, currCol, currCol);
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            // 输入无效错误时是否弹出提示窗口
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * Attaches tip as a cell comment and does nothing for a blank tip. The anchor runs from
     * (colSeq, rowSeq) to (colSeq + 2, rowSeq + 3), so the comment box spans two columns and three
     * rows.
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        if (StringUtils.isBlank(tip)) {
            return;
        }
        // 绑定批注以显示tip
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) colSeq, rowSeq,
                (short) colSeq + 2, rowSeq + 3));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
    }

    /**
     * Writes a column's description into the comment row. Absolute column 0 instead gets the whole
     * instruction block from buildTips, which ends with that column's description. columnNumber
     * and propList let getRealDescByInputType resolve the description for one particular, possibly
     * split, column.
     */
    private static void writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, ExportWriterFormat format,
            ExportSheetStyle styles, Map<String, Object> property, String columnNumber, List<String> propList,
            int offset) {
        String entityDesc = (String) property.get("EntityDescription");
        if(StringUtils.isNotBlank(entityDesc)){
            entityDesc = ExportWriter.getRealDescByInputType(entityDesc, property, propList, columnNumber);
        }
        // When names and marks are exchanged, a non-blank description is replaced by the alias:
        // splitColumnName, or else DisplayName.
        if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(entityDesc)) {
            // 存在别名时，作为描述
            entityDesc = StringUtils.isNotBlank(property.get("splitColumnName")) ? (String) property.get("splitColumnName") : (String) property.get("DisplayName"); // 获取别名
        }
        if (format.col + offset == 0) {
			// 第一列放置导入提示及描述信息
			StringBuilder tips = buildTips(format, commentRow, entityDesc, property);
			CellStyle textHighLightStyle = styles.getTextHighLightStyle();
			// The style object is adjusted in place before use so the multi-line tips wrap and
			// start at the top of the cell.
			textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
			textHighLightStyle.setWrapText(true);
			createCell(wb,commentRow, 0, textHighLightStyle).setCellValue(tips.toString());
        } else if(StringUtils.isNotBlank(entityDesc))
            createCell(wb,commentRow, format.col + offset, styles.getTextStyle()).setCellValue(entityDesc);
    }

    /**
     * Assembles the fixed instruction lines, markers for the format options that are enabled, and
     * then a separator and the column description when one exists. It also sizes column 0: a
     * designated ColWidth of n gives n * 32, otherwise 11500.
     */
    private static StringBuilder buildTips(ExportWriterFormat format, SXSSFRow commentRow, String entityDesc,
            Map<String, Object> property) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        tips.add(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求。", "ListDataExporter_1", BOS_EXPORT, new Object[0]));
        tips.add(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段。", "ListDataExporter_2", BOS_EXPORT, new Object[0]));
        tips.add(ResManager.loadKDString("3、如需更新已有数据，请先按导入模板导出该数据，修改后再次导入。", "ListDataExporter_11", BOS_EXPORT, new Object[0]));
        tips.add(ResManager.loadKDString("4、如需同时更新单据体数据，基于系统自动根据单据体内码匹配更新整行单据体，请先开启导入模板中单据体“内码”的“是否导入”属性，并按导入模板导出需更新的数据。", "ListDataExporter_12", BOS_EXPORT, new Object[0]));
        if (format.getEnableSetNull())
            tips.add(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）", "ListDataExporter_9", BOS_EXPORT, new Object[0]));
        if (format.getSplitSubEntries())
            tips.add("#SplitSubEntries");
        if (format.getForUpdateMultiLangFields())
            tips.add("#ForUpdateMultiLangFields");
        if (StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
        }
        int tipLineCount = addTips(strb, tips);
        // The height is first set to one default row height per tip entry; the later call with -1
        // returns the row to the sheet's default height in POI.
        commentRow.setHeightInPoints(tipLineCount * commentRow.getSheet().getDefaultRowHeightInPoints());
        Object colWidth = property.get("ColWidth");
        int designatedColWidth = colWidth instanceof Integer ? (int) colWidth : 0;
        commentRow.getSheet().setColumnWidth(0, designatedColWidth > 0 ? designatedColWidth * 32 : 11500);
        commentRow.setHeightInPoints(-1);
        return strb;
    }

    /**
     * Joins the tips with CRLF, drops the trailing separator and returns the entry count; for
     * example, tips "a" and "b" give "a\r\nb" and 2. An empty list would make the delete start at
     * -2, and buildTips always passes at least four entries.
     */
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }
    
    /**
     * 将从1开始的列号转换为Excel列标（A、B、...、Z、AA...）
     */
    static public String getColumnLabel(int columnNo)
    {
        // Worked cases: 28 gives i = 2 and 'B', then n = (28 - 2) / 26 - 1 = 0 gives 'A', then n =
        // -1 stops, and the reversed result is "AB". 26 appends 'Z' with i = 26 and stops, giving
        // "Z". 52 appends 'Z', then n = 0 adds 'A', giving "AZ".
        StringBuilder sb = new StringBuilder(5);
        int i = columnNo % 26, n = columnNo;
        if (i == 0){
            sb.append('Z');
            i = 26;
        }else
            sb.append(sources[i - 1]);
        while ((n = (n - i) / 26 - 1) > -1) {
            i = n % 26;
            sb.append(sources[i]);
        }
        return sb.reverse().toString();
    }
    /**
     * 根据标题、默认列宽或指定列宽计算列宽，最大不超过200个字符宽度
     */
    private static int calcColumnWidth(String caption, int defColWidth, int designatedColWidth) {
        // A designated width w becomes w * 32 in POI's 1/256-character units, with no upper cap.
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        // 有可能抛异常
        int colWidth = 0;
        try {
            // The width is the larger of the default-width term and the caption's GBK byte length
            // plus 12 characters, so CJK characters count double. For example, "*Name" (5 bytes)
            // with defColWidth 60 gives max(3840, 256 * 17 = 4352) = 4352.
            colWidth = Math.max(256 * defColWidth / 8 * 2, 256 * (caption.getBytes("GBK").length + 12));
        } catch (UnsupportedEncodingException e) {
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        // The width is capped at 200 characters, which is 51200 units.
        return Math.min(colWidth, 256 * 200);
    }

    /**
     * 写入数据
     * 返回写入所占的行数，有展开形式的情况下，虚行中的数据也需要填充
     * @param data
     * @param rowIndex
     * @param format
     * @param attachment 如果不导出附件信息，可以指定空
     * @throws Exception
     */
    public int writeData(JSONObject data, int rowIndex, ExportWriterFormat format, boolean existAttachments,String attachment, boolean fillParent) throws Exception {
        Map<Integer,String> entities = styles.getEntities();
        Map<Integer,String> fieldnames = styles.getFieldnames();
        SXSSFRow row = getRow(sheet,rowIndex);
        int flexRowCount = 0;
        // last is the end of this entity's block: the first column after format.col that has an
        // entity caption, or else one past the final field-name column.
        int last = getLastCellNum(this.sheet, entities, format.col + 1, getLastFieldNameCellNum(fieldnames));
        int startCol = format.col;
        // The loop stops at the block end or at the first column that has no field name.
        while (startCol < last && !format.properties.isEmpty() && fieldnames.get(startCol) != null) {
            String fullName = fieldnames.get(startCol),fullFieldName = fullName,fieldName = fullName;
			// For example, "org.number" becomes "org", a language-suffixed "name.<lang>" becomes
			// "name", and "creator_id" becomes "creator.id", the form format.properties uses.
			if (StringUtils.isNotBlank(fullName)) {
				// 去掉多语言、基础资料等内部固定的.分隔
				fieldName = fullFieldName.split("\\.")[0];
				// 将_id后缀还原为.id形式
				if (fieldName.endsWith("_id")) {
					fieldName = fieldName.substring(0, fieldName.length() - 3) + ".id";
				}
			}
            // The normalized name must exist in format.properties, because the next lines read the
            // returned map without a null check.
            Map<String, Object> property = format.properties.get(fieldName);
            Object dataKeyObj = property.get("DataKey");
            Object inputType = property.get("InputType");
            // Id columns always read the record's own id, whatever the column's name.
            Object dataObj = "id".equals(inputType) ? data.get("id") : data.get(fieldName);
          //表示如果是id 就去本体数据的id，如果不是另一种情况，去实际的表头
            String val = "";
            if(dataObj != null){

                  // The first matching branch wins: Boolean, then BigDecimal, then any value whose
                  // DataKey is blank, and only after those a Map or a non-empty List. Booleans
                  // become localized yes/no text, and toPlainString avoids exponents, so 1E+3 is
                  // written as "1000".
                  if (dataObj instanceof Boolean) {
                      val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", "ListDataExporter_4", BOS_EXPORT, new Object[0]) : 
                          ResManager.loadKDString("否", "ListDataExporter_5", BOS_EXPORT, new Object[0]);
                  } else if (dataObj instanceof BigDecimal) {
                      val = ((BigDecimal) dataObj).toPlainString();
                  } else if (StringUtils.isBlank(dataKeyObj)) {
                      val = dataObj.toString();
                      if (inputType instanceof JSONArray) {
                          JSONArray inputArrType = (JSONArray) inputType;
                          List<String> valDesc = new ArrayList<>();
                          // Combo values are matched against the part after " # ": a single combo
                          // takes the first match, while a multi combo collects every item whose
                          // value appears in the comma-separated data. For example, items "Red #
                          // 1" and "Blue # 2" with data "1,2" give "Red,Blue"; unmatched data
                          // stays as raw text.
                          List<String> valSplit = Arrays.asList(val.split(","));
                          String propType = (String) property.get("PropType");
                          boolean isMulCombo = "MulComboProp".equals(propType);
                          for (int i = 0; i < inputArrType.size(); i++) {
                              String[] item = inputArrType.getString(i).split(" # ", -1);
                              if (item.length > 1 && (isMulCombo ? valSplit.contains(item[1]) : item[1].equals(val))) {
                                  valDesc.add(item[0]);
                                  if (!isMulCombo) {
                                      break;
                                  }
                              }
                          }
                          if (!valDesc.isEmpty()) {
                              val = String.join(",", valDesc);
                          }
                      }
                  } else if (dataObj instanceof Map) {
                      // DataKey names the inner key; without it the part of the column name after
                      // the first dot is used, so "org.number" reads "number".
                      String dataKey = "";
                      if (dataKeyObj instanceof String) {
                          dataKey = (String) dataKeyObj;
                      } else if (fullFieldName.indexOf('.') > 0) {
                          dataKey = fullFieldName.substring(fullFieldName.indexOf('.') + 1);
                      }
                      // A dotted key walks nested maps, so "a.b" reads value.a.b; the walk stops
                      // at the first non-map value, and a null result leaves val null.
                      if (dataKey.indexOf('.') >= 0) {
                          String[] dkeys = dataKey.split("\\.");
                          Object tempVal = ((Map) dataObj).get(dkeys[0]);
                          int i = 1;
                          for (; i < dkeys.length && tempVal instanceof Map; i++) {
                              tempVal = ((Map) tempVal).get(dkeys[i]);
                          }
                          val = tempVal == null ? null : tempVal.toString();
                      } else{
                          Object dataVal = ((Map) dataObj).get(dataKey);
                          /**
                           * 辅助属性按名称、编码、名称子属性依次展开写入
                           */
                          if ("flex".equals(inputType)) {
                              // A flex value expands from the current column into groups: key,
                              // number, name. A non-map value writes its key, skips one column,
                              // then writes its text. The columns written are not counted.
                              // The block is treated as a fixed 24 columns.
                              HashMap<String, Object> flexData = (HashMap<String, Object>) dataObj;
                              int flexStartCol = startCol;
                              for (Map.Entry<String, Object> entry : flexData.entrySet()) {
                                  createCell(wb,row, flexStartCol, styles.getTextStyle()).setCellValue(entry.getKey());
                                  flexStartCol++;
                                  
                                  Object flexValue = entry.getValue();
                                  
                                  // Map values are the basedata entries built by handleFlexField,
                                  // carrying name and number; other values are its raw text
                                  // entries.
                                  if (flexValue instanceof Map) {
                                      @SuppressWarnings("rawtypes")
                                      Map flexMap = (Map) flexValue;
                                      createCell(wb,row, flexStartCol, styles.getTextStyle()).setCellValue(flexMap.get(NUMBER) == null ? "" : flexMap.get(NUMBER).toString());
                                      flexStartCol++;
                                      createCell(wb,row, flexStartCol, styles.getTextStyle()).setCellValue(flexMap.get("name") == null ? "" : flexMap.get("name").toString());
                                      flexStartCol++;
                                  } else {
                                      flexStartCol++;

                                      createCell(wb,row, flexStartCol, styles.getTextStyle()).setCellValue(flexValue == null ? "" : flexValue.toString());
                                      flexStartCol++;

                                  }

                                  
                              }
                              startCol = startCol + 24;
                              continue;
                          }else if ("multilang".equals(inputType)) {
							// For multilingual columns the suffix after the dot is the language
							// key, so "name.<lang>" reads the entry under <lang>.
							dataVal = ((Map<String, Object>) dataObj).get(fullName.split("\\.")[1]);// 获取多语文本
                          }
                          val = dataVal == null ? "" : (dataVal + "");
                      }

                  } else if (dataObj instanceof List && dataObj != null && !((List<?>) dataObj).isEmpty()) {
                      String dataKey = "";
                      if (dataKeyObj instanceof String) {
                          dataKey = (String) dataKeyObj;
                      } else if (dataKeyObj instanceof JSONArray && ((JSONArray) dataKeyObj).size() > 1) {
                          // With a DataKey array of two or more keys, ".name" columns use the
                          // second key and all other columns use the first.
                          dataKey = fullName.endsWith(".name") ? ((JSONArray) dataKeyObj).getString(1)
                                  : ((JSONArray) dataKeyObj).getString(0);
                      }
                      List<?> listData = (List<?>) dataObj;
                      String[] subKeys = dataKey.split("\\.");
                      // Each item is appended as ",x" and the leading comma is trimmed; map items
                      // are read through get with the split key. For example,
                      // [{number:"A"},{number:"B"}] with key "number" gives "A,B".
                      val = listData.stream().reduce(new StringBuilder(val),
                              (sb, item) -> item instanceof Map ? sb.append(',').append(get((Map) item, subKeys))
                                      : sb.append(',').append(item),
                              StringBuilder::append).toString();
                      if (val.startsWith(",")) {
                          val = val.substring(1);
                      }
                  }
            }
            // Typed columns write dataObj directly and ignore val: time expects Integer seconds,
            // while date and datetime expect strings already formatted by handleData.
            if("time".equals(inputType)){
                createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(formatTimeStr((Integer) dataObj));
            }else if("date".equals(inputType)){
                createCell(wb, row, startCol, styles.getDateStyle()).setCellValue((String) dataObj);
            }else if("datetime".equals(inputType)){
                createCell(wb, row, startCol, styles.getDatetimeStyle()).setCellValue((String) dataObj);
            }else if("decimal".equals(inputType)){
                // Decimal wrappers are converted to JSON and their "result" (0 when missing) is
                // written as a number with the wrapper's precision style. Above 15 significant
                // digits a Map wrapper is written as the decimal's text instead, so no digits are
                // lost to double.
                if (dataObj instanceof NumberPrecision || dataObj instanceof Map) {
                    JSONObject dataMap = (JSONObject) JSONObject.toJSON(dataObj);
                    BigDecimal decimal = new BigDecimal(dataMap.getOrDefault("result", 0).toString());
                    if (!isDecimalTooBig(decimal.toString())) {
                        createCell(wb, row, startCol, styles.getDecimalStyle(wb, dataMap)).setCellValue(decimal.doubleValue());
                        dataObj = null;
                    } else if (dataObj instanceof Map) {
                        dataObj = decimal;
                    }
                }
                if (dataObj != null) {
                    createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(dataObj.toString());
                }
            }else{
            	// Text at or over the limit is replaced by a localized notice that quotes 32767.
            	if (val!=null && val.length()>=MAX_CELLCONTENT_LENGTH) {
            		val= String.format(ResManager.loadKDString("数据长度超过单元格支持的最大长度%s。","ListDataExporter_6",BOS_EXPORT,new Object[0]), MAX_CELLCONTENT_LENGTH);
            	}
                createCell(wb,row, startCol, styles.getTextStyle()).setCellValue(val);
            }
            startCol++;
        }
        //附件数据
        if(existAttachments && StringUtils.isNotBlank(attachment)){
            // The attachment cell goes after the field columns; its localized text contains the
            // record id and also serves as the hyperlink's relative file address.
            SXSSFCell cell = createCell(wb,row, getLastFieldNameCellNum(fieldnames) + 1, styles.getTextStyle());
            String zip_attach_url = String.format(ResManager.loadKDString("附件-%s", "ListDataExporter_7", BOS_EXPORT, new Object[0]), data.getString("id"));
            cell.setCellValue(zip_attach_url);
            XSSFHyperlink link = (XSSFHyperlink) wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
            link.setAddress(zip_attach_url);
            cell.setHyperlink(link);
            bindCellTip(sheet, cell, getLastFieldNameCellNum(fieldnames) + 1, rowIndex, ResManager.loadKDString("预览时请将附件压缩包解压为当前目录下的同名文件夹。", "ListDataExporter_8", BOS_EXPORT, new Object[0]));
            cell.setCellStyle(styles.getHlinkStyle());
        }
        // Child formats are written side by side from the same start row. Each child record takes
        // at least one row, and the tallest entity sets rowCount: an entry with three rows beside
        // one with two gives 3.
        int maxOffset = 0;
        for(ExportWriterFormat wr : format.next){
            String entityName = entities.get(wr.col);
            if (entityName != null) {
                // Entity captions have the form "display # key"; the key after " # " names the
                // child array in the record.
                entityName = entityName.split(" # ")[1];
            }
            if (!data.containsKey(entityName))
                continue;
            JSONArray subData = data.getJSONArray(entityName);
            int offset = 0;
            for (int i = 0; i < subData.size(); i++) {
                int subOffset = writeData(subData.getJSONObject(i), rowIndex + offset, wr, false,null, fillParent);
                offset += ( subOffset == 0) ? 1 : subOffset;
            }
            if (maxOffset < offset)
                maxOffset = offset;
        }
        int rowCount = Math.max(flexRowCount, maxOffset);
        // 将父级数据填充到展开的子行
        if (fillParent && rowCount > 1) {
            for (int f = 1; f < rowCount; f++) {
                SXSSFRow fillRow = getRow(sheet, rowIndex + f);
                for (int t = format.col; t < last; t++) {
                    copyCell(fillRow, t, row.getCell(t));
                }
            }
        }
        return rowCount;
    }

    /**
     * 写入超链接信息
     * 
     * @param rowIndex
     * @param col
     * @param linkText
     */
    public void writeAttachLink(int rowIndex,int col,String linkText) {
        SXSSFRow row = getRow(sheet, rowIndex);
        SXSSFCell cell = createCell(this.wb, row, col, styles.getTextStyle());
        cell.setCellValue(linkText);
        XSSFHyperlink link = (XSSFHyperlink) this.wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
        link.setAddress(linkText);
        cell.setHyperlink(link);
        bindCellTip(sheet, cell, col, rowIndex, ResManager.loadKDString("预览时请将附件压缩包解压为当前目录下的同名文件夹。", "ListDataExporter_8", BOS_EXPORT, new Object[0]));
        cell.setCellStyle(styles.getHlinkStyle());
    }
    
    /**
     * Returns one past the key of the map's last entry, read through a reflected "tail" field as
     * LinkedHashMap declares it. The map's class must declare that field, and its last entry must
     * hold the highest column; a last key of 9 gives 10.
     */
    private Integer getLastFieldNameCellNum(Map<Integer, String> fieldnames) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Field tail = fieldnames.getClass().getDeclaredField("tail");
        ReflectionUtils.makeAccessible(tail);
        return (Integer) ((Map.Entry) tail.get(fieldnames)).getKey() + 1;
    }

    /**
     * Shared by every copyCell call of this exporter to format date cells.
     */
    private SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 复制单元格的样式和值，日期数值按文本格式复制
     * @param fillRow
     * @param col
     * @param oldCell
     */
    public void copyCell(SXSSFRow fillRow, int col, SXSSFCell oldCell) {
        if (oldCell == null)
            return;
        Cell newCell = createCell(wb, fillRow, col, oldCell.getCellStyle());
        if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.STRING)) {
            newCell.setCellValue(oldCell.getStringCellValue());
        } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.NUMERIC)) {
            if (DateUtil.isCellDateFormatted(oldCell)) {
                Date dt = DateUtil.getJavaDate(oldCell.getNumericCellValue());
                newCell.setCellValue(sFormat.format(dt));
            } else {
                newCell.setCellValue(oldCell.getNumericCellValue());
            }
        } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.BOOLEAN)) {
            newCell.setCellValue(oldCell.getBooleanCellValue());
        } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.FORMULA)) {
            newCell.setCellValue(oldCell.getCellFormula());
        }
    }
    
    /**
     * Turns seconds into HH:mm:ss, so 3725 gives "01:02:05"; hours wrap at 24, so 90000 gives
     * "01:00:00". Null or negative input returns null, which the caller writes as a blank cell.
     */
    private static String formatTimeStr(Integer timeObj){
        if (timeObj == null || timeObj < 0) {
            return null;
        }
        int time = timeObj;
        int second = time % 60;
        time = time / 60;
        int minute = time % 60;
        time = time / 60;
        int hour = time % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }


    /**
     * Follows all keys but the last through nested maps, then reads the last one, so keys {"org",
     * "name"} read map.org.name. A null intermediate map gives null.
     */
    private static Object get(Map<String, Object> map, String[] keys) {
        Map<String, Object> tempMap = map;
        int i = 0;
        for (; i < keys.length - 1 && tempMap instanceof Map; i++) {
            tempMap = (Map<String, Object>) tempMap.get(keys[i]);
        }
        return tempMap != null ? tempMap.get(keys[keys.length - 1]) : null;
    }

    /**
     * Scans from col toward last for the next column with a non-blank entity caption and returns
     * it, or last when there is none. With captions at 0 and 5, col 1 and last 9, it returns 5.
     */
    private static int getLastCellNum(SXSSFSheet sheet, Map<Integer, String> entityRow, int col, int last) {
        while (col < last) {
            String nextEntityName = entityRow.get(col);
            if (StringUtils.isNotBlank(nextEntityName)) {
                return col;
            }
            col++;
        }
        return last;
    }
    
    /**
     * 把导出的数据处理成满足显示要求的格式
     * 
     * @param jsonObject
     * @param entityType
     * @param mainOrg
     */
	public void handleData(JSONObject jsonObject, DynamicObjectType entityType, DynamicObject mainOrg) {
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof DateTimeProp) {
				Object obj = jsonObject.get(prop.getName());
				if (StringUtils.isNotBlank(obj)) {
					// 日期字段转化日期格式
					try {
						// The text is parsed in the system time zone; DateProp then formats with
						// its date format, and other DateTimeProp values use mainOrg's time zone
						// (id 0 when mainOrg is null). A parse failure is logged and the value is
						// left unchanged.
						Date datetime = InteTimeZone.getSysTimeZone().parse((String) obj);
						if (prop instanceof DateProp) {
							obj = ((DateProp) prop).getDateFormat().format(datetime);
						} else {
							// The cast expects mainOrg's primary key to be a Long.
							InteTimeZone zone = ((DateTimeProp) prop).getTimeZone(mainOrg != null ? (long) mainOrg.getPkValue() : 0);
							obj = zone.format(datetime);
						}
						jsonObject.put(prop.getName(), obj);
					} catch (ParseException e) {
						log.error(e);
					}
				}
			} else if (prop instanceof AdminDivisionProp) {
				Object obj = jsonObject.get(prop.getName());
				if (StringUtils.isNotBlank(obj)) {
					// For example, a full name "A_B_C" is stored as "A/B/C"; when no full name is
					// found, null is stored.
					Object fullname = ORMUtil.getAdminDivisionFullName(obj.toString());
					jsonObject.put(prop.getName(),
							StringUtils.isNotBlank(fullname) ? fullname.toString().replace('_', '/') : null);
				}
			} else if (prop instanceof FlexProp) {
				handleFlexField(jsonObject, entityType, mainOrg, (FlexProp) prop);
			} else if (prop instanceof BasedataProp) {
				handleBaseDataField(jsonObject, entityType, mainOrg, (BasedataProp) prop);
			} else if (prop instanceof EntryProp) {
				// The entry array must be present; each row is processed with the entry's item
				// type and the same mainOrg.
				JSONArray coll = jsonObject.getJSONArray(prop.getName());
				for (int i = 0; i < coll.size(); i++) {
					JSONObject entryDataEntity = coll.getJSONObject(i);
					handleData(entryDataEntity, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), mainOrg);
				}
			}
		}
	}

    /**
     * For basedata that references master data (master id type 2), copies the master object's name
     * and number into the basedata value under the basedata type's own keys, which default to
     * "name" and "number". Then each multilingual sub-value is replaced by the text for the
     * request's current language.
     */
    private void handleBaseDataField(JSONObject jsonObject, DynamicObjectType entityType, DynamicObject mainOrg, BasedataProp bdProp) {
        BasedataEntityType bdType = (BasedataEntityType) bdProp.getComplexType();
        if (bdType == null) {
            return;
        }
        if (bdType.getMasteridType() == 2) {
            // 基础资料引用了主数据资料
            MasterBasedataProp masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
            if (masterIdProp == null || masterIdProp.getComplexType() == null) {
                return;
            }
            BasedataEntityType refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
            
            // Any missing piece (type, property, value or master object) returns at once, which
            // also skips the multilingual step below.
            Map<String, Object> bdObj = (Map<String, Object>) jsonObject.get(bdProp.getName());
            if (bdObj == null || !bdObj.containsKey(masterIdProp.getName())) {
                return;
            }
            Map<String, Object> refMasterObj = (Map<String, Object>) bdObj.get(masterIdProp.getName());
            if (refMasterObj == null) {
                return;
            }
            // 用主数据对象上的名称及编码覆盖基础资料的名称及编码
            if (refMasterObj.containsKey(refMasterType.getNameProperty())) {
                String nameKey = StringUtils.isBlank(bdType.getNameProperty()) ? "name" : bdType.getNameProperty();
                bdObj.put(nameKey, refMasterObj.get(refMasterType.getNameProperty()));
            }
            if (refMasterObj.containsKey(refMasterType.getNumberProperty())) {
                String numberKey = StringUtils.isBlank(bdType.getNumberProperty()) ? "number" : bdType.getNumberProperty();
                bdObj.put(numberKey, refMasterObj.get(refMasterType.getNumberProperty()));
            }
        }

        /**
		 * 针对基础资料的多语言字段，需要处理成翻译文本
		 */
        DataEntityPropertyCollection propertys = bdProp.getDynamicComplexPropertyType().getProperties();
		if(jsonObject.containsKey(bdProp.getName()) && jsonObject.get(bdProp.getName()) != null && jsonObject.get(bdProp.getName()) instanceof Map) {
			Map<String,Object> bdObj = (Map<String,Object>)jsonObject.get(bdProp.getName());
			// Replacing the value of an existing key is not a structural change for HashMap or
			// LinkedHashMap, so the iteration is not interrupted.
			for(Map.Entry<String, Object> entry : bdObj.entrySet()) {
				IDataEntityProperty property = propertys.get(entry.getKey());
				if(property instanceof MuliLangTextProp) {
					Map map = (Map)entry.getValue();
					// Multilingual values are maps keyed by language; when the current language
					// has no entry, null is stored.
					String curLang = RequestContext.get().getLang().toString();
					//通过选取多语言文本值中的需要语言的文本信息
					bdObj.put(entry.getKey(), map.get(curLang));
				}
				if (property instanceof ComboProp) {
					
				}
			}
		}
    }

    /**
     * Replaces the flex field's stored value with a map from each flex dimension's display name to
     * either a {name, number} map for basedata dimensions or the raw value for text dimensions.
     * The flex type is read per record from the flex property, its base basedata property and the
     * base value; if either value is null the record is left unchanged.
     */
    private void handleFlexField(JSONObject jsonObject, DynamicObjectType entityType, DynamicObject mainOrg, FlexProp flexProp) {

        // The reader is created once, for the top-level entity reached by walking parent types,
        // and then reused.
        if (this.flexEntityTypeReader == null) {
        	String billEntityNumber = entityType.getName();
        	IDataEntityType parentType = entityType.getParent();
        	while(parentType != null){
        		billEntityNumber = parentType.getName();
        		parentType = parentType.getParent();
        	}
            flexEntityTypeReader = new FlexEntityTypeReader(billEntityNumber);
        }
        DynamicProperty refProp = entityType.getProperty(flexProp.getBasePropertyKey());
        JSONObject flexVal = jsonObject.getJSONObject(flexProp.getName());
        JSONObject refVal = jsonObject.getJSONObject(refProp.getName());
        if (flexVal != null && refVal != null) {
            // "value" holds a JSON string whose keys are the part after "__" in flex property
            // names.
            Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(flexVal.getString("value"), Map.class);
            BasedataProp baseProp = (BasedataProp) refProp;
            FlexEntityType flexEntityType = flexEntityTypeReader.read(flexProp, baseProp, refVal);
            Map<String, Object> flexValMap = new HashMap<>();
			for (IDataEntityProperty flexObjectProp : flexEntityType.getProperties()) {
				String name = flexObjectProp.getName();
				String[] nameSplit = name.split("__");
				if (nameSplit.length > 1) {
					try {
						Object baseValue = valueMap.get(nameSplit[1]);
						if (baseValue == null) {
							continue;
						}
						if (flexObjectProp instanceof BasedataProp) {
							// Integer ids are widened to Long so that equal ids hit the same cache
							// entry in loadFlexBasedataObj, since an Integer never equals a Long.
							if (baseValue instanceof Integer) {
								baseValue = ((Integer) baseValue).longValue();
							}
							DynamicObject basedata = loadFlexBasedataObj(flexProp, (BasedataProp) flexObjectProp, baseValue);
							String flexValKey = flexObjectProp.getDisplayName().toString();
							Map<String, Object> flexPropValMap = new HashMap<>();

							// The display props may list several comma-separated keys; their
							// non-blank values are joined with commas to form the name.
							String namePropKeys = ((BasedataProp) flexObjectProp).getDisplayProp();
							if (StringUtils.isNotBlank(namePropKeys)) {
								List<String> caption = new ArrayList<String>();
								for (String propKey : namePropKeys.split(",")) {
									Object propV = basedata.get(propKey);
									if (StringUtils.isNotBlank(propV)) {
										caption.add(propV.toString());
									}
								}
								flexPropValMap.put("name", String.join(",", caption));
							}
							String numPropKey = ((BasedataProp) flexObjectProp).getNumberProp();
							if (StringUtils.isNotBlank(numPropKey)) {
								flexPropValMap.put("number", basedata.get(numPropKey));
							}
							flexValMap.put(flexValKey, flexPropValMap);
						} else if (flexObjectProp instanceof TextProp) {
							String flexValKey = flexObjectProp.getDisplayName().toString();
							flexValMap.put(flexValKey, baseValue);
						}

					} catch (Exception e) {
						// A failure in one dimension is logged, and the remaining dimensions are
						// still processed.
						log.error(e);
					}
				}
			}
            jsonObject.put(flexProp.getName(), flexValMap);
        }
    }
    
    /**
     * Loads one basedata object through a sub-entity type limited to the number and display
     * properties. Both the type (per flex/basedata property pair) and each loaded object (per
     * entity and id) are cached, so a previously loaded id, including one that loaded as null, is
     * answered from the cache.
     */
    private DynamicObject loadFlexBasedataObj(FlexProp flexProp, BasedataProp bdProp, Object id) {
        String typeKey = flexProp.getName() + "_" + bdProp.getName();
        BasedataEntityType refBDType = flexRefBDTypes.get(typeKey);
        if (refBDType == null) {
            String namePropKeys = bdProp.getDisplayProp();
            Set<String> selectedFields = new HashSet<>();
            if (StringUtils.isNotBlank(bdProp.getNumberProp())) {
                selectedFields.add(bdProp.getNumberProp());
            }
            if (!StringUtils.isBlank(namePropKeys))
            {
                String [] propKeys = namePropKeys.split(",");
                for(String propKey:propKeys) {
                	if (StringUtils.isNotBlank(propKey)) {
                		selectedFields.add(propKey);
                	}
                }
            }
            refBDType = (BasedataEntityType) EntityMetadataCache.getSubDataEntityType(bdProp.getBaseEntityId(), selectedFields);
            flexRefBDTypes.put(typeKey, refBDType);
        }

        String subExtName = StringUtils.isBlank(refBDType.getExtendName()) ? refBDType.getName() : refBDType.getExtendName();
        if (!flexBasedataObjs.containsKey(subExtName)) {
            flexBasedataObjs.put(subExtName, new HashMap<>());
        }
        
        // 同一个基础资料可能被反复引用，优先取缓存
        if (flexBasedataObjs.get(subExtName).containsKey(id)) {
            return flexBasedataObjs.get(subExtName).get(id);
        }

        DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(id, refBDType);
        flexBasedataObjs.get(subExtName).put(id, basedata);
        return basedata;
    }
    
    /**
     * Passes the collection, the entity type and the target array unchanged to decimalFieldFormat.
     */
    public void formatData(DynamicObjectCollection coll,BillEntityType entityType,JSONArray jsonArr) {
        decimalFieldFormat.formatData(coll, entityType,jsonArr);
    }
    
    /**
     * Writes every in-memory row of the main sheet to the temporary file; in SXSSF, flushed rows
     * can no longer be read or re-created, so a record and all its fill rows must be written
     * first.
     */
    public void flush() throws IOException {
        this.sheet.flushRows();
    }
    
    public int getLastRowNum(){
        return sheet.getLastRowNum();
    }
    
    @Override
    public void clear(){
        try {
            this.flush();
        } catch (IOException e) {
            log.error(e);
        }
        CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerOffset) + sheet.getPhysicalNumberOfRows());
    }

    /**
     * 判断去掉末尾小数0及负号后的有效位数是否超过15位
     * @return true代表组件需做字符串处理
     */
	public static boolean isDecimalTooBig(String decimalStr) {
		int i = decimalStr.lastIndexOf('.');
		int j = decimalStr.length();
		// 处理有('0')小数位的情况
		if (i >= 0) {
			--j;
			// j ends on the last non-zero fraction digit, or on the point itself when the fraction
			// is all zeros, so j equals the digit count; "1.000" gives 1.
			while (j > i && decimalStr.charAt(j) == '0') {
				--j;
			}
		}
		// 处理('-')有负数的情况
		if (decimalStr.startsWith("-")) {
			--j;
		}
		return j > 15 ? true : false;
	}

}
