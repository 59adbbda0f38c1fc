package kd.bos.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DateProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.dto.ExportPermissionParam;
import kd.bos.form.mservice.ExportPermissionService;
import kd.bos.host.HostClient;
import kd.bos.host.HostFileService;
import kd.bos.host.HostServices;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.host.DataStore;
import kd.bos.host.HostInput;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.metadata.ExportWriterBuilder;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The start: plays the platform's part for one job of the module on an input file.
 * Usage: ExportExample JOB [input.json] [job arguments]
 * J1 (import template download): [formId] [templateId] [pluginClassName]
 * J2 (list export by template): [formId] [operation key] [selected primary keys, comma-separated; "all" for none;
 *    "bill:<primary key>" or "bill:new" to run it on a bill view]
 * J2-EXPT (list export by export template): [formId] [templateId] [selected primary keys, comma-separated]
 * J3 (progress form controls): [cancel|background] [formId] [operation key], on the whole list
 * J4 (list export by list columns): as J2, with the byList operation by default
 * J5 (entry grid export): [formId] [bill primary key] [operation key] [selected entry rows (0-based), comma-separated; "all" for none]
 * J6 (entry export by entry template): [formId] [bill primary key] [operation key]
 * J7, J8, J9 (export logs; an export of the example's rows runs first): J7 [opener: menu or entity] [finishtime
 * from] [to]; J8 [opener] [log primary key] [password when asked]; J9 [deletefile or deletedata] [log primary keys]
 * J10 (scheduled clean-up of import/export files): [task class, default both]
 * J11 (export permission service): [userId] [entity] [permission item]
 */
public class ExportExample {

    public static final File OUT = new File("target/example-out");

