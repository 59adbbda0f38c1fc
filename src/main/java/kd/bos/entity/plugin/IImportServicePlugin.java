package kd.bos.entity.plugin;

/**
 * 导入服务插件：按导入主实体生成模板，实现类同时实现IImportPlugin
 */
public interface IImportServicePlugin extends IImportDataPlugin {
}
