/* Stand-in for the platform host: a column of a list grid. */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public interface IListColumn {
    String getListFieldKey();

    String getFieldName();

    int getSeq();

    LocaleString getCaption();

    int getColType();

    int getVisible();

    boolean isListColumnHidden(EntityType entityType, boolean isList, boolean isLookup);

    String getTextAlign();

    SeqColumnType getSeqColType();

    Container getParent();
}
