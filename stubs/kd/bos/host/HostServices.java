/*
 * Stand-in for the platform host: its platform services, answering from the input. Languages from
 * "settings.languages"; export settings from "exportSettings.<entity>"; operations from the entity
 * definition's "operations"; permission grants from "grants.<userId>.<entity>" (permission item ids);
 * the fields a user may not read from "fieldRules.<userId>.<entity>" (field keys), how the privacy
 * centre masks a field from "desensitize.<entity>.<field>" ({regex, replacement});
 * bill numbers from a counter per entity; operation logs are kept in LOGS; the rows with attachments
 * from "attachments.<entity>" (primary keys as text). The layout of an import or
 * export template is the module's own ExportWriterBuilder's. Public parameter forms from
 * "parameters.public.<form id>".
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.metadata.ExportWriterBuilder;
import kd.bos.service.metadata.MetadataService;

/**
 * Implements every host service interface over the input sections listed in its header; the only
 * state it keeps is LOGS and the per-entity counters in NUMBERS, both static, so they last as long
 * as the class. checkPermission answers through isGranted, which looks only at the user, the
 * entity and the permission item. The export settings read through exportSetting, which yields an
 * empty object for an entity without settings, so each Optional is then empty and each boolean
 * false. getNumber counts from 1 per entity: a first call for po_order gives PO_ORDER-00001.
 */
