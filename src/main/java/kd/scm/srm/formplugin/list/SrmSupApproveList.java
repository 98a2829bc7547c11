/*
 * Adjusts the supplier approval list (srm_supapprove): it hides four aptitude columns when the new
 * access flow is on and checks the selected bill before a submit. When the bill's organization
 * uses category configuration, a bill in status "A" is checked for entry rows already in effect on
 * other approval bills. Conflicting rows are removed and saved, and a row-level approval check
 * then either blocks the submit, asks for confirmation or submits. Otherwise the submit is blocked
 * until any required sample confirmation and material trial are completed. Answering Yes to the
 * confirmation deletes the rows that cannot be approved and then submits.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.service.ISrmMultiTimesSupApproveService;
import kd.scm.srm.service.SrmMultiTimesSupApproveService;

public class SrmSupApproveList extends AbstractListPlugin {
	
	/**
	 * Works only under the new access flow. The list of columns is cleared and refilled in place,
	 * so the filtered result stays in the same list the arguments hold.
	 */
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
    	if (enableNewAccessFlow) {
    		// 控制显示列
			List<String> deleteColumns = getColumnList();
    		// 获取界面所有显示字段
    		List<IListColumn> columns = args.getListColumns();
    		List<IListColumn> listColumns = new ArrayList<>(columns.size());
    		for (IListColumn column : columns) {
    			String fieldKey = column.getListFieldKey();
    			// 需要排除的则不放入
    			if (deleteColumns.contains(fieldKey)) {
					continue;
				}
    			listColumns.add(column);
    		}
    		// 重新赋值
    		columns.clear();
    		columns.addAll(listColumns);
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		// Clicks without an item key are ignored.
		if (StringUtils.isEmpty(key)) {
			return;
		}

		long billId = 0;
		// 调用公共service 看是否满足条件 进入下一步 如果不满足条件,不进入下一步
		if (key.equals("tblcheck")) {
			billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
			// A result of 0 cancels the click, so the check needs a single resolved bill.
			if (billId == 0) {
				evt.setCancel(true);
				return;
			}
		} else if (key.equals("barsubmit")) {
			billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
			if (billId == 0) {
				evt.setCancel(true);
				return;
			}
			DynamicObject billObj=BusinessDataServiceHelper.loadSingle("srm_supapprove", "org,billstatus,billno,aptitudeno,entryentity.categorytype,"
					+"entryentity.category,entryentity.category.id,entryentity.material,entryentity.material.id,entryentity.testresult",
					new QFilter[]{new QFilter("id", "=", billId)});
			DynamicObject org=billObj.getDynamicObject("org");
			// Organizations using category configuration get the conflict and row validation path;
			// the others get the sample and material completion check.
			if(SrmCategoryConfigUtil.isCategory(org)){
				String billstatus=billObj.getString("billstatus");
				// The check for rows already in effect elsewhere applies only to bills in status
				// "A".
				if("A".equals(billstatus)){
					String billno=billObj.getString("billno");
					if(billObj.getDynamicObject("aptitudeno")==null){
						this.getView().showTipNotification(ResManager.loadKDString("资质审查单为空，请填写。", "SrmSupApproveList_0", "scm-srm-formplugin"));
						evt.setCancel(true);
						return;
					}
					Long aptitudeNoId =billObj.getDynamicObject("aptitudeno").getLong("number");
					Map<String, Object> resultMap=SrmBillVerifyUtil.verifySubmitedCategory("6",aptitudeNoId,billObj);
					// A false "succed" means every entry row conflicts, so the submit is refused
					// outright.
					if(!(Boolean) resultMap.get("succed")){
						this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("%1:所有分录行已在其他供应商生效单中存在，无法提交，%2。","SrmSupApproveList_1","scm-srm-formplugin"),"SrmSupApproveListPlugin_1","scm-srm-formplugin",billno
										,resultMap.get("message").toString()),
								MessageBoxOptions.OK);
						evt.setCancel(true);
						return;
					}else{
						// hasMsg means only some rows conflict. Those rows are removed and the
						// bill is saved, so the user must click submit again.
						if((Boolean) resultMap.get("hasMsg")){
							DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("entryentity");
							List<Integer> indexList=(ArrayList<Integer>) resultMap.get("indexList");
							// Removes from the highest index down so earlier removals do not shift
							// the rest; for indexes 1 and 3, row 3 goes first, then row 1.
							for(int j=indexList.size()-1;j>=0;j--){
								int index=indexList.get(j);
								entryentity.remove(index);
							}
							SaveServiceHelper.save(new DynamicObject[]{billObj});
							this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("%1:部分分录行已在其他供应商生效单中存在，若要继续，请再次点击提交，%2。","SrmSupApproveList_2","scm-srm-formplugin"),"SrmSupApproveListPlugin_2","scm-srm-formplugin",billno
											,resultMap.get("message").toString()),
									MessageBoxOptions.OK);
							evt.setCancel(true);
							return;
						}
					}
				}

				ISrmMultiTimesSupApproveService iSrmMultiTimesSupApproveService=new SrmMultiTimesSupApproveService();
				Map<String, Object> resultMap = iSrmMultiTimesSupApproveService.isValidApproveRowData(billId);
				// less is false when no row passes. less without all means some rows pass and asks
				// Yes/No through the "confirm" callback; all means every row passes and the bill
				// is submitted directly.
				boolean less = (boolean) resultMap.get("less");
		    	boolean all = (boolean) resultMap.get("all");
				StringBuilder msgContent = new StringBuilder(resultMap.get("msgContent").toString());
				if (!less ) {
					// 错误信息
					evt.setCancel(true);
					msgContent.insert(0, ResManager.loadKDString("所有分录行校验失败。\r\n", "SrmSupApproveList_3", "scm-srm-formplugin"));
					this.getView().showConfirm(msgContent.toString(), MessageBoxOptions.OK);
					return;
				}else if (less && !all) {
					msgContent.insert(0, ResManager.loadKDString("部分分录行可以生效，是否继续执行生效?\r\n", "SrmSupApproveList_4", "scm-srm-formplugin"));
					this.getView().showConfirm(msgContent.toString(),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm"));
					return;
				}else if (all) {
					this.getView().invokeOperation("submit");
				}
				
			}else{
				String selectFileds = "biztype,entryentity,entryentity.note,"
						+ "entryentity.seq,aptitudeno,entryentity.category,"
						+ "entryentity.categorystatus,entryentity.sampleno,"
						+ "entryentity.testresult,entryentity.tryno,entryentity.tryresult,"
						+ "aptitudeno.issample,aptitudeno.ismaterial,aptitudeno.hassample,aptitudeno.hasmaterial"; 
				DynamicObjectCollection selectedBillDyo = QueryServiceHelper.query(
								"srm_supapprove",selectFileds
						,new QFilter[] { new QFilter("id", "=", billId) });	
				Boolean issample=selectedBillDyo.get(0).getBoolean("aptitudeno.issample");
				Boolean ismaterial=selectedBillDyo.get(0).getBoolean("aptitudeno.ismaterial");
				Boolean complentedissample = selectedBillDyo.get(0).getBoolean("aptitudeno.hassample");
				Boolean complentedmaterial = selectedBillDyo.get(0).getBoolean("aptitudeno.hasmaterial");
				// Both messages are appended when both requirements are unmet, and either one
				// blocks the submit.
				boolean ok=true;
				StringBuilder msg = new StringBuilder();
				if(issample&&!complentedissample) {
					ok=false;
					msg.append(ResManager.loadKDString("该资审单号需要样品确认，但未完成。", 
							"SrmSupApproveList_5", "scm-srm-formplugin",new Object[0]));
				}
				if(ismaterial&&!complentedmaterial) {
					ok=false;
					msg.append(ResManager.loadKDString("该资审单号需要物料试用，但未完成。", 
							"SrmSupApproveList_6", "scm-srm-formplugin",new Object[0]));
				}
				if(!ok) {
					evt.setCancel(true);
					this.getView().showTipNotification(msg.toString());
					return;
				}else {
					this.getView().invokeOperation("submit");
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes answer acts. The selected bill is resolved again, the entry rows that failed
		// approval are deleted, and then the bill is submitted.
		if (event.getResultValue().equals("Yes")) {
			super.confirmCallBack(event);
			long billId = SrmCommonUtil.getBillSelectedId(this.getView(), (BillList) this.getView().getControl("billlistap"));
			
			ISrmMultiTimesSupApproveService iSrmMultiTimesSupApproveService=new SrmMultiTimesSupApproveService();
			iSrmMultiTimesSupApproveService.deleteNotApproveRowEntryData(billId);
			this.getView().invokeOperation("submit");
		}
	}
	
	/**
	 * 需要隐藏的列字段集合
	 */
	private List<String> getColumnList() {
		// These four aptitude fields are dropped from the list columns by beforeCreateListColumns.
		List<String> columnList = new ArrayList<String>(4);
		columnList.add("aptitudeno.hasscene");
		columnList.add("aptitudeno.hassample");
		columnList.add("aptitudeno.hasmaterial");
		columnList.add("aptitudeno.hasapprove");
		return columnList;
	}
}
