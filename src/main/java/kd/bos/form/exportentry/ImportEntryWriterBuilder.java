/*
 * Builds the column description (an ExportWriterFormat tree) for an Excel template used to import
 * entry rows into a form. build loads the saved import-entry template, keeps its rows flagged for
 * import as a filter keyed by entity number, then parse walks the form's entity type recursively:
 * each importable field becomes a property map on the current writer, and each entry becomes a
 * nested writer in next, while a running column counter tracks placement. Basedata,
 * multi-language, flex and large-text fields expand into several sub-columns recorded in the
 * flexColumn maps. After parsing, each enabled template plugin is instantiated and fed the
 * basedata import keys, and the drop-down values it fills are written back into every writer
 * before ready is called.
 */
package kd.bos.form.exportentry;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.Plugin;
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
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.importentry.strategy.BeforeDownloadImportEntryTemplateEvent;
import kd.bos.form.plugin.importentry.strategy.ImportEntryTemplateListener;
import kd.bos.form.util.ExportEntryUtil;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 构造导入分录的Excel模板ExportWriter
 */
public class ImportEntryWriterBuilder {
	/**
	 * Used only to record plugin instantiation failures and combo option failures before they are
	 * rethrown.
	 */
	private static final Log log = LogFactory.getLog(ImportEntryWriterBuilder.class);
	// 数据类型
	private static final String INPUT_TYPE_KEY = "InputType";
	// 导入属性Key
	private static final String INPUT_PROPKEY = "ImportProp";
	// 导入属性名
	private static final String INPUT_PROPNAME = "ImportPropName";
	// 输入说明
	private static final String INPUT_DESC_KEY = "InputDesc";
	// 数据类型对应的数据的字段 用于Excel导入时，数据转换为导入模型
	private static final String INPUT_DATA_KEY = "DataKey";
	// 精度
	private static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";
	// 列宽
	private static final String COLWIDTH_KEY = "ColWidth";
	// 下拉值
	private static final String INPUT_VALUES = "InputValues";
	// 实体描述
	private static final String ENTITY_TEMPLATE_DESC_KEY = "EntityDescription";
	// 是否必填
	private static final String ENTITY_IS_MUST_INPUT = "ismustinput";
	/**
	 * Resource project names passed to ResManager.loadKDString to choose the string table for each
	 * localized message.
	 */
	private static final String BOS_IMPORT = "bos-import";
	private static final String BOS_EXPORT = "bos-export";
	/**
	 * Property key used for the basedata code column and for the code column of each flex group.
	 */
	private static final String NUMBER = "number";

	/**
	 * Localized name and code labels, resolved once when the builder is constructed and reused for
	 * header and display texts.
	 */
	private final String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_2", BOS_EXPORT);
	private final String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", BOS_EXPORT);

	/**
	 * Throws KDBizException when templateId matches no bos_importentry_template record or when a
	 * plugin class cannot be created; formId must resolve to both a cached main entity type and
	 * runtime entity metadata.
	 */
	public ExportWriterFormat build(String formId, long templateId) {
		// 加载导入模板数据
		DynamicObject templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importentry_template");
		// Fails before any metadata is loaded, so a missing template never yields a partial
		// writer.
		if (templateData == null) {
			throw new KDBizException(
					ResManager.loadKDString("找不到模板数据", "ImportEntryWriterBuilder_0", BOS_IMPORT));
		}
		// Rows not flagged for import are already dropped here, so an empty map means no row was
		// selected; parse then treats it as no filtering at all.
		Map<String, DynamicObject> fieldSetMapping = this.createDataEntityAtEntityFields(templateData);

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);

		// 构造ExportWriter对象
		ExportWriterFormat writer = new ExportWriterFormat(mainEntityType.getName(),
				mainEntityType.getDisplayName().toString(), 0);

		// Languages that get their own column for each multi-language text field.
		List<EnabledLang> enableLangs = this.getEnabledLangs(formId);
		// Number of three-column groups emitted for every flex field.
		int flexPropGroups = ExportEntryUtil.getFlexPropGroups(formId);
		MetaCategory metaCategory = MetaCategory.Entity;
		String longNumber = mainEntityType.getName();

		// Runtime metadata of the main entity, passed into parse so date and time fields can find
		// the range field they belong to.
		EntityMetadata entityMetadata =(EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(longNumber, metaCategory), metaCategory);
		entityMetadata.getItems();

