/*
 * Backs the supplier questionnaire bill form: it filters the template, supplier-group and supplier
 * pickers, trims the supplier entry rows when the group selection changes, and reacts to
 * successful toolbar operations. Comparing results is a three-step chain: dealCompareResult opens
 * a supplier list with callback "select_sup", closedCallBack then opens srm_questionseting with
 * callback "select_seting", and its returned map opens srm_questionpkresult. Locking writes
 * entrylock on chosen rows, recomputes the header lockstatus from all rows, copies the status to
 * matching srm_questioncomp records and saves. Attachment download and the hyperlink on
 * supdealstatus both act only on rows whose supdealstatus is "B".
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmSupplierGroup;
import kd.scm.pds.common.util.AttachBatchDownloadUtils;
import kd.scm.srm.common.util.SrmAttachUtil;

/**
 * Form plugin that listens to hyperlink clicks on the entry grid and to F7 picker opening on the
 * tplconfig, suppliergroup and supplier fields.
 */
public class SrmSupplierQuestionEdit extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * 分录锁定状态 A未锁定B已锁定
     */
    private static final String STATUS_ENTRY_LOCK = "B";
    /**
     * STATUS_ENTRY_LOCK and STATUS_PARTAL_LOCK both hold "B", and STATUS_UNENTRY_LOCK and
     * STATUS_UNLOCK both hold "A". So the header constants passed to dealEntryLockStatus are also
     * valid entrylock values.
     */
    private static final String STATUS_UNENTRY_LOCK = "A";
    /**
     * 锁定 A未锁定B部分锁定C均锁定
     */
    private static final String STATUS_UNLOCK = "A";
    private static final String STATUS_PARTAL_LOCK = "B";
    private static final String STATUS_ALL_LOCK = "C";
    /**
     * supdealstatus  B已填写
     */
    private static final String ENTRY_STATUS_SUBMIT = "B";

    /**
     * Wires this plugin as the listener for the entry grid's hyperlinks and for picker opening on
     * the three base-data fields; beforeF7Select then dispatches on the field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid control = this.getControl("entryentity");
        control.addHyperClickListener(this);
        BasedataEdit tplconfig = this.getControl("tplconfig");
        tplconfig.addBeforeF7SelectListener(this);
        BasedataEdit suppliergroup = this.getControl("suppliergroup");
        suppliergroup.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to AbstractOperate only to read the operation key used for
        // dispatch.
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "bardown":
                // Pre-check for download: if no row at all has supdealstatus "B", the operation is
                // cancelled, so afterDoOperation never calls downAttachment. A selection with no
                // submitted rows is still caught inside downAttachment.
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<DynamicObject> supdealstatus = dynamicObjectCollection.stream().filter(x -> ENTRY_STATUS_SUBMIT.equals(x.getString("supdealstatus"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(supdealstatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可下载的结果附件，请确认供应商是否已上传附件并提交问卷。", "SrmSupplierQuestionEdit_0", "scm-srm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Every follow-up step runs only when the operation returned a result and it succeeded;
        // failed or cancelled operations change nothing here.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (key) {
                case "bar_resultcompare":
                    dealCompareResult();
                    break;
                case "selectlock":
                    // Passing "B" marks the chosen rows locked; deallockstatus later decides the
                    // real header status from all rows. The refresh reloads the form, because
                    // dealEntryLockStatus saved a freshly loaded copy rather than the form model.
                    dealEntryLockStatus(STATUS_PARTAL_LOCK);
                    this.getView().invokeOperation("refresh");
                    break;
                case "selectunlock":
                    // Passing "A" clears the lock on the chosen rows, or on all rows when none are
                    // selected.
                    dealEntryLockStatus(STATUS_UNLOCK);
                    this.getView().invokeOperation("refresh");
                    break;
                case "bardown":
                    downAttachment();
                    break;
                // After unaudit, the header and every entry row go back to unlocked in the form
                // model, which is then saved and refreshed. Unlike dealEntryLockStatus, this path
                // does not touch the srm_questioncomp records.
                case "unaudit":
                    this.getModel().setValue("lockstatus", STATUS_UNLOCK);
                    DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        dynamicObject.set("entrylock", STATUS_UNLOCK);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                    this.getView().invokeOperation("refresh");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps the entry rows consistent with the chosen supplier groups, and clears the group
     * selection when the template changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("suppliergroup".equals(name)) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return;
            }
            //根据传过来的组别，清掉实体中的分录行
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change record is read, and its new value is cast to a multi base-data
            // collection. Each element's fbasedataid_id is the id of one selected group.
            ChangeData changeData = changeSet[0];
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            List<Long> supGroups = new ArrayList<>(12);
            for (DynamicObject dynamicObject : newValue) {
                Long fbasedataid = dynamicObject.getLong("fbasedataid_id");
                supGroups.add(fbasedataid);
            }
            // With groups selected, a row is removed only when its supplier has a group outside
            // the selection. Example: groups {10, 20} selected; rows whose supplier group is 10
            // stay, group 30 is removed. Rows with no supplier or a supplier with no group are
            // kept. With no group selected at all, every row is cleared.
            if (supGroups.size() > 0) {
                // An explicit iterator is used so rows can be removed while walking the
                // collection.
                Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
                while (iterator.hasNext()) {
                    DynamicObject dynamicObject = iterator.next();
                    DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
                    if (Objects.nonNull(supplier)) {
                        DynamicObject group = supplier.getDynamicObject("group");
                        if (Objects.isNull(group) || supGroups.contains(group.getLong("id"))) {
                            continue;
                        } else {
                            iterator.remove();
                        }
                    }
                }
            } else {
                dynamicObjectCollection.clear();
            }
            // The grid is redrawn because rows were removed directly from the data collection.
            this.getView().updateView("entryentity");
        }
        // Changing the template clears the group selection, since the allowed groups depend on the
        // template (see setSupGroupF7Filter).
        if ("tplconfig".equals(name)) {
            this.getModel().setValue("suppliergroup", null);
        }
    }

    /**
     * Handles the two steps of the comparison chain started by dealCompareResult.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        DynamicObject tplconfig = this.getModel().getDataEntity().getDynamicObject("tplconfig");
        // Both callbacks need a template id, so nothing opens while tplconfig is empty.
        if (Objects.isNull(tplconfig)) {
            return;
        }
        // Return from the supplier list: the primary keys of the chosen suppliers are passed to
        // the settings page along with the template id and this bill's id.
        if ("select_sup".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if (!CollectionUtils.isEmpty(selectedRows)) {
                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    if (primaryKeyValues.length == 0) {
                        return;
                    }
                    // 打开问卷对比设置页面，传递供应商、调查问卷模板ID、问卷ID
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("supIds", primaryKeyValues);
                    paramMap.put("tplconfig", tplconfig.getPkValue());
                    paramMap.put("quetionId", this.getModel().getDataEntity().getPkValue());
                    // The settings page opens modally, and its close is routed back here as
                    // "select_seting".
                    OpenFormUtil.openDynamicPage(this.getView(), "srm_questionseting", ShowType.Modal, paramMap, new CloseCallBack(this.getPluginName(), "select_seting"));
                }
            }
        }
        // The settings page's return value is cast to a HashMap and passed unchanged as the
        // parameters of the result page, which opens in a new main tab.
        if ("select_seting".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (Objects.nonNull(returnData)) {
                HashMap<String, Object> paramMap = (HashMap<String, Object>) returnData;
                // 打开问卷结果页面
                OpenFormUtil.openDynamicPage(this.getView(), "srm_questionpkresult", ShowType.MainNewTabPage, paramMap, null);
            }
        }
    }

    /**
     * 处理分录锁定状态，需要考虑多选分录的情况
     *
     * @param lockStatus
     */
    private void dealEntryLockStatus(String lockStatus) {
        // Locks or unlocks entry rows on a copy of this bill loaded from the database, which reads
        // only the lock fields and supplier. Selected grid row indices are used as positions in
        // that loaded collection.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getView().getEntityId()
                , "lockstatus,entryentity,entryentity.entrylock,entryentity.supplier"
                , new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getPkValue())});
        List<Long> lockSupIds = new ArrayList<Long>(12);
        if (Objects.nonNull(dynamicObject)) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // With no grid selection, every row gets the new status; otherwise only the selected
            // rows do. Each affected row's supplier id is kept for the srm_questioncomp update.
            if (selectRows.length == 0) {
                for (DynamicObject entryDy : entryentity) {
                    entryDy.set("entrylock", lockStatus);
                    lockSupIds.add(entryDy.getLong("supplier.id"));
                }
            } else {
                for (int selectRow : selectRows) {
                    DynamicObject entry = entryentity.get(selectRow);
                    entry.set("entrylock", lockStatus);
                    lockSupIds.add(entry.getLong("supplier.id"));
                }
            }
            // The header status is recomputed before saving, so header and rows are stored
            // together and stay consistent.
            deallockstatus(dynamicObject);
            // 更新问卷填写分录上的锁定状态
            updateQuestioncompLockStatus(lockSupIds, lockStatus);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * 更新问卷填写分录上的锁定状态
     *
     * @param lockSupIds
     * @param lockStatus
     */
    private void updateQuestioncompLockStatus(List<Long> lockSupIds, String lockStatus) {
        // Finds the filled questionnaires linked to this bill and to the affected suppliers. The
        // link field srcsupquestionid holds this bill's id as a string, so the id is converted
        // with toString.
        QFilter qFilter = new QFilter("srcsupquestionid", "=", this.getModel().getDataEntity().getPkValue().toString());
        qFilter.and(new QFilter("supplier", "in", lockSupIds));
        DynamicObject[] srm_questioncomp = BusinessDataServiceHelper.load("srm_questioncomp", "id,lockstatus,supplier", new QFilter[]{qFilter});
        // When no matching srm_questioncomp record exists, nothing is written.
        if (srm_questioncomp.length != 0) {
            for (DynamicObject dynamicObject : srm_questioncomp) {
                dynamicObject.set("lockstatus", lockStatus);
            }
            // Only the lockstatus field was changed, and the loaded records are written back with
            // update.
            SaveServiceHelper.update(srm_questioncomp);
        }
    }

    /**
     * 处理锁定状态
     *
     * @param dynamicObject
     */
    private void deallockstatus(DynamicObject dynamicObject) {
        // Derives the header lockstatus from the row locks. Example: rows [B, B, A] give 2 of 3
        // locked, so "B" (partial). Rows [B, B, B] give "C" (all). Rows [A, A] give "A". An empty
        // entry also gives "A", because the locked list is empty.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<DynamicObject> entrylock = entryentity.stream().filter(x ->
                STATUS_ENTRY_LOCK.equals(x.getString("entrylock"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entrylock)) {
            dynamicObject.set("lockstatus", STATUS_UNLOCK);
        } else {
            if (entryentity.size() == entrylock.size()) {
                dynamicObject.set("lockstatus", STATUS_ALL_LOCK);
            } else {
                dynamicObject.set("lockstatus", STATUS_PARTAL_LOCK);
            }
        }
    }

    /**
     * 问卷结果对比
     */
    private void dealCompareResult() {
        // Collects the suppliers that can be compared: rows with a supplier and supdealstatus "B".
        // Other rows map to 0, and the filter then drops them.
        DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Object> suIds = entryentity.stream().map(x -> {
            if (Objects.nonNull(x.getDynamicObject("supplier"))) {
                if (ENTRY_STATUS_SUBMIT.equals(x.getString("supdealstatus"))) {
                    return x.getDynamicObject("supplier").getPkValue();
                }
            }
            return 0;
        }).filter(id -> !Objects.equals(id, 0)).collect(Collectors.toList());
        // With no submitted supplier, a tip is shown and no list opens.
        if (CollectionUtils.isEmpty(suIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("该问卷没有可对比的供应商，请确认。", "SrmSupplierQuestionEdit_1", "scm-srm-formplugin", new Object[0]));
            return;
        }
        // Opens the supplier list in multi-select mode, limited by id to the submitted suppliers.
        // Its close comes back to closedCallBack as "select_sup".
        ListShowParameter lsp = ShowFormHelper.createShowListForm("srm_supplier", true, 0, true);
        QFilter qFilter = new QFilter("id", "in", suIds);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(filterParameter);
        lsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), "select_sup"));
        this.getView().showForm(lsp);
    }

    /**
     * 下载附件
     */
    public void downAttachment() {
        // Builds one zip from the attachments of submitted rows. Each row contributes a directory
        // named after its supplier.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<BatchDownloadRequest.Dir> dirs = new ArrayList<>();
        for (int i = 0; i < entryentity.size(); i++) {
            // 有选中的情况下，没选中的分录跳过
            if (Objects.nonNull(selectRows) && selectRows.length > 0) {
                if (!CollectionUtils.arrayToList(selectRows).contains(i)) {
                    continue;
                }
            }
            // 供应商未提交的分录跳过
            if (!ENTRY_STATUS_SUBMIT.equals(entryentity.get(i).getString("supdealstatus"))) {
                continue;
            }
            DynamicObjectCollection supattachment = entryentity.get(i).getDynamicObjectCollection("supattachment");
            DynamicObject supplier = entryentity.get(i).getDynamicObject("supplier");
            if (Objects.nonNull(supplier) && !CollectionUtils.isEmpty(supattachment)) {
                BatchDownloadRequest.Dir buildAttachDir = SrmAttachUtil.buildAttachDir(supattachment, supplier.getString("name"));
                dirs.add(buildAttachDir);
            }
        }
        // The zip is named after the bill's name field. The third argument is passed to
        // buildDownloadTempUrl as given, and the resulting URL is handed to the view for download.
        if (dirs.size() > 0) {
            String name = this.getModel().getDataEntity().getString("name");
            String url = AttachBatchDownloadUtils.buildDownloadTempUrl(name + ".zip", dirs, 7000);
            this.getView().download(url);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有可下载的结果附件，请确认供应商是否已上传附件并提交问卷。", "SrmSupplierQuestionEdit_0", "scm-srm-formplugin", new Object[0]));
        }
    }

    /**
     * Clicking the supdealstatus cell opens, read-only in a new window, the srm_questioncomp
     * record that this row's supplier filled for this bill.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 查看供应商填写的问卷
        if ("supdealstatus".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DynamicObject dynamicObject = entry.get(rowIndex);
            DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
            String supdealstatus = dynamicObject.getString("supdealstatus");
            // Unsubmitted rows only show a tip. For submitted rows with no supplier, or with no
            // matching record, nothing happens.
            if (!ENTRY_STATUS_SUBMIT.equals(supdealstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("供应商未提交，不能查看供应商填写问卷内容。", "SrmSupplierQuestionEdit_2", "scm-srm-formplugin", new Object[0]));
                return;
            }
            if (Objects.nonNull(supplier)) {
                QFilter qFilter = new QFilter("srcsupquestionid", "=", this.getModel().getDataEntity().getPkValue().toString());
                qFilter.and(new QFilter("supplier", "=", supplier.getPkValue()));
                DynamicObject srm_questioncomp = QueryServiceHelper.queryOne("srm_questioncomp", "id", new QFilter[]{qFilter});
                if (Objects.nonNull(srm_questioncomp)) {
                    OpenFormUtil.openBillPage(this.getView(), "srm_questioncomp", srm_questioncomp.getLong("id"), BillOperationStatus.VIEW, ShowType.NewWindow, null, null);
                }
            }
        }
    }

    /**
     * Every picker on this form requires the publishing org to be set first; otherwise the picker
     * is cancelled with a tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (Objects.isNull(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("发布组织为空，请先选择发布组织。", "SrmSupplierQuestionEdit_3", "scm-srm-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // Loads the enabled srm_questionrange records of the org, each with its template and
        // supplier-group rows. The supplier picker does not use them.
        DynamicObject[] srm_questionrange = BusinessDataServiceHelper.load("srm_questionrange", "id,entryentity.questiontpl,entryentity.suppliergroup", new QFilter[]{new QFilter("org", "=", org.getPkValue()).and(new QFilter("enable", "=", "1"))});
        switch (name) {
            case "tplconfig":
                setTplconfigF7Filter(beforeF7SelectEvent, srm_questionrange);
                break;
            case "suppliergroup":
                setSupGroupF7Filter(beforeF7SelectEvent, srm_questionrange);
                break;
            case "supplier":
                setSupplierF7Filter(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Supplier picker: excludes records whose auditstatus is "D". When supplier groups are chosen
     * on the bill, it also limits suppliers to those groups.
     */
    private void setSupplierF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObjectCollection suppliergroup = this.getModel().getDataEntity().getDynamicObjectCollection("suppliergroup");
        QFilter qFilter = new QFilter("auditstatus", "not in", new String[]{"D"});
        if (!CollectionUtils.isEmpty(suppliergroup)) {
            List<Object> suGrouIds = suppliergroup.stream().map(x -> x.get("fbasedataid_id")).collect(Collectors.toList());
            QFilter groupqFilter = new QFilter("group", "in", suGrouIds);
            qFilter.and(groupqFilter);
        }
        beforeF7SelectEvent.addCustomQFilter(qFilter);
    }

    /**
     * 调查问卷模板
     *
     * @param beforeF7SelectEvent
     * @param srm_questionrange
     */
    private void setTplconfigF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject[] srm_questionrange) {
        // Template picker: offers every template named in any row of the org's enabled range
        // records. When no range supplies a template, no filter is added, so the picker is not
        // restricted.
        List<Object> questiontpls = new ArrayList<Object>(12);
        if (srm_questionrange.length > 0) {
            for (DynamicObject dynamicObject : srm_questionrange) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    DynamicObject questiontpl = object.getDynamicObject("questiontpl");
                    if (Objects.nonNull(questiontpl)) {
                        questiontpls.add(questiontpl.getPkValue());
                    }
                }
            }
        }
        if (questiontpls.size() > 0) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", questiontpls));
        }
    }

    /**
     * Supplier-group picker: needs a template first. It then applies the shared SrmSupplierGroup
     * filtering for the org. The org is never null here, because beforeF7Select already cancelled
     * in that case.
     */
    private void setSupGroupF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, DynamicObject[] srm_questionrange) {
        DynamicObject tplconfig = this.getModel().getDataEntity().getDynamicObject("tplconfig");
        if (Objects.isNull(tplconfig)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“调查问卷模板”。", "SrmSupplierQuestionEdit_4", "scm-srm-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        SrmSupplierGroup.beforeF7Select(beforeF7SelectEvent, org == null ? null : org.getLong("id"));
        if (srm_questionrange.length > 0) {
            List<Object> supGroups = new ArrayList<Object>(12);
            for (DynamicObject dynamicObject : srm_questionrange) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryentity) {
                    DynamicObject questiontpl = object.getDynamicObject("questiontpl");
                    // Gathers the groups from range rows whose template equals the bill's
                    // template. Example: rows (T1: {5, 6}) and (T2: {7}) with template T1 give the
                    // filter id in {5, 6}.
                    if (Objects.nonNull(questiontpl) && questiontpl.getPkValue().equals(tplconfig.getPkValue())) {
                        DynamicObjectCollection suppliergroup = object.getDynamicObjectCollection("suppliergroup");
                        if (!CollectionUtils.isEmpty(suppliergroup)) {
                            List<Object> suGrouIds = suppliergroup.stream().map(x -> x.get("fbasedataid_id")).collect(Collectors.toList());
                            supGroups.addAll(suGrouIds);
                        }
                    }
                }
            }
            // When no matching range row lists groups, only the shared SrmSupplierGroup filtering
            // applies.
            if (supGroups.size() > 0) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", supGroups));
            }
        }
    }
}
