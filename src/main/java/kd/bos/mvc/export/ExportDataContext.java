/*
 * Holds the settings and working state of one data export in a single mutable object that the
 * export code reads and fills as it runs. Scalar options start as null, 0 or false, except a few
 * boxed flags that start as TRUE or FALSE. Most setters return this so they can be chained, but
 * several return void, so a chain stops at them. Several collections are created here, have no
 * setter and are handed out live by their getters, so every caller that holds the context adds to
 * and reads the same instance.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Nothing is validated or copied on the way in: each setter stores the reference it is given, and
 * later changes to a passed list, set or map show through the getters.
 */
public class ExportDataContext {
	private String mainEntityDisplayName;
	private Object logId;
	private BillList billList;
	private String fileName;
	private String exptType;
	private BillEntityType mainEntityType;
	private BillEntityType subMainType;
	private List<Object> allPkIds;
	private String orderby;
	private List<ExportWriterFormat> formats;
	private boolean fillParent;
	private long templateId;
	private String listPageId;
	private ExcelWriter excelWriter;
	private Set<String> selectFields;
	private FieldControlRules fieldControlRules;
	private SensitiveArgs sensitiveArgs;
	private FormatObject formatObject;

	/**
	 * Boxed and starting as TRUE, so a reader sees the completed state until setBigBillComplete
	 * changes it; the setter also accepts null, and then getBigBillComplete returns null.
	 */
	private Boolean bigBillComplete = Boolean.TRUE;

	private boolean applyMaterialPrecision;

	private boolean billViewExport;

	private Map<String, String> dateFieldFormatMapping;

	/**
	 * Boxed and starting as FALSE; it is set through the chaining setReadOriginalNum and read
	 * through getReadOriginalNum.
	 */
	private Boolean readOriginalNum = Boolean.FALSE;

	private Boolean exportPictureProp = Boolean.FALSE;
	//附件导出相关
	private Boolean exportAttPropAndPanel = Boolean.FALSE;
	/**
	 * A LinkedHashSet keeps the panel names in the order they were first added and drops
	 * duplicates; it has no setter, so callers fill it through getAttachmentPanelS.
	 */
	private Set<String> attachmentPanelS = new LinkedHashSet<>();
	/**
	 * Both type codes stay 0 until their setters are called.
	 */
	private int exportPictureType = 0;
	private int exportAttType = 0;
	private String billNo;
	//文件根目录
	private File saveDir;
	/**
	 * Keyed first by row type and then by property, so one provider can be kept per field of each
	 * type; it starts empty, has no setter and is filled through its getter.
	 */
	private Map<DynamicObjectType, Map<IDataEntityProperty, NumberFormatProvider>> dtNumberFormatProviderMap = new HashMap<>();

	/**
	 * A DualHashBidiMap keeps both keys and values unique: after put("a", "x") and then put("b",
	 * "x"), only b to x remains, and lookups work in both directions through inverseBidiMap.
	 */
	private final BidiMap<String, String> exportPictureMessageMap = new DualHashBidiMap<>();

	/**
	 * Same both-ways uniqueness as the picture message map, kept separately so attachment entries
	 * never displace picture entries.
	 */
	private final BidiMap<String, String> exportAttMessageMap = new DualHashBidiMap<>();

	private String attZipFileName;

	//附件数据
	private Map<Object,List<Map<String,Object>>> attachArr = new HashMap<>();

	public Map<String, String> getDateFieldFormatMapping() {
		return dateFieldFormatMapping;
	}

	public void setDateFieldFormatMapping(Map<String, String> dateFieldFormatMapping) {
		this.dateFieldFormatMapping = dateFieldFormatMapping;
	}

	/**
	 * Starts as an empty HashSet sized for 16 entries, so addSensitiveField works without any
	 * earlier setup.
	 */
	private Set<String> sensitiveFields = new HashSet<>(16);

	public FormatObject getFormatObject() {
		return formatObject;
	}

	public void setFormatObject(FormatObject formatObject) {
		this.formatObject = formatObject;
	}

	public Set<String> getSelectFields() {
		return this.selectFields;
	}

	public void setSelectFields(Set<String> selectFields) {
		this.selectFields = selectFields;
	}

	public String getMainEntityDisplayName() {
		return this.mainEntityDisplayName;
	}

	/**
	 * Returns this so calls like setMainEntityDisplayName(..).setLogId(..) can be chained.
	 */
	public ExportDataContext setMainEntityDisplayName(String mainEntityDisplayName) {
		this.mainEntityDisplayName = mainEntityDisplayName;
		return this;
	}

	public Object getLogId() {
		return this.logId;
	}

	public ExportDataContext setLogId(Object logId) {
		this.logId = logId;
		return this;
	}

	public BillList getBillList() {
		return this.billList;
	}

	public ExportDataContext setBillList(BillList billList) {
		this.billList = billList;
		return this;
	}

	public String getFileName() {
		return this.fileName;
	}

	public ExportDataContext setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getExptType() {
		return this.exptType;
	}

	public ExportDataContext setExptType(String exptType) {
		this.exptType = exptType;
		return this;
	}

	public List<Object> getAllPkIds() {
		return this.allPkIds;
	}

	public ExportDataContext setAllPkIds(List<Object> allPkIds) {
		this.allPkIds = allPkIds;
		return this;
	}

	public String getOrderby() {
		return this.orderby;
	}

	public ExportDataContext setOrderby(String orderby) {
		this.orderby = orderby;
		return this;
	}

