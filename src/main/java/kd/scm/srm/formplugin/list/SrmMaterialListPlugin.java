/*
 * Checks the list's submit button for material trial bills (srm_materialexam) before the submit
 * runs. It loads the selected bills and builds a set of org + supplier + qualification-review keys
 * from bills with auditstatus B. Organisations with category configuration are left out of that
 * set. If any selected bill in status A repeats a key, the click is cancelled. For bills whose
 * organisation passes isCategory, SrmBillVerifyUtil picks entry rows to drop. Those rows are
 * removed and the bill is saved before submission goes on, and the messages are gathered into one
 * dialog.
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

public class SrmMaterialListPlugin extends AbstractListPlugin {
	
	  @Override
	  public void beforeItemClick(BeforeItemClickEvent evt) {
	        String key = evt.getItemKey();
	        if (key.equals("barsubmit")) {
	            ListSelectedRowCollection selectedRows = getSelectedRows();
	            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
	            // Primary keys are parsed from their string form, so each must be numeric.
	            List<Long> billIdList = new ArrayList<Long>(16);
	            for (int i = 0; i < primaryKeyValues.length; i++) {
	                billIdList.add(Long.parseLong(primaryKeyValues[i].toString()));
	            }
	            DynamicObject[] allBillDyo = BusinessDataServiceHelper.load("srm_materialexam", "org,billstatus,supplier,billno,aptitudeno,entryentity,entryentity.category,entryentity.category.id,entryentity.material,entryentity.material.id,entryentity.testresult", new QFilter[]{
	                    new QFilter("id", "in", billIdList)});
	            boolean hasMsg = false;
	            StringBuilder msgContent = new StringBuilder(ResManager.loadKDString("部分分录行已在其他物料试用单中存在。\r\n", "SrmMaterialListPlugin_6",  "scm-srm-formplugin",  new Object[0]));
	            Set<String> idSet = new HashSet<String>(16);
	            // The reference keys come from every srm_materialexam bill with auditstatus B, not
	            // only from the selected ones.
	            DynamicObjectCollection existAptitudeno = QueryServiceHelper.query("srm_materialexam", "org.id,supplier.id,aptitudeno.id", new QFilter[]{new QFilter("auditstatus", "in", "B")});
	            for (DynamicObject dyo : existAptitudeno) {
	                // Bills from organisations with category configuration add no keys, so they
	                // never block a selected bill.
	                if (SrmCategoryConfigUtil.isCategoryConfig(Long.valueOf(dyo.getLong("org.id")))) continue;
	                StringBuilder sb = new StringBuilder();
	                sb.append(dyo.getString("org.id"));
	                sb.append(dyo.getString("supplier.id"));
	                sb.append(dyo.getString("aptitudeno.id"));
	                // The key is the three ids joined with no separator; for example, org 1,
	                // supplier 2 and aptitudeno 3 give "123".
	                String str = sb.toString();
	                idSet.add(str);
	            }
	            for (DynamicObject billObj : allBillDyo) {
	                String billstatus = billObj.getString("billstatus");
	                // Only bills in status A are checked or trimmed; other selected bills go
	                // straight on to submission.
	                if ("A".equals(billstatus)) {
	                    DynamicObject org = billObj.getDynamicObject("org");
	                    StringBuilder sb = new StringBuilder();
	                    sb.append(billObj.getString("org.id"));
	                    sb.append(billObj.getString("supplier.id"));
	                    sb.append(billObj.getString("aptitudeno.id"));
	                    String str = sb.toString();
	                    // A hit can come from an auditstatus-B bill or from an earlier bill in the
	                    // same selection. A single clash cancels the whole submission.
	                    if (idSet.contains(str)) {
	                        getView().showTipNotification(ResManager.loadKDString("选择的物料试用单中，存在相同的资质审查单号，请重新选择。\r\n", "SrmMaterialListPlugin_7",  "scm-srm-formplugin",  new Object[0]));
	                        evt.setCancel(true);
	                        return;
	                    }
	                    // The key is added after the check, which catches two selected bills that
	                    // share a key. Keys with a blank aptitudeno id are never added, so such
	                    // bills cannot clash with later selected bills.
	                    if (!SrmCategoryConfigUtil.isCategoryConfig(Long.valueOf(billObj.getLong("org.id"))) && StringUtils.isNotBlank(billObj.getString("aptitudeno.id"))) {
	                        idSet.add(str);
	                    }
	                    if (billObj.getDynamicObject("aptitudeno") != null && SrmCategoryConfigUtil.isCategory(org)) {
	                        String billno = billObj.getString("billno");
	                        Long aptitudeNoId = billObj.getDynamicObject("aptitudeno").getLong("number");
	                        // The result map supplies hasMsg, succed, indexList and message. If
	                        // either flag is true, the rows listed in indexList are removed.
	                        Map<String, Object> resultMap = SrmBillVerifyUtil.verifySubmitedCategory("5", aptitudeNoId, billObj);
	                        if (((Boolean)resultMap.get("hasMsg")).booleanValue() || ((Boolean)resultMap.get("succed")).booleanValue()) {
	                            if (((Boolean)resultMap.get("hasMsg")).booleanValue()) {
	                                hasMsg = true;
	                            }
	                            DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
	                            List<Integer> indexList = (ArrayList<Integer>)resultMap.get("indexList");
	                            // 从后往前删除，避免下标错位
	                            for (int j = indexList.size() - 1; j >= 0; j--) {
	                                int index = indexList.get(j).intValue();
	                                entryentity.remove(index);
	                            }
	                            // Each trimmed bill is saved here, before the submit operation, so
	                            // the removed rows stay removed even if the submission later
	                            // fails.
	                            SaveServiceHelper.save(new DynamicObject[]{billObj});
	                            // The message is appended whenever rows were removed, but the
	                            // dialog appears only when at least one bill set hasMsg.
	                            msgContent.append(billno).append(":").append(resultMap.get("message").toString());
	                        }
	                    }
	                }
	            }
	            // The dialog does not cancel the click, so submission continues with the trimmed
	            // bills.
	            if (hasMsg) {
	                getView().showConfirm(msgContent.toString(), MessageBoxOptions.OK);
	            }
	        }
	    }
}
