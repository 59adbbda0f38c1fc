/*
 * Deletes the stored import and export files whose logs were created on or before a fixed cutoff
 * day, and only when PermissionParam.isClearImpExpFiles() is on. Export logs and import logs are
 * each loaded oldest first, at most 10000 per run, and handed to DeleteImpExtFileUtil.deleteFile,
 * whose boolean argument says which kind of log it gets.
 */
package kd.bos.schdule;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.util.DeleteImpExtFileUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;

public class ClearHisImpExpFilesTask extends AbstractTask {
	/**
	 * 清除截止日期（含）之前尚未删除的导入导出文件
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if (!PermissionParam.isClearImpExpFiles()){
			return;
		}
        // 截止日期
		LocalDate needDelFileDate = LocalDate.of(2023,6,12);

		//导出
		QFilter[] exportFilter = new QFilter[]{new QFilter("createtime","<=",needDelFileDate).and("isdeleted","!=","1")};
		// Sorted by createtime with a row limit, so a run handles only the 10000 oldest matching
		// export logs.
		DynamicObject[] exportLogDataS = BusinessDataServiceHelper.load("bos_exportlog", "id,billno,downloadurl,isdeleted", exportFilter,"createtime",10000);
		DeleteImpExtFileUtil.deleteFile(exportLogDataS, false);

		//导入
		String[] isDeleteStatus = new String[]{"1","2"};
		// Import logs skip isdeleted values "1" and "2", while export logs skip only "1".
		QFilter[] importFilter = new QFilter[]{new QFilter("createtime","<=",needDelFileDate).and("isdeleted","not in",isDeleteStatus)};
		DynamicObject[] importLogDataS = BusinessDataServiceHelper.load("bos_importlog", "id,billno,data,isdeleted", importFilter,"createtime",10000);
		DeleteImpExtFileUtil.deleteFile(importLogDataS, true);
	}
}
