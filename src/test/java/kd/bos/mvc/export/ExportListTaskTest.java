/*
 * Tests exporting a list by its list columns through ExportExample.exportList, which takes the
 * entity, the operation, whether to export the whole list, and the keys of the selected bills. The
 * tests check the xlsx header layout with merged cells, the values as the list shows them, CSV
 * output driven by the entity's export settings, user column settings, masked fields, a summary
 * line, and cancelling. Settings are changed either by rewriting the input before a load or by
 * editing a HostInput section between two exports.
 */
package kd.bos.mvc.export;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExportExample;
import kd.bos.example.Inputs;
import kd.bos.host.DataStore;
import kd.bos.host.HostFileService;
import kd.bos.host.HostInput;
import kd.bos.mvc.form.FormView;

/** J4: export a list by its list columns, as the example drives it. */
class ExportListTaskTest {

    /**
     * The ten column captions in list order: six bill columns, then four entry columns. It is used
     * for the second header row and for the CSV header.
     */
    private static final String HEADER = "['单据编号','业务日期','客户','单据状态','加急','金额','物料','数量','单价','交货日期']";

    @BeforeEach
    void load() throws Exception {
        HostInput.load("example/demo.json");
    }

    @Test
    void exportsTheSelectedRowsAsTheListShowsThemAndLogsTheDownload() throws Exception {
        // false with keys exports only bills 1001 and 1002.
        File file = ExportExample.exportList("demo_salesorder", "exportlistbylist", false, "1001", "1002");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            // The first header row holds the bill captions and one group caption for the entry;
            // the entry's field captions are on the second row.
            assertEquals(JSON.parseArray("['单据编号','业务日期','客户','单据状态','加急','金额','物料明细','','','']",
                String.class), cells(sheet.getRow(0)));
            assertEquals(JSON.parseArray(HEADER, String.class).subList(6, 10), cells(sheet.getRow(1)).subList(6, 10));
            // The group caption spans the four entry columns G to J.
            assertTrue(sheet.getMergedRegions().contains(CellRangeAddress.valueOf("G1:J1")));
            // Each bill column spans both header rows.
            assertTrue(sheet.getMergedRegions().contains(CellRangeAddress.valueOf("A1:A2")));
            // Values are written as the list shows them: a masked customer, the status caption, √
            // for true, and the amount with a thousands separator.
            assertEquals(JSON.parseArray("['SO-001','2026-11-02','华南**公司','暂存','√','1,250.5','螺栓','100','2.5',"
                + "'2026-11-20']", String.class), cells(sheet.getRow(2)));
            // The amount cell stays numeric even though it is shown formatted.
            assertEquals(1250.5, sheet.getRow(2).getCell(5).getNumericCellValue());
            assertEquals(CellType.NUMERIC, sheet.getRow(3).getCell(8).getCellType());
            // The second line of SO-001 repeats the bill number, because values of the bill are
            // filled in on later lines by default.
            assertEquals(JSON.parseArray("['SO-001','螺母','5.0025']", String.class),
                Arrays.asList(cells(sheet.getRow(3)).get(0), cells(sheet.getRow(3)).get(6), cells(sheet.getRow(3)).get(8)));
            assertEquals(JSON.parseArray("['SO-002','2026-11-15','北方**集团','已审核','','88','垫圈','8','11']",
                String.class), cells(sheet.getRow(4)));
            // Nothing is written after the selected bills' lines.
            assertNull(sheet.getRow(5));
        }
        DynamicObject log = DataStore.rows("bos_exportlog").get(DataStore.rows("bos_exportlog").size() - 1);
        // The list export type code, against "4" for an entry export.
        assertEquals("1", log.getString("expttype"));
        // complete counts bills, not lines: SO-001 has two lines but counts once.
        assertEquals(2, log.getInt("complete"));
        assertEquals(file, HostFileService.resolve(log.getString("downloadurl")));
    }

    @Test
    void theWholeListGoesToExcelOrToCsvByTheEntitysSetting() throws Exception {
        // true exports the whole list; the user is first asked to confirm the number of bills,
        // here 4.
        File file = ExportExample.exportList("demo_salesorder", "exportlistbylist", true);
        assertTrue(FormView.CLIENT.contains("[confirm] 当前操作将导出4张销售订单，确定是否导出？"), FormView.CLIENT.toString());
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            // SO-003 has no lines, so it takes one row with four cells, and its zero amount is
            // blank.
            assertEquals(JSON.parseArray("['SO-003','2026-12-01','华南**公司','已提交']", String.class),
                cells(sheet.getRow(5)), "a bill without lines is one row; a zero amount is left blank");
        }
        // CSV, and the bill's values are not repeated on its later lines when fill-parent is off
        HostInput.section("exportSettings").put("demo_salesorder",
            JSONObject.parseObject("{'csvAtList': true, 'fillParentAtList': false}"));
        file = ExportExample.exportList("demo_salesorder", "exportlistbylist", true);
        // csvAtList switches the output to a .csv file.
        assertTrue(file.getName().endsWith(".csv"), file.getName());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The first line may begin with a byte-order mark, which is removed before comparing.
        assertEquals(String.join(",", JSON.parseArray(HEADER, String.class)), lines.get(0).replace("\uFEFF", ""));
        // The formatted amount contains a comma, so it is quoted.
        assertEquals("SO-001,2026-11-02,华南**公司,暂存,√,\"1,250.5\",螺栓,100,2.5,2026-11-20", lines.get(1));
        // With fillParentAtList off, a later line writes an empty quoted first cell and leaves the
        // other bill columns empty.
        assertEquals("\"\",,,,,,螺母,200,5.0025,2026-11-25", lines.get(2));
        // A bill without lines still writes all ten columns, with the entry ones left empty.
        assertEquals("SO-003,2026-12-01,华南**公司,已提交,,,,,,", lines.get(4));
        // 17 lines = 1 header + 2 (SO-001) + 1 (SO-002) + 1 (SO-003) + 12 (SO-004).
        assertEquals(17, lines.size(), "SO-004 has 12 lines");
    }

    @Test
    void theUsersColumnSettingsOutrankTheLists(@TempDir Path dir) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/demo.json")),
            StandardCharsets.UTF_8));
        // User 1001's settings hide urgent and show remark, which the list does not show by
        // default.
        input.put("userSettings", JSON.parseObject("{'1001': {'demo_salesorder': [{'listFieldKey': 'urgent', "
            + "'visible': 0}, {'listFieldKey': 'remark', 'visible': 11}]}}"));
        Path path = dir.resolve("input.json");
        Files.write(path, input.toJSONString().getBytes(StandardCharsets.UTF_8));
        HostInput.load(path.toString());
        File file = ExportExample.exportList("demo_salesorder", "exportlistbylist", false, "1001");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            // urgent (加急) is gone, and remark (备注) comes before the entry group.
            assertEquals(JSON.parseArray("['单据编号','业务日期','客户','单据状态','金额','备注','物料明细']", String.class),
                cells(wb.getSheetAt(0).getRow(0)).subList(0, 7));
        }
    }

    @Test
    void fieldsTheUserMayNotReadShowStars() throws Exception {
        // A field rule on amount for user 1001 masks that column.
        Inputs.load(input -> input.put("fieldRules", JSON.parseObject("{'1001': {'demo_salesorder': ['amount']}}")));
        File file = ExportExample.exportList("demo_salesorder", "exportlistbylist", false, "1002");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            // The masked amount is written as six stars, not as the value.
            assertEquals(JSON.parseArray("['SO-002','2026-11-15','北方**集团','已审核','','******','垫圈','8','11']",
                String.class), cells(wb.getSheetAt(0).getRow(2)));
        }
    }

    @Test
    void theSummaryLineTotalsTheColumnsMarkedForSumming() throws Exception {
        // Enables the summary line and marks amount, and the entry's qty and price, for summing.
        // Column 7 is the entry group, and its items are its fields.
        Inputs.load(input -> {
            input.put("exportSettings", JSON.parseObject("{'demo_salesorder': {'summaryLine': true}}"));
            JSONArray columns = Inputs.entity(input, "demo_salesorder").getJSONArray("listColumns");
            columns.set(5, JSON.parseObject("{'key': 'amount', 'summary': true}"));
            columns.getJSONObject(7).getJSONArray("items").set(1, JSON.parseObject("{'key': 'qty', 'summary': true}"));
            columns.getJSONObject(7).getJSONArray("items").set(2, JSON.parseObject("{'key': 'price', 'summary': true}"));
        });
        File file = ExportExample.exportList("demo_salesorder", "exportlistbylist", false, "1001", "1002");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            // The row after the three data lines: amount 1250.5 + 88 = 1,338.50, qty 100 + 200 + 8
            // = 308.00, price 2.5 + 5.0025 + 11 = 18.5025.
            assertEquals(JSON.parseArray("['合计','','','','','1,338.50','','308.00','18.5025']", String.class),
                cells(wb.getSheetAt(0).getRow(5)));
        }
        HostInput.section("exportSettings").getJSONObject("demo_salesorder").put("csvAtList", true);
        file = ExportExample.exportList("demo_salesorder", "exportlistbylist", false, "1001", "1002");
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The CSV ends with the same totals, the amount is quoted because of its comma, and the
        // trailing comma stands for the empty tenth column.
        assertEquals("合计,,,,,\"1,338.50\",,308.00,18.5025,", lines.get(lines.size() - 1));
    }

    @Test
    void cancellingACsvExportOfSelectedRowsStopsItCleanly() throws Exception {
        List<Object> keys = new ArrayList<>();
        Inputs.load(input -> {
            input.put("exportSettings", JSON.parseObject("{'demo_salesorder': {'csvAtList': true}}"));
            JSONArray bills = input.getJSONObject("data").getJSONArray("demo_salesorder");
            // 10001 selected copies, with csv output, so the cancel arrives while rows are still
            // being written.
            for (int i = 0; i < 10001; i++) {
                JSONObject bill = (JSONObject)bills.getJSONObject(0).clone();
                bill.put("id", 20000 + i);
                bill.put("entryentity", new JSONArray());
                bills.add(bill);
                keys.add(20000 + i);
            }
        });
        assertNull(ExportExample.clickOnProgress("btncancel", "demo_salesorder", "exportlistbylist", keys.toArray()));
        assertTrue(FormView.CLIENT.contains("[success] 导出数据已被终止。"), FormView.CLIENT.toString());
        DynamicObject log = DataStore.rows("bos_exportlog").get(DataStore.rows("bos_exportlog").size() - 1);
        // An empty logs field shows that the cancel ended the task without an error.
        assertNull(log.get("logs"), "the task stopped without an error");
    }
}
