/*
 * Records operation-log entries for import and export actions on a business object by building
 * AppLogInfo or OpLogAppInfo records and handing them to an ILogService obtained from
 * ServiceFactory. Callers take the shared instance from getInstance and call a createAppLog
 * overload; overloads given a form number or a form view first resolve the application id, then
 * delegate to the overload that takes that id explicitly. The nested OperationEnum pairs each
 * loggable action with a multilingual operation name and a description format whose placeholders
 * the varargs arguments fill. reBuildAppInfo copies the application and object ids of an existing
 * entry into a new OpLogAppInfo describing a button click.
 */
package kd.bos.form.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 导入操作留痕
 */
public class ImportOperationLog {
	/**
	 * Created eagerly when the class loads; with the private constructor below, every caller
	 * shares this one object and its service field.
	 */
	private static ImportOperationLog importOperationLog = new ImportOperationLog();
	/**
	 * Looked up once, when the singleton is built; every createAppLog overload sends its record
	 * through this same reference.
	 */
	private ILogService service = ServiceFactory.getService(ILogService.class);

	private ImportOperationLog() {
	}

	public static ImportOperationLog getInstance() {
		return importOperationLog;
	}

	@Deprecated
	public void createAppLog(String bizObjID, String opName, String opDesc) {
		// Resolves the application id from the form number alone; no form view is consulted on
		// this path.
		createAppLog(BizAppServiceHelp.getAppIdByFormNum(bizObjID), bizObjID, opName, opDesc);
	}

	@Deprecated
	public void createAppLog(IFormView view, String bizObjID, String opName, String opDesc) {
		// Goes through getBizAppId, which prefers the application named in the view's show
		// parameter and falls back to the form number only when that is blank.
		createAppLog(getBizAppId(view, bizObjID), bizObjID, opName, opDesc);
	}

	@Deprecated
	public void createAppLog(String bizAppId, String bizObjID, String opName, String opDesc) {
		// Plain-string variant: the name and description are stored as given, except that the
		// description is first cut to at most 250 characters by limitLength; the name is not
		// shortened.
		AppLogInfo appLogInfo = new AppLogInfo();
		appLogInfo.setBizAppID(bizAppId);
		appLogInfo.setBizObjID(bizObjID);
		appLogInfo.setOpName(opName);
		appLogInfo.setOpDescription(limitLength(opDesc));
		service.addLog(appLogInfo);
	}

	public void createAppLog(String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
		// Multilingual counterpart of the form-number overload; the bridges and arguments usually
		// come from an OperationEnum constant's getters.
		createAppLog(BizAppServiceHelp.getAppIdByFormNum(bizObjID), bizObjID, opNameBridge, opDescBridge, opDescArgs);
	}

	public void createAppLog(IFormView view, String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
		// Multilingual counterpart of the view overload, with the same application-id resolution
		// order.
		createAppLog(getBizAppId(view, bizObjID), bizObjID, opNameBridge, opDescBridge, opDescArgs);
	}

	public void createAppLog(String bizAppId, String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs) {
		// No length limit is applied here; the description is given as a format bridge plus
		// arguments, for example UPLOAD_FILE_SUCCESS's format with one file name as its single
		// argument.
		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizAppID(bizAppId);
		appLogInfo.setBizObjID(bizObjID);
		// Every entry made by this overload gets the fixed operation key "importOpLog", whichever
		// action the name bridge describes.
		appLogInfo.setOpName("importOpLog", opNameBridge);
		// Arguments are passed in order to the format's placeholders; for IMPORT_RESULT the format
		// has %1$s and %2$s, so callers pass the success count first and the failure count second.
		appLogInfo.setOpDesc(opDescBridge, opDescArgs);
		service.addLog(appLogInfo);
	}

