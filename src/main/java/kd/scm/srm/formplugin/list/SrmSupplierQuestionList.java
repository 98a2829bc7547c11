/*
 * Adds actions to the supplier questionnaire list (srm_supquestion) that run after an operation
 * succeeds. It can start a comparison of supplier results, zip supplier attachments for download,
 * refresh the list after lock or unlock, and clear lock flags after unaudit. The comparison is a
 * chain of close callbacks. afterDoOperation opens a supplier picker tagged select_sup, then
 * closedCallBack opens srm_questionseting tagged select_seting, and that page's returned map opens
 * srm_questionpkresult in a new tab. Both handlers read the selected row of the billlistap list,
 * so the comparison relies on that selection still being there when the callbacks fire.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pds.common.util.AttachBatchDownloadUtils;
import kd.scm.srm.common.util.SrmAttachUtil;

public class SrmSupplierQuestionList extends AbstractListPlugin {

    /**
     * Every branch below is skipped when the operation result is null or unsuccessful, so a failed
     * operation shows no extra prompt; the branches are separate ifs keyed on the operation key,
     * and at most one matches.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String key = afterDoOperationEventArgs.getOperateKey();
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Primary keys of the ticked rows; the compare and download branches use only the first
        // key and refuse a selection of more than one.
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        if (Objects.nonNull(operationResult)&&operationResult.isSuccess()) {
            if ("bar_resultcompare".equals(key)) {
                if (objects.length>1){
                    this.getView().showTipNotification(ResManager.loadKDString("不支持跨问卷结果对比，请选择一行数据。","SrmSupplierQuestionList_0", "scm-srm-formplugin", new Object[0]));
                    return;
                }
                Object pkId=objects[0];
                // The query returns one row per entry of this questionnaire whose supdealstatus is
                // "B", so a supplier on two such entries is listed twice, which the in-filter
                // below accepts.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_supquestion", "entryentity.supplier,entryentity.supdealstatus", new QFilter[]{new QFilter("id","=",pkId)
                        .and( new QFilter("entryentity.supdealstatus","=","B"))});
                if (CollectionUtils.isEmpty(dynamicObjects)){
                    this.getView().showTipNotification(ResManager.loadKDString("该问卷没有可对比的供应商，请确认。","SrmSupplierQuestionList_1", "scm-srm-formplugin", new Object[0]));
                    return;
                }
                List<Object> supIdS = dynamicObjects.stream().map(x -> x.get("entryentity.supplier")).collect(Collectors.toList());
                // Multi-select picker on srm_supplier, limited by the filter below to the
                // collected supplier ids; the select_sup callback routes the picked rows back to
                // closedCallBack.
                ListShowParameter lsp = ShowFormHelper.createShowListForm("srm_supplier", true, 0, true);

                QFilter qFilter = new QFilter("id","in",supIdS);
                ListFilterParameter filterParameter = new ListFilterParameter();
                filterParameter.setFilter(qFilter);
                lsp.setListFilterParameter(filterParameter);
                lsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), "select_sup"));
                this.getView().showForm(lsp);
            }
            if ("bardown".equals(key)) {
                if (objects.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多条问卷结果下载，请选择一行数据。", "SrmSupplierQuestionList_2", "scm-srm-formplugin", new Object[0]));
                    return;
                }
                Object pkId = objects[0];
                downAttachment(pkId);
            }
            if ("lock".equals(key) || "unlock".equals(key)) {
                this.getView().invokeOperation("refresh");
            }
            if ("unaudit".equals(key)) {
                // Unaudit acts on every selected row, not only the first: each bill gets
                // lockstatus "A" and each of its entries entrylock "A", all bills are saved in one
                // call, and the list is refreshed only if at least one bill was loaded.
                DynamicObject[] supquestionDy = BusinessDataServiceHelper.load("srm_supquestion", "id,lockstatus,entryentity.entrylock", new QFilter[]{new QFilter("id", "in", objects)});
                if (Objects.nonNull(supquestionDy) && supquestionDy.length > 0) {
                    for (DynamicObject dynamicObject : supquestionDy) {
                        dynamicObject.set("lockstatus", "A");
                        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entryentity) {
                            entry.set("entrylock", "A");
                        }
                    }
                    SaveServiceHelper.save(supquestionDy);
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * Handles both steps of the comparison chain by action id; the questionnaire is re-read from
     * the first selected row before the id is checked, so its id and tplconfig.id are ready for
     * the select_sup step.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        Object pkId=objects[0];
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("srm_supquestion", "id,tplconfig.id", new QFilter[]{new QFilter("id","=",pkId)});
        if ("select_sup".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            // A cancelled picker returns no ListSelectedRowCollection and an empty selection
            // returns early, so the settings page opens only when at least one supplier was
            // picked.
            if (returnData instanceof ListSelectedRowCollection){
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                if (!CollectionUtils.isEmpty(selectedRows)){
                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    if(primaryKeyValues.length==0){
                        return;
                    }
                    // supIds carries the picked supplier ids, tplconfig the questionnaire's
                    // template config id and quetionId the questionnaire id, as read by
                    // srm_questionseting.
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("supIds", primaryKeyValues);
                    paramMap.put("tplconfig", dynamicObject.get("tplconfig.id"));
                    paramMap.put("quetionId", dynamicObject.get("id"));
                    OpenFormUtil.openDynamicPage(this.getView(), "srm_questionseting", ShowType.Modal, paramMap, new CloseCallBack(this.getPluginName(), "select_seting"));
                }
            }
        }
        if ("select_seting".equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            // The settings page's returned map is passed on unchanged as the result page's
            // parameters, with no further callback.
            if (Objects.nonNull(returnData)){
                HashMap<String,Object> paramMap = (HashMap<String,Object>)returnData;
                OpenFormUtil.openDynamicPage(this.getView(), "srm_questionpkresult", ShowType.MainNewTabPage, paramMap, null);
            }
        }
    }

    /**
     * Builds one zip for a questionnaire whose billstatus is "C", from its entries with
     * supdealstatus "B". Each such entry that has a supplier and at least one attachment adds one
     * folder named after the supplier. For example, three "B" entries where one has no attachments
     * give a two-folder zip named after the questionnaire plus ".zip". If no folder results, no
     * download starts and no message is shown.
     */
    public void downAttachment(Object pkId) {
        List<BatchDownloadRequest.Dir> dirs = new ArrayList<BatchDownloadRequest.Dir>();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "srm_supquestion");
        String billstatus = dynamicObject.getString("billstatus");
        if (!"C".equals(billstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("状态为审核并且供应商已提交的问卷才能下载结果。", "SrmSupplierQuestionList_3", "scm-srm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<DynamicObject> supdealstatus = entryentity.stream().filter(x -> "B".equals(x.getString("supdealstatus"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(supdealstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可下载的结果附件，请确认供应商是否已上传附件并提交问卷。", "SrmSupplierQuestionList_4", "scm-srm-formplugin", new Object[0]));
            return;
        }
        for (DynamicObject enrty : supdealstatus) {
            DynamicObjectCollection supattachment = enrty.getDynamicObjectCollection("supattachment");
            DynamicObject supplier = enrty.getDynamicObject("supplier");
            if (Objects.nonNull(supplier) && !CollectionUtils.isEmpty(supattachment)) {
                BatchDownloadRequest.Dir buildAttachDir = SrmAttachUtil.buildAttachDir(supattachment,supplier.getString("name"));
                dirs.add(buildAttachDir);
            }
        }
        if (dirs.size() > 0) {
            String name = dynamicObject.getString("name");
            String url = AttachBatchDownloadUtils.buildDownloadTempUrl(name + ".zip", dirs, 7000);
            this.getView().download(url);
        }
    }
}