		this.parse(writer, mainEntityType, fieldSetMapping, enableLangs, flexPropGroups,entityMetadata);
		// 说明
		writer.setDescription(templateData.getString("comment"));

		List<Plugin> plugins = new ArrayList<>();
		String importTemplatePlugins = templateData.getString("plugin");
		// The template's plugin column holds a JSON array of Plugin descriptors; when parseArray
		// returns null the plugin list stays empty and no plugin runs.
		List<Plugin> parsedPlugins = JSONObject.parseArray(importTemplatePlugins, Plugin.class);
		if (parsedPlugins != null) {
			plugins = parsedPlugins;
		}
		// Both maps are shared by all plugins, so what one plugin adds is still present for the
		// next one and for the final write-back.
		Map<String, List<String>> baseDataDropDownValues = new HashMap<>();
		Map<String, String> baseDataImportType = new HashMap<>();
		for (Plugin plugin : plugins) {
			if (!plugin.isEnabled()) {
				continue;
			}
			ImportEntryTemplateListener importEntryTemplatePlugin;
			try {
				// A class that cannot be created aborts the whole build instead of skipping that
				// plugin.
				importEntryTemplatePlugin = TypesContainer.createInstance(plugin.getClassName());
			} catch (Exception e) {
				log.error(e);
				throw new KDBizException(e, new ErrorCode("", String.format(ResManager
						.loadKDString("模板插件%1$s无法实例化：%2$s", "ImportConfig_2", BOS_IMPORT), plugin.getClassName(),
						ResManager.loadKDString("插件处理异常，请查看日志分析。", "ImportConfig_3", BOS_IMPORT))));
			}
			// Refilled from the writer tree before each plugin, mapping each basedata column's
			// property name to its first import property.
			this.setBaseDataImportType(writer, baseDataImportType);
			importEntryTemplatePlugin
					.beforeSetBaseData(new BeforeDownloadImportEntryTemplateEvent(mainEntityType, baseDataDropDownValues, baseDataImportType));
			// Runs after each plugin, so every basedata column with an import property gets the
			// shared map's current list, or an empty list when the map has no entry for it.
			this.setBaseDataImportValues(writer, baseDataDropDownValues);
		}

