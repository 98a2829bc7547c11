/*
 * Drives a list of srm_score scoring tasks for the current user acting as a scorer. setFilter
 * flattens the incoming filters and takes out the chosen "mytaskstatus" codes with getStatusList.
 * It then builds one filter from bizstatus codes and the user's scorer subentries, and setBtEnable
 * toggles the toolbar buttons for that status choice. afterDoOperation runs only after a
 * successful toolbar operation: it checks the selected rows and opens the scoring helper, the
 * supplier evaluation form or a report. isCurOrgHasPerm backs the report-permission check.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.OpenFormUtil;

/**
 * 评委工作台单据列表
 */
public class SrmScorerWorkBenchList extends AbstractListPlugin {

	/**
	 * Used only in setFilter's catch block, to record the failure before it is rethrown.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Permission item id handed to isCurOrgHasPerm when the scorer report (srm_scorerpt) is
	 * opened.
	 */
	private String queryPermId = "47150e89000000ac";

	@Override
	public void setFilter(SetFilterEvent e) {
		// This list is changed in place because the framework reads the same list after the call,
		// so replacements must go back into it rather than into a copy.
		List<QFilter> qFilters = e.getQFilters();
		boolean nonFilter = true;
		Iterator<QFilter> it = qFilters.iterator();
		// Holds the flattened pieces until the loop ends, since adding to qFilters while its
		// iterator is live would fail with a ConcurrentModificationException.
		List<QFilter> qFiltersTemp = new ArrayList<>(10);
		while (it.hasNext()) {
			 QFilter qFilter = it.next();
			 // Splitting compound filters lets each part's property be inspected; each original is
			 // removed and its parts are re-added after the loop, so getStatusList later finds
			 // "mytaskstatus" as a top-level entry.
			 QFilter[] recombine = qFilter.recombine();
			 it.remove();
			 for (QFilter qf : recombine) {
				 String property = qf.getProperty();
				 Object value = qf.getValue();
				// nonFilter stays true unless a status was actually chosen; a "mytaskstatus" entry
				// with a null value does not count.
				if (property.equals("mytaskstatus") && value != null) {
					nonFilter = false;
				}
				qFiltersTemp.add(qf);
			}
		}
		qFilters.addAll(qFiltersTemp);
		long currUserId = RequestContext.get().getCurrUserId();
		
		try {
			// 获取过滤条件中的状态
			List<String> statusList = getStatusList(qFilters);
				// 当评委工作台状态没有选择条件时（nonFilter = true）则展示我的任务状态（包含B、C、D、E、F、G、H）。
			if(statusList == null){
				statusList =  new ArrayList<>(10);
			}
			// Filled only in the "C" branch, with pending-score task ids whose current-user rows
			// are all scored.
			Set<Long> taskIdSet = new HashSet<>(16);
				// The always-true base lets the first chosen branch and() onto it and later
				// branches or() onto it; connect records whether that first condition has been
				// attached.
				QFilter qf = QFilter.of("1=1");
				boolean connect = false;
				// 按照状态批量设置过滤条件
				if (nonFilter){
					// 不存在查看条件——查看所有包含自己为评委的非“新建”状态的单据
					if (!connect) {
						connect = true;
						// With no status chosen, every task in B through H on which the current
						// user is a scorer is listed.
						qf.and(new QFilter("bizstatus", QCP.in, new String[] { "B", "C", "D", "E", "F", "G","H" })
								.and("entry.subentry.scorer", QCP.equals, currUserId));
					} else {
						// 查询“已发起、待评分、已评分、评委组长复核”的单据
						qf.or(new QFilter("bizstatus", QCP.in, new String[] { "B", "C", "D", "E", "F", "G","H" })
								.and("entry.subentry.scorer", QCP.equals, currUserId));
					}
				}else{
					if (statusList.contains("C")){ // 待评分
					// 查询出自己参与的待评分任务，再排除自己仍有未评分记录的任务
					DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score",
							"id,entry.subentry.scorer,entry.subentry.scorerscored",
							new QFilter[] { new QFilter("bizstatus", QCP.in, new String[] { "C" })
									.and("entry.subentry.scorer", QCP.equals, currUserId) });
					// The query flattens subentries, giving one row per scorer subentry, so the
					// same task id can appear several times; this loop first collects every id.
					for (DynamicObject srm_score : srm_scores) {
						// 收集自己参与的待评分任务
						taskIdSet.add(srm_score.getLong("id"));
					}
					// 将自己有未评分记录的去除
					for (DynamicObject srm_score : srm_scores) {
						// Any of the user's rows still unscored drops the whole task. Example:
						// task 7 with rows (user, scored) and (user, unscored) is removed, while
						// task 8 with only (user, scored) stays; rows of other scorers fail the
						// equality check and are ignored.
						long entryScorerId = srm_score.getLong("entry.subentry.scorer");
						boolean scorerscored = srm_score.getBoolean("entry.subentry.scorerscored");
						if (entryScorerId == currUserId &&  !scorerscored) {
							taskIdSet.remove(srm_score.getLong("id"));
						}
					}
					// 选择待评分
					if (!connect) {
						connect = true;
						qf.and(new QFilter("id", QCP.in, taskIdSet));
					} else {
						qf.or(new QFilter("id", QCP.in, taskIdSet));
					}
				}
				
				// Matches B or C tasks where the user still has an unscored subentry, so a C task
				// the "C" branch drops can come back when both B and C are chosen, because
				// branches are joined with or().
				if (statusList.contains("B")){
					if (!connect) {
						connect = true;
						qf.and(new QFilter("bizstatus", QCP.in, new String[] { "B", "C" }).and("entry.subentry.scorer", QCP.equals, currUserId).and("entry.subentry.scorerscored", QCP.equals, false));
					} else {
						qf.or(new QFilter("bizstatus", QCP.in, new String[] { "B", "C" }).and("entry.subentry.scorer", QCP.equals, currUserId).and("entry.subentry.scorerscored", QCP.equals, false));
					}
				}
			
				// 包含【已评分、评委/组长复核中、已生成评委报告、评委/组长已复核】2.我自己评过的——bizstatus in [评委/组长复核中、已生成评委报告、评委/组长已复核]
					if(statusList.contains("D")){ // 已评分
						// connect is not set here, which has no effect because this is the last
						// branch.
						if (!connect) {
							qf.and(new QFilter("bizstatus", QCP.in, new String[] { "D", "E", "F","G","H" }).and("entry.subentry.scorer", QCP.equals, currUserId));
						} else {
							qf.or(new QFilter("bizstatus", QCP.in, new String[] { "D", "E", "F","G", "H"}).and("entry.subentry.scorer", QCP.equals, currUserId));
						}
					}
	
			}

				// 提交过滤条件
			e.getQFilters().add(qf);
			// 按钮控制
			setBtEnable(statusList);
		} catch (Exception ex) {
			// 抛出异常的地方记录日志
			log.info("srmscorerworkbench error" + ex.getMessage());
			// Rethrown after logging so a failed list load still surfaces to the caller.
			throw ex;
		}

	}

	/**
	 * 按钮控制
	 * 
	 * @param statusList
	 */
	private void setBtEnable(List<String> statusList) {
		// Scoring and supplier-evaluation buttons are disabled only when the choice is exactly
		// "D"; any mix with other codes keeps them enabled.
		if (statusList != null && statusList.size() == 1 && statusList.contains("D")) {
			this.getView().setEnable(false, new String[] { "tbltoscore","tblsupeva" });
		} else {
			this.getView().setEnable(true, new String[] { "tbltoscore","tblsupeva" });
		}
		// Report buttons depend on "D" alone. Examples: ["D"] disables scoring and enables
		// reports, ["B","D"] enables both, ["C"] enables scoring and disables reports, and an
		// empty list enables both.
		if ((statusList == null || statusList.isEmpty()) || statusList.contains("D")) {// 未选择状态或包含已评分时，可以在评委工作台查看报表
			this.getView().setEnable(true, new String[] { "tblqueryscorerpt", "tblqueryreport" });
		} else {
			this.getView().setEnable(false, new String[] { "tblqueryscorerpt", "tblqueryreport" });
		}
	}

	/**
	 * 获取任务状态集合
	 * 
	 * @param qFilters
	 * @return
	 */
	private List<String> getStatusList(List<QFilter> qFilters) {
		// Only the first "mytaskstatus" entry is read, because of the break below.
		Iterator<QFilter> it = qFilters.iterator();
		List<String> statusList = new ArrayList<>(10);
		while (it.hasNext()) {
			QFilter qFilter = it.next();
			String property = qFilter.getProperty();
			Object value = qFilter.getValue();
			if (property.equals("mytaskstatus") && value != null) {
				// A single code such as "C" has length 1 and is taken as is. Otherwise the value
				// is treated as a bracketed list: "[B, C]" loses its spaces to become "[B,C]", its
				// first and last characters are cut to give "B,C", and it is split into ["B","C"].
				String status = value.toString();
				// 去除空格
				status = status.replaceAll(" ", "");
				if (status.length() == 1) {
					statusList.add(status);
				} else {
					status = status.substring(1, status.length() - 1);
					statusList.addAll(Arrays.asList(status.split(",")));
				}
				// The status entry is removed so it does not reach the query; setFilter later adds
				// its own bizstatus and scorer filter in its place.
				it.remove();
				break;
			}
		}
		return statusList;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if ("toscore".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {// 评分
			// 获取选中行记录
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// 获取选中行记录主键
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// 判断选择的记录是否可以评分
			DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "id,bizstatus",
					new QFilter[] { new QFilter("id", QCP.in, primaryKeyValues) });
			// One selected task in B or C is enough to go on, and the helper then receives every
			// selected id, including ones already scored.
			boolean hasScore = false;
			for (DynamicObject srm_score : srm_scores) {
				String bizstatus = srm_score.getString("bizstatus");
				//选择的任务未评分，可以评分或者修改评分
				if (StringUtils.isNotBlank(bizstatus) && (bizstatus.equals("B") || bizstatus.equals("C"))) {
					hasScore = true;
					break;
				}
			}

			if (!hasScore) {
				this.getView().showTipNotification(
						ResManager.loadKDString("您选择的任务已全部评分，请重新选择。", "SrmScorerWorkBenchList_1", "scm-srm-formplugin"));
				return;
			}

			// 获取选中行记录主键
			StringBuilder pks = new StringBuilder();
			// Ids are joined with commas, so selected ids 11 and 12 become "11,12" for the
			// helper's taskbillnos parameter.
			for (Object pk : primaryKeyValues) {
				if (pks.length() > 0) {
					pks.append(",");
				}
				pks.append(pk.toString());
			}
			// 跳转到单据评分帮助
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("srm_scorehelper_inh");
			fsp.setCustomParam("isworkbench", true);
			fsp.setCustomParam("taskbillnos", pks.toString());
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
		}
		if ("evasup".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {// 供应商整体评价
			// 获取选中行记录
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// 获取选中行记录主键
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			//判断所选记录不能为空，只能有一条记录
			if(primaryKeyValues.length == 0){
				// Supplier evaluation needs exactly one selected row; zero and several get
				// separate tips.
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。", "SrmScorerWorkBenchList_6", "scm-srm-formplugin"));
				return;
			}
			
			if(primaryKeyValues.length > 1){
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。", "SrmScorerWorkBenchList_7", "scm-srm-formplugin"));
				return;
			}
			
			Object selectRowId = primaryKeyValues[0];
			//判断选中行记录单据状态是否可进行整体评价
			DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "billno,bizstatus", new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(selectRowId.toString())) });
			String bizstatus = srm_score.getString("bizstatus");
			// Only tasks still in B or C can be evaluated; a blank status is refused as well.
			if(StringUtils.isBlank(bizstatus) || (!bizstatus.equals("B") && !bizstatus.equals("C"))){//已评分，无需进行整体评价
				this.getView().showTipNotification(ResManager.loadKDString("任务已结束，无法进行整体评价。", "SrmScorerWorkBenchList_2", "scm-srm-formplugin"));
				return;
			}
			//若当前用户已提交过整体评价，无需重复提交
			String billno = srm_score.getString("billno");
			long currUserId = RequestContext.get().getCurrUserId();
			// The lookup is by billno rather than id, so any srm_score with the same bill number
			// that already names the user as evaluator blocks a repeat.
			boolean exists = QueryServiceHelper.exists("srm_score", new QFilter[] { new QFilter("billno", QCP.equals, billno).and("entryentity.evascorer.id", QCP.equals, currUserId )});
			if(exists){
				this.getView().showTipNotification(ResManager.loadKDString("当前评估任务已提交过供应商整体评价，请重新选择。", "SrmScorerWorkBenchList_8", "scm-srm-formplugin"));
				return;
			}
			//打开整体评价表单
			Map<String, Object> paramMap = new HashMap<>(1);
			// The evaluation form gets the task number and user id as page parameters.
			paramMap.put("taskno", billno);
			paramMap.put("userid", currUserId);
			String selectBaseDataFieldsForm = "srm_supoveralleva";
			OpenFormUtil.openDynamicPage(this.getView(), selectBaseDataFieldsForm, ShowType.Modal, paramMap, null);
		}
		if ("queryreport".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {// 查看评估报表--填入业务参数实时跳转到给评估任务单
			//基础评估、批量评估报表都可以从评委工作台跳转出来查看
			// 获取选中行记录
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// 获取选中行记录主键
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			if(primaryKeyValues.length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。", "SrmScorerWorkBenchList_6", "scm-srm-formplugin"));
				return;
			}
			
			if(primaryKeyValues.length > 1){
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。", "SrmScorerWorkBenchList_7", "scm-srm-formplugin"));
				return;
			}
			
			Object selectRowId = primaryKeyValues[0];
			DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "billno,bizstatus,taskbillid", 
						new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(selectRowId.toString())) });
			// taskbillid can point at either a single or a batch evaluation plan, so both are
			// queried; if both are found, the single plan's report wins.
			long taskbillid = srm_score.getLong("taskbillid");	
			DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan", "bizstatus", new QFilter[] { new QFilter("id", QCP.equals, taskbillid) });
			DynamicObject srm_evaplan_batch = QueryServiceHelper.queryOne("srm_evaplan_batch", "bizstatus", new QFilter[] { new QFilter("id", QCP.equals, taskbillid) });
			String reportName = "";
			String bizstatus = "";
			if(srm_evaplan != null){
				 reportName = "srm_evaplanreport";
				 bizstatus = srm_evaplan.getString("bizstatus");
				}else if(srm_evaplan_batch != null){
			     reportName = "srm_evaplanbatchreport";
			     bizstatus = srm_evaplan_batch.getString("bizstatus");
			}
			// The plan must be in "F"; if neither plan is found, bizstatus stays empty and the
			// same tip is shown.
			if(!"F".equals(bizstatus)){
				this.getView().showTipNotification(ResManager.loadKDString("任务对应的评估计划尚未达成“已核准”状态，无法查看报表。", "SrmScorerWorkBenchList_3", "scm-srm-formplugin"));
				return;
			}else{
				//实时根据taskbillid（评估任务单ID）作为参数去跳转到对应的计划报表
				if(StringUtils.isNotBlank(reportName)){
					ReportShowParameter reportShowParameter = new ReportShowParameter();
					reportShowParameter.setFormId(reportName);
					reportShowParameter.setStatus(OperationStatus.ADDNEW);
					reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					// The plan id is passed twice, once as a number and once as a string, under
					// two parameter names.
					reportShowParameter.setCustomParam("evplan.id",taskbillid);
					reportShowParameter.setCustomParam("evplanIdStr",String.valueOf(taskbillid));
					this.getView().showForm(reportShowParameter);
				}
			}

		}
		// Needs no selected row: the report is opened for the current user with setHasRight(true).
		if ("querymyscoredreport".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess() ) {// 查看我评分的评估单据
			long currUserId = RequestContext.get().getCurrUserId();
			ReportShowParameter reportShowParameter = new ReportShowParameter();
			reportShowParameter.setHasRight(true);
			reportShowParameter.setFormId("srm_scoredquery_report");
			reportShowParameter.setStatus(OperationStatus.ADDNEW);
			reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			reportShowParameter.setCustomParam("userid", currUserId);
			this.getView().showForm(reportShowParameter);
			
		}
		if ("queryscorerpt".equals(operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {// 查看评审报告单据
			// 获取选中行记录
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			// 获取选中行记录主键
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			//判断所选记录不能为空，只能有一条记录
			if(primaryKeyValues.length == 0){
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。", "SrmScorerWorkBenchList_6", "scm-srm-formplugin"));
				return;
			}
			
			if(primaryKeyValues.length > 1){
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。", "SrmScorerWorkBenchList_7", "scm-srm-formplugin"));
				return;
			}
			// 判断是否有【评估报告查询权限】，且任务已出报告
			DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "org,billno,bizstatus,taskbillid", new QFilter[] { new QFilter("id", QCP.equals, primaryKeyValues[0]) });
			long org = srm_score.getLong("org");
			// Permission is checked against the task's own organization before its status is
			// looked at.
			boolean curOrgHasPerm = this.isCurOrgHasPerm("srm_scorerpt", queryPermId, org);
			if (!curOrgHasPerm) {
				this.getView().showTipNotification(ResManager.loadKDString("没有该评估组织的评估报告查询权限。", "SrmScorerWorkBenchList_5", "scm-srm-formplugin"));
				return;
			}

			String bizstatus = srm_score.getString("bizstatus");
			// The report opens only once the task has reached D through H.
			if (!"D".equals(bizstatus) && !"E".equals(bizstatus) && !"F".equals(bizstatus) && !"G".equals(bizstatus)&& !"H".equals(bizstatus)) {
				this.getView().showTipNotification(ResManager.loadKDString("此任务尚未出报告，请等待该任务中的所有评委完成评分后再试。", "SrmScorerWorkBenchList_4", "scm-srm-formplugin"));
				return;
			}

			// The scorer report is opened with the score task's own id as its key, in view mode.
			OpenFormUtil.openBillPage(this.getView(), "srm_scorerpt", primaryKeyValues[0], BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
		}
	}


    /**
	 * 判断当前用户在指定组织下是否具有某报表的查询权限
	 * 
	 * @param entityKey
	 * @param permId
	 * @param orgId
	 * @return
	 */
	public boolean isCurOrgHasPerm(String entityKey, String permId, long orgId) {
		// Builds the set of purchasing organizations (fispurchase "1") the user may query for
		// entityKey and permId, then tests orgId against it.
		long userId = RequestContext.get().getCurrUserId();
		String appId = AppMetadataCache.getAppInfo("srm").getId();

		QFilter qFilter = new QFilter("fispurchase", QCP.equals, "1");
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "02", appId, entityKey,
				permId);
		// Without all-organization permission the query is narrowed to the permitted ids; with it,
		// every purchasing organization counts.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			qFilter.and("id", QCP.in, hasPermOrgResult.getHasPermOrgs());
		}
		Set<Long> purOrgs = new HashSet<>(16);
		// try-with-resources closes the DataSet once its rows are read.
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet("orgUtil", "bos_org", "id", new QFilter[] { qFilter },
						"number")) {
			dataSet.forEach( row -> purOrgs.add(row.getLong(0)));
		}
		// An organization that is not a purchasing organization yields false even when the user
		// holds permission on every organization.
		return purOrgs.contains(orgId);
	}

}
