/*
 * Runs a supplier-scoring page for the current user. It loads that user's srm_score rows and
 * builds a supplier tree over them. It fills a score grid, a rule grid and a reference grid, then
 * writes the entered scores back. Form events (creation, tree and row clicks, toolbar items, field
 * edits, uploads, closed dialogs) flow into allotDynamicData, which queries rows and hands them to
 * the head, score, rule and reference loaders. The page cache holds the shared state:
 * isTreeNodeClick decides whether the tree is rebuilt, supplier narrows reference queries, and
 * detailIDValue (imported values keyed by detail id) switches several paths into import mode.
 * Save, submit and abstain use SrmScoreUtil for validation and persistence, then reload the grids.
 */
package kd.scm.srm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.common.SrmScoreUtil;

import net.sf.json.JSONObject;

/**
 * 供应商评估
 */
public class SrmScoreHelper extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener,UploadListener{
	private Log log=LogFactory.getLog(this.getClass().getName());
	/**
	 * Guard flag: setIndexScore and importThenAllotDynamicData set it while they clear value_a, so
	 * that propertyChanged returns early instead of scoring the cleared value again.
	 */
	private boolean isChanging = false;
	/**
	 * Mode strings handed to SrmScoreUtil.verifyData and saveScoreDetail, so one helper can check
	 * for either a save or a submit.
	 */
	public static final String VERIFYTYPE_SAVE = "save";
	public static final String VERIFYTYPE_SUBMIT = "submit";
	/**
	 * Rebuilt on each accordance button click in beforeClick: one single-entry map per rule row,
	 * mapping accordance text to {accordanceindexN -> item score}. It is passed to the accordance
	 * picker form.
	 */
	private List<Map<String,Map<String,BigDecimal>>> accordanceList=new ArrayList<Map<String,Map<String,BigDecimal>>>(16);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
		EntryGrid grid = (EntryGrid)this.getView().getControl("score_entry");
		grid.addRowClickListener(this);
		super.registerListener(e);
		Toolbar toolBar = (Toolbar) this.getControl("tbmain");
		toolBar.addUploadListener(this);
		TextEdit accordance = (TextEdit) this.getView().getControl("accordance");
		accordance.addButtonClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The tree is reset to its bare root only when no supplier node click has been recorded,
		// so a reload after a node click keeps the existing supplier list.
		String isNode = this.getPageCache().get("isTreeNodeClick");
		if (isNode == null || isNode.equals("0")) {
			this.initAllTreeNodes();
		}
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object datefrom = param.get("datefrom");
		Object dateto = param.get("dateto");
		Object scorestatus = param.get("scorestatus");
		if (Objects.nonNull(scorestatus)) {
			getPageCache().put("scorestatus", scorestatus.toString());
		}
		// The date range is cached only when both datefrom and scorestatus were passed;
		// SrmScoreUtil.assembleQueryFilter later reads these cache entries.
		if (Objects.nonNull(datefrom) && Objects.nonNull(scorestatus)) {
			getPageCache().put("datefrom", datefrom.toString());
			getPageCache().put("dateto", dateto.toString());
		}
		Object supplier = param.get("supplier");
		Object isworkbench = param.get("isworkbench");
		if (isworkbench != null) {
			Object taskbillnos = param.get("taskbillnos");
			// toString is called on taskbillnos, so a workbench call must also pass task numbers
			// or a NullPointerException follows.
			this.getPageCache().put("taskbillnos", taskbillnos.toString());
			this.getPageCache().put("isworkbench", "isworkbench");
			this.allotDynamicData(null, false);
		} else if (supplier != null) {
			this.allotDynamicData(supplier.toString(), false);
		} else {
			Object srmEvaplanPkId = param.get("pkId");
			if(srmEvaplanPkId != null) {
				setScoreTitleCache(srmEvaplanPkId);
				this.allotDynamicData(null, false);
			} else {
				OpenFormUtil.openDynamicPage(this.getView(), "srm_scorequery", ShowType.NonModal, null, new CloseCallBack(this, "srm_scorequery"));
			}
		}
	}
	/**
	 * Caches the plan name under "name". The id is looked up first in srm_evaplan and then in
	 * srm_evaplan_batch. The id must parse as a long, or Long.valueOf throws
	 * NumberFormatException.
	 */
	private void setScoreTitleCache(Object srmEvaplanPkId) {
		String selectFields = "id,billno,name";
		DynamicObject evaplan = QueryServiceHelper.queryOne("srm_evaplan", selectFields, new QFilter[] {new QFilter("id", "=", Long.valueOf(srmEvaplanPkId.toString()))});
		if(evaplan == null) {
			evaplan = QueryServiceHelper.queryOne("srm_evaplan_batch", selectFields, new QFilter[] {new QFilter("id", "=", Long.valueOf(srmEvaplanPkId.toString()))});
		}
		if(evaplan != null) {
			String name = evaplan.getString("name");
			this.getPageCache().put("name", name);
		}
	}
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Object nodeId = evt.getNodeId();
		if(nodeId != null) {
			String nodeIdStr = nodeId.toString();
			IPageCache cache = this.getPageCache();
			cache.put("isTreeNodeClick", "1");
			//引入评分页面特殊处理:引入重新再次加载引入数据
			String detailIdValueStr = cache.get("detailIDValue");
			// In import mode, the values typed into the grid are first copied into the cache. That
			// way the re-query for the clicked supplier does not lose them.
			if (null != detailIdValueStr) {
				//全量更新document
				updateImportData();
				importThenAllotDynamicData(nodeIdStr);
			} else {
				// A root click clears the supplier filter and resets the flag to "0", so every row
				// loads again and the tree is rebuilt.
				if ("0".equals(nodeIdStr)) {
					cache.put("supplier", null);
					cache.put("isTreeNodeClick", "0");
					this.allotDynamicData(null, false);
				} else {
					cache.put("supplier", nodeIdStr);
					this.allotDynamicData(nodeIdStr, false);
				}
			}
		}
	}

	/**
	 * 更新导入的数据document
	 */
    private void updateImportData() {
		String detailIDValueStr = getPageCache().get("detailIDValue");
		JSONObject detailIDValueJo = JSONObject.fromObject(detailIDValueStr);
		int rowCount = getModel().getEntryRowCount("score_entry");
		for (int i = 0; i < rowCount; i++) {
			String detailId = String.valueOf(getModel().getValue("detailid_a", i));
			if (detailIDValueJo.containsKey(detailId)) {
				detailIDValueJo.put(detailId, getModel().getValue("value_a", i));
			}
		}
		getPageCache().put("detailIDValue",detailIDValueJo.toString());
		log.info("@@update!!detailIDValueStr：" + detailIDValueJo);
	}
	/**
	 * 描述: 清楚指定的数据
	 */
	 private void clearData () {
		 IDataModel model = this.getModel();
		 model.deleteEntryData("score_entry");
		 model.deleteEntryData("rule_entry");
		 model.deleteEntryData("refer_entry");
		 Container headContainer = (Container) this.getControl("head_entity");
		 List<String> tempList = DynamicObjectUtil.getContainerProperties(headContainer);
		 for (int i =0; i < tempList.size(); i++) {
			 model.setValue(tempList.get(i), null);
		 }
	 }

	/**
	 * 描述: 初始化节点树
	 */
	private void initAllTreeNodes() {
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		TreeNode node = new TreeNode("", "0", ResManager.loadKDString("供应商","SrmScoreHelper_0", "scm-srm-formplugin"));
		treeView.deleteAllNodes();
		treeView.addNode(node);
		treeView.focusNode(node);
	}

	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "tblsubmit":
			// 1.提交按钮
			// 2.执行校验
			// 3.一次性上报数据
			evt.setCancel(true);
			DynamicObjectCollection scoreRows = getModel().getEntryEntity("score_entry");
			Set<Long> taskIds = new HashSet<Long>();
			Set<Long> scoreIds = new HashSet<Long>();
			Map<String, Object> scoreMap = new HashMap<String, Object>();
			// verifyData fills taskIds, scoreIds and scoreMap and returns "succed" and "message".
			// On failure the message is shown and nothing is written.
			Map<String, Object> resultMap = SrmScoreUtil.verifyData(scoreRows, taskIds, scoreIds, scoreMap, VERIFYTYPE_SUBMIT);
			boolean succed = (boolean) resultMap.get("succed");
			Object message = resultMap.get("message");
			if (!succed) {
				this.getView().showMessage(message.toString());
				return;
			}
			// Writing happens only when a message came back. The page is then cleared and
			// reloaded: in import mode the submitted keys leave the detailIDValue cache and the
			// import is re-run for all suppliers.
			if (message != null) {
				SrmScoreUtil.writeToScore(taskIds, scoreIds, scoreMap);
				this.getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("评分提交成功，%1", "SrmScoreHelper_2", "scm-srm-formplugin"), "SrmScoreHelper_2", "scm-srm-formplugin", message));
				this.getPageCache().put("isTreeNodeClick", "0");
				this.clearData();
				this.initAllTreeNodes();
				//引入评分页面特殊处理
				if (null != this.getPageCache().get("detailIDValue")) {
					this.deleteImportCacheData(scoreMap);
					this.importThenAllotDynamicData("");
				} else {
					this.allotDynamicData(null, false);
				}
			}
			break;


		case "tblsave":
			// saveScore returns false only when verifyData put no row into scoreMap.
			boolean isSuccess = this.saveScore();
			if(isSuccess) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SrmScoreHelper_5", "scm-srm-formplugin"));
			} else {
				this.getView().showMessage(ResManager.loadKDString("没有符合条件的评分记录。", "SrmScoreHelper_6", "scm-srm-formplugin"));
			}
			break;
		// The supplier overall evaluation works on exactly one selected score row; zero or several
		// rows cancel with a tip.
		case "tblsupeva": {
			// 1.判断选择的待评分任务
			EntryGrid entryentity = this.getControl("score_entry");
			int[] selectRows = entryentity.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条待评分任务。", "SrmScoreHelper_9", "scm-srm-formplugin"));
				evt.setCancel(true);
				return;
			}
			if (selectRows.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条待评分任务。", "SrmScoreHelper_10", "scm-srm-formplugin"));
				evt.setCancel(true);
				return;
			}
			// 2.判断反馈工作台单据是否出现过
			DynamicObjectCollection score_entry = getModel().getEntryEntity("score_entry");
			int selectRow=selectRows[0];
			DynamicObject rowData = score_entry.get(selectRow);			
			String billno_a = rowData.getString("billno_a");
			long currUserId = RequestContext.get().getCurrUserId();
			// Looks for an srm_score with this task number where the current user is the
			// evaluation scorer. Only if none exists is srm_supoveralleva opened modally with
			// taskno and userid.
			boolean exists = QueryServiceHelper.exists("srm_score", new QFilter[] { new QFilter("billno", "=", billno_a).and(new QFilter("entryentity.evascorer.id", "=", currUserId)) });
			if (!exists) {
				// 3.生成的反馈工作台单据
				Map<String, Object> paramMap = new HashMap<String, Object>(1);
				paramMap.put("taskno", billno_a);
				paramMap.put("userid", currUserId);
				String selectBaseDataFieldsForm = "srm_supoveralleva";
				OpenFormUtil.openDynamicPage(this.getView(), selectBaseDataFieldsForm, ShowType.Modal, paramMap, null);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("当前评估任务单号下已提交过供应商整体评价，请重新选择。", "SrmScoreHelper_11", "scm-srm-formplugin"));
				evt.setCancel(true);
				return;
			}
			break;
		}

		case "bar_scoredquery":
			long currUserId2 = RequestContext.get().getCurrUserId();
			ReportShowParameter reportShowParameter = new ReportShowParameter();
			// note：无权限会清空filter，查不到数据
			reportShowParameter.setHasRight(true);
			reportShowParameter.setFormId("srm_scoredquery_report");
			reportShowParameter.setStatus(OperationStatus.ADDNEW);
			reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The report receives the current user id so it can show that user's scored records.
			reportShowParameter.setCustomParam("userid", currUserId2);
			this.getView().showForm(reportShowParameter);
			break;

		case "bar_abstain":
			// 放弃评分只要校验自己的评分是否操作，如果操作则不能放弃评分
			boolean success=true;
			DynamicObjectCollection rescoreScoreRows = getModel().getEntryEntity("score_entry");
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("score_entry");
			int[] selectRows2 = entryGrid.getSelectRows();
			//为空时的提示
			if (selectRows2.length==0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SrmScoreHelper_13", "scm-srm-formplugin"));
				evt.setCancel(true);
				return;
			}
			Set<Long> socreIdSet=new HashSet<Long>(16);
			for (int selectRow : selectRows2) {
				DynamicObject scoreRow = rescoreScoreRows.get(selectRow);
				socreIdSet.add(scoreRow.getLong("billid_a"));
			}
			// Maps score bill id to index id to the set of non-abstained scorers, loaded once for
			// all selected bills.
			Map<Long, Map<Long, Set<Long>>> indexInfo = getIndexInfo(socreIdSet);
			for (int selectRow : selectRows2) {
				DynamicObject scoreRow = rescoreScoreRows.get(selectRow);
				boolean scorerscored_a = scoreRow.getBoolean("scorerscored_a");
				boolean abstain_a = scoreRow.getBoolean("abstain_a");
				//选择行时是否已经评分的校验不通过提示
				if (scorerscored_a && !abstain_a) {
					this.getView().showTipNotification(ResManager.loadResFormat("第%1行：您已评分，无法放弃评分。", "SrmScoreHelper_14", "scm-srm-formplugin", selectRow+1));
					success=false;
				}
				//选择行时是不是已经放弃评分的校验
				if (abstain_a) {
					this.getView().showTipNotification(ResManager.loadResFormat("第%1行：您已放弃评分。", "SrmScoreHelper_15", "scm-srm-formplugin", selectRow+1));
					success=false;
				}
				//选择行时是不是唯一评委的校验
				long scoreId = scoreRow.getLong("billid_a");
				long indexId = scoreRow.getLong("index_a.id");
				Map<Long, Set<Long>> indexMap = indexInfo.get(scoreId);
				if (indexMap != null) {
					Set<Long> scorerSet = indexMap.get(indexId);
					// A row that is neither scored nor abstained, whose index has at most one
					// active scorer, cannot abstain. Example: scorer set {current user} has size
					// 1, so the row is refused.
					if (!scorerscored_a && !abstain_a && scorerSet!=null && scorerSet.size() <= 1) {
						this.getView().showTipNotification(ResManager.loadResFormat("第%1行：您作为评估指标的唯一评委，无法放弃评分。", "SrmScoreHelper_16", "scm-srm-formplugin", selectRow+1));
						success=false;
					}
				}
			}
			if (!success) {
				evt.setCancel(true);
				return;
			}
			break;
		}
	}

	/**
	 * 操作后处理
	 */	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// The cache is read before clearData and the reload, so the import-mode check below sees
		// the state the operation ran in.
		Map<String, String> all = this.getPageCache().getAll();
		if (operationResult!=null && operationResult.isSuccess() && "abstain".equals(operateKey)) {
			DynamicObjectCollection rescoreScoreRows = getModel().getEntryEntity("score_entry");
			EntryGrid entryentity = (EntryGrid) this.getControl("score_entry");
			int[] selectRows = entryentity.getSelectRows();
			Set<Long> rescoreTaskIds = new HashSet<Long>(16);
			Set<Long> rescoreScoreIds = new HashSet<Long>(16);
			Map<String, Object> rescoreScoreMap = new HashMap<String, Object>(16);
			// 除当前评分人外其他人重新计算权重占比和计算分项分数合计
			this.blanceScorerWeight(rescoreScoreRows, selectRows);
			this.otherScorerRescore(rescoreScoreRows, selectRows);
			buildScoreInfo(rescoreScoreRows, rescoreTaskIds, rescoreScoreIds, rescoreScoreMap, selectRows);
			SrmScoreUtil.writeToScore(rescoreTaskIds, rescoreScoreIds, rescoreScoreMap);
			this.clearData();
			this.initAllTreeNodes();
			if (null != all.get("detailIDValue")) {
				this.deleteImportCacheData(rescoreScoreMap);
				this.importThenAllotDynamicData("");
			} else {
				this.allotDynamicData(null, false);
			}
		}
	}

	/**
	 * 除当前评分人外其他人重新计算分项分数合计
	 */
	private void otherScorerRescore(DynamicObjectCollection scoreRows, int[] selectRows) {
		Set<Long> scoreBillIdSet=new HashSet<Long>(16);
		for (int selectRow : selectRows) {
			DynamicObject row = scoreRows.get(selectRow);
			long scoreBillId = row.getLong("billid_a");
			scoreBillIdSet.add(scoreBillId);
		}
		Map<Object, DynamicObject> srm_scores = BusinessDataServiceHelper.loadFromCache(scoreBillIdSet.toArray(new Object[scoreBillIdSet.size()]), "srm_score");
		for (int selectRow : selectRows) {
			DynamicObject row = scoreRows.get(selectRow);
			long scoreBillId = row.getLong("billid_a");
			long curIndexId = row.getLong("index_a.id");
			DynamicObject srm_score = srm_scores.get(scoreBillId);
			DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
			for (DynamicObject entryRow : entry) {
				long indexId = entryRow.getLong("index.id");
				if (curIndexId == indexId) {
					BigDecimal newIndexScore=new BigDecimal(0);
					DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
					for (DynamicObject subentryRow : subentry) {
						boolean scorerscored = subentryRow.getBoolean("scorerscored");
						boolean abstain = subentryRow.getBoolean("abstain");
						BigDecimal score = subentryRow.getBigDecimal("score");
						BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
						//对于已评分且未放弃的评委，重算分项分数合计
						if(scorerscored && !abstain) {
							BigDecimal newScore = score.multiply(scorerweight).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
							subentryRow.set("scorerscore", newScore);
							newIndexScore = newIndexScore.add(newScore);
						}
					}
					// sysscore and manscore both take the new sum; finalscore scales it by the
					// index weight.
					entryRow.set("sysscore", newIndexScore);
					entryRow.set("manscore", newIndexScore);
					entryRow.set("finalscore", newIndexScore.multiply(entryRow.getBigDecimal("indexweight")).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));;
				}
			}
		}
		// All loaded bills are saved together once every selected row has been processed.
		SaveServiceHelper.save(srm_scores.values().toArray(new DynamicObject[srm_scores.size()]));
	}

	/**
	 * 描述: 构造分数信息
	 */
	private void buildScoreInfo(DynamicObjectCollection scoreRows, Set<Long> taskIds, Set<Long> scoreIds,
			Map<String, Object> scoreMap, int[] selectRows) {
		for (int selectRow : selectRows) {
			DynamicObject row = scoreRows.get(selectRow);
			taskIds.add(row.getLong("taskbillid_a"));
			scoreIds.add(row.getLong("billid_a"));
			scoreMap.put(row.getString("detailid_a"), row);
		}
	}

	/**
	 * 描述:平衡评委权重比例
	 */
	private void blanceScorerWeight(DynamicObjectCollection scoreRows, int[] selectRows) {
		Set<Long> scoreBillIdSet=new HashSet<Long>(16);
		for (int selectRow : selectRows) {
			DynamicObject row = scoreRows.get(selectRow);
			long scoreBillId = row.getLong("billid_a");
			scoreBillIdSet.add(scoreBillId);
		}
		long currUserId = RequestContext.get().getCurrUserId();
		Map<Object, DynamicObject> srm_scores = BusinessDataServiceHelper.loadFromCache(scoreBillIdSet.toArray(new Object[scoreBillIdSet.size()]), "srm_score");
		for (int selectRow : selectRows) {
			DynamicObject row = scoreRows.get(selectRow);
			BigDecimal denominator=new BigDecimal(100);
			BigDecimal curScorerWeight=new BigDecimal(0);
			long scoreBillId = row.getLong("billid_a");
			long curIndexId = row.getLong("index_a.id");
			DynamicObject srm_score = srm_scores.get(scoreBillId);
			DynamicObjectCollection entry = srm_score.getDynamicObjectCollection("entry");
			for (DynamicObject entryRow : entry) {
				long indexId = entryRow.getLong("index.id");
				if (curIndexId == indexId) {
					DynamicObjectCollection subentry = entryRow.getDynamicObjectCollection("subentry");
					for (DynamicObject subentryRow : subentry) {
						long scorer = subentryRow.getLong("scorer.id");
						// The current user's detail is marked both abstained and scored, with
						// weight zero. That keeps it out of the active-scorer loops below and out
						// of the rescoring in otherScorerRescore.
						if (currUserId == scorer) {
							BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
							curScorerWeight=BigDecimal.valueOf(scorerweight.doubleValue());
							denominator=denominator.subtract(scorerweight);
							subentryRow.set("abstain","1");
							subentryRow.set("scorerscored","1");
							subentryRow.set("scorerweight",new BigDecimal(0));
						}
					}
					// fullWeight starts at 100 and subtracts each active scorer's new weight; what
					// is left is the rounding loss from ROUND_DOWN.
					BigDecimal fullWeight=new BigDecimal(100);
					for (DynamicObject subentryRow : subentry) {
						boolean abstain = subentryRow.getBoolean("abstain");
						if (!abstain) {
							BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
							BigDecimal addWeight=curScorerWeight.multiply(scorerweight).divide(denominator, 2, BigDecimal.ROUND_DOWN);
							scorerweight=scorerweight.add(addWeight);
							fullWeight=fullWeight.subtract(scorerweight);
							subentryRow.set("scorerweight",scorerweight);
						}
					}
					//把余下的百分比放到之一评委上
					if (fullWeight.compareTo(new BigDecimal(0)) > 0) {
						for (DynamicObject subentryRow : subentry) {
							boolean abstain = subentryRow.getBoolean("abstain");
							if (!abstain) {
								BigDecimal scorerweight = subentryRow.getBigDecimal("scorerweight");
								subentryRow.set("scorerweight",scorerweight.add(fullWeight));
								break;
							}
						}
					}
				}
			}
		}
		SaveServiceHelper.save(srm_scores.values().toArray(new DynamicObject[srm_scores.size()]));
	}

	/**
	 * 描述:获取评估指标相关信息
	 */
	private Map<Long,Map<Long,Set<Long>>> getIndexInfo(Set<Long> socreIdSet) {
		Map<Long,Map<Long,Set<Long>>> indexInfo=new HashMap<Long,Map<Long,Set<Long>>>(16);
		DynamicObjectCollection srm_scores = QueryServiceHelper.query("srm_score", "id,entry.index,entry.subentry.scorer,entry.subentry.abstain", new QFilter[] { new QFilter("id", "in", socreIdSet) });
		for (DynamicObject srm_score : srm_scores) {
			long scoreId = srm_score.getLong("id");
			long indexId = srm_score.getLong("entry.index");
			long scorerId = srm_score.getLong("entry.subentry.scorer");
			boolean abstain = srm_score.getBoolean("entry.subentry.abstain");
			if(abstain) {
				continue;
			}
			Map<Long, Set<Long>> indexMap = indexInfo.get(scoreId);
			if(indexMap == null) {
				indexMap = new HashMap<Long, Set<Long>>(16);
			}
			Set<Long> scorerSet = indexMap.get(indexId);
			if(scorerSet == null) {
				scorerSet = new HashSet<Long>(16);
			}
			scorerSet.add(scorerId);
			indexMap.put(indexId, scorerSet);
			indexInfo.put(scoreId, indexMap);
		}
		return indexInfo;
	}
	
	/**
	 * Removes each submitted detail id from the import cache, so later import reloads only show
	 * rows still waiting for a score.
	 */
	public void deleteImportCacheData(Map<String, Object> scoreMap) {
		JSONObject detailIdValueJo = JSONObject.fromObject(this.getPageCache().get("detailIDValue"));
		for (String key : scoreMap.keySet()) {
			detailIdValueJo.remove(key);
		}
		log.info("@@缓存移除项："+scoreMap.keySet());
		this.getPageCache().put("detailIDValue", detailIdValueJo.toString());
		log.info("更新后引入评分项缓存："+detailIdValueJo);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "tblquery":
				this.getPageCache().put("isTreeNodeClick", "0");
				OpenFormUtil.openDynamicPage(this.getView(), "srm_scorequery", ShowType.NonModal, null, new CloseCallBack(this, "srm_scorequery"));
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "srm_scorequery": {
			scoreQuery(closedCallBackEvent);
			break;
		}
		// returnData is a key such as "accordanceindex0" that beforeClick wrote into the cache.
		// The score sits under that key and the text under key + "name". The target row is the one
		// cached by entryRowClick.
		case "accordance":{
			Object returnData = closedCallBackEvent.getReturnData();
			if(returnData != null) {
				Map<String, String> all = this.getView().getPageCache().getAll();
				String indexStr = all.get("accordanceindex");
				int index = Integer.parseInt(indexStr);
				String score = all.get(returnData.toString());
				String key = returnData.toString()+"name";
				String accordance = all.get(key);
				// Setting value_a and accordance fires propertyChanged for each, which recomputes
				// the row's score.
				this.getModel().setValue("value_a", score, index);
				this.getModel().setValue("accordance", accordance, index);
			}
			break;
		}
		}
	}

	/**
	 * 描述:评分查询设置缓存
	 */
	private void scoreQuery(ClosedCallBackEvent closedCallBackEvent) {
		IPageCache cache = this.getPageCache();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData instanceof Map) {
			this.getPageCache().remove("detailIDValue");
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) returnData).entrySet()) {
				cache.remove(entry.getKey());
				cache.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
			this.allotDynamicData(null, true);
			return;
		}
	}

	/**
	 * 描述: 动态表头表体
	 */
	public void allotDynamicHeadData(DynamicObject dynamicObject) {
		Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
		Container container = (Container) this.getControl("head_entity");
		IDataModel model = this.getModel();
		List<String> proHeadEntity = DynamicObjectUtil.getContainerProperties(container);
		for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
			String key = entry.getKey() + "_h";
			Object value = entry.getValue();
			if (value != null && proHeadEntity.contains(key))
				model.setValue(key, value);
		}
	}

	/**
	 * 描述:评分动态赋值
	 */
	public void allotDynamicScoreData(ArrayList<DynamicObject> currDynamics) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		EntryGrid grid = (EntryGrid) this.getView().getControl("score_entry");
		model.deleteEntryData("score_entry");
		TableValueSetter tableValueSetter = new TableValueSetter();
		List<String> proEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("score_entry").getDynamicObjectType());
		int rowCount = 0;
		for (DynamicObject dynamicObject : currDynamics) {
			Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(dynamicObject);
			for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
				String key = entry.getKey() + "_a";
				Object value = entry.getValue();
				// A stored value of -1 marks an abstained score and is shown as empty.
				if (entry.getKey().equals("value")) {
					// 为-1时是放弃评分
					BigDecimal va = (BigDecimal) entry.getValue();
					if (Objects.nonNull(va) && va.compareTo(new BigDecimal(-1)) == 0) {
						value = null;
					}
				}
				// The attachment column holds a detail attachment id. The matching
				// srm_score_detail is loaded and its scoreattachment collection is copied into the
				// row's scoreattachment field.
				if ("entry.subentry.scoreattachment_a".equals(key)) {
					try {
						DynamicObject detailRow = this.getScoreAtt(value);
						if (detailRow != null) {
							tableValueSetter.set("scoreattachment",detailRow.getDynamicObjectCollection("scoreattachment"), rowCount);
						}
					} catch (NullPointerException e) {
						log.error("getScoreAtt error!" + e.getMessage());
					}
				}
				// accordance is copied under its own name, without the "_a" suffix, because the
				// grid field has that name.
				if ("accordance".equals(entry.getKey())) {
					tableValueSetter.set(entry.getKey(), value, rowCount);
				}
				if (proEntity.contains(key)) {
					tableValueSetter.set(key, value, rowCount);
				}
			}
			rowCount += 1;
		}
		grid.selectRows(0);
		model.batchCreateNewEntryRow("score_entry", tableValueSetter);
		//已评分或已保存的行，按两位小数显示评估值
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("score_entry"); 
		for (DynamicObject entryRow : entryEntity) {
			boolean scorerscored_a = entryRow.getBoolean("scorerscored_a");
			boolean scorersave_a = entryRow.getBoolean("scorersave_a");
			entryRow.getString("index_a.property");
			// Rows already scored or saved show their value truncated to two decimals in
			// valuetext_a; for example 7.456 becomes 7.45.
			if((scorerscored_a || scorersave_a) && entryRow.get("value_a") != null) {
				String value_a = entryRow.getString("value_a");
				BigDecimal score = new BigDecimal(value_a);
				entryRow.set("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN));
			}
		}
		this.setScoreGridStyle();
	}

	/**
	 * Loads the srm_score_detail whose scoreattachment equals value parsed as a long. A null value
	 * throws NullPointerException, which allotDynamicScoreData catches and logs.
	 */
	private DynamicObject getScoreAtt(Object value) {
		String selectFields="id,scorer,value,score,scorerveto,scorerweight,scorerscore,note,scorerscored,scoreattachment";
		return BusinessDataServiceHelper.loadSingle("srm_score_detail", selectFields, new QFilter[] {new QFilter("scoreattachment", "=", Long.parseLong(value.toString()))});
	}

	/**
	 * 描述: 评分赋值
	 * @param supplier 供应商
	 * @param displayInfo 无数据时是否提示
	 */
	private void allotDynamicData(String supplier, boolean displayInfo) {
		QFilter [] qFilters = SrmScoreUtil.assembleQueryFilter(supplier, this.getPageCache());
		log.info("@@评分助手查询条件："+Arrays.toString(qFilters));
		DynamicObjectCollection toBeScoreRows = this.queryScoreRows(qFilters);
		if (toBeScoreRows.size() == 0) {
			clearData();
			initAllTreeNodes();
			if(displayInfo) {
				this.getView().showMessage(ResManager.loadKDString("未查找到符合条件的数据，请重新设置查询条件。", "SrmScoreHelper_3", "scm-srm-formplugin"));
			}
			return;
		}
		this.allotDynamicData(supplier, toBeScoreRows);
	}

	/**
	 * 根据条件查找要评分对应的评估指标行
	 */
	public DynamicObjectCollection queryScoreRows(QFilter[] qFilters) {
		return QueryServiceHelper.query("srm_score", SrmScoreUtil.assembleScoreSelectFields().toString(), qFilters, "supplier,taskbillno,billno,entry.index.number,entry.subentry.id");
	}

	/**
	 * 描述：数据赋值树节点数据
	 */
	private void allotDynamicData(String supplier, DynamicObjectCollection toBeScoreRows) {
		String isNodeClick = this.getPageCache().get("isTreeNodeClick");
		ArrayList<List> supplierSet = new ArrayList<List>();
		String currSupplier = null;
		ArrayList<Object> firstIndexId = new ArrayList<Object>();
		String firstBillno = "";
		this.getModel().beginInit();
		if (toBeScoreRows != null && toBeScoreRows.size() > 0) {
			DynamicObject firstRow = toBeScoreRows.get(0);
			this.allotDynamicHeadData(firstRow);
			currSupplier = firstRow.getString("supplier");
			firstIndexId.add(firstRow.getLong("index"));
			firstBillno = firstRow.getString("billno");
			for (DynamicObject row : toBeScoreRows) {
				String supplierId = row.getString("supplier");
				String supplierName = row.getString("suppliername");
				List<String> supplierList = new ArrayList<String>(2);
				supplierList.add(supplierId);
				supplierList.add(supplierName);
				// Suppliers are de-duplicated as [id, name] pairs and kept in order of first
				// appearance, which becomes the tree order.
				if (supplierId != null && !supplierSet.contains(supplierList))
					supplierSet.add(supplierList);
			}
		}
		if (isNodeClick == null || isNodeClick.equals("0")) {
			this.allotDynamicTreeData(supplierSet);
		}
		// 加载分录
		ArrayList<DynamicObject> currObjectList = new ArrayList<DynamicObject>();
		HashSet<Long> indexSetIds = new HashSet<Long>();
		// With no supplier and a recorded click flag, every row is loaded as queried. Otherwise
		// the rows are de-duplicated by detail id, except in import mode, where every queried row
		// is kept.
		if (StringUtils.isBlank(supplier) && isNodeClick != null) {
			for (DynamicObject tempObj : toBeScoreRows) {
				Long detailid = tempObj.getLong("detailid");
				currObjectList.add(tempObj);
				indexSetIds.add(detailid);
			}
		} else if (currSupplier != null) {			
			for (DynamicObject tempObj : toBeScoreRows) {
				Long detailid = tempObj.getLong("detailid");
				// 引入评分页面特殊处理
				if (null != this.getPageCache().get("detailIDValue")) {
					currObjectList.add(tempObj);
					indexSetIds.add(detailid);
					continue;
				}
				if (!indexSetIds.contains(detailid)) {
					currObjectList.add(tempObj);
					indexSetIds.add(detailid);
				}
			}

		}
		this.allotDynamicScoreData(currObjectList);
		// 参考信息
		this.allotDynamicReferData(firstIndexId);
		this.getModel().endInit();

		this.getView().updateView();
	}

	/**
	 * Adds one child of root "0" per supplier and expands the root. When there are no suppliers,
	 * or in import mode, the cached supplier is removed so later reference loads are skipped.
	 */
	private void allotDynamicTreeData(ArrayList<List> supplierSet) {
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		this.initAllTreeNodes();
		List<TreeNode> treeNodes = new ArrayList<TreeNode>();
		for (List<String> supplierList : supplierSet) {
			treeNodes.add(new TreeNode("0", supplierList.get(0), supplierList.get(1)));
		}
		treeView.addNodes(treeNodes);
		IPageCache cache = this.getPageCache();
		// 引入评分页面，树形控件不设置缓存
		if (treeNodes.size() > 0 && null == this.getPageCache().get("detailIDValue")) {
			TreeNode node = treeNodes.get(0);
		} else {
			cache.remove("supplier");
		}
		treeView.expand("0");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		EntryGrid grid = (EntryGrid) this.getControl("score_entry");
		String propertyName = propertyChangedArgs.getProperty().getName();
		int currentRowIndex = propertyChangedArgs.getChangeSet()[0].getRowIndex();
		switch(propertyName) {
		case "value_a":			
		case "accordance":
			//避免递归，当其在自我改变时跳过
			if(isChanging) {
				return;
			}
			// Running the row-click logic first loads the rule grid and caches the row index that
			// setIndexScore and the accordance picker rely on.
			grid.entryRowClick(currentRowIndex);
			Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
			this.setIndexScore(propertyName, currentRowIndex, newValue);
			break;
		case "valuetext_a":
			newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
			// Text input must match isNumeric and stay below 999999999. Otherwise the text is
			// blanked and the value, the scores and the veto on the row are reset.
			if(StringUtils.isNotBlank(newValue)) {
				if (newValue!= null && (!isNumeric(newValue.toString()) || isExceedingMaximumValue(newValue.toString()))) {
					this.getView().showTipNotification(ResManager.loadKDString("请输入正确的数值。", "SrmScoreHelper_12", "scm-srm-formplugin"));
					this.getModel().setValue("valuetext_a", "",currentRowIndex);
					this.getModel().setValue("value_a", 0, currentRowIndex);
					this.getModel().setValue("scorerscore_a", 0, currentRowIndex);
					this.getModel().setValue("score_a", 0, currentRowIndex);
					this.getModel().setValue("scorerveto_a", null, currentRowIndex);	
					return;
				} else if (newValue!= null){
					BigDecimal score = new BigDecimal(newValue.toString());
					// A zero score calls setIndexScore directly here. Other values reach it
					// through the value_a change made just below.
					if (score.compareTo(BigDecimal.ZERO) == 0) {
						grid.entryRowClick(currentRowIndex);
						newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
						this.setIndexScore(propertyName, currentRowIndex, newValue);
					}
					// Both fields keep the value truncated to two decimals; for example "3.999"
					// becomes 3.99.
					this.getModel().setValue("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN),currentRowIndex);
					this.getModel().setValue("value_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
				}
			} else {
				this.getModel().setValue("value_a", 0, currentRowIndex);
				this.getModel().setValue("scorerscore_a", 0, currentRowIndex);
				this.getModel().setValue("score_a", 0, currentRowIndex);
				this.getModel().setValue("scorerveto_a", null, currentRowIndex);
			}
			break;
		default: break;
		}
	}
	
	/**
	 * Reloads the rule grid for the row's index and bill, then lets SrmScoreUtil.calculateScore
	 * evaluate the row against those rules. On success it writes score, veto and scorer score. On
	 * failure it clears the value (with isChanging set so this does not recurse) and sets veto to
	 * "9".
	 */
	private void setIndexScore(String propertyName, int currentRowIndex, Object newValue) {
		DynamicObject scoreRow = getModel().getEntryRowEntity("score_entry",currentRowIndex);
		ArrayList<Object> indexIds = new ArrayList<Object>(10);
		indexIds.add(scoreRow.getLong("index_a.id"));
		String billNo = scoreRow.getString("billno_a");
		this.allotDynamicRuleData(indexIds,billNo); 
		DynamicObjectCollection ruleRows =
				this.getModel().getEntryEntity("rule_entry");			
		Map<String, Object> resultMap = SrmScoreUtil.calculateScore(scoreRow, ruleRows);
		if ((boolean) resultMap.get("succed")) {
			this.getModel().setValue("score_a",resultMap.get("score"),currentRowIndex);
			if(propertyName.equals("accordance") || propertyName.equals("value_a")) {
				// For value_a and accordance edits the value is mirrored into valuetext_a inside
				// beginInit and endInit, so the mirror does not trigger the valuetext_a branch of
				// propertyChanged.
				this.getModel().beginInit();
				BigDecimal score = scoreRow.getBigDecimal("value_a");
				this.getModel().setValue("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
				this.getModel().endInit();
				this.getView().updateView("score_entry");
			}
			this.getModel().setValue("scorerveto_a", resultMap.get("scorerveto"),currentRowIndex);
			this.getModel().setValue("scorerscore_a", resultMap.get("scorerscore"), currentRowIndex);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("评估值无效，请重新输入。","SrmScoreHelper_4","scm-srm-formplugin"));
			isChanging = true;
			this.getModel().setValue("value_a", null, currentRowIndex);
			isChanging = false;
			this.getModel().setValue("score_a", null, currentRowIndex);
			this.getModel().setValue("scorerveto_a", "9", currentRowIndex);
			this.getModel().setValue("scorerscore_a", null, currentRowIndex);
		}
		// Clearing the accordance text also clears the value, its text and the veto, after any
		// score computed above.
		if("accordance".equals(propertyName) && (newValue != null && StringUtils.isBlank(newValue))) {
			this.getModel().setValue("value_a", null, currentRowIndex);
			this.getModel().setValue("valuetext_a", null, currentRowIndex);
			this.getModel().setValue("scorerveto_a", null, currentRowIndex);
		}
		// All rule cells are reset first; then at most one matching rule row is highlighted.
		this.initGridStyle();
		//判断评分方式是文本框还是弹出框
		DynamicObjectCollection score_entry = getModel().getEntryEntity("score_entry");
		String property = score_entry.get(currentRowIndex).getString("index_a.property");
		if(!"2".equals(property) && (newValue != null && StringUtils.isNotBlank(newValue.toString()))) {
			int row = 0;
			DynamicObjectCollection rule_entry = getModel().getEntryEntity("rule_entry");
			for (DynamicObject ruleRow : rule_entry) {
				// Accordance edits match rule text exactly. Value edits pick the first rule with
				// from ≤ value < to. Example: rules [0,60), [60,80), [80,100] and value 60
				// highlight the second row.
				if("accordance".equals(propertyName)) {
					String accordance_b = ruleRow.getString("accordance_b");
					if (newValue.toString().equals(accordance_b)) {
						this.setGridStyle(row);
						break;
					}
				} else {
					BigDecimal value = new BigDecimal(newValue.toString());
					BigDecimal valuefrom_b = ruleRow.getBigDecimal("valuefrom_b");
					BigDecimal valueto_b = ruleRow.getBigDecimal("valueto_b");
					if(value.compareTo(valuefrom_b) >= 0 && value.compareTo(valueto_b) < 0) {
						this.setGridStyle(row);
						break;
					}
				}
				row++;
			}
		}
		this.setScoreGridStyle();
	}

	/**
	 * 评估分录根据值的不同给予不同颜色提示
	 */
	private void setScoreGridStyle() {
		AbstractGrid grid = (AbstractGrid)this.getView().getControl("score_entry");
		ArrayList<CellStyle> initStyles = this.assmbleScoreEntryCellStyle("#fffacd","##000000");
		grid.setCellStyle(initStyles);
	}

	private ArrayList<CellStyle> assmbleScoreEntryCellStyle(String backColor, String foreColor) {
		ArrayList<CellStyle> csList = new ArrayList<CellStyle>();
		DynamicObjectCollection score_entry = this.getModel().getEntryEntity("score_entry");
		int rowIndex = 0;
		for (DynamicObject entryRow : score_entry) {
			CellStyle cs = new CellStyle();
			cs.setBackColor(backColor);
			cs.setForeColor(foreColor);
			String property = entryRow.getString("index_a.property");
			// Rows whose index property is "3" highlight the accordance cell, rows with "1" or "2"
			// highlight valuetext_a, and any other property gets no style.
			if(StringUtils.isNotBlank("property") && "3".equals(property)) {
				cs.setFieldKey("accordance");
				cs.setRow(rowIndex);
				csList.add(cs);
			} else if(StringUtils.isNotBlank("property") && ("1".equals(property) || "2".equals(property))) {
				cs.setFieldKey("valuetext_a");
				cs.setRow(rowIndex);
				csList.add(cs);
			}
			rowIndex++;
		}
		return csList;
	}

	/**
	 * 规则分录根据值的不同给予不同颜色提示
	 */	
	private void setGridStyle(int row) {
		List<String> setColorPro = new ArrayList<String>(10);
		AbstractGrid grid = (AbstractGrid)this.getView().getControl("rule_entry");
		DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
		DataEntityPropertyCollection properties = rule_entry.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			setColorPro.add(name);
		}
		ArrayList<CellStyle> cellStyles = this.assmbleCellStyle(row, setColorPro,"#fffacd","##000000");
		grid.setCellStyle(cellStyles);
	}

	/**
	 * 组装格式
	 */
	private ArrayList<CellStyle> assmbleCellStyle(int row, List<String> setColorPro, String backColor, String foreColor) {
		ArrayList<CellStyle> csList = new ArrayList<CellStyle>();
		for (String pro : setColorPro) {
			CellStyle cs = new CellStyle();
			cs.setBackColor(backColor);
			cs.setForeColor(foreColor);
			cs.setFieldKey(pro);
			cs.setRow(row);
			csList.add(cs);
		}
		return csList;
	}
	
	/**
	 * 初始化格式
	 */
	private void initGridStyle() {
		List<String> setColorPro = new ArrayList<String>(10);
		AbstractGrid grid = (AbstractGrid)this.getView().getControl("rule_entry");
		DynamicObjectCollection rule_entry = this.getModel().getEntryEntity("rule_entry");
		DataEntityPropertyCollection properties = rule_entry.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			setColorPro.add(name);
		}
		ArrayList<CellStyle> initStyles = this.assmbleInitCellStyle(rule_entry.size(),setColorPro, "#fff","##000000");
		grid.setCellStyle(initStyles);
	}
	
	/**
	 * 组装初始格式
	 */
	private ArrayList<CellStyle> assmbleInitCellStyle(int size, List<String> setColorPro, String backColor, String foreColor) {
		ArrayList<CellStyle> csList = new ArrayList<CellStyle>();
		for(int row = 0; row < size; row++) {
			for (String pro : setColorPro) {
				CellStyle cs = new CellStyle();
				cs.setBackColor(backColor);
				cs.setForeColor(foreColor);
				cs.setFieldKey(pro);
				cs.setRow(row);
				csList.add(cs);
			}
		}
		return csList;
	}

	/**
	 * Accepts digits with at most one dot and at least one digit after it. "5", ".5" and "3.14"
	 * match; "5.", "-1", "1e3" and "" do not.
	 */
	private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
	
    /**
     * The bound is inclusive: 999999999 is rejected, 999999998.99 is accepted.
     */
    private boolean isExceedingMaximumValue(String str) {
    	return new BigDecimal(str).compareTo(new BigDecimal("999999999")) >= 0;
    }
    
	/**
	 * 描述：数据赋值参考分录
	 */
	private void allotDynamicReferData(ArrayList<Object> indexIds) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TimeServiceHelper.now();
		String currSupplier = this.getPageCache().get("supplier");
		if (StringUtils.isEmpty(currSupplier) || !StringUtils.isNumeric(currSupplier))
			return;
		Long supplierId = null;
		try
		{
			supplierId = Long.parseLong(currSupplier);
		}
		catch (NumberFormatException e)
		{
			log.error("SrmScoreHelper parseLong Excetion :", e.getMessage());
		}
		QFilter qFilter = new QFilter("entry.indexscored", "=", "1").and("supplier", "=", supplierId).and("entry.index", "in", indexIds).and("entry.subentry.scorer", "=",Long.valueOf(RequestContext.get().getUserId()));
		StringBuilder selectFields = SrmScoreUtil.assembleScoreSelectFields();
		DynamicObjectCollection rows = ORMUtil.queryDynamicObjectCollection("srm_score", selectFields.toString(), new QFilter[] { qFilter }, "billdate");
		List<String> proRecEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("refer_entry").getDynamicObjectType());
		TableValueSetter vs = new TableValueSetter();
		// 删除加载的分录
		model.deleteEntryData("refer_entry");
		int rowCount = 0;
		for (DynamicObject row : rows) {
			Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(row);
			for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
				String key = entry.getKey() + "_c";
				Object value = entry.getValue();
				if (proRecEntity.contains(key)) {
					vs.set(key, value, rowCount);
				}
			}
			rowCount += 1;
		}
		model.batchCreateNewEntryRow("refer_entry", vs);
	}

	/**
	 * 描述：数据赋值规则分录
	 */
	private void allotDynamicRuleData(ArrayList<Object> indexIds,String billNo) {
		// Rules are loaded only for exactly one index; any other count leaves the rule grid as it
		// is.
		if (indexIds.size() != 1)
			return;
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		String selectFields = "number, name,isformula,property,entryentity1.subentryentity1.item1 item, entryentity1.subentryentity1.valuefrom1 valuefrom, entryentity1.subentryentity1.valueto1 valueto ,entryentity1.subentryentity1.itemscore1 itemscore,entryentity1.subentryentity1.formula1 formula,entryentity1.subentryentity1.accordance1 accordance,entryentity1.subentryentity1.veto1 veto,entryentity1.subentryentity1.note1 note";
		QFilter qf = new QFilter("id", "in", indexIds);
		// Rule choice follows the score bill: its material if set, else its category, else the
		// generic rule. If that finds nothing, the generic rule of the index is tried. Without a
		// matching bill the method returns and the grid is left unchanged.
		DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "id,category,material", new QFilter[] { new QFilter("billno", "=", billNo) });
		if(srm_score == null) {
			return;
		}
		long category = srm_score.getLong("category");
		long material = srm_score.getLong("material");
		if(material != 0L) {
			qf.and("entryentity1.material", "=", material);
		} else if(category != 0L) {
			qf.and("entryentity1.category", "=", category);
		} else {
			qf.and("entryentity1.isgenericrule", "=", true);
		}
		DynamicObjectCollection rows = ORMUtil.queryDynamicObjectCollection("srm_index", selectFields, new QFilter[] { qf }, "entryentity1.seq");
		if (rows.isEmpty()) {
			qf = new QFilter("id", "in", indexIds);
			qf.and("entryentity1.isgenericrule", "=", true);
			rows = ORMUtil.queryDynamicObjectCollection("srm_index", selectFields, new QFilter[] { qf }, "entryentity1.seq");
		}
		// Column visibility follows the first rule row's property: "1" shows the item and range
		// columns, "2" only the item, and "3" only the accordance column.
		if(rows != null && !rows.isEmpty()) {
			String property = rows.get(0).getString("property");
			if("1".equals(property)) {
				this.getView().setVisible(true, "item_b","valuefrom_b","valueto_b","formula_b");
				this.getView().setVisible(false, "accordance_b");
			} else if("2".equals(property)) {
				this.getView().setVisible(true, "item_b");			
				this.getView().setVisible(false, "accordance_b","valuefrom_b","valueto_b","formula_b");
			} else if("3".equals(property)) {
				this.getView().setVisible(true, "accordance_b");
				this.getView().setVisible(false, "item_b","valuefrom_b","valueto_b","formula_b");
			}
		}
		List<String> proRuleEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity("rule_entry").getDynamicObjectType());
		// Once a bill is found the rule grid is always emptied, so an index with no rules shows an
		// empty grid.
		model.deleteEntryData("rule_entry");
		TableValueSetter vs = new TableValueSetter();
		int rowCount = 0;
		boolean isformula = false;
		if (rows != null && !rows.isEmpty()) {
			for (DynamicObject row : rows) {
				isformula = row.getBoolean("isformula");
				Map<String, Object> dynMap = DynamicObjectUtil.object2MapByQuery(row);
				for (Map.Entry<String, Object> entry : dynMap.entrySet()) {
					String key = entry.getKey() + "_b";
					Object value = entry.getValue();
					if (proRuleEntity.contains(key)) {
						vs.set(key, value, rowCount);
					}
				}
				rowCount += 1;
			}
			// The isformula flag of the last rule row decides whether the item score column or the
			// formula column is shown.
			this.getView().setVisible(!isformula, "itemscore_b");
			this.getView().setVisible(isformula, "formula_b");
			model.batchCreateNewEntryRow("rule_entry", vs);
		}
	}

	/**
	 * 描述：数据赋值附件分录
	 */
	private void allotDynamicAttachmentData(Set<Long> planbillids) {
		AttachmentPanel attach = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
		List<Map<String,Object>> attlist = new ArrayList<Map<String,Object>>(10);
		for (long planbillid : planbillids) {
			attlist.addAll(AttachmentServiceHelper.getAttachments("srm_evaplan", planbillid, "attachmentpanel"));
		}
		attach.bindData(attlist);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String fieldKey = ((TextEdit) evt.getSource()).getFieldKey();
		if(fieldKey.equals("accordance")) {
			String indexStr = this.getView().getPageCache().get("accordanceindex");
			int index = Integer.parseInt(indexStr);
			DynamicObjectCollection score_entry = getModel().getEntryEntity("score_entry");
			DynamicObject curIndex = score_entry.get(index).getDynamicObject("index_a");
			DynamicObject curCategory = score_entry.get(index).getDynamicObject("category_a");
			DynamicObject curMaterial = score_entry.get(index).getDynamicObject("material_a");
			Object pkValue = curIndex.getPkValue();
			Long categoryId = curCategory == null ? 0L : curCategory.getLong("id");
			Long materialId = curMaterial == null ? 0L : curMaterial.getLong("id");
			DynamicObjectCollection srm_index = QueryServiceHelper.query("srm_index", "id,entryentity1.subentryentity1.accordance1,entryentity1.subentryentity1.itemscore1", new QFilter[] {new QFilter("id", "=", pkValue).and("entryentity1.category", "=",categoryId).and("entryentity1.material", "=", materialId)});
			accordanceList.clear();
			if(srm_index == null || srm_index.isEmpty()) {
				srm_index = QueryServiceHelper.query("srm_index", "id,entryentity1.subentryentity1.accordance1,entryentity1.subentryentity1.itemscore1", new QFilter[] {new QFilter("id", "=", pkValue).and("entryentity1.isgenericrule", "=", true)});
			}
			int num = 0;
			Map<String,String> map = new HashMap<String,String>(16);
			for (DynamicObject entryRow : srm_index) {
				String accordance = entryRow.getString("entryentity1.subentryentity1.accordance1");
				Map<String, Map<String, BigDecimal>> accordanceMap = new HashMap<String,Map<String,BigDecimal>>(1);
				BigDecimal bigDecimal = entryRow.getBigDecimal("entryentity1.subentryentity1.itemscore1");
				Map<String, BigDecimal> tmpMap = new HashMap<String,BigDecimal>(1);
				tmpMap.put("accordanceindex"+num, bigDecimal);
				accordanceMap.put(accordance, tmpMap);
				String scoreKey = "accordanceindex"+num;
				String accordanceKey = "accordanceindex"+num+"name";
				// Example: rules "A"/90 and "B"/40 are cached as accordanceindex0=90,
				// accordanceindex0name=A, accordanceindex1=40, accordanceindex1name=B.
				map.put(scoreKey,bigDecimal+"");
				map.put(accordanceKey,accordance);
				num++;
				accordanceList.add(accordanceMap);
			}
			this.getView().getPageCache().put(map);
			String number = curIndex.getString("number");
			String name = curIndex.getString("name");
			Map<String, Object> paramMap=new HashMap<String, Object>(8);
			paramMap.put("number",number);
			paramMap.put("name",name);
			paramMap.put("accordanceList",accordanceList);
			String selectBaseDataFieldsForm = "srm_selectaccordance";
			OpenFormUtil.openDynamicPage(this.getView(), selectBaseDataFieldsForm, ShowType.Modal, paramMap, new CloseCallBack(this,fieldKey));
		}	
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int rowIndex = evt.getRow();
		this.getView().getPageCache().put("accordanceindex", rowIndex+"");
		Set<Long> planbillids = new HashSet<Long>(16);
		EntryGrid grid = (EntryGrid) evt.getSource();
		int[] selectedIndexs = grid.getEntryState().getSelectedRows();
		if (selectedIndexs != null) {
			if (selectedIndexs.length != 1) {
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.deleteEntryData("rule_entry");
				return;
			}
		}
		DynamicObjectCollection col = getModel().getEntryEntity("score_entry");
		if (col == null || col.size() == 0) {
			return;
		}
		if (selectedIndexs != null) {
			for (int i = 0; i < selectedIndexs.length; i++) {
				int index = selectedIndexs[i];
				long id = col.get(index).getLong("taskbillid_a");
				planbillids.add(id);
			}
		}
		// 附件信息
		this.allotDynamicAttachmentData(planbillids);		
		DynamicObject row = this.getModel().getEntryRowEntity("score_entry",rowIndex);
		if (Objects.nonNull(row)) {
			long billid_a = row.getLong("billid_a");
			// The header is reloaded from the clicked row's own bill, so it follows the selection
			// instead of the first loaded row.
			DynamicObjectCollection dynamicObjects = queryScoreRows(new QFilter [] {new QFilter("id", "=", billid_a)});
			if(!CollectionUtils.isEmpty(dynamicObjects)) {
				this.allotDynamicHeadData(dynamicObjects.get(0));
			}
		}
		DynamicObject indexId = row != null ? row.getDynamicObject("index_a") : null;
		String billNo = row != null?row.getString("billno_a"):null;
		// 规则分录
		if (null != indexId) {
			ArrayList<Object> indexIds = new ArrayList<Object>(1);
			indexIds.add(indexId.getPkValue());
			this.allotDynamicRuleData(indexIds,billNo);
			 // 参考信息
			this.allotDynamicReferData(indexIds);			
		}
		DynamicObjectCollection score_entry = getModel().getEntryEntity("score_entry");
		if(rowIndex >= 0) {
			String property = score_entry.get(rowIndex).getString("index_a.property");
			if(!"2".equals(property)) {
				this.initGridStyle();
				DynamicObjectCollection rule_entry = getModel().getEntryEntity("rule_entry");
				String valuetext_a = score_entry.get(rowIndex).getString("valuetext_a");
				// When the text is empty or not numeric the value falls back to -1, so a row
				// without input highlights a rule only if a range covers -1.
				BigDecimal value = new BigDecimal(-1);
				if(StringUtils.isNotBlank(valuetext_a) && isNumeric(valuetext_a)) {
					value = new BigDecimal(valuetext_a);
				}
				String accordance = score_entry.get(rowIndex).getString("accordance");
				int ruleIndex = 0;
				for (DynamicObject ruleRow : rule_entry) {
					if("1".equals(property)) {
						BigDecimal valuefrom_b = ruleRow.getBigDecimal("valuefrom_b");
						BigDecimal valueto_b = ruleRow.getBigDecimal("valueto_b");
						if(value.compareTo(valuefrom_b) >= 0 && value.compareTo(valueto_b) < 0) {
							this.setGridStyle(ruleIndex);
							break;
						}
					} else if("3".equals(property)) {
						String accordance_b = ruleRow.getString("accordance_b");
						if (accordance != null && accordance.equals(accordance_b)) {
							this.setGridStyle(ruleIndex);
							break;
						}
					}
					ruleIndex++;
				}
			}
		}
	}
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
	}
	@Override
	public void afterUpload(UploadEvent evt) {
		try {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在引入中","SrmScoreHelper_8","scm-srm-formplugin")));
			this.getPageCache().put("isTreeNodeClick", null);
			this.importThenAllotDynamicData("");
			this.saveScore();
		} catch (Exception e) {
			throw e;
		} finally {
			this.getView().hideLoading();
		}
	}
	/**
	 * 描述:评分引入然后动态赋值
	 */
	public void importThenAllotDynamicData(String supplier) {
		QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		List<String> bizStatusList = new ArrayList<String>();
		bizStatusList.add(SrmScoreStatusEnum.TOBESCORE.getValue());
		bizStatusList.add(SrmScoreStatusEnum.PARTSCORED.getValue());
		filter.and("bizstatus", "in", bizStatusList);
		filter.and("entry.index.scoretype", "=", "1");
		filter.and("entry.subentry.scorer", "=", CommonUtil.parseLong(RequestContext.get().getUserId()));
		// A blank supplier or the root id "0" loads every supplier and clears the cached supplier.
		if (StringUtils.isNotBlank(supplier) && !"0".equals(supplier)) {
			filter.and("supplier", "=", CommonUtil.parseLong(supplier));
		} else {
			this.getPageCache().put("supplier", null);
			supplier = null;
		}
		String detailIDValueStr = this.getPageCache().get("detailIDValue");
		log.info("!!detailIDValueStr："+detailIDValueStr);
		JSONObject detailIDValueJo = JSONObject.fromObject(detailIDValueStr);			
		// The JSON keys are the detail ids, parsed to long for the "in" filter.
		QFilter detailIdFilter = new QFilter("entry.subentry.id", "in", detailIDValueJo.keySet().stream().mapToLong(info -> CommonUtil.parseLong(String.valueOf(info))).toArray());
		log.info("固定过滤条件filter："+filter);
		log.info("detailIdFilter:"+detailIdFilter);
		DynamicObjectCollection scoreRows = queryScoreRows(new QFilter [] {filter,detailIdFilter});
		//赋值动态表头表体和评分对应的评估指标行数据
		allotDynamicData(supplier, scoreRows);
		if (scoreRows.size() == 0) {
			// Only on the srm_scorehelper form does closing the message reopen the query dialog,
			// through confirmCallBack "openQuery".
			if ("srm_scorehelper".equals(this.getModel().getDataEntityType().getName())) {
				this.getView().showMessage(ResManager.loadKDString("评分数据无效","SrmScoreHelper_7","scm-srm-formplugin"),MessageTypes.Business,new ConfirmCallBackListener("openQuery"));
			} else {
				this.getView().showMessage(ResManager.loadKDString("评分数据无效","SrmScoreHelper_7","scm-srm-formplugin"),MessageTypes.Business,null);
			}
			return;
		}
		// The rows are filled inside beginInit and endInit, so the imported values do not go
		// through propertyChanged. The score grid is refreshed once at the end.
		this.getModel().beginInit();
		int rowCount = this.getModel().getEntryRowCount("score_entry");
		for (int currentRowIndex = 0; currentRowIndex < rowCount; currentRowIndex++) {
			String detailId = String.valueOf(this.getModel().getValue("detailid_a", currentRowIndex));
			//引入数据赋值
			if (detailIDValueJo.containsKey(detailId)) {
				this.getModel().setValue("value_a", detailIDValueJo.get(detailId), currentRowIndex);
				DynamicObject scoreRow = this.getModel().getEntryRowEntity("score_entry", currentRowIndex);
				ArrayList<Object> indexIds = new ArrayList<Object>(10);
				indexIds.add(scoreRow.getLong("index_a.id"));
				String billNo = scoreRow.getString("billno_a");
				this.allotDynamicRuleData(indexIds,billNo); 
				DynamicObjectCollection ruleRows =
						this.getModel().getEntryEntity("rule_entry");			
				Map<String, Object> resultMap = SrmScoreUtil.calculateScore(scoreRow, ruleRows);
				if ((boolean) resultMap.get("succed")) {
					this.getModel().setValue("score_a",resultMap.get("score"),currentRowIndex);
					BigDecimal score = scoreRow.getBigDecimal("value_a");
					this.getModel().setValue("valuetext_a", score.setScale(2, BigDecimal.ROUND_DOWN), currentRowIndex);
					this.getModel().setValue("scorerveto_a", resultMap.get("scorerveto"),currentRowIndex);
					this.getModel().setValue("scorerscore_a", resultMap.get("scorerscore"), currentRowIndex);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("评估值无效，请重新输入。","SrmScoreHelper_4","scm-srm-formplugin"));
					isChanging = true;
					this.getModel().setValue("value_a", null, currentRowIndex);
					isChanging = false;
					this.getModel().setValue("score_a", null, currentRowIndex);
					this.getModel().setValue("scorerveto_a", "9", currentRowIndex);
					this.getModel().setValue("scorerscore_a", null, currentRowIndex);
				}
			}
		}
		this.getModel().endInit();
		this.getView().updateView("score_entry");
	}
	/**
	 * 带确认框弹出评分查询页面
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("openQuery".equals(callBackId)) {
			this.getPageCache().put("isTreeNodeClick", "0");
			OpenFormUtil.openDynamicPage(this.getView(), "srm_scorequery", ShowType.NonModal, null, new CloseCallBack(this, "srm_scorequery"));
		}
	}
	
	/**
	 * 保存评分信息
	 */
	public boolean saveScore() {
		DynamicObjectCollection scoreRows = getModel().getEntryEntity("score_entry");
		Set<Long> taskIds = new HashSet<Long>();
		Set<Long> scoreIds = new HashSet<Long>();
		Map<String, Object> scoreMap = new HashMap<String, Object>();
		SrmScoreUtil.verifyData(scoreRows, taskIds, scoreIds, scoreMap, VERIFYTYPE_SAVE);
		if(scoreMap.isEmpty()) {
			return false;
		} else {
			SrmScoreUtil.saveScoreDetail(scoreMap, VERIFYTYPE_SAVE);
			return true;
		}
	}
}
