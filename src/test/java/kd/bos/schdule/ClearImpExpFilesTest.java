/*
 * Tests the scheduled clean-up tasks, run by name through ExportExample.runTask, over the files
 * that ExportExample.storeInputFiles puts in place. ClearHisImpExpFilesTask deletes files of logs
 * up to a cut-off date and flags those logs, while TimedDeleteLogFile takes the logs created on
 * the day three months back. Both tasks are checked to do nothing when the clearImpExpFiles
 * setting is off.
 */
package kd.bos.schdule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.example.ExportExample;
import kd.bos.host.DataStore;
import kd.bos.host.HostFileService;
import kd.bos.host.HostInput;

/** J10: the scheduled clean-up of import and export files, as the scheduler runs the tasks. */
class ClearImpExpFilesTest {

    @BeforeEach
    void load() throws Exception {
        HostInput.load("example/demo.json");
        ExportExample.storeInputFiles();
    }

    /**
     * True when the stored path exists as a regular file.
     */
    private static boolean stored(String path) {
        return HostFileService.file(path).isFile();
    }

    /**
     * The isdeleted flag as text; it is null for import logs that were never flagged.
     */
    private static String flag(String entity, long pk) {
        return DataStore.find(entity, pk).getString("isdeleted");
    }

    @Test
    void clearsTheFilesOfLogsUpToTheCutOffDateAndFlagsThem() throws Exception {
        // The task reports COMPLETED after removing the old files.
        assertEquals("COMPLETED", ExportExample.runTask("kd.bos.schdule.ClearHisImpExpFilesTask").getStatus());
        assertFalse(stored("demo/export/old.xlsx"));
        assertFalse(stored("demo/import/old.xlsx"));
        // An import's error file is removed together with its source file.
        assertFalse(stored("demo/import/old_err.xlsx"));
        assertEquals("1", flag("bos_exportlog", 800002L));
        assertEquals("1", flag("bos_importlog", 810001L));
        assertTrue(stored("demo/export/other.xlsx"));
        assertTrue(stored("demo/import/new.xlsx"));
        // Logs after the cut-off keep their files and flag "0".
        assertEquals("0", flag("bos_exportlog", 800001L));
        // An import log that is not cleared stays without a flag.
        assertNull(flag("bos_importlog", 810002L));
    }

    @Test
    void withTheSwitchOffNothingIsTouched() throws Exception {
        // With the switch off, neither task changes files or flags.
        HostInput.section("settings").put("clearImpExpFiles", false);
        ExportExample.runTask("kd.bos.schdule.ClearHisImpExpFilesTask");
        ExportExample.runTask("kd.bos.schdule.TimedDeleteLogFile");
        assertTrue(stored("demo/export/old.xlsx"));
        assertTrue(stored("demo/import/old_err.xlsx"));
        assertEquals("0", flag("bos_exportlog", 800002L));
        assertNull(flag("bos_importlog", 810001L));
    }

    @Test
    void timedDeletionTakesTheDayThreeMonthsAgoAndAnImportWithoutErrorFileKeepsFlagTwo() throws Exception {
        // The day three months before today is the only day TimedDeleteLogFile takes.
        LocalDate day = LocalDate.now().minusMonths(3);
        // 18:00 on that day still falls on that day, so the log is taken.
        DataStore.find("bos_exportlog", 800001L).set("createtime", Date.from(day.atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant()));
        // The start of the next day is outside that day, so this log keeps its file.
        DataStore.find("bos_exportlog", 800002L).set("createtime", Date.from(day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        // This import log has only a source file, so after clearing it gets flag "2" instead of
        // "1".
        DataStore.find("bos_importlog", 810002L).set("createtime", Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        ExportExample.runTask("kd.bos.schdule.TimedDeleteLogFile");
        assertFalse(stored("demo/export/other.xlsx"));
        assertEquals("1", flag("bos_exportlog", 800001L));
        assertTrue(stored("demo/export/old.xlsx"), "the next day is not taken");
        assertFalse(stored("demo/import/new.xlsx"));
        assertEquals("2", flag("bos_importlog", 810002L), "only the source file was there");
    }
}
