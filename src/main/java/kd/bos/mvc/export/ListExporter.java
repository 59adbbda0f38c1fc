/*
 * Writes rows of list data into a streaming Excel sheet. It first builds a header from the column
 * captions, then writes one sheet row per data row. A caption's value is either a plain title or a
 * nested KeyValue whose key is the title and whose value is a list of child captions. Nested
 * groups become multi-row headers: each parent cell is merged across its children, and leaf
 * columns are merged down to the deepest header row. Header building and row writing share
 * rowCount (the last used row index) and totalOffset (the running sheet column), which the row
 * writers reset to 0 before each row. When a caption has an extend array, it holds a type code at
 * index 0, a pixel width at index 1 and an alignment name at index 2.
 */
package kd.bos.mvc.export;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListColumnType;
import kd.bos.service.metadata.export.MaxRow;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ListExporter extends ExcelWriter {

    private static final String CELLSTYLE_ALIGN_DEFAULT = "default";// 样式类型：默认
    private SXSSFSheet sheet;
    private ExportSheetStyle styles;
    private List<KeyValue> fieldCaptions;
    /**
     * Matches an optional leading minus, digits, and an optional fraction of at least one digit:
     * "-12.5" and "7" match, while "1.", ".5", "+3" and "1e3" do not.
     */
    public static final Pattern PATTERN_NUMERIC = Pattern.compile("^-{0,1}[0-9]+([.]{1}[0-9]+){0,1}$");

    /**
     * Builds a single header row from a flat caption list, one column per caption. A caption with
     * no extend is read as a KeyValue, and its key becomes the title.
     */
    @Deprecated
    public ListExporter(String sheetName, List<KeyValue> fieldCaptions) {
        sheet = wb.createSheet(sheetName);

        // createCellStyles
        styles = new ExportSheetStyle(wb);

        this.fieldCaptions = fieldCaptions;
        // create header
        int col = 0;
        for (int i = 0; i < fieldCaptions.size(); i++) {
            KeyValue colInfo = fieldCaptions.get(i);
            int colWidth = 0;
            String align = CELLSTYLE_ALIGN_DEFAULT;
            Object value = colInfo.value;
            if (colInfo.extend != null) {
                colWidth = (int)colInfo.extend[1];
                // 至少80像素
                if (colInfo.extend[0].equals(3) && colWidth < 80) {
                    colWidth = 80;
                }
                align = (String)colInfo.extend[2];
            }else {
                value = ((KeyValue) value).key;
            }
            SXSSFCell cell = createCell(wb, getRow(sheet, 0), col, styles.getTitleStyle(align));
            // The width is set in units of 1/256 character as max(pixels/8, title length, 8)
            // characters, doubled and capped at 51200; for example, 200 px and a 4-character title
            // give max(25,4,8)=25, so 256*25*2=12800.
            cell.setCellValue((String)value);

            // set column width
            sheet.setColumnWidth(col, Math.min(256 * Math.max(colWidth / 8, Math.max(((String)value).length(), 8)) * 2, 51200));// 200px=15字符
            col++;
        }
    }
    
    /**
     * Throws KDBizException when forList is false, before any sheet is created. createHeader
     * starts at row 0 and leaves rowCount at the deepest header row. Each leaf column whose own
     * header row is above that depth is then merged down to it, so with a two-level header a
     * top-level leaf at row 0 is merged over rows 0 to 1.
     */
    public ListExporter(String sheetName, List<KeyValue> fieldCaptions,boolean forList,String entityId) {
        if(!forList){
        	throw new KDBizException(ResManager.loadKDString("单据体暂时不支持融合列导出。", "ListExporter_0", "bos-export"));
        }
        sheet = wb.createSheet(sheetName);

        // createCellStyles
        styles = new ExportSheetStyle(wb,entityId);

        this.fieldCaptions = fieldCaptions;
        // create header
        Map<Integer, MaxRow> cellSpanRow = new HashMap<>();
        createHeader(fieldCaptions, 0, cellSpanRow);
        for (Entry<Integer, MaxRow> entry : cellSpanRow.entrySet()) {
            int col = entry.getKey();
            MaxRow maxRow = entry.getValue();
            Integer rowIndex = maxRow.getRowIndex();
            if ((rowCount - rowIndex) > 0) {// 说明下面有有空隙的单元格存在
                addMergedRegion(maxRow, rowCount, col, col);// 合并列单元格
            }
        }
    }  
    
	/**
	 * Same header layout as the entity-aware constructor, but the styles are built without an
	 * entity id.
	 */
	@Deprecated
    public ListExporter(String sheetName, List<KeyValue> fieldCaptions,boolean forList) {
        if(!forList){
        	throw new KDBizException(ResManager.loadKDString("单据体暂时不支持融合列导出。", "ListExporter_0", "bos-export"));
        }
        sheet = wb.createSheet(sheetName);

        // createCellStyles
        styles = new ExportSheetStyle(wb);

        this.fieldCaptions = fieldCaptions;
        // create header
        Map<Integer, MaxRow> cellSpanRow = new HashMap<>();
        createHeader(fieldCaptions, 0, cellSpanRow);
        for (Entry<Integer, MaxRow> entry : cellSpanRow.entrySet()) {
            int col = entry.getKey();
            MaxRow maxRow = entry.getValue();
            Integer rowIndex = maxRow.getRowIndex();
            if ((rowCount - rowIndex) > 0) {// 说明下面有有空隙的单元格存在
                addMergedRegion(maxRow, rowCount, col, col);// 合并列单元格
            }
        }
    }

	/**
	 * Last used row index, not a count: after the header it is the deepest header row, and each
	 * data row pre-increments it, so data starts directly below the header.
	 */
	private int rowCount = 0;
	/**
	 * Next sheet column to fill; header recursion and the recursive row writer both advance it as
	 * they go.
	 */
	private int totalOffset = 0;

	/**
	 * Lays out captions at rowIndex from column totalOffset, recursing into groups one row lower.
	 * It returns {depth, width}: the header rows used (at least 1) and the leaf columns covered.
	 * Example: a group holding A and B, starting at column 3 on row 0, puts its title at (0,3), A
	 * at (1,3) and B at (1,4), merges row 0 over columns 3 to 4, and returns {2,2}.
	 */
	private int[] createHeader(List<KeyValue> captions, int rowIndex, Map<Integer, MaxRow> cellSpanRow) {
		int[] span = new int[] { 1, 0 };
		Map<Integer, Integer> newCol = new HashMap<>();
		int i = 0;
		for (i = 0; i < captions.size(); i++) {
			KeyValue colInfo = captions.get(i);
			if (!(colInfo.value instanceof KeyValue)) {// 只有一级
				// Saves the sheet column for caption i now, because totalOffset has moved on by
				// the time the second loop reads it.
				newCol.put(i, totalOffset);
				creatHeaderCell((String)colInfo.value, colInfo.extend, rowIndex);
				totalOffset++;
				span[1]++;
			} else {
				// The group title is written at the current totalOffset, which is not advanced
				// here, so it sits above its first child column.
				creatHeaderCell(((KeyValue)colInfo.value).key, colInfo.extend, rowIndex);
				// MergeColumn and DynamicTextList captions are leaves even when their value is a
				// KeyValue: each takes one column and is not recursed into.
				if(colInfo.extend!= null &&
					(((Integer)colInfo.extend[0]).intValue() == ListColumnType.MergeColumn.getValue()
					|| ((Integer)colInfo.extend[0]).intValue() == ListColumnType.DynamicTextList.getValue())) {
					newCol.put(i, totalOffset);
					totalOffset++;
					span[1]++;
				} else{
					int col = totalOffset;
					int[] subSpan = createHeader((List<KeyValue>)((KeyValue)colInfo.value).value, rowIndex + 1, cellSpanRow);
					// This level's depth is one more than its deepest child group.
					if (span[0] < subSpan[0] + 1) {
						span[0] = subSpan[0] + 1;
					}
					span[1] += subSpan[1];
					// A group with a single leaf column is not merged; its title simply sits above
					// that column.
					if (subSpan[1] > 1) {
						addMergedRegion(new MaxRow(rowIndex, HorizontalAlignment.CENTER), rowIndex, col, col + Math.max(0, (subSpan[1] - 1)));// 合并一级表头
					}
				}
			}
		}
		// Second pass: records each leaf at this level by sheet column, with its header row and
		// alignment. It defaults to center when extend has fewer than three entries, so the
		// constructor can later merge the leaf downward.
		for (i = 0; i < captions.size(); i++) {
			KeyValue colInfo = captions.get(i);
			if (!(colInfo.value instanceof KeyValue) || (colInfo.extend!= null &&
					(((Integer)colInfo.extend[0]).intValue() == ListColumnType.MergeColumn.getValue()
					|| ((Integer)colInfo.extend[0]).intValue() == ListColumnType.DynamicTextList.getValue()))) {// 只有一级或者合并列或者动态文本列单元格
				Object[] extend = colInfo.extend;
				String align = "center";
				if (extend != null && extend.length >= 3) {
					align = (String)extend[2];
				}
				cellSpanRow.put(newCol.get(i), new MaxRow(rowIndex, getAlignment(align)));
			} 
		}
		// Keeps the deepest header row reached by any level of the recursion.
		if (rowCount < rowIndex) {
			rowCount = rowIndex;
		}

		return span;
	}

	
    /**
     * Merges rows firstRow (taken from maxRow) to lastRow across firstCol to lastCol and draws a
     * thin border round the whole region. The top-left cell must already exist, and its style is
     * changed to vertical centering plus the given horizontal alignment. Any cell sharing that
     * CellStyle object gets the same change.
     */
    private void addMergedRegion(MaxRow maxRow, int lastRow, int firstCol, int lastCol) {
    	Integer firstRow = maxRow.getRowIndex();
    	HorizontalAlignment alignment = maxRow.getAlignment();
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);
        Cell cell = sheet.getRow(firstRow).getCell(firstCol);    
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);// 竖向居中
        cellstyle.setAlignment(alignment);// 横向 左、中，右
        RegionUtil.setBorderTop(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cellRange, sheet);
            
    }

    /**
     * Matches the name case-insensitively: "left" gives LEFT, while null or any name that is not a
     * constant ends in the catch and gives CENTER.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        }
        catch (Throwable e) {
            return HorizontalAlignment.CENTER;
        }
    }

    /**
     * Writes the caption at row r, column totalOffset, and leaves totalOffset unchanged for the
     * caller to advance. The width uses the same formula as the flat header but is capped at
     * 30720, so a 40-character title gives 256*40*2=20480.
     */
    private void creatHeaderCell(String caption, Object[] extend, int r) {// 创建第r行头的单元格
        int colWidth = 0;
        String align = CELLSTYLE_ALIGN_DEFAULT;
        if (extend != null && extend.length >= 3) {
            colWidth = (int)extend[1];
            if (extend[0].equals(3) && colWidth < 80) {// 至少80像素
                colWidth = 80;
            }
            align = (String)extend[2];
        }
        CellStyle cellStyle = styles.getTitleStyle(align);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        SXSSFCell cell = createCell(wb, getRow(sheet, r), totalOffset, cellStyle);
        cell.setCellValue(caption);
        // set column width
        sheet.setColumnWidth(totalOffset, Math.min(256 * Math.max(colWidth / 8, Math.max(caption.length(), 8)) * 2, 30720));// 200px=15字符
    }

    /**
     * Each row starts again at column 0 and goes onto the row after rowCount.
     */
    public void write(List<List<Object>> dataRows) {
        for (List<Object> row : dataRows) {

            totalOffset = 0;
            writeLine(fieldCaptions, row, ++rowCount);
        }
    }

	public void writeLine(List<Object> dataRow) {
		totalOffset = 0;
		writeLine(fieldCaptions, dataRow, ++rowCount);
	}

    /**
     * Walks the captions in header order and takes values from the flat row by totalOffset, so the
     * row must hold one value per leaf column, left to right. Groups recurse with the same row and
     * r. Once the row runs out, the remaining captions write nothing.
     */
    public void writeLine(List<KeyValue> captions, List<Object> row, int r) {
        for (int i = 0; i < captions.size(); i++) {
            if(row.size() > totalOffset){
            	KeyValue colInfo = captions.get(i);
            	Object value = row.get(totalOffset);
                boolean isDynamicTextList = colInfo.extend!=null && ((Integer)colInfo.extend[0]).intValue() == ListColumnType.DynamicTextList.getValue();
                if (!(colInfo.value instanceof KeyValue) || isDynamicTextList) {
                	creatValueCell(value, colInfo.extend, r);
                } else {
                	if(colInfo.extend!= null && ((Integer)colInfo.extend[0]).intValue() == ListColumnType.MergeColumn.getValue()) {
                		creatValueCell(value, colInfo.extend, r);
                	}else {
                		writeLine((List<KeyValue>)((KeyValue)colInfo.value).value, row, r);
                	}
                }
            }
        }
    }

    /**
     * Every branch, including the blank one, advances totalOffset exactly once, which keeps later
     * values in line with their header columns.
     */
    private void creatValueCell(Object value, Object[] extend, int r) {// 创建第r行的值单元格
		if (StringUtils.isBlank(value)) {
			totalOffset++;
			return;
		}
		String align = CELLSTYLE_ALIGN_DEFAULT;
		if (extend != null && extend.length >= 3) {
			align = (String)extend[2];
			// Type code 2 is numeric. A BigDecimal, or a numeric string that
			// ListDataExporter.isDecimalTooBig accepts, becomes a double with a decimal style
			// whose precision is the literal's scale: "12.50" has scale 2. Any other string is
			// written as text.
			if (extend[0].equals(2)) {// number or amount or Exrate or qty or price
				if (!(value instanceof NumberPrecision) && !(value instanceof Map)) {// 常规文本数字
					if (value instanceof BigDecimal || (value instanceof String && isNumeric(value.toString())
							&& !ListDataExporter.isDecimalTooBig(value.toString()))) {
						Map<String, Object> dataMap = new HashMap<>();
						BigDecimal bigDecimalValue= new BigDecimal(value.toString());
						int scale =  bigDecimalValue.scale();
						dataMap.put("precision", scale);
						createCell(wb, getRow(sheet, r), totalOffset++, styles.getDecimalStyle(wb, dataMap, align))
						.setCellValue(bigDecimalValue.doubleValue());
						return;
					} else {
						createCell(wb, getRow(sheet, r), totalOffset++, styles.getTextStyle(align))
								.setCellValue(value.toString());
						return;
					}
				} else {// NumberPrecision or DecimalStyle
					// A NumberPrecision is unpacked into the map keys the decimal style reads, and
					// a null result becomes 0. A Map value is used as given, with a missing
					// "result" also read as 0.
					Map<String, Object> dataMap = new HashMap<>();
					// 判断value类型 1精度式 2样式式
					if (value instanceof NumberPrecision) {
						dataMap.put("result",
								((NumberPrecision) value).getResult() == null ? new BigDecimal(0)
										: ((NumberPrecision) value).getResult());// 结果值
						dataMap.put("sign", ((NumberPrecision) value).getSign());// 符号
						dataMap.put("precision", ((NumberPrecision) value).getPrecision());// 小数位数
						dataMap.put("showSign", ((NumberPrecision) value).isShowSign());// 正数负数
						dataMap.put("groupingUsed", ((NumberPrecision) value).isGroupingUsed());// 是否显示千分位
						dataMap.put("stripTrailingZeros", ((NumberPrecision) value).isStripTrailingZeros());// 是否去除小数末尾无效零
					} else if (value instanceof Map) {
						dataMap = (Map<String, Object>) value;
					}
					BigDecimal decimal = new BigDecimal(dataMap.getOrDefault("result", 0).toString());
					createCell(wb, getRow(sheet, r), totalOffset++, styles.getDecimalStyle(wb, dataMap, align))
							.setCellValue(decimal.doubleValue());
					return;
				}
			} else if (extend[0].equals(3)
					|| extend[0].equals(4)) {// date or periord
				// Type codes 3 and 4 are written as their string text with the date style, not as
				// Excel date values.
				createCell(wb, getRow(sheet, r), totalOffset++, styles.getDateStyle(align)).setCellValue(value.toString());
				return;
			}
		}
		// A BigDecimal is written with toPlainString so exponent forms stay readable: 1E+3 becomes
		// "1000".
		createCell(wb, getRow(sheet, r), totalOffset++, styles.getTextStyle(align))
				.setCellValue((value instanceof BigDecimal) ? ((BigDecimal) value).toPlainString()
						: (value == null ? "" : value.toString()));
	}
    
	/**
	 * 判断字符串是否为数值
	 */
	public static boolean isNumeric(String str) {
		// Null and empty input return false before the pattern is tried.
		if (null == str || "".equals(str)) {
			return false;
		}
		return ListExporter.PATTERN_NUMERIC.matcher(str).matches();
	}

	/**
	 * Flat writer for the single-row header: value i goes to column i on row r, and totalOffset
	 * and rowCount are left alone. The row needs at least as many entries as fieldCaptions, or
	 * row.get throws IndexOutOfBoundsException.
	 */
	public void writeLine(List<Object> row, int r) {
        int col = 0;
        for (int i = 0; i < fieldCaptions.size(); i++) {
            Object value = row.get(i);
            // Blank values still take their column, so later values stay aligned.
            if (StringUtils.isBlank(value)) {
                col++;
                continue;
            }

            Object[] colExtend = fieldCaptions.get(i).extend;
            String align = CELLSTYLE_ALIGN_DEFAULT;

            if (colExtend != null) {
                align = (String)colExtend[2];
                // Here only NumberPrecision or Map values become numeric cells; every other type-2
                // value, including a BigDecimal, is written as its toString text.
                if (colExtend[0].equals(2)) {// number or amount or Exrate or qty or price
                	if(value instanceof NumberPrecision || value instanceof Map){
                		  Map<String, Object> dataMap = new HashMap<>();
                          // 判断value类型 1精度式 2样式式
                          if (value instanceof NumberPrecision) {
                          	dataMap.put("result", ((NumberPrecision) value).getResult()==null ? new BigDecimal(0) : ((NumberPrecision) value).getResult());// 结果值
                              dataMap.put("sign", ((NumberPrecision) value).getSign());// 符号
                              dataMap.put("precision", ((NumberPrecision) value).getPrecision());// 小数位数
                              dataMap.put("showSign", ((NumberPrecision) value).isShowSign());// 正数负数
                              dataMap.put("groupingUsed", ((NumberPrecision) value).isGroupingUsed());// 是否显示千分位
                              dataMap.put("stripTrailingZeros", ((NumberPrecision) value).isStripTrailingZeros());// 是否去除小数末尾无效零
                          } else if (value instanceof Map) {
                              dataMap = (Map<String, Object>) value;
                          }
                          BigDecimal decimal = new BigDecimal(dataMap.getOrDefault("result", 0).toString());
                          createCell(wb, getRow(sheet, r), col++, styles.getDecimalStyle(wb, dataMap, align))
                          .setCellValue(decimal.doubleValue());
                          continue;
                	}else{
                		createCell(wb, getRow(sheet, r), col++, styles.getTextStyle(align))
                        .setCellValue(value.toString());
                        continue;
                	}
                }
                else if (colExtend[0].equals(3)) {// date
                    try {
                        // A Long is taken as epoch milliseconds. Other values are parsed with the
                        // "yyyy-MM-dd H:m:s" pattern into a datetime cell, and a ParseException
                        // falls back to text with the date style.
                        Date datetime = (value instanceof Long) ? new Date(((Long)value).longValue())
                            : new SimpleDateFormat("yyyy-MM-dd H:m:s").parse(value.toString());

                        createCell(wb, getRow(sheet, r), col++, styles.getDatetimeStyle(align))
                            .setCellValue(datetime);
                        continue;

                    }
                    catch (ParseException e) {
                    	createCell(wb, getRow(sheet, r), col++, styles.getDateStyle(align))
                                 .setCellValue(value.toString());
                         continue;
                    }
                } 
            }
            createCell(wb, getRow(sheet, r), col++, styles.getTextStyle(align))
                .setCellValue((value instanceof BigDecimal) ? ((BigDecimal)value).toPlainString() : (value == null ? "" : value.toString()));
        }// for
    }

    /**
     * Returns the last used row index, not a number of rows: a one-row header followed by two data
     * rows gives 2.
     */
    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * Releases the workbook returned by getWb through its dispose; call it once writing is
     * finished.
     */
    public void dispose() {
        getWb().dispose();
    }
}
