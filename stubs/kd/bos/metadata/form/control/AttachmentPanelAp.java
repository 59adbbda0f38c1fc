/* Stand-in for the platform host: the designer metadata of an attachment panel. */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AttachmentPanelAp extends ControlAp<Object> {

    public AttachmentPanelAp(String key, LocaleString name) {
        super(key, name);
    }
}
