/*
 * Customises the list of supplier registration requests (srm_supplierreg). Before the list opens,
 * it checks the SRM feature license for the current user and cancels the opening when no license
 * is held. It removes the audit status values given by getHideAuditstatusValue from the filter's
 * combo options. It also blocks the audit, unsubmit and reject toolbar buttons when any selected
 * request has an executeresult equal to RESULT_SUCCESS or RESULT_FAIL.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.FeatureCheckUtil;

/**
 * @Description 准入TAB页-供应商入驻申请单
 */
public class SrmSupplierRegList extends AbstractListPlugin {
    /**
     * Both codes are compared with executeresult in beforeItemClick, and either one blocks the
     * three approval buttons alike.
     */
    protected static final String RESULT_SUCCESS="2";
    protected static final String RESULT_FAIL="3";
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A null check result lets the list open; only an explicit missing license cancels it,
        // showing the result's message and substituting the form it supplies.
        LicenseCheckResult checkResult =FeatureCheckUtil.checkSRMFeatureByVersion("XV1IC150UR4","srm_supplierreg", RequestContext.get().getCurrUserId(), "7.0");
        if(checkResult!=null && !checkResult.getHasLicense()){
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    /**
     * 过滤审核状态下拉项中需隐藏的值
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if ("auditstatus".equals(listFieldKey)){
            List<ValueMapItem> comboItems = args.getComboItems();
            // An explicit iterator lets items be removed while walking the list, which a for-each
            // loop over a standard Java list would reject with ConcurrentModificationException.
            Iterator<ValueMapItem> iterator = comboItems.iterator();
            while (iterator.hasNext()){
                ValueMapItem next = iterator.next();
                String value = next.getValue();
                // getHideAuditstatusValue builds a new list on each call, and a subclass may
                // override it to hide a different set of values.
                if (getHideAuditstatusValue().contains(value)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 执行结果状态不允许审批
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only these three item keys are checked; clicks on other toolbar items pass through
        // untouched.
        String key = evt.getItemKey();
        if (key.equals("tblaudit") || key.equals("tblunsubmit") || key.equals("tblreject")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Long> billIdList = new ArrayList<Long>(16);
            for (int i = 0; i < primaryKeyValues.length; i++) {
                // Selected keys must be numeric text, since each is parsed to a long for the
                // in-filter.
                billIdList.add(Long.parseLong(primaryKeyValues[i].toString()));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("srm_supplierreg", "executeresult", new QFilter[]{new QFilter("id", "in", billIdList)});
            boolean flag = false;
            for (DynamicObject dyo : query) {
                String executeresult = dyo.getString("executeresult");
                // The loop stops at the first request whose executeresult matches either code, so
                // one blocked request among many still cancels the whole click.
                if (!StringUtils.isBlank(executeresult) && (executeresult.equals(RESULT_SUCCESS) || executeresult.equals(RESULT_FAIL))) {
                    flag = true;
                    break;
                }
            }
            // No rows found, for example when nothing is selected, cancels the click with a prompt
            // before the blocking flag is considered.
            if(query.isEmpty()){
                evt.setCancel(true);
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("请选择要执行的数据。", "SrmSupplierRegList_0", "scm-srm-formplugin", new Object[0]));
                this.getView().showTipNotification(msg.toString());
                return;
            }
            if (flag) {
                evt.setCancel(true);
                StringBuilder msg = new StringBuilder(ResManager.loadKDString("任务执行失败，无法执行。", "SrmSupplierRegList_1", "scm-srm-formplugin", new Object[0]));
                // The message is built in three parts: the failure text, the action name chosen by
                // button key, and a hint to check the execute-result column. For example,
                // tblreject appends the reject-and-terminate text.
                if (key.equals("tblaudit")) {
                    msg.append(ResManager.loadKDString("审批通过", "SrmSupplierRegList_2", "scm-srm-formplugin", new Object[0]));
                }else if (key.equals("tblunsubmit")) {
                    msg.append(ResManager.loadKDString("退回修改", "SrmSupplierRegList_3", "scm-srm-formplugin", new Object[0]));
                }else if (key.equals("tblreject")) {
                    msg.append(ResManager.loadKDString("驳回终止", "SrmSupplierRegList_4", "scm-srm-formplugin", new Object[0]));
                }
                msg.append(ResManager.loadKDString("操作，请点击列表执行结果查看执行详情，解决异常后重试。", "SrmSupplierRegList_6", "scm-srm-formplugin", new Object[0]));
                this.getView().showTipNotification(msg.toString());
                return;
            }
            return;
        }
    }

    /**
     * 需隐藏状态返回
     */
    protected List<String> getHideAuditstatusValue(){
        List<String> values = new ArrayList<>(16);
        values.add("G");
        values.add("H");
        values.add("I");
        values.add("J");
        values.add("K");
        values.add("L");
        return values;
    }
}
