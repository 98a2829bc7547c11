/*
 * Operation service plugin that ends supplier evaluations. The plugin asks for taskbillid and the
 * two confirmation status fields to be loaded. Inside the transaction it marks every entity's
 * cfmstatus as ENDED and saves it, whatever the operation key. After the transaction, and only for
 * the confirm operation, it ends the related evaluation plans through SrmScoreEndOpService. It
 * then checks each plan's group evaluation plan and may flag that group as ready for summary
 * calculation.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.srm.service.SrmScoreEndOpService;

/**
 * 供应商评价-评价终止操作服务插件
 */
public class SrmScoreEndOp extends AbstractOperationServicePlugIn {

	/**
	 * Listing these fields gets them loaded onto the data entities, so the later reads of
	 * taskbillid and writes of cfmstatus have data to act on.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("taskbillid");
		fieldKeys.add("cfmstatus");
		fieldKeys.add("cfmresultstatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// Every entity in the operation is marked, with no check on the operation key.
		DynamicObject[] validExtDataEntities = e.getDataEntities();
		List<DynamicObject> scoreObjs = new ArrayList<>(validExtDataEntities.length);
		for (DynamicObject dynamicObject : validExtDataEntities) {
			dynamicObject.set("cfmstatus", SrmScoreStatusEnum.ENDED.getValue());
			scoreObjs.add(dynamicObject);
		}

		// The changed entities are saved explicitly inside the operation transaction.
		SaveServiceHelper.save(scoreObjs.toArray(new DynamicObject[0]));

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		String operationKey = e.getOperationKey();
		// The set removes duplicates, so scores that share a task bill send that plan id to the
		// service only once.
		Set<Long> taskbillIds = new HashSet<>();

		// 确认时更新对应评价计划的结束状态
		if (StringUtils.equals(operationKey, "confirm")) {
			DynamicObject[] Objs = e.getDataEntities();
			for (DynamicObject obj : Objs) {
				taskbillIds.add(obj.getLong("taskbillid"));
			}

			SrmScoreEndOpService srmScoreEndOpService = new SrmScoreEndOpService();
			// The service is called once with all collected plan ids.
			srmScoreEndOpService.setEndEvaPlanStatus(taskbillIds);
		}

		// 回写集团评价方案的汇总计算状态
		DynamicObject[] dataEntities = e.getDataEntities();
		if (StringUtils.equals(operationKey, "confirm")) {
			for (DynamicObject obj : dataEntities) {
				long taskbillid = obj.getLong("taskbillid");
				// The task bill id is looked up in srm_evaplan first and in srm_evaplan_batch only
				// when no row is found there.
				DynamicObject srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan",
						"id,groupevaplanno", new QFilter[] { new QFilter("id", "=", taskbillid) });
				if (srm_evaplan == null) {
					srm_evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch",
							"id,groupevaplanno", new QFilter[] { new QFilter("id", "=", taskbillid) });
				}
				Long groupevaplanno = srm_evaplan.getLong("groupevaplanno");
				// Plans with a null or zero group plan number take no part in the group
				// write-back.
				if (groupevaplanno == null || groupevaplanno == 0l) {
					continue;
				}
				// This runs once per entity, so a group plan shared by several confirmed scores is
				// checked again for each of them.
				writeBackGroupEvaPlanCalStatus(groupevaplanno);
			}
		}
	}
			
	/**
	 * Sets cansumcalculate to "1" only when three things hold: no member plan has bizstatus A or
	 * B, every score report of the member plans is G or Z, and at least one report is G. For
	 * example, reports G and Z qualify, reports that are all Z do not, and a single report with
	 * any other status stops the write-back.
	 */
	private void writeBackGroupEvaPlanCalStatus(long groupevaplanno) {
		DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan",
				"id,bizstatus,groupevaplanno", new QFilter[] { new QFilter("groupevaplanno", "=", groupevaplanno) });
		if (srm_evaplan == null || srm_evaplan.isEmpty()) {
			// When srm_evaplan holds no member plans, the group's plans are read from
			// srm_evaplan_batch instead.
			srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch",
					"id,bizstatus,groupevaplanno", new QFilter[] { new QFilter("groupevaplanno", "=", groupevaplanno) });
		}
		Set<Long> evaplanIds = new HashSet<>(16);
		boolean wb = true;
		for (DynamicObject evaplan : srm_evaplan) {
			String bizstatus = evaplan.getString("bizstatus");
			if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
				wb = false;
			}
			long evaplanId = evaplan.getLong("id");
			evaplanIds.add(evaplanId);
		}
		DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt",
				"id,bizstatus", new QFilter[] { new QFilter("taskbillid", "in", evaplanIds)});
		boolean bizstatusEqualsG = false;
		for (DynamicObject scorerpt : srm_scorerpt) {
			String bizstatus = scorerpt.getString("bizstatus");
			// The first report with another status stops the loop, because no later report can
			// bring back eligibility.
			if (!"G".equals(bizstatus) && !"Z".equals(bizstatus)) {
				wb = false;
				break;
			}
			if ("G".equals(bizstatus)) {
				bizstatusEqualsG = true;
			}
		}
		if (wb && bizstatusEqualsG) {
			// The group plan is loaded as a business object rather than queried, so that it can be
			// changed and saved.
			DynamicObject groupevaplan = BusinessDataServiceHelper.loadSingle("srm_groupevaplan",
					"id,billno,billstatus,cansumcalculate", new QFilter[] { new QFilter("id", "=", groupevaplanno) });
			// Here the flag is only ever set; nothing in this method resets it.
			groupevaplan.set("cansumcalculate", "1");
			SaveServiceHelper.save(new DynamicObject[] { groupevaplan });
		}
	}
}
