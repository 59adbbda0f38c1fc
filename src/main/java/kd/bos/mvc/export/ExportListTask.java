/*
 * Exports the rows of a bill list view to Excel or CSV files and publishes a download link for the
 * result. export first builds an ExportListContext holding the header captions, selected rows,
 * zero-show columns, field control rules and sensitivity arguments. It then takes one of three
 * Excel paths (selected rows; a custom data provider written to a single file; or all rows split
 * into files by primary-key row counts) or the CSV path. Each path reads rows in batches, turns
 * every row into a list of cells through formatRows, and writes them with ListExporter or
 * ExportCsvWriter. Summary results from all batches are merged into a final total line. The
 * context and the current exporter are shared state: createFile replaces the exporter after each
 * file, and formatRows relies on the context's first-row flag and id sets to blank repeated parent
 * values.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ApproverListField;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.QueryType;
import kd.bos.entity.datamodel.VoucherNoListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.ApproverColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.MulBaseDataColumnDesc;
import kd.bos.entity.list.column.NumberColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.po.ExportSplitFileContext;
import kd.bos.export.util.ExportListUtil;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.ApproverListColumn;
import kd.bos.list.AvatarListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListColumnType;
import kd.bos.list.ListFieldMeta;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.SeqColumnType;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.VoucherNoListColumn;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Builds on ExportDataTask, which supplies the bill list, task parameters, progress feedback, the
 * export log object, the suspend cache, the file-name patterns and the final URL building used
 * throughout this class.
 */
public class ExportListTask extends ExportDataTask {

	/**
	 * Resource project name passed to every ResManager.loadKDString lookup in this class.
	 */
	private static final String        BOS_EXPORT       = "bos-export";
	
	private static final String        CHILDREN    = "children";
	
	private static final String COMPLETE = "complete";

	
	private static Log                 log              = LogFactory.getLog(ExportListTask.class);
	
	/**
	 * formatRows uses this pattern to strip matching control characters from string cell values
	 * before they reach the writers.
	 */
	private static Pattern IgnoreStringPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /**
     * Turns dots in a list field key into underscores, because column widths are looked up under
     * those keys in the "cw" object of the user's list settings.
     */
    private static Pattern DotPattern = Pattern.compile("\\.");
    
    /**
     * Index of the numeric element in the two-element arrays that formatted decimal, amount and
     * integer cells carry.
     */
    private static int DecimalValueIndex = 1;

    /**
     * Index of the text element in the two-element arrays that formatted date, time and date-time
     * cells carry.
     */
    private static int DateTimeValueIndex = 0;
    
    /**
     * Position in KeyValue.extend that holds the column type code set by prepareListHeader and
     * buildFieldCaption.
     */
    private static int ExtendColTypeIndex = 0;
	
	/**
	 * Shared service that reports, per form or entity, whether a summary line is exported and
	 * whether parent values are auto-filled.
	 */
	private static final IExportService exportService=ServiceFactory.getService(IExportService.class);
	
	/**
	 * Row sequence property names; setRowSeq renumbers them, and canFillParent never blanks them.
	 */
	private final String SEQ="seq";
	private final String FSEQ="fseq";
	/**
	 * Built once by buildContext at the start of export; nearly every other method reads it, so
	 * they must run only after that step.
	 */
	private ExportListContext context;
	
	/**
	 * Current Excel workbook writer. createFile flushes it to disk and swaps in a fresh one, and
	 * export's finally block disposes whichever workbook is left.
	 */
	private ListExporter exporter;
	
	/**
	 * Lazy cache for isFillParent, null until first asked.
	 */
	private Boolean isFillParent;
	
	/**
	 * Rows per query batch and per slice of selected rows. toExcelWithoutSelect is the exception:
	 * its first batch of each file can hold up to 100000 rows.
	 */
	private static final int  batchSize=10000;
	/**
	 * Cache for checkHasEntryField; null means not yet computed.
	 */
	private Boolean hasEntryField;
	
	/**
	 * The export type code, which buildContext also stores in the context.
	 */
	@Override
    public String getExptType()
    {
        return "1";
    }
	
	
	/**
	 * Drives the whole export: builds the context, loads field control rules, reports zero
	 * progress, writes the files, builds the download link, and records the URL and completion in
	 * the export log. The finally block runs on success, on suspension and on failure.
	 */
	@Override
	public void export() {
		try (EntityTraceSpan span = EntityTracer.create(getClass().getSimpleName(),
				"ExportByList")) {
			// Must come first: it fills context and exportEventArgs, and every later step reads
			// them.
			this.context = buildContext();
			String appId = ShowFormHelper.getBizAppId(getParentView().getFormShowParameter());
			// Null when the app id is blank or the user has no field control rules for this
			// entity; formatRows then treats every field as exportable.
			FieldControlRules fieldControlRules = getFieldControlRules(appId, context.getBillList().getEntityType().getName());
			context.setFieldControlRules(fieldControlRules);
			// Reports 0 of billDataCount before any rows are read. The log's total is the same
			// count, and it becomes the completed count at the end.
			getExportProgress().feedbackProgress(context.getBillDataCount(), 0);
			getExportLogObj().set("total", context.getBillDataCount());
			// The first workbook gets the caption tree as its header; createFile builds each
			// following workbook the same way.
			this.exporter = new ListExporter(
					ResManager.loadKDString("列表数据", "ExportListTask_0", BOS_EXPORT, new Object[0]),
					context.getFieldCaptions(), true, getMainType().getName());
			String url;
			if (!isExportCsv()) {
				List<ExportFileInfo> fileList = this.exportExcelRows();
				// An empty list, which toExcel4Selected returns after a suspend request, ends the
				// export without a URL or a completed count.
				if (CollectionUtils.isEmpty(fileList)) {
					return;
				}
				url = super.getFinalUrl(this.exporter, this.getMainType(), fileList, exportEventArgs.getFileName());
			} else {
				ExportFileInfo exportFile = this.exportCsvRows();
				// Null means the export was suspended, so no download URL is produced.
				if (exportFile == null) {
					return;
				}
				url = super.getFinalUrl(this.exporter, this.getMainType(),
						Collections.singletonList(exportFile), exportEventArgs.getFileName());
			}
			// getFinalUrl gives a relative path; the full attachment URL is what the export log
			// keeps.
			url = UrlService.getAttachmentFullUrl(url);
			String attachId;
			// The attachment id must match what the download endpoint expects. With file
			// permission checks on, it is built from the entity's app, the entity, the export log
			// entity and row, and an optional permission item.
			boolean checkFilePermission = ServiceFactory
					.getService(IAttachmentService.class).checkFilePermission();
			if (checkFilePermission) {
				String entityNum = context.getBillList().getEntityType().getName();
				String entityAppId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
				String logEntityNum = "bos_exportlog";
				Object logPkId = context.getLogId();
				String fileType = "";
				String permissionItemId = (getParams().get("PermissionItemId") == null) ? null : getParams().get("PermissionItemId").toString();
				attachId = PermissionParam.genAttacId(entityAppId, entityNum, logEntityNum, logPkId, fileType, permissionItemId);
			} else {
				// Without permission checks the id is "<logId>@bos_exportlog" in Base64 over
				// UTF-8; for log id 42 that is the Base64 of "42@bos_exportlog".
				attachId = context.getLogId() + "@" + "bos_exportlog";
				attachId = Base64.getEncoder().encodeToString( attachId.getBytes(StandardCharsets.UTF_8));
			}
			// This link, not the stored URL, is what the progress form receives. It carries the
			// attachment id, this entity number and the app id.
			String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId +  "&fId=" + this.getEntityNumber() + "&appId=" + appId;
            // The password parameter is appended URL-encoded when not blank.
            Object encryptPassword = getParams().get("password");
            if (StringUtils.isNotBlank(encryptPassword)) {
            	try {
            		downloadUrl = downloadUrl + "&password=" + URLEncoder.encode(encryptPassword.toString(), "UTF-8");
            	} catch (UnsupportedEncodingException e) {
            		log.error(e);
            	}
            }
			getExportProgress().feedbackFileUrl(downloadUrl);
			getExportLogObj().set("downloadurl", url);
			// Marks the log as complete by copying the total into the complete count.
			getExportLogObj().set(COMPLETE, getExportLogObj().get("total"));
		} finally {
			 // Releases the workbook's resources even when export throws or returns early.
			 if (null != exporter && null != exporter.wb) {
                    exporter.wb.dispose();
             }
			// When the caller reserved a concurrency slot under a non-empty concurrentID, it is
			// released here so later exports are not blocked.
			if (getParams().get("concurrentID") != null
					&& StringUtils.isNotEmpty(getParams().get("concurrentID").toString())) {
				ConcurrencyLimiter.release(getParams().get("concurrentID").toString());
			}
		}
	}



    /**
     * Flattens the nested caption tree into CSV header names in display order. For a group of
     * [code, name] followed by a qty column, it gives "code", "name", "qty".
     */
    private String[] parseToCsvHeader(List<KeyValue> fieldCaptions) {
		List<String> headNamesList = new ArrayList<>();
        for (KeyValue fieldCaption : fieldCaptions) {
            setHeadName(fieldCaption, headNamesList);

        }
        return headNamesList.toArray(new String[]{});
    }
	
	/**
	 * A String value is a leaf caption and is added. A KeyValue value is a wrapper and is walked
	 * into. A List holds children and is recursed, except for merge and dynamic-text columns,
	 * which become one header.
	 */
	private void setHeadName(KeyValue fieldCaption,List<String> headNamesList){
        if(fieldCaption.value instanceof String ){
        	headNamesList.add(fieldCaption.value.toString());
        }

        if(fieldCaption.value instanceof KeyValue){
            setHeadName((KeyValue) fieldCaption.value,headNamesList);
        }

        if(fieldCaption.value instanceof List){
        	if(isMergeColumnOrDynamicListText(fieldCaption)){
        		// For those columns the inner KeyValue carries the column caption as its key, and
        		// they export as one cell, so the caption becomes one header.
        		headNamesList.add(fieldCaption.key);
        	}else{
        		List values = (List) fieldCaption.value;
        		for (Object value : values) {
        			if(value instanceof KeyValue){
        				setHeadName((KeyValue)value,headNamesList);
        			}
        		}
        	}
        }
    }
	/**
	 * True when the type code in extend is the dynamic text list type or the merge column type; a
	 * missing or empty extend gives false.
	 */
	private static boolean isMergeColumnOrDynamicListText(KeyValue fieldCaption) {
		return fieldCaption.extend != null && fieldCaption.extend.length > 0
				&& (  ListColumnType.DynamicTextList.getValue() == (int)fieldCaption.extend[ExtendColTypeIndex]
					|| ListColumnType.MergeColumn.getValue() == (int)fieldCaption.extend[ExtendColTypeIndex]);
	}



    /**
     * Chooses the Excel path. Selected rows go into one file. A custom provider, unless a split is
     * forced, writes realCount rows into one file. Everything else splits into files by
     * primary-key row counts. Each path stores the distinct bill count in the log.
     */
    private List<ExportFileInfo> exportExcelRows() {
		BillList billList = this.getBillList();
		MainEntityType listEntityType = this.getMainType();
		List<ListField> listFields = context.getListFields();
		List<KeyValue> fieldCaptions = context.getFieldCaptions();
		int complete = 0;
		List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);

