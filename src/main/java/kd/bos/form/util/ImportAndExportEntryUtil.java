/*
 * Builds per-field style maps for a card entry row on the entry import/export progress screen. A
 * status label, a name field and a progress field each get a font colour and a visibility flag.
 * The running and finished variants differ only in label visibility and progress colour.
 */
package kd.bos.form.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单据体导入导出进度界面的工具：卡片分录行各字段的显示样式
 */
public class ImportAndExportEntryUtil {

    /**
     * 进行中的字体颜色
     */
    private static final String RUNNING_COLOR = "#5582F3";

    /**
     * 已完成的字体颜色
     */
    private static final String FINISHED_COLOR = "#1BA854";

    /**
     * 正文的字体颜色
     */
    private static final String TEXT_COLOR = "#212121";

    /**
     * 正在导入/导出的卡片行样式：状态标签可见，进度为进行中颜色
     *
     * @param labelKey 状态标签字段
     * @param nameKey 单据体名称字段
     * @param processKey 进度字段
     * @return 字段标识与其样式
     */
    public static Map<String, Object> getImportingOrExportingStyles(String labelKey, String nameKey, String processKey) {
        return styles(labelKey, nameKey, processKey, true, RUNNING_COLOR);
    }

    /**
     * 已导入/导出完成的卡片行样式：状态标签隐藏，进度为完成颜色
     *
     * @param labelKey 状态标签字段
     * @param nameKey 单据体名称字段
     * @param processKey 进度字段
     * @return 字段标识与其样式
     */
    public static Map<String, Object> getImportedOrExportedStyles(String labelKey, String nameKey, String processKey) {
        return styles(labelKey, nameKey, processKey, false, FINISHED_COLOR);
    }

    /**
     * LinkedHashMap keeps the label, name, progress order. If two keys are equal, the later put
     * replaces the earlier style.
     */
    private static Map<String, Object> styles(String labelKey, String nameKey, String processKey, boolean labelVisible,
        String processColor) {
        Map<String, Object> styles = new LinkedHashMap<>();
        // The label always uses the running colour; only its visibility changes between the two
        // states.
        styles.put(labelKey, style(RUNNING_COLOR, labelVisible));
        styles.put(nameKey, style(TEXT_COLOR, true));
        styles.put(processKey, style(processColor, true));
        return styles;
    }

    private static Map<String, Object> style(String foreColor, boolean visible) {
        // Each field gets its own new map, so changing one style does not affect the others.
        Map<String, Object> style = new HashMap<>(2);
        // fc：字体颜色，vi：是否可见
        style.put("fc", foreColor);
        style.put("vi", visible);
        return style;
    }
}
