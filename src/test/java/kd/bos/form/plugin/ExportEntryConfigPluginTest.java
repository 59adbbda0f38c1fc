/*
 * Tests exporting the rows of a bill's entry grid through ExportExample.exportEntry, which returns
 * the written xlsx file, or null when the export is refused. Each test reads the file back with
 * the rows helper and checks cells by index, where index 0 is the header. It also checks the
 * newest bos_exportlog row in DataStore and the client actions recorded in FormView.CLIENT. The
 * refusal test changes the user and a static row limit, so it sets both back before it ends.
 */
package kd.bos.form.plugin;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExportExample;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.host.DataStore;
import kd.bos.host.HostFileService;
import kd.bos.host.HostInput;
import kd.bos.mvc.form.FormView;

/** J5: export the rows of a bill's entry grid, as the example drives it (the sample's page size is 5). */
class ExportEntryConfigPluginTest {

    @BeforeEach
    void load() throws Exception {
        // The refusal test expects only the input's two log rows, so it relies on this reload
        // leaving no log rows from earlier tests.
        HostInput.load("example/demo.json");
    }

    @Test
    void exportsEveryRowOfTheEntryPageByPageAndLogsTheDownload() throws Exception {
        // No row indices are passed, so every entry row of bill 1004 is exported: 12 rows, over
        // pages of 5, 5 and 2.
        File file = ExportExample.exportEntry("demo_salesorder", "1004", "exportentry");
        List<List<String>> rows = rows(file);
        // Row 0 holds the visible column captions of the entry in field order.
        assertEquals(JSON.parseArray("['物料','数量','单价','交货日期']", String.class), rows.get(0));
        // Index 5 is the fifth entry row, the last one on the first page, so the page boundary
        // drops nothing.
        assertEquals(JSON.parseArray("['螺母','50.00','2.2500','2026-12-05']", String.class), rows.get(5));
        // Index 12 is the twelfth and last entry row, taken from the third page, which holds only
        // 2 rows.
        assertEquals(JSON.parseArray("['垫圈','120.00','0.8000','2026-12-12']", String.class), rows.get(12));
        // 13 = 1 header row + 12 entry rows.
        assertEquals(13, rows.size());
        List<DynamicObject> logs = DataStore.rows("bos_exportlog");
        DynamicObject log = logs.get(logs.size() - 1);
        // This pins the type code written for an entry export; the list export test expects "1".
        assertEquals("4", log.getString("expttype"));
        // complete counts the entry rows written, not the header.
        assertEquals(12, log.getInt("complete"));
        // The log's download url must resolve to the very file returned, or a download from the
        // log would give another file.
        assertEquals(file, HostFileService.resolve(log.getString("downloadurl")));
        assertTrue(FormView.CLIENT.contains("[close] bos_exportentryconfig"));
    }

    /**
     * The trailing ints are zero-based entry row indices; 0 to 6 covers the whole first page and
     * two rows of the second.
     */
    @Test
    void onlyTheSelectedRowsAreExported() throws Exception {
        // across a full page: its last selected row is kept
        List<List<String>> rows = rows(ExportExample.exportEntry("demo_salesorder", "1004", "exportentry", 0, 1, 2, 3, 4, 5, 6));
        // Seven selected rows plus the header.
        assertEquals(8, rows.size());
        // Index 5 holds selected row 4, the last one of the first page.
        assertEquals("50.00", rows.get(5).get(1));
        // on the second page of a split entry, and on a bill not split into pages
        rows = rows(ExportExample.exportEntry("demo_salesorder", "1004", "exportentry", 6, 8));
        assertEquals("70.00", rows.get(1).get(1));
        assertEquals("90.00", rows.get(2).get(1));
        assertEquals(3, rows.size());
        // with a gap reaching past the page of the first
        rows = rows(ExportExample.exportEntry("demo_salesorder", "1004", "exportentry", 0, 7));
        // Row 2 of the sheet is entry row 7, with quantity 80.00.
        assertEquals("80.00", rows.get(2).get(1));
        assertEquals(3, rows.size());
        // Bill 1001 is not split into pages; index 1 is its second entry row.
        rows = rows(ExportExample.exportEntry("demo_salesorder", "1001", "exportentry", 1));
        assertEquals(JSON.parseArray("['螺母','200.00','5.0025','2026-11-25']", String.class), rows.get(1));
        assertEquals(2, rows.size());
    }

