/*
 * Drives the edit form of a batch evaluation plan bill, keeping the supplier entry grid, its
 * scorer sub-entry and several controls in step as fields change, rows are clicked, operations
 * finish and child forms close. Picking a scheme on a row loads that scheme and copies its grade
 * and scorer rows into the row's sub-entry. Changing the business bill type or number clears or
 * looks up the row's supplier. A weightstrategy of "A" hides the scorerweight column, checked on
 * row click, on property change and after row add or delete. After successful operations the form
 * refreshes and reactivates the status tab, or opens the end, report or scorer-change forms, whose
 * close callbacks refresh again; F7 lookups are registered in registerListener and filtered per
 * field in beforeF7Select.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;

/**
 * SrmEvaPlanBatchEdit 评分计划单据插件
 */
public class SrmEvaPlanBatchEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
	private static final String EVAMETEOD = "evamethod";

	/**
	 * Sets scorerweight visibility from the clicked row's weightstrategy: "A" hides the column,
	 * and any other value, null included, shows it. A negative row index leaves visibility
	 * unchanged.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (row >= 0) {
			DynamicObject curRow = entryEntity.get(row);
			String weightstrategy = curRow.getString("weightstrategy");
			if ("A".equals(weightstrategy)) {
				this.getView().setVisible(false, new String[] { "scorerweight" });
			} else {
				this.getView().setVisible(true, new String[] { "scorerweight" });
			}
		}
	}

	/**
	 * 窗口关闭后事件
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Handles the closing of the two modal forms this plugin opens with a CloseCallBack:
		// "callbackid" from the end form, and "changescorer" from the scorer-change form.
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		switch (actionId) {
		case "callbackid":
			this.getView().invokeOperation("refresh");
			// The tab key is the lowercased bizstatus plus "tab", so a status of "C" activates
			// "ctab".
			BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
			break;
		case "changescorer":
			// Acts only when the scorer form returned data. That data becomes the scorers value of
			// the event payload, with the bill number and name added.
			if (returnData != null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("评委变更成功。", "SrmEvaPlanBatchEdit_1", "scm-srm-formplugin", new Object[0]));
				// 16 is only the initial capacity; the map holds three keys.
				Map<String, String> param = new HashMap<String, String>(16);
				param.put("scorers", returnData.toString());
				param.put("billno", this.getModel().getDataEntity().getString("billno"));
				param.put("name", this.getModel().getDataEntity().getString("name"));
				String json = JacksonJsonUtil.toJSON(param);
				// Publishes the JSON object of scorers, billno and name under the scorer-change
				// message event key, then reloads the bill.
				EventServiceHelper.triggerEventSubscribe("srm_evaplanbatch_msg_changescorer", json);
				this.getView().invokeOperation("refresh");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * UI界面绑定完成数据后事件
	 *
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Marks the freshly bound model unchanged, so values set while loading are not reported as
		// unsaved edits.
		this.getModel().setDataChanged(false);
		BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String billstatus = dataEntity.getString("billstatus");
		String bizstatus = dataEntity.getString("bizstatus");
		if (StringUtils.isNotEmpty(billstatus) && StringUtils.isNotEmpty(bizstatus)) {
			Boolean isContainAutoIndex = false;
			if (isContainAutoIndex && "C".equals(billstatus) && "C".equals(bizstatus)) {
				this.getView().setVisible(true, new String[] { "reautoscore" });
			} else {
				this.getView().setVisible(false, new String[] { "reautoscore" });
			}
		} else {
			this.getView().setVisible(false, new String[] { "reautoscore" });
		}
		// Recomputed on each bind because the date-time fields depend on the schemes in the loaded
		// rows.
		this.setVisibleAndEnable();
	}

	/**
	 * 操作执行前事件
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();

		// Before save or submit, surrounding blanks are trimmed off the bill number, e.g. " EP001
		// " becomes "EP001"; a blank number is left as it is.
		if (StringUtils.equalsIgnoreCase("save", key) || StringUtils.equalsIgnoreCase("submit", key)) {
			String billno = this.getModel().getDataEntity().getString("billno");
			if (StringUtils.isNotBlank(billno)) {
				this.getModel().setValue("billno", billno.trim());
			}
		}
		// deletedlock releases locks before the operation runs. changescorer is cancelled with a
		// tip unless a row is selected, and afterDoOperation relies on this when it reads the
		// selected rows.
		if (StringUtils.equalsIgnoreCase("deletedlock", key)) {
			cleanDlock();
		} else if (StringUtils.equalsIgnoreCase("changescorer", key)) {
			EntryGrid grid = this.getView().getControl("entryentity");
			int[] selectRows = grid.getSelectRows();
			if (selectRows == null || selectRows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择评估对象数据行。", "SrmEvaPlanBatchEdit_0", "scm-srm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	/**
	 * 释放单据某些操作的分布式锁
	 */
	private void cleanDlock() {
		// Scans every lock key DLock reports and force-unlocks, in a single call, those whose key
		// contains "directapprove". When no key matches, nothing is unlocked.
		Map<String, DLockInfo> map = DLock.getAllLockInfo();
		List<String> list = new ArrayList<>(8);
		for (Map.Entry<String, DLockInfo> entry : map.entrySet()) {
			String key = entry.getKey();
			if (key.contains("directapprove")) {
				list.add(key);
			}
		}
		if (CollectionUtils.isNotEmpty(list)) {
			DLock.forceUnlock(list.toArray(new String[0]));
		}
	}

	/**
	 * 操作执行后事件
	 *
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// The bill id is read once up front and passed to the end form, the report and the
		// scorer-change form.
		long billId = (Long) this.getModel().getDataEntity().getPkValue();
		// Date-time visibility is reset after every operation, whatever its result.
		this.setVisibleAndEnable();
		if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			switch (operateKey) {
			case "pushandsave":
				// 执行发送消息操作，然后与下面的操作一样刷新
				OperateOption option = OperateOption.create();
				// sendmsg runs as a separate server operation on srm_evaplan_batch with default
				// options. Its result is not checked, so the refresh below follows either way.
				OperationServiceHelper.executeOperate("sendmsg", "srm_evaplan_batch",
						new Object[] { this.getModel().getDataEntity().getPkValue() }, option);
			case "audit":
			case "unaudit":
			case "push":
				// 本操作执行后，刷新数据并激活状态页签
				this.getView().invokeOperation("refresh");
				BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
				break;
			// 提前终止评估计划
			case "terminate":
				// Opens the end form as a modal in edit mode on this bill. Its close reaches
				// closedCallBack as "callbackid", which refreshes once more.
				OpenFormUtil.openBillPage(this.getView(), "srm_evaplanbatch_end", billId, BillOperationStatus.EDIT,
						ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
				this.getView().invokeOperation("refresh");
				BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
				break;
			case "queryreport":// 评分结果查看打开报表分析
				// The report opens in a new main tab with rights granted and gets the bill id
				// twice, as a number and as a string, under separate custom keys.
				ReportShowParameter reportShowParameter = new ReportShowParameter();
				reportShowParameter.setHasRight(true);
				reportShowParameter.setFormId("srm_evaplanbatchreport");
				reportShowParameter.setStatus(OperationStatus.ADDNEW);
				reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				reportShowParameter.setCustomParam("evplan.id", billId);
				reportShowParameter.setCustomParam("evplanIdStr", String.valueOf(billId));
				this.getView().showForm(reportShowParameter);
				break;
			case "changescorer":// 变更评委
				// 打开变更评委表单
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("billid", billId);
				paramMap.put("evaplantype", "srm_evaplan_batch");
				EntryGrid grid = this.getView().getControl("entryentity");
				int[] selectRows = grid.getSelectRows();
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
				// Builds one key per selected row by concatenating, without separators, the
				// non-blank supplier id, business bill number, category id, material id and scheme
				// id, in that order; an id of "0" counts as empty. Rows are joined with "&":
				// supplier 101 with scheme 7, then a row with only bill EP9, gives "1017&EP9".
				StringBuilder evaObject = new StringBuilder();
				for (int i = 0; i < selectRows.length; i++) {
					if (evaObject.length() > 0) {
						evaObject.append("&");
					}
					DynamicObject rowData = entryentity.get(selectRows[i]);
					String supplier = rowData.getString("supplier.id");
					String bizbillno = rowData.getString("bizbillno");

					String category = rowData.getString("category.id");

					String material = rowData.getString("material.id");

					String scheme = rowData.getString("scheme.id");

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
						evaObject.append(scheme);
					}
				}
				paramMap.put("evaplantype", "srm_evaplan_batch");
				paramMap.put("evaObject", evaObject.toString());
				// The scorer form's result comes back through closedCallBack under "changescorer".
				OpenFormUtil.openDynamicPage(this.getView(), "srm_changescorer", ShowType.Modal, paramMap,
						new CloseCallBack(this, "changescorer"));
				break;
			default:
				break;
			}
		} else {
			// Runs when the result is null or unsuccessful: pushandsave still refreshes, and
			// newsup or deletesup reset scorerweight visibility.
			switch (operateKey) {
			case "pushandsave":
				this.getView().invokeOperation("refresh");
				break;
			case "newsup":
			case "deletesup":
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
				// The last entry row decides scorerweight visibility. With an empty entry, row is
				// -1 and visibility stays as it was.
				int row = entryEntity.size() - 1;
				if (row >= 0) {
					DynamicObject curRow = entryEntity.get(row);
					String weightstrategy = curRow.getString("weightstrategy");
					if ("A".equals(weightstrategy)) {
						this.getView().setVisible(false, new String[] { "scorerweight" });
					} else {
						this.getView().setVisible(true, new String[] { "scorerweight" });
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Supplies the prefix of the status tab key. A null bizstatus yields "", so the key becomes
	 * just "tab".
	 */
	protected String getStatusTabValue() {
		DynamicObject obj = this.getModel().getDataEntity();
		String bizStatus = obj.getString("bizstatus");
		return bizStatus == null ? "" : bizStatus.toLowerCase();
	}

	/**
	 * 属性值改变后事件
	 *
	 * @param propertyChangedArgs
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		String propertyName = propertyChangedArgs.getProperty().getName();
		// Only the first change set entry is read, so its row index drives every row-level branch
		// below.
		int rowIndex = propertyChangedArgs.getChangeSet()[0].getRowIndex();
		switch (propertyName) {
		// Clearing the scheme empties the row's grade and scorer sub-entry. Setting it loads the
		// full scheme, copies its grade (or null) and rebuilds the sub-entry from the scheme's
		// scorer rows, replacing any rows already there.
		case "scheme":// 评估方案触发
			DynamicObject newValue = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue();

			DynamicObjectCollection supplierEntry = getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection subentryentity = supplierEntry.get(rowIndex)
					.getDynamicObjectCollection("subentryentity");
			if (newValue == null) {
				getModel().setValue("grade", null, rowIndex);
				subentryentity.clear();
				this.getView().updateView("subentryentity");
				return;
			}
			long schemeId = newValue.getLong("id");
			DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
			// If the scheme cannot be loaded, the row keeps its current grade and scorers.
			if (schemeObj == null) {
				break;
			}
			// The new scheme may change whether any row needs the date-time fields.
			this.setVisibleAndEnable();
			DynamicObject gradeDynamicObject = schemeObj.getDynamicObject("grade");
			if (Objects.nonNull(gradeDynamicObject)) {
				getModel().setValue("grade", gradeDynamicObject, rowIndex);
			} else {
				getModel().setValue("grade", null, rowIndex);
			}
			// 从评估方案，评委分录拷贝
			DynamicObjectCollection entry_scorer = schemeObj.getDynamicObjectCollection("entry_scorer");
			subentryentity.clear();
			for (DynamicObject entryScorerRow : entry_scorer) {
				DynamicObject indexclass = entryScorerRow.getDynamicObject("indexclass");
				DynamicObject scorer = entryScorerRow.getDynamicObject("scorer");
				BigDecimal scorerweight = entryScorerRow.getBigDecimal("scorerweight");
				DynamicObject newRow = subentryentity.addNew();
				newRow.set("indexclass", indexclass);
				newRow.set("scorer", scorer);
				newRow.set("scorerweight", scorerweight);
			}
			// The sub-entry rows were added straight to the data entity collection, so the grid is
			// redrawn explicitly.
			this.getView().updateView("subentryentity");
			break;
		case "evamethod":// 计算方式触发
			// Clears category, material, business bill number and type on every row, not just the
			// changed one; supplier and scheme are kept.
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject row : entryentity) {
				row.set("category", null);
				row.set("material", null);
				row.set("bizbillno", null);
				row.set("bizbilltype", null);
			}
			this.getView().updateView("entryentity");
			break;
		case "indexclass":
		case "scorer":
			this.getView().updateView("subentryentity");
			break;
		case "bizbillno":
			// A negative row index means no entry row changed, so nothing is looked up.
			if (rowIndex < 0) {
				return;
			}
			DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity");
			DynamicObject entryRow = entryentity1.get(rowIndex);
			if (entryRow != null) {
				String bizbilltypeId = entryRow.getString("bizbilltype.id");
				String bizbillno = entryRow.getString("bizbillno");
				// 按业务单据单号查找供应商
				if (StringUtils.isBlank(bizbilltypeId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择“业务单据”。",
							"SrmEvaPlanBatchEdit_2", "scm-srm-formplugin", new Object[0]));
				} else if (StringUtils.isNotBlank(bizbillno)) {
					DynamicObject bizBill = QueryServiceHelper.queryOne(bizbilltypeId, "id,supplier",
							new QFilter[] { new QFilter("billno", "=", bizbillno) });
					if (bizBill != null) {
						Long supplier = bizBill.getLong("supplier");
						entryRow.set("supplier_id", supplier);
					} else {
						// 找不到业务单据时清空供应商
						entryRow.set("supplier", null);
						this.getView().showTipNotification(ResManager.loadKDString("此单号找不到对应的业务单据，请重新输入。",
								"SrmEvaPlanBatchEdit_3", "scm-srm-formplugin", new Object[0]));
					}
				} else {
					entryRow.set("supplier", null);
				}
				this.getView().updateView("entryentity");
			}
			break;
		case "supplier":
			break;
		case "bizbilltype":
			// 业务单据类型改变后清空本行单号和供应商
			DynamicObjectCollection entryentity2 = this.getModel().getEntryEntity("entryentity");
			// Only the row named by the change set is cleared.
			DynamicObject entryRow2 = entryentity2.get(rowIndex);
			entryRow2.set("bizbillno", null);
			entryRow2.set("supplier", null);
			this.getView().updateView("entryentity");
			break;
		case "weightstrategy":
			// Unlike entryRowClick, a null new value leaves visibility unchanged here.
			Object newWeightstrategy = propertyChangedArgs.getChangeSet()[0].getNewValue();
			if (newWeightstrategy != null) {
				String weightstrategy = newWeightstrategy.toString();
				if ("A".equals(weightstrategy)) {
					this.getView().setVisible(false, new String[] { "scorerweight" });
				} else {
					this.getView().setVisible(true, new String[] { "scorerweight" });
				}
				this.getView().updateView("subentryentity");
			}
			break;
		case "evatype":
		case "org":
		case "category":
		default:
			break;
		}
	}

	/**
	 * Shows datetimefrom and datetimeto when any row's scheme has synsupgrade set. Rows without a
	 * scheme are skipped and the loop stops at the first true value, so with no rows or no schemes
	 * the fields are hidden.
	 */
	private void setVisibleAndEnable() {
		// 若为同步供应商升级，显示日期和时间
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		boolean synsupgrade = false;
		for (DynamicObject row : entryentity) {
			DynamicObject scheme = row.getDynamicObject("scheme");
			if (scheme == null) {
				continue;
			}
			synsupgrade = scheme.getBoolean("synsupgrade");
			if (synsupgrade) {
				break;
			}
		}
		this.getView().setVisible(synsupgrade, new String[] { "datetimefrom", "datetimeto" });
	}

	// 注册监听事件
	@Override
	public void registerListener(EventObject e) {
		// Every listed basedata field sends its F7 lookups to beforeF7Select on this plugin. The
		// entry grid sends row clicks to entryRowClick.
		super.registerListener(e);
		// 评估方案字段
		BasedataEdit scheme = (BasedataEdit) this.getView().getControl("scheme");
		scheme.addBeforeF7SelectListener(this);
		// 协同供应商字段
		BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
		supplier.addBeforeF7SelectListener(this);
		// 分级方案
		BasedataEdit grade = (BasedataEdit) this.getView().getControl("grade");
		grade.addBeforeF7SelectListener(this);
		// 评分指标分类字段
		BasedataEdit indexClass = (BasedataEdit) this.getView().getControl("indexclass");
		indexClass.addBeforeF7SelectListener(this);
		// 评委字段
		BasedataEdit scorer = (BasedataEdit) this.getView().getControl("scorer");
		scorer.addBeforeF7SelectListener(this);
		// 物料单选字段
		BasedataEdit material = (BasedataEdit) this.getView().getControl("material");
		material.addBeforeF7SelectListener(this);
		// 物料大类字段
		BasedataEdit category = (BasedataEdit) this.getView().getControl("category");
		category.addBeforeF7SelectListener(this);
		// 增加行点击事件
		EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
		grid.addRowClickListener(this);
	}

	/**
	 * f7选择事件
	 *
	 * @param f7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent f7SelectEvent) {
		String fieldKey = f7SelectEvent.getProperty().getName();
		int row = f7SelectEvent.getRow();
		// For entry fields, row is the row of the clicked field. For sub-entry fields such as
		// indexclass and scorer it indexes the sub-entry, so the parent row comes from the entry's
		// current row index.
		int supplierEntryRow = this.getModel().getEntryCurrentRowIndex("entryentity");
		ListShowParameter showParameter = (ListShowParameter) f7SelectEvent.getFormShowParameter();
		DynamicObject curModelData = this.getModel().getDataEntity(true);
		DynamicObjectCollection supplierEntry = curModelData.getDynamicObjectCollection("entryentity");
		if (StringUtils.equals(fieldKey, "scheme")) {
			long biztypeId = SrmCommonUtil.getPkValue(curModelData.getDynamicObject("evatype"));
			long orgId = SrmCommonUtil.getPkValue(curModelData.getDynamicObject("org"));
			long categoryId = SrmCommonUtil
					.getPkValue(supplierEntry.get(row).getDynamicObject("category"));
			// The result map's "succed" flag decides how "message" is used: as a QFilter for the
			// list, or as text shown before the lookup is cancelled.
			Map<String, Object> resultMap = SrmBillEditUtil.getSchemeFilter(biztypeId, orgId, categoryId);
			if ((Boolean) resultMap.get("succed")) {
				showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
			} else {
				this.getView().showTipNotification(resultMap.get("message").toString());
				f7SelectEvent.setCancel(true);
			}
			return;
		} else if (StringUtils.equals(fieldKey, "supplier")) {
			// 按集团分层标准过滤供应商
			GroupStandardUtil.getSupplierGroupStandard(showParameter);
			return;
		} else if (StringUtils.equals(fieldKey, "grade")) {
			// A grade can be picked only after the row has a scheme. The list is then limited to
			// grades whose evaluation type number matches the header's.
			if (supplierEntry.get(row).getDynamicObject("scheme") == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择评估方案，再选择分级方案。", "SrmEvaPlanBatchEdit_4", "scm-srm-formplugin", new Object[0]));
				f7SelectEvent.setCancel(true);
			} else {
				String evatypeNumber = curModelData.getString("evatype.number");
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("evatype.number", "=", evatypeNumber));
			}
			return;
		} else if (StringUtils.equals(fieldKey, "indexclass")) {
			// 按当前行评估方案过滤指标分类
			long schemeId = SrmCommonUtil
					.getPkValue(supplierEntry.get(supplierEntryRow).getDynamicObject("scheme"));
			Map<String, Object> resultMap = SrmBillEditUtil.getIndexClassFilterFromScheme(schemeId);
			if ((Boolean) resultMap.get("succed")) {
				showParameter.getListFilterParameter().setFilter((QFilter) resultMap.get("message"));
			} else {
				this.getView().showTipNotification(resultMap.get("message").toString());
				f7SelectEvent.setCancel(true);
			}
			return;
		} else if (StringUtils.equals(fieldKey, "scorer")) {
			DynamicObject supplierEntryCurRow = supplierEntry.get(supplierEntryRow);
			DynamicObjectCollection subentryentity = supplierEntryCurRow.getDynamicObjectCollection("subentryentity");
			// A scorer can be chosen only once the sub-entry row has an index class. When the row
			// already holds a scorer, the list switches to single select.
			DynamicObject indexClass = subentryentity.get(row).getDynamicObject("indexclass");
			if (indexClass != null) {
				DynamicObject scorer = subentryentity.get(row).getDynamicObject("scorer");
				if (scorer != null) {
					// 已有评委时指定为单选
					((ListShowParameter) f7SelectEvent.getFormShowParameter()).setMultiSelect(false);
				}
			} else {
				f7SelectEvent.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先设置指标分类。", "SrmEvaPlanBatchEdit_5",
								"scm-srm-formplugin", new Object[0]));
			}
		}
		// 按集团分层标准过滤物料和物料大类
		if (StringUtils.equals(fieldKey, "material")) {
			GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
		}
		if (StringUtils.equals(fieldKey, "category")) {
			GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
		}
	}
}
