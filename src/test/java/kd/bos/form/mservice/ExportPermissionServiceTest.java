/*
 * Asks the export permission check about a user, form and permission item. It covers the users
 * granted and not granted in example/demo.json and the switches that turn the check off or on. The
 * switch is the public parameter bos_filesecurityparam.exportpermission. With that parameter
 * removed the check passes, unless the system property check.export.permission is set to true.
 */
package kd.bos.form.mservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.example.ExportExample;
import kd.bos.host.HostInput;

/** J11: the export permission service, as the platform asks it. */
class ExportPermissionServiceTest {

    /**
     * Permission item every check in this class is made against, used as the sample's grants name
     * it.
     */
    private static final String EXPORT_ITEM = "4730fc9f000004ae";

    @BeforeEach
    void load() throws Exception {
        HostInput.load("example/demo.json");
    }

    @Test
    void answersByTheUsersGrant() {
        // User 1001 holds the grant in the sample and user 1002 does not.
        assertTrue(ExportExample.checkExportPermission(1001L, "demo_salesorder", EXPORT_ITEM));
        assertFalse(ExportExample.checkExportPermission(1002L, "demo_salesorder", EXPORT_ITEM));
    }

    @Test
    void theSwitchAndTheAnonymousUser() {
        assertTrue(ExportExample.checkExportPermission(-1L, "demo_salesorder", EXPORT_ITEM), "user -1 passes");
        // Changes the loaded parameter in place; the reload before each test restores it.
        HostInput.section("parameters").getJSONObject("public").getJSONObject("bos_filesecurityparam").put("exportpermission", false);
        assertTrue(ExportExample.checkExportPermission(1002L, "demo_salesorder", EXPORT_ITEM), "check off");
        HostInput.section("parameters").getJSONObject("public").remove("bos_filesecurityparam");
        // With the whole parameter gone, the check is off by default.
        assertTrue(ExportExample.checkExportPermission(1002L, "demo_salesorder", EXPORT_ITEM), "no parameter, no property");
        System.setProperty("check.export.permission", "true");
        try {
            assertFalse(ExportExample.checkExportPermission(1002L, "demo_salesorder", EXPORT_ITEM), "the property turns it on");
        } finally {
            // Cleared in finally so the property cannot reach other tests running in the same JVM.
            System.clearProperty("check.export.permission");
        }
    }
}
