/*
 * Builds the JSON that describes an import or export spreadsheet template for one form. build
 * first resolves the entity metadata, either from an optional import plugin or from the metadata
 * cache. It then loads an optional template record and groups that record's field rows by entity.
 * parse walks each entity's properties recursively and builds an ExportWriterFormat tree,
 * threading a running column counter through the recursion; each field gets a property map, and
 * basedata, multi-language, large-text, geo-point and flex fields are expanded into several
 * sub-columns. Afterwards build adds attachment-panel columns, copies the template-level flags
 * down the tree, reorders entries by template sequence and lets enabled template plugins fill
 * basedata drop-down values before fastjson serializes the list. The localized labels held in
 * instance fields are shared by the helper methods.
 */
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.IImportServicePlugin;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.RichTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ImpExpAttachmentUtil;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Apart from the localized labels fixed at construction, every build call works on local maps and
 * lists, so one call leaves no state behind for the next.
 */
public class ExportWriterBuilder {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_EXPORT = "bos-export";

    /**
     * Used both as the template column key for the business object's code and as the generic
     * "number" property name that prepareBasedataProps and setItemClassProps map to real
     * properties.
     */
    private static final String NUMBER = "number";

    /**
     * 导入模板中业务对象字段的标识
     */
    public static final String BIZOBJECT = "bizobject";

    /**
     * 日志信息输出对像
     */
    private static Log log = LogFactory.getLog(ExportWriterBuilder.class);

    // 输入类型
    private static final String INPUT_TYPE_KEY = "InputType";
    // 日期格式字段
    private static final String INPUT_FORMAT = "InputFormat";
    // 引入字段
    private static final String INPUT_PROPKEY = "ImportProp";
    // 引入字段名称
    private static final String INPUT_PROPNAME = "ImportPropName";
    // 输入选项值
    private static final String INPUT_VALUES = "InputValues";
    // 输入描述
    private static final String INPUT_DESC_KEY = "InputDesc";
    // 字段取值
    private static final String INPUT_DATA_KEY = "DataKey";
    // 保留小数位数
    private static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";
    // 列宽
    private static final String COLWIDTH_KEY = "ColWidth";

    /**
     * Bill parameter key read by getFlexPropGroups; its value decides how many column triples a
     * flex field expands into.
     */
    private static final String FLEX_PROP_GROUPS = "flexpropgroups";

    // 字段说明
    private static final String ENTITY_TEMPLATE_DESC_KEY = "EntityDescription";

    /**
     * The three labels are loaded once when the instance is constructed and reused by codeToName,
     * getDisplayName, prepareItemClassProps and the default field name map.
     */
    private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_2", BOS_EXPORT, new Object[0]);
    private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", BOS_EXPORT, new Object[0]);
    private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_0", BOS_EXPORT, new Object[0]);

    /**
     * Java runs field initializers in textual order, so this map must stay below kdName, kdCode
     * and kdId; moved above them, it would be filled with null labels.
     */
    private Map<String, String> defaultFieldNameMap = getDefaultFieldNameMap();

