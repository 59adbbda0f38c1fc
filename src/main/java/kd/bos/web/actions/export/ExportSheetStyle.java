/*
 * Builds and caches POI cell styles for one SXSSF workbook: text, date, datetime, hyperlink,
 * title, required-title, red highlighted text and numeric formats. Each style is keyed by its kind
 * and an alignment name, so the workbook gets one style per combination however many cells use it.
 * Alignment names become a HorizontalAlignment, with GENERAL as the fallback. The class also
 * carries the entity and name header rows, which reference sets together.
 */
package kd.bos.web.actions.export;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@Deprecated
@SdkDeprecated
public class ExportSheetStyle {

	/**
	 * "default" is not a HorizontalAlignment constant, so the no-argument getters give GENERAL
	 * alignment.
	 */
	private static final String DEFAULT = "default";
	private SXSSFRow entityRow;
	private SXSSFRow nameRow;
	private SXSSFWorkbook wb;
	/**
	 * Numeric styles keyed by sign, precision and alignment, cached apart from the other kinds.
	 */
	private Map<String, CellStyle> decimalStyles = new HashMap<>();
	/**
	 * Holds every non-numeric kind; the TEXT_, DATE_, DATETIME_, HLINK_, TITLE_ and similar
	 * prefixes keep their keys apart.
	 */
	private Map<String, CellStyle> textStyles = new HashMap<>();
	private Font redFont;

	/**
	 * The red font is created once and shared by the required-title and highlighted-text styles.
	 */
	public ExportSheetStyle(SXSSFWorkbook wb) {
		this.wb = wb;
		this.redFont = wb.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
	}

	public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
		this.entityRow = entityRow;
		this.nameRow = nameRow;
	}

	public CellStyle getTextStyle() {
		return getTextStyle(DEFAULT);
	}
	
	public CellStyle getTextStyle(String align) {
		String style = "TEXT_" + align;
		// Wrap text is set after the cache lookup, so a cached text style has it set again on
		// every call.
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			// "@" is the text format, so values are shown as typed rather than converted to
			// numbers or dates.
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		// 字段值如果超出了所在列的宽度，若文本属性中选择了“换行”，那么字符内容在该单元格中会按照单元格的设定自动换行显示。
		// 若文本属性中没有选择“换行”，那么字符内容则不会自动换行显示。（而是一个单元格代替左右两个单元格的位置并且中间的竖线会消失）
		cs.setWrapText(true);
		return cs;
	}
	
	public CellStyle getDateStyle() {
		return getDateStyle(DEFAULT);
	}

	public CellStyle getDateStyle(String align) {
		String style = "DATE_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}
	
	public CellStyle getDatetimeStyle() {
		return getDatetimeStyle(DEFAULT);
	}

	public CellStyle getDatetimeStyle(String align) {
		String style = "DATETIME_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd H:mm:ss"));
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}
	
	public CellStyle getHlinkStyle() {
		return getHlinkStyle(DEFAULT);
	}

	public CellStyle getHlinkStyle(String align) {
		String style = "HLINK_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();

			// Each new hyperlink style gets its own underlined blue font.
			Font hlink_font = wb.createFont();
			hlink_font.setUnderline(Font.U_SINGLE);
			hlink_font.setColor(IndexedColors.BLUE.getIndex());
			cs.setFont(hlink_font);
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}
	
	public CellStyle getTitleStyle() {
		return getTitleStyle(DEFAULT);
	}

	public CellStyle getTitleStyle(String align) {
		String style = "TITLE_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}

	private HorizontalAlignment getAlignment(String align) {
		try {
			// Matching ignores case, so "center" gives CENTER; an unknown name or a null align
			// throws and is caught, giving GENERAL.
			return HorizontalAlignment.valueOf(align.toUpperCase());
		} catch (Exception e) {
			return HorizontalAlignment.GENERAL;
		}
	}

	public Font getRedFont() {
		return redFont;
	}

	// 获取必填项表头样式（灰底，红色字体）
	public CellStyle getTitleMustInputStyle() {
		return getTitleMustInputStyle(DEFAULT);
	}

	public CellStyle getTitleMustInputStyle(String align) {
		String style = "TITLEMUSTINPUT_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cs.setFont(redFont);
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}

	// 获取文本（红色字体）
	public CellStyle getTextHighLightStyle() {
		return getTextHighLightStyle(DEFAULT);
	}

	public CellStyle getTextHighLightStyle(String align) {
		String style = "TEXTHIGHLIGHT_" + align;
		CellStyle cs = textStyles.get(style);
		if (cs == null) {
			cs = wb.createCellStyle();
			cs.setDataFormat(wb.createDataFormat().getFormat("@"));
			cs.setFont(redFont);
			cs.setAlignment(getAlignment(align));
			setVerticalAlignment(cs, VerticalAlignment.CENTER);
			textStyles.put(style, cs);
		}
		return cs;
	}

	public SXSSFRow getEntityRow() {
		return entityRow;
	}

	public void setEntityRow(SXSSFRow entityRow) {
		this.entityRow = entityRow;
	}

	public SXSSFRow getNameRow() {
		return nameRow;
	}

	public void setNameRow(SXSSFRow nameRow) {
		this.nameRow = nameRow;
	}
	
	/**
	 * Creates styles in the workbook passed in, not the one given to the constructor.
	 */
	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap) {
		return getDecimalStyle(wb, dataMap, DEFAULT);
	}

	public CellStyle getDecimalStyle(SXSSFWorkbook wb, Map<String, Object> dataMap, String align) {
		CellStyle style = null;
		// With no data map, the built-in general format (index 0) is used and cached under a space
		// plus the alignment name.
		if (dataMap == null) {
			style = decimalStyles.get(" " +align);
			if (style == null) {
				style = wb.createCellStyle();
				style.setDataFormat((short) 0);
				style.setAlignment(getAlignment(align));
				setVerticalAlignment(style, VerticalAlignment.CENTER);

				decimalStyles.put(" " + align,style);
			}
		} else if (dataMap.containsKey("sign") || dataMap.containsKey("precision")) {
			// The sign is used only when showSign is Boolean.TRUE; otherwise it is empty and the
			// plain grouped format is chosen.
			String sign = Boolean.TRUE.equals(dataMap.get("showSign")) ? (String) dataMap.get("sign") : "";
			int precision = (Integer) dataMap.get("precision");
			String format;

			style = decimalStyles.get(sign + " " + precision + " " + align);
			if (style == null) {
				// A one-character sign picks the accounting-style format with positive and
				// negative sections, the sign quoted before the number.
				if (sign.length() == 1) {
					format = "_(<ccy> #,##0.00_);_(<ccy> -#,##0.00_)".replace("<ccy>", "\"" + sign + "\"");
				} else {
					format = "#,##0.00";
				}
				// Sets the decimal places from precision. Example: sign "$" with precision 3 gives
				// _("$" #,##0.000_);_("$" -#,##0.000_), and precision 0 drops the decimal part to
				// give #,##0.
				format = format.replaceAll("\\.00", precision > 0 ?
						String.format(".%0" + precision + "d", 0) : "");
				style = wb.createCellStyle();
				style.setDataFormat(wb.createDataFormat().getFormat(format));
				style.setAlignment(getAlignment(align));
				setVerticalAlignment(style, VerticalAlignment.CENTER);

				decimalStyles.put(sign + " " + precision + " " + align, style);
			}
		}
		return style;
	}

	private void setVerticalAlignment(CellStyle cs, VerticalAlignment verticalAlignment) {
		cs.setVerticalAlignment(verticalAlignment);
	}
	
}
