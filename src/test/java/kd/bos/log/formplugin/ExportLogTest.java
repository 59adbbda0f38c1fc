/*
 * Tests the export log screens. Before each test, the demo input is loaded and its files stored,
 * bill 1001 is exported, and the new log's key is kept. The client actions and operation logs are
 * then cleared, so index-based checks such as CLIENT.get(0) or LOGS.get(1) count only the test's
 * own actions. The list is opened either from the "menu" or for an entity; the two paths differ in
 * what another user's log allows and in whether delete works.
 */
package kd.bos.log.formplugin;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.example.ExportExample;
import kd.bos.form.control.UrlUtil;
import kd.bos.host.DataStore;
import kd.bos.host.HostInput;
import kd.bos.host.HostServices;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** J7, J8, J9: the export log list, the log detail with download, deleting files or logs from the log menu. */
class ExportLogTest {

    /**
     * The file exported before each test; the delete tests check that it disappears.
     */
    private File exported;
    /**
     * Primary key of the log row that export created, kept as a string so it matches the keys
     * built by useTimes.
     */
    private String exportLog;

    @BeforeEach
    void exportFirst() throws Exception {
        HostInput.load("example/demo.json");
        ExportExample.storeInputFiles();
        exported = ExportExample.exportList("demo_salesorder", "exportlist", false, "1001");
        List<DynamicObject> logs = DataStore.rows("bos_exportlog");
        // The newest log row is the one the export just wrote.
        exportLog = String.valueOf(logs.get(logs.size() - 1).getPkValue());
        FormView.CLIENT.clear();
        HostServices.LOGS.clear();
    }

    /**
     * Maps each row's key, as a string, to its usetime text, so logs can be looked up by key
     * whatever type the key has.
     */
    private static Map<Object, String> useTimes(DynamicObjectCollection rows) {
        Map<Object, String> useTimes = new HashMap<>();
        rows.forEach(row -> useTimes.put(String.valueOf(row.getPkValue()), row.getString("usetime")));
        return useTimes;
    }

    @Test
    void listShowsTheLogsWithTheirUseTimeAndRefusesTooWideARange() throws Exception {
        ListView list = ExportExample.openLogList("menu");
        Map<Object, String> useTimes = useTimes(list.getData());
        // Three logs: the input's 800001 and 800002, plus the one written before each test.
        assertEquals(3, useTimes.size());
        // The use time is the gap between create and finish time, written in hours, minutes and
        // seconds, with parts that are zero left out.
        assertEquals("1小时2分钟5秒", useTimes.get("800001"));
        assertEquals("40秒", useTimes.get("800002"));
        // The export just made takes seconds, so only the unit is checked.
        assertTrue(useTimes.get(exportLog).endsWith("秒"));
        // A finish-time range spanning twelve months exceeds the three-month limit: no rows come
        // back, and the error is the first client action.
        assertTrue(list.getData(ExportExample.finishtime("2026-01-01", "2026-12-31")).isEmpty());
        assertEquals("[error] 时间查询范围不能超过3个月", FormView.CLIENT.get(0));
    }

    @Test
    void useTimeAndRangeRules() throws Exception {
        // Setting the finish time equal to the create time gives a zero gap.
        DataStore.find("bos_exportlog", 800001L).set("finishtime", DataStore.find("bos_exportlog", 800001L).get("createtime"));
        DataStore.find("bos_exportlog", 800002L).set("finishtime", null);
        ListView list = ExportExample.openLogList("demo_salesorder");
        Map<Object, String> useTimes = useTimes(list.getData(ExportExample.finishtime("2023-01-01", null)));
        // A zero gap is still shown as 1秒, never as zero.
        assertEquals("1秒", useTimes.get("800001"), "no time between start and finish");
        assertFalse(useTimes.containsKey("800002"), "no finish time: outside the range");
        // The same log without a filter shows an empty use time.
        assertEquals("", useTimes(list.getData()).get("800002"), "no finish time: no use time");
        // A range of three months is accepted; it holds two of the logs.
        assertEquals(2, list.getData(ExportExample.finishtime("2026-10-01", "2026-12-31")).size(), "a range within the limit");
        assertTrue(FormView.CLIENT.isEmpty(), FormView.CLIENT.toString());
    }

    @Test
    void detailDownloadsTheCreatorsFileAndRefusesAnotherUsers() throws Exception {
        ListView list = ExportExample.openLogList("demo_salesorder");
        // Opening the log made by the current user, with no password, downloads its file.
        ExportExample.openLog(list, exportLog, null);
        File downloaded = ExportExample.downloaded();
        assertEquals(exported, downloaded);
        try (XSSFWorkbook wb = new XSSFWorkbook(downloaded)) {
            // Row 4, column 2 holds SO-001, which confirms the file's content.
            assertEquals("SO-001", cells(wb.getSheetAt(0).getRow(4)).get(2));
        }
        // The operation log entry at index 1 records the download as successful.
        assertTrue(HostServices.LOGS.get(1).getOpDescription().endsWith("成功"), HostServices.LOGS.toString());

        FormView.CLIENT.clear();
        // Log 800001 belongs to another user; opened from an entity's list, it is refused.
        ExportExample.openLog(list, "800001", null);
        // Index 1 because opening the log detail comes first in the client actions.
        assertEquals("[message] No permission!", FormView.CLIENT.get(1));
        assertNull(ExportExample.downloaded());
        // The failure is also written to the operation log, with the other user's file name.
        assertEquals("查看导出结果下载导出文件other.xlsx失败", HostServices.LOGS.get(3).getOpDescription());
    }

