/*
 * Covers the other ways a list export can run: the whole list after a confirmation, a bill view, a
 * picker for several templates, an export template as Excel or CSV, the older JSON path chosen by
 * the system property exportdatatask.exportmothed, sample list plug-ins, and pictures and
 * attachments packed into a zip. No set-up runs before each test, so every test first loads
 * example/demo.json itself, directly or through Inputs.load. row reads one row of the first sheet
 * back, and packages lists a downloaded zip's entries and nested packages.
 */
package kd.bos.form.operate.listop;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExportExample;
import kd.bos.example.Inputs;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostInput;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * J2 variants: whole list, bill view, several templates, export templates and CSV, the older JSON path, sample plug-ins,
 * pictures and attachments.
 */
class ExportListVariantsTest {

    /**
     * A row the sheet does not have comes back as an empty list, because cells treats a null row
     * so.
     */
    private static List<String> row(File file, int index) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            return cells(wb.getSheetAt(0).getRow(index));
        }
    }

    @Test
    void wholeListAfterConfirmAndRefusalWhenTheGrantIsGoneByThen() throws Exception {
        HostInput.load("example/demo.json");
        File file = ExportExample.exportList("demo_salesorder", "exportlist", true);
        // Exporting all with nothing selected asks first, naming the 4 bills the list holds.
        assertEquals("[confirm] 当前操作将导出4张销售订单，确定是否导出？", FormView.CLIENT.get(0));
        // SO-001 fills rows 4 and 5 with its two entry rows and SO-002 fills row 6, so SO-003
        // starts at row 7.
        assertEquals("SO-003", row(file, 7).get(2));

        FormView.CLIENT.clear();
        ListView list = ListView.open("demo_salesorder", true);
        list.invokeOperation("exportlist");
        // The grants are cleared between invoking and answering, so the check made after the
        // confirmation refuses without opening any form.
        HostInput.section("grants").clear();
        ExportExample.answerAndPoll(MessageBoxResult.Yes);
        assertTrue(FormView.CLIENT.contains("[error] 您没有“销售订单”的“引出数据（按引入模板）”操作的功能权限。"),
            FormView.CLIENT.toString());
        assertTrue(FormView.CLIENT.stream().noneMatch(a -> a.startsWith("[form]")));
    }

    @Test
    void billViewExportsTheSavedBillOnlyAndRefusesUnsavedOrByList() throws Exception {
        // Adds a second operation on the bill whose parameter byList is true, for the refusal at
        // the end.
        Inputs.load(input -> Inputs.entity(input, "demo_salesorder").getJSONArray("operations").add(JSON.parseObject(
            "{'key':'exportbylist','type':'exportlist','class':'kd.bos.form.operate.listop.ExportList',"
                + "'parameter':{'byList':true}}")));
        File file = ExportExample.exportBill("demo_salesorder", "1002", "exportlist");
        // The bill view's export carries the bill number at the end of a client action.
        assertTrue(FormView.CLIENT.stream().anyMatch(a -> a.endsWith("&billNo=SO-002")), FormView.CLIENT.toString());
        assertEquals("SO-002", row(file, 4).get(2));
        // SO-002 has one entry row, so nothing follows row 4.
        assertTrue(row(file, 5).isEmpty());
        // A bill that was never saved gets only a tip and no file.
        assertNull(ExportExample.exportBill("demo_salesorder", "new", "exportlist"));
        assertEquals("[tip] 请保存后再导出。", FormView.CLIENT.get(0));
        assertNull(ExportExample.exportBill("demo_salesorder", "1001", "exportbylist"));
        assertEquals("[tip] 不支持在表单界面按列表导出当前数据，请在列表界面导出。", FormView.CLIENT.get(0));
    }

    @Test
    void severalTemplatesOpenThePickerAndTheChosenOneIsUsed() throws Exception {
        Inputs.load(input -> {
            JSONArray templates = input.getJSONObject("data").getJSONArray("bos_importtemplate");
            // The copy keeps the tree rows for the bill itself and billno, and it is put first so
            // two templates exist.
            JSONObject second = JSON.parseObject(templates.getJSONObject(0).toJSONString());
            second.put("id", 900003);
            second.getJSONArray("treeentryentity").removeIf(r -> !"demo_salesorder".equals(((JSONObject)r)
                .getString("entitynumber")) && !"billno".equals(((JSONObject)r).getString("entitynumber")));
            templates.add(0, second);
        });
        File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
        assertTrue(FormView.CLIENT.contains("[form] bos_selectexporttemplate"), FormView.CLIENT.toString());
        // Only billno is written, which shows the copy picked in the picker was used.
        assertEquals(JSON.parseArray("['billno']"), JSON.toJSON(row(file, 2)));
        assertEquals(JSON.parseArray("['SO-001']"), JSON.toJSON(row(file, 4)));
    }

    @Test
    void exportTemplateWritesOneTitleRowThenFilledRowsOrCsv() throws Exception {
        HostInput.load("example/demo.json");
        File file = ExportExample.exportByExportTemplate("demo_salesorder", 900002, "1001");
        // An export template writes its captions as one title row at row 0.
        assertEquals(JSON.parseArray("['单据编号','业务日期','客户.名称','金额','物料.名称','数量']"), JSON.toJSON(row(file, 0)));
        // Row 2 is SO-001's second entry row. Every entry row repeats the bill's own values
        // instead of leaving them blank.
        assertEquals(JSON.parseArray("['SO-001','2026/11/02','华南**公司','1,250.50','螺母','200.00']"),
            JSON.toJSON(row(file, 2)));
        Inputs.load(input -> input.put("exportSettings",
            JSON.parseObject("{'demo_salesorder':{'csvAtExportTemplate':true}}")));
        // csvAtExportTemplate switches the same export to a .csv file.
        File csv = ExportExample.exportByExportTemplate("demo_salesorder", 900002, "1001", "1002");
        assertTrue(csv.getName().endsWith(".csv"), csv.getName());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The first character of the file is dropped before the header is compared.
        assertEquals("单据编号,业务日期,客户.名称,金额,物料.名称,数量", lines.get(0).substring(1));
        // In the CSV, amounts and quantities are plain numbers, 1250.5 and 100, not the workbook's
        // 1,250.50 and 100.00.
        assertEquals(JSON.parseArray("['SO-001,2026/11/02,华南**公司,1250.5,螺栓,100',"
            + "'SO-001,2026/11/02,华南**公司,1250.5,螺母,200','SO-002,2026/11/15,北方**集团,88,垫圈,8']"),
            JSON.toJSON(lines.subList(1, 4)));
    }

    @Test
    void theOlderJsonPathWritesTheSameRows() throws Exception {
        Inputs.load(input -> input.remove("desensitize")); // the older path masks nothing
        File local = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001", "1002");
        System.setProperty("exportdatatask.exportmothed", "tojson");
        try {
            File json = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001", "1002");
            // Rows 2 to 6 cover the key row, the caption row and the three data rows of the two
            // bills.
            for (int r = 2; r < 7; r++) {
                assertEquals(row(local, r), row(json, r));
            }
        } finally {
            System.clearProperty("exportdatatask.exportmothed");
        }
    }

    @Test
    void samplePluginsRenameHeadersAndSwapTheMaterial() throws Exception {
        Inputs.load(input -> {
            JSONObject bill = Inputs.entity(input, "demo_salesorder");
            bill.put("listPlugins", JSON.parseArray("['kd.bos.form.plugin.test.ExportCustomExcelHeaderTestListPlugin',"
                + "'kd.bos.log.formplugin.TestExportPlugin']"));
            bill.getJSONArray("fields").add(JSON.parseObject(
                "{'key':'creator','type':'BasedataProp','caption':'创建人','ref':'bos_user'}"));
            // Every bill is created by user 1001, and clearing the templates makes the export
            // write all fields.
            input.getJSONObject("data").getJSONArray("demo_salesorder").forEach(r -> ((JSONObject)r).put("creator", 1001));
            input.getJSONObject("data").getJSONArray("bos_importtemplate").clear();
        });
        File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
        List<String> keys = row(file, 2);
        // Keys are looked up in row 2 so the check holds wherever the columns fall. The header
        // plug-in's caption is in row 3.
        assertEquals("自定义Excel创建人工号", row(file, 3).get(keys.indexOf("creator.number")));
        // Row 5 is SO-001's second entry, whose material the plug-in swaps for NZL003.
        assertEquals("NZL003", row(file, 5).get(keys.indexOf("material.number")));
        DynamicObject stored = DataStore.find("demo_salesorder", 1001L);
        assertEquals("NZL003", stored.getDynamicObjectCollection("entryentity").get(1).getDynamicObject("material")
            .getString("number"), "the plug-in changes the loaded rows");
    }

    /** The entries of a downloaded zip: the data file, and each package's files with their contents. */
    private static Map<String, String> packages(File zip) throws Exception {
        // A TreeMap keeps the keys sorted, so the map compares equal to the expected JSON whatever
        // order the zip stores them in.
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                if (!entry.getName().endsWith(".zip")) {
                    // Plain entries are recorded with empty text, and the one workbook is keyed
                    // data whatever its file name.
                    entries.put(entry.getName().endsWith(".xlsx") ? "data" : entry.getName(), "");
                    continue;
                }
                ZipInputStream in = new ZipInputStream(file.getInputStream(entry));
                for (ZipEntry item = in.getNextEntry(); item != null; item = in.getNextEntry()) {
                    // Each file inside a package is keyed by package and file name and holds its
                    // text. toString reads only up to the end of the current inner entry.
                    entries.put(entry.getName() + "/" + item.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    @Test
    void picturesAndAttachmentsArePackedBesideTheDataUnlessTheFileDownloadGrantIsMissing() throws Exception {
        HostInput.load("example/demo.json");
        // Puts the sample's picture and attachment files in the file service so the export can
        // pack them.
        ExportExample.storeInputFiles();
        File zip = ExportExample.exportList("bd_material", "exportlist", false, "201", "202");
        assertEquals(JSON.parseObject("{'data':'','物料_图片.zip/bolt.png':'螺栓图片','物料_图片.zip/nut.png':'螺母图片',"
            + "'物料_附件.zip/NZL001_图纸.pdf':'螺栓图纸'}"), JSON.toJSON(packages(zip)));
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry data = Collections.list(file.entries()).stream().filter(e -> e.getName().endsWith(".xlsx"))
                .findFirst().get();
            try (XSSFWorkbook wb = new XSSFWorkbook(file.getInputStream(data))) {
                // The data row keeps the picture and attachment file names in their columns.
                assertEquals(JSON.parseArray("['NZL001','螺栓','bolt.png','NZL001_图纸.pdf']"),
                    JSON.toJSON(cells(wb.getSheetAt(0).getRow(4))));
            }
        }
        // Takes one permission item away from user 1001 on bd_material. The next export tips that
        // file download is not allowed and leaves the attachment package out.
        HostInput.section("grants").getJSONObject("1001").getJSONArray("bd_material").remove("2NJ5XVVCMBCL");
        zip = ExportExample.exportList("bd_material", "exportlist", false, "201", "202");
        assertTrue(FormView.CLIENT.get(0).startsWith("[tip] 您没有物料的“下载文件”操作的功能权限。"), FormView.CLIENT.toString());
        assertTrue(packages(zip).keySet().stream().noneMatch(name -> name.startsWith("物料_附件")));
    }

    @Test
    void theOlderJsonPathWritesANumberReachedThroughAReference() throws Exception {
        Inputs.load(input -> {
            Inputs.entity(input, "bd_customer").getJSONArray("fields").add(JSON.parseObject(
                "{'key':'salesman','type':'BasedataProp','caption':'业务员','ref':'bos_user'}"));
            input.getJSONObject("data").getJSONArray("bd_customer").forEach(r -> ((JSONObject)r).put("salesman", 1002));
            input.getJSONObject("data").getJSONArray("bos_importtemplate").getJSONObject(0)
                .getJSONArray("treeentryentity").getJSONObject(1).put("exportprop", "number,name,salesman.id");
        });
        System.setProperty("exportdatatask.exportmothed", "tojson");
        try {
            File file = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
            // The name shows unmasked on this older path.
            assertEquals(JSON.parseArray("['C001','华南贸易公司','1002','SO-001']"), JSON.toJSON(row(file, 4).subList(0, 4)));
        } finally {
            System.clearProperty("exportdatatask.exportmothed");
        }
    }

    @Test
    void selectedRowsWithSeveralTemplatesCheckTheGrantAgainOnceOneIsPicked() throws Exception {
        Inputs.load(input -> {
            JSONArray templates = input.getJSONObject("data").getJSONArray("bos_importtemplate");
            // Appends an unchanged copy of the template under id 900003, so two templates exist
            // for the selected rows.
            templates.add(JSON.parseObject(templates.getJSONObject(0).toJSONString()).fluentPut("id", 900003));
        });
        FormView.CLIENT.clear();
        ListView.open("demo_salesorder", false, "1001").invokeOperation("exportlist");
        // The grants are cleared before the answer, so the check made once a template is picked
        // refuses and no progress form opens.
        HostInput.section("grants").clear();
        ExportExample.answerAndPoll(MessageBoxResult.Yes);
        assertTrue(FormView.CLIENT.contains("[error] 您没有“销售订单”的“引出数据（按引入模板）”操作的功能权限。"),
            FormView.CLIENT.toString());
        assertTrue(FormView.CLIENT.stream().noneMatch(a -> a.startsWith("[form] bos_exportdataprogress")));
    }

    @Test
    void anExportTemplateRunWithNothingSelectedEndsWithoutAFileAsExcelOrCsv() throws Exception {
        HostInput.load("example/demo.json");
        // Nothing is selected, so the progress form opens and closes and no file comes back.
        assertNull(ExportExample.exportByExportTemplate("demo_salesorder", 900002));
        Object excel = JSON.toJSON(FormView.CLIENT);
        assertEquals(JSON.parseArray("['[form] bos_exportdataprogress','[close] bos_exportdataprogress']"), excel);
        HostInput.section("exportSettings").put("demo_salesorder", JSON.parseObject("{'csvAtExportTemplate':true}"));
        assertNull(ExportExample.exportByExportTemplate("demo_salesorder", 900002));
        // The CSV setting leads to exactly the same client actions as the Excel run.
        assertEquals(excel, JSON.toJSON(FormView.CLIENT));
    }
}
