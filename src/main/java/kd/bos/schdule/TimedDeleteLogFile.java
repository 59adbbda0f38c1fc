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

public class TimedDeleteLogFile extends AbstractTask{
	/**
	 * 删除三个月前当天及之前创建的导入和导出文件
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// Same switch as the one-off cleanup; when it is off the task returns without querying.
		if (!PermissionParam.isClearImpExpFiles()){
			return;
		}
		LocalDate localDate = LocalDate.now();
		// Example: run on 15 May takes everything created before 16 Feb, so a day that a shorter
		// month or a missed run skips is cleared by the next run.
		LocalDate needDelFileDate = localDate.plusMonths(-3);
		LocalDate afterNeedDelFileDate = needDelFileDate.plusDays(1);
		
		// No isdeleted filter and no row limit here, so already deleted logs are passed to
		// deleteFile again, which skips them.
		QFilter[] filter=new QFilter[] {new QFilter("createtime","<",afterNeedDelFileDate)};
		DynamicObject[] exportLogDataS = BusinessDataServiceHelper.load("bos_exportlog", "id,billno,downloadurl,isdeleted", filter);
		DeleteImpExtFileUtil.deleteFile(exportLogDataS, false);
		
		DynamicObject[] importLogDataS = BusinessDataServiceHelper.load("bos_importlog", "id,billno,data,isdeleted", filter);
		DeleteImpExtFileUtil.deleteFile(importLogDataS, true);
	}
}
