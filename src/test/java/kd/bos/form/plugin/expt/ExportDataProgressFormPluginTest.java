/*
 * Tests the progress form's buttons during a list export; ExportExample.clickOnProgress starts the
 * exportlist task and clicks the named button while it runs. The cancel test checks the success
 * message, the closed form, the unfinished log row and the concurrency limiter. The background
 * test checks that the file is handed to the client twice.
 */
package kd.bos.form.plugin.expt;

import static kd.bos.example.Sheets.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExportExample;
import kd.bos.example.Inputs;
import kd.bos.host.DataStore;
import kd.bos.host.HostInput;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.mvc.form.FormView;

/** J3: the progress form's cancel and to-background buttons while the export task runs. */
class ExportDataProgressFormPluginTest {

    @Test
    void cancelStopsTheTaskAtItsNextBatchAndTellsTheList() throws Exception {
        // Adds 3000 copies of the first bill, with ids from 20000 and no entry rows, so the task
        // runs many batches and the cancel arrives before the last one.
        Inputs.load(input -> {
            JSONArray bills = input.getJSONObject("data").getJSONArray("demo_salesorder");
            for (int i = 0; i < 3000; i++) {
                JSONObject bill = (JSONObject)bills.getJSONObject(0).clone();
                bill.put("id", 20000 + i);
                bill.put("entryentity", new JSONArray());
                bills.add(bill);
            }
        });
        // A cancelled task gives no file.
        assertNull(ExportExample.clickOnProgress("btncancel", "demo_salesorder", "exportlist"));
        assertTrue(FormView.CLIENT.contains("[success] 导出数据已被终止。"), FormView.CLIENT.toString());
        assertTrue(FormView.CLIENT.contains("[close] bos_exportdataprogress"));
        DynamicObject log = DataStore.rows("bos_exportlog").get(DataStore.rows("bos_exportlog").size() - 1);
        // A cancelled export records no download url.
        assertNull(log.get("downloadurl"));
        // complete stays below the count a finished run would reach, which shows the task stopped
        // at a batch boundary.
        assertTrue(log.getInt("complete") < 3003, "stopped before the last batch: " + log.getInt("complete"));
        // The limiter slot taken by the task must be released on cancel, or later exports could be
        // blocked.
        assertEquals(0, ConcurrencyLimiter.held());
    }

    @Test
    void toBackgroundHandsTheFileOverWhenDoneAndAgainFromTheTaskList() throws Exception {
        // This class has no BeforeEach, so the plain demo input is loaded here, replacing any
        // enlarged input a test run earlier may have left.
        HostInput.load("example/demo.json");
        File file = ExportExample.clickOnProgress("tobackgroud", "demo_salesorder", "exportlist");
        // Two downloads are expected: one when the task finishes in the background, and one more
        // when the file is taken from the task list.
        assertEquals(2, FormView.CLIENT.stream().filter(a -> a.startsWith("[download]")).count(),
            FormView.CLIENT.toString());
        // The progress form is opened twice, once for the export and once more from the task list.
        assertEquals(2, FormView.CLIENT.stream().filter(a -> a.equals("[form] bos_exportdataprogress")).count());
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            // Row 7, column 2 of the background file holds SO-003, which shows the full data was
            // written.
            assertEquals("SO-003", cells(wb.getSheetAt(0).getRow(7)).get(2));
        }
    }
}
