/*
 * Converts entry grid cell values into export values and provides decimal precision helpers.
 * getExportValue picks a conversion first by the field's property type from the view model, then
 * by the value's runtime type, and the first matching branch wins. formatAmount and formatQty
 * choose a scale from material, column or field precision and round half up through the shared
 * scale helper. The class also reads the flex property group count from bill parameters and turns
 * a count of seconds into HH:mm:ss text.
 */
package kd.bos.form.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.param.ParameterReader;

/**
 * 分录导出工具：把分录表格的行值转换为表格显示的文本或数值
 */
public class ExportEntryUtil {

    private static final String BOS_EXPORT = "bos-export";

    private static final String FLEX_PROP_GROUPS = "flexpropgroups";

    private static final String COLFMT = "colfmt";

    /**
     * 分录表格某列的导出值：下拉显示名称，布尔为“是/否”，基础资料为名称（无名称取编码），
     * 日期按日期或日期时间格式，数值按列精度，其余原样
     *
     * @param view 单据视图
     * @param grid 分录表格
     * @param entrydata 本页分录数据
     * @param dataindex 列在行中的位置
     * @param fmtinfo 本页格式化信息，colfmt为各数值列的精度
     * @param realIndex 行在本页中的序号
     * @param row 表格行数据
     * @param fieldname 列标识
     * @param val 该列的值
     * @return 导出值
     */
    @SuppressWarnings("unchecked")
    public static Object getExportValue(IFormView view, EntryGrid grid, EntryData entrydata,
        Map<String, Integer> dataindex, Map<String, Object> fmtinfo, int realIndex, List<Object> row,
        String fieldname, Object val) {
        // Null and empty string both export as empty text, before any property lookup.
        if (val == null || "".equals(val)) {
            return "";
        }
        // When this returns null, every property check below fails and only the value-type
        // branches can match.
        IDataEntityProperty prop = view.getModel().getProperty(fieldname);
        // Multi-select values arrive as comma-separated keys. For example, "A,,B" skips the empty
        // piece and joins the captions of A and B with a comma; keys with no matching item are
        // kept as they are.
        if (prop instanceof MulComboProp) {
            List<String> captions = new ArrayList<>();
            for (String item : val.toString().split(",")) {
                if (!item.isEmpty()) {
                    captions.add(comboCaption((ComboProp)prop, item));
                }
            }
            return String.join(",", captions);
        }
        if (prop instanceof ComboProp) {
            return comboCaption((ComboProp)prop, val.toString());
        }
        // A Boolean value converts even without a BooleanProp. With a BooleanProp, any text other
        // than "true" (case-insensitive) exports as No.
        if (prop instanceof BooleanProp || val instanceof Boolean) {
            return Boolean.parseBoolean(val.toString()) ? ResManager.loadKDString("是", "ListDataExporter_4", BOS_EXPORT)
                : ResManager.loadKDString("否", "ListDataExporter_5", BOS_EXPORT);
        }
        // Only Date or Long values are formatted here, and a Long is read as epoch milliseconds. A
        // DateProp gives the date alone and any other DateTimeProp adds the time. Other value
        // types fall through to the later checks.
        if (prop instanceof DateTimeProp && (val instanceof Date || val instanceof Long)) {
            Date date = val instanceof Long ? new Date((Long)val) : (Date)val;
            return new SimpleDateFormat(prop instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
        }
        // Precision comes from fmtinfo's colfmt map under this field's name. For example, 3.14159
        // with colfmt {qty: 2} gives 3.14 for field qty, and with no entry the number keeps its
        // full scale. Text that is not a number throws NumberFormatException.
        if (prop instanceof DecimalProp) {
            BigDecimal number = new BigDecimal(val.toString());
            Map<String, Object> colfmt = fmtinfo == null ? null : (Map<String, Object>)fmtinfo.get(COLFMT);
            Object precision = colfmt == null ? null : colfmt.get(fieldname);
            return precision == null ? number
                : number.setScale(Integer.parseInt(precision.toString()), RoundingMode.HALF_UP);
        }
        if (val instanceof Object[]) {
            return refText((Object[])val);
        }
        // List items that are not arrays use String.valueOf, so a null item becomes "null".
        if (val instanceof List) {
            List<String> texts = new ArrayList<>();
            for (Object item : (List<Object>)val) {
                texts.add(item instanceof Object[] ? refText((Object[])item) : String.valueOf(item));
            }
            return String.join(",", texts);
        }
        // Any other value is returned unchanged.
        return val;
    }

    /**
     * 弹性域分组数：单据参数flexpropgroups，不在1-50范围内（含未设置的0）或无单据参数时为16
     */
    public static int getFlexPropGroups(String formId) {
        // Default used when the form has no bill parameter.
        int groups = 16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter) {
            // A stored 20 is returned as is, while 0 or 60 both give 16.
            groups = billParameter.getInt(FLEX_PROP_GROUPS);
            if (groups < 1 || groups > 50) {
                return 16;// 如果设置值不在1-50范围内按默认16处理
            }
        }
        return groups;
    }

