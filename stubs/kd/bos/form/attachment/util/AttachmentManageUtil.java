/* Stand-in for the platform host: attachment settings; exported files are encrypted when the input's setting "encryptExport" is on. */
package kd.bos.form.attachment.util;

import kd.bos.form.IFormView;
import kd.bos.host.HostInput;

public class AttachmentManageUtil {

    public static boolean needEncrypt(IFormView view, boolean isExport) {
        return HostInput.section("settings").getBooleanValue("encryptExport");
    }

    public static boolean needEncrypt(String formId, boolean isExport) {
        return HostInput.section("settings").getBooleanValue("encryptExport");
    }
}
