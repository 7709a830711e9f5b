// The stand-in platform's start: a command shell that plays the user's and the platform's part.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;

/**
 * It reads one command a line from standard input, or from the file named as its argument.
 */
public final class Shell {
    private static final String HELP = String.join(System.lineSeparator(),
            "open <form> [pk] [k=v...] open a form, new or with a stored record, with custom parameters (k:=json: a list or map)",
            "child <form> [k=v...]     open a form embedded in the current one (its parent), with custom parameters",
            "list <form> [field=v...]  open the list of an entity, with values chosen in its filter panel",
            "set <field> <value> [row] type a value into a field (\"\" or null clears it)",
            "addrow <entry>            add a row to an entry",
            "delrow <entry> [row...]   delete rows of an entry (the grid's delete-row button); no rows: clear the entry",
            "click <key> [arg]         click a button, label or toolbar item; a tree's node, a list's row, an entry field's hyperlink in row arg;",
            "                          Enter arg in a search box; a filter panel's quick search field=text; a custom control's event \"name args\"",
            "f7 <field> [row]          open the selection list of a base data field",
            "op <opKey> [k=v...]       run an operation of the current form, with operation options",
            "answer <yes|no>           answer the confirm box",
            "push <target>             push the current record, or the list's selected rows, to a new bill of target",
            "close                     close the current form (leave a form shown in a tab page)",
            "import <form> <json>      import rows into a bill (a list of maps; a base data cell is {'number':'...'})",
            "upload <key> <file> [row] upload a file from disk to the attachment panel, upload label or attachment field key (of a row);",
            "                          a /path key: save it there in the file service, as the document editor does",
            "remove <key> <name>       remove an uploaded file (by its name) from an attachment panel or upload control",
            "show [field] [row]        show the current form's values (a field: its value and state, in an entry row; a tree's nodes, a list's selection)",
            "insert <entity> k=v...    add a record the platform would already hold (entry.field=v1;v2 fills entry rows)",
            "query <entity> [k=v...]   print the stored records that match",
            "task <class> [k=v...]     run a scheduled task",
            "event <number|class> <json> [request]  raise a business event to its handler; a request is cached under the json's taskId first",
            "action <class> <key> [k=v...]  run an AI assistant action",
            "weboffice <key> <event> <json>  the browser editor's answer on control key (onGetAllBookmarks, onGetTextByBookmark, onGetCustomParam, onSendOpenStatus, afterUpload)",
            "wait <seconds>            let the platform's background work run for a while",
            "agent [port]              start the contract agent's stand-in on localhost (port, or a free one)",
            "help                      this list");
    /** The commands that reach the open forms: each is a request, for which the forms' plug-ins are made anew. */
    private static final java.util.Set<String> GESTURES = java.util.Set.of("child", "set", "addrow", "delrow", "click", "f7", "op",
            "answer", "push", "close", "upload", "remove", "show", "weboffice");
    private final Session session;
    private String line;

    public Shell(PrintStream out) {
        ThreadPools.interruptAll();
        Store.reset();
        this.session = new Session(out);
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Shell shell = new Shell(out);
        try (Reader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
             BufferedReader lines = new BufferedReader(in)) {
            String line;
            while ((line = lines.readLine()) != null) {
                shell.run(line);
            }
        }
        AgentServer.stop();
    }

