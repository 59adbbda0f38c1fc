/*
 * Exports a sales order list by its import template through ExportExample, passing the selected
 * primary keys, or none, after the form and operation keys. The tests check the written workbook,
 * the bos_exportlog rows and the client actions in FormView.CLIENT. They cover field masking and
 * the hidden sheet that goes with it, the plain all-fields layout with no template, the tips for
 * nothing to export, a refused grant, file name length and a parent list gone before the task
 * runs. Each test starts from example/demo.json and changes it through Inputs.load or the data
 * store.
 */
package kd.bos.form.operate.listop;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.alibaba.fastjson.JSON;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExportExample;
import kd.bos.example.Inputs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostInput;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** J2: export list data by template, from a list view with rows selected, as the example drives it. */
class ExportListTest {

    @BeforeEach
    void load() throws Exception {
        HostInput.load("example/demo.json");
    }

    @Test
    void exportsSelectedRowsByTheEntitysTemplateAndLogsTheDownload() throws Exception {
        // false is the export-all flag, and 1002 and 1001 are the bills selected.
        File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1002", "1001");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(JSON.parseArray("['customer.number','customer.name','billno','amount','qty','material.number']",
                String.class), cells(sheet.getRow(2)));
            // Row 4 is the first bill with its first entry row. The customer name already shows
            // masked as 华南**公司.
            assertEquals(JSON.parseArray("['C001','华南**公司','SO-001','1,250.50','100.00','NZL001']", String.class),
                cells(sheet.getRow(4)));
            // The bill's second entry row leaves the header columns blank and fills only the entry
            // columns.
            assertEquals(JSON.parseArray("['','','','','200.00','NZL002']", String.class), cells(sheet.getRow(5)));
            assertEquals("SO-002", cells(sheet.getRow(6)).get(2));
            assertNull(sheet.getRow(7));
        }
        List<DynamicObject> logs = DataStore.rows("bos_exportlog");
        // The complete count on the new log is 2, one per selected bill.
        assertEquals(3, logs.size(), "the input's two logs and the export's");
        assertEquals("2", logs.get(2).getString("expttype"));
        assertEquals(2, logs.get(2).getInt("complete"));
        assertEquals("U1001", logs.get(2).getDynamicObject("creator").getString("number"));
        assertNotNull(logs.get(2).get("finishtime"));
        assertTrue(FormView.CLIENT.contains("[close] bos_exportdataprogress"));
    }

    @Test
    void fieldsTheUserMayNotReadShowStarsAndMaskedColumnsAreListedInAHiddenSheet() throws Exception {
        // Makes amount and qty unreadable for user 1001 on demo_salesorder, so both print as
        // ******.
        Inputs.load(input -> input.put("fieldRules", JSON.parseObject("{'1001': {'demo_salesorder': ['amount', 'qty']}}")));
        File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            assertEquals(JSON.parseArray("['C001','华南**公司','SO-001','******','******','NZL001']", String.class),
                cells(wb.getSheetAt(0).getRow(4)));
            Sheet hidden = wb.getSheet("sensitive_fields_sheet");
            assertTrue(wb.isSheetHidden(wb.getSheetIndex(hidden)));
            // The hidden sheet lists customer.name, the column whose value shows masked, one key
            // per row.
            assertEquals("customer.name", hidden.getRow(0).getCell(0).getStringCellValue());
            assertNull(hidden.getRow(1), "the unchanged customer.number is not listed");
        }
    }

    @Test
    void withoutTemplatesEveryImportableFieldIsWrittenAsTheListShowsIt() throws Exception {
        // Without template 900001, every importable field is written in list form, 13 columns for
        // the first bill.
        DataStore.remove("bos_importtemplate", 900001L);
        File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(JSON.parseArray("['SO-001','2026-11-02','C001','华南**公司','暂存','是','1,250.50','首单',"
                + "'NZL001','螺栓','100.00','2.5000','2026-11-20']", String.class), cells(sheet.getRow(4)));
            // Columns 8 to 12 are the entry fields, the only ones filled on the second entry row.
            assertEquals(JSON.parseArray("['NZL002','螺母','200.00','5.0025','2026-11-25']", String.class),
                cells(sheet.getRow(5)).subList(8, 13));
        }
    }

    @Test
    void noSelectionWithoutExportAllOptionOnlyTips() throws Exception {
        assertNull(ExportExample.exportList("demo_salesorder", "exportlist", false));
        assertTrue(FormView.CLIENT.contains("[tip] 请选择要导出的数据。"), FormView.CLIENT.toString());
        // Empties the table; the same call with nothing selected now gets the no-data tip instead.
        DataStore.rows("demo_salesorder").forEach(row -> DataStore.remove("demo_salesorder", row.getPkValue()));
        assertNull(ExportExample.exportList("demo_salesorder", "exportlist", false));
        assertTrue(FormView.CLIENT.contains("[tip] 暂无数据可以导出。"), FormView.CLIENT.toString());
        // Neither tip leaves a concurrency slot held.
        assertEquals(0, ConcurrencyLimiter.held(), "a tip gives the concurrency slot back");
    }

    @Test
    void aUserWithoutTheGrantIsRefused() throws Exception {
        // User 1002 has no grant for the operation in the sample.
        kd.bos.context.RequestContext.get().setUserId(1002L);
        assertNull(ExportExample.exportList("demo_salesorder", "exportlist", false, "1001"));
        assertTrue(FormView.CLIENT.get(0).startsWith("[error] 您没有“销售订单”的“引出数据（按引入模板）”"),
            FormView.CLIENT.toString());
    }

    @Test
    void aLongChineseFileNameIsCutToTheFileServicesByteLimit() throws Exception {
        StringBuilder name = new StringBuilder("x");
        // The name is x followed by 74 单. In UTF-8 that is 1 + 74 × 3 = 223 bytes before the rest
        // of the file name is added. getBytes counts in the platform's default charset.
        for (int i = 0; i < 74; i++) {
            name.append('单');
        }
        DataStore.find("bos_importtemplate", 900001L).set("name", name.toString());
        File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
        assertTrue(file.getName().getBytes().length <= 250 && file.getName().endsWith(".xlsx"), file.getName());
    }

    @Test
    void aListGoneFromTheSessionBeforeTheTaskRunsFailsWithItsMessage() throws Exception {
        FormView.CLIENT.clear();
        // Drives the list directly, so the progress form can be changed before the task is
        // answered.
        ListView.open("demo_salesorder", false, "1001").invokeOperation("exportlist");
        IFormView progress = SessionManager.getCurrent().getViews().stream().filter(v -> !((FormView)v).isClosed()
            && "bos_exportdataprogress".equals(v.getFormShowParameter().getFormId())).findFirst().get();
        // Gives the progress form a parent page id that no open view has, standing for a list that
        // has left the session.
        progress.getFormShowParameter().setParentPageId("expired");
        ExportExample.answerAndPoll(MessageBoxResult.Yes);
        assertTrue(FormView.CLIENT.contains("[error] 父列表已经关闭，无法获取需要导出的单据。"), FormView.CLIENT.toString());
        // The failure leaves the progress form open until the user closes it.
        progress.close();
        assertTrue(((FormView)progress).isClosed(), "the user closes the form that shows the error");
    }
}
