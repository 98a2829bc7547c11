/*
 * Checks the sample confirmation bills selected in the list before the submit button runs, and
 * cancels the submit when one would repeat a key already in use. The key is the org, supplier and
 * aptitude ids of a bill. It first collects the keys of bills with audit status B whose org has no
 * category config. It then walks the selected draft bills, cancelling on the first repeated key.
 * For orgs with category checking, it lets SrmBillVerifyUtil pick entry rows to drop, removes them
 * and saves the bill. The messages it gathers are shown in one confirm box after the loop.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * 样品确认单列表插件
 */
public class SrmSampleListPlugin extends AbstractListPlugin {

    /**
     * 菜单事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getItemKey();

        if (key.equals("barsubmit")) {

            // 1.前置参数
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Each key is parsed through toString, so a key that is not numeric throws
            // NumberFormatException. An empty selection gives an empty id list.
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Long> billIdList = new ArrayList<>(16);
            for (int i = 0; i < primaryKeyValues.length; i++) {
                billIdList.add(Long.parseLong(primaryKeyValues[i].toString()));
            }

            // 2.数据加载样品确认单
            DynamicObject[] allBillDyo = BusinessDataServiceHelper.load("srm_sampleexam",
                    "org,billstatus,supplier,billno,aptitudeno,entryentity,entryentity.category,entryentity.category.id,entryentity.material,entryentity.material.id,entryentity.testresult",
                    new QFilter[]{new QFilter("id", "in", billIdList)});

            // 3.循环判断是否需要重复
            boolean hasMsg = false;
            // The buffer starts with the header text, and each bill handled in step 3.3 adds a
            // line to it. It is only shown when some verify result set hasMsg.
            StringBuilder msgContent = new StringBuilder(ResManager.loadKDString("部分分录行已在其他样品确认单中存在。\r\n","SrmSampleListPlugin_6",
                    "scm-srm-formplugin", new Object[0]));
            // Keys are the three ids joined in the order org, supplier, aptitudeno with no
            // separator, for example org 1, supplier 2, aptitude 3 gives "123".
            Set<String> idSet = new HashSet<>(16);//采购组织、供应商、资格审查单
            // 3.1查询审核状态为B的单据
            DynamicObjectCollection existAptitudeno = QueryServiceHelper.query("srm_sampleexam",
                    "org.id,supplier.id,aptitudeno.id", new QFilter[]{new QFilter("auditstatus", "in", "B")});
            // Rows whose org passes isCategoryConfig are skipped, so only orgs without category
            // config take part in the duplicate key check.
            for (DynamicObject dyo : existAptitudeno) {
                // 对应的组织开启了品类配置则跳过
                if (SrmCategoryConfigUtil.isCategoryConfig(Long.valueOf(dyo.getLong("org.id")))) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(dyo.getString("org.id"));
                sb.append(dyo.getString("supplier.id"));
                sb.append(dyo.getString("aptitudeno.id"));
                String compositeKey = sb.toString();
                // 采购组织没有开启品类配置的数据放入set
                idSet.add(compositeKey);
            }
            // The set keeps growing while the selected bills are walked. For example, if drafts X
            // and Y both give "123", X adds the key and Y then cancels the submit.
            for (DynamicObject billObj : allBillDyo) {
                String billstatus = billObj.getString("billstatus");
                // 仅处理暂存状态单据
                if ("A".equals(billstatus)) {
                    // 3.2校验选择的单据是否重复
                    StringBuilder sb = new StringBuilder();
                    sb.append(billObj.getString("org.id"));
                    sb.append(billObj.getString("supplier.id"));
                    sb.append(billObj.getString("aptitudeno.id"));
                    String compositeKey = sb.toString();
                    // Returning here cancels the whole submit and drops any collected messages.
                    // Bills already saved in step 3.3 earlier in this loop stay saved.
                    if (idSet.contains(compositeKey)) {
                        getView().showTipNotification(ResManager.loadKDString("选择的样品确认单中，存在相同的资质审查单号，请重新选择。\r\n",
                                "SrmSampleListPlugin_7",
                                "scm-srm-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    // A draft's key is added only when its org has no category config and its
                    // aptitude id is not blank, so drafts without an aptitude never block each
                    // other.
                    if (!SrmCategoryConfigUtil.isCategoryConfig(Long.valueOf(billObj.getLong("org.id")))) {
                        if (StringUtils.isNotBlank(billObj.getString("aptitudeno.id")))
                            idSet.add(compositeKey);
                    }

                    // 3.3校验分录
                    DynamicObject org = billObj.getDynamicObject("org");
                    // Entry checking runs only when an aptitude is set and isCategory holds for
                    // the org. This is a separate test from the isCategoryConfig used for the key
                    // check.
                    if (billObj.getDynamicObject("aptitudeno") != null && SrmCategoryConfigUtil.isCategory(org)) {
                        String billno = billObj.getString("billno");
                        // The id passed to the verifier is read from the aptitude's number field
                        // as a long.
                        Long aptitudeNoId = billObj.getDynamicObject("aptitudeno").getLong("number");
                        Map<String, Object> resultMap = SrmBillVerifyUtil.verifySubmitedCategory("4", aptitudeNoId, billObj);
                        // Either flag leads to row removal and a save. Only hasMsg makes the final
                        // confirm box appear.
                        if ((Boolean) resultMap.get("hasMsg") || (Boolean) resultMap.get("succed")) {
                            if ((Boolean) resultMap.get("hasMsg")) {
                                hasMsg = true;
                            }
                            DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
                            List<Integer> indexList = (ArrayList<Integer>) resultMap.get("indexList");
                            // Rows are removed from the last listed index back to the first. When
                            // indexList is ascending, this keeps the indexes still to be removed
                            // pointing at the same rows.
                            for (int j = indexList.size() - 1; j >= 0; j--) {
                                int index = indexList.get(j);
                                entryentity.remove(index);
                            }
                            // 保存单据
                            SaveServiceHelper.save(new DynamicObject[]{billObj});
                            // A line is appended even when only succed is true, prefixed with the
                            // bill number, for example "SE001:" followed by the message.
                            msgContent.append(billno).append(":").append(resultMap.get("message").toString());
                        }
                    }
                }
            }
            if (hasMsg) {
                getView().showConfirm(msgContent.toString(),
                        MessageBoxOptions.OK);
            }
        }
    }

}
