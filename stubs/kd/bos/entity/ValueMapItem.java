/* Stand-in for the platform host: one item of a combo field. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public ValueMapItem() {
    }

    public ValueMapItem(String value, LocaleString name, boolean itemVisible) {
        this.value = value;
        this.name = name;
        this.itemVisible = itemVisible;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}
