/* Stand-in for the platform host: a list column showing the values of its items joined in one cell. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public class MergeListColumn extends Container {

    private String listFieldKey;
    private LocaleString caption;
    private int seq;
    private int visible = 11;
    private Container parent;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public int getSeq() {
        return seq;
    }

    public int getVisible() {
        return visible;
    }

    /** Hidden when none of its items is a field of the entity. */
    public boolean isListColumnHidden(EntityType entityType, boolean isList, boolean isLookup) {
        return getItems().stream().noneMatch(c -> c instanceof IListColumn
            && entityType.findProperty(((IListColumn)c).getFieldName()) != null);
    }

    public Container getParent() {
        return parent;
    }
}