    @Test
    void fromTheLogMenuTheGrantDecidesAndEncryptedFilesAskForAPassword() throws Exception {
        ListView menu = ExportExample.openLogList("menu");
        ExportExample.openLog(menu, "800001", null);
        // From the log menu the grant decides, so another user's file is sent, with a url flagged
        // as coming from the log menu.
        assertTrue(FormView.CLIENT.get(1).endsWith("&a=t&isfromlogmenu=true"), "another user's file from the menu");
        assertEquals("其他用户的导出文件", new String(java.nio.file.Files.readAllBytes(ExportExample.downloaded().toPath()), "UTF-8"));

        // With encryptExport on, opening a log first shows the password form.
        HostInput.section("settings").put("encryptExport", true);
        FormView.CLIENT.clear();
        ExportExample.openLog(menu, exportLog, null);
        assertEquals("[form] bos_file_encrypt_confirm", FormView.CLIENT.get(1));
        // A null password stands for the form closed without one, and then nothing is downloaded.
        assertNull(ExportExample.downloaded(), "the password form closed without a password");
        ExportExample.openLog(menu, exportLog, "pw");
        assertTrue(FormView.CLIENT.get(FormView.CLIENT.size() - 1).endsWith("&a=t&password=pw&isfromlogmenu=true"));
        // A password holding &, space, # and + must be URL-encoded in the url; decoding it gives
        // the original back.
        ExportExample.openLog(menu, exportLog, "p&w #1+");
        String sent = FormView.CLIENT.get(FormView.CLIENT.size() - 1);
        assertEquals("p&w #1+", URLDecoder.decode(UrlUtil.getParam(sent, "password"), "UTF-8"), sent);

        // Without the bos_exportlog grant, opening from the menu gives the delete-permission
        // error.
        HostInput.section("grants").getJSONObject("1001").remove("bos_exportlog");
        FormView.CLIENT.clear();
        ExportExample.openLog(menu, exportLog, null);
        assertEquals("[error] 无“导出日志”的“删除”权限，请联系管理员。", FormView.CLIENT.get(1));
    }

    @Test
    void deletingALogsFileFromTheLogMenuRemovesItAndMarksTheLog() throws Exception {
        ListView menu = ExportExample.openLogList("menu");
        // deletefile removes the stored file but keeps the log row, flagged with isdeleted "1".
        ExportExample.deleteLogs(menu, "deletefile", exportLog);
        assertFalse(exported.exists());
        assertEquals("1", DataStore.find("bos_exportlog", exportLog).getString("isdeleted"));
        assertTrue(HostServices.LOGS.get(0).getOpDescription().endsWith("删除文件成功。"));
        // A log whose file is gone hides the export button in its detail and shows a tip instead.
        BillView detail = ExportExample.openLog(menu, exportLog, null);
        assertFalse(detail.isVisible("btnexport"));
        assertTrue(FormView.CLIENT.contains("[tip] 文件已删除。"), FormView.CLIENT.toString());
    }

    @Test
    void deleteRules() throws Exception {
        // The file of log 800001, which belongs to another user.
        File other = kd.bos.host.HostFileService.file("demo/export/other.xlsx");
        ListView business = ExportExample.openLogList("demo_salesorder");
        // In an entity's list the delete items are hidden, so the call leaves the file as it was.
        ExportExample.deleteLogs(business, "deletefile", "800001");
        assertTrue(other.exists(), "the items are hidden outside the log menu");

        // With the grant removed, deleting from the menu gives an error first, and the file stays.
        HostInput.section("grants").getJSONObject("1001").remove("bos_exportlog");
        ListView menu = ExportExample.openLogList("menu");
        ExportExample.deleteLogs(menu, "deletefile", "800001");
        assertEquals("[error] 无“导出日志”的“删除”权限，请联系管理员。", FormView.CLIENT.get(0));
        assertTrue(other.exists());

        // The grant is given back with one permission item; that is enough for deletedata.
        HostInput.section("grants").getJSONObject("1001").put("bos_exportlog", new String[] {"4715e1f1000000ac"});
        // deletedata removes both files and both log rows, leaving only the input's log 800002.
        ExportExample.deleteLogs(menu, "deletedata", "800001", exportLog);
        assertFalse(other.exists());
        assertFalse(exported.exists());
        assertNull(DataStore.find("bos_exportlog", 800001L));
        assertNull(DataStore.find("bos_exportlog", exportLog));
        assertEquals(1, DataStore.rows("bos_exportlog").size());
    }
}
