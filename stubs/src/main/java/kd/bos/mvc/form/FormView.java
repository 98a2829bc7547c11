/*
 * Stand-in of the host platform: a form's view, with its data model, page cache and controls
 * (made on demand by key, of the class the form's metadata gives that key, else a grid for an entry
 * (or a key not yet known that names one), a
 * base-data edit for a reference field, or a plain control). It plays the host's part:
 * it fires the plug-ins' events in the host's order when a form or list opens and when a user
 * acts, and records what the plug-ins show (messages, confirms, notifications, forms opened,
 * return data, closing, visibility and enabling). The form's plug-ins, controls (their classes
 * and layout), list tree, list columns and filter panel, entry operations and the entity whose
 * bills it shows come from its metadata (kd.bos.entity.EntityMetadataCache).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IBillView, IListView, ITreeListView {
    private final String entityId;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final BillModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Class<? extends Control>> controlTypes = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private IFormView parentView;
    private TreeModel treeModel = new TreeModel(null);
    public final List<String> messages = new ArrayList<>();
    public final List<String> notifications = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    /** The conditions the user chose in the list's filter panel; the list's setFilter gets them. */
    public final List<QFilter> filterPanel = new ArrayList<>();
    public List<DynamicObject> listRows = new ArrayList<>();
    public final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** The list's columns, as its metadata gives them; the plug-ins may change them when the list opens. */
    public final List<IListColumn> listColumns = new ArrayList<>();
    /** The list's filter panel: its columns (as its metadata gives them) and the defaults the plug-ins set on opening. */
    public final FilterContainerInitArgs filterContainer = new FilterContainerInitArgs();
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;
    private boolean isList;
    private OperationStatus status = OperationStatus.ADDNEW;
    public Object returnData;
    public boolean closed;

    /** The form of that id; its metadata's plug-ins serve it as a form or as a list. */
    public FormView(String entityId) {
        this.entityId = entityId;
        this.model = new BillModel(EntityMetadataCache.getFormEntity(entityId), this::fire);
        formShowParameter.setFormId(entityId);
        for (String[] c : EntityMetadataCache.getFormLines(entityId, "control")) {
            controlTypes.put(c[0], loadClass(c[1]));
        }
        for (String[] t : EntityMetadataCache.getFormLines(entityId, "tree")) {
            treeModel = new TreeModel(t[0]);
        }
        for (String[] c : EntityMetadataCache.getFormLines(entityId, "column")) {
            listColumns.add(new ListColumn(c[0]));
        }
        for (String[] f : EntityMetadataCache.getFormLines(entityId, "filter")) {
            List<FilterColumn> panel = "fast".equals(f[0]) ? filterContainer.getFastFilterColumns() : filterContainer.getCommonFilterColumns();
            panel.add(new FilterColumn(f[1]));
        }
    }

    private boolean pluginsMade;

    /** The metadata's plug-ins of the form (or of its list), made once when it opens. */
    private void loadPlugins() {
        if (pluginsMade) {
            return;
        }
        pluginsMade = true;
        for (String[] line : EntityMetadataCache.getFormLines(entityId, "plugin")) {
            Class<?> type = loadClass(line[0]);
            String role = line.length == 2 && line[1].matches("list|form") ? line[1] : null;
            if ((line.length == 1 || role != null) && AbstractFormPlugin.class.isAssignableFrom(type)
                    && isList == (role == null ? AbstractListPlugin.class.isAssignableFrom(type) : "list".equals(role))) {
                try {
                    plugins.add((AbstractFormPlugin) type.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> loadClass(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form's plug-in of that class, as the host made it. */
    public <T> T plugin(Class<T> type) {
        loadPlugins();
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    /** The form opens with these parameters; its custom parameters arrive as the host hands them on, as JSON values. */
    public FormView showParameter(FormShowParameter parameter, IFormView parent) {
        parameter.getCustomParams().replaceAll((k, v) -> JSON.toJSON(v));
        this.formShowParameter = parameter;
        this.parentView = parent;
        return this;
    }

    /** Hands an event to each plug-in in turn. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            event.accept(p);
        }
    }

    private boolean start() {
        loadPlugins();
        fire(p -> p.setView(this));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel() && pre.getCancelMessage() != null) {
            messages.add(pre.getCancelMessage());
        }
        return !pre.isCancel();
    }

    /** Opens the form on a new object (pk null) or on the stored one; false when it was cancelled. */
    public boolean open(Object pk) {
        if (!start()) {
            return false;
        }
        status = pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT;
        if (pk != null && formShowParameter.getStatus() == OperationStatus.ADDNEW) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
        if (pk == null) {
            BizDataEventArgs created = new BizDataEventArgs();
            fire(p -> p.createNewData(created));
            model.createNewData();
            for (String[] app : EntityMetadataCache.getFormLines(entityId, "params")) { // a parameter form shows the stored parameters
                for (DynamicObject stored : MemoryStore.find("bos_appparameter", new QFilter("appid", "=", app[0]))) {
                    stored.values().forEach((k, v) -> model.getDataEntity().set(k, v));
                }
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        } else {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        bindGrids(null);
        model.setDataChanged(false);
        return true;
    }

    /**
     * A list whose opening the licence check refuses at preOpenForm: the run fires its later events
     * itself. The plug-ins get the view and register their listeners; the view then acts as a list.
     */
    public FormView listBehindLicence() {
        isList = true;
        loadPlugins();
        fire(p -> p.setView(this));
        fire(p -> p.registerListener(new EventObject(this)));
        return this;
    }

    /** Opens the list: its tree first where it has one, then its rows through the filters. */
    public boolean openList() {
        isList = true;
        if (!(formShowParameter instanceof ListShowParameter)) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId(entityId);
            list.setBillFormId(entityId);
            formShowParameter = list;
        }
        if (!start()) {
            return false;
        }
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this));
                ((AbstractTreeListPlugin) p).initTreeToolbar(new EventObject(this));
            }
        });
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this, listColumns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(columns);
            }
        });
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(filterContainer);
            }
        });
        treeModel.rebuild();
        refresh();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        e.getQFilters().addAll(filterPanel);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> listFilters = new ArrayList<>(e.getQFilters());
        Object node = treeModel.getCurrentNodeId();
        if (treeModel.getGroupProp() != null && node != null && !TreeModel.ROOT_ID.equals(node)) {
            listFilters.add(new QFilter(treeModel.getGroupProp().getName(), "=", node));
        }
        listRows = MemoryStore.find(entityId, listFilters.toArray(new QFilter[0]));
    }

    /** A toolbar item clicked: beforeItemClick, then itemClick unless cancelled. */
    public boolean clickItem(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        fire(p -> p.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
        return true;
    }

    /** A control clicked: its listeners' beforeClick, then click. */
    public void click(String key) {
        Control c = getControl(key);
        for (ClickListener l : c.getClickListeners()) {
            l.beforeClick(new BeforeClickEvent(c));
        }
        for (ClickListener l : c.getClickListeners()) {
            l.click(new EventObject(c));
        }
    }

    /** An entry row clicked (on a field, or null): it becomes the grid's selection and the current row. */
    public void clickRow(String entryKey, int row, String fieldName) {
        AbstractGrid grid = entryGrid(entryKey);
        grid.selectRows(row);
        model.setEntryCurrentRowIndex(entryKey, row);
        for (RowClickEventListener l : grid.getRowClickListeners()) {
            l.entryRowClick(new RowClickEvent(grid, row));
        }
        for (CellClickListener l : fieldName == null ? new ArrayList<CellClickListener>() : grid.getCellClickListeners()) {
            l.cellClick(new CellClickEvent(grid, row, fieldName));
        }
    }

    /** Entry rows ticked together, the last one clicked: they become the grid's selection, the last the current row. */
    public void clickRows(String entryKey, int... rows) {
        AbstractGrid grid = entryGrid(entryKey);
        int last = rows[rows.length - 1];
        grid.selectRows(rows, last);
        model.setEntryCurrentRowIndex(entryKey, last);
        for (RowClickEventListener l : grid.getRowClickListeners()) {
            l.entryRowClick(new RowClickEvent(grid, last));
        }
    }

    /** A hyperlink field of an entry row clicked. */
    public void clickHyperLink(String entryKey, String fieldName, int row) {
        AbstractGrid grid = entryGrid(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        for (HyperLinkClickListener l : grid.getHyperClickListeners()) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
        }
    }

    private AbstractGrid entryGrid(String entryKey) {
        if (!controls.containsKey(entryKey) && !controlTypes.containsKey(entryKey)) {
            controlTypes.put(entryKey, EntryGrid.class);
        }
        return getControl(entryKey);
    }

    /** A list's hyperlink column clicked on the row of that id: it is chosen, then the plug-ins' billListHyperLinkClick. */
    public HyperLinkClickArgs clickListHyperLink(String fieldName, Object pk) {
        select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(this, fieldName, 0));
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        return args;
    }

    /** Chooses list rows by their ids. */
    public FormView select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        return this;
    }

    /** A child form opened with these parameters closes, returning the data: its callback fires. */
    public void closeChild(FormShowParameter shown, Object data) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        fire(p -> {
            if (!(callBack.getPlugin() instanceof AbstractFormPlugin) || callBack.getPlugin() == p) {
                p.closedCallBack(e);
            }
        });
    }

    /** The last confirm with a callback answered. */
    public void answer(MessageBoxResult result) {
        answer(result, confirmCustomValue);
    }

    public void answer(MessageBoxResult result, String customValue) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result, customValue);
        fire(p -> p.confirmCallBack(e));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (a cancel stops it), the operation (on the chosen rows of a list, or the
     * bill of a form; refresh reloads them), then afterDoOperation with its result (none for an
     * entry operation). Save and submit write the form's bill as it stands; another operation on a
     * stored bill whose form holds no change made by setValue runs on the bill as stored, and the
     * form takes its new status.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        Map<String, Object> declared = EntityMetadataCache.getOperation(entityId, operateKey);
        String type = declared == null ? operateKey : (String) declared.get("type");
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("refresh".equals(operateKey)) {
            if (isList) {
                refresh();
            } else if (MemoryStore.get(entityId, model.getDataEntity().getPkValue()) != null) {
                model.setDataEntity(MemoryStore.get(entityId, model.getDataEntity().getPkValue()));
            }
        } else if (declared != null && type.matches("newentry|insertentry|deleteentry")) {
            String entryKey = (String) declared.get("name");
            if ("newentry".equals(type)) {
                model.createNewEntryRow(entryKey);
            } else if ("insertentry".equals(type)) {
                model.insertEntryRow(entryKey, Math.max(model.getEntryCurrentRowIndex(entryKey), 0));
            } else {
                model.deleteEntryRows(entryKey, entryGrid(entryKey).getSelectRows());
            }
            result = null; // an entry operation runs in the form alone: it gives no operation result
        } else if (isList) {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, selectedRows.getPrimaryKeyValues(), option);
        } else if (!type.matches("save|submit") && !model.isDataChanged()
                && MemoryStore.get(entityId, model.getDataEntity().getPkValue()) != null) {
            Object pk = model.getDataEntity().getPkValue();
            result = OperationServiceHelper.executeOperate(operateKey, entityId, new Object[]{pk}, option);
            DynamicObject stored = MemoryStore.get(entityId, pk);
            if (stored != null && stored.get("billstatus") != null) {
                model.getDataEntity().set("billstatus", stored.get("billstatus"));
            }
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, new DynamicObject[]{model.getDataEntity()}, option);
        }
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, done)));
        return result;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** A base-data lookup opened on a field: the lookup list is shown unless a listener cancels. */
    public BeforeF7SelectEvent selectF7(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        IDataEntityProperty p = model.getProperty(fieldKey);
        ListShowParameter lookup = new ListShowParameter();
        if (p instanceof BasedataProp) {
            lookup.setBillFormId(((BasedataProp) p).getBaseEntityId());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p == null ? new DynamicProperty(fieldKey) : p, row, lookup);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            shownForms.add(lookup);
        }
        return e;
    }

    /** The detail of a base-data field's record asked for: its listeners hear of it (a cancel stops the default opening). */
    public BeforeF7ViewDetailEvent viewDetail(String fieldKey, Object pk) {
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        for (BeforeF7ViewDetailListener l : edit.getBeforeF7ViewDetailListeners()) {
            l.beforeF7ViewDetail(e);
        }
        return e;
    }

    /** The stored rows of an entity that a list opened with these parameters shows. */
    public static List<DynamicObject> listRows(String entity, ListShowParameter parameter) {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        return MemoryStore.find(entity, filters.toArray(new QFilter[0]));
    }

    /** A tree node clicked: it becomes the current node and the list shows its rows. */
    public void clickNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        treeModel.setCurrentNodeId(nodeId);
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).treeNodeClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId));
            }
        });
        refresh();
    }

    /** A tree node refreshed: the plug-ins' refreshNode, then the tree built anew. */
    public void refreshNode(String nodeId) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(new RefreshNodeEvent(this, nodeId));
            }
        });
        treeModel.rebuild();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            try {
                IDataEntityProperty p = model.getProperty(key);
                Class<? extends Control> guess = p instanceof EntryProp || p == null && key.contains("entry") ? EntryGrid.class : p instanceof AttachmentProp ? AttachmentEdit.class
                        : p instanceof BasedataProp ? BasedataEdit.class : Control.class;
                c = controlTypes.getOrDefault(key, guess).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            if (customControls.contains(key)) {
                OnGetControlArgs args = new OnGetControlArgs(key, c);
                fire(p -> p.onGetControl(args));
                c = args.getControl();
            }
            controls.put(key, c);
            layout(c);
        }
        return (T) c;
    }

    /** The control as the form's layout sets it: a button's operation, the controls laid out in it (its items). */
    private void layout(Control c) {
        for (String[] line : EntityMetadataCache.getFormLines(entityId, "control")) {
            for (int i = 2; i < line.length; i++) {
                if (line[0].equals(c.getKey()) && line[i].startsWith("operation=")) {
                    ((Button) c).setOperationKey(line[i].substring("operation=".length()));
                } else if (line[i].equals("parent=" + c.getKey())) {
                    Control child = getControl(line[0]);
                    (c instanceof EntryGrid ? ((EntryGrid) c).getItems() : ((Container) c).getItems()).add(child);
                }
            }
        }
    }

    private final Set<String> customControls = new HashSet<>();
    /** The client callbacks asked for and not yet run. */
    public final List<String> clientCallBacks = new ArrayList<>();

    /** Controls of these keys are custom: the plug-ins' onGetControl may put their own in place. */
    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    @Override
    public void executeClientCommand(String methodName, Object... args) {
        clientCommands.add(new Object[]{methodName, args});
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.put(key, config);
    }

    @Override
    public IListModel getListModel() {
        return () -> (MainEntityType) MemoryStore.type(getBillFormId());
    }

    /** The client commands asked for (name, arguments) and the controls' layout changes. */
    public final List<Object[]> clientCommands = new ArrayList<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The client answers the callbacks asked for: the plug-ins' clientCallBack for each. */
    public void runClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        for (String name : names) {
            fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
        }
    }

    /** The form's root panel, holding the controls made so far. */
    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot();
        root.getItems().addAll(controls.values());
        return root;
    }

    /** The client's view states, by key; the plug-ins read and post them through IClientViewProxy. */
    public final Map<String, Object> clientStates = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            return null;
        }
        return (T) new IClientViewProxy() {
            @Override
            public Object getViewState(String key) {
                return clientStates.get(key);
            }

            @Override
            public void postBack(String key, Object value) {
                clientStates.put(key, value);
            }
        };
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return entityId + "-" + System.identityHashCode(this);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) formShowParameter;
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    /** A message box; with a listener its answer comes back as a confirm does. */
    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        messages.add(message);
        if (listener != null) {
            confirmListener = listener;
        }
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    /** The result's message, if any, and each of its errors. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            notifications.add(result.getMessage());
        }
        notifications.addAll(result.getAllErrorOrValidateInfo());
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    /** A notification shown for that many milliseconds. */
    @Override
    public void showSuccessNotification(String message, Integer millis) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message, Integer millis) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        confirmListener = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    /** A confirm with details: recorded as "message" or "message\ndetail"; its custom value comes back with the answer. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirms.add(detail == null ? message : message + "\n" + detail);
        confirmListener = listener;
        confirmCustomValue = customValue;
    }

    /** A message with details: recorded as "message\ndetail". */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    /** The urls of the files handed to the user to download. */
    public final List<String> downloads = new ArrayList<>();

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void updateView() {
        bindGrids(null);
        if (isList) {
            refresh();
        }
    }

    @Override
    public void updateView(String key) {
        bindGrids(key);
    }

    /** The entry grids made so far (or the one of that key) bind their rows again. */
    private void bindGrids(String key) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid && (key == null || key.equals(c.getKey()))) {
                ((EntryGrid) c).bindData();
            }
        }
    }

    /** The user removes an attachment (its values: uid, url, ...) from an attachment field: its before-remove listeners hear of it. */
    public BeforeAttachmentRemoveEvent removeAttachment(String fieldKey, Map<String, Object> attachment) {
        AttachmentEdit edit = getControl(fieldKey);
        BeforeAttachmentRemoveEvent e = new BeforeAttachmentRemoveEvent(edit, attachment);
        for (BeforeAttachmentRemoveListener l : edit.getBeforeRemoveListeners()) {
            l.beforeAttachmentRemove(e);
        }
        return e;
    }

    /** The user removes a file (its values: uid, url, ...) from an attachment panel: its upload listeners' remove. */
    public UploadEvent removeFile(String panelKey, Map<String, Object> file) {
        AttachmentPanel panel = getControl(panelKey);
        UploadEvent e = new UploadEvent(panel, new Object[]{file});
        for (UploadListener l : panel.getUploadListeners()) {
            l.remove(e);
        }
        return e;
    }

    /** A row picked in the lookup of a field: the value is set, then the afterF7Select listeners hear of it. */
    public void pickF7(String fieldKey, int row, Object value) {
        model.setValue(fieldKey, value, row);
        BasedataEdit edit = getControl(fieldKey);
        for (AfterF7SelectListener l : edit.getAfterF7SelectListeners()) {
            l.afterF7Select(new AfterF7SelectEvent(edit));
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** An entry field's enabling on one row, recorded as "key#row". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enable);
        }
    }

    @Override
    public String getBillFormId() {
        return formShowParameter instanceof ListShowParameter && ((ListShowParameter) formShowParameter).getBillFormId() != null
                ? ((ListShowParameter) formShowParameter).getBillFormId() : entityId;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * The user closes the form: beforeClosed, then, where the plug-ins keep the change check on and
     * the data changed, the host asks first (a confirm) and the form stays open; else it closes.
     */
    public BeforeClosedEvent closeByUser() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCheckDataChange() && model.isDataChanged()) {
            confirms.add("The data has changed; close without saving?");
        } else {
            closed = true;
        }
        return e;
    }
}
