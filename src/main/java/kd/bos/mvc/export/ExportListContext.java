/*
 * Holds the state of one list export run: where it writes (save directory, file name, log id),
 * what it writes (bill list, entity type, captions, list fields, selected rows, export type, page
 * id), how values are masked (field control rules, sensitive args), and, when parent values are
 * filled, which rows of each entity were already exported. Most setters return this for chaining;
 * setFieldControlRules, setSaveDir and setFileFirstRow return void and must be separate
 * statements. Fields start as null, false or 0, except selectedRows, which starts as an empty
 * collection, and fileFirstRow, which starts true.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRules;

/**
 * 按列表导出一次运行的上下文（仿ExportDataContext）：列表、表头、选中行、字段权限、脱敏，
 * 以及填充上级字段时已导出的各实体主键。多数setter返回this以便链式调用。
 */
public class ExportListContext {
	private Object logId;
	private String fileName;
	/**
	 * Count of bill rows for this run as set by the caller; nothing here derives it.
	 */
	private int billDataCount;
	private String mainEntityDisplayName;
	private BillList billList;
	private MainEntityType listEntityType;
	private Set<String> zeroShow;
	private List<KeyValue> fieldCaptions;
	/**
	 * 为null表示导出列表全部数据，否则导出选中行
	 */
	private List<ListField> listFields;
	/**
	 * Starts empty rather than null, so getSelectedRows returns a usable collection until
	 * setSelectedRows is given null.
	 */
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private String exptType;
	private String listPageId;
	private SensitiveArgs sensitiveArgs;
	/**
	 * Only stored here; whoever reads it decides whether parent fields are copied into entry rows.
	 */
	private boolean fillParent;
	private FieldControlRules fieldControlRules;
	//文件根目录
	private File saveDir;
	/**
	 * 当前行是否为所写文件的首行：首行总是完整写出，不清空上级字段值
	 */
	private boolean fileFirstRow = true;
	/**
	 * 实体名 -> 已导出行的主键（单据头为单据主键，分录为分录行主键）
	 */
	private final Map<String, Set<Object>> idSetMap = new HashMap<>();

	public Object getLogId() {
		return this.logId;
	}

	public ExportListContext setLogId(Object logId) {
		this.logId = logId;
		return this;
	}

	public String getFileName() {
		return this.fileName;
	}

	public ExportListContext setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public int getBillDataCount() {
		return this.billDataCount;
	}

	public ExportListContext setBillDataCount(int billDataCount) {
		this.billDataCount = billDataCount;
		return this;
	}

	public String getMainEntityDisplayName() {
		return this.mainEntityDisplayName;
	}

	public ExportListContext setMainEntityDisplayName(String mainEntityDisplayName) {
		this.mainEntityDisplayName = mainEntityDisplayName;
		return this;
	}

	public BillList getBillList() {
		return this.billList;
	}

	public ExportListContext setBillList(BillList billList) {
		this.billList = billList;
		return this;
	}

	public MainEntityType getListEntityType() {
		return this.listEntityType;
	}

	public ExportListContext setListEntityType(MainEntityType listEntityType) {
		this.listEntityType = listEntityType;
		return this;
	}

	public Set<String> getZeroShow() {
		return this.zeroShow;
	}

	public ExportListContext setZeroShow(Set<String> zeroShow) {
		this.zeroShow = zeroShow;
		return this;
	}

	public List<KeyValue> getFieldCaptions() {
		return this.fieldCaptions;
	}

	public ExportListContext setFieldCaptions(List<KeyValue> fieldCaptions) {
		this.fieldCaptions = fieldCaptions;
		return this;
	}

	public List<ListField> getListFields() {
		return this.listFields;
	}

	public ExportListContext setListFields(List<ListField> listFields) {
		this.listFields = listFields;
		return this;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return this.selectedRows;
	}

	public ExportListContext setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
		return this;
	}

	public String getExptType() {
		return this.exptType;
	}

	public ExportListContext setExptType(String exptType) {
		this.exptType = exptType;
		return this;
	}

	public String getListPageId() {
		return this.listPageId;
	}

	public ExportListContext setListPageId(String listPageId) {
		this.listPageId = listPageId;
		return this;
	}

	public SensitiveArgs getSensitiveArgs() {
		return this.sensitiveArgs;
	}

	public ExportListContext setSensitiveArgs(SensitiveArgs sensitiveArgs) {
		this.sensitiveArgs = sensitiveArgs;
		return this;
	}

	public boolean isFillParent() {
		return this.fillParent;
	}

	public ExportListContext setFillParent(boolean fillParent) {
		this.fillParent = fillParent;
		return this;
	}

	public FieldControlRules getFieldControlRules() {
		return this.fieldControlRules;
	}

	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}

	public File getSaveDir() {
		return this.saveDir;
	}

	public void setSaveDir(File saveDir) {
		this.saveDir = saveDir;
	}

	public boolean isFileFirstRow() {
		return this.fileFirstRow;
	}

	public void setFileFirstRow(boolean fileFirstRow) {
		this.fileFirstRow = fileFirstRow;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller show up in later addIdSet
	 * and getIdSetMap calls.
	 */
	public Map<String, Set<Object>> getIdSetMap() {
		return this.idSetMap;
	}

	/**
	 * 记下实体已导出的一个主键
	 */
	public void addIdSet(String entityName, Object id) {
		// The set for an entity is created on its first id; a repeated id is ignored, so
		// addIdSet("e", 5) twice leaves e mapped to a set holding only 5.
		this.idSetMap.computeIfAbsent(entityName, k -> new HashSet<>()).add(id);
	}
}
