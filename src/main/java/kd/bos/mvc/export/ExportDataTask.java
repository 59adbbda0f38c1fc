/*
 * Runs a background export of business records shown on a list or bill page into Excel or CSV
 * files, uploads the result and reports a download link through the task progress. execute
 * restores the request context from the task parameters, checks that the parent page is still a
 * list or bill view, builds an export log record and then calls export, which loads the template
 * format, builds an ExportDataContext, collects the primary keys and writes them batch by batch.
 * Keys are grouped by entry row counts read with SQL, so that batches and files stay under row
 * limits before any record is loaded. The fields formator, context, allPkIds, subMainType and
 * exporter are filled in a fixed order inside export, and later methods read them directly. Every
 * batch loop polls an app-cache suspend key, and execute's finally block saves the log, completes
 * the progress and releases the concurrency slot on both success and failure.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.FileTypeEnum;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.bill.IBillView;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.util.ExportListUtil;
import kd.bos.export.util.ExportZipMaker;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.field.ExRateConfigUtil;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.dataconvert.ExportDataConvert;
import kd.bos.mvc.export.dataconvert.ExportFileType;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.ReflectUtil;

/**
 * Runs as a schedule-executor task: execute receives the request context and parameters, and all
 * later state lives in instance fields, so one instance serves one export run.
 */