		ExportSplitFileContext splitFileContext = new ExportSplitFileContext(complete, summaryResultsList);
		List<ExportFileInfo> fileList = new ArrayList<>();
		// 是否导出选中数据
		if (listFields != null) {
			// One file holds all selected rows; toExcel4Selected slices it into batches.
			fileList.add(createExportFileInfo(context.getSelectedRows()));
			
			fileList = toExcel4Selected(fileList, splitFileContext,  billList, listEntityType,listFields);
			this.getExportLogObj().set(COMPLETE, splitFileContext.getComplete());
			return fileList;
		}
		// A page-cache flag that forces the split path even for custom providers.
		String isForceSplitFileStr = this.getParentView().getPageCache().get("isForceSplitFile");
		boolean isForceSplitFile = Boolean.parseBoolean(isForceSplitFileStr);
		IListDataProvider provider = billList.getListModel().getProvider();
		// The class check is by name, so any provider subclass counts as custom. Such a provider
		// cannot be split by primary key, so it must fit in one workbook; more than
		// ExcelWriter.MAX_ROW_SIZE rows throws a business exception.
		if (provider != null && !provider.getClass().toString().equals(ListDataProvider.class.toString())
				&& !isForceSplitFile) {
			int realCount = billList.getListModel().getRealCount();
			if (realCount > ExcelWriter.MAX_ROW_SIZE) {
				throw new KDBizException(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数1048576行，请合理设置过滤条件，分批导出；或移除列表插件beforeCreateListDataProvider方法。",
						"ListDataExporter_0", BOS_EXPORT, new Object[0]));
			}
			fileList = new ArrayList<>(1);
			fileList.add(createExportFileInfo(realCount));
			toExcelWithoutSelect( fileList,splitFileContext, billList, listEntityType,context.getZeroShow(),fieldCaptions);
			this.getExportLogObj().set(COMPLETE, splitFileContext.getComplete());
			return fileList;
		}
		// The split needs every primary key, plus per-bill entry row counts when entry fields are
		// shown.
		List<Object> pkIdList = this.getAllPkIds();
		fileList = splitFile4NotSelected(checkHasEntryField(), pkIdList);
		// Refuses before any rows are read when the planned files hold more than 10,000,000 rows
		// in total.
		if(this.getCurrentBatchTotalRow(fileList) > 10000000) {
			throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出系统最大行数限制：%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_8", BOS_EXPORT, new Object[0]), 10000000));
		}
		toExcelWithoutSelect(fileList, splitFileContext, billList, listEntityType, context.getZeroShow(), fieldCaptions);
		this.getExportLogObj().set(COMPLETE, splitFileContext.getComplete());
		return fileList;
	}


    /**
     * Writes a single CSV file. The up-front size check counts only selected rows; the all-rows
     * path checks its running total per batch. Returns null when a suspend request stops the
     * selected-rows path.
     */
    private ExportFileInfo exportCsvRows() {
        List<KeyValue> fieldCaptions = context.getFieldCaptions();
        String[] headerNames = this.parseToCsvHeader(fieldCaptions);
        // When nothing is selected this count is 0, so the check can only trip for selections.
        int totalRowCount = context.getSelectedRows().size();
        List<ListField> listFields = context.getListFields();
        if (totalRowCount >= ExportCsvWriter.MAX_ROW_SIZE) {
			throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出CSV文件最大行数限到10000000行，请合理设置过滤条件，分批导出。", "ListDataExporter_10", BOS_EXPORT, new Object[0]), 1048576));
        }

        // The writer gets the flattened header, the main entity type, the event's file name and
        // the context's save directory.
        ExportCsvWriter csvWriter = new ExportCsvWriter(headerNames, null,getMainType(),exportEventArgs.getFileName(),context.getSaveDir());
        // The writer is closed on every exit, also when suspended or failing.
        try {
        	// Same selection test as exportExcelRows: a non-null listFields means selected rows.
        	if (listFields != null) {
        		return exportCsvForHasSelected( csvWriter);
        	}
        	return exportCsvForNotSelected(csvWriter);
        } finally {
        	try {
        		csvWriter.close();
        	} catch (IOException e) {
        		log.error(e);
        	}
        }
    }

    /**
     * Pages through the whole list with queryBatchData until a batch comes back empty. For 25000
     * rows and batch size 10000, it reads 10000, 10000, 5000, then 0, and stops.
     */
    private ExportFileInfo exportCsvForNotSelected( ExportCsvWriter csvWriter){
		List<KeyValue> fieldCaptions = context.getFieldCaptions();
		BillList billList = this.getBillList();
		MainEntityType listEntityType = this.getMainType();
		Set<String> zeroShow = context.getZeroShow();
		Set<Object> idSet = new HashSet<>(16);
		// This local batchSize shadows the static field with the same value.
		int rowCount, start = 0, batchSize = ExportListTask.batchSize,startSeq=0;
		List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);
		int complete;
		do {
			QueryResult rows;
			// Queries run inside the list's archive route so that archived data is read from the
			// right store.
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
					billList.getContext().getArchiveKey())) {
				rows = billList.queryBatchData(start, batchSize);
			}
			// A null result counts as an empty batch and ends the loop.
			rowCount = (rows == null ? 0 : rows.getCollection().size());
			start += rowCount;
			// start is the running total of rows read, so the CSV limit is checked after each
			// batch, not up front.
			if (start >= ExportCsvWriter.MAX_ROW_SIZE) {
				throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出CSV文件最大行数限到10000000行，请合理设置过滤条件，分批导出。", "ListDataExporter_10", BOS_EXPORT, new Object[0]), 1048576));
			}
			if (rows != null && rows.getCollection().size() != 0) {
				try {
					csvWriter.lists2csv(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet,startSeq));
				} catch (IOException e) {
					log.error(e);
					throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。", "ExportDataProgressFormPlugin_4", BOS_EXPORT, new Object[0]));
				}
				// Each batch's summary results are kept and merged for the total line once all
				// batches are read.
				summaryResultsList.add(rows.getSummaryResults());
			}
			// idSet collects the "id" of each row, so complete counts distinct bills; several
			// entry rows of one bill count once.
			complete = idSet.size();
			//行号
			startSeq+=rowCount;
			this.getExportProgress().feedbackProgress(context.getBillDataCount(), complete);
		} while (rowCount != 0);
		return getExportCsvResult(billList, fieldCaptions, complete, csvWriter, summaryResultsList);
	}
    /**
     * Walks the selection in slices of batchSize, fetches their rows, puts them back in selection
     * order and appends them to the CSV. A suspend request between slices removes the flag and
     * returns null, with no file produced.
     */
    private ExportFileInfo exportCsvForHasSelected(ExportCsvWriter csvWriter){
		List<KeyValue> fieldCaptions = context.getFieldCaptions();
        BillList billList = this.getBillList();
        MainEntityType listEntityType = this.getMainType();
        Set<String> zeroShow = context.getZeroShow();
        Set<Object> idSet = new HashSet<>(16);
        int rowCount,complete = 0, start = 0, batchSize = ExportListTask.batchSize,startSeq=0;
        List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);
        ListSelectedRowCollection subRowSelection;
        List<ListField> listFields = context.getListFields();
        int totalRowCount = context.getSelectedRows().size();
        subRowSelection = new ListSelectedRowCollection();
        // The selection is read from the context each time, so it must not change while the export
        // runs.
        while(start < context.getSelectedRows().size()) {
        	// 终止导出
            if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
                // Removing the flag before returning keeps it from also stopping the next export.
                this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
                return null;
            }
        	List<ListSelectedRow> subList = context.getSelectedRows().subList(start, Math.min(start + batchSize, totalRowCount));
            // subRowSelection is reused across slices and cleared at the end of each pass.
            subRowSelection.addAll(subList);
			QueryResult rows;
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
					billList.getContext().getArchiveKey())) {
				rows = billList.getSelectedRowDatas(listFields, subRowSelection);
			}
			rowCount = (rows == null ? 0 : rows.getCollection().size());
			if(rows != null) {
				// getSelectedRowDatas does not promise selection order, so sortRows restores it
				// before writing.
				sortRows(rows, subRowSelection);
				try {
					csvWriter.lists2csv(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet,startSeq));
				} catch (IOException e) {
					log.error(e);
					throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。", "ExportDataProgressFormPlugin_4", BOS_EXPORT, new Object[0]));
				}
				summaryResultsList.add(rows.getSummaryResults());
			}
            complete = idSet.size();
			//行号
			startSeq+=rowCount;
            this.getExportProgress().feedbackProgress(context.getBillDataCount(), complete);
            // start moves by a full batchSize even after a short final slice, which pushes it past
            // the size and ends the loop.
            start+=batchSize;
            subRowSelection.clear();
        }
		return getExportCsvResult(billList, fieldCaptions, complete, csvWriter, summaryResultsList);
	}

	/**
	 * Finishes the CSV: records the completed count, appends the summary line, flushes and closes
	 * the writer. It returns the file's absolute path as the file info's URL for getFinalUrl.
	 */
	private ExportFileInfo getExportCsvResult(BillList billList, List<KeyValue> fieldCaptions, int complete, ExportCsvWriter csvWriter, List<List<SummaryResult>> summaryResultsList) {
		this.getExportLogObj().set(COMPLETE, complete);
		try
		{
			// Null when the summary setting is off or no batch produced summary results.
			List<List<Object>> summaryLineForCsv = exportSummaryLineForCsv(billList, fieldCaptions, summaryResultsList, csvWriter);
			csvWriter.lists2csv(summaryLineForCsv);
			csvWriter.flush();
			csvWriter.close();
		}
		catch (IOException e)
		{
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。", "ExportDataProgressFormPlugin_4", BOS_EXPORT, new Object[0]));
		}
		ExportFileInfo exportFileInfo = new ExportFileInfo();
		exportFileInfo.setUrl(csvWriter.getCsvFile().getAbsolutePath());
		return exportFileInfo;
	}

	/**
	 * Writes the total row into the current workbook, so it must run before createFile flushes the
	 * last file. The per-form service setting turns it on or off.
	 */
	private void exportSummaryLine(BillList billList,  List<KeyValue> fieldCaptions, ExportSplitFileContext splitFileContext) {
        if (exportService.getSettingOfExportSummaryLine(billList.getBillFormId())) {
            exportSummaryResult(fieldCaptions,splitFileContext.getSummaryResultsList());
        }
    }
    
    /**
     * Same totals as exportSummaryResult, but returned as rows for the CSV writer instead of
     * written to the workbook.
     */
    private List<List<Object>> exportSummaryLineForCsv(BillList billList, List<KeyValue> fieldCaptions, List<List<SummaryResult>> summaryResultsList, ExportCsvWriter csvWriter)
    {
        if (exportService.getSettingOfExportSummaryLine(billList.getBillFormId()))
        {
        	if(summaryResultsList.isEmpty()) {
        		return null;
        	}
        	Map<String, NumberPrecision> summaryMap = getSummaryMap(summaryResultsList);
            return getExportSummaryData(fieldCaptions, summaryMap);
        }
        return null;
    }

   

	/**
     * 获取 当前fileList记录的导出总行数
     * @param fileList
     * @return
     */
    private int  getCurrentBatchTotalRow (List<ExportFileInfo> fileList ) {
    	  int batchTotalRow=0;
          for (ExportFileInfo fileInfo : fileList) {
        	  batchTotalRow+=fileInfo.getBatchSize();
          }
		return batchTotalRow;
    }
    /**
     * 导出全部excel
     * 
     * @param fileList
     * @param billList
     * @param listEntityType
     * @param zeroShow
     * @param fieldCaptions
     * @return
     */
    private List<ExportFileInfo> toExcelWithoutSelect(List<ExportFileInfo> fileList, ExportSplitFileContext splitFileContext, BillList billList,
                                  MainEntityType listEntityType, Set<String> zeroShow, List<KeyValue> fieldCaptions) {
        int startIndex = 0;
        int startSeq=0;
        Set<Object> idSet = new HashSet<>(16);
        int curBatchSize;
        int totalRow = getCurrentBatchTotalRow(fileList);
    	// When the planned rows fit within the system's list limit, an id query is used.
    	int sysParamListMaxLimit = ExportListUtil.getSysParamListMaxLimit(getEntityNumber());
    	boolean isRowsLessThanListCount = (totalRow <= sysParamListMaxLimit) ? true : false;
    	String orderByExpr = billList.getListModel().getProvider().getOrderByExpr();
		boolean useDefaultOrder=false;
		// The default-order query is used only when entry fields are exported, the list's order
		// expression does not already order by both entry id and seq, and the public
		// duplicate-export parameter is on.
		if(checkHasEntryField() && sqlWithOutOrderByEntryField(orderByExpr)&&this.isDuplicationExportByList()){
			useDefaultOrder=true;
		}
        for (int i = 0; i < fileList.size(); i++) {
            // A new file starts with its first-row flag set, so existParentRow leaves that row's
            // parent values filled.
            context.setFileFirstRow(true);
            ExportFileInfo exportFileInfo = fileList.get(i);
            int fileBatchSize=exportFileInfo.getBatchSize();
            curBatchSize=Math.min(fileBatchSize, 100000);
            do {
            	QueryResult rows;
                try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
                        billList.getContext().getArchiveKey())) {
                	if (isRowsLessThanListCount) {
						// startIndex is an offset over the whole list that keeps growing across
						// files, so each file continues where the previous one stopped.
						rows = billList.queryBatchDataForExport(startIndex, curBatchSize, QueryType.IdQuery);
                	} else if(useDefaultOrder){
						rows = billList.queryBatchDataForExportByDefaultOrder(startIndex, curBatchSize, QueryType.SqlQuery);
					} else {
						rows = billList.queryBatchData(true,startIndex, curBatchSize);
					}
                }
                if (rows != null && rows.getCollection().size() != 0) {
                    exporter.write(
                        formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet,startSeq ) );
                	List<List<SummaryResult>> summaryResultsList = splitFileContext.getSummaryResultsList();
                    summaryResultsList.add(rows.getSummaryResults());
                    splitFileContext.setSummaryResultsList(summaryResultsList);
                }
                // Both counters move by the requested batch size, not by the rows returned, so a
                // short batch still uses up its share of the file.
                startSeq+=curBatchSize;
                fileBatchSize-=curBatchSize;
                //startIndex是给底层查询使用的偏移量
                startIndex+=curBatchSize;
                // Later batches use the smaller batchSize; when the remaining count reaches 0, the
                // do-while ends.
                curBatchSize=Math.min(fileBatchSize, batchSize);
                splitFileContext.setComplete(idSet.size());
                this.getExportProgress().feedbackProgress(context.getBillDataCount(), splitFileContext.getComplete());
            } while (fileBatchSize > 0);
            // Only the last file gets the total line, which sums over every file.
            if (i == fileList.size() - 1) {
                exportSummaryLine(billList, fieldCaptions, splitFileContext);
            }
            // Flushes this file and replaces the exporter, so the next file starts a new workbook.
            createFile(exportFileInfo);
        }
        return fileList;
    }

	/**
	 * True when the expression is non-empty and lacks ".id" or lacks ".seq". "billno desc" gives
	 * true; "entry.id, entry.seq" gives false.
	 */
	private boolean sqlWithOutOrderByEntryField(String orderByExpr) {
		return StringUtils.isNotEmpty(orderByExpr)
				&& (!orderByExpr.contains(".id")||!orderByExpr.contains(".seq"));
	}

	/**
	 * Reads the public parameter from cache; any non-Boolean value, including null, counts as
	 * false.
	 */
	private boolean isDuplicationExportByList() {
		Object isDuplicationExportByList = SystemParamServiceHelper.loadPublicParameterFromCache("isduplicationexportbylist");
		if(isDuplicationExportByList instanceof Boolean) {
			return (boolean) isDuplicationExportByList;
		}
		return false;
	}

	/**
     * 导出选中excel
     * 
     * @param fileList
     * @param billList
     * @param listEntityType
     * @param listFields
     * @return
     */
    private List<ExportFileInfo> toExcel4Selected(List<ExportFileInfo> fileList,ExportSplitFileContext splitFileContext,BillList billList,
                                  MainEntityType listEntityType, List<ListField> listFields) {
        ListSelectedRowCollection subRowSelection;
    	int startSeq =0;
        // Declared outside the loop, so a slice whose query yields null writes nothing for that
        // slice.
        QueryResult rows = null;
        Set<Object> idSet = new HashSet<>(16);
        for (int i = 0; i < fileList.size(); i++) {
            context.setFileFirstRow(true);
            ExportFileInfo exportFileInfo = fileList.get(i);
            int start = 0;
            List<ListSelectedRow> selectedRowList = exportFileInfo.getSelectedRowList();
            while (start < selectedRowList.size()) {
            	subRowSelection = new ListSelectedRowCollection();
            	//终止导出
                if (this.getExportSuspendAppCache().get(this.getExportSuspendCacheKey(), String.class) != null) {
                    this.getExportSuspendAppCache().remove(this.getExportSuspendCacheKey());
                    return new ArrayList<>();
                }
                List<ListSelectedRow> subList = selectedRowList.subList(start, Math.min(start + batchSize, selectedRowList.size()));
                for (ListSelectedRow selectRow : subList) {
                    subRowSelection.add(selectRow);
                }
                try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
                        billList.getContext().getArchiveKey())) {
                    rows = billList.getSelectedRowDatas(listFields, subRowSelection);
                }
                if (rows != null) {
                    sortRows(rows, subRowSelection);
                	exporter.write(formatRows(listEntityType, billList, context.getZeroShow(), rows,
                                context.getFieldCaptions(), idSet,startSeq));
                	List<List<SummaryResult>> summaryResultsList = splitFileContext.getSummaryResultsList();
                	summaryResultsList.add(rows.getSummaryResults());
                	splitFileContext.setSummaryResultsList(summaryResultsList);
                }
                start+=batchSize;
                // Unlike the all-rows path, the row number here moves by the slice's real size.
                startSeq+=subList.size();
                subRowSelection.clear();
                splitFileContext.setComplete(idSet.size());
                this.getExportProgress().feedbackProgress(context.getBillDataCount(), splitFileContext.getComplete());
            }
            if (i == fileList.size() - 1) {
                exportSummaryLine(billList, context.getFieldCaptions(), splitFileContext);
            }
            createFile(exportFileInfo);
        }
        return fileList;
    }

    /**
     * Plans the files for an export of all rows. Each entry gets a row count, and an entry's rows
     * are never split unless that entry alone reaches the per-file limit. With a limit of 100 and
     * bills of 60, 50 and 250 rows, it plans 60, then 50, then the 250-row bill in the chunks
     * given by getFileCount, for example 100, 100 and 50.
     */
    private List<ExportFileInfo> splitFile4NotSelected(boolean hasEntryField, List<Object> pkIdList) {
        List<ExportFileInfo> fileList = new ArrayList<>(10);
        int maxFileRowSize = ExportFileInfo.maxFileRowSize;
        
        // Query entity types, and lists without entry fields, export one row per primary key, so
        // only the pk count matters.
        if (!(getBillList().getEntityType() instanceof QueryEntityType) && hasEntryField) {
            String entryEntity = this.getBillList().getEntryEntity();
            EntityType entityType = getMainType().getAllEntities().get(entryEntity);
            IDataEntityType parent = entityType.getParent();
            Map<Object, Integer> entryRowCount = getEntryRowCountMap(pkIdList, entityType, parent);
            int curFileRowCount = 0;
            for (Object pkId : pkIdList) {
                // A bill missing from the count map is planned as one row.
                int curBillRowCount = entryRowCount.getOrDefault(pkId, 1);
                // 单据值行数大于最大限行数
                if (curBillRowCount >= maxFileRowSize) {

                    // Closes the partly filled file first, so the oversized bill starts on its own
                    // files.
                    if (curFileRowCount != 0) {
                        fileList.add(createExportFileInfo(curFileRowCount));
                        curFileRowCount = 0;
                    }
                    int fileCount = ExportFileInfo.getFileCount(curBillRowCount);
                    for (int i = 0; i < fileCount; i++) {
                        int batSize =
                            i == fileCount - 1 ? (curBillRowCount - i * maxFileRowSize) : maxFileRowSize;
                        fileList.add(createExportFileInfo(batSize));
                    }
                } else {
                    // Starts a new file when adding this bill would pass the limit.
                    if (curFileRowCount + curBillRowCount > maxFileRowSize) {
                        fileList.add(createExportFileInfo(curFileRowCount));
                        curFileRowCount = 0;
                    }
                    curFileRowCount += curBillRowCount;
                }
            }
            if (curFileRowCount != 0) {
                fileList.add(createExportFileInfo(curFileRowCount));
            }
        } else {
            int fileCount = ExportFileInfo.getFileCount(pkIdList.size());
            for (int i = 0; i < fileCount; i++) {
                // The last file takes the remainder: 250 keys with a limit of 100 and three files
                // gives 100, 100 and 50.
                int size = i == fileCount - 1 ? pkIdList.size() - i * maxFileRowSize : maxFileRowSize;
                ExportFileInfo exportFileInfo = createExportFileInfo(size);
                fileList.add(exportFileInfo);
            }
        }
        log.info("exportAll splitFile fileList is " + SerializationUtils.toJsonString(fileList));
        return fileList;
    }

    /**
     * Counts rows per bill for the shown entry. An entry directly under the main type is counted
     * against the main type. An entry under another entry is counted through its parent entry. Any
     * other parent yields an empty map, so each bill then counts as one row.
     */
    private Map<Object, Integer> getEntryRowCountMap(List<Object> pkIdList, EntityType entityType,
                                                     IDataEntityType parent) {
        Map<Object, Integer> entryRowCount = new LinkedHashMap<>(16);
        if (parent instanceof MainEntityType) {
            entryRowCount = super.getEntryRowCount(pkIdList, getMainType(), entityType, null);
        } else if (parent instanceof EntryType) {
            entryRowCount = super.getEntryRowCount(pkIdList, getMainType(), (EntityType) parent, entityType);
        }
        return entryRowCount;
    }
                             
    /**
     * Decides once per task whether any exported column belongs to an entry, then caches the
     * answer. The match set holds each entry's name and all of its field keys.
     */
    private boolean checkHasEntryField() {
        if (hasEntryField != null) {
            return hasEntryField;
        }
        List<KeyValue> visibleCol = context.getFieldCaptions();
        Set<String> allEntryFieldSet = new HashSet<>();
        Map<String, EntityType> allEntities = getMainType().getAllEntities();
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
        for (Map.Entry<String, EntityType> entry : entries) {
            if (entry.getValue() instanceof EntryType) {
                allEntryFieldSet.add(entry.getValue().getName());
                allEntryFieldSet.addAll(entry.getValue().getFields().keySet());
            }
        }
        log.info("checkHasEntryField result start , visibleCol is " + SerializationUtils.toJsonString(visibleCol));
        log.info("checkHasEntryField result start , allEntryFieldSet is " + SerializationUtils.toJsonString(allEntryFieldSet));
        // Starts at false so that an empty caption list caches false.
        hasEntryField = false;
        for (KeyValue keyValue : visibleCol) {
            hasEntryField = isHasEntryField(allEntryFieldSet, keyValue);
            if (hasEntryField) {
                break;
            }
        }
        log.info("checkHasEntryField result is " + hasEntryField);
        return hasEntryField;
    }

    /**
     * 递归处理找到字段是否属于分录字段
     *
     * @param allEntryFieldSet
     * @param keyValue
     * @return
     */
    private static boolean isHasEntryField(Set<String> allEntryFieldSet, KeyValue keyValue) {
        String fieldKey = keyValue.key;
        if (fieldKey.contains(".")) {
            fieldKey = fieldKey.split("\\.")[0];
        }
        if (allEntryFieldSet.contains(fieldKey)) {
            log.info("checkHasEntryField result is true , fieldKey is " + fieldKey);
            return true;
        }
        if (keyValue.value instanceof List) {
            for (Object listItem : ((List<?>) keyValue.value)) {
                if (listItem instanceof KeyValue && isHasEntryField(allEntryFieldSet, (KeyValue) listItem)) {
                    return true;
                }
            }
        }
        if (keyValue.value instanceof KeyValue) {
            return isHasEntryField(allEntryFieldSet, (KeyValue) keyValue.value);
        }

        return false;
    }

    /**
     * Returns the first entity, in getAllEntities iteration order, whose parent is the main type,
     * or null when there is none.
     */
    private EntityType getFirstEntryType() {
        EntityType firstEntryType = null;
        BillEntityType mainType = getMainType();
        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            if (entry.getValue().getParent() instanceof MainEntityType) {
                firstEntryType = entry.getValue();
                break;
            }
        }
        return firstEntryType;
    }

    /**
     * Flushes the current workbook to the save directory through the list plugin proxy and export
     * event, stores the resulting URL in the file info, and swaps in a fresh exporter with the
     * same header. Every write meant for this file, including the summary line, must happen before
     * this call.
     */
    private String createFile(ExportFileInfo exportFileInfo) {
        String url = exporter.flushToLocal(getListPluginProxy(),exportEventArgs,context.getSaveDir());
        log.info("kd.bos.mvc.export.ExportListTask exporter.flush end url --------- " + url);
        exportFileInfo.setUrl(url);
        exporter =
            new ListExporter(ResManager.loadKDString("列表数据", "ExportListTask_0", ExportListTask.BOS_EXPORT, new Object[0]),
                context.getFieldCaptions(), true,getMainType().getName());
        return url;
    }

    /**
     * The selected-rows path plans files by rows, the all-rows path by count; the same holder
     * carries both.
     */
    private ExportFileInfo createExportFileInfo(List<ListSelectedRow> selectedRowsOfFile) {
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setSelectedRowList(selectedRowsOfFile);
        return fileInfo;
    }

    private ExportFileInfo createExportFileInfo(int batchSize) {
        ExportFileInfo fileInfo = new ExportFileInfo();
        fileInfo.setBatchSize(batchSize);
        return fileInfo;
    }

	/**
	 * Returns the list field keys the bill list has cached, not the ListField objects kept in the
	 * context.
	 */
	@Override
	protected List<String> getListFields() {
		return this.getBillList().getCachedListFields();
	}

    /**
     * Does nothing when no batch returned summary results, so an empty export gets no total row.
     */
    private void exportSummaryResult(List<KeyValue> fieldCaptions, List<List<SummaryResult>> summaryResultsList) {
	    if(summaryResultsList.isEmpty()) {
	    	return;
	    }
		Map<String, NumberPrecision> summaryMap = getSummaryMap(summaryResultsList);
		List<List<Object>> exportSummaryData = getExportSummaryData(fieldCaptions, summaryMap);
		exporter.write(exportSummaryData);
	}
    
    /**
     * Builds the one-row total line: the first cell is always the localized total label, and every
     * later caption contributes cells through fillExportData. With captions billno, qty and amount
     * and only qty summed to 10, the row is [label, "10", null].
     */
    private List<List<Object>> getExportSummaryData(List<KeyValue> fieldCaptions, Map<String, NumberPrecision> summaryMap)
    {
        List<Object> sumRes = new ArrayList<>(10);
	    for (int i = 0; i < fieldCaptions.size(); i++) {
            if (i == 0) {
                sumRes.add(ResManager.loadKDString("合计", "ExportListTask_3", ExportListTask.BOS_EXPORT, new Object[0]));
            } else {
                KeyValue keyValue = fieldCaptions.get(i);
                fillExportData(summaryMap, sumRes, keyValue);
            }
        }
        List<List<Object>> exportSummaryData = new ArrayList<>(1);
        exportSummaryData.add(sumRes);
        return exportSummaryData;
    }


	/**
	 * A field without a summary adds one null cell. A column group or an expanded flex column
	 * instead recurses into its children, so the summary line keeps one cell per leaf column.
	 * Sensitive fields show "******".
	 */
	private void fillExportData(Map<String, NumberPrecision> summaryMap, List<Object> sumRes, KeyValue keyValue) {
		// Lookup is by the caption's key. Group and expanded-flex captions have their own keys,
		// which are never in the summary map, so they reach the recursion branch.
		String fieldName = keyValue.key;
		if (!summaryMap.containsKey(fieldName)) {
			// The type code 105 is the one prepareListHeader puts on expanded flex columns.
			if (!checkKeyValueType(keyValue, ListColumnType.ListColumnGroup)
					&& !(keyValue.extend != null && keyValue.extend.length >= 1 && 105 == (int) keyValue.extend[ExtendColTypeIndex])) {
				sumRes.add(null);
				return;
			}
			if (!(keyValue.value instanceof KeyValue)) {
				sumRes.add(null);
				return;
			}
			// Children sit one level down: the outer caption wraps a KeyValue whose value is the
			// child list.
			Object listGroupValue = ((KeyValue) keyValue.value).value;
			if (!(listGroupValue instanceof List<?>)) {
				sumRes.add(null);
				return;
			}
			List<Object> listGroup = (List<Object>) listGroupValue;
			for (Object obj : listGroup) {
				if (!(obj instanceof KeyValue)) {
					continue;
				}
				KeyValue item = (KeyValue) obj;
				fillExportData(summaryMap, sumRes, item);
			}
			return;
		}
		if (isSensitive(fieldName)) {
			sumRes.add("******");
			return;
		}
		// NumberPrecision.toString gives the text of the merged result, formatted by its own
		// precision settings.
		sumRes.add(summaryMap.get(fieldName).toString());
	}

	/**
	 * Compares the first extend entry with the given column type; a missing or empty extend gives
	 * false.
	 */
	private boolean checkKeyValueType(KeyValue keyValue, ListColumnType listColumnType) {
		return keyValue.extend != null && keyValue.extend.length >= 1
				&& listColumnType.getValue() == (int) keyValue.extend[ExtendColTypeIndex];
	}

	/**
	 * Merges every batch's summary results by field name. qty adding 5 in one batch and 7 in
	 * another gives one entry holding 12. Quantity fields are set to drop trailing zeros first.
	 */
	private Map<String, NumberPrecision> getSummaryMap(List<List<SummaryResult>> summaryResultsList) {
		Map<String, NumberPrecision> summaryMap =new HashMap<>(16);
		for(List<SummaryResult> summaryResults:summaryResultsList){
			summaryResults.forEach(summaryResult->{
				if (summaryResult != null && summaryResult.getNumberPrecision() != null){
						FilterField field = FilterField.create(getBillList().getEntityType(), summaryResult.getFieldName());
						if (field.getFieldProp() instanceof QtyProp) {
							// 数量列汇总去掉尾零
							summaryResult.getNumberPrecision().setStripTrailingZeros(true);
						}
				           fillSummaryMap(summaryMap, summaryResult);
			    }});
		}
		return summaryMap;
	}

	/**
	 * The first NumberPrecision seen for a field becomes the map entry, and later results are
	 * added into that same object, so the first batch's object is changed.
	 */
	private void fillSummaryMap(Map<String, NumberPrecision> summaryMap, SummaryResult summaryResult) {
		String fieldName = summaryResult.getFieldName();
		NumberPrecision summaryResultNumberPrecision = summaryResult.getNumberPrecision();
		if(summaryResultNumberPrecision == null) {
			return;
		}
		if(!summaryMap.containsKey(fieldName)) {
			summaryMap.put(fieldName,summaryResultNumberPrecision);
			return;
		}
		NumberPrecision numberPrecision = summaryMap.get(fieldName);
		numberPrecision.addResult(summaryResultNumberPrecision.getResult());
	}

	/**
	 * Reorders a fetched batch into selection order. Both the row collection and the formatted
	 * rows are sorted by each primary key's position in the selection, so selection [C, A, B] with
	 * fetched [A, B, C] ends as [C, A, B]. Rows whose key is not in the selection compare as equal
	 * and are logged.
	 */
	private void sortRows(QueryResult rows, ListSelectedRowCollection subRowSelection) {
		List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
		DynamicObjectCollection collection = rows.getCollection();
		Map<FormatRowData, Object> sortFormatRowDataMap = new HashMap<>(16);
		Map<Object, Integer> sortRowMap = new HashMap<>(16);
		// A size mismatch is only logged; the rows are still sorted and written.
		if (collection.size() != subRowSelection.size()) {
		    List<Object> pkIds = collection.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
			log.warn("列表查询出来的数据有误");
			log.warn("原pkIds:" + Arrays.toString(subRowSelection.getPrimaryKeyValues()) + "-----查询出来的pkIds:" + Arrays.toString(pkIds.toArray()));
		}
		for (int i = 0; i < subRowSelection.size(); i++) {
		    ListSelectedRow selectedRow = subRowSelection.get(i);
		    sortRowMap.put(selectedRow.getPrimaryKeyValue(), i);
		}
		// The formatted rows are paired with keys by index before either list is sorted, because
		// the indexes no longer line up afterwards.
		for (int i = 0; i < collection.size(); i++) {
			sortFormatRowDataMap.put(formatRowDatas.get(i), collection.get(i).getPkValue());
		}
		collection.sort((row1, row2) -> {
            Integer seq1 = sortRowMap.get(row1.getPkValue());
            Integer seq2 = sortRowMap.get(row2.getPkValue());
            if (checkNull(seq1, seq2)) {
            	log.warn(row1.getPkValue() + ":" + seq1 + "-------" + row2.getPkValue() + ":" + seq2);
            	return 0;
            }
            return seq1 - seq2;
		});
	    formatRowDatas.sort((formatRowData1, formatRowData2) -> {
	    	Object pkId1 = sortFormatRowDataMap.get(formatRowData1);
			Object pkId2 = sortFormatRowDataMap.get(formatRowData2);
			if (checkNull(pkId1, pkId2)) {
				return 0;
			}
			Integer seq1 = sortRowMap.get(pkId1);
			Integer seq2 = sortRowMap.get(pkId2);
			if (checkNull(seq1, seq2)) {
				return 0;
			}
			return seq1 - seq2;
	    });
	}


	/**
	 * True when either argument is null; the comparators then return 0.
	 */
	private boolean checkNull(Object o1, Object o2) {
		if (o1 == null || o2 == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gathers everything the export needs: binds the filter container, collects the shown column
	 * keys, builds the header, fires the plugin's before-export and before-desensitize events,
	 * counts the bills, and creates the save directory. The result decides the path, since
	 * listFields is left null only for an export of all rows.
	 */
	private ExportListContext buildContext() {
		BillList billList = this.getBillList();
		Set<String> zeroShow = new HashSet<>();
		FilterContainer filterContainer = getFilterContainer();
		if(filterContainer != null){
			// Binds the filter container before any query, so the list's filter reflects its
			// current state.
			filterContainer.bindData(null);
		}
		Set<String> columns = prepareListColumns(billList);
		// Runs a one-row query before the list fields and data entity type are read below.
		billList.queryBatchData(0, 1);
		List<ListField> listFields = billList.getListFields();
		final EntityType dataEntityType = billList.getListModel().getDataEntityType();
		List<KeyValue> fieldCaptions = prepareListHeader(billList, dataEntityType, columns, zeroShow);
		MainEntityType listEntityType = this.getMainType();
        String fileName = getExportFileName();
		this.exportEventArgs = new ExportFileEvent(this.getParentView(), this.getMainType(),fileName);

		SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
		AbstractListViewPluginProxy proxy = this.getListPluginProxy();
		// Plugins may change the export event and fill the sensitivity rules before any row is
		// formatted.
		if (proxy != null) {
			proxy.fireBeforeExportFile(this.exportEventArgs);
			proxy.fireBeforeDesensitive(sensitiveArgs);
		}
		int billDataCount = 0;
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] selectIds = selectedRows.getPrimaryKeyValues();
		final boolean isNoSelect = ((selectIds == null) || (selectIds.length == 0)) ;
		final boolean defaultExportAll = isDefaultExportListAll();
		// Selected rows count as distinct primary keys. An export of all rows asks ExportListUtil
		// for the count. A list with nothing selected and no default export of all rows stays at
		// 0.
		if (!isNoSelect) {
			billDataCount = new HashSet<>(Arrays.asList(selectIds)).size();
		} else if (defaultExportAll) {
			IListModel listModel = billList.getListModel();
			// Prepares the list model with the current filter and all list fields; the query
			// builder's filters are written to the log.
			listModel.setFilterParameter(billList.generalFilterParameter());
			listModel.setNeedKeyFields(true);
			listModel.setListFields(listFields);
			IListDataProvider provider = listModel.getProvider();
			boolean isRegisterProperty = isRegisterProperty(provider);
			QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider() && !isRegisterProperty);
			qb.setFilters(billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]));
			try {
				log.info("----开始执行列表导出----准备条件----" + JSON.toJSONString(qb.getFilters()));
			}catch(Exception e){
				log.warn(e);
			}
            billDataCount = ExportListUtil.getBillDataCount(billList, this.getParentView().getPageCache(), getEntityNumber());
		}
		String mainEntityDisplayName = this.getParentView().getFormShowParameter().getCaption();
		// A fresh directory that the Excel flushes and the CSV writer both use.
		File saveDir = FileHandlerUtil.createSaveDir("data_excel_writer");
		ExportListContext expCtx = new ExportListContext().setLogId(this.getExportLogObj().getPkValue()).setFileName(fileName)
				.setBillDataCount(billDataCount).setMainEntityDisplayName(mainEntityDisplayName)
				.setBillList(billList).setListEntityType(listEntityType)
				.setZeroShow(zeroShow).setFieldCaptions(fieldCaptions)
				.setListFields((isNoSelect && defaultExportAll) ? null : listFields).setSelectedRows(selectedRows)
				.setExptType(this.getExptType()).setListPageId(this.getParentView().getPageId())
				.setSensitiveArgs(sensitiveArgs).setFillParent(this.isFillParent()).setSensitiveArgs(sensitiveArgs);
		expCtx.setSaveDir(saveDir);
		return expCtx;
	}

	/**
	 * Builds the export file name from the localized "export list" pattern, the form caption (or
	 * the entityname parameter) and a ten-digit month-day-hour-minute-second stamp. Characters
	 * matched by FileNamePattern are removed. For Chinese locales, blanks become underscores.
	 */
	private String getExportFileName() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		String nowDateFormat = format.format(now);
		String entityName = "";
		LocaleString localeString = this.getParentView().getFormShowParameter().getFormConfig().getCaption();
		if(localeString != null){
			entityName = localeString.getLocaleValue();
		}else if(this.getParams().get("entityname") != null){
			entityName = this.getParams().get("entityname")+"";
		}
		String fileName = String.format(ResManager.loadKDString("导出列表_%1$s_%2$s", "ExportListTask_1", BOS_EXPORT, new Object[0]),entityName , nowDateFormat);
		if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
			String afterReplace = FileNamePattern.matcher(fileName).replaceAll("");
			fileName = BlankPattern.matcher(afterReplace).replaceAll("_");
		} else {
			fileName = FileNamePattern.matcher(fileName).replaceAll("");
		}

		// Measured in bytes of the platform default charset. At 250 bytes or more, the name is
		// rebuilt with the entity number in place of the caption.
		int length = fileName.getBytes().length;
		if (length >= 250) {
			Object entityNumber = this.getParams().get("entitynumber");
			if (entityNumber == null) {
				entityNumber = "";
			}
			fileName = String.format(ResManager.loadKDString("导出列表_%1$s_%2$s", "ExportListTask_1", BOS_EXPORT, new Object[0]), entityNumber, nowDateFormat);
			fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("_");
		}
		return fileName;
	}
	/**
	 * Collects the keys of the shown columns, skipping operation columns. Dynamic text columns are
	 * keyed by control key, since prepareListHeader filters them by that key.
	 */
	private Set<String> prepareListColumns(BillList billList) {
		Set<String> listColumns = new HashSet<>();
		for ( IListColumn col : billList.getShowListColumns()) {
			if(col instanceof ListOperationColumn){
				continue;
			}
			//动态文本列特殊处理
			if ( col instanceof DynamicTextListColumn){
				listColumns.add(((DynamicTextListColumn)col).getKey());
			} else{
				listColumns.add(col.getListFieldKey());
			}

		}
		return listColumns;
	}

	/**
	 * Builds the header tree. It finds the grid view among the list's items, adds plugin-created
	 * columns to it, and turns each visible column into a KeyValue. A leaf is key to caption, with
	 * extend {type, width, align} and seq. Groups, merge, flex and dynamic-text columns wrap a
	 * KeyValue of caption to child list. The result is sorted by seq.
	 */
	private List<KeyValue> prepareListHeader(BillList billList, EntityType entityType, Set<String> columns, Set<String> zeroShow) {
		String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), this.getParentView().getFormShowParameter().getSettingKey());
		// Holds the user's list settings; column widths are read from settings.<parentKey>.cw.<key
		// with dots as underscores>. The settings stay null when no setting is stored.
		JSONObject settings = JSON.parseObject(json);
		Map<String, Boolean> userConfigColumnSettings = parseUserConfigColumnSettings();
		boolean hideSeq = billList.getListUserOption().isHideSeq();
		List<Control> containers = billList.getItems();
		Container gridView = null;
		String listGridViewKey = billList.getListGridViewKey();
		for(Control c : containers) {
			if(c.getKey().equals(listGridViewKey)) {
				gridView = (Container)c;
			}
		}
		List<KeyValue> fieldCaptions = new ArrayList<>();
		if (null == gridView) { //导出列表不在当前界面, 直接返回空
			return fieldCaptions;
		}
		List<Control> items = gridView.getItems();
		Map<String, Control> pluginItems = new LinkedHashMap<>();
		BeforeCreateListColumnsArgs createColumns = billList.getBeforeCreateListColumnsArgs();
		// Columns created in beforeCreateListColumns that have no parent, or whose parent is this
		// grid, are added. Those already in the grid are dropped first. This changes the grid's
		// own item list.
		if(createColumns != null){
			for( IListColumn col : createColumns.getListColumns()){
				if(col != null && (col.getParent() == null || col.getParent().getKey().equalsIgnoreCase(listGridViewKey))){
					Control c = (Control)col;
					pluginItems.put(c.getKey(), c);
				}
			}
			for(Control c : items){
				pluginItems.remove(c.getKey());
			}
			items.addAll(pluginItems.values());
		}
		for (Control col : gridView.getItems()) {
			//分录列表中只导出单据头字段列
			if(col instanceof ListOperationColumn || col instanceof ListColumn && billList.isDetailEntry() && !((ListColumn)col).isHeaderField()){
				continue;
			}
			if (col instanceof ListColumnGroup) {
				ListColumnGroup groupColumn = (ListColumnGroup) col;
				if (!isListColumnVisible(entityType, userConfigColumnSettings, groupColumn)) {
					continue;
				}
				List<KeyValue> captions = this.getContainerCaption(entityType, settings, userConfigColumnSettings, groupColumn.getItems(), columns, zeroShow, hideSeq);
				if (!captions.isEmpty()) {
					int seq = getListColumnGroupSeq(groupColumn);
					// The group's seq is its first leaf's seq, so the group sorts where its first
					// column would.
					fieldCaptions.add(new KeyValue(groupColumn.getKey(), new KeyValue("" + groupColumn.getName(), captions, new Object[] { ListColumnType.ListColumnGroup.getValue() }, seq), new Object[] { ListColumnType.ListColumnGroup.getValue() }, seq));
				}
				continue;
			}
			// An expanded flex column is exported as its children only when the user's visible
			// setting is an Integer other than 10 and the column is among the shown columns by
			// field name. Otherwise it falls through to the single-column handling below.
			if (col instanceof FlexListColumn && ((FlexListColumn) col).isExpand() && ((FlexListColumn) col).getUserConfigColumnSettings() != null && ((FlexListColumn) col).getUserConfigColumnSettings().get("visible") instanceof Integer && Integer.valueOf("" + ((FlexListColumn) col).getUserConfigColumnSettings().get("visible")) != 10) {
				FlexListColumn flexListColumn = (FlexListColumn) col;
				List<IListColumn> showListColumns = billList.getShowListColumns();
				Optional<IListColumn> any = showListColumns.stream().filter(i -> StringUtils.equals(i.getFieldName(), ((FlexListColumn) col).getFieldName())).findAny();
				if(!any.isPresent()) {
					continue;
				}
				if (!isListColumnVisible(entityType, userConfigColumnSettings, col)) {
					continue;
				}
				Map<String, Object> column = flexListColumn.createColumn(getMainType());
				List<KeyValue> captions = getFlexColumnCaptions(column);
				if (captions.size() > 0) {
					// Type code 105 marks this caption for the flex handling in formatRows,
					// fillExportData and canFillParent.
					fieldCaptions.add(new KeyValue(flexListColumn.getListFieldKey(), new KeyValue("" + flexListColumn.getCaption(), captions, new Object[] { 105, flexListColumn.getSeq() }), new Object[] { 105, "default" }, flexListColumn.getSeq()));
					continue;
				}
			}
			// A merge column becomes one exported cell. Its width is the saved width when present,
			// else 16 per caption character of its leaf children; captions "Code" and "Name" give
			// 4*16 + 4*16 = 128.
			if (col instanceof MergeListColumn) {
				MergeListColumn mergeColumn = (MergeListColumn) col;
				if (!isListColumnVisible(entityType, userConfigColumnSettings, mergeColumn)) {
					continue;
				}
				List<KeyValue> captions = this.getContainerCaption(entityType, settings, userConfigColumnSettings, mergeColumn.getItems(), null, zeroShow, hideSeq);
				if (captions.isEmpty()) {
					continue;
				}
				JSONObject widthObj = settings == null || mergeColumn.getParent() == null ? null : settings.getJSONObject(mergeColumn.getParent().getKey());
				if (widthObj != null) {
					widthObj = widthObj.getJSONObject("cw");
				}
				int mLen = 0;
				if (widthObj != null) {
					mLen = widthObj.getIntValue(DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_"));
				}
				if (mLen == 0) {
					for (KeyValue m : captions) {
						if (m.value instanceof String) {
							mLen += ((String) m.value).length() * 16;
						}
					}
				}
				fieldCaptions.add(new KeyValue(mergeColumn.getListFieldKey(), new KeyValue("" + mergeColumn.getCaption(), captions, new Object[] { ListColumnType.MergeColumn.getValue(), mLen, "default" }, mergeColumn.getSeq()), new Object[] { ListColumnType.MergeColumn.getValue(), mLen, "default" }, mergeColumn.getSeq()));
			} else if (col instanceof IListColumn) {
				String fieldKey = ((IListColumn) col).getListFieldKey();
				if (col instanceof DynamicTextListColumn) {
					fieldKey = col.getKey();
				}
				// Columns outside the shown set from prepareListColumns are dropped.
				if (null != columns && !columns.contains(fieldKey)) {
					continue;
				}
				KeyValue caption = buildFieldCaption(entityType, (IListColumn) col, settings, userConfigColumnSettings, zeroShow, hideSeq);
				if (null != caption) {
					fieldCaptions.add(caption);
				}
			}
		}
		sort(fieldCaptions);
		return fieldCaptions;
	}


	/**
	 * Maps list field key to visibility from the user's column settings, walking nested items. For
	 * a repeated key, the first setting found wins.
	 */
	private Map<String, Boolean> parseUserConfigColumnSettings() {
		Map<String, Boolean> userConfigColumnSettings = new LinkedHashMap<>();
		for (Map<String, Object> listFieldsControlColumn : getListFieldsControlColumns()) {
			parseUserConfigColumnSetting(userConfigColumnSettings, listFieldsControlColumn);
		}
		return userConfigColumnSettings;
	}

	private void parseUserConfigColumnSetting(Map<String, Boolean> userConfigColumnSettings, Map<String, Object> listFieldsControlColumn) {
		// A missing or non-numeric visible entry throws here, which stops the header build.
		int visibleValue = Integer.parseInt(listFieldsControlColumn.get("visible").toString());
		String listFieldKey = listFieldsControlColumn.get("listFieldKey").toString();
		if (null != userConfigColumnSettings.get(listFieldKey)) { //以第一个用户配置为准
			return;
		}
		userConfigColumnSettings.put(listFieldKey, ViewCommonUtil.getListColumnVisible(true, isLookup(), visibleValue));
		if (listFieldsControlColumn.containsKey("items")
				&& listFieldsControlColumn.get("items") instanceof List) {
			List<Map> items = (List<Map>) listFieldsControlColumn.get("items");
			for (Map item : items) {
				parseUserConfigColumnSetting(userConfigColumnSettings, item);
			}
		}
	}

	/**
	 * Returns the seq of the group's first leaf, following nested groups; an empty group or an
	 * unknown first item gives Integer.MAX_VALUE, so it sorts last among numbered columns.
	 */
	private int getListColumnGroupSeq(ListColumnGroup groupColumn) {
		List<Control> groupColumnItems = groupColumn.getItems();
		if(CollectionUtils.isEmpty(groupColumnItems)){
			return Integer.MAX_VALUE;
		}
		Control control = groupColumnItems.get(0);
		if (control instanceof IListColumn) {
			final IListColumn cItem = (IListColumn) control;
			return cItem.getSeq();
		}
		if(control instanceof ListColumnGroup){
			ListColumnGroup listItem = (ListColumnGroup) control;
			return getListColumnGroupSeq(listItem);
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Sorts by seq with null seqs last, then sorts each group's child list the same way,
	 * recursively.
	 */
	private void sort(List<KeyValue> fieldCaptions) {
		fieldCaptions.sort((c1, c2) -> {
            if (c1.seq == null && c2.seq == null) {
                return 0;
            }
            if (c1.seq == null) {
                return 1;
            }
            if (c2.seq == null) {
                return -1;
            }
            return c1.seq.compareTo(c2.seq);
        });
		for(KeyValue sub : fieldCaptions){
			Object subValue = sub.value;
			if(!(subValue instanceof KeyValue)){
				continue;
			}
			KeyValue castKeyValue = (KeyValue) subValue;
			if(!(castKeyValue.value instanceof List)){
				continue;
			}
			// 动态文本列存在特殊的value KeyValue的情况，因此不进行排序
			if(sub.extend != null && ListColumnType.DynamicTextList.getValue() == (int)sub.extend[ExtendColTypeIndex]){
				continue;
			}
			sort((List)castKeyValue.value);
		}
	}

	//处理列依赖关系时,列解析成KVPair
	private KeyValue buildFieldCaption(EntityType entityType, IListColumn listColumn, JSONObject settings, Map<String, Boolean> userConfigColumnSettings, Set<String> zeroShow, boolean hideSeq) {
		// 隐藏序号时不导出分录序号列
		if((listColumn.getSeqColType() != SeqColumnType.EntitySeq || !hideSeq)
				// 图像列不导出
				&& !(listColumn instanceof AvatarListColumn)
				&&  isListColumnVisible(entityType, userConfigColumnSettings, (Control) listColumn)){
			// A column is built only when it is not an entity seq column while seq is hidden, is
			// not an avatar column, and is visible; otherwise null is returned and the caller
			// skips it. Widths come from the parent container's saved "cw" object, or 0.
			JSONObject widthObj = settings == null || listColumn.getParent() == null ? null : settings.getJSONObject(listColumn.getParent().getKey());
			if (widthObj != null) {
				widthObj = widthObj.getJSONObject("cw");
			}
			// A dynamic text column exports one cell; its children are its template's field keys
			// with empty captions, and formatRows fills the template from them.
			if(listColumn instanceof DynamicTextListColumn){
				DynamicTextListColumn txtListColumn   = (DynamicTextListColumn) listColumn;
				List<KeyValue> items = new ArrayList<>(10);
				for(ListFieldMeta listFld : txtListColumn.getListFieldMetas()){
					KeyValue keyValue = new KeyValue(listFld.getKey(),"");
					items.add(keyValue);
				}
				return new KeyValue(txtListColumn.getKey(),new KeyValue("" + txtListColumn.getCaption(), items, new Object[] { ListColumnType.DynamicTextList.getValue() },txtListColumn.getSeq()), new Object[] { ListColumnType.DynamicTextList.getValue() },txtListColumn.getSeq());
			}
			// Missing key and caption get defaults so the column can still be matched and
			// labelled.
			if(listColumn instanceof TemplateTextListColumn){//部分列能获取的信息需要重新获取
				TemplateTextListColumn templateTextColumn = (TemplateTextListColumn) listColumn;
				if(templateTextColumn.getListFieldKey() == null){
					templateTextColumn.setListFieldKey("templatetext");
				}
				if(templateTextColumn.getCaption() == null){
					templateTextColumn.setCaption(new LocaleString(ResManager.loadKDString("模式文本列", "ExportListTask_2", BOS_EXPORT, new Object[0])));
				}
				Object[] extend = new Object[] { templateTextColumn.getColType()  , widthObj == null ? 0
						: widthObj.getIntValue(DotPattern.matcher(templateTextColumn.getListFieldKey()).replaceAll("_")), templateTextColumn.getTextAlign() };
				return new KeyValue(templateTextColumn.getListFieldKey(), "" + templateTextColumn.getCaption(), extend, templateTextColumn.getSeq());
			}
			if (listColumn instanceof VoucherNoListColumn) {
				VoucherNoListColumn voucherNo = (VoucherNoListColumn) listColumn;
				return new KeyValue(voucherNo.getKey(), "" + voucherNo.getCaption(), new Object[] { ListColumnType.VoucherNo.getValue(), widthObj == null ? 0
								: widthObj.getIntValue(DotPattern.matcher(voucherNo.getKey()).replaceAll("_")), voucherNo.getTextAlign() }, voucherNo.getSeq());
			}
			if (listColumn instanceof ApproverListColumn) {
				ApproverListColumn approverListColumn = (ApproverListColumn) listColumn;
				// Type code 104 lets formatRows find this column's field under the
				// "$approverlistcolumn$" key.
				return new KeyValue(approverListColumn.getKey(), "" + approverListColumn.getCaption(), new Object[] { 104, widthObj == null ? 0
								: widthObj.getIntValue(DotPattern.matcher(approverListColumn.getKey()).replaceAll("_")), approverListColumn.getTextAlign() }, approverListColumn.getSeq());
			}
			// Decimal columns set to show zeros are recorded so their zero values are not blanked.
			if(listColumn instanceof DecimalListColumn){// 数字列存在是否显示零值
				if(((DecimalListColumn)listColumn).isZeroShow()){
					zeroShow.add(listColumn.getListFieldKey());
				}
			}
			int colType = listColumn.getColType();
            //ListColumn数字类型的字符串标识为Number，兼容性处理
            if (listColumn instanceof ListColumn) {
                IDataEntityProperty prop = ((ListColumn) listColumn).getSrcFieldProp();
                if (prop != null && (prop instanceof FieldProp && "number".equals(((FieldProp) prop).getClientType())
                        || prop instanceof BasedataProp && "number".equals(((BasedataProp) prop).getClientType(listColumn.getListFieldKey())))) {
                    // Columns whose source field has the "number" client type are exported with
                    // type 2, and date-time fields with region type 2 get type 4; the writers read
                    // this type from extend[0].
                    colType = 2;
                }
                if (prop instanceof DateTimeProp && ((DateTimeProp) prop).getRegionType() == 2) {
                    colType = 4;
                }
            }
			// The leaf caption's extend is {column type, saved width or 0, alignment}.
			return new KeyValue(listColumn.getListFieldKey(), "" + listColumn.getCaption(), new Object[] { colType, widthObj == null ? 0
							: widthObj.getIntValue(DotPattern.matcher(listColumn.getListFieldKey()).replaceAll("_")), getAlign(listColumn) }, listColumn.getSeq());
		}
		return null;
	}

	/**
	 * Keeps only the children whose "vi" is 11 or 9; each becomes dataIndex to localized header. A
	 * column with no "children" gives an empty list, which the callers treat as not expanded.
	 */
	private List<KeyValue> getFlexColumnCaptions(Map<String, Object> column) {
		if (column != null && column.containsKey("children")) {
			List<Map> children = (List<Map>) column.get("children");
			List<KeyValue> captions = new ArrayList<>(children.size());
			for (Map child : children) {
				Object vi = child.get("vi");
				if(!(vi instanceof Integer) || ((int) vi != 11 && (int) vi != 9)) {
					continue;
				}
				String dataIndex = (String) child.get("dataIndex");
				LocaleString header = (LocaleString) child.get("header");
				captions.add(new KeyValue(dataIndex, header.getLocaleValue()));
			}
			return captions;
		}
		return new ArrayList<>(1);
	}
	
	/**
	 * A blank or "default" alignment on a plain list column falls back by field type: combo is
	 * centred, date-time is left and decimal is right. Any other alignment is returned as it is.
	 */
	private String getAlign(IListColumn listColumn) {
		final String align = listColumn.getTextAlign();
		if((StringUtils.isBlank(align) || "default".equalsIgnoreCase(align)) && listColumn instanceof ListColumn){
			if(((ListColumn)listColumn).getSrcFieldProp() instanceof ComboProp) {
				return "center";
			} else if(((ListColumn)listColumn).getSrcFieldProp() instanceof DateTimeProp) {
				return "left";
			} else if(((ListColumn)listColumn).getSrcFieldProp() instanceof DecimalProp) {
				return "right";
			}
		}
		return align;
	}

	/**
	 * Builds captions for the items inside a group or merge column with the same rules as
	 * prepareListHeader. Merge children are built with a null column set, so they are not filtered
	 * by the shown columns.
	 */
	private List<KeyValue> getContainerCaption(EntityType entityType, JSONObject settings, Map<String, Boolean> userConfigColumnSettings, List<Control> items, Set<String> columns, Set<String> zeroShow, boolean hideSeq) {
		List<KeyValue> itemCaptions = new ArrayList<>();
		for (Control c : items) {
			if (c instanceof ListOperationColumn) {
				continue;
			}
			// 列表组
			if (c instanceof ListColumnGroup) {
				ListColumnGroup groupColumn = (ListColumnGroup) c;
				if (!isListColumnVisible(entityType, userConfigColumnSettings, groupColumn)) {
					continue;
				}
				List<KeyValue> captions = this.getContainerCaption(entityType, settings, userConfigColumnSettings, groupColumn.getItems(), columns, zeroShow, hideSeq);
				if (!captions.isEmpty()) {
					int seq =  getListColumnGroupSeq(groupColumn);
					// Here the inner group KeyValue has no extend; only the outer one carries the
					// group type.
					KeyValue groupCaption = new KeyValue(groupColumn.getKey(), new KeyValue("" + groupColumn.getName(), captions, seq), new Object[] { ListColumnType.ListColumnGroup.getValue() }, seq);
					itemCaptions.add(groupCaption);
				}
				continue;
			}
			if (c instanceof MergeListColumn) {
				MergeListColumn mergeColumn = (MergeListColumn) c;
				// 列不可见或不在导出集合范围
				if (!isListColumnVisible(entityType, userConfigColumnSettings, mergeColumn)
						|| !columns.contains(((IListColumn) c).getListFieldKey())) {
					continue;
				}
				List<KeyValue> captions = this.getContainerCaption(entityType, settings, userConfigColumnSettings, mergeColumn.getItems(), null, zeroShow, hideSeq);
				if (captions.isEmpty()) {
					continue;
				}
				JSONObject widthObj = settings == null || mergeColumn.getParent() == null ? null : settings.getJSONObject(mergeColumn.getParent().getKey());
				if (widthObj != null) {
					widthObj = widthObj.getJSONObject("cw");
				}
				int mLen = 0;
				if (widthObj != null) {
					mLen = widthObj.getIntValue(DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_"));
				}
				if (mLen == 0) {
					for (KeyValue m : captions) {
						if (m.value instanceof String) {
							mLen += ((String) m.value).length() * 16;
						}
					}
				}
				KeyValue mergeCaption = new KeyValue(mergeColumn.getListFieldKey(), new KeyValue("" + mergeColumn.getCaption(), captions, new Object[] { ListColumnType.MergeColumn.getValue(), mLen, "default" }, mergeColumn.getSeq()), new Object[] { ListColumnType.MergeColumn.getValue(), mLen, "default" }, mergeColumn.getSeq());
				itemCaptions.add(mergeCaption);
				continue;
			}
			// Unlike the top level, a nested expanded flex column is not checked against the
			// user's visible setting.
			if (c instanceof FlexListColumn	&& ((FlexListColumn) c).isExpand()) {
				FlexListColumn flexListColumn = (FlexListColumn) c;
				Map<String, Object> column = flexListColumn.createColumn(getMainType());
				List<KeyValue> captions = getFlexColumnCaptions(column);
				if (captions.size() > 0) {
					itemCaptions.add(new KeyValue(flexListColumn.getListFieldKey(), new KeyValue("" + flexListColumn.getCaption(), captions, new Object[] { 105, flexListColumn.getSeq() }), new Object[] { 105, "default" }, flexListColumn.getSeq()));
					continue;
				}
			}
			if (c instanceof IListColumn) {
				IListColumn listColumn = (IListColumn) c;
				String fieldKey = listColumn.getListFieldKey();
				if (c instanceof DynamicTextListColumn) {
					fieldKey = c.getKey();
				}
				if (null != columns && !columns.contains(fieldKey)) {
					continue;
				}
				KeyValue caption = buildFieldCaption(entityType, (IListColumn) c, settings, userConfigColumnSettings, zeroShow, hideSeq);
				if (null != caption) {
					itemCaptions.add(caption);
				}
			}
		}
		return itemCaptions;
	}
	
	/**
	 * The user's saved setting for the column's key wins. Without one, the column's visible value
	 * must pass ViewCommonUtil's non-lookup test, and list and merge columns must also not be
	 * hidden for the entity. Groups use only the visible value.
	 */
	private boolean isListColumnVisible(EntityType entityType, Map<String, Boolean> userConfigColumnSettings, Control listColumn) {
		String listFieldKey = null;
		int visibleValue = 0;
		if (listColumn instanceof IListColumn) {
			listFieldKey = ((IListColumn) listColumn).getListFieldKey();
			if (listFieldKey == null) {
				listFieldKey = listColumn.getKey();
			}
			visibleValue = ((IListColumn) listColumn).getVisible();
		} else if (listColumn instanceof MergeListColumn) {
			listFieldKey = ((MergeListColumn) listColumn).getListFieldKey();
			visibleValue = ((MergeListColumn) listColumn).getVisible();
		} else if (listColumn instanceof ListColumnGroup) {
			listFieldKey = ((ListColumnGroup) listColumn).getKey();
			visibleValue = ((ListColumnGroup) listColumn).getVisible();
		}

		// 个人配置的优先级要比集合里面默认的优先级大
		Boolean configColumnVisible = userConfigColumnSettings != null ? userConfigColumnSettings.get(listFieldKey) : null;
		if (configColumnVisible != null) { //如果集合有数据,直接取
			return configColumnVisible;
		}
		//取不到时走默认设置
		boolean listColumnVisible = ViewCommonUtil.getListColumnVisible(true, false, visibleValue);
		if (!listColumnVisible) {
			return false;
		}
		boolean lisColumnHidden = false;
		if (listColumn instanceof IListColumn) {
			lisColumnHidden = ((IListColumn) listColumn).isListColumnHidden(entityType, true, false);
		} else if (listColumn instanceof MergeListColumn) {
			lisColumnHidden = ((MergeListColumn) listColumn).isListColumnHidden(entityType, true, false);
		} else if (listColumn instanceof ListColumnGroup) {
		}
		return listColumnVisible && !lisColumnHidden;
	}
	
	/**
	 * Reads the user's list column settings for this bill form; a blank setting gives an empty
	 * list.
	 */
	private List<Map<String, Object>> getListFieldsControlColumns(){
		String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), ((IListView) getParentView()).getBillFormId());
		if (StringUtils.isNotBlank(setting)) {
			return SerializationUtils.fromJsonStringToList(setting, Map.class);
		}
		return new ArrayList<>();
	}
	
	/**
	 * Assumes the parent view is a list view opened with a ListShowParameter.
	 */
	private boolean isLookup() {
		IListView listView = (IListView) this.getParentView();
		ListShowParameter listShowParameter = (ListShowParameter) listView.getFormShowParameter();
		return listShowParameter.isLookUp();
	}

	/**
	 * Turns one batch into rows of cells, following the caption tree. It numbers the row, records
	 * the bill id, finds the main org's field rule, and formats each caption by its kind. It then
	 * cleans strings, masks values, blanks repeated parent values and flattens lists into cells.
	 * It also records entity ids and clears the file's first-row flag.
	 */
	private List<List<Object>> formatRows(MainEntityType listEntityType, BillList billList, Set<String> zeroShow, QueryResult rows, List<KeyValue> fieldCaptions, Set<Object> idSet, int startSeq) {
		List<List<Object>> dataRows = new ArrayList<>();
		List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
		// Captions are matched to list fields by key among the provider's visible select fields.
		Map<String, ListField> fieldMapping = buildFieldMapping(billList.getListModel().getProvider().getVisibleSelectFieldList());
		ListUserOption providerListUserOption = billList.getListModel().getProvider().getListUserOption();
		if (providerListUserOption == null) {
			providerListUserOption = new ListUserOption();
		}
		boolean showSeq = !providerListUserOption.isHideSeq();
		boolean existSeq = rows.getCollection().getDynamicObjectType().getProperty(SEQ) != null;
		boolean existFSeq = rows.getCollection().getDynamicObjectType().getProperty(FSEQ) != null;
		ListUserOption listUserOption = billList.getListUserOption();
		if (listUserOption == null) {
			listUserOption = new ListUserOption();
		}
		// Trailing zeros are dropped when the list option does not show zeros.
		boolean stripTrailingZeros = !listUserOption.isShowZero();
		int i = 0;
		FormatObject format = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
		String mainOrg = listEntityType.getMainOrg();
		long mainOrgId = 0;
		for (DynamicObject row : rows.getCollection()) {
			// Returns the updated local counter; the caller moves its own counter separately after
			// the batch.
			startSeq=setRowSeq(listEntityType,  startSeq, showSeq, existSeq, existFSeq, row);
			idSet.add(row.get("id"));
			NumberFormatProvider numFormat = rows.getNumberFormatProvider();
			// mainOrgId keeps the last value found, so a row without the main org field uses the
			// previous row's org, or 0 on the first row.
			if (StringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg,row)) {
				mainOrgId = (Long) row.getDynamicObject(mainOrg).getPkValue();
			}
			// Built per row because the readable fields depend on the row's org; null when the
			// user has no rules.
			FieldControlRule fieldControlRule = getFieldControlRule(mainOrgId);
			List<Object> rowData = new ArrayList<>(10);
			for (KeyValue kv : fieldCaptions) {
				ListField listField = fieldMapping.get(kv.key);
				// Voucher number and approver columns have no field under their caption key, so
				// their fields are looked up under fixed keys.
				if(listField == null  && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()){
					listField = fieldMapping.get("$vouchernolistcolumn$");
				}
				if(listField == null  && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == 104){
					listField = fieldMapping.get("$approverlistcolumn$");
				}
				Object value = null;
				// A dynamic text caption with no field gives an empty cell. Otherwise the order
				// is: dynamic text field, expanded flex column, plain field, then a composite
				// caption with children. A caption matching none of these adds no cell.
				if (listField == null && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == ListColumnType.DynamicTextList.getValue()){
					value = "";
				}else if (listField instanceof DynamicTextListField) {
					String formatExp = ((DynamicTextListField)listField).getFormatExpression();
					value = formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv, fieldMapping, row, i,formatExp, stripTrailingZeros);
				} else if (listField != null && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == 105) {
					value = formatFlexExpandColumn(i, kv, formatRowDatas);
				} else if (listField != null) {
					value = formatNormalColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv, listField, row, i, stripTrailingZeros);
				} else if (kv.value instanceof KeyValue) {
					value = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, kv, fieldMapping, row, i, stripTrailingZeros);
				} else {
					continue;
				}
				if (value instanceof String) {
					value = IgnoreStringPattern.matcher((CharSequence) value).replaceAll("");
				}
				// Fields the rule marks as unreadable are masked entirely rather than
				// desensitized.
				boolean canExport = isCanExport(fieldControlRule,getFieldNumber(kv.key, listField, billList));
				value = tryDeSensitiveValue(row, kv, listField, value, canExport);
				// Runs before addIdSets for this row, so the id sets hold only earlier rows when
				// deciding what to blank.
				value = canFillParent(listEntityType, kv, listField, row, value, fieldMapping);
				// List values become several cells, keeping one cell per leaf header.
				fillRowData(rowData, value);
			}
			dataRows.add(rowData);
			i++;
			addIdSets(listEntityType, row);
			if (context.isFileFirstRow()) {
				context.setFileFirstRow(false);
			}
		}
		return dataRows;
	}
	/*****
	 * 根据单据类型获取属性, 目前只处理 QueryEntityType类单据类型
	 * @param key
	 * @param listField
	 * @param billList
	 * @return
	 */
	private String getFieldNumber(String key,ListField listField,BillList billList) {
		// Gives the field number that field control rules use. Outside query entities, and when
		// the list field is null, it is the key before the first dot. For query entities, one more
		// segment is kept for a joined field and one for an entry field; "e.f.g" as a non-joined
		// entry field gives "e.f".
		EntityType entityType = billList.getEntityType();
		if (entityType instanceof QueryEntityType  && listField != null ){
			int fieldIndex = 0;
			QueryEntityType queryEntity = (QueryEntityType) entityType;
			List<JoinEntity> joinEntity = queryEntity.getJoinEntitys();
			List<String> joinFields = new ArrayList<>();
			if(CollectionUtils.isNotEmpty(joinEntity)) {
				joinEntity.forEach(entity -> {
					joinFields.addAll(Arrays.asList(StringUtils.split(entity.getIncludeFieldNames(), ",")));
				});
			}
			if (joinFields.contains(key)) {
				fieldIndex ++;
			}
			IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();
			if(srcFieldProp != null && srcFieldProp.getParent() instanceof EntryType) {
				fieldIndex ++;
			}
			String[] splitField = key.split("\\.");
			if (splitField.length > fieldIndex) {
				StringBuilder field = new StringBuilder(splitField[0]);
				for (int i = 1; i <= fieldIndex; i++) {
					field.append(".").append(splitField[i]);
				}
				return field.toString();
			}
		}
		return key.split("\\.")[0];
	}

	//处理扩展属性
	private List<String> formatFlexExpandColumn(int i, KeyValue kv, List<FormatRowData> formatRowDatas) {
		KeyValue value = (KeyValue) kv.value;
		List<KeyValue> children = (List<KeyValue>) value.value;
		List<String> flexValues = new ArrayList<>(children.size());
		FormatFieldData formatFieldData = formatRowDatas.get(i).get(kv.key);
		Object fieldValue = formatFieldData.getFieldValue();
		Map<String, String> fieldValueFormatMap = null;
		// 字段值为列表时才解析
		if (fieldValue instanceof List) {
			List fieldValueList = (List) fieldValue;
			fieldValueFormatMap = formatFieldValueMapFormat(fieldValueList, children);
		}
		boolean hasFlexValue = MapUtils.isNotEmpty(fieldValueFormatMap);
		for (KeyValue child : children) {
			String fieldValueFormat = null;
			if(hasFlexValue) {
				fieldValueFormat = fieldValueFormatMap.get(child.key);
			}
			flexValues.add(null != fieldValueFormat ? fieldValueFormat : "");
		}
		return flexValues;
	}

	/****
	 * 将扩展属性的结构转化为 key,value模式
	 * @param fieldValueList
	 * @param children
	 * @return
	 */
	private Map<String, String> formatFieldValueMapFormat(List fieldValueList, List<KeyValue> children) {
		// Maps each {"k", "v"} entry to display text. A "v" array of two or more items is shown as
		// code, name or both, chosen by whether the child caption's part after its last dot
		// contains the localized code or name label; for ["A01", "Steel"] with both labels the
		// text is "A01,Steel". A String "v" is used as is, and any other value gives "".
		Map<String, String> flexValueMapFormat = new HashMap<>(fieldValueList.size());
		for(Object fieldValue : fieldValueList ){
			if(fieldValue instanceof Map) {
				Map fieldValueMap = (Map) fieldValue;
				//扩展属性的结构为 {"k": 键, "v": 值}
				String flexValueKey = (String)fieldValueMap.get("k");
				Object flexValueVObject = fieldValueMap.get("v");
				String flexValueV = "";
				// 处理扩展类型为基础资料时，值为数组对象的情况 v: [编码, 名称]
				if(flexValueVObject instanceof Object[] && ((Object[]) flexValueVObject).length > 1 ){

					Optional<KeyValue> any = children.stream().filter(keyValue1 -> StringUtils.equals(keyValue1.key, flexValueKey)).findAny();
					List<String> displayParts = new ArrayList<>();
					if(any.isPresent()){
						KeyValue keyValue = any.get();
						if (keyValue.value instanceof String) {
							String display = (String) keyValue.value;
							String numberOrName = display.substring(display.lastIndexOf('.'));
							String num = ResManager.loadKDString("编码",  "ExportWriterBuilder_1", "bos-export", new Object[0]);
							String name = ResManager.loadKDString("名称",  "ExportWriterBuilder_2", "bos-export", new Object[0]);
							if (StringUtils.contains(numberOrName,num)){
								displayParts.add( String.valueOf(( (Object[])flexValueVObject)[0]));
							}
							if (StringUtils.contains(numberOrName,name)) {
								displayParts.add( String.valueOf(((Object[])flexValueVObject)[1]));
							}
						}

					}
					flexValueV = String.join(",", displayParts);
				}else if(flexValueVObject instanceof String){ //处理其余多数情况
					flexValueV = flexValueVObject.toString();
				}
				flexValueMapFormat.put(flexValueKey,flexValueV);
			}
		}
		return flexValueMapFormat;
	}


	/**
	 * Without read permission the whole value is masked; otherwise the sensitivity rules and the
	 * privacy service decide.
	 */
	private Object tryDeSensitiveValue(DynamicObject row, KeyValue kv, ListField listField, Object value, boolean canExport) {
		if (!canExport) { // 如果没有查看权限则先处理默认脱敏
			return setDefalutDeSensitiveValue(value );
		}
		return tryDeSensitive(row, kv, listField, value);
	}


	/**
	 * A list adds all its elements as separate cells; anything else adds one cell.
	 */
	private void fillRowData(List<Object> rowData, Object value) {
		if (isInstanceofList(value)) {
			rowData.addAll((List<?>) value);
			return;
		}
		rowData.add(value);
	}

	/**
	 * Each element of a list value is desensitized on its own, keeping the cell count.
	 */
	private Object tryDeSensitive(DynamicObject row, KeyValue kv, ListField listField, Object value) {
		if (!isInstanceofList(value)) {
			return deSensitive(kv.key,listField, row, value);
		}
		List listValue = (List<?>) value;
		List<Object> res = new ArrayList<>(10);
		for (Object obj : listValue) {
			res.add(deSensitive(kv.key, listField, row, obj));
		}
		return res;
	}
	private boolean isInstanceofList(Object value) {
		return value instanceof List;
	}


	/**
	 * Replaces a value, or each element of a list, with the mask string, so the cell count stays
	 * the same.
	 */
	private Object setDefalutDeSensitiveValue(Object value ) {
		if (!isInstanceofList(value)) {
			return "******";
		}
		List listValue = (List<?>) value;
		List<Object> res = new ArrayList<>(10);
		for (Object obj : listValue) {
			res.add("******");
		}
		return res;
	}

	/**
	 * With seq shown, the row's seq (or fseq when there is no seq) is set to the next number; from
	 * 20 the row gets 21. The new counter is returned; with seq hidden the rows keep their queried
	 * values.
	 */
	private int setRowSeq(MainEntityType listEntityType, int startSeq, boolean showSeq, boolean existSeq, boolean existFSeq, DynamicObject row) {
		if (showSeq) {
			if (existSeq) {
				startSeq++;
				row.set(SEQ, startSeq);
				return startSeq;
			}
			if (existFSeq) {
				startSeq++;
				row.set(FSEQ, startSeq);
			}
		}
		return startSeq;
	}

	/**
	 * Blanks values that repeat a parent already written, unless auto-fill is on or the column is
	 * seq, fseq, voucher number or approver. Composite captions are handled child by child; a
	 * merge column has one combined value, so its first element goes to each child in turn. Any
	 * failure is logged and turned into a business exception.
	 */
	private Object canFillParent(MainEntityType mainEntityType, KeyValue kv, ListField listField, DynamicObject row, Object value, Map<String, ListField> fieldMapping) {
		try {
			if (context.isFillParent() //勾选自动填充上级字段值
					|| SEQ.equals(kv.key) || FSEQ.equals(kv.key) // 是否是 seq/fseq列
					|| listField instanceof VoucherNoListField // 是否是凭证字号列
					|| listField instanceof ApproverListField // 是否是审核人列
			) { 
				return value;
			}
			if(kv.value instanceof KeyValue){
				for(int i = 0; i < ((List<?>)((KeyValue)kv.value).value).size(); i++) {
					Object childValue = "";
					boolean isList = value instanceof List;
					if (isList) {
						// 合并列只有一个合并后的值
						if(kv.extend != null && ListColumnType.MergeColumn.getValue() == (int)kv.extend[ExtendColTypeIndex]) {
							childValue = ((List<?>) value).get(0);
						}else if( ((List<?>) value).size() > i) {
							childValue = ((List<?>) value).get(i);
						}
					}else {
						childValue = value;
					}
					Object filledValue = canFillParent(mainEntityType, (KeyValue) ((List<?>) ((KeyValue) kv.value).value).get(i),  fieldMapping.get(((KeyValue) ((List<?>) ((KeyValue) kv.value).value).get(i)).key), row, childValue,fieldMapping);
					if(isList) {
						// 合并列只有一个合并后的值
						if(kv.extend != null && ListColumnType.MergeColumn.getValue() == (int)kv.extend[ExtendColTypeIndex]) {
							value = Collections.singletonList(filledValue);
						}else if( ((List<?>) value).size() > i) {
							((List<Object>)value).set(i, filledValue);
						}
					}else {
						value = filledValue;
					}
				}
			}
			if (listField != null && !(listField instanceof DynamicTextListField)) {
				boolean existParentRow = existParentRow(mainEntityType, listField, row);
				if (existParentRow) {
					// 如果是扩展属性的类型, 处理他的位数
					if (value instanceof List && 105 == (int) kv.extend[ExtendColTypeIndex]) {
						int size = ((List<Object>) value).size();
						List blankValues = new ArrayList(size);
						for (int i = 0; i < size; i++) {
							blankValues.add("");
						}
						value = blankValues;
					} else {
						value = "";
					}
				}
			}
			return value;
		}catch(Exception e) {
			log.error(e);
			throw new KDBizException(String.format(ResManager.loadKDString("导出失败，请查看日志分析。","ExportDataProgressFormPlugin_4", BOS_EXPORT, new Object[0])));
		}
	}
	
	/**
	 * The first row of a file is never blanked. A header field is blanked once its bill id is in
	 * the context's id sets. An entry field is blanked when its entry row id was already seen.
	 * Sub-entry fields are never blanked. For a bill with entry rows e1 and e2, the e2 row gets
	 * blank header cells but keeps its entry cells.
	 */
	private boolean existParentRow(MainEntityType mainEntityType, ListField listField, DynamicObject row) {
		if(context.isFileFirstRow()) {// 首行不处理
			return false;
		}
		//非单据头字段，或该单据已导出过时，才可能存在上级行
		if (!listField.isSeq() && !(listField.getSrcFieldProp().getParent() instanceof BillEntityType)
				|| (context.getIdSetMap().get(mainEntityType.getName()) != null
						&& context.getIdSetMap().get(mainEntityType.getName()).contains(row.getPkValue()))) {
			if (listField.getSrcFieldProp().getParent() instanceof SubEntryType) {
				return false;// 子分录不处理
			} else if (listField.getSrcFieldProp().getParent() instanceof EntryType) {
				String name = listField.getSrcFieldProp().getParent().getName();
				Object id = row
						.get(listField.getSrcFieldProp().getParent().getName() + "."
								+ listField.getSrcFieldProp().getParent().getPrimaryKey().getName());
				if (context.getIdSetMap().get(name) != null && context.getIdSetMap().get(name).contains(id)) {
					return true;
				}
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Records, for each entity except sub-entries, the id this row carries: the entry primary key
	 * when the row has that property, or the row's own primary key for the header. Nothing is
	 * recorded when auto-fill is on, since nothing is blanked then.
	 */
	private void addIdSets(MainEntityType listEntityType, DynamicObject row) {
		if(context.isFillParent()) { // 自动填充不处理
			return;
		}
		Map<String, EntityType> allEntities = listEntityType.getAllEntities();
		for(Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
			if(entityTypeEntry.getValue() instanceof SubEntryType) { // 子分录不处理
				continue;
			}
			if(entityTypeEntry.getValue() instanceof EntryType) { //分录取分录主键，单据头取主键
				String pkName = entityTypeEntry.getValue().getName()+"."+entityTypeEntry.getValue().getPrimaryKey().getName();
				if(null != row.getDataEntityType().getProperties().get(pkName)) {
					context.addIdSet(entityTypeEntry.getValue().getName(), row.get(pkName));
				}
			}else {
				if(row.getPkValue() != null) {
					context.addIdSet(entityTypeEntry.getValue().getName(), row.getPkValue());
				}
			}
		}
	}
	
	/**
	 * True only when the row type has the main org property and its value is set.
	 */
	private boolean containsMainOrg(String mainOrg, DynamicObject row) {
		IDataEntityType dataEntityType = row.getDataEntityType();
		return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
	}

	/**
	 * Starts from the raw value given by formatExportValue and prefers the list's formatted text
	 * where the type allows it. Time columns use the text or hh:mm:ss, number columns keep the raw
	 * value and fall back to the numeric element, and date-time takes the text element. Text,
	 * voucher and approver columns, or a null raw value, take the formatted value. The result is
	 * then desensitized.
	 */
	private static Object formatNormalColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, ListField f, DynamicObject row, int i, boolean stripTrailingZeros) {
		AbstractColumnDesc columnDesc = f.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(f));
		columnDesc.setUserFormat(format);
		Object value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(kv.key), stripTrailingZeros);
		FormatRowData formatRow = formatRowDatas.get(i);
		if (formatRow != null) {
			if (columnDesc instanceof BaseDataColumnDesc) {
				// Basedata columns are judged by the descriptor of the referenced field.
				columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
			}
			FormatFieldData formatData = formatRow.get(kv.key);
			if(formatData == null  && kv.extend != null && kv.extend.length > 0 && (int) kv.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()){
				formatData = formatRow.get("$vouchernolistcolumn$");
			}
			Object fmtval = formatData != null ? formatData.getFieldValue() : null;
			// A blank formatted value keeps the raw value.
			if (StringUtils.isBlank(fmtval)) {
				return checkAndToGetDesensitizeValue(f, value, row, listEntityType.getMainOrg());
			}
			if (columnDesc instanceof TimeColumnDesc) {
				if (fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
					Object timeText = ((Object[]) fmtval)[DateTimeValueIndex];
					if(timeText instanceof String && StringUtils.isNotEmpty(timeText.toString())) {
						value = timeText.toString();
					}else {
						// Without time text, the second element is read as seconds and formatted
						// by formatTimeStr.
						value =formatTimeStr((int) ((Object[]) fmtval)[1]);	
					}
				}
			} else {
				if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc || columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
					if (value == null) {
						if (fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
							value = ((Object[]) fmtval)[DecimalValueIndex];
						}
					}
				} else if (columnDesc instanceof DateTimeColumnDesc && (fmtval != null) && (fmtval.getClass().isArray())) {
					if (fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
						fmtval = ((Object[]) fmtval)[DateTimeValueIndex];
					}
					value = fmtval;
				}else if (columnDesc instanceof VoucherNoColumnDesc || columnDesc instanceof TextColumnDesc || columnDesc instanceof ApproverColumnDesc || value == null) {
					value = fmtval;
				}
			}
		}
		return checkAndToGetDesensitizeValue(f, value, row, listEntityType.getMainOrg());
	}
	
	/**
	 * A map value is first unwrapped to its "result". Basedata fields are desensitized by their
	 * column descriptor set to format type 2; others by the privacy service for the "EXPORT"
	 * scene. A null list field leaves the value unchanged.
	 */
	private static Object checkAndToGetDesensitizeValue(ListField listField, Object value, DynamicObject row, String mainOrg) {
		if (listField == null) {
			return value;
		}
		IDataEntityProperty fieldProp = listField.getSrcFieldProp();
		value = getRealValue(value);
		Object ret;
		if (fieldProp instanceof BasedataProp) {
			AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), mainOrg,
					isSpecialFormat(listField));
			columnDesc.setFormaType(2);
			ret = columnDesc.getDesensitizeValue(ResManager.getLanguage(), row, value);
		} else {
			ret = PrivacyCenterServiceHelper.getDesensitizeValue(fieldProp, ResManager.getLanguage(), "EXPORT", row,
					value);
		}
		return ret;
	}
	
	//取 value.result
	private static Object getRealValue(Object value) {
		if (!(value instanceof Map)) {
			return value;
		} else {
			Map<String, Object> valueMap = (Map<String, Object>) value;
			if (valueMap.containsKey("result")) {
				return valueMap.get("result");
			} else {
				return value;
			}
		}
	}
	
	/**
	 * Turns seconds into hh:mm:ss with hours taken modulo 24. 3725 gives "01:02:05" and 90000
	 * gives "01:00:00"; negative input gives "".
	 */
	private static String formatTimeStr(int time) {
		if (time < 0) {
			return "";
		}
		int second = time % 60;
		time /= 60;
		int minute = time % 60;
		time /= 60;
		int hour = time % 24;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
	
	/**
	 * Formats each child of a composite caption and collects the results in order, recursing into
	 * nested composites. A merge column joins its non-blank parts with single spaces into a
	 * one-element list; ["A01", "", "Steel"] becomes ["A01 Steel"].
	 */
	private List<Object> formatComplexColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping, DynamicObject row, int i, boolean stripTrailingZeros) {
		List<Object> values = new ArrayList<>();
		for (KeyValue k : (List<KeyValue>) ((KeyValue) kv.value).value) {
			//处理动态文本列
			Object dynamicText = getDynamicText(listEntityType, formatRowDatas, format, numFormat, zeroShow, k, fieldMapping, row, i, stripTrailingZeros);
			if(dynamicText != null) {
				values.add(dynamicText);
			}else if (k.extend != null && ((int) k.extend[ExtendColTypeIndex]) == 105 ) { // 获取扩展属性的值
				values.addAll(formatFlexExpandColumn(i,k,formatRowDatas));
			}else if (k.value instanceof KeyValue) {
				List<Object> subValues = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, k, fieldMapping, row, i, stripTrailingZeros);
				values.addAll(subValues);
			} else {
				convertValue(listEntityType, formatRowDatas, format, numFormat, k, row, fieldMapping, values, zeroShow, i, stripTrailingZeros);
			}
		}
		if(kv.extend != null && ListColumnType.MergeColumn.getValue() == (int)kv.extend[ExtendColTypeIndex]) {
			StringBuilder sb=new StringBuilder();
			for(Object v : values) {
				if(StringUtils.isNotBlank(v)) {
					if(sb.length() != 0) {
						sb.append(' ');
					}
					sb.append(v);
				}
			}
			return Collections.singletonList(sb.toString());
		}
		return values;
	}
	
	/**
	 * Non-null only when the key maps to a dynamic text field, in which case the template is
	 * filled; null tells the caller to try the other kinds.
	 */
	private static Object getDynamicText(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue keyValue, Map<String, ListField> fieldMapping, DynamicObject row, int i, boolean stripTrailingZeros) {
		if(fieldMapping.containsKey(keyValue.key) && fieldMapping.get(keyValue.key) instanceof DynamicTextListField)
		{
			String formatExp = ((DynamicTextListField)fieldMapping.get(keyValue.key)).getFormatExpression();
			return formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, keyValue, fieldMapping, row, i, formatExp, stripTrailingZeros);
		}
		return null;
	}
	
	/**
	 * Adds one value for a plain child. A non-null raw value is used. Otherwise the formatted
	 * value is read; for numbers the numeric element is taken and a zero becomes null unless the
	 * column shows zeros, and for dates the text element is taken. A child without a list field
	 * adds nothing.
	 */
	private static void convertValue(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, KeyValue k, DynamicObject row, Map<String, ListField> fieldMapping, List<Object> values, Set<String> zeroShow, int i, boolean stripTrailingZeros) {
		ListField listField = fieldMapping.get(k.key);
		if (listField == null) {
			return;
		}
		AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(listField));
		columnDesc.setUserFormat(format);
		Object value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(k.key), stripTrailingZeros);
		if (value != null) {
			value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
			values.add(value);
			return;
		}
		value = formatRowDatas.get(i).get(k.key).getFieldValue();
		if (StringUtils.isBlank(value)) {
			value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
			values.add(value);
			return;
		}
		if (columnDesc instanceof BaseDataColumnDesc) {
			columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
		}
		if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc || columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
			if ((value.getClass().isArray()) && (((Object[]) value).length >= 2)) {
				value = ((Object[]) value)[DecimalValueIndex];
			}
			if (StringUtils.isNotBlank(value) && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 && !zeroShow.contains(k.key)) {
				value = null;
			}
		} else {
			if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray() && ((Object[]) value).length >= 2) {
				value = ((Object[]) value)[DateTimeValueIndex];
			}
		}
		value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
		values.add(value);
	}
	
	/**
	 * Fills the template by replacing each "{key}" with its field's value. "{billno}-{qty}" with
	 * SO1 and 5 gives "SO1-5". A null template yields "", and a field with no value is replaced by
	 * "".
	 */
	private static Object formatDynamicTextListColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format,
                                                      NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping,
                                                      DynamicObject row, int i, String formatExp, boolean stripTrailingZeros) {
		Object value = null;
		String v = formatExp == null ? "" : formatExp;
		for (KeyValue kValue : (List<KeyValue>) ((KeyValue) kv.value).value) {
			String key = kValue.key;
			ListField listField = fieldMapping.get(key);
			AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(listField));
			columnDesc.setUserFormat(format);
			value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(key), stripTrailingZeros);
			if (value != null) {
				value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
				v = v.replace(String.format("{%s}", key), value.toString());
				continue;
			}
			value = formatRowDatas.get(i).get(key).getFieldValue();
			if (StringUtils.isNotBlank(value)) {
				if (columnDesc instanceof BaseDataColumnDesc) {
					columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
				}
				if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc || columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
					if ((value.getClass().isArray()) && (((Object[]) value).length >= 2)) {
						value = ((Object[]) value)[DecimalValueIndex];
					}
					if (value != null && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 && !zeroShow.contains(key)) {
						value = null;
					}
				} else {
					if (columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray() && ((Object[]) value).length >= 2) {
						value = ((Object[]) value)[DateTimeValueIndex];
					}
				}
			}
			value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
			v = v.replace(String.format("{%s}", key), value != null ? value.toString() : "");
		}
		return v;
				
	}

	/**
	 * Reads the column's raw value and makes it export-ready by descriptor type; a blank raw value
	 * is returned unchanged. Flex values join their aliases with "; ", combos map to item names,
	 * number columns handle zero and precision, icons and pictures become "", and booleans become
	 * marks or titles. Basedata follows nested references down to the innermost descriptor.
	 */
	private static Object formatExportValue(DynamicObject dr, AbstractColumnDesc col,
			final NumberFormatProvider numberFormatProvider, final boolean zeroShow, final boolean stripTrailingZeros) {
		Object value = col.getValue(dr);
		if (StringUtils.isNotBlank(value)) {
			if (col instanceof FlexColumnDesc) {
				FlexColumnDesc flexColumnDesc = (FlexColumnDesc) col;
				List<Map<String, Object>> flexValues = FlexValueFormatUtils
						.getListDisplayValue(dr, (FlexProp) flexColumnDesc.getFieldProp(), flexColumnDesc.getBasePropKey());
				List<String> displayValues = new ArrayList<>();
				for (Map<String, Object> item : flexValues) {
					String alias = (String) item.get("alias");
					if (StringUtils.isNotBlank(alias)) {
						displayValues.add(alias);
					}
				}
				value = String.join("; ", displayValues);
			} else if (col instanceof ComboColumnDesc) {
				value = formatComboItems((ComboColumnDesc) col, value, col);
			} else if (col instanceof TimeColumnDesc) {
				if (((Object[]) value).length >= 2) {
					value = ((Object[]) value)[DateTimeValueIndex];
				}
			} else if (col instanceof DecimalColumnDesc 
					|| col instanceof AmountColumnDesc 
					|| col instanceof BigIntColumnDesc 
					|| col instanceof IntegerColumnDesc) {
				if (value instanceof Object[] && ((Object[]) value).length >= 2) {
					value = ((Object[]) value)[DecimalValueIndex];
				}
				if (StringUtils.isNotBlank(value)) {
					// Zero becomes "" unless the column shows zeros.
					BigDecimal bigDecimal = new BigDecimal(value.toString());
					if (!zeroShow && BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
						value = "";
					} else {
						if (numberFormatProvider != null) {
							NumberPrecision numberPrecision = numberFormatProvider
									.getFormatPrecision(((ColumnDesc) col).getFieldProp().getName(), dr);
							if (numberPrecision != null) {
								boolean groupingUsed = numberPrecision.isGroupingUsed();
								// Grouping is switched off while the digits are measured and
								// restored before the precision object is returned as the value.
								numberPrecision.setGroupingUsed(false);
								String numberString = numberPrecision.toString();
								if (!isDecimalTooBig(numberString)) {
									int currLen = numberString.length();
									// Drops trailing zeros and lowers the precision by the number
									// of characters removed: "12.5000" to "12.5" takes precision 4
									// down to 1.
									if (stripTrailingZeros) {
										numberPrecision.setResult(new BigDecimal(numberString));
										numberPrecision.setStripTrailingZeros(stripTrailingZeros);
										int diffPrecision = currLen - numberPrecision.toString().length();
										numberPrecision
												.setPrecision(numberPrecision.getPrecision() - diffPrecision);
									}
									numberPrecision.setGroupingUsed(groupingUsed);
									// When the precision is 23, the raw value is kept instead of
									// the precision object.
									if (numberPrecision.getPrecision() != 23) {
										value = numberPrecision;
									}
								} else {
									if (numberPrecision.getResult().compareTo(new BigDecimal(value.toString())) == 0) {
										numberPrecision.setStripTrailingZeros(stripTrailingZeros);
										value = numberString;
									} else {
										if (isDecimalTooBig(value.toString())) {
											value = value.toString();
										}
									}
								}
								
							}
						} else if (stripTrailingZeros) {
							// Without a precision provider, the value is just stripped, so 12.500
							// becomes 12.5.
							value = new BigDecimal(bigDecimal.stripTrailingZeros().toPlainString());
						}
					}
				}
			} else if (col instanceof DateTimeColumnDesc) {
				if (value.getClass().isArray()) {
					if (((Object[]) value).length >= 2) {
						value = ((Object[]) value)[DateTimeValueIndex];
					}
				}
			} else if (col instanceof IconColumnDesc 
					|| col instanceof ColumnDesc && ((ColumnDesc) col).getSrcFieldProp() instanceof PictureProp) {
				value = "";
			}else if(col instanceof BooleanColumnDesc){
				value = formatBooleanColumn((BooleanColumnDesc)col, value);
			}else if(col instanceof BaseDataColumnDesc) {
				// Finds the innermost column descriptor, and the object holding the value, along a
				// chain of basedata references.
				Map<String,Object> lastDynamicObjectAndColumnDesc = getLastDynamicObject(col,dr,new HashMap<>());
				
				AbstractColumnDesc columnDesc =(AbstractColumnDesc) lastDynamicObjectAndColumnDesc.get("columnDesc") ;
				col = (AbstractColumnDesc)lastDynamicObjectAndColumnDesc.get("col");
				dr = (DynamicObject) lastDynamicObjectAndColumnDesc.get("dr");
				if(columnDesc instanceof ComboColumnDesc) {
					value = formatComboItems((ComboColumnDesc)columnDesc, value, col);
				}
				
				if(columnDesc instanceof BooleanColumnDesc) {
					value = formatBooleanColumn((BooleanColumnDesc) columnDesc, value);
				}else if(columnDesc instanceof ColumnDesc && ((ColumnDesc)columnDesc).getSrcFieldProp() instanceof PictureProp) {
					value = "";
				}else if(columnDesc instanceof DateTimeColumnDesc) {
					
					if (value.getClass().isArray()) {
						if (((Object[]) value).length >= 2) {
							value = ((Object[]) value)[DateTimeValueIndex];
						}
					}
					
				}else if(columnDesc instanceof NumberColumnDesc) {
					
					// Number fields of basedata are read from the referenced object or objects,
					// not taken from the raw value.
					if(col instanceof MulBaseDataColumnDesc) {
						
						DynamicObjectCollection basedataObjCol = (DynamicObjectCollection)((MulBaseDataColumnDesc)col).getFieldProp().getValue(dr);
						
						value = formatMulBasedataNumberColumn((NumberColumnDesc)columnDesc, basedataObjCol, zeroShow);
						
					}else {
						
						DynamicObject basedataObj = (DynamicObject)((BaseDataColumnDesc)col).getFieldProp().getValue(dr);
						
						value = formatBasedataNumberColumn((NumberColumnDesc)columnDesc,basedataObj,zeroShow);
						
					}
					
					
				}
			}
		}
		return value;
	}
	
	
	/**
	 * Walks down while the inner descriptor is also basedata and the current value is an object,
	 * storing the deepest "dr", "col" and "columnDesc" in the same map.
	 */
	private static Map<String,Object> getLastDynamicObject(AbstractColumnDesc col, DynamicObject dr,Map<String,Object> map){
		AbstractColumnDesc columnDesc = ((BaseDataColumnDesc)col).getColumnDesc();
		map.put("dr", dr);
		map.put("col", col);
		map.put("columnDesc", columnDesc);
		Object basedataValue = dr.get(((BaseDataColumnDesc)col).getFieldProp());
		if(columnDesc instanceof BaseDataColumnDesc && basedataValue instanceof DynamicObject) {
			dr = (DynamicObject) dr.get(((BaseDataColumnDesc)col).getFieldProp());
			col = columnDesc;
			columnDesc = ((BaseDataColumnDesc)columnDesc).getColumnDesc();
			map.put("dr", dr);
			map.put("col", col);
			map.put("columnDesc", columnDesc);
			getLastDynamicObject(col,dr,map);
		}
		return map;
	}
	
	/**
	 * Style 0 shows a check mark for true and "" for false; other styles show the column's titles,
	 * with localized yes/no labels when a title is missing. Non-Boolean values pass through.
	 */
	private static Object formatBooleanColumn(BooleanColumnDesc columnDesc, Object value) {
		if(value instanceof Boolean) {
			if (columnDesc.getCheckBoxItemShowStyle() == 0) {
				return Boolean.TRUE.equals(value) ? "√" : "";
			} else {
				Object otitle = columnDesc.getOTitle();
				if (otitle == null) {
					otitle = ResManager.loadKDString("是", "ExportBooleanProp_0", "bos-export", new Object[0]);
				}
				Object xtitle = columnDesc.getXTitle();
				if (xtitle == null) {
					xtitle = ResManager.loadKDString("否", "ExportBooleanProp_1", "bos-export", new Object[0]);
				}
				return Boolean.TRUE.equals(value) ? otitle : xtitle;
			}
		}
		return value;
	}
	
	
	/**
	 * Formats the number field of each referenced object (read from "fbasedataid") and joins the
	 * results with ";", with no trailing separator; map results are unwrapped to "result".
	 */
	private static Object formatMulBasedataNumberColumn(NumberColumnDesc numberCol ,DynamicObjectCollection basedataObjCol,boolean zeroShow) {
		StringBuilder valueBuilder = new StringBuilder();
		for (int i = 0; i < basedataObjCol.size(); i++) {
			DynamicObject dynamicObject = (DynamicObject) basedataObjCol.get(i).get("fbasedataid");
			Object result = formatBasedataNumberColumn(numberCol, dynamicObject,zeroShow);
			if(result instanceof Map) {
				result =((Map)result).get("result");
			}
			valueBuilder.append(result).append(";");
		}
		if(valueBuilder.length() >0) {
			valueBuilder = valueBuilder.deleteCharAt(valueBuilder.lastIndexOf(";"));
		}
		return valueBuilder.toString();
	}
	
	
	/**
	 * Blank or missing values, and zero unless shown, give "". Other values are formatted by the
	 * column, keeping the numeric element of a two-element result.
	 */
	private static Object formatBasedataNumberColumn(NumberColumnDesc numberCol,DynamicObject dr,boolean zeroShow) {

		IDataEntityProperty prop = numberCol.getFieldProp();
		Object value = null;
		if (prop != null && dr != null) {
			value = prop.getValueFast(dr);
		}
		if (StringUtils.isBlank(value)) {
			value = "";
		}else {
			if (!zeroShow && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0) {
				value = "";
			}else {
				value =numberCol.formatCell(dr, value, true);
				if (value instanceof Object[] && ((Object[]) value).length >= 2) {
					value = ((Object[]) value)[DecimalValueIndex];
				}
			}
		}
		return value;
	}
	
	
	/**
	 * Maps stored combo values to item names. A single combo matches by equality; a multi combo
	 * matches every item whose value the stored string contains. Names are joined with "；", and no
	 * match returns the value unchanged. Inside multi-basedata columns each ";"-separated part is
	 * mapped on its own.
	 */
	private static Object formatComboItems(ComboColumnDesc innerCol, Object value, AbstractColumnDesc outerCol) {
		List<String> desc = new ArrayList<>();
		boolean isMulCombo = innerCol.getComboProp() instanceof MulComboProp;
		boolean isMulBaseDataCol = outerCol instanceof MulBaseDataColumnDesc;
		List<ValueMapItem> comboItems = innerCol.getComboProp().getComboItems();
		if (isMulBaseDataCol) {
			return formatComboItems(value, comboItems);
		}
		for (ValueMapItem item : comboItems) {
			if (isMulCombo ? ((String) value).contains(item.getValue()) : item.getValue().equals(value)) {
				desc.add(item.getName().toString());
			}
		}
		return !desc.isEmpty() ? String.join("；", desc) : value;
	}

	/**
	 * Splits the cell on ";", maps each part to the names of the items it contains, or keeps the
	 * part when none match, and rejoins with ";".
	 */
	private static Object formatComboItems(Object value, List<ValueMapItem> comboItems) {
		StringBuilder sb = new StringBuilder();
		String cellStr = String.valueOf(value);
		String[] split = cellStr.split(";");
		List<String > baseDataValueList = Arrays.asList(split);
		for (String baseDataValue : baseDataValueList) {
			List<String> desc = new ArrayList<>();
			for (ValueMapItem item : comboItems) {
				if (baseDataValue.contains(item.getValue())) {
					desc.add(item.getName().toString());
				}
			}
			sb.append(CollectionUtils.isNotEmpty(desc) ? String.join("；", desc) : baseDataValue).append(";");
		}
		if (sb.length() != 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Keyed by list field key; a later field with the same key replaces the earlier one.
	 */
	private static Map<String, ListField> buildFieldMapping(List<ListField> listFields) {
		Map<String, ListField> mapping = new HashMap<>(16);
		for (ListField f : listFields) {
			mapping.put(f.getKey(), f);
		}
		return mapping;
	}
	
	/**
	 * Decimal, icon, picture and flex fields ask getColumnDesc for their special descriptor.
	 */
	private static boolean isSpecialFormat(ListField listField){
		final IDataEntityProperty srcProp = listField.getSrcFieldProp();
		return srcProp instanceof DecimalProp || srcProp instanceof IconProp || srcProp instanceof PictureProp
			|| srcProp instanceof FlexProp;
	}
	
	/**
	 * True when the number has more than 15 significant digits after dropping trailing fractional
	 * zeros and a leading minus. "1234567890.12340" ends with j at 14 and gives false;
	 * "123456789012345.6" gives 16 and true.
	 */
	public static boolean isDecimalTooBig(String decimalStr) {
		int i = decimalStr.lastIndexOf('.');
		int j = decimalStr.length();
		if (i >= 0) {
			j--;
			while ((j > i) && (decimalStr.charAt(j) == '0')) {
				j--;
			}
		}
		if (decimalStr.startsWith("-")) {
			j--;
		}
		return j > 15;
	}

	/**
	 * Asks the permission service for the user's rules on this form within the app; a blank app id
	 * or an empty rule list gives null.
	 */
	private FieldControlRules getFieldControlRules(String appId, String formId) {
		final long userId = Long.parseLong(RequestContext.get().getUserId());
		if (StringUtils.isBlank(appId)) {
			return null;
		}
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId,appId,formId);
		if (fieldControlRules != null && fieldControlRules.getFieldControlRuleDtos() != null
						&& !fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
			return fieldControlRules;
		}
		return null;
	}

	/**
	 * Merges every rule that applies to the org. With org 0 all rules are merged; otherwise a rule
	 * applies when its main org matches, or when it includes sub-orgs and lists this org. With no
	 * rules at all the result is null, which isCanExport treats as full access.
	 */
	private FieldControlRule getFieldControlRule(long orgId) {
		FieldControlRules fieldControlRules = context.getFieldControlRules();
		if (fieldControlRules == null) {
			return null;
		}
		FieldControlRule fieldControlRule = new FieldControlRule();
		fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotReadFields(new HashSet<>());
		fieldControlRule.setCanNotWriteFields(new HashSet<>());
		if (orgId != 0) {
			for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
				if(!Objects.equals(ruleDto.getMainOrgId(), orgId) &&
							!(ruleDto.getIncludeSubOrg() && ruleDto.getSubOrgId().contains(orgId) )){
					continue;
				}
				FieldControlRule rule = ruleDto.getFieldControlRule();
				if(rule == null){
					continue;
				}
				fieldControlRule.getCanNotReadRuleFields().addAll(rule.getCanNotReadRuleFields());
				fieldControlRule.getCanNotWriteRuleFields().addAll(rule.getCanNotWriteRuleFields());
				fieldControlRule.getCanNotReadFields().addAll(rule.getCanNotReadFields());
				fieldControlRule.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
			}
		} else {
			for(FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
				FieldControlRule rule = ruleDto.getFieldControlRule();
				if (rule == null){
					continue;
				}
				fieldControlRule.getCanNotReadRuleFields().addAll(rule.getCanNotReadRuleFields());
				fieldControlRule.getCanNotWriteRuleFields().addAll(rule.getCanNotWriteRuleFields());
				fieldControlRule.getCanNotReadFields().addAll(rule.getCanNotReadFields());
				fieldControlRule.getCanNotWriteFields().addAll(rule.getCanNotWriteFields());
			}
		}

		return fieldControlRule;
	}

	/**
	 * Only the unreadable field set is checked; unwritable fields do not affect export.
	 */
	private boolean isCanExport(FieldControlRule fieldControlRule, String fieldKey) {
		if (fieldControlRule == null) {
			return true;
		}
		return !fieldControlRule.getCanNotReadFields().contains(fieldKey);
	}

	/**
	 * False when no sensitivity arguments were set up by buildContext.
	 */
	private boolean isSensitive(String field){
		SensitiveArgs sensitiveArgs = context.getSensitiveArgs();
		if (sensitiveArgs == null) {
			return false;
		}
		return sensitiveArgs.contain(field);
	}

	/**
	 * A non-sensitive field goes through the privacy service. A sensitive one uses its rule's
	 * regex replacement when the whole text matches, or else the plugin's desensitive function.
	 * Null stays null.
	 */
	private Object deSensitive(String field, ListField listField, DynamicObject row, Object value){
		if (value == null) {
			return value;
		}
		if (!isSensitive(field)) {
			return checkAndToGetDesensitizeValue(listField, value, row, getMainType().getMainOrg());
		}
		SensitiveArgs sensitiveArgs = context.getSensitiveArgs();
		SensitiveArgs.SensitiveRule rule = sensitiveArgs.getRule(field);
		String exportVal = value.toString();
		if (rule != null && Pattern.matches(rule.regex, exportVal)){
			exportVal = exportVal.replaceAll(rule.regex, rule.replacement);
		} else {
			exportVal = sensitiveArgs.getDesensitiveFun().handle(field,exportVal);
		}
		return exportVal;
	}

	/**
	 * Resolved once per task from the entity's export setting.
	 */
	private boolean isFillParent() {
		if(isFillParent == null) {
			isFillParent= isFillParentFromDB();
		}
		return isFillParent;
	}

	/***
	 * 根据配置表判断是否进行自动填充动作，无配置则默认进行填充。
	 * @return
	 */
	private boolean isFillParentFromDB() {
		// With no entitynumber parameter, auto-fill is on. Otherwise the service's setting
		// decides, with auto-fill on when none is stored.
		Object entityNumber = this.getParams().get("entitynumber");
		//不存在实体编码时默认填充
		if(entityNumber == null) {
			isFillParent = true;
			return true;
		}
		Optional<Boolean> autoFullSuperInfoAtList = exportService.getSettingOfAutoFullSuperInfoAtList(entityNumber.toString());
		return autoFullSuperInfoAtList.orElse(true);
	}

	/**
	 * The directory comes from the context, so this is valid only after buildContext has run.
	 */
	@Override
	protected File getSaveDir() {
		return context.getSaveDir();
	}
}