public class HostServices implements IInteService, IExportService, MetadataService, PermissionService, ILogService,
    ICodeRuleService, IAttachmentService, IAttachmentModelProxy, IParameterReaderService {

    /** The operation logs written, in order. */
    public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();
    private static final Map<String, AtomicInteger> NUMBERS = new ConcurrentHashMap<>();

    /** Whether the input grants the user the permission item on the entity. */
    public static boolean isGranted(long userId, String entityNumber, String permItemId) {
        JSONObject user = HostInput.section("grants").getJSONObject(String.valueOf(userId));
        JSONArray items = user == null ? null : user.getJSONArray(entityNumber);
        return items != null && items.contains(permItemId);
    }

    @Override
    public String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata) {
        return new ExportWriterBuilder().build(formId, templateId, pluginClassName, extenddata);
    }

    @Override
    public List<String> loadEntityAllOperationMeta(String entityNumber) {
        List<String> operations = new ArrayList<>();
        JSONArray defs = HostInput.definition(entityNumber).getJSONArray("operations");
        for (Object op : defs == null ? new JSONArray() : defs) {
            operations.add(((JSONObject)op).toJSONString());
        }
        return operations;
    }

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        JSONArray items = HostInput.section("settings").getJSONArray("languages");
        for (Object item : items == null ? new JSONArray() : items) {
            JSONObject lang = (JSONObject)item;
            langs.add(new EnabledLang(lang.getString("number"), lang.getString("name"),
                lang.getBooleanValue("default")));
        }
        return langs;
    }

    private static JSONObject exportSetting(String entityNumber) {
        JSONObject setting = HostInput.section("exportSettings").getJSONObject(entityNumber);
        return setting == null ? new JSONObject() : setting;
    }

    @Override
    public Map<String, Boolean> getSettingOfMultilang(String entityNumber) {
        Map<String, Boolean> setting = new HashMap<>();
        JSONObject multilang = exportSetting(entityNumber).getJSONObject("multilang");
        if (multilang != null) {
            multilang.forEach((lang, on) -> setting.put(lang, (Boolean)on));
        }
        return setting;
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtImportTemplate(String entityNumber) {
        return Optional.ofNullable(exportSetting(entityNumber).getBoolean("fillParentAtImportTemplate"));
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtExportTemplate(String entityNumber) {
        return Optional.ofNullable(exportSetting(entityNumber).getBoolean("fillParentAtExportTemplate"));
    }

    @Override
    public Optional<Boolean> getSettingOfIsCsvFileAtExportTemplate(String entityNumber) {
        return Optional.ofNullable(exportSetting(entityNumber).getBoolean("csvAtExportTemplate"));
    }

    @Override
    public Optional<Boolean> getSettingOfIsCsvFileAtList(String entityNumber) {
        return Optional.ofNullable(exportSetting(entityNumber).getBoolean("csvAtList"));
    }

    @Override
    public Optional<Map<String, String>> getSettingOfExportAtt(String entityNumber) {
        return stringMap(exportSetting(entityNumber).getJSONObject("exportAtt"));
    }

    @Override
    public Optional<Map<String, String>> getSettingOfExportImg(String entityNumber) {
        return stringMap(exportSetting(entityNumber).getJSONObject("exportImg"));
    }

    private static Optional<Map<String, String>> stringMap(JSONObject json) {
        if (json == null) {
            return Optional.empty();
        }
        Map<String, String> map = new HashMap<>();
        json.forEach((k, v) -> map.put(k, String.valueOf(v)));
        return Optional.of(map);
    }

    @Override
    public int checkPermission(long userId, String dimType, List<Long> orgIds, String appId, String entityNum,
        String permItemId) {
        return isGranted(userId, entityNum, permItemId) ? 1 : 0;
    }

    @Override
    public FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        FieldControlRules rules = new FieldControlRules();
        JSONObject user = HostInput.section("fieldRules").getJSONObject(String.valueOf(userId));
        JSONArray fields = user == null ? null : user.getJSONArray(entityNum);
        if (fields != null) {
            FieldControlRule rule = new FieldControlRule();
            rule.setCanNotReadRuleFields(new ArrayList<>());
            rule.setCanNotWriteRuleFields(new ArrayList<>());
            rule.setCanNotReadFields(new HashSet<>(fields.toJavaList(String.class)));
            rule.setCanNotWriteFields(new HashSet<>());
            rules.getFieldControlRuleDtos().add(new FieldControlRuleDto(rule));
        }
        return rules;
    }

    /** A field's value as the privacy centre masks it: its rule's regex replaced, else unchanged. */
    public static Object desensitize(IDataEntityProperty prop, Object value) {
        IDataEntityType entity = prop == null ? null : prop.getParent();
        while (entity != null && entity.getParent() != null) {
            entity = entity.getParent();
        }
        JSONObject fields = entity == null ? null : HostInput.section("desensitize").getJSONObject(entity.getName());
        JSONObject rule = fields == null ? null : fields.getJSONObject(prop.getName());
        return rule == null || value == null ? value
            : value.toString().replaceAll(rule.getString("regex"), rule.getString("replacement"));
    }

    @Override
    public void addLog(AppLogInfo info) {
        LOGS.add(info);
    }

    @Override
    public void addLog(OpLogAppInfo info) {
        LOGS.add(info);
    }

    @Override
    public String getNumber(String entityNumber, DynamicObject obj, String orgId) {
        return entityNumber.toUpperCase() + "-"
            + String.format("%05d", NUMBERS.computeIfAbsent(entityNumber, k -> new AtomicInteger()).incrementAndGet());
    }

    @Override
    public boolean checkFilePermission() {
        return HostInput.section("settings").getBooleanValue("checkFilePermission");
    }

    @Override
    public Set<Object> filterExistAttachmentByExport(String entityNumber, HashSet<Object> pkIds) {
        Set<Object> withAttachments = new HashSet<>();
        JSONObject rows = HostInput.section("attachments").getJSONObject(entityNumber);
        for (Object pkId : pkIds) {
            if (rows != null && rows.containsKey(String.valueOf(pkId))) {
                withAttachments.add(String.valueOf(pkId));
            }
        }
        return withAttachments;
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtList(String entityNumber) {
        return Optional.ofNullable(exportSetting(entityNumber).getBoolean("fillParentAtList"));
    }

    @Override
    public boolean getSettingOfExportSummaryLine(String entityNumber) {
        return exportSetting(entityNumber).getBooleanValue("summaryLine");
    }

    @Override
    public Map<String, Object> loadPublicParameterFromCache(String formId) {
        JSONObject values = HostInput.section("parameters").getJSONObject("public") == null ? null
            : HostInput.section("parameters").getJSONObject("public").getJSONObject(formId);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }
}
