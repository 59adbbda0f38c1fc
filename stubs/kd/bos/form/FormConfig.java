/* Stand-in for the platform host: the runtime configuration of a form. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final LocaleString caption;
    private final String entityTypeId;

    public FormConfig(LocaleString caption, String entityTypeId) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
