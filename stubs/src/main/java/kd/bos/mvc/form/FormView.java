// Stand-in for the platform's form view.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.host.ModelListener;
import kd.bos.host.Operations;
import kd.bos.host.Session;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opens a form from its metadata, runs its plug-ins' events, keeps its controls and their states,
 * runs operations, and tells the user through the session.
 */
public class FormView implements IFormView, ModelListener {
    private final List<String> clientCallBacks = new ArrayList<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
            "kd.bos.ext.form.control.", "kd.bos.filter.", "kd.bos.list."};
    protected final Session session;
    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final String pageId;
    private final IPageCache pageCache = Session.newPageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String[]> toolbarItems = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Set<Integer>> disabledRows = new HashMap<>();
    protected AbstractFormDataModel model;
    private Object returnData;
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> embeddedForms = new ArrayList<>();
    private String operationEntry;

    public FormView(Session session, FormShowParameter parameter, FormView parent) {
        this.session = session;
        this.parameter = parameter;
        this.meta = Meta.get(metaId());
        this.parent = parent;
        this.pageId = parameter.getPageId();
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getEntityId());
        }
        if (parameter.getAppId() == null) {
            // the app its metadata names, or else the one its opener carries
            parameter.setAppId(meta.attr("app") != null || parent == null ? (String) meta.attr("app") : parent.parameter.getAppId());
        }
    }

    /** The id of the metadata this view is built from. */
    protected String metaId() {
        return parameter.getFormId();
    }

    /** The plug-in classes of this kind of view. */
    protected List<String> pluginNames() {
        List<String> names = new ArrayList<>(meta.plugins());
        if (parameter instanceof BillShowParameter) {
            names.addAll(((BillShowParameter) parameter).getCustPlugins());
        }
        return names;
    }

    /** Runs the opening events; false where a plug-in refused it. */
    public boolean open() {
        makePlugins();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
            if (preOpen.isCancel()) {
                session.print("[form] " + getEntityId() + " did not open"
                        + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
                return false;
            }
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs
                = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(this, EntityMetadataCache.getDataEntityType(getEntityId()));
        plugins.forEach(p -> p.getEntityType(typeArgs));
        model = new AbstractFormDataModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType(), this);
        buildControls(controlNodes());
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        controls.values().stream().filter(FilterContainer.class::isInstance).forEach(c -> ((FilterContainer) c).init());
        bindData();
        for (String form : embeddedForms) {
            FormShowParameter child = new FormShowParameter();
            child.setFormId(form);
            session.embed(child, this);
        }
        return true;
    }

    /** The plug-ins of this request, made from the metadata's class names, in their order, on this view. */
    private void makePlugins() {
        plugins.clear();
        for (String name : pluginNames()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Session.create(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /**
     * A new request reaches the open form: its plug-ins are made anew (view set, initialize,
     * registerListener), as the platform makes them for each request; the earlier ones leave the
     * controls' listener lists. The page's state stays in the view.
     */
    public void newRequest() {
        Set<Object> stale = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        stale.addAll(plugins);
        controls.values().forEach(c -> c.removeListeners(stale::contains));
        makePlugins();
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    /**
     * The plug-in of the current request that stands for one an earlier request made (a call-back
     * names it): the plug-in of the same class on the same view; anything else is itself.
     */
    public static Object current(Object plugin) {
        if (plugin instanceof AbstractFormPlugin && ((AbstractFormPlugin) plugin).getView() instanceof FormView) {
            for (AbstractFormPlugin now : ((FormView) ((AbstractFormPlugin) plugin).getView()).plugins) {
                if (now.getClass() == plugin.getClass()) {
                    return now;
                }
            }
        }
        return plugin;
    }

    /** The controls tree this view is built from. */
    protected List<JSONObject> controlNodes() {
        return meta.controls();
    }

    /** Loads the record the parameter names, or creates new data, then binds it. */
    protected void bindData() {
        Object pk = parameter.getPkId();
        if (pk != null && !"".equals(pk) && model.load(pk)) {
            if ("true".equals(String.valueOf(parameter.getCustomParams().get("iscopy")))) {
                // a bill shown as a copy of the record (the list's copy)
                copyData();
                return;
            }
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            model.createNewData();
        }
        bind();
    }

    /** The bill's copy: its data as a new bill, then the copy and binding events. */
    private void copyData() {
        model.copyAsNew();
        parameter.setStatus(OperationStatus.ADDNEW);
        EventObject copied = new EventObject(this);
        plugins.forEach(p -> p.afterCopyData(copied));
        bind();
    }

    /** The binding events, then the entry grids' binding. */
    private void bind() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).bindData();
            }
        }
    }

    private void buildControls(List<JSONObject> nodes) {
        for (JSONObject node : nodes) {
            String key = node.getString("key");
            String type = node.getString("type");
            Control control = type == null ? fieldControl(key) : newControl(type);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
            if (control instanceof TreeView) {
                ((TreeView) control).setMulti(node.getBooleanValue("multi"));
            }
            if (node.getString("form") != null) {
                embeddedForms.add(node.getString("form"));
            }
            if (control instanceof BillList) {
                ((BillList) control).setBillFormId(node.getString("billFormId"));
            }
            JSONArray items = node.getJSONArray("items");
            if (control instanceof Tab && items != null && !items.isEmpty()) {
                ((Tab) control).activeTab(((JSONObject) items.get(0)).getString("key"));
            }
            if (items != null) {
                List<JSONObject> children = new ArrayList<>();
                for (Object item : items) {
                    JSONObject child = (JSONObject) item;
                    if (control instanceof Toolbar) {
                        toolbarItems.put(child.getString("key"), new String[] {key, child.getString("operation"), child.getString("entry")});
                    } else {
                        children.add(child);
                    }
                }
                buildControls(children);
            }
        }
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create control " + type, e);
            }
        }
        throw new IllegalArgumentException("Unknown control type " + type);
    }

    /** The editor of a field, by its property's kind; null where no such field is in the form. */
    private Control fieldControl(String key) {
        IDataEntityProperty property = model.getProperty(key);
        if (property == null) {
            return null;
        }
        return property instanceof EntryProp ? new EntryGrid() : property instanceof BasedataProp ? new BasedataEdit()
                : property instanceof ItemClassTypeProp ? new ItemClassTypeEdit()
                : property instanceof ComboProp ? new ComboEdit() : property instanceof TextProp ? new TextEdit() : new FieldEdit();
    }

    protected void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && !plugins.isEmpty()) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            control = args.getControl();
            if (control != null) {
                controls.put(key, control);
            }
        }
        if (control == null) {
            control = fieldControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /**
     * A user's click on a button, label or toolbar item; with an argument, on a tree's node, a list's
     * row, or Enter in a search box after typing the argument.
     */
    public void click(String key, String argument) {
        String[] item = toolbarItems.get(key);
        if (item != null) {
            operationEntry = item[2];
            try {
                ((Toolbar) controls.get(item[0])).itemClick(key, item[1]);
            } finally {
                operationEntry = null;
            }
            return;
        }
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " in " + getEntityId());
        }
        if (argument == null && session.enterContainer(this, key)) {
            return;
        }
        if (control instanceof TreeView && argument != null) {
            ((TreeView) control).clickNode(argument);
        } else if (control instanceof BillList && argument != null) {
            ((BillList) control).clickRow(argument);
        } else if (control instanceof EntryGrid && argument != null) {
            String[] rows = argument.split(",");
            model.setEntryCurrentRowIndex(key, Integer.parseInt(rows[0]));
            ((EntryGrid) control).clickRow(Integer.parseInt(rows[0]));
            for (int i = 1; i < rows.length; i++) {
                ((EntryGrid) control).selectRow(Integer.parseInt(rows[i]));
            }
        } else if (control instanceof Tab && argument != null) {
            ((Tab) control).selectTab(argument);
            session.enterContainer(this, argument);
        } else if (control instanceof CustomControl && argument != null) {
            // a front-end component's event: its name, then its arguments
            String[] event = argument.split(" ", 2);
            CustomEventArgs e = new CustomEventArgs(control, event[0], event.length > 1 ? event[1] : "");
            plugins.forEach(p -> p.customEvent(e));
        } else if (argument != null && model.getProperty(key) != null && model.getProperty(key).getParent() instanceof EntryType) {
            // a hyperlink cell of an entry's row
            ((EntryGrid) getControl(model.getProperty(key).getParent().getName())).hyperLinkClick(Integer.parseInt(argument));
        } else if (control instanceof FilterContainer && argument != null) {
            ((FilterContainer) control).search(argument);
        } else if (control instanceof Search) {
            ((Search) control).enter(argument == null ? "" : argument);
        } else {
            control.click();
        }
    }

    /** A user's press on a base data field's selection button: the list it offers, after the plug-ins' filters. */
    public void f7(String key, int row) {
        Control control = getControl(key);
        IDataEntityProperty property = model.getProperty(key);
        if (!(control instanceof BasedataEdit) || !(property instanceof BasedataProp)) {
            throw new IllegalArgumentException(key + " is not a base data field of " + getEntityId());
        }
        focusRow(key, row);
        String entity = property instanceof kd.bos.entity.property.ItemClassProp
                ? (String) model.getValue(((kd.bos.entity.property.ItemClassProp) property).getTypePropName(), row)
                : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        list.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, property, row, list);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
            if (e.isCancel()) {
                session.print("[f7] " + key + ": cancelled");
                return;
            }
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type instanceof BasedataEntityType && type.getProperty("enable") != null && type.getProperty("status") != null) {
            filters.add(new QFilter("enable", "=", Boolean.TRUE).and("status", "=", "C"));
        }
        session.printRecords("[f7] " + key + " (" + entity + ")", Store.find(entity, filters.toArray(new QFilter[0]), null, -1), "rows");
    }

    /** A user's gesture in a row's cell of an entry field: that row becomes the entry's current row. */
    public void focusRow(String key, int row) {
        IDataEntityProperty property = model.getProperty(key);
        if (row >= 0 && property != null && property.getParent() instanceof EntryType) {
            model.setEntryCurrentRowIndex(property.getParent().getName(), row);
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return metaId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return session.view(pageId);
    }

    /**
     * Visibility is only recorded here for isVisible to read, whereas the platform's view also
     * sends the change to the browser.
     */
    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean isEnabled, String... keys) {
        for (String key : keys) {
            enabled.put(key, isEnabled);
        }
    }

    @Override
    public void setEnable(Boolean isEnabled, int rowIndex, String... keys) {
        for (String key : keys) {
            Set<Integer> rows = disabledRows.computeIfAbsent(key, k -> new HashSet<>());
            if (isEnabled) {
                rows.remove(rowIndex);
            } else {
                rows.add(rowIndex);
            }
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key, int rowIndex) {
        return isEnabled(key) && !disabledRows.getOrDefault(key, new HashSet<>()).contains(rowIndex);
    }

    /**
     * This does nothing in this stub, whereas the platform's updateView sends the form's current
     * data and states to the browser.
     */
    @Override
    public void updateView() {
    }

    /**
     * Only a list control is refreshed here, and any other key does nothing, whereas the
     * platform's view resends that control to the browser.
     */
    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof BillList) {
            ((BillList) controls.get(key)).refresh();
        }
    }

    /**
     * This does nothing in this stub, whereas the platform's call refreshes that entry row on the
     * page.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = Operations.isOperation(getEntityId(), operateKey)
                ? new DefaultDynamicFormOperate(operateKey, option, this) : new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(selectedRows());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                if (before.getCancelMessage() != null) {
                    showTipNotification(before.getCancelMessage());
                }
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        OperationResult result = runOperation(operateKey, option);
        if (result.isSuccess() && "copy".equals(operateKey) && !(this instanceof ListView)) {
            copyData();
        }
        if (result.isSuccess() && Meta.get(getEntityId()) != null && "save".equals(Meta.get(getEntityId()).opType(operateKey))
                && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (result.isSuccess() && Meta.get(getEntityId()) != null && "save".equals(Meta.get(getEntityId()).opType(operateKey))) {
            // the files uploaded to the form's attachment panels are bound to the saved record
            for (Control control : controls.values()) {
                if (control instanceof AttachmentPanel && !((AttachmentPanel) control).getAttachmentData().isEmpty()) {
                    AttachmentServiceHelper.upload(getEntityId(), model.getDataEntity().getPkValue(), control.getKey(), ((AttachmentPanel) control).getAttachmentData());
                    ((AttachmentPanel) control).getAttachmentData().clear();
                }
            }
        }
        report(operateKey, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The list rows an operation runs on; a form has none. */
    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** The operation's work on this form's data: the entity's operation, or none for a form-only key. */
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if (operationEntry != null && "newentry".equals(operateKey)) {
            model.createNewEntryRow(operationEntry);
        } else if (operationEntry != null && "deleteentry".equals(operateKey)) {
            model.deleteEntryRows(operationEntry, ((EntryGrid) getControl(operationEntry)).getSelectRows());
        }
        String[] type = meta == null ? new String[0] : meta.opType(operateKey).split(" ");
        if (type.length == 2 && type[0].startsWith("moveentry")) {
            // the platform's entry-row moves: the selected rows of the entry the type names, one place up or down
            EntryGrid grid = getControl(type[1]);
            grid.selectRows(model.moveEntryRows(type[1], grid.getSelectRows(), "moveentryup".equals(type[0])));
        }
        if (Operations.isOperation(getEntityId(), operateKey)) {
            return Operations.execute(operateKey, getEntityId(), new DynamicObject[] {model.getDataEntity(true)}, option);
        }
        if ("close".equals(operateKey)) {
            // the platform's own form operation "close" closes the page
            close();
        }
        if ("refresh".equals(operateKey) && model.load(model.getDataEntity().getPkValue())) {
            // the platform's own form operation "refresh" reloads the record from the store and binds it again
            bind();
        }
        return new OperationResult();
    }

    protected void report(String operateKey, OperationResult result) {
        if (!result.isShowMessage()) {
            return;
        }
        if (result.isSuccess()) {
            if (Operations.isOperation(getEntityId(), operateKey)) {
                session.print("[operation] " + operateKey + " succeeded");
            }
            return;
        }
        session.print("[operation] " + operateKey + " failed" + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        for (OperateInfo info : result.getAllErrorInfo()) {
            if (!info.getMessage().equals(result.getMessage())) {
                session.print("  " + info.getMessage());
            }
        }
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        session.show(showParameter, this);
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(e);
            if (e.isCancel()) {
                return;
            }
        }
        if (returnData != null) {
            session.print("[return] " + (returnData instanceof String ? returnData : JSON.toJSONString(returnData, SerializerFeature.MapSortField)));
        }
        session.closed(this);
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    /** The close call-back of a form shown from this one reaches the plug-in that asked for it. */
    void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        Object target = current(callBack.getPlugin());
        for (AbstractFormPlugin plugin : plugins) {
            if (target == plugin || target instanceof String && plugin.getClass().getName().equals(target)) {
                plugin.closedCallBack(e);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void showTipNotification(String message) {
        session.print("[tip] " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        session.print("[error] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        session.print("[success] " + message);
    }

    @Override
    public void showMessage(String message) {
        session.print("[message] " + message);
    }

    /**
     * The confirmType argument is ignored in this stub, whereas the platform uses it to choose the
     * kind of message box it shows.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack) {
        session.confirm(this, message, options, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, confirmType, callBack, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue) {
        session.confirm(this, message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"), options, callBack, customValue);
    }

    /** The user's answer to a confirm box reaches the plug-ins its call-back names. */
    public void confirmed(ConfirmCallBackListener callBack, MessageBoxClosedEvent e) {
        if (callBack.getPlugin() != null) {
            ((kd.bos.form.IConfirmCallBack) current(callBack.getPlugin())).confirmCallBack(e);
            return;
        }
        for (AbstractFormPlugin plugin : plugins) {
            String name = callBack.getPluginName();
            if (name == null || name.isEmpty() || plugin.getClass().getName().equals(name)) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /**
     * The address is only printed, not opened in the browser as the platform's view does.
     */
    @Override
    public void openUrl(String url) {
        session.print("[url] " + url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = (action, value) -> session.print("[client] " + getEntityId() + " " + action
                    + (value == null ? "" : " " + (value instanceof String ? value : JSON.toJSONString(value, SerializerFeature.MapSortField))));
            return (T) proxy;
        }
        return type.isInstance(model) ? (T) model : null;
    }

    /**
     * This returns the same view as getView, plug-ins included, unlike the platform's call, which
     * skips the plug-ins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return session.view(pageId);
    }

    /** The browser calls the form back later (clientCallBack); here the call-back is printed, none comes back. */
    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    /**
     * The delay is only printed: runClientCallBacks fires every queued call-back at once, while
     * the platform's browser waits the given milliseconds first.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        session.print("[client] " + getEntityId() + " call back " + name + " after " + milliseconds + " ms");
        clientCallBacks.add(name);
    }

    /** The browser calls back, in a request of its own, each call-back the form asked for. */
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            newRequest();
            ClientCallBackEvent e = new ClientCallBackEvent(this, clientCallBacks.remove(0));
            session.print("[client] " + getEntityId() + " calls back " + e.getName());
            plugins.forEach(p -> p.clientCallBack(e));
        }
    }

    /**
     * The metadata is kept and printed here, whereas the platform's view sends it to the control
     * in the browser.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
        session.print("[control] " + key + " metadata " + JSON.toJSONString(metadata, SerializerFeature.MapSortField));
    }

    /** The parameter is kept in memory with the view; nothing else to cache. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** Controls made at run time become reachable by their keys. */
    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            control.setView(this);
            addControl(control);
        }
    }

    /** Actions meant for the browser are printed as they are made; none waits to be sent. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void afterCreateNewData() {
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        plugins.forEach(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        plugins.forEach(p -> p.afterAddRow(e));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(e);
            if (e.isCancel()) {
                return;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        plugins.forEach(p -> p.afterDeleteRow(e));
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        plugins.forEach(p -> p.afterDeleteEntry(e));
    }
    /**
     * The platform's import into this form: the rows' values (a base data cell is a map of one
     * lookup field to its value), each row refused by a plug-in or created, filled, completed by the
     * plug-ins and saved (with importdata's validators); a refused row's messages are printed.
     */
    public void importData(List<Map<String, Object>> rows) {
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(this, rows);
        plugins.forEach(p -> p.initImportData(init));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(this, row);
            plugins.forEach(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                session.print("[import] row " + (i + 1) + " refused: " + String.join(" ", before.getCancelMessages()));
                continue;
            }
            model.createNewData();
            model.beginInit();
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                Object value = cell.getValue();
                IDataEntityProperty property = model.getProperty(cell.getKey());
                if (value instanceof Map && property instanceof BasedataProp) {
                    Map.Entry<?, ?> lookup = ((Map<?, ?>) value).entrySet().iterator().next();
                    List<DynamicObject> found = Store.find(((BasedataProp) property).getBaseEntityId(),
                            new QFilter[] {new QFilter(lookup.getKey().toString(), "=", lookup.getValue())}, null, 1);
                    value = found.isEmpty() ? null : found.get(0).getPkValue();
                }
                model.setValue(cell.getKey(), value);
            }
            model.endInit();
            if (before.isFireAfterImportData()) {
                kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs(this);
                plugins.forEach(p -> p.afterImportData(after));
            }
            // saved through save, with the checks that the metadata names for importdata added
            OperationResult result = Operations.execute("save", getEntityId(), new DynamicObject[] {model.getDataEntity(true)}, OperateOption.create(), "importdata");
            List<String> messages = new ArrayList<>();
            result.getAllErrorInfo().forEach(info -> messages.add(info.getMessage()));
            session.print("[import] row " + (i + 1) + (result.isSuccess() ? " saved: id " + model.getDataEntity().getPkValue()
                    : " not saved: " + (messages.isEmpty() ? result.getMessage() : String.join(" ", messages))));
        }
    }
}