    /**
     * 生成导入模板并返回模板结构字符串
     */
    public String build(String formId, long templateId, String pluginClassName, String extenddata) {
        // 模板字段集合。key为实体或分录编码，value为其下字段的集合
        Map<String, Map<String, DynamicObject>> fieldSetMapping = new HashMap<>();
        // 模板字段序号。key为字段编码，value为字段序号。
        Map<String, Integer> fieldSeqMap = new HashMap<>();
        // 是否为导入模板
        boolean isForImport = templateId == 0;
        // 导入模板数据
        DynamicObject templateData = null;
        // A positive id loads a saved template. An id of 0 means an import template with no saved
        // record. A negative id leaves isForImport false and templateData null, which gives a
        // plain export layout.
        if (templateId > 0) {
            templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
        }
        // 实体元数据
        MainEntityType billEntity = null;
        // A named plugin may supply the entity type; a blank name falls through to the metadata
        // cache lookup further down.
        if (StringUtils.isNotBlank(pluginClassName)) {
            try {
                // The class is created by name; any failure here, or in the calls below, is caught
                // and rethrown as a KDBizException that names the plugin class.
                IImportDataPlugin p =
                    TypesContainer.createInstance(pluginClassName);
                // IImportPlugin instances receive the caller's extend data under the key
                // ExtendData before they are asked for an entity type, so init must run first.
                if (p instanceof IImportPlugin) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("ExtendData", extenddata);
                    ((IImportPlugin)p).init(params);
                }
                // Service plugins supply the import entity type by form id. Every other plugin
                // supplies the export entity type and also receives the loaded template record,
                // which is null when templateId is not positive.
                if (p instanceof IImportServicePlugin) {
                    billEntity = ((IImportPlugin)p).getImportMainEntityType(formId);
                } else {
                    billEntity = p.getExportMainEntityType(formId, templateData);
                }
            } catch (KDBizException e) {
                // A KDBizException from the plugin keeps its own message inside the wrapping error
                // text.
                log.error(e);
                throw new KDBizException(e, new ErrorCode("", String
                    .format(
                        ResManager.loadKDString("导入插件%1$s无法实例化：%2$s", "MetadataServiceImpl_5", BOS_EXPORT,
                            new Object[0]),
                        pluginClassName, e.getMessage())),
                    new Object[0]);
            } catch (Exception e) {
                // Any other exception is logged, and the user only sees a generic hint to check
                // the log.
                log.error(e);
                throw new KDBizException(e, new ErrorCode(
                    "", String.format(ResManager.loadKDString("导入插件%1$s无法实例化：%2$s", "MetadataServiceImpl_5", BOS_EXPORT, new Object[0]),
                        pluginClassName, ResManager.loadKDString("插件处理异常，请查看日志分析。", "ExportWriterBuilder_7", BOS_EXPORT, new Object[0]))), new Object[0]);
            }
        }
        // 模板分录数据
        DynamicObjectCollection templateEntry = null;
        // 模板绑定插件，目前用于基础资料相关处理
        List<Plugin> plugins = new ArrayList<>();
        // 模板生成
        if (templateData != null) {
            // Only a template type of EXPT (in any case) counts as an export template; any other
            // value, including null, makes the template an import template.
            isForImport = !"EXPT".equalsIgnoreCase(templateData.getString("templatetype"));// 非导出模板均视为导入模板
            // 分录实体分录行
            templateEntry = templateData.getDynamicObjectCollection("treeentryentity");
            // 导入模板插件分录行
            String importTemplatePlugins = templateData.getString("plugin");
            // The plugin column holds a JSON array of Plugin objects; when parsing gives null, the
            // empty list stays in place.
            List<Plugin> pluginsTmp = JSONObject.parseArray(importTemplatePlugins, Plugin.class);
            if (pluginsTmp != null) {
                plugins = pluginsTmp;
            }
            // 临时变量，方便分析下级字段数据。分录字段集合
            Map<String, DynamicObject> fieldSet = null;
            // The rows are read in order. A row whose pid is null or 0 opens a new entity group,
            // and later child rows flagged isimport join the most recent group. For example, rows
            // billhead (pid 0), customer (pid 1, imported) and amount (pid 1, not imported) give
            // billhead -> {customer}.
            for (DynamicObject row : templateEntry) {
                String entityNumber;
                if (StringUtils.isNotBlank(entityNumber = row.getString("entitynumber"))) {
                    if (row.get("pid") == null || row.getLong("pid") == 0L) {
                        fieldSetMapping.put(entityNumber, fieldSet = new LinkedHashMap<>());
                    } else if (fieldSet != null
                        && Boolean.TRUE.compareTo(row.getBoolean("isimport")) == 0) {
                        fieldSet.put(entityNumber, row);
                    }
                }
                // The sequence is recorded for every row, including unimported rows and top-level
                // entity rows, so sortEntryFormat can also look up entry names.
                fieldSeqMap.put(entityNumber, (Integer)row.get("seq"));
            }
        }
        // Without a plugin-supplied type the form is read from the metadata cache, and the cast
        // requires that type to be a BillEntityType.
        if (null == billEntity) {
            billEntity = (BillEntityType)EntityMetadataCache.getDataEntityType(formId);
        }
        List<MainEntityType> entityTypes = new ArrayList<>();
        // 关联字段映射
        Map<String, Map<String, IDataEntityProperty>> acrossProps = null;
        boolean isQueryEntity = false;
        // A query entity is expanded into its main entity plus every joined entity, and each one
        // becomes its own sheet format.
        if (billEntity instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType)billEntity;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            // key为实体名称
            Map<String, MainEntityType> mainEntityMap =
                entityTypes.stream().collect(Collectors.toMap(DynamicObjectType::getName, entityType -> entityType));
            // The cross-entity field mapping is built only here; for a normal bill acrossProps
            // stays null.
            acrossProps = getAcrossPropMapping(templateEntry, mainEntityMap);
            isQueryEntity = true;
            // 模板中存在字段集合时，仅保留有模板字段的实体
            entityTypes = entityTypes.stream()
                .filter(type -> fieldSetMapping.isEmpty()
                    || fieldSetMapping.getOrDefault(type.getName(), new HashMap<>(0)).size() > 0)
                .collect(Collectors.toList());
        } else {
            // A normal bill yields exactly one top-level format.
            entityTypes.add(billEntity);
        }
        // 可用语言列表
        List<EnabledLang> enableLangs = getEnabledLangs(formId);
        // 弹性域标准属性数量
        int flexGroups = getFlexPropGroups(formId);
        // Collects one format per entity in entityTypes order; this list is what gets serialized.
        List<ExportWriterFormat> formatlist = new ArrayList<>(10);
        // Each entity starts at column 0. parse fills the writer and returns the next free column,
        // and that column is where the attachment panel formats start.
        for (MainEntityType mainEntityType : entityTypes) {
            // 导出文件格式
            ExportWriterFormat writer =
                new ExportWriterFormat(mainEntityType.getName(), mainEntityType.getDisplayName().toString(), 0);
            // 数据实体列数
            int col = parse(mainEntityType,
                fieldSetMapping.getOrDefault(mainEntityType.getName(), new HashMap<>(0)), writer, enableLangs,
                isForImport, flexGroups, acrossProps, isQueryEntity);
            // 在准备好实体列数据后，再设置导入/导出模板属性
            setImportTemplateProp(writer, templateData);
            // 单据体或子单据体模板数据，按照模板字段排序
            List<ExportWriterFormat> entryFormatList = writer.next;
            // Entry formats are reordered only when the template supplied sequence numbers;
            // without a template, entries keep metadata order.
            if (entryFormatList.size() > 0 && fieldSeqMap.size() > 0) {
                sortEntryFormat(entryFormatList, fieldSeqMap);
            }
            // 增加附件面板部分内容
            parseAttachmentPanel(templateId, templateData,
                ImpExpAttachmentUtil.getAttachmentPanelAps(mainEntityType.getName()), writer,
                mainEntityType.getName(), col);
            // 附件面板加入后，再次设置模板属性
            setImportTemplateProp(writer, templateData);
            // ready receives the template field keys for this entity, or an empty set when the
            // template has none for it.
            formatlist.add(writer.ready(fieldSetMapping.getOrDefault(mainEntityType.getName(), new HashMap<>(0)).keySet()));
        }
        // 模板插件处理（目前用于下拉框取基础资料值处理）
        Map<String, List<String>> baseDataDropDownValues = new HashMap<>();
        Map<String, String> baseDataImportType = new HashMap<>();
        // Plugins exist only when a template record was loaded, because the list is filled from
        // that record alone.
        for (Plugin plugin : plugins) {
            if (!plugin.isEnabled()) {
                continue;
            }
            // 插件处理类
            ImportTemplateListener importTemplatePlugin = null;
            try {
                // The plugin class must implement ImportTemplateListener; a failure to create or
                // cast it aborts the whole build.
                importTemplatePlugin = TypesContainer.createInstance(plugin.getClassName());
            } catch (Exception e) {
                log.error(e);
                // templateData is non-null at this point, and its business object reference and
                // number are used to name the template in the error text.
                String billNumber = ((DynamicObject)templateData.get(BIZOBJECT)).getString(NUMBER);
                String templateNumber = templateData.getString(NUMBER);
                throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString(
                    "%1$s的导入模板：%2$s，绑定的插件%3$s无法解析，操作失败。", "ExportWriterBuilder_3", BOS_EXPORT, new Object[0]),                    billNumber,
                    templateNumber, plugin.getClassName(), ResManager.loadKDString("插件处理异常，请查看日志分析。", "ExportWriterBuilder_7", BOS_EXPORT, new Object[0]))), new Object[0]);
            }
            // 设置基础资料引入类型信息
            for (ExportWriterFormat format : formatlist) {
                // The import type of each basedata column is recollected before each plugin runs,
                // so the event always carries the current map.
                setBaseDataImportType(format, baseDataImportType);
            }

            // 由插件提供基础资料下拉框值
            importTemplatePlugin.beforeSetBaseData(new BeforeDownloadImportTemplateEvent(entityTypes, baseDataDropDownValues,
                baseDataImportType));
            // 统一处理基础资料下拉框值
            for (ExportWriterFormat format : formatlist) {
                // After each plugin call the drop-down values are written back into every format,
                // so a later plugin's values replace earlier ones for the same key.
                setBaseDataImportValues(format, baseDataDropDownValues);
            }
        }
        // The whole list, including nested entry and attachment formats, is serialized with
        // fastjson.
        return JSON.toJSONString(formatlist);
    }

    /**
     * 解析附件面板对象，仅模板中勾选导入的附件面板会生成对应列
     */
    private void parseAttachmentPanel(long templateId, DynamicObject templateData,
        List<AttachmentPanelAp> attachmentPanelAps, ExportWriterFormat writer, String entityNumber, int col) {
        // An entity without attachment panels gets no extra formats.
        if (CollectionUtils.isEmpty(attachmentPanelAps)) {
            return;
        }
        // 模板中附件面板数据，key为附件ap中编码，value：导入模板中附件面板分录行。
        Map<String, DynamicObject> attPanelData = new HashMap<>();
        // Panel rows come only from a saved template; without one attPanelData stays empty and the
        // loop below adds nothing.
        if (templateData != null) {
            // 附件行集合
            DynamicObjectCollection attPanelTreeEntry =
                templateData.getDynamicObjectCollection("attpanel_treeentry");
            // 表单附件主键
            long pkId = 0;
            // The tree entry lists a top-level row per form, followed by its panel rows. pkId
            // remembers the key of the top-level row matching this entity, and only following rows
            // whose pid equals pkId and that are flagged for import are kept, keyed by panel key.
            for (DynamicObject dynamicObject : attPanelTreeEntry) {
                long pid = dynamicObject.getLong("pid");
                // 第一级为表单附件
                String attNumber = dynamicObject.getString("att_number");
                if (pid == 0L && StringUtils.equals(attNumber, entityNumber)) {
                    // The cast requires the row's primary key to be a Long.
                    pkId = (long)dynamicObject.getPkValue();
                } else if (pkId == pid && dynamicObject.getBoolean("att_isimport")) {
                    attPanelData.put(attNumber, dynamicObject);
                }
            }
        }
        // 只处理模板中存在记录的附件面板
        for (AttachmentPanelAp attachmentPanelAp : attachmentPanelAps) {
            // Panels are matched to template rows by the panel control key.
            String key = attachmentPanelAp.getKey();
            DynamicObject dynamicObject = attPanelData.get(key);
            // Panels the template does not list, or did not flag for import, get no column.
            if (dynamicObject == null) {
                continue;
            }
            LocaleString displayName = attachmentPanelAp.getName();
            // 附件ap导出信息直接使用标准数据集合
            ExportWriterFormat attPanelFormat = new ExportWriterFormat(key, displayName.getLocaleValue(), col);
            // The flag marks the format as an attachment panel rather than an entry, for whoever
            // consumes the JSON.
            attPanelFormat.setAttachPanel(true);
            // 附件面板，都设置为文本格式
            Map<String, Object> property = new HashMap<>(16);
            property.put("propName", key);
            property.put("DisplayName", displayName.getLocaleValue());
            // 默认附件名称为单文本
            property.put(INPUT_TYPE_KEY, "varchar");
            // 按模板中附件面板行的设置
            if (dynamicObject != null) {
                // Must-input, description and column width come from the template's panel row
                // rather than from metadata.
                property.put("MustInput", dynamicObject.getBoolean("att_isinput"));
                property.put(ENTITY_TEMPLATE_DESC_KEY, dynamicObject.getString("att_description"));// 模板中数据展示
                // 模板填写的列宽数值
                property.put(COLWIDTH_KEY, dynamicObject.getInt("att_colwidth"));
                property.put(INPUT_DESC_KEY, ResManager.loadKDString(
                    "同一单据的多文件，在同一个单元格内以换行进行分隔。", "ExportWriterBuilder_9", BOS_EXPORT, new Object[0]));
            }

            // The panel key is both the only field and the key of its property map, and the format
            // hangs under the entity writer like an entry.
            attPanelFormat.fields.add(key);
            attPanelFormat.properties.put(key, property);
            writer.next.add(attPanelFormat);
        }
    }

    /**
     * 按照子单据体导入模板的顺序，进行排序。
     * 
     * @param entryFormatList 子单据体导入模板数据
     * @param fieldSeqMap 字段与序号的映射关系
     */
    private void sortEntryFormat(List<ExportWriterFormat> entryFormatList, Map<String, Integer> fieldSeqMap) {
        // 排序只在当前子模板内进行
        entryFormatList.sort(Comparator.comparingInt(format -> fieldSeqMap.get(format.name)));
        // 排序后，需要递归各自内部的排序
        for (ExportWriterFormat curEntryFormat : entryFormatList) {
            // Each level is sorted within itself, so a child entry never moves to a different
            // parent.
            if (curEntryFormat.next.size() > 0) {
                sortEntryFormat(curEntryFormat.next, fieldSeqMap);
            }
        }
    }

    /**
     * 获取基础资料字段的引入类型
     */
    private void setBaseDataImportType(ExportWriterFormat format, Map<String, String> baseDataImportType) {
        // Guards the recursive call on nested formats.
        if (format == null) {
            return;
        }
        // Only columns whose InputType is exactly basedata count; flex and refbilldata columns are
        // left out.
        for (Map.Entry<String, Map<String, Object>> property : format.properties.entrySet()) {
            Object inputType = property.getValue().get("InputType");
            // The recorded value is the first ImportProp entry, keyed by field name. For example,
            // customer with ImportProp [number, name] records customer -> number.
            if (inputType != null && inputType.toString().equals("basedata")) {
                Object importProp = property.getValue().get(INPUT_PROPKEY);
                if (importProp instanceof List) {
                    if (!((List)importProp).isEmpty()) {
                        baseDataImportType.put(property.getKey(), ((List)importProp).get(0).toString());
                    }
                }
            }
        }
        // Recurses into entry and attachment formats; when names repeat across levels, the last
        // one visited wins in the shared map.
        for (ExportWriterFormat exportWriterFormat : format.next) {
            setBaseDataImportType(exportWriterFormat, baseDataImportType);
        }
    }

    /**
     * Mirrors setBaseDataImportType and writes the plugin results back onto the same set of
     * columns.
     */
    private void setBaseDataImportValues(ExportWriterFormat format, Map<String, List<String>> baseDataDropDownValues) {
        if (format == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> property : format.properties.entrySet()) {
            Object inputType = property.getValue().get("InputType");
            if (inputType != null && inputType.toString().equals("basedata")) {
                Object importProp = property.getValue().get(INPUT_PROPKEY);
                if (importProp instanceof List) {
                    if (!((List)importProp).isEmpty()) {
                        // A column with a non-empty ImportProp always gets InputValues, and that
                        // is an empty list when no plugin supplied values for its name.
                        property.getValue().put(INPUT_VALUES,
                            baseDataDropDownValues.getOrDefault(property.getKey(), new ArrayList<>()));
                    }
                }
            }
        }
        for (ExportWriterFormat exportWriterFormat : format.next) {
            setBaseDataImportValues(exportWriterFormat, baseDataDropDownValues);
        }
    }

    /**
     * 获取查询实体的关联字段映射。key为实体编码，value为该实体下来源于其它实体的字段
     *
     * @param templateEntry 导入模板分录行
     * @param mainEntityMap 实体编码与主实体的映射
     */
    private Map<String, Map<String, IDataEntityProperty>> getAcrossPropMapping(
        DynamicObjectCollection templateEntry, Map<String, MainEntityType> mainEntityMap) {
        // The result is null both when no template is present and when no cross-entity field was
        // found, and callers test only for null.
        Map<String, Map<String, IDataEntityProperty>> acrossProps = new HashMap<>();
        if (templateEntry == null) {
            return null;
        }
        // 临时变量，方便分析下级字段数据。分录字段集合
        Map<String, IDataEntityProperty> fieldSource = null;
        // Rows are grouped the same way as in build: a top-level row opens a group for its entity,
        // and imported child rows are added to the latest group.
        for (DynamicObject row : templateEntry) {
            String entityNumber = row.getString("entitynumber");
            if (StringUtils.isNotBlank(entityNumber)) {
                if (row.get("pid") == null || row.getLong("pid") == 0L) {
                    fieldSource = new LinkedHashMap<>();
                    acrossProps.put(entityNumber, fieldSource);
                } else if (fieldSource != null
                    && Boolean.TRUE.compareTo(row.getBoolean("isimport")) == 0) {
                    // Child rows without a source entity belong to the entity itself and are
                    // skipped.
                    String sourceEntity = row.getString("sourceentity");
                    if (StringUtils.isBlank(sourceEntity)) {
                        continue;
                    }
                    // 源实体只取出第一个实体编码
                    String curMainEntity = (StringUtils.split(sourceEntity, "."))[0];
                    // The property is taken from the source entity by the row's field name, and
                    // stored under the entity group that the template row belongs to.
                    if (mainEntityMap.containsKey(curMainEntity)) {
                        fieldSource.put(entityNumber, mainEntityMap.get(curMainEntity).findProperty(entityNumber));
                    }
                }
            }
        }
        // An empty map is turned into null so that parse and handleAcrossProperties can skip the
        // cross-entity handling.
        return acrossProps.isEmpty() ? null : acrossProps;
    }

    /**
     * 设置导入模板其它属性，按照层级关系递归设置
     */
    private void setImportTemplateProp(ExportWriterFormat writerFormat, DynamicObject templateData) {
        // Without a template record the formats keep their defaults; build calls this twice so
        // that attachment formats added later also receive the flags.
        if (templateData != null) {
            writerFormat.setDescription(templateData.getString("comment"));// 模板说明
            writerFormat.setEnableSetNull(templateData.getBoolean("enablesetnull"));// 空值清除
            writerFormat.setHideFieldRow(templateData.getBoolean("hidefieldrow"));// 隐藏字段标识行
            writerFormat.setExchangeNameAndMark(templateData.getBoolean("exchangenameandmark"));// 交换名称行与标识行
            writerFormat.setSplitSubEntries(templateData.getBoolean("splitsubentries"));// 拆分子分录为独立模板
            writerFormat.setForUpdateMultiLangFields(templateData.getBoolean("forupdatemultilangfields"));// 用于更新多语言字段
            // Every nested format gets the same template-wide flags as its parent.
            for (ExportWriterFormat nextWriterFormat : writerFormat.next) {
                setImportTemplateProp(nextWriterFormat, templateData);
            }
        }
    }

    /**
     * 获取表单界面参数：标准属性数量
     *
     * @param formId 单据编码
     * @return 标准属性数量
     */
    private int getFlexPropGroups(String formId) {
        // 16 is the default when the form has no bill parameter.
        int groups = 16;
        DynamicObject billParameter = ParameterReader.getBillParameter(formId);
        if (null != billParameter) {
            groups = billParameter.getInt(FLEX_PROP_GROUPS);
            // Values outside 1 to 50 fall back to 16. For example, 0 or 60 gives 16, while 8 stays
            // 8.
            if (groups < 1 || groups > 50) {
                return 16;// 如果设置值不在1-50范围内按默认16处理
            }
        }
        return groups;
    }

    /**
     * 获取已经启用的语言
     * 
     * @param formId 单据标识
     * @return 可用语言列表
     */
    private List<EnabledLang> getEnabledLangs(String formId) {
        // All languages enabled for multi-language data are the starting list, which is then
        // filtered by the form's export setting.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        IExportService exportService = ServiceFactory.getService(IExportService.class);
        Map<String, Boolean> settingOfMultilang = exportService.getSettingOfMultilang(formId);
        // Without a per-form setting, every enabled language gets a column.
        if (CollectionUtils.isEmpty(settingOfMultilang)) {
            return multiLangEnabledLang;
        }
        List<EnabledLang> result = new ArrayList<>(multiLangEnabledLang.size());
        // 默认语言始终保留，其余语言按设置过滤
        for (EnabledLang enabledLang : multiLangEnabledLang) {
            // The default language is always kept, whatever the setting says.
            if (enabledLang.getIsDefault()) {
                result.add(enabledLang);
                continue;
            }
            // Keys are matched in lower case, and a language missing from the setting is kept. For
            // example, the setting {en_us: false} drops en_US and keeps every other language.
            String key = enabledLang.getNumber().toLowerCase();
            if (settingOfMultilang.getOrDefault(key, Boolean.TRUE)) {
                result.add(enabledLang);
            }
        }
        return result;
    }

    /**
     * 从参数中获取是否要导出内码数据，默认不导出。
     *
     * @return 是否可导出内码数据
     */
    private boolean isSysParamExportId() {
        // Reads the cached public parameters; an empty or missing map means ids are not exported.
        Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        if (map.containsKey("importtrmplatehasid")) {
            // The parameter key is used exactly as spelled, and its value must be a Boolean for
            // the cast.
            return (boolean)map.get("importtrmplatehasid");
        }
        return false;
    }

    /**
     * 实体解析
     * 
     * @param entityType 实体类型
     * @param fieldSet 导入模板字段集合
     * @param writer 字段规则格式
     * @param enableLangs 可用多语言
     * @param isForImport 导入 / 导出
     * @param flexGroups 标准属性数量
     * @param acrossProps 关联字段映射
     * @param isQueryEntity 是否为查询实体
     * @return 解析后的列号
     */
    private int parse(DynamicObjectType entityType, Map<String, DynamicObject> fieldSet,
        ExportWriterFormat writer, List<EnabledLang> enableLangs, boolean isForImport, int flexGroups,
        Map<String, Map<String, IDataEntityProperty>> acrossProps, boolean isQueryEntity) {
        // The counter starts at the writer's own column: 0 for a top-level entity, and the parent
        // column plus 1 for an entry.
        int col = writer.col;
        String ID = "id";
        String PID = "pid";
        DataEntityPropertyCollection properties = entityType.getProperties();
        String entityTypeName = entityType.getName();
        // 导出情况下，不处理此问题。
        if (isQueryEntity && isForImport && acrossProps != null) {
            // 克隆属性集合后再处理关联字段
            properties = new DataEntityPropertyCollection(properties, entityType, false);
            handleAcrossProperties(properties, entityTypeName, acrossProps);
        }
        // Each property either is skipped or adds to col: one column for a plain field, the
        // expanded count for a multi-column field, the entry's columns, or 2 for an entry that is
        // left out.
        for (IDataEntityProperty prop : properties) {
            // 是否内码字段
            boolean isID = ID.equalsIgnoreCase(prop.getName());
            // 是否上级内码字段
            boolean isPID = PID.equalsIgnoreCase(prop.getName());
            // 查询实体关联字段。所关联实体的字段
            Set<String> acrossPropNames =
                (acrossProps != null && acrossProps.containsKey(entityTypeName)) ? acrossProps.get(entityType.getName())
                    .keySet() : null;
            // 模板中指定了字段时，内码与上级内码不做类型检查
            if (fieldSet.isEmpty() || !(isID || isPID)) {
                // System fields survive only when checkToExportId allows them. When the template
                // lists fields, id and pid bypass this whole block and are kept only if the
                // template names them.
                if (prop instanceof FieldProp && ((FieldProp)prop).isSysField()) {
                    // For example, with no template the PKFieldProp id is kept only when the
                    // public parameter for exporting ids is on.
                    if (!checkToExportId(fieldSet, prop, isID, isPID)) {
                        continue;
                    }
                } else {
                    // 非用户维护编码型属性
                    if (prop instanceof LongProp || prop instanceof DynamicLocaleProperty) {
                        // LongProp（系统内部字段，如上级内码）与DynamicLocaleProperty均忽略
                        continue;
                    }
                    // Field-type properties are filtered by direction: importable for an import
                    // template, exportable for an export template.
                    if (prop instanceof IFieldHandle) {
                        if (!isFieldExportable(prop, isForImport)) {
                            continue;
                        }
                    }
                    // 检查是否为查询实体关联字段
                    // （1）检查flex控制字段是否可供导入导出
                    if ((prop instanceof FlexProp && !isControlFieldExportable(entityType,
                        ((FlexProp)prop).getBasePropertyKey(), isForImport))
                        && !isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName())) {
                        // A flex field is dropped when its base control field is not importable or
                        // exportable in the current direction, unless it is a cross-entity field
                        // of a query entity being imported.
                        continue;
                    }
                    // （2）检查ItemClassProp控制字段是否可供导入导出
                    if (prop instanceof ItemClassProp && !isControlFieldExportable(entityType,
                        ((ItemClassProp)prop).getTypePropName(), isForImport)
                        && !isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName())) {
                        // The same rule applies to a multi-category basedata field, checked
                        // against its type property.
                        continue;
                    }
                }
            }
            // 属性名，包含分录名
            String propName = prop.getName();
            // In entries the id and pid columns get a prefix so they do not collide with the
            // header's id.
            if (isID || isPID) {
                if (!(entityType instanceof MainEntityType)) {
                    // The prefix is the name of the type returned by getParent. For example, id
                    // inside an entry type named entryentity becomes entryentity.id.
                    propName = prop.getParent().getName() + "." + propName;
                }
            }
            // 跳过关联分录
            if (prop instanceof LinkEntryProp) {
                // Link entries produce no columns at all.
                continue;
            }
            // 跳过名称版本分录
            if (prop instanceof NameVersionEntryProp) {
                // Name-version entries produce no columns at all.
                continue;
            }
            // 富文本不导出
            if (prop instanceof RichTextProp) {
                // Rich text cannot be represented in a cell and is dropped.
                continue;
            }
            // 处理分录字段
            if (prop instanceof EntryProp) {
                // An entry that must be filled gets a leading asterisk in its title, and its
                // columns start one past the current column.
                ExportWriterFormat subWriter =
                    new ExportWriterFormat(propName,
                        (((EntryProp)prop).isEntryMustInput() ? "*" : "")
                            + ((EntryProp)prop).getDisplayName().toString(),
                        col + 1);
                // The recursion passes no cross-entity data, so that handling applies only at top
                // level; the same fieldSet is used because an entity's template group also holds
                // its entry field rows.
                int subCol =
                    parse(((EntryProp)prop).getDynamicCollectionItemPropertyType(), fieldSet, subWriter, enableLangs,
                        isForImport, flexGroups, null, false);
                // 分录存在可导出字段时才加入
                if (subCol - col >= 1 && subWriter.fields.size() > 0) {
                    writer.next.add(subWriter);
                    col = subCol;
                } else {
                    col += 2;
                }
                continue;
            }
            // 非字段类型的属性跳过
            if (!(prop instanceof IFieldHandle)) {
                // Anything that is not a field, such as plain properties, is skipped here.
                continue;
            }
            // 处理字段
            if ((isID || isPID) && isForImport || ((IFieldHandle)prop).isImportable()
                || ((IFieldHandle)prop).isExportable()) {

                // Reaching this point needs id or pid in import mode, or a field that is
                // importable or exportable, since && binds tighter than ||. The field is then
                // emitted when the template lists it or when there is no template.
                if (fieldSet.isEmpty() || fieldSet.containsKey(propName)) {
                    // 当前登录用户的语言类型
                    String currLang = RequestContext.getOrCreate().getLang().name();
                    // templateRow is null when no template lists fields; the basedata and date
                    // preparation below then does nothing, and defaults are used.
                    DynamicObject templateRow = fieldSet.get(propName);
                    List<String> props = new ArrayList<>();
                    Map<String, String> dateFieldFormatMapping = new HashMap<>();
                    List<String> dataKeyProps = new ArrayList<>();
                    List<String> propDisplayNames = new ArrayList<>();
                    // Attachment fields count as basedata by interface but are handled as text, so
                    // they are excluded here.
                    boolean isBasedata = (prop instanceof IBasedataField) && !(prop instanceof AttachmentProp);
                    boolean isRefbilldate = prop instanceof RefBillProp;
                    boolean isMultiLang = prop instanceof MuliLangTextProp;
                    boolean isLargeText = prop instanceof LargeTextProp;
                    boolean isGeoPointField = prop instanceof GeoPointProp;
                    boolean isdate = (prop instanceof DateTimeProp || prop instanceof TimeProp);
                    // At most one preparation branch runs; it fills props and propDisplayNames,
                    // which later become ImportProp and the expanded columns.
                    if (isBasedata && templateRow != null) {
                        // 含基本资料等，且有模板中信息
                        prepareBasedataProps(props, dataKeyProps, propDisplayNames, templateRow, prop, currLang);
                    } else if (isLargeText) {
                        // 多行文本字段
                        prepareLargeTextProps(props, propDisplayNames, prop, propName);
                    } else if (isGeoPointField) {
                        prepareGeoPointField(props, propDisplayNames, prop, propName);
                    } else if (isdate && templateRow != null) {
                        // Only fills a format for export templates that name one; import templates
                        // leave InputFormat null.
                        prepareDateFormat(dateFieldFormatMapping, templateRow, isForImport);
                    }
                    // Each field's settings go into this map, keyed by the constants above, and
                    // end up in writer.properties.
                    Map<String, Object> property = new HashMap<>(16);
                    property.put("propName", propName);
                    LocaleString displayName = null;
                    // id and pid use fixed localized titles instead of metadata display names.
                    if (isID) {
                        // 复用内码
                        displayName = new LocaleString(
                            ResManager.loadKDString("内码", "ExportWriterBuilder_0", BOS_EXPORT, new Object[0]));
                    } else if (isPID) {
                        // 复用上级内码
                        displayName = new LocaleString(
                            ResManager.loadKDString("上级内码", "ExportWriterBuilder_4", BOS_EXPORT, new Object[0]));
                    } else if (prop instanceof FieldProp) {
                        displayName = ((FieldProp)prop).getDisplayName();
                    } else if (prop instanceof BasedataProp) {
                        displayName = ((BasedataProp)prop).getDisplayName();
                    } else if (prop instanceof RefBillProp) {
                        displayName = ((RefBillProp)prop).getDisplayName();
                    } else if (prop instanceof MulBasedataProp) {
                        displayName = ((MulBasedataProp)prop).getDisplayName();
                    }
                    // A property type outside these cases gets an empty title.
                    property.put("DisplayName", displayName == null ? "" : displayName.toString());
                    // The first matching branch sets InputType, so large text, geo point and
                    // multi-language fields are classified before the generic text check, and time
                    // before date before date-time.
                    if (isID) {
                        property.put(INPUT_TYPE_KEY, ID);
                        property.put(INPUT_DESC_KEY, ResManager.loadKDString(
                            "内码是匹配实体的唯一标识，如需更新单据体或子单据体，请在导入模板开启对应内码的“是否导入”属性。",
                            "ExportWriterBuilder_11", BOS_EXPORT, new Object[0]));
                    } else if (isPID) {
                        property.put(INPUT_TYPE_KEY, PID);
                        property.put(INPUT_DESC_KEY, ResManager.loadKDString(
                            "上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系。", "ExportWriterBuilder_5",
                            BOS_EXPORT, new Object[0]));
                    } else if (isLargeText) {
                        property.put(INPUT_TYPE_KEY, "largetext");
                    } else if (isGeoPointField) {
                        property.put(INPUT_TYPE_KEY, "geoPointField");// 地理位置字段类型
                    } else if (isMultiLang) {
                        property.put(INPUT_TYPE_KEY, "multilang");
                    } else if (prop instanceof TextProp || prop instanceof VarcharProp) {
                        property.put(INPUT_TYPE_KEY, "varchar");
                        property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本", "ExportWriterBuilder_12",
                            BOS_EXPORT, new Object[0]));
                    } else if (prop instanceof AdminDivisionProp) {
                        // 行政区划按文本处理
                        property.put(INPUT_TYPE_KEY, "varchar");
                        property.put(INPUT_DESC_KEY, ResManager
                            .loadKDString(
                                "文本，按系统中行政区划实际的名称填写，示例：中国/广东省/深圳市/南山区",
                                "MetadataServiceImpl_7", BOS_EXPORT, new Object[0]));
                    } else if (prop instanceof DecimalProp) {
                        property.put(INPUT_TYPE_KEY, "decimal");
                        // format前端所需
                        Map<String, Object> decimalformat = new HashMap<>();
                        decimalformat.put("precision", ((DecimalProp)prop).getScale());
                        property.put(INPUT_DECIMAL_FORMAT, decimalformat);
                        property.put(INPUT_DESC_KEY,
                            ResManager.loadKDString("数字", "ExportWriterBuilder_13", BOS_EXPORT, new Object[0]));
                    } else if (prop instanceof AttachmentProp) {
                        property.put(INPUT_TYPE_KEY, "varchar");
                        property.put(INPUT_DESC_KEY, ResManager.loadKDString(
                            "同一单据的多文件，在同一个单元格内以换行进行分隔。", "ExportWriterBuilder_9", BOS_EXPORT, new Object[0]));
                    } else if (prop instanceof PictureProp) {
                        // 图片按文本处理
                        property.put(INPUT_TYPE_KEY, "varchar");
                        property.put(INPUT_DESC_KEY, ResManager.loadKDString(
                            "若需导入图片，请在单元格录入“图片名称+后缀”或“图片服务器路径”。", "ExportWriterBuilder_10",
                            BOS_EXPORT, new Object[0]));
                    } else if (isBasedata) {
                        // Flex basedata is marked flex, which setBaseDataImportType and
                        // setBaseDataImportValues do not pick up.
                        property.put(INPUT_TYPE_KEY, prop instanceof FlexProp ? "flex" : "basedata");
                        // 模板中指定的引入字段
                        property.put(INPUT_PROPKEY, props);
                        property.put(INPUT_PROPNAME, propDisplayNames);
                    } else if (isRefbilldate) {
                        property.put(INPUT_TYPE_KEY, prop instanceof FlexProp ? "flex" : "refbilldata");
                        property.put(INPUT_PROPKEY, props);
                        property.put(INPUT_PROPNAME, propDisplayNames);
                    } else if (prop instanceof TimeProp) {
                        property.put(INPUT_TYPE_KEY, "time");
                        property.put(INPUT_DESC_KEY,
                            ResManager.loadKDString("时间，示例：12:00:00",
                                "ExportWriterBuilder_14", BOS_EXPORT, new Object[0]));
                        // The format comes from the export template row; for import templates, or
                        // when none was set, it is null.
                        property.put(INPUT_FORMAT, dateFieldFormatMapping.get(propName));
                    } else if (prop instanceof DateProp) {
                        property.put(INPUT_TYPE_KEY, "date");
                        property.put(INPUT_DESC_KEY,
                            ResManager.loadKDString("日期，示例：2018-05-01",
                                "ExportWriterBuilder_15", BOS_EXPORT, new Object[0]));
                        property.put(INPUT_FORMAT, dateFieldFormatMapping.get(propName));
                    } else if (prop instanceof DateTimeProp) {
                        property.put(INPUT_TYPE_KEY, "datetime");
                        property.put(INPUT_DESC_KEY,
                            ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00",
                                "ExportWriterBuilder_16", BOS_EXPORT, new Object[0]));
                        property.put(INPUT_FORMAT, dateFieldFormatMapping.get(propName));
                    } else if (prop instanceof BooleanProp) {
                        // For booleans, InputType is a two-element array of the localized yes and
                        // no options rather than a type name.
                        property.put(INPUT_TYPE_KEY, new String[] {
                            ResManager.loadKDString("是", "ExportWriterBuilder_17", BOS_EXPORT, new Object[0]),
                            ResManager.loadKDString("否", "ExportWriterBuilder_18", BOS_EXPORT, new Object[0])});
                        property.put(INPUT_DESC_KEY,
                            ResManager.loadKDString("选项，是/否",
                                "ExportWriterBuilder_19", BOS_EXPORT, new Object[0]));
                    } else if (prop instanceof ComboProp) {
                        try {
                            // 处理不可见选项
                            List<ValueMapItem> itemList = new ArrayList<ValueMapItem>(((ComboProp)prop).getComboItems());
                            Iterator<ValueMapItem> iterator = itemList.iterator();
                            while (iterator.hasNext()) {
                                ValueMapItem next = iterator.next();
                                if (!next.isItemVisible()) {
                                    iterator.remove();
                                }
                            }
                            String[] items = new String[itemList.size()];
                            String[] itemDesc = new String[itemList.size()];
                            for (int index = 0; index < itemList.size(); index++) {
                                // Each option appears as its name, a # separator, then its stored
                                // value. For example, name Open with value A becomes Open # A.
                                items[index] = itemList.get(index).getName() + " # " + itemList.get(index).getValue();
                                itemDesc[index] = itemList.get(index).getName().toString();
                            }
                            property.put(INPUT_TYPE_KEY, items);
                            // Only multi-select combos get a PropType marker and a description,
                            // which lists the visible option names or, when there are none, just
                            // the separator rule.
                            if (prop instanceof MulComboProp) {
                                property.put("PropType", "MulComboProp");
                                if (itemDesc.length == 0) {
                                    property.put(INPUT_DESC_KEY,
                                        String.format(
                                            ResManager.loadKDString("多个选项以‘,’分隔", "MetadataServiceImpl_15", BOS_EXPORT, new Object[0])));
                                } else {
                                    property.put(INPUT_DESC_KEY, String.format(
                                        ResManager.loadKDString("可选项：%s，多个选项以“,”分隔。", "MetadataServiceImpl_14", BOS_EXPORT, new Object[0]),
                                        String.join("、", itemDesc)));
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading the options aborts the build with the
                            // field's display name and key.
                            log.error(e);
                            throw new KDBizException(
                                String.format(ResManager.loadKDString("获取下拉列表%1$s的选项失败：key=%2$s",
                                    "ExportWriterBuilder_6", BOS_EXPORT, new Object[0]), prop.getDisplayName(), prop.getName()));
                        }
                    }

                    // DataKey tells the consumer where the cell value lives: the current language
                    // code for multi-language text, fixed markers for large text, geo point and
                    // flex, and sub-property paths for basedata.
                    if (isMultiLang) {
                        property.put(INPUT_DATA_KEY, currLang);
                    } else if (isLargeText) {
                        property.put(INPUT_DATA_KEY, "largetext");
                    } else if (isGeoPointField) {
                        property.put(INPUT_DATA_KEY, "geoPointField");
                    } else if (prop instanceof FlexProp) {
                        property.put(INPUT_DATA_KEY, "value");
                    } else if ((prop instanceof IBasedataField) && !(prop instanceof AttachmentProp)) {
                        // For a multi-basedata field, each import property is prefixed with
                        // fbasedataid. For example, [number, name] becomes [fbasedataid.number,
                        // fbasedataid.name]. Other basedata fields use dataKeyProps, which stays
                        // empty when no template row exists.
                        List<String> mulDataKey = null;
                        if (prop instanceof MulBasedataProp) {
                            mulDataKey = new ArrayList<>(props.size());
                            for (String p : props) {
                                mulDataKey.add("fbasedataid." + p);
                            }
                        }
                        property.put(INPUT_DATA_KEY, mulDataKey == null ? dataKeyProps : mulDataKey);
                    }
                    // When the template lists the field, its must-input flag, description and
                    // column width override metadata; otherwise must-input comes from metadata and
                    // there is no width.
                    if (fieldSet.containsKey(propName)) {
                        // 有模板，按模板
                        DynamicObject tprop = fieldSet.get(propName);
                        property.put("MustInput", tprop.getBoolean("ismustinput"));
                        property.put(ENTITY_TEMPLATE_DESC_KEY, tprop.getString("entitydescription"));
                        property.put(COLWIDTH_KEY, tprop.getInt("colwidth"));
                    } else {
                        // 无模板，按元数据
                        if (prop instanceof FieldProp) {
                            property.put("MustInput", ((FieldProp)prop).isMustInput());
                        } else if (prop instanceof BasedataProp) {
                            property.put("MustInput", ((BasedataProp)prop).isMustInput());
                        } else if (prop instanceof RefBillProp) {
                            property.put("MustInput", ((RefBillProp)prop).isMustInput());
                        } else if (prop instanceof AttachmentProp) {
                            property.put("MustInput", ((AttachmentProp)prop).isMustInput());
                        } else if (prop instanceof MulBasedataProp) {
                            property.put("MustInput", ((MulBasedataProp)prop).isMustInput());
                        }
                    }
                    // These kinds span several sheet columns; their column keys, titles and
                    // descriptions go into the writer's three flex maps under the field name.
                    if (isBasedata || isMultiLang || isLargeText || isRefbilldate || isGeoPointField) {
                        // 基础资料字段、多语言文本字段、多行文本、参照单据字段、地理坐标等按照展开字段设置
                        List<String> items = new ArrayList<>();
                        List<String> display = new ArrayList<>();
                        List<String> desc = new ArrayList<>();
                        // A flex field repeats three columns (value, code, name) once per standard
                        // property group. For example, 16 groups give 48 columns.
                        if (prop instanceof FlexProp) {
                            // 按标准属性数量循环
                            for (int i = 0; i < flexGroups; i++) {
                                items.add(propName);// 弹性域字段
                                display.add(prop.getDisplayName().getLocaleValue());
                                desc.add("");
                                items.add(propName + ".number");// 编码字段
                                display.add(codeToName("number"));
                                desc.add(ResManager.loadKDString("如果弹性域类型为文本或数值类型，不需要维护该列数据",
                                        "ExportWriterBuilder_20", BOS_EXPORT, new Object[0]));
                                items.add(propName + ".name");// 名称字段
                                display.add(codeToName("name"));
                                desc.add("");
                            }
                        } else if ((prop instanceof BasedataProp)
                                || (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp))
                                || (prop instanceof RefBillProp)) {
                            // Multi-basedata only changes the wording of the description.
                            boolean isMulBasedata = prop instanceof MulBasedataProp;
                            // 基础资料列名
                            String basedataColumnKey = propName;
                            String basedataColumnName = prop.getDisplayName().getLocaleValue();
                            // With no template import properties, the default columns depend on
                            // the kind: item-class fields get code and name, referenced bills get
                            // code only, and other basedata gets its real number and name
                            // properties.
                            if (props.isEmpty()) {
                                if (prop instanceof ItemClassProp) {
                                    setItemClassProps(propName, basedataColumnName, items, display, desc);
                                } else if (prop instanceof RefBillProp) {
                                    setDefaultRefBilldataProps(propName, prop, items, display, desc);
                                } else {
                                    // 无模板信息，取默认处理。
                                    setDefaultBasedataProps(propName, prop, items, display, desc);
                                }
                            } else {
                                // 有模板信息，生成导入模板内容，表头显示的字段需要加列名
                                for (String p : props) {
                                    // Each template property becomes a column named
                                    // field.property, for example customer.number and
                                    // customer.name.
                                    items.add(basedataColumnKey + "." + p);
                                    // Only one description is added, so desc can be shorter than
                                    // items; its wording uses the name label when the first
                                    // property is name, and the code label otherwise.
                                    if (desc.isEmpty()) {
                                        // 说明只添加一次
                                        desc.add(String.format(ResManager.loadKDString("%1$s，支持录入%2$s",
                                                "MetadataServiceImpl_25", BOS_EXPORT, new Object[0]),
                                            isMulBasedata
                                            ? ResManager.loadKDString("多个基础资料用逗号分隔",
                                                "ExportWriterBuilder_21", BOS_EXPORT, new Object[0])
                                            : ResManager.loadKDString("基础资料", "ExportWriterBuilder_22",
                                                BOS_EXPORT, new Object[0]),
                                        "name".equals(p) ? kdName : kdCode));
                                    }
                                }
                                // Titles are the field title plus each property's title, in the
                                // same order as the items.
                                for (int i = 0; i < propDisplayNames.size(); i++) {
                                    display.add(basedataColumnName + "." + propDisplayNames.get(i));
                                }
                            }
                        } else if (isMultiLang) {
                            // 多语言列均为文本，当前语言排在最前
                            String comment = ResManager.loadKDString("文本", "ExportWriterBuilder_12", BOS_EXPORT,
                                    new Object[0]);
                            // One column per enabled language; the current language is inserted at
                            // index 0 so it comes first. For example, with zh_CN and en_US enabled
                            // and en_US current, the order is en_US, zh_CN.
                            for (EnabledLang lang : enableLangs) {
                                if (lang.number.equals(currLang)) {
                                    items.add(0, propName + "." + lang.number);
                                    display.add(0, getDisplayName(prop) + "." + lang.name);
                                    desc.add(0, comment);
                                } else {
                                    items.add(propName + "." + lang.number);
                                    display.add(getDisplayName(prop) + "." + lang.name);
                                    desc.add(comment);
                                }
                            }
                        } else if (isLargeText) {
                            // For large text the items are the body field and its _tag companion,
                            // without a field prefix.
                            for (String p : props) {
                                items.add(p);
                            }
                            for (int i = 0; i < propDisplayNames.size(); i++) {
                                display.add(propDisplayNames.get(i));
                            }
                        } else if (isGeoPointField) {
                            // Geo point gives the base field plus its _lo, _la and _ad companions.
                            for (String p : props) {
                                items.add(p);
                            }
                            for (int i = 0; i < propDisplayNames.size(); i++) {
                                display.add(propDisplayNames.get(i));
                            }
                        }
                        // 将展开字段添加到writer中
                        writer.flexColumn.put(propName, items);
                        writer.flexColumnDisplay.put(propName, display);
                        writer.flexColumnDesc.put(propName, desc);
                        col += items.size();
                    } else {
                        // Every other field takes exactly one column.
                        col++;
                    }
                    // fields keeps the emitting order, and properties holds each field's settings
                    // under the same key.
                    writer.fields.add(propName);
                    writer.properties.put(propName, property);
                }
            }
        }
        return col;
    }

    /**
     * 确定是否需要生成内码字段：模板未指定字段、为主键字段且系统参数开启时才生成。
     *
     * @param fieldSet 导入模板字段集合
     * @param prop 当前实体字段
     * @param isID 实体编码是否为 ID
     * @param isPID 实体编码是否为 PID
     * @return 是否生成内码字段
     */
    private boolean checkToExportId(Map<String, DynamicObject> fieldSet, IDataEntityProperty prop, boolean isID,
        boolean isPID) {
        // Requires all four conditions: no template fields, a primary-key property, an id or pid
        // name, and the public parameter switched on.
        return fieldSet.isEmpty() && prop instanceof PKFieldProp && (isID || isPID) && isSysParamExportId();
    }

    /**
     * 处理查询实体的关联字段
     *
     * @param properties 属性对象
     * @param entityTypeNum 实体类型
     * @param acrossProps 关联字段
     */
    private void handleAcrossProperties(DataEntityPropertyCollection properties, String entityTypeNum,
        Map<String, Map<String, IDataEntityProperty>> acrossProps) {
        // Nothing to change when no template gave cross-entity fields.
        if (acrossProps == null) {
            return;
        }
        // 当前实体的关联字段加入属性集合，其它实体的关联字段从属性集合中移除
        for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossProps.entrySet()) {
            String mainEntityNum = entry.getKey();
            Map<String, IDataEntityProperty> iDataEntityPropertyMap = entry.getValue();
            if (!StringUtils.equals(mainEntityNum, entityTypeNum)) {
                for (IDataEntityProperty property : iDataEntityPropertyMap.values()) {
                    properties.remove(property);
                }
            } else {
                properties.addAll(iDataEntityPropertyMap.values());
            }
        }
    }

    /**
     * 是否为查询实体的关联字段。
     * <ul>
     *     <li>仅查询实体才需要处理此问题</li>
     *     <li>只处理导入情况</li>
     * </ul>
     * @param acrossPropNames 关联字段集合
     * @param isQueryEntity 是否为查询实体
     * @param isForImport 是否为导入
     * @param propName 字段编码
     * @return 是否为查询实体的关联字段
     */
    private boolean isQueryEntityAcrossField(Set<String> acrossPropNames, boolean isQueryEntity, boolean isForImport,
        String propName) {
        // True only when importing a query entity whose template lists this field as coming from
        // another entity.
        return acrossPropNames != null
            && isQueryEntity
            && isForImport
            && acrossPropNames.contains(propName);
    }

    /**
     * 设置默认的基础资料字段。
     *
     * @param propName 字段编码
     * @param prop 属性字段
     * @param items 字段编码信息
     * @param display 字段标题信息
     * @param desc 字段说明信息
     */
    private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items, List<String> display, List<String> desc){
        // Only the description wording differs between single and multiple basedata.
        boolean isMulBasedata = prop instanceof MulBasedataProp;
        String basedataColumnName = prop.getDisplayName().getLocaleValue();
        // 基础资料需要设置到编码、名称两个字段。
        String bdNumProp = getBasedataNumberProp((IBasedataField)prop);
        String bdNameProp = getBasedataNameProp((IBasedataField)prop);
        // For example, a field titled Customer whose number property is titled Code gives the
        // title Customer.Code; a property the type cannot find falls back to its raw name.
        String disPlayNumber = basedataColumnName + appendName((IBasedataField)prop, bdNumProp);
        String disPlayName = basedataColumnName + appendName((IBasedataField)prop, bdNameProp);
        // Always adds exactly two columns, number first and then name, each with its own
        // description.
        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        desc.add(String.format(
            ResManager.loadKDString("%s，支持录入编码", "ExportWriterBuilder_23", BOS_EXPORT, new Object[0]),
            isMulBasedata
                ? ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21", BOS_EXPORT, new Object[0])
                : ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT, new Object[0])));
        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(String.format(
            ResManager.loadKDString("%s，支持录入名称", "ExportWriterBuilder_24", BOS_EXPORT, new Object[0]),
            isMulBasedata
                ? ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21", BOS_EXPORT, new Object[0])
                : ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT, new Object[0])));
    }

    /**
     * 设置默认的参照单据字段。
     * 
     * @param propName 字段编码
     * @param prop 属性字段
     * @param items 字段编码信息
     * @param display 字段标题信息
     * @param desc 字段说明信息
     */
    private void setDefaultRefBilldataProps(String propName, IDataEntityProperty prop, List<String> items,
        List<String> display, List<String> desc) {
        // A referenced bill gets a single code column, named with the bill field's number
        // property.
        String RefBilldataColumnName = prop.getDisplayName().getLocaleValue();
        // 参照单据只需要设置到编码字段
        String rbdNumProp = getRefBilldataNumberProp((RefBillProp)prop);
        // The title uses the referenced type's display name for that property, or the raw property
        // name when the type does not have it.
        String disPlayNumber = RefBilldataColumnName + appendName((IRefBillField)prop, rbdNumProp);
        items.add(propName + "." + rbdNumProp);
        display.add(disPlayNumber);
        desc.add(String.format(
            ResManager.loadKDString("%s，支持录入编码", "ExportWriterBuilder_23", BOS_EXPORT, new Object[0]),
            ResManager.loadKDString("单据字段", "ExportWriterBuilder_25", BOS_EXPORT, new Object[0])));
    }

    /**
     * 设置默认多类别基础资料属性
     * 
     * @param propName 字段编码
     * @param basedataColumnName 基础资料列名
     * @param items 字段编码信息
     * @param display 字段标题信息
     * @param desc 字段说明信息
     */
    private void setItemClassProps(String propName, String basedataColumnName, List<String> items, List<String> display,
        List<String> desc) {
        // Multi-category basedata always uses the fixed number and name property names, whatever
        // the target type is.
        String bdNumProp = NUMBER;
        String bdNameProp = "name";
        // Titles come from localized patterns wrapped around the field title, so their wording can
        // follow the language.
        String disPlayNumber =
            String.format(ResManager.loadKDString("%s.编码", "MetadataServiceImpl_20", BOS_EXPORT, new Object[0]),
                basedataColumnName);
        String disPlayName = String.format(
            ResManager.loadKDString("%s.名称", "MetadataServiceImpl_19", BOS_EXPORT, new Object[0]), basedataColumnName);
        // Always adds exactly two columns and two descriptions.
        items.add(propName + "." + bdNumProp);
        display.add(disPlayNumber);
        desc.add(ResManager.loadKDString("多类别基础资料，支持录入编码", "ExportWriterBuilder_26",
            BOS_EXPORT, new Object[0]));
        items.add(propName + "." + bdNameProp);
        display.add(disPlayName);
        desc.add(ResManager.loadKDString("多类别基础资料，支持录入名称",
            "ExportWriterBuilder_27", BOS_EXPORT, new Object[0]));
    }

    /**
     * 准备多行文本的字段信息。多行文本字段存在两个字段，一个正文、一个页签，两个字段均需要生成。
     * 
     * @param props 字段编码信息
     * @param propDisplayNames 字段标题信息
     * @param prop 多行文本正文字段对象
     * @param propName 多行文本表头字段编码
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop,
        String propName) {
        // The tag column's title comes from the sibling property named field_tag; when no such
        // sibling exists, getDisplayName gives an empty title.
        props.add(propName);
        propDisplayNames.add(getDisplayName(prop));
        props.add(propName + "_tag");
        // Looks the sibling up in the same parent type, so the companion must be declared next to
        // the body field.
        propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_tag")));
    }

    /**
     * 准备地理位置字段的信息。地理位置字段存在多个子字段。
     * 
     * @param props 字段编码信息
     * @param propDisplayNames 字段标题信息
     * @param prop 地理位置正文字段对象
     * @param propName 地理位置字段编码
     */
    private void prepareGeoPointField(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop,
        String propName) {
        // The base field is always added first, even when prop is null.
        props.add(propName);
        propDisplayNames.add(getDisplayName(prop));
        // A null property cannot give a parent to look up companions, so only the base column is
        // produced.
        if (prop == null) {
            return;
        }
        // Longitude, latitude and address companions are looked up by suffix in the same parent
        // type; a missing one gets an empty title.
        props.add(propName + "_lo");
        propDisplayNames
            .add(getDisplayName(prop.getParent().getProperties().get(propName + "_lo")));
        props.add(propName + "_la");
        propDisplayNames
            .add(getDisplayName(prop.getParent().getProperties().get(propName + "_la")));
        props.add(propName + "_ad");
        propDisplayNames
            .add(getDisplayName(prop.getParent().getProperties().get(propName + "_ad")));
    }

    /**
     * 准备基础资料的各个信息
     * 
     * @param props "ImportProp" 的值
     * @param dataKeyProps "DataKey" 的值，多语言字段附加当前语言
     * @param propDisplayNames 字段显示名称
     * @param templateRow from templateEntry
     * @param currLang 当前语言
     */
    private void prepareBasedataProps(List<String> props, List<String> dataKeyProps,
                                                List<String> propDisplayNames, DynamicObject templateRow, IDataEntityProperty prop,
                                                String currLang) {
        // The template row names one import property and a comma-separated list of export
        // properties for this basedata field.
        String imptPropName = templateRow.getString("importprop");
        String exptProp = templateRow.getString("exportprop");
        // 处理多类别基础资料
        if (prop instanceof ItemClassProp) {
            // Multi-category basedata has no single referenced type, so it uses fixed name
            // handling instead.
            prepareItemClassProps(props, dataKeyProps, propDisplayNames, imptPropName, exptProp, currLang);
            return;
        }
        // 引用的基础资料实体类型
        BasedataEntityType refPropType = (BasedataEntityType)((IBasedataField)prop).getComplexType();
        // 模板中的number/name替换为实体实际的编码/名称属性
        switch (imptPropName) {
            case NUMBER:
                if (!imptPropName.equals(refPropType.getNumberProperty())) {
                    imptPropName = refPropType.getNumberProperty();
                }
                break;
            case "name":
                if (!imptPropName.equals(refPropType.getNameProperty())) {
                    imptPropName = refPropType.getNameProperty();
                }
                break;
            default:
                break;
        }

        // 处理基础资料引入字段
        DataEntityPropertyCollection properties = refPropType.getProperties();
        // The lookup uses the import property name after the mapping above.
        IDataEntityProperty refprop = properties.get(imptPropName);
        // The import property always comes first in props, dataKeyProps and propDisplayNames.
        if (StringUtils.isNotBlank(imptPropName)) {
            props.add(imptPropName);
            // A multi-language property reads the current language's value, so its data key gets a
            // language suffix.
            dataKeyProps.add(refprop instanceof MuliLangTextProp ? imptPropName + "." + currLang : imptPropName);
            propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropName);
        }
        // 处理基础资料导出字段
        for (String p : (exptProp != null ? exptProp.split(",") : new String[] {})) {
            if (StringUtils.isBlank(p)) {
                continue;
            }
            refprop = properties.get(p);
            // An unknown number or name falls back to the type's real property name before the
            // lookup is repeated.
            if (refprop == null) {
                // 属性不存在时，name/number替换为实体的名称/编码属性
                if ("name".equals(p) && refPropType.getNameProperty() != null) {
                    p = refPropType.getNameProperty();
                } else if (NUMBER.equals(p) && refPropType.getNumberProperty() != null) {
                    p = refPropType.getNumberProperty();
                }
                refprop = properties.get(p);
            }
            // Duplicates are dropped after mapping, so an export list repeating the import
            // property adds nothing.
            if (!props.contains(p)) {
                props.add(p);
                dataKeyProps.add(refprop instanceof MuliLangTextProp ? p + "." + currLang : p);
                // A property the type cannot find gets a title from getRefDisplayName, which can
                // resolve dotted material paths.
                propDisplayNames.add(refprop != null ? getDisplayName(refprop) : getRefDisplayName(prop, p));
            }
        }
    }

    private void prepareDateFormat(Map<String, String> dateFieldFormatMapping, DynamicObject templateRow,
        boolean isForImport) {
        // Import templates never carry a date format.
        if (isForImport) {
            return;
        }
        String exportformatname = templateRow.getString("exportformatname");
        if (StringUtils.isNotBlank(exportformatname)) {
            // Keyed by the row's field name, which is the name parse later looks up for this
            // field.
            dateFieldFormatMapping.put(templateRow.getString("entitynumber"), exportformatname);
        }
    }

    /**
     * 准备多类别基础资料信息
     * 
     * @param props key字段编码
     * @param dataKeyProps "DataKey" 的值，名称字段附加当前语言
     * @param propDisplayNames value字段编码
     * @param imptPropName 导入字段编码
     * @param exptProp 导出字段编码
     * @param currLang 当前语言
     */
    private void prepareItemClassProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames,
        String imptPropName, String exptProp, String currLang) {
        // The import property comes first, and its title comes from the default name map or else
        // the raw name.
        if (StringUtils.isNotEmpty(imptPropName)) {
            props.add(imptPropName);
            // Only name gets a language suffix in the data key, for example name becomes
            // name.zh_CN.
            dataKeyProps.add("name".equals(imptPropName) ? imptPropName + "." + currLang : imptPropName);
            // 获取当前字段展现名称，如编码
            propDisplayNames.add(defaultFieldNameMap.getOrDefault(imptPropName, imptPropName));
        }
        // 处理多类别基础资料输出字段
        for (String p : (exptProp != null ? exptProp.split(",") : new String[] {})) {
            // Export properties are added once each; any property other than name is titled with
            // the code label.
            if (StringUtils.isNotBlank(p) && !props.contains(p)) {
                props.add(p);
                dataKeyProps.add("name".equals(p) ? p + "." + currLang : p);
                propDisplayNames.add("name".equals(p) ? kdName : kdCode);
            }
        }
    }

    /**
     * 获取基础资料属性的编号字段名
     * 
     * @param prop 基础资料属性
     * @return 编号字段名
     */
    private String getBasedataNumberProp(IBasedataField prop) {
        // The cast requires the referenced complex type to be a BasedataEntityType.
        BasedataEntityType entityType = (BasedataEntityType)prop.getComplexType();
        return entityType.getNumberProperty();
    }

    /**
     * 获取基础资料属性的名称字段名
     * 
     * @param prop 基础资料属性
     * @return 名称字段名
     */
    private String getBasedataNameProp(IBasedataField prop) {
        // The cast requires the referenced complex type to be a BasedataEntityType.
        BasedataEntityType entityType = (BasedataEntityType)prop.getComplexType();
        return entityType.getNameProperty();
    }

    /**
     * 获取参照单据属性的编号字段名
     * 
     * @param prop 参照单据属性
     * @return 编号字段名
     */
    private String getRefBilldataNumberProp(RefBillProp prop) {
        // The number property is taken from the reference property itself rather than from the
        // referenced type.
        return prop.getNumberProp();
    }

    /**
     * 按导入或导出判断字段是否允许操作
     *
     * @param prop 需要处理的属性字段
     * @param isForImport 是否为导入操作
     * @return 是否允许操作
     */
    private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
        // The direction decides which flag is checked: importable for imports, exportable for
        // exports.
        return isForImport ? ((IFieldHandle)prop).isImportable() : ((IFieldHandle)prop).isExportable();
    }

    /**
     * 标准属性显示与否需要参照控制字段的可导入与可导出配置。
     *
     * @param entityType 实体类型定义。当前实体找不到控制字段时，向父级实体查找
     * @param propName 控制字段名
     * @param isForImport 是否为导入操作
     * @return 是否允许操作
     */
    private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
        // A blank control field name puts no restriction on the field.
        if (StringUtils.isNotBlank(propName)) {
            if (entityType == null) {
                // 父类型不存在
                return false;
            }
            // The property is cast to IFieldHandle, so a control field must be a field handle.
            IFieldHandle prop = (IFieldHandle)entityType.getProperties().get(propName);
            if (prop == null) {
                // A control field not found on this type is searched for on the parent type, and
                // so on upward.
                return isControlFieldExportable(entityType.getParent(), propName, isForImport);
            } else {
                // Found control fields are checked against the flag for the current direction.
                return isForImport ? prop.isImportable() : prop.isExportable();
            }
        } else {
            return true;
        }
    }

    /**
     * Returns a dot followed by the property's display name, or by the raw property name when the
     * referenced type does not have that property.
     */
    private String appendName(IBasedataField prop, String propName) {
        BasedataEntityType entityType = (BasedataEntityType)prop.getComplexType();
        IDataEntityProperty bdProp = entityType.getProperty(propName);
        if (entityType.getProperty(propName) != null) {
            return "." + bdProp.getDisplayName();
        }
        return "." + propName;
    }

    /**
     * Does the same lookup for a referenced bill field, using the property collection of its
     * complex type.
     */
    private String appendName(IRefBillField prop, String propName) {
        IDataEntityType entityType = prop.getComplexType();
        DataEntityPropertyCollection properties = entityType.getProperties();
        IDataEntityProperty bdProp = properties.get(propName);
        if (entityType.getProperties().get(propName) != null) {
            return "." + bdProp.getDisplayName();
        }
        return "." + propName;
    }

    /**
     * Maps number and name to the localized code and name labels; any other code is returned
     * unchanged.
     */
    private String codeToName(String code) {
        String columnName = code;
        if (NUMBER.equals(code)) {
            columnName = kdCode;
        } else if ("name".equals(code)) {
            columnName = kdName;
        }
        return columnName;
    }

    /**
     * A null property gives an empty title, and id always uses the localized id label.
     */
    private String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        if ("id".equals(prop.getName())) {
            return kdId;
        }
        LocaleString displayName = prop.getDisplayName();
        // A blank display name falls back to the property's own name.
        if (StringUtils.isBlank(displayName)) {
            return prop.getName();
        } else {
            return displayName.toString();
        }
    }

    /**
     * For material fields whose referenced type has master id type 2, a dotted path is titled
     * through its master property. For example, masterid.name becomes the master field's title, a
     * dot, and the name property's title; anything else returns the raw name.
     */
    private String getRefDisplayName(IDataEntityProperty parProp, String propName) {
        BasedataEntityType refPropType = (BasedataEntityType)((IBasedataField)parProp).getComplexType();
        boolean isMaterielRef = parProp instanceof MaterielProp && 2 == refPropType.getMasteridType();
        if (isMaterielRef && propName.contains(".")) {
            String[] splitName = StringUtils.split(propName, ".");
            IDataEntityProperty masterProp = refPropType.findProperty(splitName[0]);
            if (masterProp instanceof MasterBasedataProp) {
                IDataEntityProperty prop = ((MasterBasedataProp)masterProp).getComplexType().getProperties().get(splitName[1]);
                return getDisplayName(masterProp) + "." + getDisplayName(prop);
            }
        }
        return propName;
    }

    /**
     * Maps the id, name and number codes to their localized labels for prepareItemClassProps.
     */
    private Map<String, String> getDefaultFieldNameMap() {
        Map<String, String> map = new HashMap<>(10);
        map.put("id", kdId);
        map.put("name", kdName);
        map.put(NUMBER, kdCode);
        return map;
    }
}
