/*
 * Writes import and export templates and their data into a streaming workbook. writeHeader fills
 * four header rows (entity label, descriptions, field keys, captions), sets column styles, widths
 * and tips, and stores dropdown lists in two hidden helper sheets that list validations point at;
 * nested formats in format.next are handled by recursion. The header records its entity and key
 * rows in the shared ExportSheetStyle, and writeData reads them back to match record fields to
 * columns, so the header must be written first with the same styles. writeData writes records from
 * row index 4, children below, and writeLine writes plain caption and value rows.
 */
package kd.bos.web.actions.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.util.ExcelHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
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

/**
 * 将数据写入EXCEL文件中
 *
 */
@Deprecated
@SdkDeprecated
public class ExportWriter {
    /**
     * Key under which a decimal value given as a map holds the number; the rest of the map is
     * passed to getDecimalStyle to choose the display format.
     */
    private static final String RESULT = "result";

    /**
     * Key of a title's optional JSONArray: entry 0 is a type code (2 for decimal, 3 for
     * date-time), entry 1 a width and entry 2 an alignment name passed to the style getters.
     */
    private static final String EXTEND = "extend";

    /**
     * Resource project passed to ResManager.loadKDString for the yes and no words and for the
     * attachment tip.
     */
    private static final String BOS_WEBACTIONS = "bos-webactions";

    /**
     * Resource project for the template instructions and for the attachment path text.
     */
    private static final String BOS_EXPORT = "bos-export";

    private static Log log = LogFactory.getLog(ExportWriter.class);

    /**
     * Column letters indexed 0 to 25, used by getColumnLabel to build A1-style column names for
     * the validation formulas.
     */
    private final static String[] sources = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Property key for a designated column width; it is multiplied by 32 to get the sheet's width
     * units of 1/256 character.
     */
    private static final String COLWIDTH_KEY = "ColWidth";
    /**
     * Property key for the list of values offered as a dropdown on a base data sub-column.
     */
    private static final String INPUTVALUES = "InputValues";

