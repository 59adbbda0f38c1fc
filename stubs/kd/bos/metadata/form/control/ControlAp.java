/* Stand-in for the platform host: the designer metadata of a control (key, caption). */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    private final String key;
    private final LocaleString name;

    public ControlAp(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