    /** Runs one command line, printing what happens; a failing command prints its error. */
    public void run(String line) {
        List<String> words = split(line);
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return;
        }
        session.print("> " + line.trim());
        this.line = line;
        Who.newRequest();
        try {
            if (GESTURES.contains(words.get(0))) {
                session.newRequest();
            }
            exec(words);
            session.clientCallBacks();
        } catch (RuntimeException e) {
            Throwable cause = e;
            if (Boolean.getBoolean("shell.trace")) {
                e.printStackTrace(System.err);
            }
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            session.print("[failed] " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    private void exec(List<String> w) {
        String command = w.get(0);
        switch (command) {
            case "open":
                BillShowParameter bill = Meta.type(w.get(1)) instanceof BasedataEntityType ? new BaseShowParameter() : new BillShowParameter();
                bill.setFormId(w.get(1));
                boolean hasPk = w.size() > 2 && !w.get(2).contains("=");
                bill.setPkId(hasPk ? w.get(2) : null);
                pairs(w, hasPk ? 3 : 2).forEach((k, v) -> bill.getCustomParams().put(k.endsWith(":") ? k.substring(0, k.length() - 1) : k,
                        k.endsWith(":") ? JSON.parse(v) : v));
                session.show(bill, null);
                break;
            case "child":
                BillShowParameter child = new BillShowParameter();
                child.setFormId(w.get(1));
                child.getCustomParams().putAll(pairs(w, 2));
                session.show(child, form());
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(w.get(1));
                pairs(w, 2).forEach((k, v) -> list.getControlFilters().getFilter(k).add(v));
                session.show(list, null);
                break;
            case "set":
                set(w.get(1), w.get(2), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "addrow":
                int row = form().getModel().createNewEntryRow(w.get(1));
                session.print("[row] " + w.get(1) + " row " + row + " added");
                break;
            case "delrow":
                int before = form().getModel().getEntryRowCount(w.get(1));
                if (w.size() > 2) {
                    form().getModel().deleteEntryRows(w.get(1), w.subList(2, w.size()).stream().mapToInt(Integer::parseInt).toArray());
                } else {
                    form().getModel().deleteEntryData(w.get(1));
                }
                boolean deleted = form().getModel().getEntryRowCount(w.get(1)) < before;
                session.print("[row] " + w.get(1) + (w.size() > 2 ? " row " + String.join(" ", w.subList(2, w.size())) : " all rows") + (deleted ? " deleted" : " not deleted"));
                break;
            case "click":
                form().click(w.get(1), w.size() > 2 ? w.get(2) : null);
                break;
            case "f7":
                form().f7(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "op":
                OperateOption opOption = OperateOption.create();
                pairs(w, 2).forEach(opOption::setVariableValue);
                form().invokeOperation(w.get(1), opOption);
                break;
            case "push":
                push(w.get(1));
                break;
            case "answer":
                session.answer("yes".equalsIgnoreCase(w.get(1)));
                break;
            case "close":
                if (!session.leave(form())) {
                    form().close();
                }
                break;
            case "import":
                BillShowParameter target = new BillShowParameter();
                target.setFormId(w.get(1));
                FormView importer = session.show(target, null);
                if (importer != null) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> rows = (List<Map<String, Object>>) (List<?>) JSON.parseArray(w.get(2));
                    importer.importData(rows);
                    importer.close();
                }
                break;
            case "upload":
                upload(w.get(1), Paths.get(w.get(2)), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "remove":
                ((Control) form().getControl(w.get(1))).remove(w.get(2));
                session.print("[remove] " + w.get(2) + " from " + w.get(1));
                break;
            case "show":
                show(form(), w.size() > 1 ? w.get(1) : null, w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "insert":
                insert(w.get(1), pairs(w, 2));
                break;
            case "query":
                query(w.get(1), pairs(w, 2));
                break;
            case "task":
                AbstractTask task = (AbstractTask) Plugins.create(w.get(1));
                task.execute(RequestContext.get(), new LinkedHashMap<>(pairs(w, 2)));
                session.print("[task] " + w.get(1) + " done");
                break;
            case "event":
                if (w.size() > 3) {
                    Events.cacheRequest(w.get(2), w.get(3));
                }
                if (Events.raise(w.get(1), w.get(2)) == null) {
                    session.print("[event] no handler for " + w.get(1));
                }
                break;
            case "action":
                IGPTAction action = (IGPTAction) Plugins.create(w.get(1));
                Map<String, String> result = action.invokeAction(w.get(2), pairs(w, 3));
                session.print("[action] " + (result == null ? null : new TreeMap<>(result)));
                break;
            case "weboffice":
                form().<kd.bos.form.control.WebOffice>getControl(w.get(1)).answer(w.get(2), JSON.parseObject(w.size() > 3 ? line.trim().split("\\s+", 4)[3] : "{}"));
                break;
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(w.get(1)) * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            case "agent":
                session.print("[agent] listening at " + AgentServer.start(w.size() > 1 ? Integer.parseInt(w.get(1)) : 0));
                break;
            case "help":
                session.print(HELP);
                break;
            default:
                session.print("[shell] unknown command " + command + "; help lists the commands");
        }
    }

    private FormView form() {
        FormView view = session.top();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    private void set(String key, String text, int row) {
        IDataModel model = form().getModel();
        IDataEntityProperty property = model.getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("No field " + key + " in " + form().getEntityId());
        }
        Object value = "null".equals(text) || text.isEmpty() ? null : text;
        if (value == null && property instanceof ComboProp) {
            // a cleared drop-down sends an empty value, as the platform's client does
            value = "";
        }
        if (value != null && property instanceof MulBasedataProp) {
            value = text.split(",");
        }
        form().focusRow(key, row);
        model.setValue(key, value, row);
    }

    /** A user's upload of a file from disk to the attachment panel, upload control or attachment field named by key. */
    private void upload(String key, Path file, int row) {
        byte[] content;
        try {
            content = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + file, e);
        }
        if (key.startsWith("/")) {
            session.print("[upload] " + file.getFileName() + " to " + kd.bos.host.Files.putAt(key, content));
            return;
        }
        String name = file.getFileName().toString();
        if (form().getModel().getProperty(key) instanceof AttachmentProp) {
            // an attachment field: the file is kept as a bd_attachment record that the field's rows reference
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", name);
            attachment.put("url", kd.bos.host.Files.put(name, content));
            attachment.put("size", content.length);
            attachment.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            Object id = AttachmentFieldServiceHelper.saveAttachments(form().getEntityId(), form().getPageId(), List.of(attachment))
                    .get(0).getPkValue();
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) form().getModel().getValue(key, row)).forEach(r -> ids.add(r.getDynamicObject("fbasedataid").getPkValue()));
            ids.add(id);
            form().getModel().setValue(key, ids.toArray(), row);
        } else if (form().getControl(key) instanceof Control) {
            ((Control) form().getControl(key)).upload(name, content);
        } else {
            throw new IllegalArgumentException("No upload control " + key + " in " + form().getEntityId());
        }
        session.print("[upload] " + file.getFileName() + " to " + key);
    }

    /** A user's push (document conversion) of the current record or the list's selected rows to a target bill. */
    private void push(String target) {
        FormView view = form();
        PushArgs args = new PushArgs();
        args.setTargetEntityNumber(target);
        if (view instanceof ListView) {
            args.setSourceEntityNumber(((ListView) view).getBillFormId());
            args.getSelectedRows().addAll(((BillList) view.getControl("billlistap")).getSelectedRows());
        } else {
            args.setSourceEntityNumber(view.getEntityId());
            args.getSelectedRows().add(new ListSelectedRow(view.getModel().getDataEntity().getPkValue()));
        }
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
        session.print("[push] " + target + " " + result.getTargetBillIds());
        result.getBillReports().forEach(r -> r.getFailMessages().forEach(m -> session.print("  " + m)));
    }

    private void insert(String entity, Map<String, String> values) {
        DynamicObject record = Store.create(entity);
        for (Map.Entry<String, String> pair : values.entrySet()) {
            int dot = pair.getKey().indexOf('.');
            if (dot > 0 && record.getDataEntityType().getProperty(pair.getKey().substring(0, dot)) instanceof EntryProp) {
                // entry.field=v1;v2: the value of that field in row 1, 2, ... (rows added as needed)
                DynamicObjectCollection rows = record.getDynamicObjectCollection(pair.getKey().substring(0, dot));
                String[] texts = pair.getValue().split(";");
                for (int i = 0; i < texts.length; i++) {
                    DynamicObject row = i < rows.size() ? rows.get(i) : rows.addNew();
                    row.set(pair.getKey().substring(dot + 1), typed(row, pair.getKey().substring(dot + 1), texts[i]));
                }
                continue;
            }
            DynamicProperty property = record.getDataEntityType().getProperty(pair.getKey());
            if (property instanceof MulBasedataProp) {
                // a multi-select base data field: the referenced ids, comma separated
                for (String id : pair.getValue().split(",")) {
                    record.getDynamicObjectCollection(pair.getKey()).addNew().set("fbasedataid", Store.load(((MulBasedataProp) property).getBaseEntityId(), id));
                }
                continue;
            }
            record.set(pair.getKey(), typed(record, pair.getKey(), pair.getValue()));
        }
        Store.save(record);
        session.print("[insert] " + entity + " " + Session.label(record));
    }

    /**
     * Text typed in for a property: converted by the property; in an open type, whole numbers become
     * Long. "now" and "now-<n>m" stand for the current time and n minutes before it.
     */
    private static Object typed(DynamicObject record, String key, String text) {
        if (text.matches("now(-\\d+m)?")) {
            long minutes = text.length() > 3 ? Long.parseLong(text.substring(4, text.length() - 1)) : 0;
            return new Date(System.currentTimeMillis() - minutes * 60000);
        }
        DynamicProperty property = record.getDataEntityType().getProperty(key);
        if (property != null && !record.getDataEntityType().isOpen()) {
            return property.convert(text);
        }
        return text.matches("-?[1-9]\\d{0,17}|-?[1-8]\\d{18}|0") ? (Object) Long.parseLong(text) : text;
    }

    private void query(String entity, Map<String, String> values) {
        List<QFilter> filters = new ArrayList<>();
        values.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
        List<DynamicObject> rows = Store.find(entity, filters.toArray(new QFilter[0]), null, -1);
        session.print("[query] " + entity + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            session.print("  " + fields(row));
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp && "entryentity".equals(property.getName())) {
                    // a log's rows, which the stored record is about
                    for (DynamicObject entry : row.getDynamicObjectCollection(property.getName())) {
                        session.print("    " + fields(entry));
                    }
                }
            }
        }
    }