public class ExportDataTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(ExportDataTask.class);

	// 创建task任务参数
	public static final String CUSTPARAM_CONTEXT = "requestcontext";
	/**
	 * Keys of the parameter map given to execute: parentpageid finds the list or bill page in the
	 * session, entitynumber drives metadata and export settings, and entityname becomes the log
	 * caption and the file name.
	 */
	public static final String CUSTPARAM_PARENTPAGEID = "parentpageid";
	public static final String CUSTPARAM_BYLIST = "byList";
	public static final String CUSTPARAM_EXPTTYPE = "expttype";
	public static final String CUSTPARAM_ENTITYNAME = "entityname";
	public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
	public static final String CUSTPARAM_TEMPLATEID = "templateId";
	public static final String CUSTPARAM_FILLPARENT = "fillparent";

	// 导出方案选项
	private static final String SYS_PARAM_EXPORT_MOTHED = "exportdatatask.exportmothed";
	/**
	 * Values of the system property read by getExportMothed: "tojson" writes each batch only
	 * through toExcelBySerTool, "toexcel" only through toExcelByLocalTool, and "both" sends every
	 * batch through both writers.
	 */
	private static final String EXPORT_MOTHED_TO_JSONARRAY = "tojson";
	private static final String EXPORT_MOTHED_TO_EXCEL = "toexcel";
	private static final String EXPORT_MOTHED_BOTH = "both";

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_EXPORT = "bos-export";

	// 归档参数
	private static final String ACHIEVE_KEY = "achieveKey";
	/**
	 * Parameter keys copied into archiveKey and routeKey in execute; getBillList then pushes them
	 * into the list model and list context so the key query runs against the archive route.
	 */
	private static final String ROUTE_KEY = "routeKey";

	/**
	 * Set only in execute when the matching parameter is present; an empty value leaves the bill
	 * list untouched in getBillList.
	 */
	protected String archiveKey;
	protected String routeKey;

	private static final String TWO_PLACEHOLDER = "%s_%s";
	// 任务创建参数

	private Map<String, Object> params = new HashMap<>();
	/**
	 * Created on the first getExportProgress call; export calls that before any batch is written,
	 * so toExcelByLocalTool can hand the field itself to ExportDataConvert.
	 */
	private ExportProgress exportProgress;

	/**
	 * Cached after the first successful session lookup in getParentView; null while the page id is
	 * missing or the page has left the session.
	 */
	private IFormView parentView;

	private BillEntityType mainType;
	/**
	 * Subtype of the main entity limited to the exported fields; load, loadAttachment and the row
	 * counting read it, and splitBatchWriteToExcel rebuilds it for each new file.
	 */
	private BillEntityType subMainType;
	/**
	 * Per-run context shared with ExportDataConvert; export must build it before getAllPkIds,
	 * because that method checks isBillViewExport on it.
	 */
	private ExportDataContext context;

	// 导出全部Ids
	private List<Object> allPkIds;
	// 此变量在export中初始化赋值
	private int total;
	// 导出模板格式，此变量在export中初始化赋值
	private ExportWriterFormat formator;
	// Excel writer，此变量在export中初始化赋值
	private ListDataExporter exporter;
	/**
	 * For Excel it is recreated at the first batch of each file; for CSV one instance collects all
	 * batches into one file, so it is still null after the CSV loop only when no batch ran.
	 */
	private ExportDataConvert exportDataConvert;

	/**
	 * Adds up the time spent in the key query, the batch split and the two writers; execute logs
	 * the totals at debug level in its finally block.
	 */
	private ExportTimer exportTimer = new ExportTimer();
	/**
	 * Export log record built in execute before export runs; export fills total, complete, logs
	 * and downloadurl, and execute saves it in its finally block even when the export fails.
	 */
	private DynamicObject exportLogObj;

	/**
	 * Set by getAllPkIds for list exports; buildExportSubType reads its select fields, so
	 * getAllPkIds has to run before the subtype is built.
	 */
	private BeforeQueryOfExportEvent beforeQueryEventArgs;

	/**
	 * Created in export and handed to the beforeExportFile plugin event, which may change the file
	 * name or the custom header map used by the writer and the final upload.
	 */
	protected ExportFileEvent exportEventArgs;

	/**
	 * Boolean wrappers such as this one stay null until first read, which lets each getter compute
	 * its value once and then reuse it.
	 */
	private Boolean isFillParent;

	// 是否导出excel模型
	private Boolean isExptType;

	// 是否导出为Csv格式
	private Boolean isExportCsv;

	/**
	 * Looked up once per class and used for the per-entity CSV, picture and attachment export
	 * settings.
	 */
	private static final IExportService exportService = ServiceFactory.getService(IExportService.class);

	/**
	 * buildContext fills this and isExportAttAndPanelProp through their getters before any batch,
	 * and the batch loops then unbox the fields directly.
	 */
	private Boolean isExportPictureProp;

	private Integer exportPicturePropNameType;

	// 是否包含附件和面板
	private Boolean isExportAttAndPanelProp;
	// 组合字段附件命名规则
	private Integer exportAttNameType;

	/**
	 * Characters removed from generated file names, covering ASCII and full-width punctuation as
	 * well as newlines.
	 */
	protected static Pattern FileNamePattern = Pattern
			.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");

	/**
	 * Each single space is replaced by an underscore, and only when the request language is
	 * simplified or traditional Chinese.
	 */
	protected static Pattern BlankPattern = Pattern.compile(" ");

	/**
	 * Caches the parent view looked up from the session by page id. Returns null when no page id
	 * was passed or the page is no longer in the session.
	 */
	public IFormView getParentView() {
		if (this.parentView == null) {
			String parentPageId = (String) this.params.get(CUSTPARAM_PARENTPAGEID);
			if (StringUtils.isBlank(parentPageId)) {
				return null;
			}
			this.parentView = SessionManager.getCurrent().getView(parentPageId);
			if (this.parentView == null) {
				return null;
			}
			// The controller listener is registered only on the first successful lookup; later
			// calls return the cached view and skip this step.
			IFormController srv = parentView.getService(IFormController.class);
			srv.registerListener();
		}
		return this.parentView;
	}

	/**
	 * 导出数据列表中获取列表的全部excel数据还是获取选中的数据
	 * 
	 * @return 是否默认导出列表全部数据
	 */
	public boolean isDefaultExportListAll() {
		// Assumes the parent view is a list page whose show parameter is a ListShowParameter; with
		// no user option a new ListUserOption supplies the default answer.
		ListShowParameter showParameter = (ListShowParameter) this.getParentView().getFormShowParameter();
		if (showParameter == null) {
			return false;
		}
		ListUserOption listOption = showParameter.getListUserOption();
		if (listOption == null) {
			listOption = new ListUserOption();
		}

		return listOption.isDefaultExportListAll();
	}

	public BillList getBillList() {
		// Reads the list control with key "billlistap"; archive and route keys are applied on each
		// call, so every caller sees a list bound to the same archive route.
		BillList billList = getParentView().getControl("billlistap");
		if (StringUtils.isNotEmpty(archiveKey)) {
			billList.getListModel().setAchiveKey(archiveKey);
			billList.getContext().setArchiveKey(archiveKey);
		}
		if (StringUtils.isNotEmpty(routeKey)) {
			billList.getListModel().setRouteKey(routeKey);
			billList.getContext().setRouteKey(routeKey);
		}
		return billList;
	}

	public FilterContainer getFilterContainer() {
		// Reads the filter control with key "filtercontainerap"; getAllPkIds refreshes it, and a
		// null result skips that refresh.
		return getParentView().getControl("filtercontainerap");
	}

	public String getEntityNumber() {
		return (String) this.getParams().get(CUSTPARAM_ENTITYNUMBER);
	}

	public String getExportSuspendCacheKey() {
		// For entity "demo_bill" and task id "t1" the key is "EXPT_SUSPEND_demo_bill_t1"; with a
		// blank task id it is "EXPT_SUSPEND_demo_bill", which every task for that entity shares.
		String taskIdSuffix = StringUtils.isNotBlank(this.taskId) ? ("_" + this.taskId) : "";
		return "EXPT_SUSPEND_" + getEntityNumber() + taskIdSuffix;
	}

	public IAppCache getExportSuspendAppCache() {
		// The suspend flag lives in the app cache of the entity's application; the batch loops
		// treat any stored value as a request to stop and remove the key when they see it.
		return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
	}

	public String getListCaption() {
		return (String) this.getParams().get(CUSTPARAM_ENTITYNAME);
	}

	public BillEntityType getMainType() {
		if (this.mainType == null) {
			String entityNumber = this.getEntityNumber();
			this.mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
			// A query entity is replaced by its main entity, so mainType always describes the
			// stored bill that is loaded and counted.
			if (mainType instanceof QueryEntityType) {
				mainType = (BillEntityType) ((QueryEntityType) mainType).getMainEntityType();
			}
		}
		return this.mainType;
	}

	public ExportProgress getExportProgress() {
		if (this.exportProgress == null) {
			this.exportProgress = new ExportProgressImpl(this.taskId);
		}
		return this.exportProgress;
	}

	public Map<String, Object> getParams() {
		return this.params;
	}

	private long getTemplateId() {
		// A missing key yields 0L, which genListDataExportFileName treats as no template; an
		// Integer 5 or the string "5" becomes 5L, while a non-numeric string throws
		// NumberFormatException.
		final Object templateId = this.getParams().getOrDefault(CUSTPARAM_TEMPLATEID, 0L);
		return templateId instanceof Long ? (Long) templateId : Long.valueOf(String.valueOf(templateId));
	}

	private boolean isExptType() {
		// True only when EXPORT_LIST_TYPE is "EXPT"; the answer is cached because most batch and
		// writer steps ask for it again.
		if (isExptType != null) {
			return isExptType;
		}
		Optional<ExportModelTypeEnum> exportModelType = getExportModelType();
		if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_EXPT) {
			isExptType = true;
			return isExptType;
		}
		isExptType = false;
		return isExptType;
	}

	/**
	 * 导出数据时带上父级数据
	 *
	 * @return
	 */
	private boolean isFillParent() {
		// Cached after the first call; a missing entity number gives false without consulting the
		// export service.
		if (this.isFillParent != null) {
			return this.isFillParent;
		}
		Object entityNumber = this.getParams().get(CUSTPARAM_ENTITYNUMBER);
		if (entityNumber == null) {
			isFillParent = false;
			return isFillParent;
		}

		IExportService exportService = ServiceFactory.getService(IExportService.class);

		// IMPT uses the import-template setting and falls back to false, EXPT uses the
		// export-template setting and falls back to true, and any other or missing list type gives
		// false.
		Optional<ExportModelTypeEnum> exportModelType = getExportModelType();

		if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_IMPT) {
			Optional<Boolean> autoFullSuperInfoAtImportTemplate = exportService
					.getSettingOfAutoFullSuperInfoAtImportTemplate(entityNumber.toString());
			if (autoFullSuperInfoAtImportTemplate.isPresent()) {
				isFillParent = autoFullSuperInfoAtImportTemplate.get();
				return isFillParent;
			}
			isFillParent = false;
			return isFillParent;
		} else if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_EXPT) {
			Optional<Boolean> autoFullSuperInfoAtExportTemplate = exportService
					.getSettingOfAutoFullSuperInfoAtExportTemplate(entityNumber.toString());
			if (autoFullSuperInfoAtExportTemplate.isPresent()) {
				isFillParent = autoFullSuperInfoAtExportTemplate.get();
				return isFillParent;
			}
			isFillParent = true;
			return isFillParent;

		} else {
			isFillParent = false;
			return isFillParent;
		}

	}

	private Optional<ExportModelTypeEnum> getExportModelType() {
		// Only the exact strings "IMPT" and "EXPT" are recognised; any other value, like a missing
		// one, yields an empty Optional.
		Object exportListType = this.getParams().get("EXPORT_LIST_TYPE");

		if (exportListType == null) {
			return Optional.empty();
		}
		// 导入, 填父级表头
		if ("IMPT".equals(exportListType.toString())) {
			return Optional.of(ExportModelTypeEnum.MODEL_FOR_IMPT);
		} else if ("EXPT".equals(exportListType.toString())) {
			// 导出, 带父级的复杂模型
			return Optional.of(ExportModelTypeEnum.MODEL_FOR_EXPT);
		}
		return Optional.empty();
	}

	/**
	 * 是否按列表导出
	 *
	 * @return
	 */
	private boolean getByList() {
		// The byList parameter must be present because toString is called on it directly; a blank
		// value gives false, and otherwise only "true" in any letter case gives true.
		String byList = this.getParams().get(CUSTPARAM_BYLIST).toString();
		if (StringUtils.isBlank(byList)) {
			return false;
		}
		return Boolean.parseBoolean(byList);
	}

	/**
	 * 导出类型
	 *
	 * @return
	 */
	public String getExptType() {
		// An explicit expttype parameter wins; otherwise EXPT maps to "3" and anything else to
		// "2", which needs EXPORT_LIST_TYPE to be present because equals is called on its value.
		if (getParams().containsKey(CUSTPARAM_EXPTTYPE)) {
			return (String) getParams().get(CUSTPARAM_EXPTTYPE);
		}
		return getParams().get("EXPORT_LIST_TYPE").equals("EXPT") ? "3" : "2";
	}

	/**
	 * 是否导出为csv格式，根据单据配置和入参EXPORT_LIST_TYPE决定。
	 *
	 * @return
	 */
	protected Boolean isExportCsv() {
		if (this.isExportCsv == null) {
			// Computed once from the export service; both export and getFinalUrl ask again, so the
			// cached value keeps the branch and the file suffix in agreement.
			this.isExportCsv = isExportCsvFromCache();
		}
		return this.isExportCsv;
	}

	protected Boolean isExportCsvFromCache() {

		Object entityNumber = this.getParams().get(CUSTPARAM_ENTITYNUMBER);
		if (StringUtils.isBlank(entityNumber)) {
			return Boolean.FALSE;
		}

		Optional<Boolean> exportCsvConfig;
		// Export-model runs read the export-template CSV setting and other runs read the list
		// setting; an absent setting means Excel.
		if (isExptType()) {
			exportCsvConfig = exportService.getSettingOfIsCsvFileAtExportTemplate(entityNumber.toString());
		} else {
			exportCsvConfig = exportService.getSettingOfIsCsvFileAtList(entityNumber.toString());
		}
		return exportCsvConfig.orElse(Boolean.FALSE);
	}

	public DynamicObject getExportLogObj() {
		return this.exportLogObj;
	}

	/**
	 * 导出方案设置
	 *
	 * @return
	 */
	private String getExportMothed() {
		// Defaults to "toexcel" when the JVM property is not set, so by default only the local
		// converter writes rows.
		return System.getProperty(ExportDataTask.SYS_PARAM_EXPORT_MOTHED, ExportDataTask.EXPORT_MOTHED_TO_EXCEL);
	}

	@SuppressWarnings("squid:S1181")
	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDBizException {
		// Copies the parameters before anything reads them; the request context may arrive as a
		// RequestContext object or as its JSON text, and it is installed on the thread before any
		// RequestContext.get call below.
		if (params != null) {
			this.params.putAll(params);
			Object custCtx = params.get(ExportDataTask.CUSTPARAM_CONTEXT);
			if (custCtx instanceof RequestContext) {
				RequestContext.set((RequestContext) custCtx);
			} else if (custCtx != null) {
				RequestContext reqctx = JSONObject.parseObject(custCtx.toString(), RequestContext.class);
				RequestContext.set(reqctx);
			}
		}

		// Archive and route keys must be set before getParentView and getBillList run, since the
		// bill list picks them up on each access.
		if (params != null && params.get(ACHIEVE_KEY) != null) {
			this.archiveKey = params.get(ACHIEVE_KEY).toString();
		}
		if (params != null && params.get(ROUTE_KEY) != null) {
			this.routeKey = params.get(ROUTE_KEY).toString();
		}
		IFormView parentView = this.getParentView();
		// A null view also fails these instanceof checks, so a closed page ends the task with a
		// failure message and no export log record.
		if (!(parentView instanceof IListView || parentView instanceof IBillView)) {
			this.getExportProgress()
					.fail(ResManager.loadKDString("父列表已经关闭，无法获取需要导出的单据。", "ExportDataTask_0", BOS_EXPORT));
			this.getExportProgress().complete();
			// The concurrency slot is released on this early return as well, because the finally
			// block below is never reached on this path.
			if (this.getParams().get("concurrentID") != null
					&& StringUtils.isNotEmpty(this.getParams().get("concurrentID").toString())) {
				ConcurrencyLimiter.release(this.getParams().get("concurrentID").toString());
			}
			return;
		}
		// Built before export, because buildContext stores the log's primary key as the log id
		// that parseDownloadUrl later uses for the download link.
		this.exportLogObj = buildExportLogObj();
		boolean success = false;
		// The trace span is closed by try-with-resources whether export returns or throws.
		try (EntityTraceSpan entityTraceSpan = EntityTracer.create(this.getClass().getSimpleName(), "exportByData")) {
			this.export();
			success = true;
		} catch (Throwable e) {
			log.error(e);
			// A KDBizException keeps its own message; other errors show a formatted stack trace
			// only when the system parameter allows it; a blank result falls back to a generic
			// message stored in the log.
			String errMsg = null;
			if (e instanceof KDBizException) {
				errMsg = e.getMessage();
			} else if (SystemParamServiceHelper.isShowStackTrace()) {
				errMsg = ListExporter.formatException(e);
			}
			if (StringUtils.isBlank(errMsg)) {
				errMsg = ResManager.loadKDString("导出失败，请查看日志分析。", "ExportDataTask_1", BOS_EXPORT);
			}

			this.exportLogObj.set("logs", errMsg);
			throw new KDBizException(e, new ErrorCode("exportdataerror",
					ResManager.loadKDString("导出数据异常", "ExportDataTask_2", BOS_EXPORT)));
		} finally {
			// Runs on success and failure alike, so the log is always saved, its id is reported,
			// the progress is completed and the concurrency slot is freed.
			ExportLogUtil.saveExportLog(this.exportLogObj);
			this.getExportProgress().feedbackLogId(exportLogObj.getPkValue());
			this.getExportProgress().complete();

			if (this.getParams().get("concurrentID") != null
					&& StringUtils.isNotEmpty(this.getParams().get("concurrentID").toString())) {
				ConcurrencyLimiter.release(this.getParams().get("concurrentID").toString());
			}

			log.debug(this.exportTimer.toString());
		}
	}

	public void export() throws Exception {
		// The steps below must keep their order: buildContext reads formator, getAllPkIds reads
		// context, and buildExportSubType reads the query event that getAllPkIds fires.
		try {
			// 提取导出模板Meta
			this.formator = this.loadExportFormat();
			// 构造导出上下文
			this.context = buildContext();
			// 获取导出的全部PkIds
			this.allPkIds = this.getAllPkIds();
			// total is the count of keys after de-duplication or selection; the progress bar, the
			// log and the 99% rule all measure against it.
			this.total = this.allPkIds.size();
			this.exportLogObj.set("total", this.total);
			this.context.setAllPkIds(this.allPkIds);

			// The same set feeds the context and, for list exports, the beforeQueryOfExport event
			// that getAllPkIds already fired.
			Set<String> selectFields = this.getListSelectColumns();
			this.context.setSelectFields(selectFields);
			// 构造子类实体类型
			this.subMainType = this.buildExportSubType();
			// The writer and context see only the root template format; child entry formats are
			// reached through its next list.
			List<ExportWriterFormat> formats = new ArrayList<>();
			formats.add(this.formator);
			this.context.setSubMainType(this.subMainType);
			this.context.setFormats(formats);
			// With attachment export enabled, the names of first-level child formats flagged as
			// attachment panels are collected; for example children named entry1 and attpanel,
			// where only attpanel is flagged, add just "attpanel".
			if (this.context.getExportAttPropAndPanel() && this.context.getFormats() != null
					&& this.context.getFormats().size() > 0) {
				List<ExportWriterFormat> exportWriterEntryFormats = this.context.getFormats().get(0).next;
				Set<String> attachmentPanelS = exportWriterEntryFormats.stream()
						.filter(ExportWriterFormat::isAttachPanel).map(item -> item.name).collect(Collectors.toSet());
				this.context.getAttachmentPanelS().addAll(attachmentPanelS);
			}

			// 设置字段权限
			String appId = ShowFormHelper.getBizAppId(this.getParentView().getFormShowParameter());
			FieldControlRules fieldControlRules = getFieldControlRules(appId,
					this.context.getMainEntityType().getName());
			context.setFieldControlRules(fieldControlRules);

			// 开始导出
			this.getExportProgress().feedbackProgress(this.total, 0);

			// The default name may be replaced by the beforeExportFile plugin through
			// exportEventArgs before any file is written.
			String defaultFileName = this.genListDataExportFileName();

			this.exportEventArgs = new ExportFileEvent(this.getParentView(), this.getMainType(), defaultFileName);

			// Plugin events fire only when the parent is a ListView; bill-view exports skip them
			// and leave no sensitive arguments in the context.
			SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
			// 平台接口：beforeExportFile、beforeDesensitive
			AbstractListViewPluginProxy proxy = this.getListPluginProxy();
			if (proxy != null) {
				proxy.fireBeforeExportFile(this.exportEventArgs);
				proxy.fireBeforeDesensitive(sensitiveArgs);
				context.setSensitiveArgs(sensitiveArgs);
			}
			// 创建excel writer
			this.exporter = new ListDataExporter("sheet1", formats, exportEventArgs.getCustomHeaderMap(),
					isExptType(), this.mainType.getName());
			// The writer is shared through the context, so the converter writes into the same
			// workbook that the finally block below disposes.
			this.context.setExcelWriter(exporter);
			// Number and date formatting follow the current user's format settings, keyed by the
			// numeric user id.
			FormatObject format = FormatFactory.getFormat(Long.valueOf(RequestContext.get().getUserId()));
			this.context.setFormatObject(format);
			this.context.setApplyMaterialPrecision(FmtInfoUtils.applyMaterialPrecision());

			// The CSV path needs both the CSV setting and an export-model run; a list export with
			// the CSV setting still goes through exportDatas.
			if (isExportCsv() && isExptType()) {
				exportCsv();
			} else {
				// 获取文件路径，并组装返回对象。包含额外的附件下载处理。
				exportDatas();
			}
		} finally {
			// Disposes the writer's workbook even when the export throws; splitBatchWriteToExcel
			// replaces exporter per file, so this reaches the last writer created.
			if (null != exporter && null != exporter.wb) {
				exporter.wb.dispose();
			}
		}
	}

	public void exportCsv() {
		// Row index 1 is the first data row, after the header row at index 0.
		int complete = 0;
		int rowIndex = 1;

		// An empty result, from no keys or a suspend request during the split, makes the loop
		// below do nothing.
		List<List<Object>> pkIdGroups = this.splitBatch(this.allPkIds, this.formator);

		for (List<Object> subPkIds : pkIdGroups) {
			// The key is removed so a later run is not stopped by the same request; returning here
			// still lets execute's finally save the log and complete progress.
			if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
				this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
				return;
			}

			List<DynamicObject> dynamicObjects = this.load(subPkIds);
			Map<Object, List<Map<String, Object>>> attachArr = new HashMap<>();
			// Attachments are looked up per batch only when attachment export is on and the
			// template has attachment panels; results accumulate in the context across batches.
			if (context.getExportAttPropAndPanel() && context.getAttachmentPanelS().size() > 0) {
				loadAttachment(dynamicObjects, attachArr, context.getAttachmentPanelS());// 这里获取每个分录id对应的附件

				context.getAttachArr().putAll(attachArr);
			}
			// The returned index is the next free row, so the following batch appends directly
			// below this one in the same CSV file.
			rowIndex = toCsvFile(dynamicObjects, rowIndex);
			complete += subPkIds.size();
			exportLogObj.set("complete", complete);
			// For example, with total 500 and pictures to zip, the last batch reports 499, and
			// only after the zips are uploaded is 500 reported below.
			boolean isDataCompletedButFileOrPicNot = (this.isExportAttAndPanelProp || this.isExportPictureProp)
					&& complete == this.total;
			// 当数据全部导出，导出附件或图片时，进度条设置为99%，避免数据100%，导出进度在后面。
			this.getExportProgress().feedbackProgress(this.total,
					isDataCompletedButFileOrPicNot ? complete - 1 : complete);
		}

		// No batch ran (no keys, or suspended while batching): there is no converter and no file.
		if (this.exportDataConvert == null) {
			return;
		}
		// 上传到文件库
		String fileUrl;
		// The local CSV is wrapped as the first file entry and any picture or attachment zips are
		// appended, so getFinalUrl zips them together when more than one file exists.
		try {
			List<ExportFileInfo> fileList = new ArrayList<>(1);
			// 获取本地生成的CSV文件URL。
			String csvFileUrl = this.exportDataConvert.flushToLocal();
			ExportFileInfo csvFileInfo = new ExportFileInfo();
			csvFileInfo.setUrl(csvFileUrl);
			fileList.add(csvFileInfo);
			addPictureAndAttZip(fileList, this.context.getSaveDir());
			// getFinalUrl uploads the result and then deletes the local save directory, so nothing
			// local can be read after this call.
			fileUrl = this.getFinalUrl(this.exporter, this.getMainType(), fileList, exportEventArgs.getFileName());
			this.getExportProgress().feedbackProgress(this.total, this.total);
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(
					ResManager.loadKDString("导出CSV文件数据异常。", "ExportDataTask_9", BOS_EXPORT));
		}

		// Builds the download link for the uploaded file and records the stored URL in the export
		// log.
		parseDownloadUrl(fileUrl);
	}

	/**
	 * Groups keys into batches of at most 1000 bills, closing a batch once its counted rows reach
	 * 100000; for example bills of 60000 and 50000 rows close a batch of two, and a bill of 150000
	 * rows becomes its own batch.
	 */
	private List<List<Object>> splitBatch(List<Object> allPKIds, ExportWriterFormat exportColFormats) {
		Date beginTime = new Date();
		int billBatchSize = 1000;
		int rowBatchSize = 100000;
		// 10000000行限制
		final int maxRowSize = ExportCsvWriter.MAX_ROW_SIZE;
		List<List<Object>> pkIdGroups = new ArrayList<>(1);
		int allRowCount = 0;
		// 计算单个单据的excel行数，用于分批处理
		Integer billRowCount;
		int rowCount = 0;
		List<Object> oneBatchPKIds = new ArrayList<>(billBatchSize);
		// Works on a copy: each pass takes a view of its first 1000 keys, and clearing that view
		// afterwards removes them from the copy, so the loop ends and allPKIds stays untouched.
		List<Object> otherPKIds = new ArrayList<>(allPKIds);
		while (otherPKIds.isEmpty() == false) {
			// A suspend request yields an empty list, which leaves exportCsv without a converter
			// and so without a file.
			if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
				this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
				return new ArrayList<>();
			}
			// 每次取1000单据
			List<Object> subPkIds = otherPKIds.subList(0, Math.min(otherPKIds.size(), billBatchSize));
			Map<Object, Integer> billRowCounts = getMaxEntryRowCount(subPkIds, subMainType);
			for (int i = 0; i < subPkIds.size(); i++) {
				Object pkId = subPkIds.get(i);
				// Bills missing from the count map, such as bills without entry rows, count as one
				// row.
				billRowCount = billRowCounts.get(pkId);
				if (billRowCount == null) {
					billRowCount = 1;
				}
				allRowCount += billRowCount;
				// The running total covers every key processed so far, so the task fails before
				// loading any data once the CSV row cap would be exceeded.
				if (allRowCount > maxRowSize) {
					throw new KDBizException(String.format(
							ResManager.loadKDString(
									"本次需要导出的总数据行数超出CSV文件最大行数限制10000000行，请合理设置过滤条件，分批导出。",
									"ListDataExporter_10", BOS_EXPORT),
							maxRowSize));
				}
				// A bill of 100000 rows or more first closes any open batch and then forms a
				// one-bill batch, and the row counter restarts at zero.
				if (billRowCount >= rowBatchSize) {
					if (!oneBatchPKIds.isEmpty()) {
						pkIdGroups.add(oneBatchPKIds);
						oneBatchPKIds = new ArrayList<>(1);
					}
					oneBatchPKIds.add(pkId);
					pkIdGroups.add(oneBatchPKIds);
					oneBatchPKIds = new ArrayList<>(billBatchSize);
					rowCount = 0;
				} else {
					oneBatchPKIds.add(pkId);
					rowCount += billRowCount;
				}

				// Closes the batch when either the row limit or the 1000-bill limit is reached;
				// the next bill starts a fresh list.
				if (rowCount >= rowBatchSize || oneBatchPKIds.size() >= billBatchSize) {
					// 记录一批导出数据id
					pkIdGroups.add(oneBatchPKIds);
					// 重新记录下一批id
					oneBatchPKIds = new ArrayList<>(billBatchSize);
					rowCount = 0;
				}
			}
			subPkIds.clear();
		}
		// Keys left over after the last full batch form the final, shorter batch.
		if (!oneBatchPKIds.isEmpty()) {
			pkIdGroups.add(oneBatchPKIds);
		}

		exportTimer.addTimeSplitBatch(beginTime);
		return pkIdGroups;
	}

	private Object safeConvert(int dbType, Object value) {
		// Character-typed keys pass through unchanged; other keys become long values, so "1001"
		// and an Integer 7 become 1001L and 7L, and a non-numeric string throws
		// NumberFormatException.
		if (null == value) {
			return null;
		}
		if (Types.VARCHAR == dbType || Types.NVARCHAR == dbType || Types.CHAR == dbType) {
			return value;
		}
		if (value instanceof String) {
			return Long.parseLong((String) value);
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.parseLong(value.toString());
	}

	/**
	 * Splits keys into files, writes each file, adds picture and attachment zips, uploads and
	 * publishes the link; an empty file list from no keys or a suspend request returns before any
	 * upload.
	 */
	private void exportDatas() throws Exception {
		Map<Object, List<Map<String, Object>>> attachArr = new HashMap<>();
		List<ExportFileInfo> fileList = splitFile(this.allPkIds, this.formator);

		// 记录saveDir，后面创建压缩包时，需要从此路径中添加Excel文件、图片、附件文件。
		File saveDir = this.context.getSaveDir();
		// The returned list carries the local URL of every written file; a suspend request during
		// writing returns an empty list.
		fileList = this.splitBatchWriteToExcel(fileList, attachArr);
		if (CollectionUtils.isEmpty(fileList)) {
			return;
		}
		// 如有图片，批量下载ZIP。如有附件，批量下载ZIP。
		this.addPictureAndAttZip(fileList, saveDir);

		// 上传到文件库
		String url = this.getFinalUrl(this.exporter, this.getMainType(), fileList, exportEventArgs.getFileName());
		// 完成100%
		this.getExportProgress().feedbackProgress(this.total, this.total);
		// 生成下载地址
		parseDownloadUrl(url);
	}

	/**
	 * Each zip is built only when its feature is on and the converter recorded at least one
	 * picture or attachment; the attachment zip uses the name prepared in buildContext.
	 */
	private void addPictureAndAttZip(List<ExportFileInfo> fileList, File saveDir) {
		// 创建图片导出会用的zip文件。
		if (isExportPictureProp() && MapUtils.isNotEmpty(context.getExportPictureMessageMap())) {
			String pictureZipUrl = ExportZipMaker.batchDownloadPictureOrAtt(FileTypeEnum.IMAGE,
					context.getExportPictureMessageMap(), this.getMainType().getDisplayName().getLocaleValue(), saveDir,
					null);
			ExportFileInfo pictureFileInfo = new ExportFileInfo();
			pictureFileInfo.setUrl(pictureZipUrl);
			fileList.add(pictureFileInfo);
		}
		// 创建附件导出会用的zip文件。
		if (this.isExportAttAndPanelProp() && MapUtils.isNotEmpty(context.getExportAttMessageMap())) {
			String attZipUrl = ExportZipMaker.batchDownloadPictureOrAtt(FileTypeEnum.ATTACHMENT,
					context.getExportAttMessageMap(), this.getMainType().getDisplayName().getLocaleValue(), saveDir,
					context.getAttZipFileName());

			ExportFileInfo attFileInfo = new ExportFileInfo();
			attFileInfo.setUrl(attZipUrl);
			fileList.add(attFileInfo);
		}
	}

	private List<ExportFileInfo> splitBatchWriteToExcel(List<ExportFileInfo> fileList,
			Map<Object, List<Map<String, Object>>> attachArr) throws Exception {

		// List-format files start data at row index 4 and export-model files at index 1; the same
		// start is restored for each new file below.
		int rowIndex = this.isExptType() ? 1 : 4;
		boolean firstBatch = true;
		int complete = 0;
		String exportMothed = this.getExportMothed();

		for (ExportFileInfo fileInfo : fileList) {
			boolean isNewFile = true;
			for (List<Object> subPkIds : fileInfo.getPkIdGroups()) {
				// Tells the converter whether this file ends the current bill, since one very
				// large bill can span several files.
				this.context.setBigBillComplete(fileInfo.getBigBillComplete());
				// 异步任务暂停
				if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
					this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
					return new ArrayList<>();
				}
				// 载入数据并判断是否含附件
				List<DynamicObject> objs = this.load(subPkIds);
				if (context.getExportAttPropAndPanel() && context.getAttachmentPanelS().size() > 0) {
					this.loadAttachment(objs, attachArr, context.getAttachmentPanelS());// 这里获取每个分录id对应的附件
					context.getAttachArr().putAll(attachArr);
				}
				// 导出数据到excel
				if (StringUtils.equals(exportMothed, EXPORT_MOTHED_TO_JSONARRAY)
						|| StringUtils.equals(exportMothed, EXPORT_MOTHED_BOTH)) {
					// The JSON writer is told about attachments only on the very first batch, only
					// when some were found, and only when parent rows are not filled.
					final boolean existAttachments = firstBatch && !attachArr.isEmpty() && !this.isFillParent();
					rowIndex = this.toExcelBySerTool(objs, rowIndex, existAttachments);
				}
				// Any method other than "tojson", including "both", also writes through the local
				// converter, which continues from the row index the JSON writer returned.
				if (!StringUtils.equals(exportMothed, EXPORT_MOTHED_TO_JSONARRAY)) {
					rowIndex = this.toExcelByLocalTool(objs, rowIndex, attachArr, isNewFile);
				}
				// Progress counts keys only when the file completes its bill, so a bill spread
				// over three files adds 1 only when its third file is written.
				if (fileInfo.getBigBillComplete()) {
					complete += subPkIds.size();
					exportLogObj.set("complete", complete);
					boolean isDataCompletedButFileOrPicNot = (this.isExportAttAndPanelProp || this.isExportPictureProp)
							&& complete == this.total;
					// 当数据全部导出，导出附件或图片时，进度条设置为99%，避免数据100%，导出进度在后面。
					this.getExportProgress().feedbackProgress(this.total,
							isDataCompletedButFileOrPicNot ? complete - 1 : complete);
				}

				firstBatch = false;
				isNewFile = false;
			}
			// 每个excel文件都要写入敏感字段sheet。
			creatSensitiveFieldsSheet();
			// Flushes the finished workbook to the save directory and records its local path on
			// the file entry for the later zip or upload.
			this.exporter.clear();
			String url = this.exporter.flushToLocal(this.getListPluginProxy(), this.exportEventArgs,
					this.context.getSaveDir());
			fileInfo.setUrl(url);

			// Rebuilds the subtype, formats and writer so the next file starts with an empty
			// workbook; isNewFile then makes toExcelByLocalTool recreate the converter against the
			// new writer.
			this.subMainType = this.buildExportSubType();
			List<ExportWriterFormat> formats = new ArrayList<>();
			formats.add(this.formator);
			// 为下一个文件重建writer
			this.exporter = new ListDataExporter("sheet1", formats, isExptType(), this.mainType.getName());
			this.context.setSubMainType(this.subMainType);
			this.context.setFormats(formats);
			this.context.setExcelWriter(this.exporter);
			rowIndex = this.isExptType() ? 1 : 4;
		}
		return fileList;
	}

	/**
	 * 创建隐藏的敏感字段sheet，导出模型时不创建。
	 */
	private void creatSensitiveFieldsSheet() {
		// Export-model files get no sensitive sheet; list files get one hidden sheet listing each
		// sensitive field name in column 0, one per row.
		if (this.isExptType()) {
			return;
		}
		SXSSFSheet sensitiveSheet = this.exporter.wb.createSheet("sensitive_fields_sheet");

		// A window size of -1 keeps every row of this sheet in memory instead of flushing older
		// rows to disk.
		sensitiveSheet.setRandomAccessWindowSize(-1);

		Set<String> sensitiveFields = context.getSensitiveFields();
		int index = 0;
		for (String sensitiveField : sensitiveFields) {
			SXSSFRow row = sensitiveSheet.createRow(index);
			SXSSFCell cell = row.createCell(0);
			cell.setCellValue(sensitiveField);
			index++;
		}

		// The sheet is hidden by index, and the check guards against a negative index when no
		// sheet carries the name.
		int sheetIndex = this.exporter.wb.getSheetIndex("sensitive_fields_sheet");
		if (sheetIndex >= 0) {
			this.exporter.wb.setSheetHidden(sheetIndex, true);
		}
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	private int toExcelBySerTool(List<DynamicObject> objs, int rowIndex, boolean existAttachments) throws Exception {
		// Serialises the batch to JSON, lets the writer adjust each row with its main organisation
		// and format the values, then writes row by row.
		Date beginTime = new Date();
		String json = SerializationUtils.toJsonString(objs);
		JSONArray jsonArr = JSONArray.parseArray(json);
		if (!objs.isEmpty()) {
			List<DynamicObject> lstMainOrg = new ArrayList<>();
			for (DynamicObject obj : objs) {
				// lstMainOrg is filled in the same order as objs, and the loop below pairs it with
				// jsonArr by index; a type without a main org property adds null entries.
				MainOrgProp mainOrgProp = this.subMainType.getMainOrgProperty();
				lstMainOrg.add(mainOrgProp == null ? null : (DynamicObject) mainOrgProp.getValueFast(obj));
			}
			for (int i = 0; i < jsonArr.size(); i++) {
				DynamicObject mainOrg = lstMainOrg.get(i);
				exporter.handleData(jsonArr.getJSONObject(i), this.subMainType, mainOrg);
			}
			DynamicObjectCollection coll = new DynamicObjectCollection(this.subMainType, null, objs);
			this.exporter.formatData(coll, this.subMainType, jsonArr);
		}
		for (int i = 0; i < objs.size(); i++) {
			int offset = this.exporter.writeData(jsonArr.getJSONObject(i), rowIndex, this.formator, existAttachments,
					this.exportEventArgs.getFileName(), this.isFillParent());

			// A bill whose entries fill several rows returns that count, so rowIndex 4 with an
			// offset of 3 moves to 7, while an offset of 0 or 1 moves it by one.
			if (offset > 1) {
				rowIndex += offset;
			} else {
				rowIndex++;
			}
		}
		exportTimer.addTimeBySerTool(beginTime);
		return rowIndex;
	}

	/**
	 * 字段权限
	 *
	 * @param appId
	 * @param formId
	 * @return
	 */
	private FieldControlRules getFieldControlRules(String appId, String formId) {

		// The user id is parsed before the app id check; an empty rule list is reported as null,
		// just like no rules at all.
		long userId = Long.parseLong(RequestContext.get().getUserId());

		if (StringUtils.isBlank(appId)) {
			return null;
		}
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);

		if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos() == null
				|| fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
			return null;
		} else {
			return fieldControlRules;
		}
	}

	private int toExcelByLocalTool(List<DynamicObject> objs, int rowIndex,
			Map<Object, List<Map<String, Object>>> attachArr, boolean isNewFile) throws Exception {
		// The converter is rebuilt for the first batch of every file so it binds to the writer
		// currently set in the context, then reused for that file's later batches.
		Date beginTime = new Date();
		// 每个新文件重建转换器
		if (this.exportDataConvert == null || isNewFile) {
			// 配置转换条件
			this.exportDataConvert = new ExportDataConvert(this.context, ExportFileType.Excel);
			this.exportDataConvert.setExportProgress(this.exportProgress);
			this.exportDataConvert.setTotal(this.total);
			this.exportDataConvert.setAttachArr(attachArr);
		}
		// 转换excel数据
		int rowCount = this.exportDataConvert.export(objs.toArray(new DynamicObject[0]), rowIndex);
		// Called for its effect on the converter; the returned result is not used here.
		this.exportDataConvert.getExportResult();
		// 释放业务数据
		objs.clear();
		// Dropping the batch list lets the loaded records be reclaimed before the next batch is
		// loaded.
		objs = null;
		exportTimer.addTimeByLocalTool(beginTime);
		// Returns the next free row, so starting at row 4 with 250 written rows gives 254.
		return rowIndex + rowCount;
	}

	/**
	 * 将数据写入csv文件。
	 *
	 * @param objs     dy对象内存
	 * @param rowIndex 行号、首行为列表头
	 * @return
	 */
	private int toCsvFile(List<DynamicObject> objs, int rowIndex) {
		// The context file name is refreshed from the event arguments on every batch, while the
		// converter is created only once for the whole CSV file.
		Date beginTime = new Date();
		this.context.setFileName(this.exportEventArgs.getFileName());
		if (exportDataConvert == null) {
			// 配置转换条件
			this.exportDataConvert = new ExportDataConvert(this.context, ExportFileType.CsvFile);
		}
		this.exportDataConvert.setExportProgress(this.exportProgress);
		this.exportDataConvert.setTotal(this.total);
		// 转换Csv数据
		int rowCount = this.exportDataConvert.export(objs.toArray(new DynamicObject[0]), rowIndex);

		exportTimer.addTimeByLocalTool(beginTime);

		// Clears the caller's batch list after writing, so the loaded records are not kept while
		// the next batch loads.
		objs.clear();
		return rowIndex + rowCount;
	}

	/**
	 * 根据导出日志生成附件下载地址并反馈给进度
	 *
	 * @param fileUrl
	 */
	private void parseDownloadUrl(String fileUrl) {
		// With file permission checks on, the attachment id comes from PermissionParam; otherwise
		// it is the log id joined to "@bos_exportlog" and Base64 encoded from UTF-8 bytes.
		boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class)
				.checkFilePermission();
		String attachId;
		String entityNum = this.context.getMainEntityType().getName();
		String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
		if (checkFilePermission) {
			String logEntityNum = "bos_exportlog";
			Object logPkId = this.context.getLogId();
			String fileType = "";
			String permissionItemId = this.getParams().get("PermissionItemId") == null ? null
					: this.getParams().get("PermissionItemId").toString();
			attachId = PermissionParam.genAttacId(appId, entityNum, logEntityNum, logPkId, fileType, permissionItemId);
		} else {
			attachId = this.context.getLogId() + "@" + "bos_exportlog";
			attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
		}
		// The full attachment URL is stored in the log, while the progress receives the
		// download.do link built from the attachment id, entity number and app id.
		fileUrl = UrlService.getAttachmentFullUrl(fileUrl);
		String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=";
		downloadUrl += attachId + "&fId=" + getEntityNumber() + "&appId=" + appId;
		// Bill-view exports append the current bill number when the bill's data entity has a bill
		// number property.
		if (this.context.isBillViewExport()) {
			DynamicObject dataEntity = this.getParentView().getModel().getDataEntity();
			BillEntityType dataEntityType = this.getBillEntitytype(true);
			if (dataEntity.containsProperty(dataEntityType.getBillNo())) {
				downloadUrl += "&billNo=" + this.getParentView().getModel().getValue(this.getMainType().getBillNo());
			}
		}
		// A blank or missing password adds nothing; if encoding fails the error is logged and the
		// link goes out without a password.
		Object encryptPassword = this.getParams().get("password");
		if (StringUtils.isNotBlank(encryptPassword)) {
			// URL-encoded, so characters such as '&', '#', '+' or a space reach the download as entered.
			try {
				downloadUrl += "&password=" + URLEncoder.encode(encryptPassword.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(e);
			}
		}
		this.getExportProgress().feedbackFileUrl(downloadUrl);
		this.exportLogObj.set("downloadurl", fileUrl);
	}

	/**
	 * Converts each record's key by its database type, asks the attachment model which keys have
	 * attachments, then fetches attachments per panel for those keys and merges them into
	 * attachArr, later panels overwriting equal keys.
	 */
	private void loadAttachment(List<DynamicObject> objs, Map<Object, List<Map<String, Object>>> attachArr,
			Set<String> attachmentPanelS) {

		List<Object> pkIds = new ArrayList<>(10);
		for (DynamicObject obj : objs) {
			int dbType = obj.getDataEntityType().getPrimaryKey().getDbType();
			Object pkValue = this.safeConvert(dbType, obj.getPkValue());
			pkIds.add(pkValue);
		}

		IAttachmentModelProxy attachmentModel = ServiceFactory.getService(IAttachmentModelProxy.class);
		Set<Object> attachPkIds = attachmentModel.filterExistAttachmentByExport(this.subMainType.getName(),
				new HashSet<>(pkIds));
		// Membership is tested with the key's string form, so keys are kept when their text
		// matches the returned set.
		pkIds.removeIf(pk -> !attachPkIds.contains(pk.toString()));
		Object[] attachPkIdsArr = attachPkIds.toArray();
		for (String attachmentPanel : attachmentPanelS) {
			Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper
					.getAttachmentsByExport(this.subMainType.getName(), attachPkIdsArr, attachmentPanel);
			attachArr.putAll(attachments);
		}
	}

	/**
	 * Returns the keys to export: the open bill for bill-view exports, or the filtered list query
	 * limited to the selection or to all rows depending on the grid state and the list option.
	 */
	@SuppressWarnings("unchecked")
	protected List<Object> getAllPkIds() {
		Date beginTime = new Date();
		BillList billList = this.getBillList();

		// 单据视图导出时只导出当前单据
		if (this.context != null && this.context.isBillViewExport()) {
			List<Object> pkIdList = new ArrayList<>();
			pkIdList.add(this.getParentView().getModel().getValue("id"));
			return pkIdList;
		}
		IFormView parentView = this.getParentView();
		// 强制过滤重新加载
		FilterContainer filterContainer = this.getFilterContainer();
		if (filterContainer != null) {
			// Refreshing forces the filter container to reload, so the generated filter matches
			// what the page currently shows.
			filterContainer.refresh();
		}
		IListModel listModel = ((IListView) parentView).getListModel();
		// Key fields are requested so the primary key query returns usable keys for the list
		// fields.
		listModel.setNeedKeyFields(true);
		listModel.setListFields(billList.getListFields());

		IListDataProvider provider = listModel.getProvider();
		FilterParameter filterParameter = billList.generalFilterParameter();
		boolean isRegisterProperty = isRegisterProperty(provider);
		// The builder runs in custom-provider mode only for a ListDataProvider marked as custom
		// whose isRegisterProperty field is not true.
		QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider()
				&& (provider instanceof ListDataProvider) && !isRegisterProperty);
		qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[] {}));
		if (StringUtils.isNotBlank(filterParameter.getOrderBy())) {
			qb.setOrderBys(filterParameter.getOrderBy());
		}

		Set<String> selectFields = this.getListSelectColumns();
		this.beforeQueryEventArgs = this.fireBeforeQueryEvent(selectFields, qb.getOrderBys(), qb.getFilters());
		String orderBy = this.beforeQueryEventArgs.getOrderBys();
		// An order-by that is only a comma after the plugin event becomes a single space.
		if (orderBy != null && orderBy.trim().equals(",")) {
			orderBy = " ";
		}

		Map<String, String> customParameterFromCache = SystemParamServiceHelper
				.loadCustomParameterFromCache(new CustomParam());
		// A missing or non-numeric custom parameter falls back to 10000000 keys as the query
		// limit.
		String maxExportDataSize = customParameterFromCache.get("EXPORT_MAX_EXPORT_DATA_SIZE");
		if (!StringUtils.isNumeric(maxExportDataSize)) {
			maxExportDataSize = String.valueOf(10000000);
		}

		List<Object> listPkIds;
		// 基础设施归档查询
		try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
				billList.getContext().getArchiveKey())) {
			// The key query runs inside the archive route opened from the bill list context, and
			// the route is closed when the block ends.
			listPkIds = QueryServiceHelper.queryPrimaryKeys("export", qb.getEntityType(),
					beforeQueryEventArgs.getFilters(), orderBy, Integer.parseInt(maxExportDataSize));
		}

		// When the grid is not in select-all mode but rows are selected, only those rows are
		// exported, in list order.
		if (this.checkIsExportAll() == false) {
			Object[] selectIdsArr = billList.getSelectedRows().getPrimaryKeyValues();
			if (selectIdsArr != null && selectIdsArr.length != 0) {
				List<Object> selectedIds = new ArrayList<>(selectIdsArr.length);
				Collections.addAll(selectedIds, selectIdsArr);
				// Orders selected keys by their position in the query result. For example, with a
				// result of [A, B, C] and a selection of [C, A], the ranks are 3-2 = 1 for C and
				// 3-0 = 3 for A. Sorting by descending rank gives [A, C]. Keys not in the result
				// keep -1 and sort last.
				selectedIds.sort((o1, o2) -> {
					int io1 = listPkIds.indexOf(o1);
					int io2 = listPkIds.indexOf(o2);
					if (io1 != -1) {
						io1 = listPkIds.size() - io1;
					}
					if (io2 != -1) {
						io2 = listPkIds.size() - io2;
					}
					return io2 - io1;
				});
				return selectedIds;
			}
		}
		// 未选中数据且未设置默认导出全部时，不导出任何数据
		if (this.isDefaultExportListAll() == false) {
			return new ArrayList<>(0);
		}
		// The timer records only this path; the bill-view and selection paths return before it.
		exportTimer.addTimeGetAllPKIds(beginTime);
		// 去除重复主键并保持顺序
		Set<Object> set = new LinkedHashSet<>(listPkIds);
		listPkIds.clear();
		listPkIds.addAll(set);
		return listPkIds;
	}

	/**
	 * 通过反射读取列表数据提供者的isRegisterProperty属性
	 *
	 * @param provider
	 * @return
	 */
	protected boolean isRegisterProperty(IListDataProvider provider) {
		// Reads a field by reflection; if the field cannot be read, or is not a Boolean, the
		// provider counts as not registered.
		Object isRegisterPropertyObj = null;
		try {
			isRegisterPropertyObj = ReflectUtil.getField(provider, "isRegisterProperty");
		} catch (BuildException e) {
			log.info("[ExportDataTask：反射获取列标控件probider#isRegisterProperty属性失败]");
		}
		return isRegisterPropertyObj instanceof Boolean ? (Boolean) isRegisterPropertyObj : false;
	}

	/**
	 * Select-all counts only when the selected count reaches the smaller of the data count and the
	 * list limit; with limit 5000, 3000 rows and 3000 selected it is true, and with 8000 rows and
	 * 2000 selected it is false.
	 */
	private boolean checkIsExportAll() {
		BillList billList = this.getBillList();
		AbstractGrid.GridState state = billList.getEntryState();
		boolean isSelectAll = state.isSelectAllRows();
		if (!isSelectAll) {
			return false;
		}

		int selectRowSize = billList.getSelectedRows().size();
		int sysParamListMaxLimit = ExportListUtil.getSysParamListMaxLimit(this.getEntityNumber());
		int billDataCount = ExportListUtil.getBillDataCount(billList, this.getParentView().getPageCache(),
				this.getEntityNumber());
		if (billDataCount < sysParamListMaxLimit) {
			return selectRowSize >= billDataCount ? true : false;
		} else {
			return selectRowSize >= sysParamListMaxLimit ? true : false;
		}
	}

	/**
	 * Groups keys into files of key batches while summing counted rows; a running total above
	 * 10000000 fails the task before any record is loaded.
	 */
	private List<ExportFileInfo> splitFile(List<Object> allPKIds, ExportWriterFormat exportColFormats) {
		Date beginTime = new Date();
		int billBatchSize = 1000;
		int rowBatchSize = 100000;

		// 本批次总行数
		int curBatchRowCount = 0;
		// 本文件总行数
		int curFileRowCount = 0;
		// 本次请求需要导出的所有单据总行数
		long totalRowCount = 0;

		List<Object> curBatchPKIds = new ArrayList<>(billBatchSize);
		List<List<Object>> pkIdGroups = new ArrayList<>(1);
		List<ExportFileInfo> fileList = new ArrayList<>(1);
		// Works on a copy and clears each 1000-key view after use, consuming the copy while
		// leaving allPKIds unchanged.
		List<Object> otherPKIds = new ArrayList<>(allPKIds);
		while (otherPKIds.isEmpty() == false) {
			// A suspend request returns no files, so exportDatas returns without writing or
			// uploading.
			if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
				this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
				return new ArrayList<>();
			}
			// 每次取1000单据
			List<Object> subPkIds = otherPKIds.subList(0, Math.min(otherPKIds.size(), billBatchSize));
			Map<Object, Integer> billRowCounts = getMaxEntryRowCount(subPkIds, this.subMainType);
			// 校验超过系统最大行数限制
			totalRowCount += getCurrentBatchTotalRow(subPkIds, billRowCounts);
			if (totalRowCount > 10000000L) {
				throw new KDBizException(
						String.format(ResManager.loadKDString(
								"本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_8", BOS_EXPORT),
								10000000));
			}
			for (int i = 0; i < subPkIds.size(); i++) {
				Object pkId = subPkIds.get(i);
				// Missing and zero counts both become 1, matching getCurrentBatchTotalRow so the
				// cap check and the split agree.
				Integer billRowCount = billRowCounts.getOrDefault(pkId, 1);
				if (billRowCount == 0) {
					billRowCount = 1;
				}
				// A bill is big when it reaches the batch row limit or the per-file row limit; big
				// bills never share a batch with other bills.
				boolean bigBill = billRowCount >= rowBatchSize || billRowCount >= ExportFileInfo.maxFileRowSize;
				// 大单据单独成批，超过单文件最大行数时需要分多个excel
				if (bigBill) {
					if (billRowCount >= ExportFileInfo.maxFileRowSize) {
						// Any open batch closes the current file first, so the oversized bill
						// starts in a file of its own.
						if (CollectionUtils.isNotEmpty(curBatchPKIds)) {
							pkIdGroups.add(curBatchPKIds);
							fileList.add(createExportFileInfo(pkIdGroups, true));
							curFileRowCount = 0;
							curBatchPKIds = new ArrayList<>(billBatchSize);
							pkIdGroups = new ArrayList<>(1);
							curBatchRowCount = 0;
						}
						// 单据行数巨大时，按照maxFileRowSize拆成多个文件处理。
						int fileCount = ExportFileInfo.getFileCount(billRowCount);
						for (int j = 0; j < fileCount; j++) {
							curBatchPKIds.add(pkId);
							pkIdGroups.add(curBatchPKIds);
							boolean bigBillComplete = j == fileCount - 1;
							fileList.add(createExportFileInfo(pkIdGroups, bigBillComplete));
							curFileRowCount = 0;
							pkIdGroups = new ArrayList<>(1);
							curBatchPKIds = new ArrayList<>(billBatchSize);
							curBatchRowCount = 0;
						}
					} else {
						// A bill that is big but fits in one file closes the open batch, becomes a
						// one-key batch in the current file, and adds its rows to the file total.
						if (!curBatchPKIds.isEmpty()) {
							pkIdGroups.add(curBatchPKIds);
							curBatchPKIds = new ArrayList<>(1);
						}

						curBatchPKIds.add(pkId);
						pkIdGroups.add(curBatchPKIds);

						curBatchPKIds = new ArrayList<>(billBatchSize);
						curBatchRowCount = 0;
						curFileRowCount += billRowCount;
					}
				} else {
					curBatchRowCount += billRowCount;
					curFileRowCount += billRowCount;
					// 超过单文件最大行数，需要新建excel文件
					if (curFileRowCount > ExportFileInfo.maxFileRowSize) {
						pkIdGroups.add(curBatchPKIds);
						fileList.add(createExportFileInfo(pkIdGroups, true));
						curFileRowCount = billRowCount;
						curBatchPKIds = new ArrayList<>(billBatchSize);
						pkIdGroups = new ArrayList<>(1);
						curBatchRowCount = billRowCount;
					}
					curBatchPKIds.add(pkId);
					// Closes the batch at 100000 rows or 1000 bills; the file itself stays open
					// for further batches.
					if (curBatchRowCount >= rowBatchSize || curBatchPKIds.size() >= billBatchSize) {
						pkIdGroups.add(curBatchPKIds);
						curBatchPKIds = new ArrayList<>(billBatchSize);
						curBatchRowCount = 0;
					}
				}
			}
			subPkIds.clear();
		}
		// Leftover keys form the last batch, and any pending batches form the last file marked as
		// complete.
		if (CollectionUtils.isNotEmpty(curBatchPKIds)) {
			pkIdGroups.add(curBatchPKIds);
		}
		if (CollectionUtils.isNotEmpty(pkIdGroups)) {
			fileList.add(createExportFileInfo(pkIdGroups, true));
		}
		exportTimer.addTimeSplitBatch(beginTime);
		return fileList;
	}

	/**
	 * Returns, per bill key, the largest row count over its entries; a main type without a table
	 * alias or key alias gives an empty map, so callers count every bill as one row.
	 */
	private Map<Object, Integer> getMaxEntryRowCount(List<Object> subPkIds, BillEntityType subMainType) {
		if (StringUtils.isEmpty(subMainType.getAlias()) || subMainType.getPrimaryKey() == null
				|| StringUtils.isEmpty(subMainType.getPrimaryKey().getAlias())) {
			return new HashMap<>();
		}
		Map<String, EntityType> allEntities = subMainType.getAllEntities();
		Map<EntryType, List<SubEntryType>> entryTypeMap = new HashMap<>();
		for (EntityType entityType : allEntities.values()) {
			if (StringUtils.isEmpty(entityType.getAlias()) || entityType.getPrimaryKey() == null
					|| StringUtils.isEmpty(entityType.getPrimaryKey().getAlias())) {
				continue;
			} else if (entityType instanceof SubEntryType && entityType.getParent() instanceof EntryType) {
				entryTypeMap
						.computeIfAbsent((EntryType) entityType.getParent(), i -> new ArrayList<SubEntryType>())
						.add((SubEntryType) entityType);
			} else if (!(entityType instanceof SubEntryType) && !(entityType instanceof MainEntityType)) {
				entryTypeMap.putIfAbsent((EntryType) entityType, new ArrayList<>());
			}
		}

		// Insertion order follows the counting queries; callers only look counts up by key.
		Map<Object, Integer> entryRowCount = new LinkedHashMap<>(subPkIds.size());

		batchCountExcelRow(subPkIds, subMainType, entryTypeMap, entryRowCount);
		return entryRowCount;
	}

	private Map<Object, Integer> batchCountExcelRow(List<Object> subPkIds, BillEntityType subMainType,
			Map<EntryType, List<SubEntryType>> entryTypeMap, Map<Object, Integer> entryRowCount) {
		// More than 10000 keys are counted in chunks of 10000 by recursion; clearing each chunk
		// view removes it from the copy until the copy is empty.
		if (subPkIds.size() > 10000) {
			List<Object> copyPKIds = new ArrayList<>(subPkIds);
			while (true) {
				List<Object> oneBatchPkList = copyPKIds.subList(0, Math.min(10000, copyPKIds.size()));
				if (copyPKIds.size() == 0) {
					break;
				}
				Map<Object, Integer> curBatchRowCount = batchCountExcelRow(oneBatchPkList, subMainType, entryTypeMap,
						entryRowCount);
				entryRowCount.putAll(curBatchRowCount);
				oneBatchPkList.clear();
			}
			return entryRowCount;
		}
		Map<Object, Integer> entryRowCountTmp;
		// Each entry is counted separately and reBuildMapValue keeps the largest count per bill
		// across entries.
		for (Map.Entry<EntryType, List<SubEntryType>> entry : entryTypeMap.entrySet()) {
			if (CollectionUtils.isEmpty(entry.getValue())) {
				entryRowCountTmp = getEntryRowCount(subPkIds, entry.getKey());
				reBuildMapValue(entryRowCount, entryRowCountTmp);
			} else {
				if (entry.getValue().size() < 1) {
					continue;
				}
				countWitchSubEntry(subMainType, subPkIds, entry.getKey(), entry.getValue(), entryRowCount);
			}
		}
		return entryRowCount;
	}

	private void countWitchSubEntry(BillEntityType subMainType, List<Object> subPkIds, EntryType key,
			List<SubEntryType> value, Map<Object, Integer> entryRowCount) {
		// One sub-entry is counted with a join, several with a nested sum; the key's SQL type
		// follows whether the main primary key is a LongProp.
		boolean isLongPKType = subMainType.getPrimaryKey() instanceof LongProp;
		String mainEntityPkAlias = subMainType.getPrimaryKey().getAlias();
		if (value.size() == 1) {
			countRowCountWithOneSubEntry(subMainType, subPkIds, key, value, entryRowCount, isLongPKType,
					mainEntityPkAlias);
			return;
		}
		countEntryRowWithMulSubEntry(subMainType, subPkIds, key, value, entryRowCount, isLongPKType, mainEntityPkAlias);

	}

	/**
	 * Builds SELECT pk, SUM(CASE WHEN count0 = 0 THEN 1 ELSE count0 end) AS s0_sum, ... FROM
	 * (SELECT a.pk, (SELECT COUNT(...) FROM s0 b WHERE b.entrypk = a.entrypk) AS count0, ... FROM
	 * entry a WHERE a.pk IN (...)) t GROUP BY pk; entry rows with 3 and 0 sub-rows sum to 3 + 1 =
	 * 4.
	 */
	private void countEntryRowWithMulSubEntry(BillEntityType subMainType, List<Object> subPkIds, EntryType key,
			List<SubEntryType> value, Map<Object, Integer> entryRowCount, boolean isLongPKType,
			String mainEntityPkAlias) {
		// 分录有多个子分录时：按分录行统计每个子分录的行数（无子分录行计1），
		// 再按单据汇总各子分录行数，取其中最大值作为单据导出行数。
		StringBuilder sqlBuilder = new StringBuilder();
		String entryPkAlias = key.getPrimaryKey().getAlias();
		String entryAlias = key.getAlias();
		sqlBuilder.append("SELECT ").append(mainEntityPkAlias).append(',');
		for (int i = 0; i < value.size(); i++) {
			String subEntryAlias = value.get(i).getAlias();
			sqlBuilder.append(" SUM((CASE WHEN count").append(i).append(" = 0 THEN 1 ELSE count").append(i)
					.append(" end)) as ").append(subEntryAlias).append("_sum,");
		}
		// Removes the trailing comma left after the last column expression; the same is done after
		// the subquery columns below.
		sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
		sqlBuilder.append(" FROM (").append("SELECT a.").append(mainEntityPkAlias).append(',');
		for (int i = 0; i < value.size(); i++) {
			String subEntryAlias = value.get(i).getAlias();
			sqlBuilder.append("(SELECT COUNT(b.").append(entryPkAlias).append(") FROM ").append(subEntryAlias)
					.append(" b where b.").append(entryPkAlias).append(" = a.").append(entryPkAlias).append(") as count")
					.append(i).append(',');
		}
		sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
		sqlBuilder.append(" FROM ").append(entryAlias).append(" a");
		sqlBuilder.append(" WHERE a.").append(mainEntityPkAlias).append(" in(? ");
		List<SqlParameter> params = new ArrayList<>();
		// One parameter per key fills the IN list; subPkIds must not be empty, because the first
		// key is read before the loop.
		params.add(new SqlParameter(":FID0", isLongPKType ? Types.BIGINT : Types.VARCHAR, subPkIds.get(0)));
		for (int i = 1; i < subPkIds.size(); i++) {
			sqlBuilder.append(",?");
			params.add(
					new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? Types.BIGINT : Types.VARCHAR, subPkIds.get(i)));
		}
		sqlBuilder.append("))t");
		sqlBuilder.append(" GROUP BY ").append(mainEntityPkAlias);

		// Expects the bill key in column 1 and one sum per sub-entry after it; the handler keeps
		// the largest sum as the bill's row count.
		Map<Object, Integer> billRowCounts = execSqlForCountRow(subPkIds, subMainType.getDBRouteKey(), params, isLongPKType, sqlBuilder,
				value.size() + 1);
		reBuildMapValue(entryRowCount, billRowCounts);

	}

	/**
	 * Counts joined rows per bill: entry rows with 2 and 0 sub-entry rows give 2 + 1 = 3, since
	 * the left join keeps an entry row that has no sub-rows.
	 */
	private void countRowCountWithOneSubEntry(BillEntityType subMainType, List<Object> subPkIds, EntryType key,
			List<SubEntryType> value, Map<Object, Integer> entryRowCount, boolean isLongPKType,
			String mainEntityPkAlias) {
		Map<Object, Integer> billRowCounts;
		StringBuilder sqlBuilder = new StringBuilder();
		String entryPkAlias = key.getPrimaryKey().getAlias();
		String subEntryAlias = value.get(0).getAlias();
		String subEntryPkAlias = value.get(0).getPrimaryKey().getAlias();
		String entryAlias = key.getAlias();
		sqlBuilder.append("SELECT a.").append(mainEntityPkAlias).append(',');
		sqlBuilder.append("count(1)").append(' ');
		sqlBuilder.append("FROM  ").append(entryAlias).append(" a LEFT JOIN ").append(subEntryAlias)
				.append(" b ON a.").append(entryPkAlias).append(" = b.").append(entryPkAlias).append(' ');
		sqlBuilder.append("WHERE a.");
		sqlBuilder.append(mainEntityPkAlias).append(" in (?");
		List<SqlParameter> params = new ArrayList<>();
		params.add(new SqlParameter(":FID0", isLongPKType ? Types.BIGINT : Types.VARCHAR, subPkIds.get(0)));
		for (int i = 1; i < subPkIds.size(); i++) {
			sqlBuilder.append(",?");
			params.add(
					new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? Types.BIGINT : Types.VARCHAR, subPkIds.get(i)));
		}
		sqlBuilder.append(')');
		sqlBuilder.append(" GROUP BY a.").append(mainEntityPkAlias);
		// Two result columns: the bill key and its joined row count.
		billRowCounts = execSqlForCountRow(subPkIds, subMainType.getDBRouteKey(), params, isLongPKType, sqlBuilder, 2);
		reBuildMapValue(entryRowCount, billRowCounts);

	}

	/**
	 * Keeps the larger count per key: an existing 5 with a new 3 stays 5, and a new 8 replaces it.
	 */
	private void reBuildMapValue(Map<Object, Integer> entryRowCount, Map<Object, Integer> billRowCounts) {
		billRowCounts.forEach((k, v) -> {
			Integer oldCount = entryRowCount.get(k);
			if (oldCount == null || v > oldCount) {
				entryRowCount.put(k, v);
			}
		});
	}

	/**
	 * Sums row counts for one chunk, treating missing and zero counts as one row each, for the
	 * total-row cap in splitFile.
	 */
	private int getCurrentBatchTotalRow(List<Object> subPkIds, Map<Object, Integer> billRowCounts) {
		int currentBatchTotalRow = 0;
		for (Object subPkId : subPkIds) {
			int billRowCount = billRowCounts.getOrDefault(subPkId, 1);
			if (billRowCount == 0) {
				billRowCount = 1;
			}
			currentBatchTotalRow += billRowCount;
		}
		return currentBatchTotalRow;
	}

	private ExportFileInfo createExportFileInfo(List<List<Object>> pkIdGroups, boolean bigBillComplete) {
		ExportFileInfo fileInfo = new ExportFileInfo();
		fileInfo.setPkIdGroups(pkIdGroups);
		fileInfo.setBigBillComplete(bigBillComplete);
		return fileInfo;
	}

	/**
	 * Wraps a single entry, and an optional sub-entry, into the entry map and reuses
	 * batchCountExcelRow; a null sub-entry maps to a null list, which takes the plain count path.
	 */
	@Deprecated
	protected Map<Object, Integer> getEntryRowCount(List<Object> subPKIds, BillEntityType billEntityType,
			EntityType entryType, EntityType subEntityType) {
		if (entryType == null || StringUtils.isBlank(entryType.getAlias()) || entryType.getPrimaryKey() == null
				|| StringUtils.isBlank(entryType.getPrimaryKey().getAlias()) || billEntityType.getPrimaryKey() == null
				|| StringUtils.isBlank(billEntityType.getPrimaryKey().getAlias())) {
			return new HashMap<>();
		}
		Map<EntryType, List<SubEntryType>> entryTypeListMap = new HashMap<>();

		if (null == subEntityType) {
			entryTypeListMap.put((EntryType) entryType, null);
		} else {
			List<SubEntryType> subEntryTypes = new ArrayList<>(1);
			subEntryTypes.add((SubEntryType) subEntityType);
			entryTypeListMap.put((EntryType) entryType, subEntryTypes);
		}

		Map<Object, Integer> entryRowCount = new LinkedHashMap<>(subPKIds.size());

		batchCountExcelRow(subPKIds, billEntityType, entryTypeListMap, entryRowCount);
		return entryRowCount;
	}

	/**
	 * Runs a counting query and maps column 1 to the bill key and the largest of columns 2 to
	 * reslutCount to its row count.
	 */
	private Map<Object, Integer> execSqlForCountRow(List<Object> subPKIds, String dbRouteKey, List<SqlParameter> params,
			boolean isLongPKType, StringBuilder sql, int reslutCount) {
		ResultSetHandler<Map<Object, Integer>> action = new ResultSetHandler<Map<Object, Integer>>() {
			@Override
			public Map<Object, Integer> handle(ResultSet rs) throws Exception {
				Map<Object, Integer> rowCounts = new HashMap<>(subPKIds.size());
				while (rs.next()) {
					// 子单据最大行数
					Integer subEntryRowCount = 0;
					// 主单id
					Object id = null;
					for (int i = 1; i <= reslutCount; i++) {
						if (i == 1) {
							// Keys are read as Long for LongProp main keys and as String
							// otherwise, so map lookups match only keys of the same Java type.
							id = isLongPKType ? rs.getLong(1) : rs.getString(1);
							continue;
						}
						Integer rowCount = rs.getInt(i);
						if (rowCount > subEntryRowCount) {
							subEntryRowCount = rowCount;
						}
					}
					rowCounts.put(id, subEntryRowCount);
				}
				return rowCounts;
			}
		};
		Map<Object, Integer> billRowCounts;
		String tableName = this.getMainType().getAlias();
		String pkFieldName = this.getMainType().getPrimaryKey().getAlias();
		// A sharding hint on the main table's key restricts routing to the given keys; the hint
		// context is closed when the block ends.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(tableName,
				new HintCondition(pkFieldName, FilterType.in_range, subPKIds))) {
			billRowCounts = DB.query(new DBRoute(dbRouteKey), sql.toString(),
					params.toArray(new SqlParameter[params.size()]), action);
		}
		return billRowCounts;
	}

	/**
	 * Counts entry rows per bill with a single GROUP BY query; bills without entry rows are absent
	 * from the result and callers treat them as one row.
	 */
	private Map<Object, Integer> getEntryRowCount(List<Object> subPKIds, EntityType entryType) {
		IDataEntityType mainEntityType = entryType.getParent();
		Map<Object, Integer> billRowCounts = new HashMap<>(subPKIds.size());
		boolean isLongPKType = mainEntityType.getPrimaryKey() instanceof LongProp;
		StringBuilder sBuilder = new StringBuilder();
		List<SqlParameter> params = new ArrayList<>();
		sBuilder.append("SELECT ").append(mainEntityType.getPrimaryKey().getAlias()).append(',');
		sBuilder.append("count(").append(entryType.getPrimaryKey().getAlias()).append(')').append(' ');
		sBuilder.append("FROM  ").append(entryType.getAlias()).append(' ');
		sBuilder.append("WHERE ");
		sBuilder.append(mainEntityType.getPrimaryKey().getAlias()).append(" in (? ");
		params.add(new SqlParameter(":FID0", isLongPKType ? Types.BIGINT : Types.VARCHAR, subPKIds.get(0)));
		for (int i = 1; i < subPKIds.size(); i++) {
			sBuilder.append(",?");
			params.add(
					new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? Types.BIGINT : Types.VARCHAR, subPKIds.get(i)));
		}
		sBuilder.append(')');
		sBuilder.append(" GROUP BY ").append(mainEntityType.getPrimaryKey().getAlias());

		ResultSetHandler<Map<Object, Integer>> action = new ResultSetHandler<Map<Object, Integer>>() {
			@Override
			public Map<Object, Integer> handle(ResultSet rs) throws Exception {
				Map<Object, Integer> rowCounts = new HashMap<>(subPKIds.size());
				int rowCount;
				Object id;
				while (rs.next()) {
					id = isLongPKType ? rs.getLong(1) : rs.getString(1);
					rowCount = rs.getInt(2);
					rowCounts.put(id, rowCount);
				}
				return rowCounts;
			}
		};
		String tableName = this.getMainType().getAlias();
		String pkFieldName = this.getMainType().getPrimaryKey().getAlias();
		// 增加分表分库提示
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(tableName,
				new HintCondition(pkFieldName, FilterType.in_range, subPKIds))) {
			// 获取导出数据
			billRowCounts = DB.query(new DBRoute(mainEntityType.getDBRouteKey()),
					sBuilder.toString(), params.toArray(new SqlParameter[params.size()]), action);

		}

		return billRowCounts;
	}

	/**
	 * 构建导出上下文
	 *
	 * @return
	 */
	private ExportDataContext buildContext() {
		// The billViewExport parameter must be present as a Boolean, since it is unboxed directly.
		long templateId = this.getTemplateId();
		boolean fillParent = this.isFillParent();
		BillList billList = this.getBillList();

		boolean billViewExport = (boolean) this.getParams().get("billViewExport");
		BillEntityType mainEntityType = this.getBillEntitytype(billViewExport);
		String mainEntityDisplayName = mainEntityType.getDisplayName().toString();

		// The system property import.readOriginalNum defaults to false when unset.
		String readOriginalNumString = System.getProperty("import.readOriginalNum",
				Boolean.toString(false));
		Boolean readOriginalNum = Boolean.parseBoolean(readOriginalNumString);

		// 实例上下文保存当次请求的变量
		ExportDataContext expCtx = (new ExportDataContext()).setLogId(this.exportLogObj.getPkValue())
				.setMainEntityDisplayName(mainEntityDisplayName).setExptType(this.getExptType()).setBillList(billList)
				.setMainEntityType(mainEntityType).setOrderby("").setFillParent(fillParent)
				.setTemplateId(templateId).setListPageId(this.getParentView().getPageId()).setReadOriginalNum(readOriginalNum);
		// 创建临时目录，存放生成的Excel、图片、附件文件
		File saveDir = FileHandlerUtil.createSaveDir("data_excel_writer");
		expCtx.setSaveDir(saveDir);
		expCtx.setBillViewExport(billViewExport);

		// 提供图片和附件字段属性
		expCtx.setExportPictureProp(this.isExportPictureProp());
		expCtx.setExportPictureType(this.exportPictureNameType());
		this.isExportAttAndPanelProp();
		expCtx.setExportAttPropAndPanel(this.isExportAttAndPanelProp());
		expCtx.setExportAttType(this.exportAttNameType());
		expCtx.setAttZipFileName(ExportZipMaker.genAttZipFileName(this.getMainType().getDisplayName().getLocaleValue()));

		// Needs formator already loaded, which is why export loads the format before building the
		// context.
		Map<String, String> dateFieldFormatMapping = getExportFormat(this.formator);
		expCtx.setDateFieldFormatMapping(dateFieldFormatMapping);

		return expCtx;
	}

	/**
	 * 递归提取导出字段的InputFormat格式
	 *
	 * @param formator
	 * @return
	 */
	private Map<String, String> getExportFormat(ExportWriterFormat formator) {
		// Walks the format tree depth first; a child format with the same property name overwrites
		// the parent's input format, because its map is merged afterwards.
		Map<String, String> dateFieldFormatMapping = new HashMap<>();
		for (Map<String, Object> prop : formator.properties.values()) {
			if (prop.containsKey("InputFormat")) {
				dateFieldFormatMapping.put((String) prop.get("propName"), prop.get("InputFormat").toString());
			}
		}
		if (formator.next != null) {
			for (int i = 0; i < formator.next.size(); i++) {
				ExportWriterFormat nextformator = formator.next.get(i);
				dateFieldFormatMapping.putAll(getExportFormat(nextformator));
			}
		}
		return dateFieldFormatMapping;
	}

	/**
	 * Bill-view exports use the open bill's entity type; list exports use the bill list's entity
	 * type.
	 */
	private BillEntityType getBillEntitytype(boolean billViewExport) {
		BillEntityType billEntityType;
		if (billViewExport) {
			billEntityType = (BillEntityType) this.getParentView().getModel().getDataEntityType();
		} else {
			billEntityType = (BillEntityType) this.getBillList().getEntityType();
		}
		return billEntityType;
	}

	/**
	 * The log starts with status "0", and its id is generated at creation so the context can use
	 * it before the record is first saved.
	 */
	private DynamicObject buildExportLogObj() {
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
		DynamicObject obj = objType.createInstance();
		obj.set("bizobject", this.getListCaption());
		obj.set("billstatus", "C");
		obj.set("exportstatus", "0");
		obj.set("createtime", TimeServiceHelper.now());
		obj.set("creator", RequestContext.get().getUserId());
		obj.set("expttype", this.getExptType());
		ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
		String billno = coderule.getNumber("bos_exportlog", obj, null);
		obj.set("billno", billno);
		obj.set("id", DBServiceHelper.genGlobalLongId());

		String entityNumber = this.getEntityNumber();
		if (StringUtils.isNotBlank(entityNumber)) {
			obj.set("sourceObj_id", entityNumber);
		}

		return obj;
	}

	/**
	 * Only the first format of the returned JSON array is used; nested entry formats hang off its
	 * next list.
	 */
	private ExportWriterFormat loadExportFormat() {
		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		// 加载模板格式
		String formatJson = metaService.getExportWriter(this.getEntityNumber(), this.getTemplateId(), null,
				null);
		List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
		return formats.get(0);
	}

	/**
	 * 获取此导出需要查询的字段。
	 *
	 * @return
	 */
	protected Set<String> getListSelectColumns() {
		// Adds supporting columns for the listed fields: both currency fields of an exchange rate
		// when its precision control is enabled, a decimal's control property, the "_tag" column
		// of large text, and the main organisation.
		BillEntityType mainType = this.getMainType();
		List<String> list = this.getListFields();
		Set<String> selectFields = new HashSet<>(list);
		IDataEntityProperty prop;
		for (String fieldKey : list) {
			prop = mainType.getAllFields().get(fieldKey);
			if (prop instanceof ExchangeRateProp) {
				if (ExRateConfigUtil.isEnableExRatePrecisionControl()) {
					selectFields.add(((ExchangeRateProp) prop).getOriginalCurrencyFieldKey());
					selectFields.add(((ExchangeRateProp) prop).getTargetCurrencyFieldKey());
				}
			} else if (prop instanceof DecimalProp) {
				// 大数类型 查询大数缩写字段
				String controlPropName = ((DecimalProp) prop).getControlPropName();
				if (StringUtils.isNotBlank(controlPropName)) {
					selectFields.add(controlPropName);
				}
			} else if (prop instanceof LargeTextProp) {
				// 大文本类型，查询文本短标识
				selectFields.add(fieldKey + "_tag");
			}
		}

		String mainOrgKey = mainType.getMainOrg();
		if (StringUtils.isNotBlank(mainOrgKey)) {
			selectFields.add(mainOrgKey);
		}

		return selectFields;
	}

	/**
	 * 从导出模板格式获取列表字段
	 *
	 * @return
	 */
	protected List<String> getListFields() {
		// Valid only after export has loaded formator.
		return this.formator.listFields(new ArrayList<>());
	}

	/**
	 * 根据查询字段生成主实体的子类型。
	 *
	 * @return
	 */
	private BillEntityType buildExportSubType() {
		// Bill-view exports use the computed select columns; list exports use the plugin-adjusted
		// select fields from the query event, skipping blank names.
		Set<String> selectFields = new HashSet<>(16);
		String[] fields;
		if (this.context.isBillViewExport()) {
			fields = this.getListSelectColumns().toArray(new String[0]);
		} else {
			fields = StringUtils.split(this.beforeQueryEventArgs.getSelectFields(), ",");
		}

		for (String field : fields) {
			if (StringUtils.isNotBlank(field)) {
				selectFields.add(field);
			}
		}
		// 图片或附件按单据编号命名时，需要查询单据编号。
		if ((isExportPictureProp() && exportPictureNameType() == 1)
				|| (isExportAttAndPanelProp() && exportAttNameType() == 1)) {
			selectFields.add(this.mainType.getBillNo());
		}
		return (BillEntityType) this.mainType.getSubEntityType(selectFields);
	}

	/**
	 * Builds the export prefix plus the template name, or the entity name without a template, plus
	 * an underscore and a month-day-hour-minute-second stamp, then strips punctuation.
	 */
	private String genListDataExportFileName() {
		long templateId = this.getTemplateId();
		DynamicObject templateData = templateId > 0
				? BusinessDataServiceHelper.loadSingleFromCache(templateId, "bos_importtemplate")
				: null;

		String fileName = ResManager.loadKDString("导出数据_", "ExportDataTask_5", BOS_EXPORT);
		if (templateData != null) {
			fileName += templateData.getLocaleString("name");
		} else {
			Object entityName = this.getParams().get(ExportDataTask.CUSTPARAM_ENTITYNAME);
			if (entityName != null) {
				fileName += entityName;
			}
		}

		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		String nowDateFormat = format.format(now);
		fileName = fileName + String.format("_%s", nowDateFormat);

		if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
			fileName = ExportDataTask.FileNamePattern.matcher(fileName).replaceAll("");
			fileName = ExportDataTask.BlankPattern.matcher(fileName).replaceAll("_");
		} else {
			fileName = ExportDataTask.FileNamePattern.matcher(fileName).replaceAll("");
		}

		// When the name reaches 250 bytes in the default charset, it is rebuilt from the entity
		// number instead, with the same stamp and cleaning.
		if (fileName.getBytes().length >= 250) {
			fileName = ResManager.loadKDString("导出数据_", "ExportDataTask_5", BOS_EXPORT);
			Object entityNumber = this.getParams().get(ExportDataTask.CUSTPARAM_ENTITYNUMBER);
			if (entityNumber != null) {
				fileName += entityNumber;
			}
			fileName = fileName + String.format("_%s", nowDateFormat);

			if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
				fileName = ExportDataTask.FileNamePattern.matcher(fileName).replaceAll("");
				fileName = ExportDataTask.BlankPattern.matcher(fileName).replaceAll("_");
			} else {
				fileName = ExportDataTask.FileNamePattern.matcher(fileName).replaceAll("");
			}
		}
		return fileName;
	}

	/**
	 * Loads the batch through the export subtype, returns records in key order while dropping keys
	 * that did not load, and lets the afterQueryOfExport plugin replace the order.
	 */
	private List<DynamicObject> load(List<Object> subPkIds) {
		DynamicObject[] arr = BusinessDataServiceHelper.load(subPkIds.toArray(), this.subMainType);
		List<DynamicObject> objs = new ArrayList<>(arr.length);
		Map<Object, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject obj : arr) {
			map.put(obj.getPkValue(), obj);
		}

		for (Object id : subPkIds) {
			DynamicObject obj = map.get(id);
			if (obj != null) {
				objs.add(obj);
			}
		}

		// 平台接口afterQueryOfExport
		AbstractListViewPluginProxy proxy = this.getListPluginProxy();
		if (proxy != null) {
			AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this.getParentView(),
					objs.toArray(new DynamicObject[0]));
			proxy.fireAfterQueryOfExport(e);
			// Only a plugin that marks a custom order replaces the list with its query values.
			if (e.isCustomOrder()) {
				objs.clear();
				for (DynamicObject obj : e.getQueryValues()) {
					objs.add(obj);
				}
			}
		}
		return objs;
	}

	@SuppressWarnings("unused")
	private String zipExportFiles(ListDataExporter exporter, BillEntityType mainEntityType, String url,
			List<List<Map<String, Object>>> attachArr, String fileName) {
		// Requests a zip holding one folder per non-empty attachment group and the Excel file
		// under the given name, then uploads the zip through the writer and deletes the temporary
		// file.
		BatchDownloadRequest attachReq = new BatchDownloadRequest(fileName + ".zip");

		BatchDownloadRequest.Dir[] attDirs = new BatchDownloadRequest.Dir[attachArr.size()];
		for (int i = 0; i < attachArr.size(); i++) {
			List<Map<String, Object>> attachs = attachArr.get(i);
			if (!attachs.isEmpty()) {
				BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir(
						String.format(ResManager.loadKDString("附件-%s", "ExportDataTask_6", BOS_EXPORT), attachs.get(0).get("pkId")));
				BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[attachs.size()];
				for (int j = 0; j < files.length; j++) {
					Map<String, Object> att = attachs.get(j);
					files[j] = new BatchDownloadRequest.File((String) att.get("name"), (String) att.get("url"));
				}
				dir.setFiles(files);
				attDirs[i] = dir;
			}
		}
		attachReq.setDirs(attDirs);
		attachReq.setFiles(
				new BatchDownloadRequest.File[] { new BatchDownloadRequest.File(fileName + ".xlsx", url) });

		File temp = null;
		try {
			temp = File.createTempFile(UUID.randomUUID().toString(), ".zip");
			OutputStream fos = new FileOutputStream(temp);
			FileService service = FileServiceFactory.getAttachmentFileService();
			service.batchDownload(attachReq, fos, null);
			fos.close();

			InputStream fin = new FileInputStream(temp);
			url = exporter.upload(mainEntityType, fileName + ".zip", fin);
			fin.close();
		} catch (IOException e) {
			throw new KDException(e, new ErrorCode("",
					String.format(ResManager.loadKDString("生成导出文件失败：%s。", "ExportDataTask_7", BOS_EXPORT), e.getMessage())));
		} finally {
			FileSecurityUtil.safeDeleteFile(temp);
		}
		return url;
	}

	/**
	 * The joined select fields, order-by and filters go to the list plugin; without a list plugin
	 * proxy the unmodified event is returned.
	 */
	private BeforeQueryOfExportEvent fireBeforeQueryEvent(Set<String> selectFields, String orderby,
			QFilter[] filters) {
		String selectfieldsStr = StringUtils.join(selectFields.toArray(), ",");
		BeforeQueryOfExportEvent e = new BeforeQueryOfExportEvent(this.getParentView(), selectfieldsStr, orderby,
				filters);
		AbstractListViewPluginProxy pluginProxy = this.getListPluginProxy();
		if (pluginProxy == null) {
			return e;
		}
		((ListViewPluginProxy) pluginProxy).fireBeforeQueryOfExport(e);
		return e;
	}

	/**
	 * Only ListView parents have a list plugin proxy; bill views get null and skip every plugin
	 * event.
	 */
	protected AbstractListViewPluginProxy getListPluginProxy() {
		IFormView view = this.getParentView();
		if (view instanceof ListView) {
			return (AbstractListViewPluginProxy) view.getService(FormViewPluginProxy.class);
		}
		return null;
	}

	/**
	 * Several files are zipped from the save directory; a single file is uploaded as .xlsx, or as
	 * .csv when CSV is configured and the run is by list or export-model.
	 */
	protected String getFinalUrl(ExcelWriter exporter, BillEntityType mainType,
			List<ExportFileInfo> fileList, String fileName) {
		FileInputStream fis = null;
		File file = null;
		String url;
		String downloadUrl;
		File saveDir = getSaveDir();
		if (fileList.size() > 1) {
			// 多个文件时打包为zip文件。
			url = FileHandlerUtil.createZipForLocal(fileName, ".zip", saveDir, true);
			fileName += ".zip";
		} else {
			// 仅有一个文件时直接上传该文件。
			url = fileList.get(0).getUrl();
			String suffix = ".xlsx";
			if (this.isExportCsv() && (this.getByList() || isExptType())) {
				suffix = ".csv";
			}
			fileName += suffix;
		}

		// The finally block closes the stream and deletes the uploaded file, every file in the
		// save directory and the directory itself, whether or not the upload succeeded.
		try {
			file = new File(FilenameUtils.getFullPath(url), FilenameUtils.getName(url));
			fis = new FileInputStream(FilenameUtils.getFullPath(url).concat(FilenameUtils.getName(url)));
			// 上传最终文件
			downloadUrl = exporter.upload(mainType, fileName, fis);
		} catch (FileNotFoundException e) {
			log.error("[导出]上传最终压缩包异常 " + e);
			throw new KDException(e, new ErrorCode("",
					String.format(ResManager.loadKDString("上传导出文件异常", "ExportDataTask_10", BOS_EXPORT), e.getMessage())));
		} finally {
			FileSecurityUtil.safeClose(fis);
			FileSecurityUtil.safeDeleteFileWithOutException(file);
			for (File dirFile : saveDir.listFiles()) {
				FileSecurityUtil.safeDeleteFile(dirFile);
			}
			FileSecurityUtil.safeDeleteFile(saveDir);
			// 多个文件时，删除本地生成的zip包。
			if (fileList.size() > 1) {
				FileSecurityUtil.safeDeleteFile(new File(url));
			}
		}

		return downloadUrl;
	}

	/**
	 * Plain accumulators in milliseconds; each add method adds the time elapsed since the given
	 * start to the running total.
	 */
	class ExportTimer {
		private long timeBySerTool = 0;
		private long timeByLocalTool = 0;
		private long timeGetAllPKIds = 0;
		private long timeSplitBatch = 0;

		public long getTimeBySerTool() {
			return this.timeBySerTool;
		}

		public long getTimeByLocalTool() {
			return this.timeByLocalTool;
		}

		public long getTimeGetAllPKIds() {
			return this.timeGetAllPKIds;
		}

		public long getTimeSplitBatch() {
			return this.timeSplitBatch;
		}

		public void addTimeBySerTool(Date beginTime) {
			Date endTime = new Date();
			this.timeBySerTool = endTime.getTime() - beginTime.getTime() + this.timeBySerTool;
		}

		public void addTimeByLocalTool(Date beginTime) {
			Date endTime = new Date();
			this.timeByLocalTool = endTime.getTime() - beginTime.getTime() + this.timeByLocalTool;
		}

		public void addTimeGetAllPKIds(Date beginTime) {
			Date endTime = new Date();
			this.timeGetAllPKIds = endTime.getTime() - beginTime.getTime() + this.timeGetAllPKIds;
		}

		public void addTimeSplitBatch(Date beginTime) {
			Date endTime = new Date();
			this.timeSplitBatch = endTime.getTime() - beginTime.getTime() + this.timeSplitBatch;
		}

		@Override
		public String toString() {
			return String.format(
					"get all pkids: %s; split batch: %s; export by JsonArray: %s; export by local tool: %s",
					this.timeGetAllPKIds, this.timeSplitBatch, this.timeBySerTool, this.timeByLocalTool);
		}
	}

	/**
	 * Cached after first read; a blank entity number or missing setting means no picture export.
	 */
	protected Boolean isExportPictureProp() {
		if (this.isExportPictureProp == null) {
			isExportPictureProp = this.isExportPicturePropFromCache();
		}
		return this.isExportPictureProp;
	}

	protected Boolean isExportPicturePropFromCache() {
		String entityNumber = this.getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return Boolean.FALSE;
		}

		Optional<Map<String, String>> settingOfExportImg = exportService.getSettingOfExportImg(entityNumber);
		// Reads the "forimgexport" setting; only the text "true", in any letter case, turns
		// picture export on.
		return settingOfExportImg.map(item -> Boolean.valueOf(item.get("forimgexport"))).orElse(Boolean.FALSE);
	}

	protected int exportPictureNameType() {
		if (this.exportPicturePropNameType == null) {
			this.exportPicturePropNameType = this.exportPictureNameTypeFromCache();
		}
		return this.exportPicturePropNameType;
	}

	protected int exportPictureNameTypeFromCache() {
		String entityNumber = this.getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return 0;
		}

		Optional<Map<String, String>> settingOfExportImg = exportService.getSettingOfExportImg(entityNumber);
		// Reads "combofieldpicname"; a setting map without that value would throw
		// NumberFormatException here.
		return settingOfExportImg.map(item -> Integer.valueOf(item.get("combofieldpicname"))).orElse(0);
	}

	protected Boolean isExportAttAndPanelProp() {
		if (this.isExportAttAndPanelProp == null) {
			isExportAttAndPanelProp = this.isExportAttAndPanelFromCache();
		}
		return this.isExportAttAndPanelProp;
	}

	protected Boolean isExportAttAndPanelFromCache() {
		String entityNumber = this.getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return Boolean.FALSE;
		}

		Optional<Map<String, String>> settingOfExportAtt = exportService.getSettingOfExportAtt(entityNumber);

		Object hasDownloadAttachmentPermValue = this.getParams().get("hasDownloadAttachmentPerm");
		// Attachment export needs both the entity setting and a hasDownloadAttachmentPerm
		// parameter whose text is "true".
		boolean hasDownloadAttachmentPerm = hasDownloadAttachmentPermValue != null
				&& Boolean.parseBoolean(hasDownloadAttachmentPermValue.toString());

		boolean isExportAtt = settingOfExportAtt.map(item -> Boolean.valueOf(item.get("forattexport")))
				.orElse(Boolean.FALSE);
		return isExportAtt && hasDownloadAttachmentPerm;
	}

	protected int exportAttNameType() {
		if (this.exportAttNameType == null) {
			this.exportAttNameType = this.exportAttNameTypeFromCache();
		}
		return this.exportAttNameType;
	}

	protected int exportAttNameTypeFromCache() {
		String entityNumber = this.getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return 0;
		}

		Optional<Map<String, String>> settingOfExportAtt = exportService.getSettingOfExportAtt(entityNumber);
		// Reads "combofieldattname" and defaults to 0 when no attachment setting exists for the
		// entity.
		return settingOfExportAtt.map(item -> Integer.valueOf(item.get("combofieldattname"))).orElse(0);

	}

	/**
	 * Valid only after buildContext has created the context and its temporary directory.
	 */
	protected File getSaveDir() {
		return this.context.getSaveDir();
	}
}
