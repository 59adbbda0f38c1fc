/*
 * Drives the export of a bill's entry rows by an entry import template through ExportExample, then
 * checks the workbook written, the newest bos_exportlog row and the client actions that
 * FormView.CLIENT records as text. Every test starts from example/demo.json. Tests that need other
 * data rewrite it through Inputs.load, and the two helpers at the end find the entry's field list
 * and the template array inside that JSON. One test calls ExportEntryTemplateThread directly, with
 * no view around it, to reach the sheet's row limit.
 */
package kd.bos.form.exportentry;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExportExample;
import kd.bos.example.Inputs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.dto.ExportEntryTemplateResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostFileService;
import kd.bos.host.HostInput;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.service.metadata.export.ExportWriterFormat;

/** J6: export a bill's entries by entry template, as the example drives it (the sample's page size is 5). */
class ExportEntryByTemplateTest {

    @BeforeEach
    void load() throws Exception {
        // Restores the sample before each test, since several tests change loaded sections or the
        // data store in place.
        HostInput.load("example/demo.json");
    }

    @Test
    void eachEntryOnItsSheetInTheTemplatesOrderWithSubEntryRowsBesideTheirParentRow() throws Exception {
        File file = ExportExample.exportEntryByTemplate("demo_salesorder", "1004", "exportentrybytpl");
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            // The sheet is named after the entry's caption and key, and row 0 puts each entity's
            // caption over the first column it owns. The sub-entry batchno therefore starts at
            // column 3.
            Sheet sheet = wb.getSheet("物料明细 # entryentity");
            assertEquals(JSON.parseArray("['物料明细 # entryentity','','','批次明细 # subentryentity']", String.class),
                cells(sheet.getRow(0)));
            assertEquals(JSON.parseArray("['material.number','deliverydate','qty','batchno','batchqty']", String.class),
                cells(sheet.getRow(2)));
            assertEquals(JSON.parseArray("['*物料.编码','交货日期','数量','批号','批次数量']", String.class), cells(sheet.getRow(3)));
            // Data starts at row 4, after the caption row, a blank row 1, the key row 2 and the
            // caption row 3. The entry's cells are written once, on the first of its sub-entry
            // rows.
            assertEquals(JSON.parseArray("['NZL001','2026-12-01','10.00','B-01','4.00']", String.class), cells(sheet.getRow(4)));
            // The second sub-entry row of the same entry leaves the three entry columns blank.
            assertEquals(JSON.parseArray("['','','','B-02','6.00']", String.class), cells(sheet.getRow(5)));
            assertEquals(JSON.parseArray("['NZL002','2026-12-02','20.00','B-03','20.00']", String.class), cells(sheet.getRow(6)));
            // The last data row carries no sub-entry cells, so cells stops after its three entry
            // columns.
            assertEquals(JSON.parseArray("['NZL003','2026-12-12','120.00']", String.class), cells(sheet.getRow(16)));
            assertNull(sheet.getRow(17));
            // The extra sheet table is written hidden beside the data sheet.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("table")));
        }
        // The last row is the log of this export, written after the rows the input already holds.
        DynamicObject log = DataStore.rows("bos_exportlog").get(DataStore.rows("bos_exportlog").size() - 1);
        assertEquals("5", log.getString("expttype"));
        // The data runs from row 4 to row 16, thirteen rows, and row 5 holds only a sub-entry row,
        // while the log counts 12.
        assertEquals(12, log.getInt("complete"));
        // The log's download URL resolves to the very file the example downloaded.
        assertEquals(file, HostFileService.resolve(log.getString("downloadurl")));
        assertTrue(FormView.CLIENT.contains("[close] bos_exportingentry_tpl"), FormView.CLIENT.toString());
    }

    @Test
    void noTemplateOffersToCreateOneDisabledOnesAreRefusedAndSeveralArePicked() throws Exception {
        // Removing the template table leaves no template, so the user is asked to create one. The
        // recorded answer Yes opens the template form and no file comes back.
        Inputs.load(input -> input.getJSONObject("data").remove("bos_importentry_template"));
        assertNull(ExportExample.exportEntryByTemplate("demo_salesorder", "1004", "exportentrybytpl"));
        assertEquals(JSON.parseArray("['[confirm] 无可用的单据体导入模板，是否前往新增单据体导入模板？','[answer] Yes',"
            + "'[form] bos_importentry_template']", String.class), FormView.CLIENT);

        // This load starts again from the sample, so the table is back and only its first template
        // is disabled; the user gets an error instead of the offer.
        Inputs.load(input -> templates(input).getJSONObject(0).put("enable", "0"));
        assertNull(ExportExample.exportEntryByTemplate("demo_salesorder", "1004", "exportentrybytpl"));
        assertEquals("[error] 无可用的单据体导入模板，请启用已有或新增可用的单据体导入模板。", FormView.CLIENT.get(0));

        // The copy keeps only the tree rows with id 1 and 2, so a template that exports one column
        // is put before the original. With two templates, the picker is shown.
        Inputs.load(input -> {
            JSONObject second = JSON.parseObject(templates(input).getJSONObject(0).toJSONString());
            second.put("id", 910002);
            second.getJSONArray("treeentryentity").removeIf(r -> ((JSONObject)r).getIntValue("id") > 2);
            templates(input).add(0, second);
        });
        // Bill 1001 is used here, so row 5 is its second entry.
        File file = ExportExample.exportEntryByTemplate("demo_salesorder", "1001", "exportentrybytpl");
        assertTrue(FormView.CLIENT.contains("[close] bos_downloadentrytemplate"), FormView.CLIENT.toString());
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            // Only material.number is written, which shows the shortened copy was the one used.
            assertEquals(JSON.parseArray("['material.number']", String.class), cells(sheet.getRow(2)));
            assertEquals(JSON.parseArray("['NZL002']", String.class), cells(sheet.getRow(5)));
        }
    }

    @Test
    void onlyTheSelectedRowsAreExported() throws Exception {
        // The client log is cleared because this test drives the view itself instead of going
        // through exportEntryByTemplate.
        FormView.CLIENT.clear();
        BillView bill = BillView.open("demo_salesorder", 1004L);
        ((EntryGrid)bill.getControl("entryentity")).selectRows(1, 3);
        bill.invokeOperation("exportentrybytpl");
        ExportExample.answerAndPoll(MessageBoxResult.Yes);
        try (XSSFWorkbook wb = new XSSFWorkbook(ExportExample.downloaded())) {
            Sheet sheet = wb.getSheetAt(0);
            // The entry at index 1 keeps its sub-entry batch B-03 beside it.
            assertEquals(JSON.parseArray("['NZL002','2026-12-02','20.00','B-03','20.00']", String.class), cells(sheet.getRow(4)));
            assertEquals(JSON.parseArray("['NZL001','2026-12-04','40.00']", String.class), cells(sheet.getRow(5)));
            // Exactly two data rows are written, one per selected entry.
            assertNull(sheet.getRow(6));
        }
    }

    @Test
    void anEntryOverTheSheetsRowLimitFailsAndStillReleasesTheCaller() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        EntryGrid grid = BillView.open("demo_salesorder", 1004L).getControl("entryentity");
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            // The thread runs on the test's own thread through call. Passed 1048576, it ends
            // uncompleted with an error that names that row count.
            ExportEntryTemplateResult result = new ExportEntryTemplateThread(RequestContext.get(), latch, wb, grid,
                new PageCache("j6"), new ExportWriterFormat("entryentity", "物料明细", 0), wb.createSheet(), false,
                1048576, 0).call();
            assertFalse(result.isCompleted());
            assertTrue(result.getErrorMsg().contains("超出Excel文件最大行数1048576行"), result.getErrorMsg());
        }
        // The latch is counted down even though the export failed, so a caller waiting on it is
        // released.
        assertEquals(0, latch.getCount());
    }

    @Test
    void matchIdItemClassAndMultiBasedataFieldsGetTheirColumnsAndValues() throws Exception {
        // Adds three fields to the entry, three template rows under tree row 1 that export them,
        // and an itemclass value of 202 on the first entry of the first bill.
        Inputs.load(input -> {
            entryFields(input).fluentAdd(JSON.parseObject("{'key':'pid','type':'LongProp','caption':'上级'}"))
                .fluentAdd(JSON.parseObject("{'key':'itemclass','type':'ItemClassProp','caption':'关联物料','ref':'bd_material'}"))
                .add(JSON.parseObject("{'key':'tags','type':'MulBasedataProp','caption':'标签','ref':'bd_material'}"));
            templates(input).getJSONObject(0).getJSONArray("treeentryentity").fluentAdd(
                JSON.parseObject("{'id':8,'pid':1,'entitynumber':'entryentity.$matchid$','isimport':true}")).fluentAdd(
                JSON.parseObject("{'id':9,'pid':1,'entitynumber':'itemclass','isimport':true}")).add(
                JSON.parseObject("{'id':10,'pid':1,'entitynumber':'tags','isimport':true,'importprop':'number'}"));
            input.getJSONObject("data").getJSONArray("demo_salesorder").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(0).put("itemclass", 202);
        });
        try (XSSFWorkbook wb = new XSSFWorkbook(ExportExample.exportEntryByTemplate("demo_salesorder", "1001", "exportentrybytpl"))) {
            Sheet sheet = wb.getSheetAt(0);
            // The key entryentity.$matchid$ is written as entryentity_$matchid$. itemclass spreads
            // over a number and a name column, and tags uses its importprop, number.
            assertEquals(JSON.parseArray("['material.number','deliverydate','qty','entryentity_$matchid$','itemclass.number',"
                + "'itemclass.name','tags.number','batchno','batchqty']", String.class), cells(sheet.getRow(2)));
            // The itemclass captions join the field caption and the property with 、 while the
            // others use a dot.
            assertEquals(JSON.parseArray("['*物料.编码','交货日期','数量','匹配id','关联物料、编码','关联物料、名称','标签.编码','批号',"
                + "'批次数量']", String.class), cells(sheet.getRow(3)));
            // 10011 is the first entry's match id. Item class 202 shows as NZL002 and 螺母, and tags
            // is empty.
            assertEquals(JSON.parseArray("['NZL001','2026-11-20','100.00','10011','NZL002','螺母','']", String.class), cells(sheet.getRow(4)));
            // The second entry has no item class, so both of its columns stay blank.
            assertEquals(JSON.parseArray("['NZL002','2026-11-25','200.00','10012','','','']", String.class), cells(sheet.getRow(5)));
        }
    }

    @Test
    void aFailedExportTellsTheUserAndClosesTheForm() throws Exception {
        // Points the file root at pom.xml. The export then shows 导出异常 between opening and closing
        // the progress form bos_exportingentry_tpl, and no file comes back.
        Inputs.load(input -> input.getJSONObject("settings").put("fileRoot", "pom.xml"));
        assertNull(ExportExample.exportEntryByTemplate("demo_salesorder", "1004", "exportentrybytpl"));
        assertEquals(JSON.parseArray("['[form] bos_exportingentry_tpl','[error] 导出异常。','[close] bos_exportingentry_tpl']",
            String.class), FormView.CLIENT);
    }

    @Test
    void subEntryRowsStayBesideTheirParentRowInALaterBatch() throws Exception {
        Inputs.load(input -> {
            // A page size of 100000 lets the 50001 entries below go through in one page.
            input.getJSONObject("settings").put("entryPageSize", 100000);
            JSONArray rows = input.getJSONObject("data").getJSONArray("demo_salesorder").getJSONObject(0).getJSONArray("entryentity");
            // Pads the entry with rows that hold only an id, up to index 50000, so the array ends
            // 50001 rows long.
            for (int i = rows.size(); i <= 50000; i++) {
                rows.add(new JSONObject().fluentPut("id", 20000000 + i));
            }
            rows.getJSONObject(50000).put("subentryentity", JSON.parseArray("[{'id':2,'batchno':'B-50000'}]"));
        });
        try (XSSFWorkbook wb = new XSSFWorkbook(ExportExample.exportEntryByTemplate("demo_salesorder", "1001", "exportentrybytpl"))) {
            // Data starts at row 4, so the entry at index 50000 lands on row 50004. Its entry
            // columns are blank because the padded row has no values, and its sub-entry batch sits
            // beside it.
            assertEquals(JSON.parseArray("['','','','B-50000']", String.class), cells(wb.getSheetAt(0).getRow(50004)));
        }
    }

    /**
     * In the sample, the last element of the bill's fields is the entry, and its own fields array
     * is what this returns.
     */
    private static JSONArray entryFields(JSONObject input) {
        JSONArray fields = Inputs.entity(input, "demo_salesorder").getJSONArray("fields");
        return fields.getJSONObject(fields.size() - 1).getJSONArray("fields");
    }

    private static JSONArray templates(JSONObject input) {
        return input.getJSONObject("data").getJSONArray("bos_importentry_template");
    }
}
