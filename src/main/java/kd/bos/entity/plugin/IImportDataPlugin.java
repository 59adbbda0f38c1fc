package kd.bos.entity.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * 导入数据插件：提供导出模板所用的主实体
 */
public interface IImportDataPlugin {

    /**
     * @param formId 表单编码
     * @param templateData 导入模板数据，无模板时为null
     * @return 导出所用的主实体，返回null时按表单实体处理
     */
    MainEntityType getExportMainEntityType(String formId, DynamicObject templateData);
}
