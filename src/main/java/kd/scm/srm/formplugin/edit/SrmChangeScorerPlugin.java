/*
 * Lets a user swap one judge for another on an evaluation plan, which is named by the billid and
 * evaplantype custom parameters, and on that plan's score sheets. beforeF7Select limits the
 * old-judge picker to judges found on the plan. The confirm operation then runs updateusers, which
 * edits and saves the plan and its sheets, for the batch type through handleSrmScore. On success,
 * the new judge's id goes back to the calling form and the form closes. For a batch plan, both the
 * picker and the update build the same key per plan row from supplier, bill number, category,
 * material and scheme. They act only on rows whose key is in the evaObject parameter, a list
 * joined with &.
 */
package kd.scm.srm.formplugin.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmChangeScorerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{ 

	/**
	 * Only the confirm key is handled; the form returns data and closes only when updateusers
	 * reports true, so a failed check keeps it open with its message.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch(operateKey) {
            case "confirm": //确定修改
                boolean isok = updateusers();
                if(isok){
                    // 数据更新成功之后绕回到评估计划
                    String newvalueId = this.getModel().getDataEntity().getString("newvalue.id");
                    getView().returnDataToParent(newvalueId);
                    getView().close();
                }
				break;
		}
	}

	//确定后处理保存逻辑
	private boolean updateusers() {
		// Returns false with nothing saved when a judge is missing, both judges match, a custom
		// parameter is absent, or no chosen batch row still has an unscored line of the old judge;
		// otherwise it saves and returns true.
		DynamicObject newuser = (DynamicObject)getModel().getValue("newvalue");
		DynamicObject olduser = (DynamicObject)getModel().getValue("olduser");

		if (newuser == null || olduser == null ) {
			this.getView().showErrorNotification(ResManager.loadKDString("原评委和新评委不能为空，请维护。",
					"SrmChangeScorerPlugin_1", "scm-srm-formplugin", new Object[0]));
			return false;
		}

		String olduserid = olduser.getPkValue().toString();
		String newuserid = newuser.getPkValue().toString();
		if (olduserid != null && newuser != null && olduserid.equals(newuserid)) {
			this.getView().showErrorNotification(ResManager.loadKDString("原评委和现评委一致，请重新录入现评委。",
					"SrmChangeScorerPlugin_2", "scm-srm-formplugin", new Object[0]));
			return false;
		}

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object billid = customParams.get("billid");//单据id
		Object evaplantype = customParams.get("evaplantype");//单据类型
		if (billid == null || evaplantype == null) {
			return false;
		}
		long evaPlanId = Long.parseLong(billid.toString());

		if ("srm_evaplan".equals(evaplantype.toString())) {//单个评估计划单

			//	    1.  修改评估计划单的评审专家
			DynamicObject srm_evaplan = BusinessDataServiceHelper.loadSingle("srm_evaplan", "id,entry_scorer,entry_scorer.scorer",
					new QFilter[]{new QFilter("id", "=", evaPlanId)});
			DynamicObjectCollection entry_scorer = srm_evaplan.getDynamicObjectCollection("entry_scorer");
			// On a single plan, every scorer row of the old judge is switched, whether scored or
			// not.
			for (DynamicObject row : entry_scorer) {
				String scorerId = row.getString("scorer.id");
				if (olduserid.equals(scorerId)) {
					row.set("scorer", newuser);
				}
			}

			//修改新评委打分表中的评委信息（查询条件有些不同）
			DynamicObject[] srm_scores = BusinessDataServiceHelper.load("srm_score", "id,entry,subentry.scorer,subentry.scorerscored",
					new QFilter[]{new QFilter("taskbillid", "=", evaPlanId)});
			// On the score sheets, only lines the old judge has not yet scored move to the new
			// judge, so scores already given stay under the old judge.
			for (DynamicObject srm_score : srm_scores) {
				DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");//打分单分录集合
				for (DynamicObject entryRow : entry) {
					DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
					for (DynamicObject subentryRow : subentry) {
						String scorer = subentryRow.getString("scorer.id");//评委
						boolean scorerscored = subentryRow.getBoolean("scorerscored");//是否打分
						if (!scorerscored && olduserid.equals(scorer)) {//评委一致且未打分
							subentryRow.set("scorer", newuser);
						}
					}
				}
			}

			SaveServiceHelper.save(new DynamicObject[]{srm_evaplan});
			SaveServiceHelper.save(srm_scores);
		} else if ("srm_evaplan_batch".equals(evaplantype.toString())) {//批量评估计划单

			//1.修改评估计划单的评审专家
			DynamicObject srm_evaplan = BusinessDataServiceHelper.loadSingle("srm_evaplan_batch",
					"id,entryentity,entryentity.supplier,entryentity.bizbillno,entryentity.category,entryentity.material,entryentity.scheme,entryentity.subentryentity,subentryentity.scorer,subentryentity.indexclass",
					new QFilter[]{new QFilter("id", "=", evaPlanId)});
			DynamicObjectCollection entryentity = srm_evaplan.getDynamicObjectCollection("entryentity");
			String entryEvaObject = customParams.get("evaObject").toString();
			String[] split = entryEvaObject.split("&");
			Set<String> evaObjectSet = new HashSet<>();
			evaObjectSet.addAll(Arrays.asList(split));
			boolean isChange = false;//记录是否执行了替换
			//遍历评估计划单分录
			for (DynamicObject rowData : entryentity) {
				String supplier = rowData.getString("supplier.id");
				String bizbillno = rowData.getString("bizbillno");
				String category = rowData.getString("category.id");
				String material = rowData.getString("material.id");
				String scheme = rowData.getString("scheme.id");
				// Key example: supplier id 101, bill number PO1 and scheme id 7, with category and
				// material blank or 0, give 101PO17; a blank or 0 field adds nothing to the key.
				StringBuilder evaObject = new StringBuilder();
				// The fields that build the key also narrow this score-sheet filter, so the sheet
				// loaded belongs to this plan row.
				QFilter qf = new QFilter("taskbillid", "=", evaPlanId);
				//评估对象：供应商+单据编号+品类+物料+评估方案
				if (StringUtils.isNotBlank(supplier) && !"0".equals(supplier)) {
					evaObject.append(supplier);
					qf.and("supplier", "=", Long.parseLong(supplier));
				}
				if (StringUtils.isNotBlank(bizbillno)) {
					evaObject.append(bizbillno);
					qf.and("bizbillno", "=", bizbillno);
				}
				if (StringUtils.isNotBlank(category) && !"0".equals(category)) {
					evaObject.append(category);
					qf.and("category", "=", Long.parseLong(category));
				}
				if (StringUtils.isNotBlank(material) && !"0".equals(material)) {
					evaObject.append(material);
					qf.and("material", "=", Long.parseLong(material));
				}
				if (StringUtils.isNotBlank(scheme) && !"0".equals(scheme)) {
					evaObject.append(scheme);
					qf.and("scheme", "=", Long.parseLong(scheme));
				}
				if (evaObjectSet.contains(evaObject.toString())) {//选定的评估对象替换评审专家
					Map<String, Object> result = handleSrmScore(qf, olduserid, newuser);
					// The plan row is changed only when its sheet had at least one unscored line
					// of the old judge, and that sheet is already saved by handleSrmScore.
					if ((boolean) result.get("success")) {//替换成功，替换评估计划单
						isChange = true;
						Set<Long> indexClassSet = (Set<Long>)result.get("indexClassSet");
						DynamicObjectCollection subentryentity = rowData.getDynamicObjectCollection("subentryentity");
						for (DynamicObject subentryRow : subentryentity) {
							String scorerId = subentryRow.getString("scorer.id");
							Long indexclassId = subentryRow.getLong("indexclass.id");
							// Plan lines move only for index classes touched on the sheet, so
							// lines whose index class the old judge has fully scored stay with the
							// old judge.
							if (olduserid.equals(scorerId) && indexClassSet.contains(indexclassId)) {
								subentryRow.set("scorer", newuser);
							}
						}
					}
				}
			}
			if (!isChange) {//如果没有替换成功，给出提示
				this.getView().showTipNotification(ResManager.loadKDString("勾选的评估对象数据行中，“原评委”已完成打分，请重新选择评估对象数据行。",
						"SrmChangeScorerPlugin_0", "scm-srm-formplugin", new Object[0]));
				return false;
			}
			// Reached only when isChange is true, and an unchanged batch plan is never saved.
			SaveServiceHelper.save(new DynamicObject[]{srm_evaplan});
		}
		return true;
	}

	//修改打分单中的评委
	private Map<String,Object> handleSrmScore(QFilter qf,String olduserid,DynamicObject newuser){
		//修改新评委打分表中的评委信息
		DynamicObject srm_score = BusinessDataServiceHelper.loadSingle("srm_score", "id,entry,entry.index,subentry.scorer,subentry.scorerscored",
				new QFilter[]{qf});
		// Loads one score sheet for the filter and returns a map: success is true when at least
		// one unscored line of the old judge moved to the new judge, and indexClassSet holds the
		// index type and index class ids of those lines' entries in one set. A missing sheet
		// returns success false without indexClassSet, which the caller reads only on success.
		Map<String,Object> result = new HashMap<>(16);
		result.put("success",false);
		if (srm_score == null) {
			return result;
		}
		DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");//打分单分录集合
		Set<Long> indexClassSet =new HashSet<>(16);
		for (DynamicObject entryRow : entry) {
			long indextype = entryRow.getLong("index.indextype.id");
			long indexclass = entryRow.getLong("index.indexclass.id");
			DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
			for (DynamicObject subentryRow : subentry) {
				DynamicObject scorer = subentryRow.getDynamicObject("scorer");//评委
				boolean scorerscored = subentryRow.getBoolean("scorerscored");//是否打分
				if (!scorerscored && scorer != null && scorer.getLong("id") ==Long.parseLong(olduserid)) {
					result.put("success",true);
					indexClassSet.add(indextype);
					indexClassSet.add(indexclass);
					subentryRow.set("scorer", newuser);
				}
			}
		}
		result.put("indexClassSet",indexClassSet);
		if((boolean)result.get("success")){
			// The sheet is saved only when something changed, before the caller edits the plan.
			SaveServiceHelper.save(new DynamicObject[]{srm_score});
		}
		return result;
	}



	/**
	 * Neither control is null-checked, so the form must contain both olduser and bar_confirm.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit olduser = this.getControl("olduser");
		olduser.addBeforeF7SelectListener(this);
		Button bt = this.getControl("bar_confirm");
		bt.addClickListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		if (StringUtils.equals(fieldKey, "olduser")) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object billid = customParams.get("billid");//单据id
			Object evaplantype = customParams.get("evaplantype");//单据类型
			// Without both parameters, the method returns before any filter is added, and the
			// picker is not narrowed.
			if (billid == null || evaplantype == null) {
				return;
			}
			Set<Long> scorerSet = new HashSet<>(16);
			long evaPlanId = Long.parseLong(billid.toString());
			if ("srm_evaplan".equals(evaplantype.toString())) {//单个评估计划单
				DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan", "id,entry_scorer.scorer", new QFilter[]{new QFilter("id", "=", evaPlanId)});
				for (DynamicObject row : srm_evaplan) {
					// Each returned row adds one judge id, and the set collapses duplicates.
					long scorerId = row.getLong("entry_scorer.scorer");
					scorerSet.add(scorerId);
				}
			} else if ("srm_evaplan_batch".equals(evaplantype.toString())) {//批量评估计划单
				DynamicObjectCollection srm_evaplan = QueryServiceHelper.query("srm_evaplan_batch",
						"id,entryentity.supplier,entryentity.bizbillno,entryentity.category,entryentity.material,entryentity.scheme,entryentity.subentryentity.scorer",
						new QFilter[]{new QFilter("id", "=", evaPlanId)});
				String entryEvaObject = customParams.get("evaObject").toString();
				String[] split = entryEvaObject.split("&");
				Set<String> evaObjectSet = new HashSet<>();
				evaObjectSet.addAll(Arrays.asList(split));

				for (DynamicObject rowData : srm_evaplan) {
					StringBuilder evaObject = new StringBuilder();
					//评估对象：供应商+单据编号+品类+物料+评估方案
					String supplier = rowData.getString("entryentity.supplier");
					String bizbillno = rowData.getString("entryentity.bizbillno");
					String category = rowData.getString("entryentity.category");
					String material = rowData.getString("entryentity.material");
					String scheme = rowData.getString("entryentity.scheme");
					if (StringUtils.isNotBlank(supplier) && !"0".equals(supplier)) {
						evaObject.append(supplier);
					}
					if (StringUtils.isNotBlank(bizbillno)) {
						evaObject.append(bizbillno);
					}
					if (StringUtils.isNotBlank(category) && !"0".equals(category)) {
						evaObject.append(category);
					}
					if (StringUtils.isNotBlank(material) && !"0".equals(material)) {
						evaObject.append(material);
					}
					if (StringUtils.isNotBlank(scheme) && !"0".equals(scheme)) {
						evaObject.append( scheme);
					}

					// The same key as in updateusers is used here, so only judges of the chosen
					// evaluation objects are offered.
					if (evaObjectSet.contains(evaObject.toString())) {
						long scorerId = rowData.getLong("entryentity.subentryentity.scorer");
						scorerSet.add(scorerId);

					}

				}
			}
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", scorerSet));//提供的全部评委选项
			showParameter.setCustomParam("isIncludeAllSub", true); //范围界面树状展示为扁平状
		}
	}

}
