package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 导入插件
 */
public interface IImportPlugin extends IImportDataPlugin {

    /**
     * @param params 初始化参数，含扩展数据ExtendData
     */
    void init(Map<String, Object> params);

    /**
     * @param formId 表单编码
     * @return 导入所用的主实体
     */
    MainEntityType getImportMainEntityType(String formId);
}