		// The template's selected entity numbers are handed to ready along with the built column
		// tree.
		return writer.ready(fieldSetMapping.keySet());
	}

	/**
	 * 根据模板信息构建实体元素 每一个实体元素对应ExportWriter中的一个字段的配置
	 */
	private Map<String, DynamicObject> createDataEntityAtEntityFields(DynamicObject templateData) {
		Map<String, DynamicObject> fieldSetMapping = new LinkedHashMap<>();
		DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject row : templateEntry) {
			String entityNumber = row.getString("entitynumber");
			if (StringUtils.isBlank(entityNumber)) {
				continue;
			}
			// Keeps a row only when isimport is true; any other value skips it.
			if (Boolean.TRUE.compareTo(row.getBoolean("isimport")) != 0) {
				continue;
			}
			fieldSetMapping.put(entityNumber, row);

		}
		return fieldSetMapping;
	}

	/**
	 * 获取多语言配置
	 */
	private List<EnabledLang> getEnabledLangs(String formId) {
		IInteService service = ServiceFactory.getService(IInteService.class);
		// 最终提供给前端的多语言信息
		List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();

		IExportService exportService = ServiceFactory.getService(IExportService.class);
		Map<String, Boolean> settingOfMultilang = exportService.getSettingOfMultilang(formId);
		if (CollectionUtils.isEmpty(settingOfMultilang)) {
			return multiLangEnabledLang;
		}
		List<EnabledLang> result = new ArrayList<>(multiLangEnabledLang.size());
		for (EnabledLang enabledLang : multiLangEnabledLang) {
			// The default language is kept even when the settings would exclude it.
			if (enabledLang.getIsDefault()) {
				result.add(enabledLang);
				continue;
			}
			// Settings are keyed by lowercase number, so a language numbered en_US is looked up as
			// en_us; a missing key counts as true, so only languages explicitly set to false are
			// dropped.
			String key = enabledLang.getNumber().toLowerCase();
			if (settingOfMultilang.getOrDefault(key, Boolean.TRUE).booleanValue()) {
				result.add(enabledLang);
			}
		}
		return result;
	}

	/**
	 * 解析实体类型，并将其中的字段及子实体的描述信息设置到ExportWriter中 实体元素需要在templateData配置描述和导入标识
	 */
	private int parse(ExportWriterFormat writer, DynamicObjectType entityType,
					  Map<String, DynamicObject> fieldSet, List<EnabledLang> enableLangs, int flexGroups,EntityMetadata entityMetadata) {
		int col = writer.col;
		final String ID =  "id";
		final String PID = "pid";
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof LinkEntryProp) {
				// 单据头关联单据体
				continue;
			}

			// id and pid bypass the exclusion test below, so they are kept even though other
			// long-typed properties are dropped.
			boolean isID = ID.equalsIgnoreCase(prop.getName());
			boolean isPID = PID.equalsIgnoreCase(prop.getName());

			boolean isIDOrPID = isID || isPID;

			if (!isIDOrPID) {
				// Skips system fields, long values, attachments, locale properties, fields that
				// are not importable, and flex or item-class fields whose controlling property is
				// not importable in this type or any parent type.
				if ((prop instanceof FieldProp && ((FieldProp) prop).isSysField())
						|| ((prop instanceof LongProp)) || (prop instanceof AttachmentProp)
						|| prop instanceof DynamicLocaleProperty
						|| (prop instanceof IFieldHandle && !isFieldExportable(prop))
						|| (prop instanceof FlexProp && !isControlFieldExportable(entityType, ((FlexProp) prop).getBasePropertyKey()))
						|| (prop instanceof ItemClassProp && !isControlFieldExportable(entityType,
								((ItemClassProp) prop).getTypePropName()))) {
					continue;
				}
			}

			String propName = prop.getName();

			// For id inside an entry the key becomes "<entry>.$matchid$", for pid "<entry>.pid", so
			// the template lookup below uses that key too; fieldSet must hold it under this form for
			// the column to survive filtering.
			if (isIDOrPID && !(entityType instanceof MainEntityType)) {
				// 分录新增或更新需要的id转换使用 matchid  单据体id和上级行id转换需要使用,父实体获取
				propName = prop.getParent().getName() + (isID ? ".$matchid$" : "." + PID);
			}

			// An entry whose rows must be filled gets a leading asterisk in its header text.
			if (prop instanceof EntryProp) {
				// 分录字段处理，如果导入模板中不存在，那么直接舍弃分录内子属性
				ExportWriterFormat subWriter = new ExportWriterFormat(propName,
						(((EntryProp) prop).isEntryMustInput() ? "*" : "") + prop.getDisplayName().toString(), col + 1);
				int subCol = this.parse(subWriter,
						((EntryProp) prop).getDynamicCollectionItemPropertyType(), fieldSet, enableLangs, flexGroups,entityMetadata);
				// An entry left with no columns after filtering is not attached, yet col still
				// advances by two; for example col 5 becomes 7.
				if (subCol - col < 1 || subWriter.fields.size() <= 0 ) {
					// 分录属性完全被过滤掉，那么不加入此分录
					col = col + 2;
					continue;
				}
				// The entry's writer is attached and the parent continues from the column after
				// the entry's last column.
				writer.next.add(subWriter);
				col = subCol;
			} else if (prop instanceof IFieldHandle
					&& (isIDOrPID || ((IFieldHandle) prop).isImportable() || ((IFieldHandle) prop).isExportable())
					&& (fieldSet.isEmpty() || fieldSet.containsKey(propName))) {
				// 需要导出字段 fieldSet为空说明不需要过滤字段。
				String currLang = RequestContext.getOrCreate().getLang().name();
				DynamicObject templateRow = fieldSet.get(propName);
				// 是否是引用类型
				List<String> props = new ArrayList<>();
				List<String> dataKeyProps = new ArrayList<>();
				List<String> propDisplayNames = new ArrayList<>();
				boolean isBasedata = prop instanceof IBasedataField;
				boolean isMultiLang = prop instanceof MuliLangTextProp;
				boolean isLargeText = prop instanceof LargeTextProp;
				// A basedata field with no template row leaves props empty, which later selects
				// the default code and name columns.
				if (isBasedata && templateRow != null) {
					// 引用字段，根据模板获取该引用字段导入时使用的字段
					prepareBasedataProps(props, dataKeyProps, propDisplayNames, templateRow, prop, currLang);
				} else if (isLargeText) {
					// 大文本类型时，增加发布到的Html字段
					prepareLargeTextProps(props, propDisplayNames, prop, propName);
				}
				Map<String, Object> property = new HashMap<>(16);
				property.put("propName", propName);
				// Fields without a template row carry no entity description and no must-input
				// flag.
				if (templateRow != null) {
					// 显示模板描述
					property.put(ENTITY_TEMPLATE_DESC_KEY, templateRow.getString(ENTITY_TEMPLATE_DESC_KEY));
					property.put(ENTITY_IS_MUST_INPUT, templateRow.getString(ENTITY_IS_MUST_INPUT));
				}
				// Properties that are not id, pid, a field property or a basedata property get an
				// empty header.
				LocaleString displayName = null;
				if (isID) {
					displayName = new LocaleString(ResManager.loadKDString("匹配id",
							"ExportEntryWriterBuilder_0",BOS_EXPORT));
				} else if (isPID) {
					displayName = new LocaleString(
							ResManager.loadKDString("上级内码", "ImportEntryWriterBuilder_1", BOS_IMPORT));
				} else if (prop instanceof FieldProp) {
					displayName = prop.getDisplayName();
				} else if (prop instanceof BasedataProp) {
					displayName = prop.getDisplayName();
				} else if (prop instanceof MulBasedataProp) {
					displayName = prop.getDisplayName();
				}
				property.put("DisplayName", displayName == null ? "" : displayName.toString());
				// The chain stops at the first matching type, so branch order decides the input
				// type of a property matching several tests.
				if (isID) {
					property.put(INPUT_TYPE_KEY, ID);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString(
							"更新数据时，该字段是匹配数据的唯一标识，新增数据时无需导入该字段",
							"ExportEntryWriterBuilder_8", BOS_EXPORT));
				} else if (isPID) {
					property.put(INPUT_TYPE_KEY, PID);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString(
							"上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系。",
							"ImportEntryWriterBuilder_2", BOS_IMPORT));
				} else if (isLargeText) {
					property.put(INPUT_TYPE_KEY, "largetext");
				} else if (isMultiLang) {
					property.put(INPUT_TYPE_KEY, "multilang");
				} else if (prop instanceof TextProp || prop instanceof VarcharProp) {
					property.put(INPUT_TYPE_KEY, "varchar");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本", "ExportWriterBuilder_12", BOS_EXPORT));
				} else if (prop instanceof AdminDivisionProp) {
					property.put(INPUT_TYPE_KEY, "varchar");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本，示例：中国/广东/深圳/南山/科技园",
							"ExportWriterBuilder_28", BOS_EXPORT));
				} else if (prop instanceof DecimalProp) {
					property.put(INPUT_TYPE_KEY, "decimal");
					Map<String, Object> decimalformat = new HashMap<>();
					// 精度
					decimalformat.put("precision", ((DecimalProp) prop).getScale());
					property.put(INPUT_DECIMAL_FORMAT, decimalformat);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("数字", "ExportWriterBuilder_13", BOS_EXPORT));
				} else if (isBasedata) {
					// Flex fields are marked flex, not basedata, so the plugin import-type and
					// drop-down steps leave them out.
					property.put(INPUT_TYPE_KEY, prop instanceof FlexProp ? "flex" : "basedata");// 固定的
					property.put(INPUT_PROPKEY, props);
					property.put(INPUT_PROPNAME, propDisplayNames);
				} else if (prop instanceof TimeProp) {
					property.put(INPUT_TYPE_KEY, "time");// 固定的
					// When the time field belongs to a time range, the range field in the same
					// entity whose start or end key equals this property is recorded as PropType,
					// with isStart telling which end; if several match, the last one wins.
					if(StringUtils.isNotEmpty(((TimeProp) prop).getRelateTimeRange())){
					Optional<Entity<?, ?>> firstEntity = entityMetadata.getEntitys().stream().filter(i ->
							StringUtils.equals(i.getKey(), prop.getParent().getName())).findFirst();

						if(firstEntity.isPresent()){
							Entity<?, ?> entity = firstEntity.get();
							for ( EntityItem<?> item : entity.getItems()){
								if(item instanceof TimeRangeField){
									if(((TimeRangeField) item).getStartDateFieldKey().equals(prop.getName())){
										property.put("PropType", ((TimeRangeField) item).getKey());
										property.put("isStart","true");
									}else if(((TimeRangeField) item).getEndDateFieldKey().equals(prop.getName())){
										property.put("PropType", ((TimeRangeField) item).getKey());
										property.put("isStart","false");
									}
								}
							}
						}
					}
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("时间，示例：12:00:00",
							"ExportWriterBuilder_14", BOS_EXPORT));
				} else if (prop instanceof DateProp) {
					property.put(INPUT_TYPE_KEY, "date");// 固定的
					putDatePropRangeFieldName(entityMetadata, prop, property);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期，示例：2018-05-01",
							"ExportWriterBuilder_15", BOS_EXPORT));
				} else if (prop instanceof DateTimeProp) {
					property.put(INPUT_TYPE_KEY, "datetime");// 固定的
					putDatePropRangeFieldName(entityMetadata, prop, property);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00",
							"ExportWriterBuilder_16", BOS_EXPORT));
				} else if (prop instanceof BooleanProp) {
					// Boolean input type is a two-element array of localized yes and no labels
					// rather than a type name.
					property.put("PropType", "BooleanProp");
					property.put(INPUT_TYPE_KEY,
							new String[] { ResManager.loadKDString("是", "ExportWriterBuilder_17", BOS_EXPORT),
									ResManager.loadKDString("否", "ExportWriterBuilder_18", BOS_EXPORT) });// 固定的
					property.put(INPUT_DESC_KEY,
							ResManager.loadKDString("选项，是/否", "ExportWriterBuilder_19", BOS_EXPORT));
				} else if (prop instanceof ComboProp) {
					try {
						// Works on a copy so removing hidden items leaves the property's own list
						// intact; index is stepped back after each removal so the item shifted
						// into that slot is checked too, e.g. hidden items at 1 and 2 are both
						// removed.
						List<ValueMapItem> itemList = new ArrayList<>(((ComboProp) prop).getComboItems());
						for (int index = 0; index < itemList.size(); index++) {
							if(!itemList.get(index).isItemVisible()) {
								itemList.remove(index);
								index--;
							}
						}
						String[] items = new String[itemList.size()];
						String[] itemDesc = new String[itemList.size()];
						for (int index = 0; index < itemList.size(); index++) {
							// Each option is written as its name, then " # ", then its stored
							// value, so an import can map the chosen text back to the value.
							items[index] = itemList.get(index).getName() + " # " + itemList.get(index).getValue();
							itemDesc[index] = itemList.get(index).getName().toString();
						}
						property.put(INPUT_TYPE_KEY, items);
						property.put("PropType", "ComboProp");
						if (prop instanceof MulComboProp) {
							property.put("PropType", "MulComboProp");
							// 下拉列表
							if (itemDesc.length == 0) {
								property.put(INPUT_DESC_KEY, String.format(
										ResManager.loadKDString("多个选项以‘,’分隔", "ImportEntryWriterBuilder_8", BOS_IMPORT)));
							} else {
								property.put(INPUT_DESC_KEY,
										String.format(ResManager.loadKDString("可选项：%s，多个选项以“,”分隔。",
												"ImportEntryWriterBuilder_5", BOS_IMPORT), String.join("、", itemDesc)));
							}
						}
					} catch (Exception e) {
						log.error(e);
						throw new KDBizException(String.format(
								ResManager.loadKDString("获取下拉列表%1$s的选项失败：key=%2$s", "ImportEntryWriterBuilder_6", BOS_IMPORT),
								prop.getDisplayName(), prop.getName()));
					}
				}
				// DataKey names the sub-value that imported cells map to: the current language,
				// the large-text marker, the flex value, or the basedata import keys.
				if (isMultiLang) {
					property.put(INPUT_DATA_KEY, currLang);
				} else if (isLargeText) {
					property.put(INPUT_DATA_KEY, "largetext");
				} else if (prop instanceof FlexProp) {
					property.put(INPUT_DATA_KEY, "value");
				} else if (prop instanceof IBasedataField) {
					List<String> mulDataKey = null;
					// Multi-basedata keys are routed through fbasedataid, so import property
					// number becomes fbasedataid.number.
					if (prop instanceof MulBasedataProp) {
						mulDataKey = new ArrayList<>(props.size());
						for (String p : props) {
							mulDataKey.add("fbasedataid." + p);
						}
					}
					property.put(INPUT_DATA_KEY, mulDataKey == null ? dataKeyProps : mulDataKey);
				}

				// These types occupy several columns, listed in flexColumn under propName; every
				// other field takes a single column.
				if (isBasedata || isMultiLang || isLargeText) {
					List<String> items = new ArrayList<>();
					List<String> display = new ArrayList<>();
					List<String> desc = new ArrayList<>();
					if (prop instanceof FlexProp) {
						// 弹性域字段，每组导出3列：值、编码、名称
						for (int i = 0; i < flexGroups; i++) {
							items.add(propName);
							display.add(prop.getDisplayName().getLocaleValue());
							desc.add( "");
							items.add(propName + "." + NUMBER);
							display.add(codeToName(NUMBER));
							desc.add(ResManager.loadKDString(
									"如果弹性域类型为文本或数值类型，不需要维护该列数据",
									"ExportWriterBuilder_20", BOS_EXPORT));
							items.add(propName + ".name");
							display.add(codeToName("name"));
							desc.add("");
						}
					} else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
						boolean isMulBasedata = prop instanceof MulBasedataProp;
						String basedataColumnKey = propName;
						String basedataColumnName = prop.getDisplayName().getLocaleValue();
						// Without a template-chosen import property, item-class fields get the
						// code and name pair of setItemClassProps and other basedata fields the
						// code and name pair of setDefaultBasedataProps.
						if (props.isEmpty()) {
							if(prop instanceof  ItemClassProp){
								setItemClassProps(propName, prop, basedataColumnName, items, display, desc);
							}else {
								setDefaultBasedataProps(propName, prop, items, display, desc);
							}
						} else {
							for (String p : props) {
								items.add(basedataColumnKey + "." + p);
								// Only the first column gets a hint, which names code or name
								// depending on whether the property is name; further columns get
								// no description.
								if (desc.isEmpty()) {
									// 第一个为基础资料和多基础资料类型时，给提示
									desc.add(String.format(ResManager.loadKDString("%1$s，支持录入%2$s",
											"ImportEntryWriterBuilder_7", BOS_IMPORT), isMulBasedata
											? ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21", BOS_EXPORT)
											: ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT),
											"name".equals(p) ? kdName : kdCode));
								}
							}
							for (int i = 0; i < propDisplayNames.size(); i++) {
								display.add(basedataColumnName + "." + propDisplayNames.get(i));
							}
						}
					} else if (isMultiLang) {
						String comment = ResManager.loadKDString("文本", "ExportWriterBuilder_12", BOS_EXPORT);
						for (EnabledLang lang : enableLangs) {
							// The current language's column is inserted at the front, so enabled
							// languages A and B with B current give f.B then f.A.
							if (lang.number.equals(currLang)) {
								items.add(0, propName + "." + lang.number);
								display.add(0, this.getDisplayName(prop) + "." + lang.name);
								desc.add(0, comment);
							} else {
								items.add(propName + "." + lang.number);
								display.add(this.getDisplayName(prop) + "." + lang.name);
								desc.add(comment);
							}
						}
					} else if (isLargeText) {
						// Uses the value column and the _tag column filled by
						// prepareLargeTextProps.
						for (String p : props) {
							items.add(p);
						}
						for(int i =0;i< propDisplayNames.size();i++){
							display.add(propDisplayNames.get(i));
						}

					}
					// The three lists are parallel, one entry per sub-column, and col advances by
					// their count, e.g. two for default basedata code and name columns.
					writer.flexColumn.put(propName, items);
					writer.flexColumnDisplay.put(propName, display);
					writer.flexColumnDesc.put(propName, desc);
					col = col + items.size();
				} else {
					col++;
				}
				// fields keeps insertion order, which matches the order columns were counted.
				writer.fields.add(propName);
				writer.properties.put(propName, property);
			}
		}
		return col;
	}

	/**
	 * Same range lookup as the time branch of parse, against date range fields: only when the
	 * property names a related range, with the matching range's key stored as PropType and isStart
	 * set to true or false.
	 */
	private static void putDatePropRangeFieldName(EntityMetadata entityMetadata, IDataEntityProperty prop,
			Map<String, Object> property) {
		if(StringUtils.isNotEmpty(((DateTimeProp) prop).getRelateDateTimeRange())){
			Optional<Entity<?, ?>> firstEntity = entityMetadata.getEntitys().stream().filter(i ->
					StringUtils.equals(i.getKey(), prop.getParent().getName())).findFirst();
			if(firstEntity.isPresent()){
				Entity<?, ?> entity = firstEntity.get();
				for ( EntityItem<?> item : entity.getItems()){
					if(item instanceof DateRangeField){
						if(((DateRangeField) item).getStartDateFieldKey().equals(prop.getName())){
							property.put("PropType",((DateRangeField) item).getKey());
							property.put("isStart","true");
						}else if(((DateRangeField) item).getEndDateFieldKey().equals(prop.getName())){
							property.put("PropType",((DateRangeField) item).getKey());
							property.put("isStart","false");
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a code column and a name column using the referenced basedata type's own number and
	 * name properties; a field Customer with number property number would get key customer.number
	 * and header Customer followed by that property's display name.
	 */
	private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items,
										 List<String> display, List<String> desc) {
		boolean isMulBasedata = prop instanceof MulBasedataProp;
		String basedataColumnKey = propName;
		String basedataColumnName = prop.getDisplayName().getLocaleValue();

		String bdNumProp = this.getBasedataNumberProp((IBasedataField) prop);
		String bdNameProp = this.getBasedataNameProp((IBasedataField) prop);
		String disPlayNumber = basedataColumnName + appendName((IBasedataField) prop, bdNumProp);
		String disPlayName = basedataColumnName + appendName((IBasedataField) prop, bdNameProp);

		items.add(basedataColumnKey + "." + bdNumProp);
		display.add(disPlayNumber);
		desc.add(String.format(ResManager.loadKDString("%s，支持录入编码", "ExportWriterBuilder_23", BOS_EXPORT)
				, isMulBasedata ?
						ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21", BOS_EXPORT) :
						ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT)));

		items.add(basedataColumnKey + "." + bdNameProp);
		display.add(disPlayName);
		desc.add(String.format(ResManager.loadKDString("%s，支持录入名称", "ExportWriterBuilder_24", BOS_EXPORT)
				, isMulBasedata ?
						ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21", BOS_EXPORT) :
						ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT)));
	}

	/**
	 * Like the default pair, but headers are built from a localized pattern around the field's
	 * display name and the hints describe multi-category basedata.
	 */
	private void setItemClassProps(String propName, IDataEntityProperty prop, String basedataColumnName,
								   List<String> items, List<String> display, List<String> desc) {
		String basedataColumnKey = propName;
		String bdNumProp = this.getBasedataNumberProp((IBasedataField) prop);
		String bdNameProp = this.getBasedataNameProp((IBasedataField) prop);
		String disPlayNumber = String.format(ResManager.loadKDString("%s、编码",
				"ImportEntryWriterBuilder_0", BOS_EXPORT), basedataColumnName);
		String disPlayName = String.format(ResManager.loadKDString("%s、名称",
				"ImportEntryWriterBuilder_1", BOS_EXPORT), basedataColumnName);

		items.add(basedataColumnKey + "." + bdNumProp);
		display.add(disPlayNumber);
		desc.add(ResManager.loadKDString("多类别基础资料，支持录入编码", "ExportWriterBuilder_26", BOS_EXPORT));

		items.add(basedataColumnKey + "." + bdNameProp);
		display.add(disPlayName);
		desc.add(ResManager.loadKDString("多类别基础资料，支持录入名称", "ExportWriterBuilder_27", BOS_EXPORT));
	}

    /**
     * The second column is the sibling property named propName plus _tag in the same entity; if
     * that property is absent its header is an empty string.
     */
    private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop, String propName) {
        props.add(propName);
        propDisplayNames.add(this.getDisplayName(prop));
        props.add(propName + "_tag");
        propDisplayNames.add(this.getDisplayName(prop.getParent().getProperties().get(propName + "_tag")));
    }

    private void prepareBasedataProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, DynamicObject templateRow, IDataEntityProperty prop, String currLang) {
        // Template value naming the basedata property users type in cells, such as number or name.
        String imptPropName = templateRow.getString("importprop");
		if(prop instanceof ItemClassProp) {
			this.prepareItemClassProps(props, dataKeyProps, propDisplayNames, imptPropName, currLang);
			return;
		}
        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();

		// The generic keys number and name are replaced by the basedata type's actual number and
		// name properties; any other key is used unchanged.
		switch (imptPropName) {
			case "number":
				//防止基础资料将number字段写死
				if (!imptPropName.equals(refPropType.getNumberProperty())) {
					imptPropName = refPropType.getNumberProperty();
				}
				break;
			case "name":
				//防止基础资料将name字段写死
				if (!imptPropName.equals(refPropType.getNameProperty())) {
					imptPropName = refPropType.getNameProperty();
				}
				break;
		}

        DataEntityPropertyCollection properties = refPropType.getProperties();
        IDataEntityProperty refprop = properties.get(imptPropName);
        // A blank import property adds nothing, leaving props empty so default columns are used; a
        // multi-language referenced property gets the current language appended to its data key.
        if (StringUtils.isNotBlank(imptPropName)) {
            props.add(imptPropName);
            dataKeyProps.add(refprop instanceof MuliLangTextProp ? imptPropName + "." + currLang : imptPropName);
            propDisplayNames.add(refprop != null ? this.getDisplayName(refprop) : imptPropName);
        }
    }

    /**
     * Item-class import properties are not checked against a basedata type; name gets the current
     * language appended to its data key, and the header part is always the code label.
     */
    private void prepareItemClassProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames, String imptPropName, String currLang) {
        if (StringUtils.isNotEmpty(imptPropName)) {
            props.add(imptPropName);
            dataKeyProps.add("name".equals(imptPropName) ? imptPropName + "." + currLang : imptPropName);
            propDisplayNames.add(kdCode);
        }
    }

	/**
	 * Reads the number property key from the field's referenced basedata type; getBasedataNameProp
	 * does the same for the name key.
	 */
	private String getBasedataNumberProp(IBasedataField prop){
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNumberProperty();
    }

    private String getBasedataNameProp(IBasedataField prop){
        BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
        return entityType.getNameProperty();
    }

	/**
	 * A field passes the filter in parse only when it is importable.
	 */
	private boolean isFieldExportable(IDataEntityProperty prop) {
		return ((IFieldHandle) prop).isImportable();
	}

	/**
	 * Searches this entity type for the controlling property and then each parent type in turn; a
	 * blank name counts as exportable, while running out of parents without finding it counts as
	 * not exportable.
	 */
	private boolean isControlFieldExportable(IDataEntityType entityType, String propName) {
		if (StringUtils.isNotBlank(propName)) {
			if (entityType == null) {
				return false;
			}
			IFieldHandle prop = (IFieldHandle) entityType.getProperties().get(propName);
			if (prop == null) {
				return this.isControlFieldExportable(entityType.getParent(), propName);
			} else {
				return prop.isImportable();
			}
		}
		return true;
	}

	/**
	 * Header suffix is a dot plus the referenced property's display name, or a dot plus the raw
	 * key when the basedata type lacks that property.
	 */
	private String appendName(IBasedataField prop, String propName){
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		IDataEntityProperty bdProp = entityType.getProperty(propName);
		if (entityType.getProperty(propName) != null) {
			return "." + bdProp.getDisplayName();
		} else {
			return "." + propName;
		}
	}

	/**
	 * Maps number and name to the localized code and name labels; any other key is returned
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
	 * Falls back to the property key when the display name is blank, and to an empty string for a
	 * null property.
	 */
	private String getDisplayName(IDataEntityProperty prop) {
		if (prop == null) {
			return "";
		}
		LocaleString displayName = prop.getDisplayName();
		if (StringUtils.isBlank(displayName)) {
			return prop.getName();
		}
		return displayName.toString();
	}

	/**
	 * Walks the writer and every nested entry writer; only columns typed basedata with a non-empty
	 * import list contribute their first import property.
	 */
	private void setBaseDataImportType(ExportWriterFormat format, Map<String, String> baseDataImportType) {
		if (format == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> property : format.properties.entrySet()) {
			Object inputType = property.getValue().get(INPUT_TYPE_KEY);
			if (inputType != null && inputType.toString().equals("basedata")) {
				Object importProp = property.getValue().get(INPUT_PROPKEY);
				if (importProp instanceof List) {
					if (!((List<?>) importProp).isEmpty()) {
						baseDataImportType.put(property.getKey(), ((List<?>) importProp).get(0).toString());
					}
				}
			}
		}
		for (ExportWriterFormat exportWriterFormat : format.next) {
			this.setBaseDataImportType(exportWriterFormat, baseDataImportType);
		}
	}

	/**
	 * Walks the same tree with the same test, replacing INPUT_VALUES on each qualifying column
	 * with the list stored under its property name.
	 */
	private void setBaseDataImportValues(ExportWriterFormat format, Map<String, List<String>> baseDataDropDownValues) {
		if (format == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> property : format.properties.entrySet()) {
			Object inputType = property.getValue().get(INPUT_TYPE_KEY);
			if (inputType != null && inputType.toString().equals("basedata")) {
				Object importProp = property.getValue().get(INPUT_PROPKEY);
				if (importProp instanceof List) {
					if (!((List<?>) importProp).isEmpty()) {
						property.getValue().put(INPUT_VALUES, baseDataDropDownValues.getOrDefault(property.getKey(), new ArrayList<>()));
					}
				}
			}
		}
		for (ExportWriterFormat exportWriterFormat : format.next) {
			this.setBaseDataImportValues(exportWriterFormat, baseDataDropDownValues);
		}
	}
}