    /**
     * 写入标题
     *
     */
    @Deprecated
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportWriterFormat format) {
        // The style set is created here and not returned, so the entity and key rows it records
        // are held only inside this call.
        writeHeader(wb, sheet, new ExportSheetStyle(wb), format);
    }

    /**
     * 写入标题
     *
     */
    @Deprecated
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        // Wraps the single format in a list so the list overload creates the helper sheets and
        // hides them.
        writeHeader(wb, sheet, styles, Collections.singletonList(format));
    }

    /**
     * 写入标题
     *
     */
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, List<ExportWriterFormat> formats) {
        // The helper sheets have fixed names and a workbook can't hold two sheets with the same
        // name, so this overload can run only once per workbook.
        SXSSFSheet dropdownSheet = wb.createSheet("dropdown_items_sheet");/*sheet名的作用：隐藏且放数据源*/
        SXSSFSheet dropdownBaseDataValuesSheet = wb.createSheet("basedata_items_sheet");
        // A window of -1 keeps every row in memory; createDropDownSheet writes each list down its
        // own column and so revisits rows 0 onward for every dropdown field, which a flushing
        // window would not allow.
        dropdownSheet.setRandomAccessWindowSize(-1); /*-1为不自动刷新*/
        dropdownBaseDataValuesSheet.setRandomAccessWindowSize(-1);
        // Each call returns its starting offset plus the columns it wrote, so the next format is
        // placed after the previous one's columns; all formats share rows 0 to 3.
        int offset = 0;
        for (ExportWriterFormat format : formats) {
            offset = writeHeader(wb, sheet, dropdownSheet, dropdownBaseDataValuesSheet, styles, format, offset);
        }
        // Hidden only after all formats are written; hidden sheets still serve as the formula
        // sources of the validations.
        wb.setSheetHidden(wb.getSheetIndex("dropdown_items_sheet"), true);
        wb.setSheetHidden(wb.getSheetIndex("basedata_items_sheet"), true);
    }

    /**
     * Writes one format's header columns from format.col + preOffset and returns preOffset plus
     * the number of columns written, nested formats included. Row 0 gets the entity label, row 1
     * descriptions and tips, row 2 the field keys that writeData matches against, and row 3 the
     * captions. A simple field takes one column; a multi-column field takes one per entry in
     * format.flexColumn, or none when it has no entry.
     */
    private static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, SXSSFSheet basedataSheet, ExportSheetStyle styles, ExportWriterFormat format, int preOffset) {
        SXSSFRow entityRow = getRow(sheet, 0);
        SXSSFRow commentRow = getRow(sheet, 1);
        SXSSFRow nameRow = getRow(sheet, 2);/*字段标识所在行*/
        SXSSFRow titleRow = getRow(sheet, 3);/*标题所在行*/

        // Hiding keeps the three key rows in the sheet for writeData; only the caption row stays
        // visible.
        if (format.getHideFieldRow()) {
            entityRow.setHidden(true);
            commentRow.setHidden(true);
            nameRow.setHidden(true);
        }
        // Only the first format written records its rows, so nested and later formats reuse the
        // same row objects through the shared styles.
        if (styles.getEntityRow() == null || styles.getNameRow() == null) {
            styles.reference(entityRow, nameRow);
        }
        // The entity label is written only at the format's first column as "displayName # name";
        // getLastCellNum uses these non-blank cells to find where a block ends, and writeData
        // takes the part after " # " as the key of child records. A display name starting with "*"
        // is highlighted.
        ExportWriter.createCell(wb, entityRow, format.col + preOffset, format.displayName != null && format.displayName.startsWith("*") ? styles.getTextHighLightStyle() : styles.getTextStyle())
            .setCellValue(format.displayName + " # " + format.name);
        int offset = preOffset;
        for (int i = 0; i < format.fields.size(); i++) {
            String fieldName = format.fields.get(i);
            // A field with no property gets an empty title.
            String caption = "";
            // The lookup uses the original key; for id fields the key written to row 2 is changed
            // afterwards.
            Map<String, Object> property = format.properties.get(fieldName);
            boolean mustInput = false;
            Object inputType = null;
            if (property != null) {
                // Only a Boolean true marks the field as required; a missing or non-Boolean value
                // counts as optional.
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                inputType = property.get("InputType");
                // Dots become underscores in the key row and writeData turns a trailing "_id" back
                // into ".id"; "entry.id" is written as "entry_id". The text column keeps long ids
                // from being turned into numbers.
                if ("id".equals(inputType)) {
                    fieldName = fieldName.replace('.', '_');
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle()); /*文本格式，不要丢失精度，不要做数值处理*/
                } else if (inputType instanceof JSONArray/*枚举字段*/) {
                    // Each option reads "caption # value"; only the caption goes into the list, so
                    // the sheet offers captions and writeData maps stored values back to them.
                    List<String> items = new ArrayList<>();
                    ((JSONArray)inputType).forEach(e -> items.add(e.toString().split(" # ", -1)[0]));
                    /* 无选项或多选下拉框（MulComboProp）时不设置下拉数据验证 */
                    if (!items.isEmpty() && !"MulComboProp".equals(property.get("PropType")))
                        createDropDownSheet(sheet, dropdownSheet, format, offset, items, "dropdown_items_sheet!$%s$%d:$%s$%d");
                } else if ("date".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDateStyle());
                } else if ("datetime".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDatetimeStyle());
                } else if ("decimal".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
                } else if (multipleColumnsField(inputType)) {
                    List<String> splitCols = format.flexColumn.get(fieldName);
                    /*提取纯属性名称,供多语言返回JSON读取，重构prop*/
                    List<String> propList = getPropList(splitCols);
                    /*处理多语言（获取列对应的名称）,功能、展示名称、单元格批注、必录提示*/
                    List<String> splitColDisplayNames = format.flexColumnDisplay.get(fieldName);
                    List<String> splitColDesc = format.flexColumnDesc.get(fieldName);
                    // Without a flexColumn entry the field writes no column and the offset does
                    // not move.
                    if (splitCols != null) {
                        for (int j = 0; j < splitCols.size(); j++) {
                            // 处理displayName，取切割后换取的对应语言
                            String displayName = dealDisplayName(j, format.getExchangeNameAndMark(), property, splitCols, splitColDisplayNames);
                            // Only the first sub-column carries the required marker "*" and the
                            // required title style.
                            caption = (j == 0 && mustInput ? "*" : "") + displayName;

                            sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                            ExportWriter.createCell(wb, nameRow, format.col + offset, styles.getTextStyle())
                                    .setCellValue(splitCols.get(j));
                            SXSSFCell cell = ExportWriter.createCell(wb, titleRow, format.col + offset,
                                    j == 0 && mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
                            cell.setCellValue(caption);
                            // Descriptions are optional per sub-column; an index past the
                            // description list leaves that column without a tip. The tip is
                            // anchored on row 3, the caption row.
                            if (j < splitColDesc.size()) {
                                bindCellTip(sheet, cell, format.col + offset, 3, splitColDesc.get(j));
                            }

                            Object colWidth = property.get(COLWIDTH_KEY);
                            // A missing or non-Integer width lets calcColumnWidth size the column
                            // from the caption.
                            int designatedColWidth = colWidth instanceof Integer ? (int) colWidth : 0;
                            /*设置单列单元格大小*/
                            sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption, designatedColWidth));
                            // dealDisplayName has to run first for the same sub-column: it stores
                            // the untranslated name under splitColumnName, which writeComment puts
                            // in the description row when names and descriptions are swapped.
                            ExportWriter.writeComment(wb, commentRow, format, styles, property, splitCols.get(j), propList, offset);

                            /*处理多列下拉*/
                            Object inputValues = property.get(INPUTVALUES);
                            Object ImportProp = property.get("ImportProp");
                            boolean hasInputValues = inputValues instanceof List && !((List)inputValues).isEmpty();
                            boolean isImportPropValid = ImportProp instanceof List && !((List)ImportProp).isEmpty();
                            if (hasInputValues && isImportPropValid) {
                                List<String> inputValuesList = (List<String>)inputValues;
                                List<String> importPropList = (List<String>)ImportProp;
                                // Base data values become a dropdown only on the sub-column whose
                                // name contains the first ImportProp entry; they go to the second
                                // helper sheet, apart from the enum lists kept at the same column
                                // index in the first.
                                if (splitCols.get(j).contains(importPropList.get(0))) {
                                    createDropDownSheet(sheet, basedataSheet, format, offset, inputValuesList, "basedata_items_sheet" + "!$%s$%d:$%s$%d");
                                }
                            }
                            // Each sub-column advances the offset here, which is why the continue
                            // below skips the single-column code and its own increment.
                            offset++;
                        }
                    }
                    continue;
                } else {
                    // Any other input type, a missing one included, gets a text column.
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                }

                // DisplayName is the default caption; with swapping on and a description present,
                // the current-language description looked up by propName replaces it.
                String displayName = (String)property.get("DisplayName");
                String propName = property.get("propName") instanceof String?(String)property.get("propName"):"";
               	if(format.getExchangeNameAndMark() && StringUtils.isNotBlank(property.get("EntityDescription"))){
	
	                    String descValue = (String)property.get("EntityDescription");
	                    displayName = getRealDescByInputType(descValue, property, null, propName);
                	
               }


                caption = (mustInput ? "*" : "") + displayName;
                // Single-column fields pass no sub-column list, so getRealDescByInputType uses
                // propName alone as the description key.
                writeComment(wb, commentRow, format, styles, property, propName, null, offset);
            }

            // Fields without a property still get their key and an empty caption, which keeps
            // writeData's scan of the key row unbroken.
            ExportWriter.createCell(wb, nameRow, format.col + offset, styles.getTextStyle())
                .setCellValue(fieldName);
            SXSSFCell cell = ExportWriter.createCell(wb, titleRow, format.col + offset,
                mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
            cell.setCellValue(caption);
            // Column 0 is skipped here; buildTips sets its width when the field at column 0 has a
            // property.
            if (format.col + offset != 0) {
                Object colWidth = property == null ? null : property.get(COLWIDTH_KEY);
                int designatedColWidth = colWidth instanceof Integer ? (int)colWidth : 0;
                sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption, designatedColWidth));
            }
            // The tip is attached only when the property has InputDesc; bindCellTip ignores a
            // blank one.
            if (property != null && property.containsKey("InputDesc")) {
                String tip = (String)property.getOrDefault("InputDesc", "");
                bindCellTip(sheet, cell, format.col + offset, 3, tip);
            }
            offset++;
        }

        // Child formats are laid out from the same preOffset, each positioned by its own col; each
        // returns preOffset plus its own columns, so only the columns are added.
        for (ExportWriterFormat wr : format.next)
            offset += writeHeader(wb, sheet, dropdownSheet, basedataSheet, styles, wr, preOffset) - preOffset;
        return offset;
    }

    /**
     * Writes the values down the target column's own index on the helper sheet, rows 0 to n-1, and
     * adds a list validation pointing at that range. For a field at column 2 with three values the
     * label is "C" and the formula becomes "dropdown_items_sheet!$C$1:$C$3".
     */
    private static void createDropDownSheet(SXSSFSheet sheet, SXSSFSheet dropSheet, ExportWriterFormat format, int offset, List<String> inputValuesList, String formatString) {
        SXSSFRow row;
        int currCol = format.col + offset;

        for (int k = 0; k < inputValuesList.size(); k++) {
            row = getRow(dropSheet, k);
            Cell cellRow = row.createCell(currCol); /*k为行 currCol为列*/

            cellRow.setCellValue(inputValuesList.get(k));
        }
        /*格式为dropdown_items_sheet!$A$1:$A$7 其中dropdown_items_sheet为存放数据源的sheet名*/
        String currColLabel = getColumnLabel(currCol + 1);/*列序号从0开始，列名编号从1开始*/
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // Rows 0 to 3 are the header, so the validation starts at index 4 where data rows begin.
        CellRangeAddressList addressList = new CellRangeAddressList(4, 10000, currCol, currCol); /*数据行从第5行开始，校验到第10001行*/
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        /*提示信息或只能选择不能输入的列内容*/
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            // The error box makes Excel refuse a typed value that is not in the list.
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * @Description 处理多列国际化名称,若开启切换配置则返回拼接的多语言名称,若不满足则返回原名称
     * @Return java.lang.String
     **/
    public static String dealDisplayName(int j, Boolean exchangeNameAndMark, Map<String, Object> property, List<String> splitCols, List<String> splitColDisplayNames) {
        // Returns the sub-column caption from splitColDisplayNames, replaced by its
        // current-language description when swapping is on and that description is non-blank. Keys
        // are stripped of their prefix, so "org.number" is looked up as "number". With no map for
        // the current language the plain caption comes back. A replaced caption also stores the
        // original under splitColumnName in the property map, which writeComment reads.
        String inputType = (String)property.get("InputType");
        String displayName = splitColDisplayNames.get(j);
        String description = (String)property.get("EntityDescription");
        String columnNumber = splitCols.get(j);
        //提取纯属性名称,供多语言返回JSON读取，重构prop
        List<String> propList = getPropList(splitCols);
        // 获取当前语言
        String curLangKey = Lang.get().toString();
        // 获取当前语言下的属性与摘要映射关系
        Map<String, Map<String, String>> langPropDesMapping = getLangPropDesMapping(description, propList);
        Map<String, String> propDesMapping = langPropDesMapping.get(curLangKey);
        if (propDesMapping == null) {
            return displayName;
        }
        boolean containSpecilKey = propDesMapping.size() > 0;
        // 判断是否包含.号，若有则取第一个.号之后的部分
        if (columnNumber.contains(".")) {
            columnNumber = columnNumber.substring(columnNumber.indexOf(".") + 1);
        }
        String curLangDes = propDesMapping.get(columnNumber);
        //省市区、大文本取第一个描述信息
        boolean isFlexOrLargetext = "flex".equals(inputType) || "largetext".equals(inputType);
        if (isFlexOrLargetext) {
            // For old-format text the first value belongs to the marker nearest the start, since
            // getKeyDesMapping fills its map in text order.
            Optional<String> firstValue = propDesMapping.values().stream().findFirst();
            curLangDes = firstValue.orElse(curLangDes);
        }

        //若exchangeNameAndMark为true且当前语言的描述信息不为空或空白，则输出描述信息
        if (exchangeNameAndMark && StringUtils.isNotBlank(curLangDes)) {
            //将split_colname，用于多语言多列描述翻译列名存入到property的splitColumnName字段中
            property.put("splitColumnName", displayName);
            String suffix = (!containSpecilKey && displayName.contains("."))?displayName.substring(displayName.indexOf(".")):"";
            displayName = curLangDes + suffix;
        }
        return displayName;
    }

    /**
     * Drops everything up to the first dot of each sub-column name: "org.number" gives "number",
     * "a.b.c" gives "b.c", and a name without a dot is kept. Order and size match the input.
     */
    public static List<String> getPropList(List<String> splitCols) {
        List<String> propList = new ArrayList<>(splitCols.size());
        for (String splitCol: splitCols) {
            if (splitCol.contains(".")) {
                splitCol = splitCol.substring(splitCol.indexOf(".") + 1);
            }
            propList.add(splitCol);
        }
        return propList;
    }

    private static List<String> getEnabledLangList(){
        // The language numbers become the outer keys of an old-format description mapping.
        List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
        List<String> langList = new ArrayList<>(enabledLang.size());
        for (EnabledLang lang : enabledLang) {
            langList.add(lang.getNumber());
        }
        return langList;
    }
    
    private static void createCellAndWriteComment(){
     
    }

    /**
     * 获取不同语言下，每个属性及其对应的内容
     *
     */
    public static Map<String, Map<String, String>> getLangPropDesMapping(String des, List<String> keyList) {
        // Text that parses as JSON is taken as language to property to description and returned as
        // parsed. A parse failure is swallowed and, like null or empty text, falls back to the old
        // "#key" format.
        Map<String, Map<String, String>> langPropDesMapping = null;
        boolean newFormatJsonString = false;
        if (StringUtils.isNotEmpty(des)) {
            try {
                langPropDesMapping = SerializationUtils.fromJsonString(des, Map.class);
                newFormatJsonString = true;
            } catch(Exception ignored) {
            }
        }

        if (newFormatJsonString) {
            return langPropDesMapping;
        } else {
            return getLangPropDesMappingFormOldFormat(des, keyList);
        }
    }

    private static Map<String, Map<String, String>> getLangPropDesMappingFormOldFormat(String des, List<String> keyList) {
        // Every enabled language gets its own map, but each is parsed from the same text and keys,
        // so their contents are identical.
        List<String> enabledLangList = getEnabledLangList();
        Map<String, Map<String, String>> langPropDesMapping = new LinkedHashMap<>(enabledLangList.size());
        for (String langNumber : enabledLangList) {
            Map<String, String> propDesMapping = getKeyDesMapping(des, keyList);
            langPropDesMapping.put(langNumber, propDesMapping);
        }
        return langPropDesMapping;
    }

    /**
     * Splits old-format text on "#key" markers: each key's text runs from the end of its marker to
     * the start of the next marker by position, the last one to the end. "#numberCode#nameTitle"
     * with keys [number, name] gives number to "Code" and name to "Title". Text before the first
     * marker is dropped, keys whose marker is absent get no entry, and only a marker's first
     * occurrence counts.
     */
    private static Map<String, String> getKeyDesMapping(String des, List<String> keyList) {
        if (des == null) {
            des = "";
        }
        Map<String, String> keyDesMapping = new LinkedHashMap<>(keyList.size());
        Map<String, Integer> keyIndexMapping = new HashMap<>(keyList.size());
        for (String key : keyList) {
            String langKey = "#" + key;
            if (des.contains(langKey)) {
                keyIndexMapping.put(langKey, des.indexOf(langKey));
            }
        }
        // With null or empty text, or no marker found, every key maps to the whole text, which is
        // empty in the first case.
        if (keyIndexMapping.size() == 0 || des.equals("")) {
            for (String key : keyList) {
                keyDesMapping.put(key, des);
            }
            return keyDesMapping;
        }
        List<Map.Entry<String, Integer>> langKeyIndexMappingList = sortMap(keyIndexMapping);
        for (int i = 0; i < langKeyIndexMappingList.size(); i++) {
            Map.Entry<String, Integer> curEntry = langKeyIndexMappingList.get(i);
            String curLangNumberKey = curEntry.getKey();
            if (i == langKeyIndexMappingList.size() - 1) {
                String curLangDes = des.substring(curEntry.getValue() + curLangNumberKey.length());
                keyDesMapping.put(curEntry.getKey().substring(1), curLangDes);
                break;
            }
            Map.Entry<String, Integer> nextEntry = langKeyIndexMappingList.get(i + 1);
            String curLangDes = des.substring(curEntry.getValue() + curLangNumberKey.length(), nextEntry.getValue());
            keyDesMapping.put(curEntry.getKey().substring(1), curLangDes);
        }
        return keyDesMapping;
    }

    /**
     * Orders the markers by start position so each slice can end where the next marker begins.
     */
    private static List<Map.Entry<String, Integer>> sortMap(Map<String, Integer> langKeyIndexMapping) {
        List<Map.Entry<String, Integer>> entryList = new ArrayList<>(langKeyIndexMapping.entrySet());
        Collections.sort(entryList, Comparator.comparingInt(Map.Entry::getValue));
        return entryList;
    }

    /**
     * 为单元格创建批注
     *
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        // Blank tips and cells that already carry a comment are left alone, so the first tip bound
        // to a cell stays. The comment box spans from the cell's column and row to two columns
        // right and three rows down.
        if (StringUtils.isBlank(tip))
            return;
        XSSFClientAnchor anchor = null;
        Comment comment = null;
        SXSSFDrawing patriarch = null;

        if (cell.getCellComment() != null)
            return;

        patriarch = sheet.createDrawingPatriarch();
        anchor = new XSSFClientAnchor(0, 0, 0, 0, (short)colSeq, rowSeq, (short)colSeq + 2, rowSeq + 3);
        comment = patriarch.createCellComment(anchor);
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
    }

    /**
     * 写入批注信息
     *
     */
    @SuppressWarnings("unchecked")
    private static void writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, ExportWriterFormat format,
                                     ExportSheetStyle styles, Map<String,Object> property, String columnNumber, List<String> propList, int offset) {
        // Fills row 1 for one column. When names and descriptions are swapped the caption row
        // already shows the description, so this row shows the original name instead:
        // splitColumnName if set, else DisplayName. At column 0 the cell holds the general
        // instructions followed by the description; elsewhere only a non-blank description is
        // written.
        String entityDesc = (String) property.get("EntityDescription");
        entityDesc = getRealDescByInputType(entityDesc, property, propList, columnNumber);
        // 开启名称与描述互换时，描述行优先取切分所得的列名，其次取显示名称
        if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(entityDesc)) {
            entityDesc = StringUtils.isNotBlank(property.get("splitColumnName")) ? (String) property.get("splitColumnName") : (String) property.get("DisplayName");
        }

        /*简单处理：仅高亮0列的内容,添加所有提示*/
        if (format.col + offset == 0) {
            StringBuilder tips = buildTips(format, commentRow, entityDesc, property);
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            // Top alignment and wrapping let the line-broken tips show in the raised row at column
            // 0.
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            ExportWriter.createCell(wb, commentRow, 0, textHighLightStyle).setCellValue(tips.toString());
        } else if (StringUtils.isNotBlank(entityDesc)) {
            ExportWriter.createCell(wb, commentRow, format.col + offset, styles.getTextStyle()).setCellValue(entityDesc);
        }
    }

    /**
     * @Description 根据字段类型获取描述信息
     * @Return java.lang.String
     **/
    public static String getRealDescByInputType(String entityDesc, Map<String,Object> property, List<String> propList, String columnNumber) {
        //获取真实字段
        if (columnNumber.contains(".")) {
            columnNumber = columnNumber.substring(columnNumber.indexOf(".") + 1);
        }
        // Returns the current-language description for columnNumber, keyed by the text after its
        // first dot; an empty string when the parsed map has no entry for the language, and null
        // when that language lacks the key, unless a flex or largetext field takes the first
        // value. Without a propList the stripped column name alone serves as the key list.
        Object inputType = property.get("InputType");
        //当前语言
        String curLangKey = Lang.get().toString();
        //若列集合为空则多语言兼容
        if(CollectionUtils.isEmpty(propList)) {
            propList = new ArrayList<>(1);
            propList.add(columnNumber);
        }
        //获取各语言下属性与描述的映射
        Map<String, Map<String, String>> langPropDesMapping = getLangPropDesMapping(entityDesc, propList);
        Map<String, String> propDesMapping = langPropDesMapping.get(curLangKey);
        if (propDesMapping == null) {
            return "";
        }
        entityDesc = propDesMapping.get(columnNumber);

        //省市区、大文本取第一个描述信息
        boolean isFlexOrLargetext = "flex".equals(inputType) || "largetext".equals(inputType);
        if (isFlexOrLargetext) {
            Optional<String> firstValue = propDesMapping.values().stream().findFirst();
            entityDesc = firstValue.orElse(entityDesc);
        }
        return entityDesc;
    }


    private static StringBuilder buildTips(ExportWriterFormat format, SXSSFRow commentRow, String entityDesc, Map<String, Object> property) {
        // Builds the instructions for column 0: four fixed localized lines, a marker line for each
        // enabled format flag, then a dashed separator and the description when it is non-blank.
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        tips.add(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求。", "ListDataExporter_1", BOS_EXPORT));
        tips.add(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段。", "ListDataExporter_2", BOS_EXPORT));
        tips.add(ResManager.loadKDString("3、如需更新已有数据，请先按导入模板导出该数据，修改后再次导入。", "ListDataExporter_11", BOS_EXPORT));
        tips.add(ResManager.loadKDString("4、如需同时更新单据体数据，基于系统自动根据单据体内码匹配更新整行单据体，请先开启导入模板中单据体“内码”的“是否导入”属性，并按导入模板导出需更新的数据。", "ListDataExporter_12", BOS_EXPORT));
        if (format.getEnableSetNull()) tips.add(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）", "ListDataExporter_9", BOS_EXPORT));
        if (format.getSplitSubEntries()) tips.add("#SplitSubEntries");
        if (format.getForUpdateMultiLangFields()) tips.add("#ForUpdateMultiLangFields");
        if (StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
        }
        int tipLineCount = addTips(strb, tips);
        // Height is line count times the default row height: four tips, one flag, the separator
        // and a description make seven rows' worth. A description with its own line breaks still
        // counts as one line.
        commentRow.setHeightInPoints(tipLineCount * commentRow.getSheet().getDefaultRowHeightInPoints());

        Object colWidth = property.get(COLWIDTH_KEY);
        int designatedColWidth = colWidth instanceof Integer ? (int) colWidth : 0;
        // Column 0 takes the designated width times 32, or 11500 units when none is set.
        commentRow.getSheet().setColumnWidth(0, designatedColWidth > 0 ? designatedColWidth * 32 : 11500);
        return strb;
    }

    /**
     * Joins the tips with CRLF and removes the trailing separator, which needs at least one tip;
     * buildTips always supplies four. Returns the tip count, not the number of wrapped lines.
     */
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips)
            strb.append(tip).append("\r\n");
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * Turns a 1-based column number into letters. 28: remainder 2 gives "B", then (28-2)/26-1 = 0
     * gives "A", then -1 ends the loop, and reversing yields "AB". 26: remainder 0 gives "Z" and
     * the loop ends at once. 52: "Z", then (52-26)/26-1 = 0 gives "A", so "AZ".
     */
    private static String getColumnLabel(int columnNo) {
        if (columnNo < 1)
            throw new IllegalArgumentException();
        final StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26; /*整除26时末位为Z*/
        } else {
            sb.append(sources[remainder - 1]);
        }
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }

        return sb.reverse().toString();
    }

    /**
     * 根据属性名称计算所需列宽
     *
     */
    private static int calcColumnWidth(String caption, int designatedColWidth) {
        // A designated width wins, scaled by 32. Otherwise each GBK byte of the caption counts 256
        // units plus 8 characters of margin, so Chinese characters count double: "*Name" (5 bytes)
        // gives 256 × 13 = 3328. The result is capped at 51200, that is 200 characters.
        if (designatedColWidth > 0)
            return designatedColWidth * 32;
        int colWidth = 0;
        try {
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is used only when the runtime lacks the GBK charset.
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 51200);
    }

    /**
     * 写入数据行
     *
     */
    @Deprecated
    public static int writeData(SXSSFWorkbook wb, SXSSFSheet sheet, JSONObject data, int rowIndex, ExportWriterFormat format, boolean existAttachments, String attachment) {
        // Passes fillParent as false, so parent cells are not repeated on the child rows.
        return writeData(wb, sheet, new ExportSheetStyle(wb), data, rowIndex, format, existAttachments, attachment, false);
    }

    /**
     * 写入数据行
     *
     */
    @Deprecated
    public static int writeData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONObject data, int rowIndex,
                                ExportWriterFormat format, boolean existAttachments, String attachment, boolean fillParent) {
        // Writes one record at rowIndex and its child records below it, returning the rows its
        // children used, 0 when none. Columns come from the key row recorded in styles by the
        // header call, so that call must have used these same styles.
        SXSSFRow entityRow = styles.getEntityRow();
        SXSSFRow nameRow = styles.getNameRow();
        // Rows 0 to 3 hold the header, so data never starts above index 4.
        if (rowIndex < 4)
            rowIndex = 4;
        SXSSFRow row = getRow(sheet, rowIndex);
        int flexRowCount = 0, flexColCount = 0;
        String lastFieldName = null;
        int startCol = format.col;
        // The format's block ends at the next column with a non-blank entity label, where a nested
        // format begins, or at the end of the key row; a gap in the key row also ends the scan.
        int last = getLastCellNum(sheet, entityRow, startCol + 1, nameRow.getLastCellNum());
        while (startCol < last && nameRow.getCell(startCol) != null) {
            String fullName = nameRow.getCell(startCol).getStringCellValue();
            String fieldName = fullName;
            if (StringUtils.isNotBlank(fullName)) {
                // The field is the key up to its first dot: "org.number" gives "org", and
                // "entry_id" becomes "entry.id", undoing the header's id renaming.
                fieldName = fullName.split("\\.")[0];
                if (fieldName.endsWith("_id"))
                    fieldName = fieldName.substring(0, fieldName.length() - 3) + ".id";
            }
            // flexColCount is the position within a run of columns of the same field, 0 for the
            // first, and picks the matching DataKey entry for multi-column fields.
            if (fieldName.equals(lastFieldName))
                flexColCount++;
            else {
                lastFieldName = fieldName;
                flexColCount = 0;
            }
            Map<String, Object> property = format.properties.get(fieldName);
            // A key with no property is written as plain text.
            Object dataKeyObj = property == null ? null : property.get("DataKey");
            Object inputType = property == null ? null : property.get("InputType");
            // id columns always read the record's own "id", whatever the field key.
            Object dataObj = "id".equals(inputType) ? data.get("id") : data.get(fieldName);
            String val = "";
            // Values become text first: null gives empty text, a Boolean the localized yes or no,
            // a BigDecimal plain digits without exponent, and fields without DataKey their string
            // form.
            if (dataObj == null)
                val = "";
            else if (dataObj instanceof Boolean)
                val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", "ExportWriter_1", BOS_WEBACTIONS) : ResManager.loadKDString("否", "ExportWriter_2", BOS_WEBACTIONS);
            else if (dataObj instanceof BigDecimal)
                val = ((BigDecimal)dataObj).toPlainString();
            else if (StringUtils.isBlank(dataKeyObj)) {
                val = dataObj.toString();
                if (inputType instanceof JSONArray) {/*枚举需转义处理*/
                    JSONArray inputArrType = (JSONArray)inputType;
                    List<String> valDesc = new ArrayList<>();
                    // Options read "caption # value". A MulComboProp value is comma-separated and
                    // each part is matched, so "1,3" with "A # 1", "B # 2", "C # 3" becomes "A,C";
                    // other enums need an exact match, and with no match the raw value stays.
                    List<String> valSplit = Arrays.asList(val.split(","));
                    String propType = (String)property.get("PropType");
                    for (int i = 0; i < inputArrType.size(); i++) {
                        String[] item = inputArrType.getString(i).split(" # ", -1);
                        if (item.length > 1 && ("MulComboProp".equals(propType) ? valSplit.contains(item[1]) : item[1].equals(val))) {
                            valDesc.add(item[0]);
                        }
                    }
                    if (!valDesc.isEmpty()) {
                        val = String.join(",", valDesc);
                    }
                }
            } else if (dataObj instanceof Map) {
                // A map value is read through DataKey: a string key serves every column, while an
                // array supplies entry flexColCount, so a field's second sub-column uses the
                // second key.
                String dataKey = "";
                if (dataKeyObj instanceof String)
                    dataKey = (String)dataKeyObj;
                else if (dataKeyObj instanceof JSONArray && ((JSONArray)dataKeyObj).size() > 0)
                    dataKey = (String)((JSONArray)dataKeyObj).get(flexColCount);
                // A dotted key walks nested maps, "a.b" reading map a and then key b; the walk
                // stops at the first value that is not a map and writes its text, and a missing
                // value gives null.
                if (dataKey.indexOf(".") >= 0) {
                    String[] dkeys = dataKey.split("\\.");
                    Object tempVal = ((Map<String, Object>)dataObj).get(dkeys[0]);
                    for (int i = 1; i < dkeys.length && tempVal instanceof Map; i++)
                        tempVal = ((Map<String, Object>)tempVal).get(dkeys[i]);
                    val = tempVal == null ? null : tempVal.toString();
                } else {
                    Object dataVal = ((Map<String, Object>)dataObj).get(dataKey);
                    if ("flex".equals(inputType)) { /*省市区*/
                        Map<String, Object> flexData = (Map<String, Object>)dataObj;
                        // An area field writes all its parts in one pass: for map entries, the
                        // key, number and name go into consecutive cells, for a plain value the key,
                        // an empty number cell and the value. It then jumps over the columns the
                        // header reserves for the field, because continue skips the normal increment.
                        int flexStartCol = startCol;
                        for (Map.Entry<String, Object> entry : flexData.entrySet()) {
                            createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(entry.getKey());
                            flexStartCol++;
                            Object flexValue = entry.getValue();
                            if (flexValue instanceof Map) {
                                Map<String, Object> flexMap = (Map<String, Object>)flexValue;
                                createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(flexMap.get("number") == null ? ""
                                    : flexMap.get("number").toString());
                                flexStartCol++;
                                createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(
                                    flexMap.get("name") == null ? "" : flexMap.get("name").toString());
                                flexStartCol++;
                            } else {
                                flexStartCol++;
                                createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(flexValue == null ? "" : flexValue.toString());
                                flexStartCol++;
                            }
                        }
                        startCol += format.flexColumn.get(fieldName).size();
                        continue;
                    } else if ("multilang".equals(inputType)) { /* 多语言*/
                        // Multi-language columns are keyed "field.k", and the map's value under k
                        // is written.
                        dataVal = ((Map<String, Object>)dataObj).get(fullName.split("\\.")[1]);
                    }

                    val = dataVal == null ? "" : ("" + dataVal);
                }
            } else if (dataObj instanceof List) {
                // Lists are joined with commas; map items are read through the split DataKey,
                // other items as they are. With a two-entry DataKey a ".name" column uses the
                // second entry and any other the first. Items [{number: A}, {number: B}] with
                // DataKey "number" give "A,B".
                if (dataObj != null && !((List)dataObj).isEmpty()) {
                    String dataKey = "";
                    if (dataKeyObj instanceof String)
                        dataKey = (String)dataKeyObj;
                    else if (dataKeyObj instanceof JSONArray && ((JSONArray)dataKeyObj).size() > 1) {
                        dataKey = fullName.endsWith(".name") ? ((JSONArray)dataKeyObj).getString(1) : ((JSONArray)dataKeyObj).getString(0);
                    }
                    List<Object> listData = (List<Object>)dataObj;
                    String[] subKeys = dataKey.split("\\.");
                    StringBuilder buf = new StringBuilder(StringUtils.isEmpty(val) ? "" : val);
                    for (Object item : listData) {
                        buf.append(',').append(item instanceof Map ? get((Map<String, Object>)item, subKeys) : item);
                    }
                    val = buf.toString();
                    if (val.startsWith(","))
                        val = val.substring(1);
                }
            }
            // Time values are seconds as an Integer and are written as "HH:mm:ss" text; no value
            // leaves the cell empty.
            if ("time".equals(inputType))
                createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(dataObj == null ? val : formatTimeStr(((Integer)dataObj).intValue()));
            else if ("date".equals(inputType))
                createCell(wb, row, startCol, styles.getDateStyle()).setCellValue((String)dataObj);
            else if ("datetime".equals(inputType))
                createCell(wb, row, startCol, styles.getDatetimeStyle()).setCellValue((String)dataObj);
            else if ("decimal".equals(inputType)) { /*货币类型单独处理，取货币精度*/
                // A decimal is rebuilt as BigDecimal from the map's result, 0 when absent, or from
                // the plain value; a blank plain value writes no cell.
                log.debug("--------dataObj:" + JSON.toJSONString(dataObj));
                BigDecimal decimal = null;
                JSONObject dataMap = null;
                if (dataObj instanceof Map) {
                    dataMap = (JSONObject)JSONObject.toJSON(dataObj);
                    decimal = new BigDecimal(dataMap.getOrDefault(RESULT, 0).toString());
                } else if (StringUtils.isNotBlank(dataObj))
                    decimal = new BigDecimal(dataObj.toString());
                // More than 15 significant digits cannot survive conversion to double, so such
                // numbers are written as text; the rest become numeric cells with the map's
                // format.
                if (decimal != null && isBigDecimal(decimal.toPlainString())) {/*视作字符串处理*/
                    createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(decimal.toPlainString());
                } else if (decimal != null)
                    createCell(wb, row, startCol, styles.getDecimalStyle(wb, dataMap)).setCellValue(decimal.doubleValue());
            } else
                createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(val);
            startCol++;
        }
        // Attachments get an extra cell one column past the end of the key row, holding a
        // localized relative path built from the attachment name and the record id, a file
        // hyperlink to that path and a tip about unpacking.
        if (existAttachments && StringUtils.isNotBlank(attachment)) {
            SXSSFCell cell = createCell(wb, row, nameRow.getLastCellNum() + 1, styles.getTextStyle());
            String zip_attach_url = String.format(ResManager.loadKDString("%1$s_附件/pk-%2$s", "ExportWriter_5", BOS_EXPORT), attachment,
                data.getString("id"));
            cell.setCellValue(zip_attach_url);
            XSSFHyperlink link = (XSSFHyperlink)wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
            link.setAddress(zip_attach_url);
            cell.setHyperlink(link);
            bindCellTip(sheet, cell, nameRow.getLastCellNum() + 1, rowIndex,
                ResManager.loadKDString("预览时请将附件压缩包解压为当前目录下的同名文件夹。", "ExportWriter_4", BOS_WEBACTIONS));
            cell.setCellStyle(styles.getHlinkStyle());
        }
        // Each nested format's records sit in the record under the key after " # " in its entity
        // label. The first child shares the parent's row, and each next one starts after the rows
        // earlier siblings used, one each or, with children of their own, the rows those used. The
        // nested format using most rows sets rowCount: with 3 and 1 rows it is 3.
        int maxOffset = 0;
        for (ExportWriterFormat wr : format.next) {
            String entityName = entityRow.getCell(wr.col).getStringCellValue();
            if (entityName != null)
                entityName = entityName.split(" # ")[1];
            if (!data.containsKey(entityName))
                continue;
            JSONArray subData = data.getJSONArray(entityName);
            int offset = 0;
            for (int i = 0; i < subData.size(); i++) {
                int subOffset = writeData(wb, sheet, styles, subData.getJSONObject(i), rowIndex + offset, wr, false,
                    null, fillParent);
                if (subOffset == 0)
                    offset++;
                else
                    offset += subOffset;
            }
            if (maxOffset < offset)
                maxOffset = offset;
        }
        int rowCount = Math.max(flexRowCount, maxOffset);
        // With fillParent, rows 1 to rowCount-1 below the record get a copy of its cells in this
        // format's block, so every child row carries the parent values.
        if (fillParent)
            for (int i = 1; i < rowCount; i++) {
                fillRow(wb, sheet, styles, format, nameRow, row, getRow(sheet, rowIndex + i));
            }
        return rowCount;
    }

    /**
     * 将秒数转化为时间字符串（HH:mm:ss） time为负数时返回null
     *
     */
    private static String formatTimeStr(int time) {
        if (time < 0) {
            return null;
        }
        // 3725 seconds gives 01:02:05; hours wrap at 24, so 90000 seconds gives 01:00:00.
        int second = time % 60;
        int minute = (time /= 60) % 60;
        int hour = (time /= 60) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private static void fillRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format, SXSSFRow nameRow,
                                SXSSFRow row, SXSSFRow nextRow) {
        // Copies one format's block from row to nextRow with the same styles. Empty source cells
        // are skipped; date-formatted numbers are copied as "yyyy-MM-dd HH:mm:ss" text, and
        // formulas as their formula text in a string cell, so the copy is not recalculated. Other
        // cell types get only the style.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int startCol = format.col;
        int last = getLastCellNum(sheet, styles.getEntityRow(), startCol + 1, nameRow.getLastCellNum());
        while (startCol < last) {
            Cell oldCell = row.getCell(startCol);
            if (oldCell == null) {
                startCol++;
                continue;
            }
            Cell newCell = createCell(wb, nextRow, startCol, oldCell.getCellStyle());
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
            startCol++;
        }
    }

    /**
     * Walks every key but the last through nested maps and returns the last key's value; each
     * intermediate key has to lead to a map.
     */
    private static Object get(Map<String, Object> map, String[] keys) {
        Map<String, Object> tempMap = map;
        for (int i = 0; i < keys.length - 1; i++)
            tempMap = (Map<String, Object>)tempMap.get(keys[i]);
        return tempMap.get(keys[keys.length - 1]);
    }

    /**
     * Returns the first column from col onward with a non-blank entity label, or last; writeHeader
     * writes a label only at the first column of each format, so this is where the next block
     * starts.
     */
    private static int getLastCellNum(SXSSFSheet sheet, SXSSFRow entityRow, int col, short last) {
        for (; col < last; col++) {
            SXSSFCell cell = entityRow.getCell(col);
            String nextEntityName = cell == null ? null : cell.getStringCellValue();
            if (StringUtils.isNotBlank(nextEntityName))
                return col;
        }
        return last;
    }

    /**
     * Returns the existing row or creates it, so several passes can write into the same header,
     * helper and data rows.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null)
            row = sheet.createRow(r);
        return row;
    }

    private static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 写入标题数据行
     *
     */
    @Deprecated
    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, TreeMap<Integer, String> title, int r) {
        // Writes the captions in key order from column 0; the title style set afterwards replaces
        // the text style given to createCell. Width is 320 units per UTF-8 byte, capped at 51200:
        // "Name" gives 1280.
        int col = 0;
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        for (String caption : title.values()) {
            SXSSFCell cell = createCell(wb, getRow(sheet, r), col, styles.getTextStyle());
            cell.setCellStyle(styles.getTitleStyle());
            cell.setCellValue(caption);
            sheet.setColumnWidth(col, Math.min(caption.getBytes(StandardCharsets.UTF_8).length * 2 * 160, 51200));
            col++;
        }
    }

    /**
     * 写入标题数据行
     *
     * @deprecated
     */
    @Deprecated
    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, TreeMap<Integer, Object[]> title,
                                 int r) {
        // caption[0] is the text and caption[1] an optional JSONArray whose entry 1 is a width.
        // Width is 256 times the larger of that width over 8 and twice the text length plus 4,
        // plus 184, capped at 51200: width 80 and "Amount" give 256 × 16 + 184 = 4280.
        int col = 0;
        for (Object[] caption : title.values()) {
            SXSSFCell cell = createCell(wb, getRow(sheet, r), col, styles.getTextStyle());
            cell.setCellStyle(styles.getTitleStyle());
            cell.setCellValue((String)caption[0]);
            int colWidth = Math
                .min((256 * Math.max((caption[1] == null ? 0 : ((JSONArray)caption[1]).getIntValue(1)) / 8, ((String)caption[0]).length() * 2 + 4)
                    + 184), 51200);
            sheet.setColumnWidth(col, colWidth);
            col++;
        }
    }

    /**
     * 写入标题数据行
     *
     */
    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONArray titles,
                                 int r) {
        // Each title has a "value"; with an EXTEND array, width and alignment come from entries 1
        // and 2, otherwise value is itself JSON text whose "key" is shown. Width is 512 times the
        // larger of width over 8 and the text length, at least 8, capped at 51200: "Qty" with no
        // width gives 4096.
        int col = 0;
        for (int i = 0; i < titles.size(); i++) {
            JSONObject colInfo = titles.getJSONObject(i);
            int colWidth = 0;
            String align = "default";
            String value = colInfo.getString("value");
            if (colInfo.containsKey(EXTEND)) {
                colWidth = colInfo.getJSONArray(EXTEND).getIntValue(1);
                align = colInfo.getJSONArray(EXTEND).getString(2);
            } else
                value = JSON.parseObject(value).getString("key");
            SXSSFCell cell = createCell(wb, getRow(sheet, r), col, styles.getTitleStyle(align));
            cell.setCellValue(value);
            sheet.setColumnWidth(col, Math.min((256 * Math.max((colWidth / 8), Math.max(value.length(), 8)) * 2), 51200));
            col++;
        }
    }

    /**
     * 写入数据行
     *
     */
    @Deprecated
    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, TreeMap<Integer, String> title, JSONArray data, int r) {
        // Each title key is an index into the data array; values go to consecutive columns, a
        // BigDecimal as plain digits and null as empty text.
        Object value;
        int col = 0;
        for (Integer index : title.keySet()) {
            value = data.get(index);
            createCell(wb, getRow(sheet, r), col++, ((new ExportSheetStyle(wb)).getTextStyle())).setCellValue(
                value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : (value == null ? "" : value.toString()));
        }
    }

    /**
     * 写入数据行
     *
     * @deprecated
     */
    @Deprecated
    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, TreeMap<Integer, Object[]> title, JSONArray data,
                                 int r) {
        // Title keys index the data; a missing or null value leaves its column empty but still
        // advances col, so later values stay under their titles. Type 2 writes a number, taken
        // from result when the value is a map; type 3 parses "yyyy-MM-dd H:m:s" and on failure
        // writes the raw text with the date style.
        int col = 0;
        for (Map.Entry<Integer, Object[]> kv : title.entrySet()) {
            Object value;
            if (kv.getKey() < data.size() && (value = data.get(kv.getKey())) != null) {
                JSONArray colExtend = (JSONArray)kv.getValue()[1];
                if (colExtend != null && colExtend.getInteger(0).equals(2)) { /*货币类型单独处理，取货币精度*/
                    if (value instanceof Map<?, ?>) {
                        JSONObject dataMap = (JSONObject)value;
                        createCell(wb, getRow(sheet, r), col++, styles.getDecimalStyle(wb, dataMap))
                            .setCellValue(dataMap.getDoubleValue(RESULT));
                    } else {
                        Cell cell = createCell(wb, getRow(sheet, r), col++, styles.getDecimalStyle(wb, null));
                        if (StringUtils.isNotBlank(value))
                            cell.setCellValue(new BigDecimal(value.toString()).doubleValue());
                    }
                } else if (colExtend != null && colExtend.getInteger(0).equals(3)) {
                    try {
                        Date datetime = (new SimpleDateFormat("yyyy-MM-dd H:m:s")).parse((String)value);
                        createCell(wb, getRow(sheet, r), col++, styles.getDatetimeStyle()).setCellValue(datetime);
                    } catch (ParseException e) {
                        createCell(wb, getRow(sheet, r), col++, styles.getDateStyle()).setCellValue((String)value);
                    }
                } else
                    createCell(wb, getRow(sheet, r), col++, styles.getTextStyle())
                        .setCellValue(value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : (value == null ? "" : value.toString()));
            } else
                col++;
        }
    }

    /**
     * 写入数据行
     *
     */
    public static void writeLine(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONArray titles, JSONArray row, int r) {
        // Titles and values are matched by position, and a blank value leaves its column empty.
        // The EXTEND type picks the cell kind as in the overload above, with its alignment passed
        // to each style, and decimals over 15 significant digits are written as text.
        int col = 0;
        for (int i = 0; i < titles.size(); i++) {
            Object value = row.get(i);
            if (StringUtils.isBlank(value))
                col++;
            else {
                JSONArray colExtend = titles.getJSONObject(i).getJSONArray(EXTEND);
                String align = "default";
                if (colExtend != null) {
                    align = colExtend.getString(2);
                    if (colExtend.getInteger(0).equals(2)) { /*货币类型单独处理*/
                        BigDecimal decimal = null;
                        JSONObject dataMap = null;
                        if (value instanceof Map<?, ?>) {
                            dataMap = (JSONObject)JSONObject.toJSON(value);
                            decimal = new BigDecimal(dataMap.getOrDefault(RESULT, 0).toString());
                        } else if (StringUtils.isNotBlank(value))
                            decimal = new BigDecimal(value.toString());
                        else
                            continue;
                        if (isBigDecimal(decimal.toPlainString()))/*视作字符串处理*/
                            createCell(wb, getRow(sheet, r), col++, styles.getTextStyle(align)).setCellValue(decimal.toPlainString());
                        else
                            createCell(wb, getRow(sheet, r), col++, styles.getDecimalStyle(wb, dataMap, align))
                                .setCellValue(decimal.doubleValue());
                    } else if (colExtend.getInteger(0).equals(3)) {
                        try {
							// A Long value is taken as milliseconds since the epoch; anything else
							// is parsed from its text.
							Date datetime = (value instanceof Long)?new Date((Long)value):(new SimpleDateFormat("yyyy-MM-dd H:m:s")).parse(value.toString());
                            createCell(wb, getRow(sheet, r), col++, styles.getDatetimeStyle(align)).setCellValue(datetime);
                        } catch (ParseException e) {
                            createCell(wb, getRow(sheet, r), col++, styles.getDateStyle(align)).setCellValue(value.toString());
                        }
                    } else {
                        createCell(wb, getRow(sheet, r), col++, styles.getTextStyle(align))
                                .setCellValue(value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : (value == null ? "" : value.toString()));
                    }
                } else {
                    createCell(wb, getRow(sheet, r), col++, styles.getTextStyle(align))
                            .setCellValue(value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : (value == null ? "" : value.toString()));
                }
            }
        }
    }

    /**
     * 去掉小数部分末尾的0及负号后，长度超过15位时返回true
     *
     */
    private static boolean isBigDecimal(String decimalStr) {
        // Trailing fractional zeros, the dot and a minus sign are not counted:
        // "-1234567890.12345000" keeps 15 digits and gives false, while "1234567890123456" has 16
        // and gives true.
        int i = decimalStr.lastIndexOf('.'), j = decimalStr.length();
        if (i >= 0) {
            for (j--; j > i && decimalStr.charAt(j) == '0'; j--)
                ;
        }
        if (decimalStr.startsWith("-"))
            j--;
        return j > 15;
    }

    /**
     * 复杂输入类型字段
     *
     */
    private static Boolean multipleColumnsField(Object inputType) {
        // Names the input types whose header spans several columns from format.flexColumn; only
        // these reach the multi-column branch in writeHeader.
        return ("basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType)
            || "largetext".equals(inputType)) || "geoPointField".equals(inputType);
    }
}
