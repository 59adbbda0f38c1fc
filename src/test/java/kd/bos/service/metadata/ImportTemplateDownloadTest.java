/*
 * Tests import template download. ExportExample.downloadImportTemplate gives the written xlsx, and
 * ExportWriterBuilder.build gives the layout as a JSON array of formats, in which "next" holds the
 * entry formats. In the sheet, row 0 holds entity captions with keys, row 1 the instructions, row
 * 2 the field keys, row 3 the captions with * for fields that must be input, and data starts at
 * row 4. Template id 0 takes all importable fields; 900001 is a stored template that sets fields,
 * order and must-input. Some tests drive ExportWriter and ExportWriterFormat.ready directly.
 */
package kd.bos.service.metadata;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.example.ExportExample;
import kd.bos.example.Inputs;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostInput;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;

/** J1: import template download, through the builder and the writer as the example joins them. */
class ImportTemplateDownloadTest {

    @BeforeEach
    void load() throws Exception {
        HostInput.load("example/demo.json");
    }

    @Test
    void writesHeaderRowsAndDataOfAllImportableFields() throws Exception {
        // Template id 0 and no plugin: every importable field of the bill and its entries.
        File file = ExportExample.downloadImportTemplate("demo_salesorder", 0, null);
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("销售订单 # demo_salesorder", cells(sheet.getRow(0)).get(0));
            assertTrue(cells(sheet.getRow(1)).get(0).contains("红色带星号"));
            // A basedata field is split into a number column and a name column.
            assertEquals(JSON.parseArray("['billno','bizdate','customer.number','customer.name','billstatus','urgent',"
                + "'amount','remark','material.number','material.name','qty','price','deliverydate','batchno','batchqty']", String.class),
                cells(sheet.getRow(2)));
            List<String> captions = cells(sheet.getRow(3));
            // A * marks a field that must be input; 客户.名称 has none.
            assertEquals("*单据编号", captions.get(0));
            assertEquals("*客户.编码", captions.get(2));
            assertEquals("客户.名称", captions.get(3));
            assertEquals("单据状态", captions.get(4));
            // The entry's heading starts at column 8, after the bill's eight columns.
            assertEquals("物料明细 # entryentity", cells(sheet.getRow(0)).get(8));
            List<String> first = cells(sheet.getRow(4));
            assertEquals(JSON.parseArray("['SO-001','2026-11-02']", String.class), first.subList(0, 2));
            // Booleans are written as 是, and the amount as a plain number.
            assertEquals(JSON.parseArray("['暂存','是','1250.5','首单']", String.class), first.subList(4, 8));
            assertEquals(JSON.parseArray("['100','2.5','2026-11-20']", String.class), first.subList(10, 13));
            // The second line of SO-001 takes its own row; column 10 holds its quantity.
            assertEquals("200", cells(sheet.getRow(5)).get(10));
            assertEquals("SO-002", cells(sheet.getRow(6)).get(0));
            assertEquals("SO-003", cells(sheet.getRow(7)).get(0));
            // Drop-down items are kept on a hidden sheet.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("dropdown_items_sheet")));
        }
    }

    @Test
    void templateFileHoldsOnlyItsFieldsInItsOrderWithBasedataValues() throws Exception {
        // Template 900001 keeps only its own fields, in its own order, with the entry fields after
        // the bill fields.
        File file = ExportExample.downloadImportTemplate("demo_salesorder", 900001, null);
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(JSON.parseArray("['customer.number','customer.name','billno','amount','qty','material.number']",
                String.class), cells(sheet.getRow(2)));
            assertEquals(JSON.parseArray("['*客户.编码','客户.名称','*单据编号','金额','*数量','*物料.编码']", String.class),
                cells(sheet.getRow(3)));
            // Basedata values are written as the customer's number and name.
            assertEquals(JSON.parseArray("['C001','华南贸易公司','SO-001','1250.5','100','NZL001']", String.class),
                cells(sheet.getRow(4)));
            // The second line carries the second material's number.
            assertEquals("NZL002", cells(sheet.getRow(5)).get(5));
        }
    }

    /**
     * The first format in the layout the builder returns for the demo bill and the given template.
     */
    private static JSONObject layout(long templateId) {
        return JSON.parseArray(new ExportWriterBuilder().build("demo_salesorder", templateId, null, null))
            .getJSONObject(0);
    }

    @Test
    void templateSetsFieldsOrderAndMustInput() {
        JSONObject format = layout(900001);
        assertEquals(JSON.parseArray("['customer','billno','amount']"), format.getJSONArray("fields"));
        JSONObject entry = format.getJSONArray("next").getJSONObject(0);
        assertEquals(JSON.parseArray("['qty','material']"), entry.getJSONArray("fields"));
        // The template sets must-input: false for amount and true for the entry's qty.
        assertEquals(Boolean.FALSE, format.getJSONObject("properties").getJSONObject("amount").get("MustInput"));
        assertEquals(Boolean.TRUE, entry.getJSONObject("properties").getJSONObject("qty").get("MustInput"));
        // The entry starts at column 4, because the bill format takes four columns (customer
        // number and name, billno, amount).
        assertEquals(4, entry.getIntValue("col"));
        assertEquals(20, format.getJSONObject("properties").getJSONObject("customer").get("ColWidth"));
    }

    @Test
    void basedataColumnsFollowTheTemplateOrTheNumberAndName() {
        JSONObject byTemplate = layout(900001);
        // flexColumn maps a basedata field to its sheet columns, and flexColumnDisplay to their
        // captions.
        assertEquals(JSON.parseArray("['customer.number','customer.name']"),
            byTemplate.getJSONObject("flexColumn").getJSONArray("customer"));
        assertEquals(JSON.parseArray("['客户.编码','客户.名称']"),
            byTemplate.getJSONObject("flexColumnDisplay").getJSONArray("customer"));
        JSONObject material = byTemplate.getJSONArray("next").getJSONObject(0).getJSONObject("properties")
            .getJSONObject("material");
        // The template imports material by number only, and its input type is basedata.
        assertEquals(JSON.parseArray("['number']"), material.getJSONArray("ImportProp"));
        assertEquals("basedata", material.get("InputType"));
        JSONObject byDefault = layout(0);
        // Without a template, basedata gets both its number and its name columns.
        assertEquals(JSON.parseArray("['material.number','material.name']"), byDefault.getJSONArray("next")
            .getJSONObject(0).getJSONObject("flexColumn").getJSONArray("material"));
    }

    @Test
    void combosAndBooleansGetDropDownItemsWithoutHiddenOnes() {
        JSONObject properties = layout(0).getJSONObject("properties");
        JSONArray status = properties.getJSONObject("billstatus").getJSONArray("InputType");
        // Combo items are listed as "caption # value", without the hidden ones, in their order.
        assertEquals(JSON.parseArray("['暂存 # A','已提交 # B','已审核 # C']"), status);
        assertEquals(JSON.parseArray("['是','否']"), properties.getJSONObject("urgent").getJSONArray("InputType"));
        // amount gets no InputFormat entry.
        assertFalse(properties.getJSONObject("amount").containsKey("InputFormat"));
    }

    @Test
    void unknownPluginStopsWithTheBuildersMessage() {
        // A plugin class that cannot be created stops the build with a KDBizException whose
        // message names the class.
        KDBizException e = assertThrows(KDBizException.class,
            () -> new ExportWriterBuilder().build("demo_salesorder", 0, "no.such.ImportPlugin", null));
        assertTrue(e.getMessage().startsWith("导入插件no.such.ImportPlugin无法实例化"), e.getMessage());
    }

    @Test
    void areaFieldsWriteEachPartOnceAndAnEmptyTimeStaysBlank() throws Exception {
        // Adds an area field aux, pointing to a new bd_aux entity with a text part and a basedata
        // part, and a time field after it. The first bill gets aux 501 and shiptime 3725.
        Inputs.load(input -> {
            input.getJSONObject("entities").put("bd_aux", JSON.parseObject("{'type':'BasedataEntityType','caption':'辅助',"
                + "'fields':[{'key':'color','type':'TextProp','caption':'颜色'},{'key':'material','type':'BasedataProp','ref':'bd_material'}]}"));
            input.getJSONObject("data").put("bd_aux", JSON.parseArray("[{'id':501,'color':'蓝色','material':201}]"));
            JSONArray fields = Inputs.entity(input, "demo_salesorder").getJSONArray("fields");
            fields.add(7, JSON.parseObject("{'key':'aux','type':'FlexProp','caption':'辅助属性','ref':'bd_aux'}"));
            fields.add(8, JSON.parseObject("{'key':'shiptime','type':'TimeProp','caption':'发货时间'}"));
            input.getJSONObject("data").getJSONArray("demo_salesorder").getJSONObject(0).fluentPut("aux", 501).put("shiptime", 3725);
        });
        File file = ExportExample.downloadImportTemplate("demo_salesorder", 0, null);
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            List<String> first = cells(wb.getSheetAt(0).getRow(4));
            // Each part of the area field is written once, as its key with its value columns:
            // color, material (number and name), and id.
            assertEquals(JSON.parseArray("['color','','蓝色','material','NZL001','螺栓','id','','501']", String.class),
                first.subList(8, 17));
            // Columns 17 to 55 stay empty for the first bill.
            assertTrue(first.subList(17, 56).stream().allMatch(String::isEmpty), first.toString());
            // 3725 seconds = 1 h (3600) + 2 min (120) + 5 s, written as 01:02:05.
            assertEquals("01:02:05", first.get(56));
            // Row 6 is SO-002, which has no time, and its cell stays blank rather than 00:00:00.
            assertEquals("", cells(wb.getSheetAt(0).getRow(6)).get(56), "SO-002 has no time");
        }
    }

    /**
     * Parses the build output for each form id into writer formats and concatenates them in the
     * order given.
     */
    private static List<kd.bos.web.actions.export.ExportWriterFormat> formats(String... formIds) {
        List<kd.bos.web.actions.export.ExportWriterFormat> formats = new ArrayList<>();
        for (String formId : formIds) {
            formats.addAll(JSON.parseArray(new ExportWriterBuilder().build(formId, 0, null, null),
                kd.bos.web.actions.export.ExportWriterFormat.class));
        }
        return formats;
    }

    @Test
    void laterFormatsFollowTheColumnsOfEarlierOnesAndAFieldWithoutPropertyIsWritten() throws Exception {
        List<kd.bos.web.actions.export.ExportWriterFormat> formats = formats("bd_customer", "demo_salesorder", "bd_customer");
        // The first customer format loses the property of name, but name stays in its field list.
        formats.get(0).properties.remove("name");
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            SXSSFSheet sheet = wb.createSheet("s");
            ExportSheetStyle styles = new ExportSheetStyle(wb);
            // The header is written for all formats, then one record at row 4 using the first
            // format only.
            ExportWriter.writeHeader(wb, sheet, styles, formats);
            ExportWriter.writeData(wb, sheet, styles, JSON.parseObject("{'number':'C009','name':'新客户'}"), 4,
                formats.get(0), false, null, false);
            List<String> entities = cells(sheet.getRow(0));
            // The second format (the sales order) puts its batch entry at column 15.
            assertEquals("批次明细 # subentryentity", entities.get(15));
            // The third format, a second bd_customer, follows at column 17 after all earlier
            // columns.
            assertEquals("客户 # bd_customer", entities.get(17), entities.toString());
            assertEquals(JSON.parseArray("['number','name']", String.class), cells(sheet.getRow(2)).subList(0, 2));
            // The name field has no property, so its caption cell is blank, yet its key is written
            // and its value below.
            assertEquals("", cells(sheet.getRow(3)).get(1));
            assertEquals(JSON.parseArray("['C009','新客户']", String.class), cells(sheet.getRow(4)));
        }
    }

    @Test
    void readyPutsIdFieldsFirstKeepsTiesInOrderAndTwoTreesAtOnceGetTheirOwnColumns() throws Exception {
        kd.bos.service.metadata.export.ExportWriterFormat format = new kd.bos.service.metadata.export.ExportWriterFormat();
        List<String> fieldset = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            // 33 fields: even i gives an id field (17 of them, f0.id to f32.id), and odd i a plain
            // one (16 of them).
            format.fields.add(i % 2 == 0 ? "f" + i + ".id" : "f" + i);
            // Inserting at 0 builds the plain fields in reverse order, so the expected order
            // differs from the order they were added in.
            if (i % 2 == 1) fieldset.add(0, "f" + i);
        }
        // ready puts the id fields first, keeping their order, and then orders the others as the
        // field set gives them.
        format.ready(new LinkedHashSet<>(fieldset));
        assertEquals("f0.id", format.fields.get(0));
        // The last id field ends at index 16, just before the 16 plain fields.
        assertEquals("f32.id", format.fields.get(16));
        assertEquals(fieldset, format.fields.subList(17, 33));

        Runnable ready = () -> {
            for (int n = 0; n < 20000; n++) {
                kd.bos.service.metadata.export.ExportWriterFormat root = new kd.bos.service.metadata.export.ExportWriterFormat();
                for (int i = 0; i < 50; i++) {
                    root.next.add(new kd.bos.service.metadata.export.ExportWriterFormat("e" + i, "e" + i, 0));
                    root.next.get(i).fields.add("f");
                }
                // The 50 child formats get columns 0 to 49, one per field, so the last one is at
                // 49.
                assertEquals(49, root.ready(Collections.emptySet()).next.get(49).col);
            }
        };
        // Two threads run ready at once; each tree must still get its own columns, so numbering in
        // one tree is not disturbed by another.
        CompletableFuture.allOf(CompletableFuture.runAsync(ready), CompletableFuture.runAsync(ready)).get();
    }

    @Test
    void aShownOneCharacterCurrencySignIsInTheDecimalFormat() throws Exception {
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            // A one-character sign with showSign true and precision 2 must appear in the decimal
            // format string.
            Map<String, Object> amount = JSON.parseObject("{'sign':'¥','showSign':true,'precision':2}");
            assertTrue(new ExportSheetStyle(wb).getDecimalStyle(wb, amount).getDataFormatString().contains("¥"));
        }
    }
}