    /** The set values of a record, "key=value" joined by commas; entries as their row count. */
    private static String fields(DynamicObject record) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.get(property);
            if (property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)) {
                int size = ((DynamicObjectCollection) value).size();
                if (size > 0) {
                    parts.add(property.getName() + "=" + size + " rows");
                }
                continue;
            }
            String text = Session.display(value);
            if (!text.isEmpty() && !isDefault(property, value)) {
                parts.add(property.getName() + "=" + text);
            }
        }
        return String.join(", ", parts);
    }

    private void show(FormView view, String key, int row) {
        IDataModel model = view.getModel();
        if (key != null && row >= 0) {
            session.print("[show] " + key + " " + row + " = " + Session.display(model.getValue(key, row))
                    + (view.isEnabled(key, row) ? "" : " (disabled)") + (view.isVisible(key) ? "" : " (hidden)"));
            return;
        }
        if (key != null) {
            IDataEntityProperty property = model.getProperty(key);
            String text = property == null ? "" : Session.display(model.getValue(key));
            Object control = view.getControl(key);
            if (property == null && control instanceof Label && ((Label) control).getText() != null) {
                text = ((Label) control).getText();
            }
            session.print("[show] " + key + " = " + text + states(view, key));
            items(control);
            if (control instanceof TreeView) {
                ((TreeView) control).shownLines().forEach(l -> session.print("  " + l));
            }
            return;
        }
        DynamicObject data = model.getDataEntity();
        session.print("[show] " + view.getEntityId() + " " + view.getFormShowParameter().getStatus() + " id=" + data.getPkValue());
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                Object grid = view.getControl(property.getName());
                session.print("  " + property.getName() + ": " + rows.size() + " rows" + states(view, property.getName()));
                for (int i = 0; i < rows.size(); i++) {
                    boolean locked = grid instanceof EntryGrid && ((EntryGrid) grid).getLockedRows().contains(i);
                    List<String> disabled = new ArrayList<>();
                    for (IDataEntityProperty field : rows.get(i).getDataEntityType().getProperties()) {
                        if (!view.isEnabled(field.getName(), i)) {
                            disabled.add(field.getName());
                        }
                    }
                    session.print("    " + i + ": " + fields(rows.get(i)) + (locked ? " (locked)" : "")
                            + (disabled.isEmpty() ? "" : " (disabled: " + String.join(",", disabled) + ")"));
                    for (IDataEntityProperty sub : rows.get(i).getDataEntityType().getProperties()) {
                        if (sub instanceof SubEntryProp) {
                            DynamicObjectCollection subRows = rows.get(i).getDynamicObjectCollection(sub.getName());
                            for (int j = 0; j < subRows.size(); j++) {
                                session.print("      " + sub.getName() + " " + j + ": " + fields(subRows.get(j)));
                            }
                        }
                    }
                }
                continue;
            }
            Object value = data.get(property);
            String text = Session.display(value);
            String states = states(view, property.getName());
            if (!text.isEmpty() && !isDefault(property, value) && property != data.getDataEntityType().getPrimaryKey() || !states.isEmpty()) {
                session.print("  " + property.getName() + " = " + text + states);
            }
        }
    }

    /** The items a combo offers, where it was given some: "  items: value=caption, ..."; a list's selection. */
    private void items(Object control) {
        if (control instanceof BillList) {
            List<Object> selected = new ArrayList<>();
            ((BillList) control).getSelectedRows().forEach(row -> selected.add(row.getPrimaryKeyValue()));
            session.print("  selected: " + selected);
        }
        List<String> items = new ArrayList<>();
        if (control instanceof ComboEdit) {
            ((ComboEdit) control).getComboItems().forEach(i -> items.add(i.getValue() + "=" + i.getCaption().getLocaleValue()));
        }
        if (!items.isEmpty()) {
            session.print("  items: " + String.join(", ", items));
        }
    }

    /** A value that is just the property's default (0, false), which the shell leaves out. */
    private static boolean isDefault(IDataEntityProperty property, Object value) {
        Object defaultValue = ((DynamicProperty) property).getDefaultValue();
        return defaultValue != null && !(defaultValue instanceof String) && Filters.compare(defaultValue, value) == 0;
    }

    private static String states(FormView view, String key) {
        Object control = view.getControl(key);
        FieldEdit edit = control instanceof FieldEdit ? (FieldEdit) control : null;
        return (view.isEnabled(key) ? "" : " (disabled)") + (view.isVisible(key) ? "" : " (hidden)")
                + (edit != null && edit.isMustInput() ? " (required)" : "")
                + (edit != null && edit.getCaption() != null ? " (caption " + edit.getCaption().getLocaleValue() + ")" : "");
    }

    private static Map<String, String> pairs(List<String> words, int from) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String word : words.subList(Math.min(from, words.size()), words.size())) {
            int eq = word.indexOf('=');
            map.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return map;
    }

    /** Words split at spaces; "double quotes" keep spaces in a word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (c == ' ' && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