    public static void main(String[] args) throws Exception {
        // With no arguments the job is J1 on example/demo.json. A second argument always names the
        // input file, so job arguments start at index 2.
        String job = args.length > 0 ? args[0] : "J1";
        HostInput.load(args.length > 1 ? args[1] : "example/demo.json");
        // This must follow HostInput.load because it reads the "files" section. It must run before
        // any job, because J8 downloads and J10 reports whether those paths are still stored.
        storeInputFiles();
        JSONObject example = HostInput.section("example");
        try {
            run(job, args, example);
        } catch (KDException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String job, String[] args, JSONObject example) throws Exception {
        switch (job) {
            case "J1":
                File file = downloadImportTemplate(arg(args, 2, example.getString("formId")),
                    Long.parseLong(arg(args, 3, "0")), arg(args, 4, null));
                System.out.println("import template: " + file.getAbsolutePath());
                break;
            case "J2":
                File exported;
                String selected = arg(args, 4, selected(example));
                String formId = arg(args, 2, example.getString("formId"));
                String operation = arg(args, 3, example.getString("listOperation"));
                // A "bill:" prefix is 5 characters, so "bill:1004" opens bill 1004 and "bill:new"
                // opens a new bill. For "all", split still runs, but exportList ignores the keys
                // when exportAll is true.
                exported = selected.startsWith("bill:") ? exportBill(formId, selected.substring(5), operation)
                    : exportList(formId, operation, "all".equals(selected), selected.split(","));
                FormView.CLIENT.forEach(System.out::println);
                printOperationLogs();
                printExported(exported);
                break;
            case "J2-EXPT":
                exported = exportByExportTemplate(arg(args, 2, example.getString("formId")),
                    Long.parseLong(arg(args, 3, example.getString("exportTemplate"))),
                    arg(args, 4, selected(example)).split(","));
                FormView.CLIENT.forEach(System.out::println);
                printExported(exported);
                break;
            case "J3":
                // Only "cancel" maps to btncancel. Any other value, including the default
                // "background", clicks tobackgroud.
                exported = clickOnProgress("cancel".equals(arg(args, 2, "background")) ? "btncancel" : "tobackgroud",
                    arg(args, 3, example.getString("formId")), arg(args, 4, example.getString("listOperation")));
                FormView.CLIENT.forEach(System.out::println);
                printExported(exported);
                break;
            case "J5":
                String rows = arg(args, 5, "all");
                File entryFile = exportEntry(arg(args, 2, example.getString("formId")), arg(args, 3, "1004"),
                    arg(args, 4, "exportentry"), "all".equals(rows) ? new int[0]
                        : Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt).toArray());
                FormView.CLIENT.forEach(System.out::println);
                printExportLogs();
                printExported(entryFile);
                break;
            case "J4":
                String selection = arg(args, 4, selected(example));
                File byList = exportList(arg(args, 2, example.getString("formId")),
                    arg(args, 3, example.getString("byListOperation")), "all".equals(selection), selection.split(","));
                FormView.CLIENT.forEach(System.out::println);
                printOperationLogs();
                printExported(byList);
                break;
            case "J7":
            case "J8":
            case "J9":
                exportList(example.getString("formId"), example.getString("listOperation"), false,
                    selected(example).split(","));
                // This is the key of the last bos_exportlog row, the log the export above just
                // wrote. It throws IndexOutOfBoundsException if the export wrote none.
                String lastLog = String.valueOf(DataStore.rows("bos_exportlog").get(DataStore.rows("bos_exportlog").size() - 1).getPkValue());
                // The client actions and operation logs of the export are dropped, so the later
                // prints show only the log list's actions.
                FormView.CLIENT.clear();
                HostServices.LOGS.clear();
                // J9 always opens the list from the menu, because its args[2] is the toolbar item
                // instead of the opener.
                ListView logList = openLogList("J9".equals(job) ? "menu" : arg(args, 2, "menu"));
                if ("J7".equals(job)) {
                    printLogs(logList.getData(finishtime(arg(args, 3, null), arg(args, 4, null))));
                } else if ("J8".equals(job)) {
                    BillView log = openLog(logList, arg(args, 3, lastLog), arg(args, 4, null));
                    System.out.println("btnexport visible: " + log.isVisible("btnexport"));
                } else {
                    String[] pks = arg(args, 3, lastLog).split(",");
                    deleteLogs(logList, arg(args, 2, "deletefile"), pks);
                    printLogs(logList.getData());
                    for (String pk : pks) {
                        System.out.println("log " + pk + (DataStore.find("bos_exportlog", pk) == null ? " deleted"
                            : ", btnexport visible: " + openLog(logList, pk, null).isVisible("btnexport")));
                    }
                }
                FormView.CLIENT.forEach(System.out::println);
                printOperationLogs();
                File got = downloaded();
                System.out.println("downloaded file: " + (got == null ? "none" : got.getAbsolutePath() + (got.isFile() ? "" : " (not stored)")));
                break;
            case "J10":
                // By default both task classes run, in this order. Pass one class to run only that
                // one.
                for (String task : arg(args, 2, "kd.bos.schdule.ClearHisImpExpFilesTask,kd.bos.schdule.TimedDeleteLogFile").split(",")) {
                    TaskInfo info = runTask(task);
                    System.out.println("task " + task + ": " + info.getStatus() + (info.getFailureReason() == null ? "" : " " + info.getFailureReason()));
                }
                for (String entity : new String[] {"bos_exportlog", "bos_importlog"}) {
                    DataStore.rows(entity).forEach(row -> System.out.println(entity + " " + row.getPkValue() + " "
                        + row.getString("billno") + " isdeleted " + row.getString("isdeleted")));
                }
                HostInput.section("files").keySet().forEach(path -> System.out.println("file " + path
                    + (HostFileService.file(path).isFile() ? " stored" : " gone")));
                break;
            case "J11":
                String entityNum = arg(args, 3, example.getString("formId"));
                // The default permission item is that of the entity's first operation. This throws
                // if the definition has no operations.
                String permItem = arg(args, 4, HostInput.definition(entityNum).getJSONArray("operations").getJSONObject(0).getString("permissionItemId"));
                String userId = arg(args, 2, String.valueOf(RequestContext.get().getCurrUserId()));
                boolean granted = checkExportPermission(Long.valueOf(userId), entityNum, permItem);
                System.out.println("export permission of user " + userId + " on " + entityNum + " " + permItem + ": " + (granted ? "yes" : "no"));
                break;
            case "J6":
                File tplFile = exportEntryByTemplate(arg(args, 2, example.getString("formId")), arg(args, 3, "1004"),
                    arg(args, 4, "exportentrybytpl"));
                FormView.CLIENT.forEach(System.out::println);
                printExportLogs();
                printExported(tplFile);
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /** The example's "selected" primary keys, comma-separated. */
    private static String selected(JSONObject example) {
        // Only the brackets are stripped. [1001,1002] gives "1001,1002", but string elements keep
        // their quotes, as in "\"1001\"".
        return example.getJSONArray("selected").toJSONString().replaceAll("[\\[\\]]", "");
    }

    private static void printOperationLogs() {
        HostServices.LOGS.forEach(log -> System.out.println("[log] " + log));
    }

    private static void printExportLogs() {
        DataStore.rows("bos_exportlog").forEach(log -> System.out.println("[exportlog] "
            + log.getString("billno") + " expttype " + log.get("expttype") + " " + log.get("downloadurl")));
    }

    private static void printExported(File exported) {
        System.out.println("exported file: " + (exported == null ? "none" : exported.getAbsolutePath()));
    }

    private static String arg(String[] args, int index, String defaultValue) {
        // An empty argument counts as missing. That allows "" to skip a position, as in: J2
        // in.json "" save.
        return args.length > index && !args[index].isEmpty() ? args[index] : defaultValue;
    }

    /** J1, as the platform's web action does it: the builder's layout, then the header and the entity's rows. */
    public static File downloadImportTemplate(String formId, long templateId, String pluginClassName)
        throws IOException {
        String layout = new ExportWriterBuilder().build(formId, templateId, pluginClassName, null);
        List<ExportWriterFormat> formats = JSON.parseArray(layout, ExportWriterFormat.class);
        OUT.mkdirs();
        File file = new File(OUT, formId + "_" + templateId + ".xlsx");
        try (SXSSFWorkbook wb = new SXSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            // Only the first format names the sheet and receives data rows. An empty layout throws
            // here.
            SXSSFSheet sheet = wb.createSheet(formats.get(0).displayName);
            ExportSheetStyle styles = new ExportSheetStyle(wb);
            ExportWriter.writeHeader(wb, sheet, styles, formats);
            // The first data row has index 4, the fifth sheet row.
            int rowIndex = 4;
            for (DynamicObject row : DataStore.rows(formats.get(0).name)) {
                // The index advances at least one row even when writeData reports 0, so the next
                // row never overwrites this one. A bill written as 3 lines moves the next bill 3
                // rows down.
                rowIndex += Math.max(1, ExportWriter.writeData(wb, sheet, styles, toJson(row), rowIndex,
                    formats.get(0), false, null, false));
            }
            wb.write(out);
        }
        return file;
    }

    /**
     * J2, as the platform drives it: opens the entity's list with the rows selected (none: the user's
     * option "export all" is on), runs the list operation, answers each confirm Yes, and lets the client
     * poll the progress form until it closes. Returns the downloaded file, or null.
     */
    public static File exportList(String formId, String operationKey, boolean exportAll, String... selected)
        throws InterruptedException {
        // Clearing here makes downloaded() see only this export's download actions.
        FormView.CLIENT.clear();
        // With exportAll the selection is passed empty, whatever keys were given.
        ListView list = ListView.open(formId, exportAll, exportAll ? new Object[0] : selected);
        list.invokeOperation(operationKey);
        answerAndPoll(MessageBoxResult.Yes);
        return downloaded();
    }

    /**
     * J2 by an export template: on the list with the rows selected, the progress form is opened as an
     * operation whose template type is "EXPT" opens it; the client polls until it closes.
     */
    public static File exportByExportTemplate(String formId, long templateId, String... selected)
        throws InterruptedException {
        FormView.CLIENT.clear();
        // The cast passes the keys as the varargs array itself rather than as one element.
        ListView list = ListView.open(formId, false, (Object[])selected);
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_exportdataprogress");
        progress.setCustomParam("entitynumber", formId);
        progress.setCustomParam("entityname", list.getFormShowParameter().getCaption());
        progress.setCustomParam("templateId", String.valueOf(templateId));
        progress.setCustomParam("fillparent", "true");
        progress.setCustomParam("byList", "null");
        progress.setCustomParam("billViewExport", false);
        progress.setCustomParam("EXPORT_LIST_TYPE", "EXPT");
        list.showForm(progress);
        answerAndPoll(MessageBoxResult.Yes);
        return downloaded();
    }

    /**
     * J3: the whole list (or the given rows) is exported; once the task runs, the user clicks the progress
     * form's button (btncancel or tobackgroud) and confirms. The example waits for the task to end; a task sent to
     * the background is then clicked in the task list, which shows its progress form again.
     * Returns the file last downloaded, or null.
     */
    public static File clickOnProgress(String button, String formId, String operationKey, Object... selected)
        throws Exception {
        FormView.CLIENT.clear();
        ListView list = ListView.open(formId, selected.length == 0, selected);
        list.invokeOperation(operationKey);
        FormView progress = null;
        // The loop waits until the progress form is open and has cached export_taskid, answering
        // confirms meanwhile. Before that there is no task for the button to act on.
        while (progress == null || progress.getPageCache().get("export_taskid") == null) {
            if (list.hasConfirm()) {
                list.answerConfirm(MessageBoxResult.Yes);
            }
            HostClient.pollOnce();
            progress = (FormView)SessionManager.getCurrent().getViews().stream()
                .filter(v -> "bos_exportdataprogress".equals(v.getFormShowParameter().getFormId())
                    && !((FormView)v).isClosed()).findFirst().orElse(null);
        }
        String taskId = progress.getPageCache().get("export_taskid");
        progress.click(button);
        progress.answerConfirm(MessageBoxResult.Yes);
        // && binds before ||. The loop waits while the task has not ended, or while it is still in
        // the task list and no "[download]" action has arrived.
        while (!ScheduleServiceHelper.queryTask(taskId).isTaskEnd() || TaskClientProxy.isExistTask(taskId)
            && !FormView.CLIENT.stream().anyMatch(a -> a.startsWith("[download]"))) {
            Thread.sleep(100);
        }
        // A task sent to the background stays in the task list. Clicking it reopens the progress
        // form, and polling then brings the download.
        if (TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.click(taskId, list);
            answerAndPoll(MessageBoxResult.Yes);
        }
        return downloaded();
    }

    /** J2 on a bill view: opens the bill (or a new one for "new"), runs the operation and answers confirms Yes. */
    public static File exportBill(String formId, String pk, String operationKey) throws InterruptedException {
        FormView.CLIENT.clear();
        // "new" opens an unsaved bill. Any other non-numeric key makes Long.valueOf throw.
        BillView bill = BillView.open(formId, "new".equals(pk) ? null : Long.valueOf(pk));
        bill.invokeOperation(operationKey);
        answerAndPoll(MessageBoxResult.Yes);
        return downloaded();
    }

    /**
     * J5, as the platform drives it: opens the bill, selects the given rows (absolute, 0-based) in the
     * grid of the operation's entry, runs the operation, answers each confirm Yes and lets the client
     * poll the export form until it closes. Returns the downloaded file, or null.
     */
    public static File exportEntry(String formId, Object pk, String operationKey, int... selectedRows)
        throws InterruptedException {
        FormView.CLIENT.clear();
        BillView bill = BillView.open(formId, pk);
        // Rows are selected in the entry of each operation whose key matches. With no match,
        // nothing is selected before the operation runs.
        for (Object op : HostInput.definition(formId).getJSONArray("operations")) {
            if (operationKey.equals(((JSONObject)op).getString("key"))) {
                String entryKey = ((JSONObject)op).getJSONObject("parameter").getString("entryKey");
                ((EntryGrid)bill.getControl(entryKey)).selectRows(selectedRows);
            }
        }
        bill.invokeOperation(operationKey);
        answerAndPoll(MessageBoxResult.Yes);
        return downloaded();
    }

    /** The input's "files" (path: content) are in the file service, as the platform had stored them. */
    public static void storeInputFiles() throws IOException {
        for (Map.Entry<String, Object> stored : HostInput.section("files").entrySet()) {
            File file = HostFileService.file(stored.getKey());
            file.getParentFile().mkdirs();
            // Content is written as UTF-8 text and replaces any file already at that path.
            java.nio.file.Files.write(file.toPath(), String.valueOf(stored.getValue()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The export log list, opened from the log menu ("menu") or from the list of a business entity. */
    public static ListView openLogList(String opener) {
        Map<String, Object> params = new HashMap<>();
        // From the menu the parameter is isfromlogmenu=true. Otherwise it is ParentEntityId set to
        // the opener's entity number.
        params.put("menu".equals(opener) ? "isfromlogmenu" : "ParentEntityId", "menu".equals(opener) ? "true" : opener);
        return ListView.open("bos_exportlog", params);
    }

    /** The user's filter on the finish time (yyyy-MM-dd, either end may be open). */
    public static QFilter[] finishtime(String from, String to) throws ParseException {
        List<QFilter> filters = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (from != null) {
            // A parsed day is its midnight start in the default time zone. A "to" bound therefore
            // ends at the start of that day.
            filters.add(new QFilter("finishtime", ">=", format.parse(from)));
        }
        if (to != null) {
            filters.add(new QFilter("finishtime", "<=", format.parse(to)));
        }
        // With both ends open the array is empty.
        return filters.toArray(new QFilter[0]);
    }

    private static void printLogs(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            DynamicObject creator = row.getDynamicObject("creator");
            System.out.println("log " + row.getPkValue() + " " + row.getString("billno") + " " + row.getString("bizobject")
                + " creator " + (creator == null ? "" : creator.getString("name")) + " usetime " + row.getString("usetime")
                + " isdeleted " + row.getString("isdeleted"));
        }
    }

    /** The user opens a log from the list and clicks download; asked for a password, enters the given one. */
    public static BillView openLog(ListView list, String pk, String password) {
        BillView bill = list.showBill(pk);
        bill.click("btnexport");
        for (IFormView view : SessionManager.getCurrent().getViews()) {
            // Only an open password form whose parent is this bill gets an answer.
            if ("bos_file_encrypt_confirm".equals(view.getFormShowParameter().getFormId())
                && bill.getPageId().equals(view.getFormShowParameter().getParentPageId()) && !((FormView)view).isClosed()) {
                Map<String, Object> entered = new HashMap<>();
                entered.put("password", password);
                entered.put("exportLogUrl", view.getFormShowParameter().getCustomParam("exportLogUrl"));
                // A null password returns null, as a cancelled prompt does.
                view.returnDataToParent(password == null ? null : entered);
                view.close();
            }
        }
        return bill;
    }

    /** The user selects logs in the list and clicks a toolbar item. */
    public static void deleteLogs(ListView list, String item, String... pks) {
        BillList billList = list.getControl("billlistap");
        // The list's selection is replaced, not added to.
        billList.getSelectedRows().clear();
        for (String pk : pks) {
            billList.getSelectedRows().add(new ListSelectedRow(Long.valueOf(pk)));
        }
        list.clickItem("toolbarap", item);
    }

    /** J11: the platform asks the module's export permission service about a user, entity and item. */
    public static boolean checkExportPermission(long userId, String entityNum, String permItem) {
        return new ExportPermissionService().checkPermission(new ExportPermissionParam(entityNum, permItem, userId));
    }

    /** J10: the scheduler runs a task to its end. */
    public static TaskInfo runTask(String taskClass) throws InterruptedException {
        JobInfo job = new JobInfo();
        job.setTaskClassname(taskClass);
        TaskInfo info = ScheduleServiceHelper.queryTask(ScheduleServiceHelper.dispatch(job));
        while (!info.isTaskEnd()) {
            Thread.sleep(100);
        }
        return info;
    }

    /**
     * J6, as the platform drives it: opens the bill, runs the operation, answers each confirm Yes, picks
     * the first entry template when the template list opens, and lets the client poll the export form
     * until it closes. Returns the downloaded file, or null.
     */
    public static File exportEntryByTemplate(String formId, Object pk, String operationKey) throws InterruptedException {
        FormView.CLIENT.clear();
        BillView.open(formId, pk).invokeOperation(operationKey);
        boolean picked = true;
        // Picking a template continues the export, which can raise more confirms, so the loop
        // repeats after each pick. Only the first template for this formId is returned. With no
        // match, the list closes empty and the loop ends.
        while (picked) {
            answerAndPoll(MessageBoxResult.Yes);
            picked = false;
            for (IFormView view : SessionManager.getCurrent().getViews()) {
                if (!((FormView)view).isClosed()
                    && "bos_downloadentrytemplate".equals(view.getFormShowParameter().getFormId())) {
                    for (DynamicObject template : DataStore.rows("bos_importentry_template")) {
                        if (formId.equals(template.getDynamicObject("bizobject").getString("number")) && !picked) {
                            view.returnDataToParent(new Object[] {template.getPkValue()});
                            picked = true;
                        }
                    }
                    view.close();
                }
            }
        }
        return downloaded();
    }

    /** The user answers every confirm as given while the client polls. */
    public static void answerAndPoll(MessageBoxResult answer) throws InterruptedException {
        boolean answered = true;
        // Answering can open new confirms or template lists, so polling repeats until a pass finds
        // nothing to answer.
        while (answered) {
            HostClient.poll(120000);
            answered = false;
            for (IFormView view : SessionManager.getCurrent().getViews()) {
                if (((FormView)view).hasConfirm()) {
                    ((FormView)view).answerConfirm(answer);
                    answered = true;
                } else if (!((FormView)view).isClosed()
                    && "bos_selectexporttemplate".equals(view.getFormShowParameter().getFormId())) {
                    pickTemplate(view);
                    answered = true;
                }
            }
        }
    }

    /** The user picks the first template of the entity in the template list and closes it. */
    private static void pickTemplate(IFormView picker) {
        Object entity = picker.getFormShowParameter().getCustomParam("BillTypeId");
        for (DynamicObject template : DataStore.rows("bos_importtemplate")) {
            // Templates are matched by the picker's BillTypeId against the bizobject number. With
            // no match the picker closes without returning data.
            if (entity.equals(template.getDynamicObject("bizobject").getString("number"))) {
                picker.returnDataToParent(new Object[] {template.getPkValue()});
                break;
            }
        }
        picker.close();
    }

    /** The stored file of the last download the client got, or null. */
    public static File downloaded() {
        String url = null;
        for (String action : FormView.CLIENT) {
            // "[download] " is 11 characters long. The last download action wins.
            url = action.startsWith("[download] ") ? action.substring(11) : url;
        }
        return url == null ? null : HostFileService.resolve(url);
    }

    /**
     * A row as the web action sends it: references as their values, entries as arrays, dates as text, an
     * attachment field as its attachments' names, one a line.
     */
    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(prop.getName());
            if (value instanceof DynamicObject) {
                value = toJson((DynamicObject)value);
            } else if (prop instanceof AttachmentProp) {
                List<String> names = new ArrayList<>();
                ((DynamicObjectCollection)value).forEach(r -> names.add(r.getDynamicObject("fbasedataid").getString("name")));
                value = names.isEmpty() ? null : String.join("\n", names);
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection)value).forEach(r -> rows.add(toJson(r)));
                value = rows;
            } else if (value instanceof Date) {
                // A DateProp keeps only the date. Other date values keep the time to the second.
                value = new SimpleDateFormat(prop instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss")
                    .format((Date)value);
            }
            json.put(prop.getName(), value);
        }
        return json;
    }
}
