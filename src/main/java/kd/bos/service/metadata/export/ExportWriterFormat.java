/*
 * Describes a tree of export column layouts, where each node holds its fields, flex-column maps
 * and per-field properties, and its child nodes sit in next. listFields flattens the field keys of
 * the whole tree. ready must be called on the root: it resets a class-wide column offset, then
 * build walks the tree in preorder. For each node, build sets its starting column, reorders its
 * fields against the given field set and removes child nodes that have no fields. Because the
 * offset is static, every layout shares it, and the class lock makes trees take turns.
 */
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportWriterFormat {

    /**
     * 内部使用参数
     */
    public String name;
    public String displayName;
    /**
     * First column of this node, overwritten by build whenever ready runs.
     */
    public int col;
    public int splitColCount;
    public boolean isAttachPanel;

    //备注
    private String description;

    /**
     * 空值是否为空
     */
    private Boolean enableSetNull = true;

    public ExportWriterFormat() { }

    /**
     * The col given here is replaced by build once ready is called.
     */
    public ExportWriterFormat(String name, String displayName, int col) {
		this.name = name;
		this.displayName = displayName;
		this.col = col;
	}

    //基础配置
    /**
     * 拆分分录
     */
    private Boolean splitSubEntries = false;
    /**
     * 隐藏字段名所在行
     */
    private Boolean hideFieldRow = false;
    /**
     * 标题和字段名互换位置
     */
    private Boolean exchangeNameAndMark = false;

    private Boolean forUpdateMultiLangFields = false;

    /**
     * Maps a field key to the sub-columns it is split into; countSplitColumn sizes the node from
     * these lists.
     */
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();

    public List<String> fields = new ArrayList<>();
    public Map<String, Map<String, Object>> properties = new HashMap<>();

    /**
     * Child nodes laid out after this node's columns; build removes any child whose fields list is
     * empty.
     */
    public List<ExportWriterFormat> next = new ArrayList<>();

    /**
     * Appends this node's fields, then each child's recursively in preorder, and returns the same
     * list it was given.
     */
    public List<String> listFields(List<String> list) {
        list.addAll(fields);
        for (ExportWriterFormat entry : next) {
            entry.listFields(list);
        }
        return list;
    }

    /**
     * Next free column during a build pass, shared by every instance and reset only by ready.
     */
    private static int tempParseOffset;

    /**
     * Resets the shared offset to 0 and assigns columns over the whole tree. The walk holds the
     * class lock, so two trees readied at once take turns on the static offset.
     */
    public synchronized ExportWriterFormat ready(Set<String> fieldset) {
        synchronized (ExportWriterFormat.class) {
            tempParseOffset = 0;
            return build(fieldset);
        }
    }

    private synchronized ExportWriterFormat build(Set<String> fieldset) {
        // Example: a root with 3 fields and no flex columns gets col 0 and moves the offset to 3,
        // so its first non-empty child starts at column 3.
        col = tempParseOffset;
        tempParseOffset += fields.size() + countSplitColumn();

        if (fieldset != null && !fieldset.isEmpty()) {
            // Fields ending in ".id" go first; otherwise the one met earlier in fieldset's
            // iteration order wins. Ties (two ".id" fields, or fields not in fieldset) keep their
            // order.
            fields.sort((s1, s2) -> {
                if(s1 != null && s1.endsWith(".id")) return s2 != null && s2.endsWith(".id") ? 0 : -1;
                if(s2 != null && s2.endsWith(".id")) return 1;
                for (String str : fieldset) {
                    if(str == null) continue;
                    if (str.equals(s1)) {
                        return str.equals(s2) ? 0 : -1;
                    }
                    if (str.equals(s2)) {
                        return 1;
                    }
                }
                return 0;
            });
        }


        Iterator<ExportWriterFormat> iter = next.iterator();
        while (iter.hasNext()) {
            ExportWriterFormat w = iter.next();
            // Empty children are removed from next itself, so they take no columns and listFields
            // no longer sees them.
            if (w.fields.size() == 0) {
                iter.remove();
                continue;
            }
            w.build(fieldset);
        }
        return this;
    }

    /**
     * Adds one column for each listed sub-column, and subtracts one for each split key that is
     * also in fields, because that field's own column is replaced. Example: fields [a, b] with
     * flexColumn {a: [a1, a2, a3]} gives split 3 and repeat 1, so 2 extra columns and a node 4
     * wide. When every list is empty the result is 0, never negative.
     */
    private int countSplitColumn() {
        int split = 0, repeat = 0;
        for (Map.Entry<String, List<String>> splitCols : flexColumn.entrySet()) {
            if (fields.contains(splitCols.getKey())) {
                ++ repeat;
            }
            split += splitCols.getValue().size();
        }
        return split > 0 ? split - repeat : 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnableSetNull() {
        return enableSetNull;
    }

    public void setEnableSetNull(Boolean enableSetNull) {
        this.enableSetNull = enableSetNull;
    }

    public Boolean getSplitSubEntries() {
        return splitSubEntries;
    }

    public void setSplitSubEntries(Boolean splitSubEntries) {
        this.splitSubEntries = splitSubEntries;
    }

    public Boolean getHideFieldRow() {
        return hideFieldRow;
    }

    public void setHideFieldRow(Boolean hideFieldRow) {
        this.hideFieldRow = hideFieldRow;
    }

    public Boolean getExchangeNameAndMark() {
        return exchangeNameAndMark;
    }

    public void setExchangeNameAndMark(Boolean exchangeNameAndMark) {
        this.exchangeNameAndMark = exchangeNameAndMark;
    }
    public Boolean getForUpdateMultiLangFields() {
    	return forUpdateMultiLangFields;
    }
   
    public void setForUpdateMultiLangFields(Boolean forUpdateMultiLangFields) {
    	this.forUpdateMultiLangFields = forUpdateMultiLangFields;
    }

	public boolean isAttachPanel() {
		return isAttachPanel;
	}

	public void setAttachPanel(boolean isAttachPanel) {
		this.isAttachPanel = isAttachPanel;
	}

}
