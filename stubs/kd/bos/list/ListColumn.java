/*
 * Stand-in for the platform host: a list column showing one field (key such as "billno" or
 * "customer.name"): caption, order, column type (1 text, 2 number, 3 date), visibility flags
 * (1 list, 2 lookup; see ViewCommonUtil) and the entity property it shows.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {

    private String listFieldKey;
    private LocaleString caption;
    private int seq;
    private int colType = 1;
    private int visible = 11;
    private String textAlign = "default";
    private IDataEntityProperty srcFieldProp;
    private Container parent;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldName() {
        return listFieldKey == null ? null : listFieldKey.split("\\.")[0];
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getColType() {
        return colType;
    }

    public void setColType(int colType) {
        this.colType = colType;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** Hidden when the entity has no such field. */
    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean isList, boolean isLookup) {
        return srcFieldProp != null && entityType.findProperty(getFieldName()) == null;
    }

    @Override
    public String getTextAlign() {
        return textAlign;
    }

    @Override
    public SeqColumnType getSeqColType() {
        return SeqColumnType.NotSeq;
    }

    @Override
    public Container getParent() {
        return parent;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    /** Whether the field belongs to the bill's header. */
    public boolean isHeaderField() {
        return srcFieldProp != null && srcFieldProp.getParent() instanceof MainEntityType;
    }
}
