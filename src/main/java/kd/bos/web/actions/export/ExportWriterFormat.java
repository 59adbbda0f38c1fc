/*
 * Holds one node of an export column layout: name, display name, starting column, flex-column maps
 * and per-field properties, with child nodes in next. listFields flattens the field keys of the
 * node and all its descendants into one list.
 */
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

@Deprecated
@SdkDeprecated
public class ExportWriterFormat {
	
	/**
	 * 内部使用参数
	 */
	public String name;
    public String displayName;
    /**
     * Only the constructor or callers set this; nothing here computes it.
     */
    public int col;
    public int splitColCount;
    
    //备注
    private String description;
    
    /**
     * 空值是否为空
     */
    private Boolean enableSetNull  = true;

    public ExportWriterFormat() { }
    
    /**
     * Sets name, display name and starting column; the lists and maps start empty.
     */
    public ExportWriterFormat(String name, String displayName, int col) {
		super();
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
	 * Maps a field key to the sub-columns it is split into, with display names and descriptions
	 * kept in the two maps that follow.
	 */
	public Map<String, List<String>> flexColumn = new HashMap<String, List<String>>();
	public Map<String, List<String>> flexColumnDisplay = new HashMap<String, List<String>>();
	public Map<String, List<String>> flexColumnDesc = new HashMap<String, List<String>>();

    public List<String> fields = new ArrayList<String>();
    public Map<String, Map<String, Object>> properties = new HashMap<String, Map<String, Object>>();

    /**
     * Child nodes whose fields follow this node's fields in listFields.
     */
    public List<ExportWriterFormat> next = new ArrayList<ExportWriterFormat>();

    /**
     * Appends this node's fields, then each child's recursively in preorder, and returns the same
     * list it was given.
     */
    public List<String> listFields(List<String> list) {
        list.addAll(fields);
        for(ExportWriterFormat entry : next) {
            entry.listFields(list);
        }
        return list;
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

	public Boolean getSplitSubEntries() {
		return splitSubEntries;
	}

	public void setSplitSubEntries(Boolean splitSubEntries) {
		this.splitSubEntries = splitSubEntries;
	}

	public Boolean getForUpdateMultiLangFields() {
		return forUpdateMultiLangFields;
	}

	public void setForUpdateMultiLangFields(Boolean forUpdateMultiLangFields) {
		this.forUpdateMultiLangFields = forUpdateMultiLangFields;
	}
}
