package kd.bos.imp;

import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.orm.query.QFilter;

/**
 * 导入插件工具
 */
public class ImportPluginUtils {

    /**
     * 取模板查询的自定义过滤条件：参数中已追加的条件，没有时为null
     *
     * @param args 模板查询参数
     * @param entityNumber 业务对象编码
     */
    public static QFilter fireGetTemplateCustomFilter(TemplateFilterArgs args, String entityNumber) {
        // Returns only what a plugin has already set on args; entityNumber is not read here.
        return args.getCustomFilter();
    }
}