	/**
	 * Only the application and object ids are taken from logInfo; its name and description are
	 * replaced. The name uses operateName's Chinese value, while the description's argument uses
	 * operateName's value for the current locale.
	 */
	public OpLogAppInfo reBuildAppInfo(String operateKey, LocaleString operateName, AppLogInfo logInfo) {
		OpLogAppInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizAppID(logInfo.getBizAppID());
		appLogInfo.setBizObjID(logInfo.getBizObjID());
		appLogInfo.setOpName(operateKey, operateName.getLocaleValue_zh_CN());
		// Reuses a description resource from the export-list key set in the same resource project;
		// its single %s receives the button's localized name.
		appLogInfo.setOpDesc(new MultiLangEnumBridge("点击“%s”按钮执行成功。", "ExportList_15", BOS_EXPORT), operateName.getLocaleValue());
		return appLogInfo;
	}

	/**
	 * Each constant holds a numeric type code, a name bridge and a description-format bridge, all
	 * drawn from the BOS_EXPORT resource project. Type codes are unique but not in declaration
	 * order: EXPORT_LIST_RESULT is 34 although it sits between codes 8 and 9. Success and failure
	 * pairs usually share one name resource and differ only in their description.
	 */
	public enum OperationEnum {
		IMPORT_SUCCESS(1, new MultiLangEnumBridge("导入", "ImportOperationLog_1", BOS_EXPORT), new MultiLangEnumBridge("导入执行成功", "ImportOperationLog_2", BOS_EXPORT)),
		IMPORT_FAIL(2, new MultiLangEnumBridge("导入", "ImportOperationLog_1", BOS_EXPORT), new MultiLangEnumBridge("导入执行失败", "ImportOperationLog_3", BOS_EXPORT)),
		/**
		 * Upload and download descriptions carry one %s placeholder, so callers pass exactly one
		 * argument such as a file name.
		 */
		UPLOAD_FILE_SUCCESS(3, new MultiLangEnumBridge("上传文件", "ImportOperationLog_4", BOS_EXPORT), new MultiLangEnumBridge("上传文件%s成功", "ImportOperationLog_5", BOS_EXPORT)),
		UPLOAD_FILE_FAIL(4, new MultiLangEnumBridge("上传文件", "ImportOperationLog_4", BOS_EXPORT), new MultiLangEnumBridge("上传文件%s失败", "ImportOperationLog_6", BOS_EXPORT)),
		IMPORT_START_SUCCESS(5, new MultiLangEnumBridge("开始导入", "ImportOperationLog_7", BOS_EXPORT), new MultiLangEnumBridge("开始导入执行成功", "ImportOperationLog_8", BOS_EXPORT)),
		IMPORT_START_FAIL(6, new MultiLangEnumBridge("开始导入", "ImportOperationLog_7", BOS_EXPORT), new MultiLangEnumBridge("开始导入执行失败", "ImportOperationLog_9", BOS_EXPORT)),
		EXPORT_LIST_SUCCESS(7, new MultiLangEnumBridge("按列表导出", "ImportOperationLog_10", BOS_EXPORT), new MultiLangEnumBridge("按列表导出执行成功", "ImportOperationLog_11", BOS_EXPORT)),
		EXPORT_LIST_FAIL(8, new MultiLangEnumBridge("按列表导出", "ImportOperationLog_10", BOS_EXPORT), new MultiLangEnumBridge("按列表导出执行失败", "ImportOperationLog_12", BOS_EXPORT)),
		/**
		 * The RESULT constants take a single %s for the number of exported rows.
		 */
		EXPORT_LIST_RESULT(34, new MultiLangEnumBridge("按列表导出", "ImportOperationLog_10", BOS_EXPORT), new MultiLangEnumBridge("按列表导出数据成功%s条", "ImportOperationLog_32", BOS_EXPORT)),
		EXPORT_BY_IMPORT_TEMPLATE_SUCCESS(9, new MultiLangEnumBridge("按导入模版导出", "ImportOperationLog_13", BOS_EXPORT), new MultiLangEnumBridge("按导入模版导出执行成功", "ImportOperationLog_14", BOS_EXPORT)),
		EXPORT_BY_IMPORT_TEMPLATE_FAIL(10, new MultiLangEnumBridge("按导入模版导出", "ImportOperationLog_13", BOS_EXPORT), new MultiLangEnumBridge("按导入模版导出执行失败", "ImportOperationLog_15", BOS_EXPORT)),
		EXPORT_BY_IMPORT_TEMPLATE_RESULT(35, new MultiLangEnumBridge("按导入模版导出", "ImportOperationLog_13", BOS_EXPORT), new MultiLangEnumBridge("按导入模板导出数据成功%s条", "ImportOperationLog_58", BOS_EXPORT)),
		EXPORT_BY_EXPORT_TEMPLATE_SUCCESS(11, new MultiLangEnumBridge("按导出模版导出", "ImportOperationLog_16", BOS_EXPORT), new MultiLangEnumBridge("按导出模版导出执行成功", "ImportOperationLog_17", BOS_EXPORT)),
		EXPORT_BY_EXPORT_TEMPLATE_FAIL(12, new MultiLangEnumBridge("按导出模版导出", "ImportOperationLog_16", BOS_EXPORT), new MultiLangEnumBridge("按导出模版导出执行失败", "ImportOperationLog_18", BOS_EXPORT)),
		EXPORT_BY_EXPORT_TEMPLATE_RESULT(36, new MultiLangEnumBridge("按导出模版导出", "ImportOperationLog_16", BOS_EXPORT), new MultiLangEnumBridge("按导出模板导出数据成功%s条", "ImportOperationLog_33", BOS_EXPORT)),
		VIEW_IMPORT_RESULT_SUCCESS(13, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_19", BOS_EXPORT), new MultiLangEnumBridge("查看导入结果执行成功", "ImportOperationLog_34", BOS_EXPORT)),
		VIEW_IMPORT_RESULT_FAIL(14, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_19", BOS_EXPORT), new MultiLangEnumBridge("查看导入结果执行失败", "ImportOperationLog_35", BOS_EXPORT)),
		VIEW_EXPORT_RESULT_SUCCESS(15, new MultiLangEnumBridge("查看导出结果", "ImportOperationLog_20", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果执行成功", "ImportOperationLog_36", BOS_EXPORT)),
		VIEW_EXPORT_RESULT_FAIL(16, new MultiLangEnumBridge("查看导出结果", "ImportOperationLog_20", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果执行失败", "ImportOperationLog_37", BOS_EXPORT)),
		DOWNLOAD_FROM_VIEW_EXPORT_RESULT_SUCCESS(17, new MultiLangEnumBridge("下载", "ImportOperationLog_21", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果下载%s成功", "ImportOperationLog_38", BOS_EXPORT)),
		DOWNLOAD_FROM_VIEW_EXPORT_RESULT_FAIL(18, new MultiLangEnumBridge("下载", "ImportOperationLog_21", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果下载%s失败", "ImportOperationLog_39", BOS_EXPORT)),
		DOWNLOAD_IMPORT_FILE_FROM_VIEW_IMPORT_RESULT_SUCCESS(19, new MultiLangEnumBridge("下载导入文件", "ImportOperationLog_22", BOS_EXPORT), new MultiLangEnumBridge("查看导入结果下载导入文件%s成功", "ImportOperationLog_40", BOS_EXPORT)),
		DOWNLOAD_IMPORT_FILE_FROM_VIEW_IMPORT_RESULT_FAIL(20, new MultiLangEnumBridge("下载导入文件", "ImportOperationLog_22", BOS_EXPORT), new MultiLangEnumBridge("查看导入结果下载导入文件%s失败", "ImportOperationLog_41", BOS_EXPORT)),
		DOWNLOAD_EXPORT_FILE_FROM_VIEW_EXPORT_RESULT_SUCCESS(21, new MultiLangEnumBridge("下载导出文件", "ImportOperationLog_23", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果下载导出文件%s成功", "ImportOperationLog_42", BOS_EXPORT)),
		DOWNLOAD_EXPORT_FILE_FROM_VIEW_EXPORT_RESULT_FAIL(22, new MultiLangEnumBridge("下载导出文件", "ImportOperationLog_23", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果下载导出文件%s失败", "ImportOperationLog_43", BOS_EXPORT)),
		EXPORT_ERROR_DATA_FROM_VIEW_EXPORT_RESULT_SUCCESS(23, new MultiLangEnumBridge("导出错误数据", "ImportOperationLog_24", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果导出错误数据%s成功", "ImportOperationLog_44", BOS_EXPORT)),
		EXPORT_ERROR_DATA_FROM_VIEW_EXPORT_RESULT_FAIL(24, new MultiLangEnumBridge("导出错误数据", "ImportOperationLog_24", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果导出错误数据%s失败", "ImportOperationLog_45", BOS_EXPORT)),
		EXPORT_ERROR_DATA_FROM_IMPORT_STOP_SUCCESS(25, new MultiLangEnumBridge("导出Excel错误数据", "ImportOperationLog_25", BOS_EXPORT), new MultiLangEnumBridge("导入中止导出Excel错误数据%s成功", "ImportOperationLog_46", BOS_EXPORT)),
		EXPORT_ERROR_DATA_FROM_IMPORT_STOP_FAIL(26, new MultiLangEnumBridge("导出Excel错误数据", "ImportOperationLog_25", BOS_EXPORT), new MultiLangEnumBridge("导入中止导出Excel错误数据%s失败", "ImportOperationLog_47", BOS_EXPORT)),
		VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_SUCCESS(27, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_26", BOS_EXPORT), new MultiLangEnumBridge("导入中止查看导入结果执行成功", "ImportOperationLog_48", BOS_EXPORT)),
		VIEW_IMPORT_RESULT_FROM_IMPORT_STOP_FAIL(28, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_26", BOS_EXPORT), new MultiLangEnumBridge("导入中止查看导入结果执行失败", "ImportOperationLog_49", BOS_EXPORT)),
		IMPORT_AGAIN_FROMIMPORT_STOP_SUCCESS(29, new MultiLangEnumBridge("继续导入", "ImportOperationLog_27", BOS_EXPORT), new MultiLangEnumBridge("继续导入成功", "ImportOperationLog_50", BOS_EXPORT)),
		IMPORT_AGAIN_FROMIMPORT_STOP_FAIL(30, new MultiLangEnumBridge("继续导入", "ImportOperationLog_27", BOS_EXPORT), new MultiLangEnumBridge("继续导入失败", "ImportOperationLog_51", BOS_EXPORT)),
		/**
		 * The three import-result constants share the same name resource ImportOperationLog_28 and
		 * the same two-placeholder description ImportOperationLog_52; only their type codes
		 * differ, so the logged text does not tell them apart.
		 */
		IMPORT_RESULT_SUCCESS(31, new MultiLangEnumBridge("开始导入", "ImportOperationLog_28", BOS_EXPORT), new MultiLangEnumBridge("导入数据成功%1$s条，失败%2$s条", "ImportOperationLog_52", BOS_EXPORT)),
		IMPORT_RESULT_FAIL(32, new MultiLangEnumBridge("开始导入", "ImportOperationLog_28", BOS_EXPORT), new MultiLangEnumBridge("导入数据成功%1$s条，失败%2$s条", "ImportOperationLog_52", BOS_EXPORT)),
		IMPORT_RESULT(33, new MultiLangEnumBridge("开始导入", "ImportOperationLog_28", BOS_EXPORT), new MultiLangEnumBridge("导入数据成功%1$s条，失败%2$s条", "ImportOperationLog_52", BOS_EXPORT)),
		/**
		 * Unlike most failure constants, this description has no placeholder, so no arguments are
		 * needed.
		 */
		IMPORT_NOPERMISSION_FAIL(37, new MultiLangEnumBridge("开始导入", "ImportOperationLog_28", BOS_EXPORT), new MultiLangEnumBridge("导入失败，操作员没有导入权限", "ImportOperationLog_53", BOS_EXPORT)),
		DOWNLOAD_CLICK_SUCCESS(38, new MultiLangEnumBridge("立即下载", "ImportOperationLog_30", BOS_EXPORT), new MultiLangEnumBridge("立即下载执行成功", "ImportOperationLog_54", BOS_EXPORT)),
		DOWNLOAD_CLICK_FAIL(39, new MultiLangEnumBridge("立即下载", "ImportOperationLog_30", BOS_EXPORT), new MultiLangEnumBridge("立即下载执行失败", "ImportOperationLog_55", BOS_EXPORT)),
		EXPORT_SUSPEND(40, new MultiLangEnumBridge("导出终止", "ImportOperationLog_31", BOS_EXPORT), new MultiLangEnumBridge("导出终止成功", "ImportOperationLog_56", BOS_EXPORT)),
		IMPORT_SUSPEND(41, new MultiLangEnumBridge("导入终止", "ImportOperationLog_59", BOS_EXPORT), new MultiLangEnumBridge("导入终止成功", "ImportOperationLog_57", BOS_EXPORT)),
		IMPORT_RESULT_VIEW(42, new MultiLangEnumBridge("查看导入结果", "ImportOperationLog_60", BOS_EXPORT), new MultiLangEnumBridge("查看导入结果成功", "ImportOperationLog_61", BOS_EXPORT)),
		EXPORT_RESULT_VIEW(43, new MultiLangEnumBridge("查看导出结果", "ImportOperationLog_62", BOS_EXPORT), new MultiLangEnumBridge("查看导出结果成功", "ImportOperationLog_63", BOS_EXPORT));

		/**
		 * Numeric code fixed per constant; no getter for it appears in this class.
		 */
		private int type;
		private MultiLangEnumBridge opNameBridge;
		private MultiLangEnumBridge opDescFormatBridge;

		OperationEnum(int type, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescFormatBridge) {
			this.type = type;
			this.opNameBridge = opNameBridge;
			this.opDescFormatBridge = opDescFormatBridge;
		}

		@Deprecated
		public String getOpName() {
			// Resolves the localized text anew on each call from the bridge's default text, key
			// and resource project.
			return opNameBridge.loadKDString();
		}

		@Deprecated
		public String getOpDescFormat() {
			return opDescFormatBridge.loadKDString();
		}

		/**
		 * Returning the bridge rather than a string lets the multilingual createAppLog overloads
		 * receive the unresolved resource.
		 */
		public MultiLangEnumBridge getOpNameBridge() {
			return opNameBridge;
		}

		public MultiLangEnumBridge getOpDescFormatBridge() {
			return opDescFormatBridge;
		}
	}

	/**
	 * Resolution order: a blank application number in the view's show parameter sends the lookup
	 * to the form number; otherwise the number is looked up in AppMetadataCache; if that yields no
	 * AppInfo or an empty id, the entity's own metadata is read by its number and its application
	 * id is used.
	 */
	private static String getBizAppId(IFormView view, String entityNumber) {
		String appId = null;
		// The show parameter supplies an application number, used below as the cache key, not the
		// id itself.
		String appNumber = view.getFormShowParameter().getAppId();
		if (StringUtils.isBlank(appNumber)) {
			return BizAppServiceHelp.getAppIdByFormNum(entityNumber);
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		if (null != appInfo) {
			appId = appInfo.getId();
		}
		// Reached both when the cache returned no AppInfo and when it returned one with an empty
		// id.
		if (StringUtils.isEmpty(appId)) {
			String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
			AbstractMetadata abstractMetadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
			appId = abstractMetadata.getBizappId();
		}
		return appId;
	}

	private static String limitLength(String desc) {
		// Null and empty descriptions pass through unchanged; a 300-character description keeps
		// characters 0 to 249, so 250 remain. Length is counted in Java chars, not bytes.
		if (kd.bos.util.StringUtils.isNotEmpty(desc) && desc.length() > 250) {
			desc = desc.substring(0, 250);
		}
		return desc;
	}

	/**
	 * Resource project name shared by every MultiLangEnumBridge built in this class.
	 */
	public static final String BOS_EXPORT = "bos-export";
}
