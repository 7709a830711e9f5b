// Part of the stand-in platform.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The user's session: the open forms, the confirm box waiting for an answer, and what the user is
 * told (printed).
 */
public final class Session {
    private static Session current;
    private final PrintStream out;
    private final Map<String, FormView> views = new LinkedHashMap<>();
    private final Deque<FormView> open = new ArrayDeque<>();
    private Object[] pendingConfirm;

    public Session(PrintStream out) {
        this.out = out;
        current = this;
    }

    public static Session current() {
        return current;
    }

    public void print(String line) {
        out.println(line);
    }

    public static IPageCache newPageCache() {
        return new PageCache();
    }

    public static Object create(String className) {
        return Plugins.create(className);
    }

    /** A record as a list shows it: "[id] number name". */
    public static String label(DynamicObject record) {
        String text = "[" + record.getPkValue() + "]";
        for (String field : new String[] {"number", "billno", "name"}) {
            if (record.containsProperty(field)) {
                String value = record.getString(field);
                text += value == null || value.isEmpty() ? "" : " " + value;
            }
        }
        return text;
    }

    /** A heading with the number of records ("rows", or "nodes" of a tree), then each record's label. */
    public void printRecords(String heading, List<DynamicObject> records, String unit) {
        print(heading + ": " + records.size() + " " + unit);
        for (DynamicObject record : records) {
            print("  " + label(record));
        }
    }

    /** A value as a form shows it. */
    public static String display(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return label((DynamicObject) value);
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(display(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return String.join(", ", items);
        }
        return value.toString();
    }

    /** Opens a form from a show parameter; the new form becomes the current one. */
    public FormView show(FormShowParameter parameter, FormView parent) {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        String formId = billFormId != null ? billFormId : parameter.getFormId();
        if (Meta.get(formId) == null) {
            print("[form] " + formId + " has no metadata: not opened");
            return null;
        }
        FormView view = parameter instanceof ListShowParameter
                ? new ListView(this, (ListShowParameter) parameter, parent) : new FormView(this, parameter, parent);
        views.put(view.getPageId(), view);
        // a form shown inside another's container (a tab page) is not the one the user is on
        boolean inContainer = parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer;
        if (!inContainer) {
            open.push(view);
        }
        if (!view.open()) {
            views.remove(view.getPageId());
            open.remove(view);
            return null;
        }
        print("[form] " + formId + " opened" + (parent == null ? "" : " from " + parent.getEntityId()));
        if (!parameter.getCustomParams().isEmpty()) {
            print("[params] " + new TreeMap<>(parameter.getCustomParams()));
        }
        return view;
    }

    /** Opens a form inside its parent's panel: reachable by its page id, while the parent stays the current form. */
    public void embed(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(this, parameter, parent);
        views.put(view.getPageId(), view);
        if (view.open()) {
            print("[form] " + parameter.getFormId() + " opened in " + parent.getEntityId());
        } else {
            views.remove(view.getPageId());
        }
    }

    /** The user moves into a tab page or panel: the form shown in it from this form becomes the one the user is on. */
    public boolean enterContainer(FormView from, String targetKey) {
        for (FormView view : views.values()) {
            FormShowParameter shown = view.getFormShowParameter();
            if (view.getParentView() == from && targetKey.equals(shown.getOpenStyle().getTargetKey()) && !open.contains(view)) {
                open.push(view);
                print("[form] " + view.getEntityId() + " in " + targetKey);
                return true;
            }
        }
        return false;
    }

    /** Whether the form is shown inside another's container: the user leaves it there rather than closing it. */
    public boolean leave(FormView view) {
        if (view.getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
            return false;
        }
        open.remove(view);
        print("[form] " + view.getEntityId() + " left, still in " + view.getFormShowParameter().getOpenStyle().getTargetKey());
        return true;
    }

    /** The form the user is on: the one opened last that is still open. */
    public FormView top() {
        return open.peek();
    }

    public FormView view(String pageId) {
        return views.get(pageId);
    }

    /** A user's gesture on the open forms is a new request: each open form's plug-ins are made anew. */
    public void newRequest() {
        new ArrayList<>(views.values()).forEach(FormView::newRequest);
    }

    /** After a request, the browser's call-backs that the open forms asked for come back. */
    public void clientCallBacks() {
        new ArrayList<>(views.values()).forEach(FormView::runClientCallBacks);
    }

    public void closed(FormView view) {
        views.remove(view.getPageId());
        open.remove(view);
        print("[form] " + view.getEntityId() + " closed");
    }

    public void confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirm(view, message, options, callBack, null);
    }

    public void confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener callBack, String customValue) {
        pendingConfirm = new Object[] {view, callBack, options, customValue};
        print("[confirm] " + message + " (answer yes|no)");
    }

    /** The user's answer to the confirm box. */
    public void answer(boolean yes) {
        if (pendingConfirm == null) {
            print("[confirm] nothing to answer");
            return;
        }
        Object[] pending = pendingConfirm;
        pendingConfirm = null;
        ConfirmCallBackListener callBack = (ConfirmCallBackListener) pending[1];
        MessageBoxOptions options = (MessageBoxOptions) pending[2];
        // Only a yes or a no can be typed, so on a box offering Yes, No and Cancel a "no" comes
        // back as Cancel, whereas on the platform the user can click No there; only a YesNo box
        // yields No.
        MessageBoxResult result = yes ? MessageBoxResult.Yes : options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        if (callBack != null) {
            ((FormView) pending[0]).confirmed(callBack, new MessageBoxClosedEvent(pending[0], callBack.getCallBackId(), result, (String) pending[3]));
        }
    }
}