    /**
     * 下拉值的显示名称，无对应项时为值本身
     */
    private static String comboCaption(ComboProp prop, String value) {
        // The first item whose value equals the key wins, and the comparison is exact and
        // case-sensitive.
        for (ValueMapItem item : prop.getComboItems()) {
            if (value.equals(item.getValue())) {
                return item.getName().getLocaleValue();
            }
        }
        return value;
    }

    /**
     * 引用值的显示文本：名称，无名称时取编码（表格中的引用值为[编码, 名称, 主键]）
     */
    private static String refText(Object[] ref) {
        // Needs at least two elements. A blank name falls back to element 0, so ["C001", "", 7]
        // gives C001.
        Object name = ref[1];
        return name != null && !name.toString().isEmpty() ? name.toString() : String.valueOf(ref[0]);
    }

    /**
     * 金额按列精度（无列精度时按字段精度）格式化
     *
     * @param prop 金额字段
     * @param row 表格行数据
     * @param dataindex 列在行中的位置
     * @param fmtinfo 本页格式化信息
     * @param dataEntity 分录行
     * @param val 金额
     * @return 按精度格式化后的金额
     */
    public static Object formatAmount(IDataEntityProperty prop, List<Object> row, Map<String, Integer> dataindex,
        Map<String, Object> fmtinfo, DynamicObject dataEntity, Object val) {
        // The scale is the colfmt entry under the property's name, or else the DecimalProp scale.
        // For example, 10.005 with column precision 2 gives 10.01.
        return scale(prop, colPrecision(prop, fmtinfo), val);
    }

    /**
     * 数量按物料的计量单位精度（无时按列精度，再无时按字段精度）格式化
     *
     * @param materialFmtinfo 物料的格式化信息，precision为计量单位精度
     */
    public static Object formatQty(IDataEntityProperty prop, List<Object> row, Map<String, Integer> dataindex,
        Map<String, Object> materialFmtinfo, Map<String, Object> fmtinfo, DynamicObject dataEntity, Object val) {
        // Material precision takes priority: with unit precision 0 and column precision 2, 4.6
        // becomes 5.
        Object precision = materialFmtinfo == null ? null : materialFmtinfo.get("precision");
        return scale(prop, precision != null ? precision : colPrecision(prop, fmtinfo), val);
    }

    /**
     * 时间（当天的秒数）格式化为HH:mm:ss
     */
    public static String formatTimeStr(Integer seconds) {
        // For example, 3725 gives 01:02:05. Hours do not wrap at 24, so 90000 gives 25:00:00. A
        // null argument throws on unboxing.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    @SuppressWarnings("unchecked")
    private static Object colPrecision(IDataEntityProperty prop, Map<String, Object> fmtinfo) {
        // Null when fmtinfo or its colfmt map is absent, or when the map has no entry under the
        // property name.
        Map<String, Object> colfmt = fmtinfo == null ? null : (Map<String, Object>)fmtinfo.get(COLFMT);
        return colfmt == null ? null : colfmt.get(prop.getName());
    }

    private static Object scale(IDataEntityProperty prop, Object precision, Object val) {
        // Null and empty values pass through unchanged, unlike getExportValue, which turns them
        // into empty text.
        if (val == null || "".equals(val)) {
            return val;
        }
        // Without an explicit precision, the property must be a DecimalProp or the cast fails.
        int scale = precision != null ? Integer.parseInt(precision.toString()) : ((DecimalProp)prop).getScale();
        return new BigDecimal(val.toString()).setScale(scale, RoundingMode.HALF_UP);
    }
}