	public List<ExportWriterFormat> getFormats() {
		return this.formats;
	}

	public ExportDataContext setFormats(List<ExportWriterFormat> formats) {
		this.formats = formats;
		return this;
	}

	public boolean isFillParent() {
		return this.fillParent;
	}

	public ExportDataContext setFillParent(boolean fillParent) {
		this.fillParent = fillParent;
		return this;
	}

	public long getTemplateId() {
		return this.templateId;
	}

	public ExportDataContext setTemplateId(long templateId) {
		this.templateId = templateId;
		return this;
	}

	public BillEntityType getMainEntityType() {
		return this.mainEntityType;
	}

	public ExportDataContext setMainEntityType(BillEntityType mainEntityType) {
		this.mainEntityType = mainEntityType;
		return this;
	}

	public BillEntityType getSubMainType() {
		return this.subMainType;
	}

	/**
	 * Returns void, unlike the neighbouring setters, so it cannot sit inside a chain of calls.
	 */
	public void setSubMainType(BillEntityType subMainType) {
		this.subMainType = subMainType;
	}

	public String getListPageId() {
		return this.listPageId;
	}

	public ExportDataContext setListPageId(String listPageId) {
		this.listPageId = listPageId;
		return this;
	}

	/**
	 * Chains like the other fluent setters; the matching getter, getReadOriginalNum, appears
	 * further down.
	 */
	public ExportDataContext setReadOriginalNum(Boolean readOriginalNum) {
		this.readOriginalNum = readOriginalNum;
		return this;
	}


	public ExcelWriter getExcelWriter() {
		return this.excelWriter;
	}

	/**
	 * The writer is stored as given; this class never opens or closes it.
	 */
	public void setExcelWriter(ExcelWriter excelWriter) {
		this.excelWriter = excelWriter;
	}

	public FieldControlRules getFieldControlRules() {
		return this.fieldControlRules;
	}

	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}

	public SensitiveArgs getSensitiveArgs() {
		return this.sensitiveArgs;
	}

	public ExportDataContext setSensitiveArgs(SensitiveArgs sensitiveArgs) {
		this.sensitiveArgs = sensitiveArgs;
		return this;
	}

	public Boolean getBigBillComplete() {
		return this.bigBillComplete;
	}

	public void setBigBillComplete(Boolean bigBillComplete) {
		this.bigBillComplete = bigBillComplete;
	}

	public boolean isApplyMaterialPrecision() {
		return this.applyMaterialPrecision;
	}

	public void setApplyMaterialPrecision(boolean applyMaterialPrecision) {
		this.applyMaterialPrecision = applyMaterialPrecision;
	}

	public boolean isBillViewExport() {
		return this.billViewExport;
	}

	public void setBillViewExport(boolean billViewExport) {
		this.billViewExport = billViewExport;
	}

	public Set<String> getSensitiveFields() {
		return this.sensitiveFields;
	}

	/**
	 * Replaces the whole set, so the fields gathered so far are no longer visible here; passing
	 * null makes any later addSensitiveField throw a NullPointerException.
	 */
	public void setSensitiveFields(Set<String> sensitiveFields) {
		this.sensitiveFields = sensitiveFields;
	}

	/**
	 * Adds to whatever set is current, which is the caller's own set if setSensitiveFields was
	 * used, so a duplicate name is ignored.
	 */
	public void addSensitiveField(String field) {
		this.sensitiveFields.add(field);
	}

	public Boolean getReadOriginalNum() {
		return readOriginalNum;
	}

	/**
	 * Returns the live map, so providers put into it by one caller are seen by every later caller
	 * during the same export.
	 */
	public Map<DynamicObjectType, Map<IDataEntityProperty, NumberFormatProvider>> getDtNumberFormatProviderMap() {
		return dtNumberFormatProviderMap;
	}

	public BidiMap<String, String> getExportPictureMessageMap() {
		return exportPictureMessageMap;
	}

	public BidiMap<String, String> getExportAttMessageMap() {
		return exportAttMessageMap;
	}

	public Boolean getExportPictureProp() {
		return exportPictureProp;
	}

	public void setExportPictureProp(Boolean exportPictureProp) {
		this.exportPictureProp = exportPictureProp;
	}

	public Boolean getExportAttPropAndPanel() {
		return exportAttPropAndPanel;
	}

	public void setExportAttPropAndPanel(Boolean exportAttPropAndPanel) {
		this.exportAttPropAndPanel = exportAttPropAndPanel;
	}

	public int getExportPictureType() {
		return exportPictureType;
	}

	public void setExportPictureType(int exportPictureType) {
		this.exportPictureType = exportPictureType;
	}

	public int getExportAttType() {
		return exportAttType;
	}

	public void setExportAttType(int exportAttType) {
		this.exportAttType = exportAttType;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public File getSaveDir() {
		return saveDir;
	}

	public void setSaveDir(File saveDir) {
		this.saveDir = saveDir;
	}

	/**
	 * Returns the live map: attachment rows are added through this getter and read back from it,
	 * keyed by an Object and holding a list of name-to-value maps for each key.
	 */
	public Map<Object, List<Map<String, Object>>> getAttachArr() {
		return attachArr;
	}

	public String getAttZipFileName() {
		return attZipFileName;
	}

	public void setAttZipFileName(String attZipFileName) {
		this.attZipFileName = attZipFileName;
	}

	/**
	 * There is no setter, so panel names are added to the set this getter returns.
	 */
	public Set<String> getAttachmentPanelS() {
		return attachmentPanelS;
	}
}