    @Test
    void onlyVisibleColumnsAreWrittenWithTheValuesTheGridShows() throws Exception {
        // Builds a changed copy of the demo input: it hides one entry field, adds a combo and a
        // boolean field, and sets their values on the first row of bill 1001.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/demo.json")), StandardCharsets.UTF_8));
        List<Object> fields = input.getJSONObject("entities").getJSONObject("demo_salesorder").getJSONArray("fields");
        // The last field of the bill entity is the entry, and its own "fields" array holds the
        // entry columns.
        List<Object> entryFields = ((JSONObject)fields.get(fields.size() - 1)).getJSONArray("fields");
        ((JSONObject)entryFields.get(2)).put("visible", false);
        // The combo stores the values A and B, and the sheet is expected to show the caption of
        // the stored value.
        entryFields.add(JSON.parseObject("{'key':'state','type':'ComboProp','caption':'状态','items':[{'value':'A','caption':'未发货'},{'value':'B','caption':'已发货'}]}"));
        entryFields.add(JSON.parseObject("{'key':'gift','type':'BooleanProp','caption':'赠品'}"));
        // Only the first entry row of the first bill gets values for the new fields, which is the
        // row checked below.
        input.getJSONObject("data").getJSONArray("demo_salesorder").getJSONObject(0)
            .getJSONArray("entryentity").getJSONObject(0).fluentPut("state", "B").fluentPut("gift", true);
        // The changed input goes to a file under target because HostInput.load takes a path.
        File changed = new File("target/j5-layout.json");
        Files.write(changed.toPath(), input.toJSONString().getBytes(StandardCharsets.UTF_8));
        HostInput.load(changed.getPath());
        List<List<String>> rows = rows(ExportExample.exportEntry("demo_salesorder", "1001", "exportentry"));
        // The hidden third field (单价) has no column, and the two added fields follow the existing
        // ones in field order.
        assertEquals(JSON.parseArray("['物料','数量','交货日期','状态','赠品']", String.class), rows.get(0));
        // Combo value B is written as its caption, and the boolean true as 是.
        assertEquals(JSON.parseArray("['螺栓','100.00','2026-11-20','已发货','是']", String.class), rows.get(1));
    }

    @Test
    void aBillViewWithoutTheGrantIsRefusedAndRowsOverTheFileLimitAreZipped() throws Exception {
        // User 1002 lacks the grant for the exportentry operation, so no file is returned.
        kd.bos.context.RequestContext.get().setUserId(1002L);
        assertNull(ExportExample.exportEntry("demo_salesorder", "1004", "exportentry"));
        assertTrue(FormView.CLIENT.contains("[error] 您没有“销售订单”的“引出分录”操作的功能权限。"), FormView.CLIENT.toString());
        // A refused export writes no log row.
        assertEquals(2, DataStore.rows("bos_exportlog").size(), "only the input's logs");
        // The user is set back to 1001 because the zip case below needs an export that is allowed.
        kd.bos.context.RequestContext.get().setUserId(1001L);
        // maxFileRowSize is a static field shared with every other test, so its value is saved
        // here and restored in the finally block.
        int limit = ExportFileInfo.maxFileRowSize;
        // With 5 rows per file, the 12 entry rows split into 5, 5 and 2, which gives 3 entries in
        // the zip.
        ExportFileInfo.maxFileRowSize = 5;
        try (ZipFile zip = new ZipFile(ExportExample.exportEntry("demo_salesorder", "1004", "exportentry"))) {
            assertEquals(3, zip.size());
        } finally {
            ExportFileInfo.maxFileRowSize = limit;
        }
    }

    /**
     * Opens the xlsx, turns each row of the first sheet into cell strings with Sheets.cells, and
     * closes the workbook through try-with-resources. Rows that were never created in the sheet
     * are not listed, so list indices count the rows that were written.
     */
    private static List<List<String>> rows(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                rows.add(cells(row));
            }
        }
        return rows;
    }
}
