/*
 * Extends the web export sheet style with an optional export object id and two column-to-text
 * maps, read from the entity row and the field-name row when reference is called. Until then
 * getEntities and getFieldnames return null.
 */
package kd.bos.mvc.export;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出样式：与网页导出的样式相同，另记录表头的实体行与字段标识行（列号 -> 单元格文本）
 */
public class ExportSheetStyle extends kd.bos.web.actions.export.ExportSheetStyle {

    /** 导出对象编码，可为空 */
    private final String entityId;

    private LinkedHashMap<Integer, String> entities;

    private LinkedHashMap<Integer, String> fieldnames;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this(wb, null);
    }

    public ExportSheetStyle(SXSSFWorkbook wb, String entityId) {
        super(wb);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 字段标识单元格样式，与文本样式相同
     */
    public CellStyle getNameStyle() {
        // Field-name cells share the text style object, so changing one changes both.
        return getTextStyle();
    }

    /**
     * 记录实体行与字段标识行，并按列号顺序读取其单元格文本
     */
    @Override
    public void reference(SXSSFRow entityRow, SXSSFRow nameRow) {
        // The parent's handling runs first, then both rows are read as they stand at this moment.
        super.reference(entityRow, nameRow);
        this.entities = readRow(entityRow);
        this.fieldnames = readRow(nameRow);
    }

    /**
     * Iterating a row visits only cells that exist, so blank columns are absent from the map; each
     * cell must hold text, since POI throws on getStringCellValue for a numeric cell.
     */
    private static LinkedHashMap<Integer, String> readRow(SXSSFRow row) {
        LinkedHashMap<Integer, String> cells = new LinkedHashMap<>();
        for (Cell cell : row) {
            cells.put(cell.getColumnIndex(), cell.getStringCellValue());
        }
        return cells;
    }

    public Map<Integer, String> getEntities() {
        return entities;
    }

    public Map<Integer, String> getFieldnames() {
        return fieldnames;
    }
}
