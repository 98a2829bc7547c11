/*
 * Extends the supplier list with lifecycle and sync actions: it blocks opening without an SRM
 * license, limits rows to audited suppliers in enabled non-register statuses, and routes toolbar
 * clicks to pushed lifecycle bills or a supplier change page. The change flow spans two hooks:
 * beforeDoOperation checks the selected supplier and stores its id in the page cache under billid,
 * and afterDoOperation reads that id back to open the change form. Standard bd_supplier records
 * are copied into srm_supplier in one of two ways: in bulk through syncsupplier, or through a
 * picker whose close callback and confirm dialog pass the chosen ids to pushbdSupplier. Both sync
 * paths skip suppliers already linked by id or matching on a key built from credit code plus
 * create org. Both then finish the pushed records in saveResult.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.task.SupChgFilterDefService;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

import org.apache.commons.beanutils.ConversionException;

/**
 * The plugin keeps no instance state. Values that must pass between hooks go through the page
 * cache (billid, verifyOrg) or through the confirm dialog's custom value.
 */
public class SrmSupplierList extends AbstractListPlugin {

    /**
     * Records sync inputs and results. On the bulk sync path, conversion failures are only written
     * here and not shown in a dialog.
     */
    private static Log log = LogFactory.getLog(SrmSupplierList.class);

    /**
     * Callback id given to the sync confirm dialog in closedCallBack. confirmCallBack acts only on
     * closings that carry this id.
     */
    private static final String CONFIRMCALLBACKID= "confirmBack";



	/**
	 * Runs before the list form opens. A null check result lets the form open, while a result
	 * without a license cancels opening and supplies the result's message and substitute form
	 * parameter.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e){
		super.preOpenForm(e);
		LicenseCheckResult checkResult = FeatureCheckUtil.checkSRMFeatureByVersion("XV1IC150UR4",
				"srm_supplier", RequestContext.get().getCurrUserId(), "7.0");
		// Both conditions are needed: a missing check result is treated as allowed, not as a
		// denial.
		if (checkResult != null && !checkResult.getHasLicense()){
			e.setCancel(true);
			e.setCancelMessage(checkResult.getMsg());
			e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
		}
	}

    /**
     * Adds one condition to the list query: rows must be audited and their supplier status id must
     * be in the set built below. For example, an audited supplier in a disabled status is still
     * hidden.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        //过滤掉已禁用以及登记状态下的供应商主数据
        Set<Long> status_supplier = new HashSet<>(16);
        // Collects enabled status ids, leaving out the register status, for the in-filter below.
        // The set is queried again on every filter event.
        DynamicObjectCollection bd_supplierstatus = QueryServiceHelper.query("bd_supplierstatus", "id",
                new QFilter[] { new QFilter("enable", "=", "1")
                        .and(new QFilter("id", "!=", SupplierLifeCycleConstant.SUPSTATUS_REGISTER))
                });
        for (DynamicObject status :bd_supplierstatus) {
            status_supplier.add(status.getLong("id"));
        }
        // 已审核的只显示可用状态的，不显示禁用、注册
        qFilterList.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()).and("supplier_status.id", "in", status_supplier));
    }


    /**
     * Handles the four lifecycle toolbar items by pushing a target bill from the single selected
     * supplier and opening it. Any other item key leaves the target name empty, and nothing
     * further happens here.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        int size = selectedRows.size();
        String pushBillEntityName = "";
        // Maps each toolbar item to the bill entity that is pushed from the supplier, e.g.
        // tbl_change_temp targets srm_supapprovetemp.
        switch (itemKey) {
            case "tbl_change_normal":
                pushBillEntityName = "srm_aptitudeexam";
                break;
            case "tbl_change_temp":
                pushBillEntityName = "srm_supapprovetemp";
                break;
            case "tbl_change_quit":
                pushBillEntityName = "srm_supquit";//供应商退场单
                break;
            case "tbl_change_black":
                pushBillEntityName = "srm_blackenterprise";//供应商黑名单
                break;
            default:
                break;
        }
        // This gate repeats the four keys of the switch, so any new item must be added in both
        // places.
        if ("tbl_change_normal".equals(itemKey) ||
                "tbl_change_temp".equals(itemKey) ||
                "tbl_change_quit".equals(itemKey) ||
                "tbl_change_black".equals(itemKey)){
            // Exactly one row must be selected, because the status check, the push and the bill
            // lookup below all work on one supplier id.
            if (size != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "SrmSupplierList_19", "scm-srm-formplugin"));
                evt.setCancel(false);
            }else {
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                if (StringUtils.isNotBlank(pushBillEntityName)){
                    // The status check runs first. Its map carries a Boolean under success and an
                    // optional msg, and the bill is pushed only when success is true.
                    Map<String, Object> result = SupplierLifeCycleManagerUtil.checkSupplierStatus(primaryKeyValue,pushBillEntityName);
                    if ((Boolean) result.get("success")){
                        // pushBizBill reports through the same success/msg map shape as the status
                        // check.
                        Map<String, Object> pushResult = SupplierLifeCycleManagerUtil.pushBizBill(primaryKeyValue,pushBillEntityName);
                        if ((Boolean) pushResult.get("success")){
                            // The pushed bill is found afterwards by querying the target entity
                            // for this supplier, newest createtime first, and taking row 0. If no
                            // row comes back, nothing opens and no message is shown.
                            DynamicObjectCollection pushBillEntity = QueryServiceHelper.query(pushBillEntityName, "id", new QFilter[]{new QFilter("supplier", "=", primaryKeyValue)}, "createtime desc");
                            if (pushBillEntity != null && pushBillEntity.size() > 0) {
                                long pkId = pushBillEntity.get(0).getLong("id");
                                OpenFormUtil.openBillPage(this.getView(), pushBillEntityName, pkId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                            }
                        }else {
                            this.getView().showTipNotification(pushResult.get("msg").toString());
                        }
                    }else {
                        if (result.get("msg") != null){
                            this.getView().showTipNotification(result.get("msg").toString());
                        }
                    }
                }
            }
        }


    }

	/**
	 * Checks the tblchange operation before it runs. Cancelling here stops the operation, so
	 * afterDoOperation opens the change page only for suppliers that pass every check.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (operateKey.equals("tblchange")) {
			// A returned id of 0 means there is no usable selection, and the operation is
			// cancelled without a message.
			long billId = SrmCommonUtil.getBillSelectedId(getView(), (BillList) this.getView().getControl("billlistap"));
			if (billId == 0) {
				args.setCancel(true);
				return;
			}
			// Loads only auditstatus, name, id and the create org id for the selected supplier. A
			// null record also cancels without a message.
			DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus,name,id,createorg.id", "id", billId, null, null, null, null, null, null, null, "queryOne", null);
			if (null == obj) {
				args.setCancel(true);
				return;
			}
			Object changebyorg=ParamUtil.getParamObj("XV1IC150UR4","changebyorg");
			String verifyOrg=getPageCache().get("verifyOrg");
			Object createorg=obj.get("createorg.id");
			// This org gate applies only when the changebyorg parameter equals B and verifyOrg is
			// cached. Otherwise suppliers from any create org may be changed.
			if(Objects.nonNull(changebyorg)&&"B".equals(changebyorg)&&StringUtils.isNotEmpty(verifyOrg)){
				// The check asks whether the cached text contains the create org id as text. For
				// example, cached text 1001,1002 with create org 1002 passes.
				if(Objects.nonNull(createorg)&&!verifyOrg.contains(createorg.toString())){
					this.getView().showTipNotification(ResManager.loadKDString("当前业务组织不是该供应商的创建组织，无法发起变更。","SrmSupplierList_15","scm-srm-formplugin"));
					args.setCancel(true);
					return;
				}
			}
            // Suppliers whose auditstatus equals the UNAUDIT enum value cannot start a change.
            if (obj.getString("auditstatus").equals(SrmSupplierStatusEnum.UNAUDIT.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("注册驳回状态的供应商不能进行资料变更。", "SrmSupplierList_16", "scm-srm-formplugin"));
                args.setCancel(true);
                return;
            }
			// The id is cached only after all built-in checks pass. afterDoOperation reads it back
			// under the same key to open the change page.
			getPageCache().put("billid", String.valueOf(billId));
            Map<String, Object> result = null;
            Long supId = obj.getLong("id");
            // Extension plugins registered under this extension point can veto the change.
            // SupChgFilterDefService is the default instance given to the proxy.
            PluginProxy<ISupChgFilterService> pluginProxy = PluginProxy.create(new SupChgFilterDefService(), ISupChgFilterService.class, "SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT", null);
            List<ISupChgFilterService> plugins = pluginProxy.getPlugins();
            if (null != plugins && !plugins.isEmpty()) {
                // Plugins run in order, and the loop stops at the first result whose success is
                // false. A null result lets the loop continue. With no plugins, result stays null
                // and the change goes ahead.
                for (ISupChgFilterService srmSupChgFilterService : plugins) {
                    result = srmSupChgFilterService.supplierChgFilter(supId);
                    if (null != result && !(boolean) result.get("success")) {
                        break;
                    }
                }
            }
            // Only the last result kept by the loop is checked. Its text is read under the message
            // key, not the msg key used by the lifecycle utility maps.
            if (null != result && !(boolean) result.get("success")) {
                this.getView().showTipNotification(result.get("message").toString());
                args.setCancel(true);
                return;
            }

		}
	}



    /**
     * Adds nothing to the base handling. The toolbar logic in this class sits in beforeItemClick
     * and afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    /**
     * Dispatches on the operation key after the operation has run. Keys other than the four cases
     * do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "tblchange":
                // Opens the change page only when an operation result exists and reports success.
                if (afterDoOperationEventArgs.getOperationResult() != null
                        && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // Reuses the supplier id cached by beforeDoOperation. The change page opens
                    // with the same id as the supplier.
                    long billId = Long.parseLong(getPageCache().get("billid"));
                    OpenFormUtil.openBasePage(getView(), "srm_supplierchg", billId, BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                }
                break;
            // Opens the bd_supplier picker. The actual sync happens later, in closedCallBack, when
            // the picker closes with action id syncback.
            case  "syncbdsupplier":
                ListShowParameter lsp = bulidParameter();
                this.getView().showForm(lsp);
                break;
            // Bulk sync of every eligible standard supplier, with no picker, in four steps. Read
            // all SRM suppliers, read audited enabled standard suppliers with a credit code, keep
            // those not yet represented, and push them into srm_supplier.
            case "syncsupplier":
                //标准供应商map<标准供应商ID, 社会信用代码-|-创建组织>
                Map<Long, String> supplierOfSociety = new HashMap<>();
                //SRM供应商map<对应的标准供应商ID, 社会信用代码-|-创建组织>
                Map<Long, String> srmSupplierOfSociety = new HashMap<>();
                //待同步的标准供应商编码
                List<String> supplierNoList = new ArrayList<>();
                //标准供应商map<标准供应商ID, 标准供应商编码>
                Map<Long, String> supplierNoMap = new HashMap<>();
                try {
                    // These filters serve step 2: enabled, status C and a non-empty credit code.
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter societycreditcodeFilter = new QFilter("societycreditcode", "!=", "");
                    QFilter statusFilter = new QFilter("status", "=", "C");
                    // 1.获取所有srm供应商的社会信用代码 - 创建组织
                    DataSet dataSet = QueryServiceHelper.queryDataSet(
                            RequestContext.get().getTraceId(), "srm_supplier",
                            "id,societycreditcode,supplier,createorg", new QFilter[]{}, "id");
                    // Holds any failure from the iteration, so that a failure in close is added to
                    // it as suppressed instead of replacing it. This is the same shape as
                    // try-with-resources.
                    Throwable e = null;
                    try{
                        // Keys are the linked standard supplier ids. Values are credit code and
                        // create org joined by -|-, e.g. code 91A with org 100 gives 91A-|-100.
                        // SRM rows linked to the same standard supplier overwrite one another.
                        dataSet.forEach(row -> srmSupplierOfSociety
                                .put(row.getLong("supplier"), row.getString("societycreditcode") + "-|-" + row.getString("createorg")));
                    } catch (Throwable t) {
                        e = t;
                        throw t;
                    } finally {
                        if (dataSet != null) {
                            if (e != null) {
                                try {
                                    dataSet.close();
                                } catch (Throwable ex) {
                                    e.addSuppressed(ex);
                                }
                            } else {
                                dataSet.close();
                            }
                        }
                    }
                    log.info(srmSupplierOfSociety.toString());

                    // 2.获取所有标准供应商的社会信用代码 - 创建组织
                    DataSet dataSet1 = QueryServiceHelper.queryDataSet(
                            RequestContext.get().getTraceId(), "bd_supplier",
                            "id,societycreditcode,number,createorg", new QFilter[]{enableFilter.and(statusFilter),societycreditcodeFilter}, "id");
                    Throwable e1 = null;
                    try {
                        // Fills two maps keyed by standard supplier id: the credit-code/org key
                        // used for matching, and the number used in error messages.
                        dataSet1.forEach(row -> {
                            supplierOfSociety.put(row.getLong("id"), row.getString("societycreditcode") + "-|-" + row.getString("createorg"));
                            supplierNoMap.put(row.getLong("id"),row.getString("number"));
                        });
                    } catch (Throwable t) {
                        e1 = t;
                        throw t;
                    } finally {
                        if (dataSet1 != null) {
                            if (e1 != null) {
                                try {
                                    dataSet1.close();
                                } catch (Throwable ex) {
                                    e1.addSuppressed(ex);
                                }
                            } else {
                                dataSet1.close();
                            }
                        }
                    }
                    log.info(supplierOfSociety.toString());

                    // 3.获取新增供应商的ID放入即将同步数据集合中
                    List<Long> supplierPkIds = new ArrayList<>();
                    // A standard supplier is picked only if no SRM supplier links to its id and no
                    // SRM supplier has the same credit-code/org key.
                    for (Map.Entry<Long, String> entry : supplierOfSociety
                            .entrySet()) {
                        Long key = entry.getKey();
                        String value = entry.getValue();
                        if (!srmSupplierOfSociety.containsKey(key)
                                && (value != null && !value.isEmpty())
                                && !srmSupplierOfSociety.containsValue(value)) {
                            // Example: standard suppliers 1 and 2 both have key 91A-|-100 and
                            // there is no SRM match. Whichever one the HashMap loop reaches first
                            // is picked. Its value is then added to the SRM map, which makes
                            // containsValue true for the other.
                            supplierPkIds.add(key);
                            supplierNoList.add(supplierNoMap.get(key));
                            // 记入已有集合，避免同一社会信用代码重复同步
                            srmSupplierOfSociety.put(key, value);
                        }
                    }
                    log.info(supplierPkIds.toString());

                    // 4.推单到srm
                    if (supplierPkIds.isEmpty()) {
                        // With nothing to push, the user gets a tip and the switch case ends here.
                        this.getView().showTipNotification(
                                ResManager.loadKDString("暂无可同步供应商主数据。", "SrmSupplierList_3", "scm-srm-formplugin"));
                        break;
                    } else {
                        // 源单实体
                        String srcEntityKey = "bd_supplier";
                        // 目标单实体
                        String targetEntityKey = "srm_supplier";

                        // 需要进行单据转化的参数
                        PushArgs pushArgs = new PushArgs();
                        // The source and target entities select the conversion rule. No conversion
                        // report is built on this path.
                        pushArgs.setSourceEntityNumber(srcEntityKey);
                        pushArgs.setTargetEntityNumber(targetEntityKey);
                        // 是否生成转换报告
                        pushArgs.setBuildConvReport(false);

                        List<ListSelectedRow> selectedRowList = new ArrayList<>();

                        // Each id becomes a selected-row entry with only its primary key set. The
                        // push reads these entries as its source rows.
                        supplierPkIds.forEach(row -> {
                            ListSelectedRow listSelectedRow = new ListSelectedRow();
                            listSelectedRow.setPrimaryKeyValue(row);
                            selectedRowList.add(listSelectedRow);
                        });

                        pushArgs.setSelectedRows(selectedRowList);
                        // 下推并保存到srm
                        ConvertOperationResult result = ConvertServiceHelper
                                .pushAndSave(pushArgs);
                        // On success, saveResult sets the type, audit date and auditor on the new
                        // SRM records before the count is shown.
                        if (result.isSuccess()) {
                            // 获取目标单据id
                            Set<Object> targetBillIds = result.getTargetBillIds();
                            saveResult(targetBillIds);

                            this.getView()
                                    .showSuccessNotification(ResManager.loadResFormat(ResManager.loadKDString("已完成 %1 条供应商主数据同步。", "SrmSupplierList_2", "scm-srm-formplugin"), "SrmSupplierList_2", "scm-srm-formplugin", targetBillIds.size()));
                            log.info("正式供应商转注册供应成功，恭喜您。" + targetBillIds.size());
                        } else {
                            // On failure, the per-bill fail messages are joined with no separators
                            // and only logged. The view is still refreshed below.
                            StringBuilder message = new StringBuilder();
                            List<SourceBillReport> billReports = result
                                    .getBillReports();
                            billReports.forEach(
                                    row -> message.append(row.getFailMessage()));
                            log.info("正式供应商转注册供应商失败，错误信息是：" + message);
                        }
                        // Reloads the list so that new SRM suppliers appear. This runs after both
                        // the success and the failure branch.
                        this.getView().updateView();
                        break;
                    }
                } catch (ConversionException e) {
                    // supplierNoList holds the numbers of all candidates chosen in step 3, not
                    // only the one that failed. It is empty if the error came before step 3.
                    this.getView().showMessage(ResManager
                                    .loadKDString("请检查基础供应商的注册资本信息填写是否符合规范。",
                                            "SrmSupplierList_4", "scm-srm-formplugin"),
                            ResManager.loadResFormat(ResManager.loadKDString("供应商编码：%1",
                                    "SrmSupplierList_5", "scm-srm-formplugin"), "SrmSupplierList_5", "scm-srm-formplugin",
                                    supplierNoList),
                            MessageTypes.Default);

                    log.error("同步供应商出错：" + e.getMessage());
                    break;


                } catch (NumberFormatException e) {
                    this.getView().showMessage(ResManager
                                    .loadKDString("请检查基础供应商的注册资本信息填写是否符合规范。",
                                            "SrmSupplierList_4", "scm-srm-formplugin"),
                            ResManager.loadResFormat(ResManager.loadKDString("供应商编码：%1",
                                    "SrmSupplierList_5", "scm-srm-formplugin"), "SrmSupplierList_5", "scm-srm-formplugin",
                                    supplierNoList),
                            MessageTypes.Default);

                    // For a number parse failure, the full stack trace is logged, while the
                    // conversion case above logs only the message.
                    log.error("同步供应商出错：" + ExceptionUtil.getStackTrace(e));
                    break;
                } catch (Exception e) {
                    // Any other failure, including conversion rule errors, is shown together with
                    // the candidate numbers, and its stack trace is logged.
                    this.getView().showMessage(ResManager
                                    .loadKDString("同步错误，请检查单据转换规则或联系管理员。",
                                            "SrmSupplierList_8", "scm-srm-formplugin"),
                            ResManager.loadResFormat(
                                    ResManager.loadKDString("同步供应商出错：%1",
                                            "SrmSupplierList_9", "scm-srm-formplugin"),
                                    "SrmSupplierList_9", "scm-srm-formplugin",
                                    supplierNoList),
                            MessageTypes.Default);

                    log.error("" + ExceptionUtil.getStackTrace(e));
                    break;
                }
            //查看画像信息
            case  "viewportrait":
                // Shows portrait info for the selected supplier by loading its full record. No
                // selection (id 0) does nothing.
                long billId = SrmCommonUtil.getBillSelectedId(getView(), (BillList) this.getView().getControl("billlistap"));
                if (billId != 0) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(billId,"srm_supplier");
                    ISrmPortraitStatistic.viewSrmPortraitInfo(obj,this.getView());
                }
                break;
        }
    }

    /**
     * Finishes records created by a push. It loads them by the target ids, copies a mapped type
     * from the standard supplier with the same name, and sets audit date and auditor to the
     * current time and user.
     */
    private void saveResult(Set<Object> targetBillIds) {
        DynamicObject[] targetData = BusinessDataServiceHelper.load("srm_supplier",
                "id,type,name,auditdate,auditor,org,createorg,useorg",
                new QFilter[]{new QFilter("id", "in", targetBillIds)});

        // The timestamp and user id are taken once before the loop, so every record in one batch
        // gets the same audit date and auditor.
        Date now = TimeServiceHelper.now();
        String userId = RequestContext.get().getUserId();

        //循环处理 Save
        for (DynamicObject supplier : targetData) {
            String supName = supplier.getString("name");
            // The type lookup goes by name, not by id. The match therefore depends on the SRM
            // record still carrying the standard supplier's name.
            String type = getBdSupplierType(supName);
            // Standard types map to SRM types as 3 to 5, 2 to 8, 4 to 7, 5 to 6 and 1 to 1. An
            // empty type from a missing match, or any other value, leaves the type as it is.
            if (null != type){
                if (type.equals("3")) {
                    supplier.set("type", "5");
                } else if (type.equals("2")) {
                    supplier.set("type", "8");
                }else if (type.equals("4")) {
                    supplier.set("type", "7");
                }else if (type.equals("5")) {
                    supplier.set("type", "6");
                }else if (type.equals("1")) {
                    supplier.set("type", "1");
                }
            }else{
                supplier.set("type", type);
            }
            supplier.set("auditdate", now);
            supplier.set("auditor_id", Long.valueOf(userId));
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", String.valueOf(true));

            SaveServiceHelper.save(targetData);

        }
    }

    /**
     * Returns the type of one bd_supplier whose name equals supName. It returns an empty string
     * when none matches, never null.
     */
    private String getBdSupplierType(String supName) {
        DynamicObject bdSupplier = QueryServiceHelper.queryOne("bd_supplier", "type",
                new QFilter[]{new QFilter("name", "=", supName)});
        return bdSupplier == null ? "" : bdSupplier.getString("type");
    }

    /**
     * Runs when the picker from bulidParameter closes with action id syncback. It splits the
     * picked standard suppliers into new ones and ones already in SRM, and asks the user to
     * confirm before anything is pushed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("syncback".equals(actionId)) {
            ListSelectedRowCollection returnData =(ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Closing the picker without a selection returns no data, and the method ends here.
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // Only the primary keys of the picked rows are used. All other supplier fields are
            // queried again below.
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            if (primaryKeyValues.length == 0){
                log.info("sync call back selectValues is null");
                return;
            }
            HashMap<Long, String> bdsupplierOfSociety = new HashMap<>(12);
            HashMap<Long, String> srmSupplierOfSociety = new HashMap<>(12);
            HashMap<Long,String> bdsupplierOfNumber = new HashMap<>(12);
            HashMap<Long,String> bdsupplierOfName = new HashMap<>(12);
            List<Long> selectBdIds = new ArrayList<>(32);
            // 获取所有选中标准供应商的社会信用代码 - 创建组织
            DataSet bdSuppliers = QueryServiceHelper.queryDataSet(
                    RequestContext.get().getTraceId(), "bd_supplier",
                    "id,name,societycreditcode,number,createorg",
                    new QFilter[]{new QFilter("id", "in", primaryKeyValues)}, null);
            try {
                bdSuppliers.forEach(row -> {
                        // Builds the same credit-code-and-org key as the bulk sync, plus number
                        // and name maps that are used to list suppliers already synced.
                        bdsupplierOfSociety.put(row.getLong("id"), row.getString("societycreditcode") + "-|-" + row.getLong("createorg"));
                        bdsupplierOfNumber.put(row.getLong("id"),row.getString("number"));
                        bdsupplierOfName.put(row.getLong("id"),row.getString("name"));
                });
            } finally {
                // The finally block closes the data set even if filling the maps throws.
                bdSuppliers.close();
            }

            // 获取所有srm供应商的社会信用代码 - 创建组织
            DataSet srmSuppliers = QueryServiceHelper.queryDataSet(
                    RequestContext.get().getTraceId(), "srm_supplier",
                    "id,societycreditcode,supplier,createorg", new QFilter[]{}, "id");
            try {
                srmSuppliers.forEach(row -> srmSupplierOfSociety
                        .put(row.getLong("supplier"), row.getString("societycreditcode") + "-|-" + row.getString("createorg")));
            } finally {
                srmSuppliers.close();
            }
            Set<Map.Entry<Long, String>> bdsupplierOfSocietyentries = bdsupplierOfSociety.entrySet();
            StringBuilder confirmMessage = new StringBuilder(32);
            for (Map.Entry<Long, String> bdsupplierOfSocietyentry : bdsupplierOfSocietyentries) {
                Long id = bdsupplierOfSocietyentry.getKey();
                String societyen = bdsupplierOfSocietyentry.getValue();
                // A picked supplier counts as new only if no SRM supplier links its id and none
                // shares its key. Otherwise it is listed as name(number) on a line of its own,
                // e.g. Alpha(S001).
                if (!srmSupplierOfSociety.containsKey(id) && !srmSupplierOfSociety.containsValue(societyen)) {
                    selectBdIds.add(id);
                } else {
                    String number = bdsupplierOfNumber.get(id);
                    String name = bdsupplierOfName.get(id);
                    confirmMessage.append(name).append("(").append(number).append(")").append(System.lineSeparator());
                }
            }
            // If every picked supplier already exists, an OK-only box ends the flow and nothing is
            // pushed.
            if (selectBdIds.size()==0){
                this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("所选的供应商都已存在于供应商库中，无需同步。", "SrmSupplierList_11", "scm-srm-formplugin"), "SrmSupplierList_11", "scm-srm-formplugin", new Object[0]), MessageBoxOptions.OK);
                return ;
            }
            // The new ids travel to confirmCallBack as the custom value, serialized by
            // List.toString, e.g. [101, 102].
            ConfirmCallBackListener confirm = new ConfirmCallBackListener(CONFIRMCALLBACKID, this);
            // A non-empty list of existing suppliers turns the prompt into a question about
            // continuing with the rest, showing that list. Otherwise a plain start confirmation is
            // shown.
            if (confirmMessage.length()>0){
                this.getView().showConfirm( ResManager.loadResFormat(
                                        ResManager.loadKDString("以下所选的主数据供应商已存在于供应商库中。是否继续同步其他供应商？", "SrmSupplierList_10", "scm-srm-formplugin"),
                                            "SrmSupplierList_10", "scm-srm-formplugin", new Object[0]),
                                        confirmMessage.toString(),MessageBoxOptions.YesNo, ConfirmTypes.Default, confirm, null, selectBdIds.toString());
            }else {
                this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("确认开始同步主数据供应商？", "SrmSupplierList_12", "scm-srm-formplugin"), "SrmSupplierList_12", "scm-srm-formplugin", new Object[0]),
                            null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirm, null, selectBdIds.toString());
            }
        }
    }

    /**
     * Reacts only to the sync confirm box, and only to a Yes answer.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(CONFIRMCALLBACKID.equals(callBackId)){
            String resultValue = messageBoxClosedEvent.getResultValue();
            if (!"Yes".equals(resultValue)) {
                return ;
            }
            // The custom value is the id list text written by closedCallBack.
            String selectIds = messageBoxClosedEvent.getCustomVaule();
            List<Long> supplierPkIds = new ArrayList<>(12);
            log.info("confirmCallBack selectIds is "+selectIds);
            if (StringUtils.isNotEmpty(selectIds)){
                // Parses the List.toString form back into ids. [101, 102] loses its brackets,
                // splits on commas into 101 and a space-led 102, and each part is trimmed before
                // Long.parseLong.
                String replaceIds = selectIds.replace("[","").replace("]","");
                String[] splitIds = replaceIds.split(",");
                if (splitIds.length>0){
                    for (String splitId : splitIds) {
                        String trimsplitId = splitId.trim();
                        supplierPkIds.add(Long.parseLong(trimsplitId));
                    }
                }
                if (supplierPkIds.size()>0){
                    pushbdSupplier(supplierPkIds);
                }
                // The list refreshes after the push whatever its outcome.
                this.getView().invokeOperation("refresh");
            }
        }
    }


    /**
     * Pushes the chosen standard suppliers into srm_supplier through the conversion service. It
     * finishes new records in saveResult and reports the outcome in a dialog.
     */
    private void pushbdSupplier(List<Long> supplierPkIds) {
        // 推单到srm
        log.info("start pushbdSupplier supplierPkIds is:"+supplierPkIds.toString());
        // 源单实体
        String srcEntityKey = "bd_supplier";
        // 目标单实体
        String targetEntityKey = "srm_supplier";

        // 需要进行单据转化的参数
        PushArgs pushArgs = new PushArgs();
        // Unlike the bulk sync, this push builds a conversion report, whose per-bill fail messages
        // feed the failure dialog.
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(targetEntityKey);
        // 是否生成转换报告
        pushArgs.setBuildConvReport(true);

        List<ListSelectedRow> selectedRowList = new ArrayList<>();

        supplierPkIds.forEach(row -> {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(row);
            selectedRowList.add(listSelectedRow);
        });

        pushArgs.setSelectedRows(selectedRowList);
        // 下推并保存到srm
        ConvertOperationResult result = ConvertServiceHelper
                .pushAndSave(pushArgs);
        // Success reports the total against the number created. For example, 3 selected and 2
        // created fills the two placeholders with 3 and 2.
        if (result.isSuccess()) {
            // 获取目标单据id
            Set<Object> targetBillIds = result.getTargetBillIds();
            saveResult(targetBillIds);
            this.getView().showConfirm(
                    ResManager.loadResFormat(
                            ResManager.loadKDString("共%1条数据，同步成功%2条。", "SrmSupplierList_18", "scm-srm-formplugin"),
                            "SrmSupplierList_13", "scm-srm-formplugin", supplierPkIds.size(),
                            targetBillIds.size()),
                    MessageBoxOptions.OK);
        } else {
            // Fail messages are joined with no separator, passed as the single format argument,
            // and then logged.
            StringBuilder message = new StringBuilder();
            List<SourceBillReport> billReports = result
                    .getBillReports();
            billReports.forEach(
                    row -> message.append(row.getFailMessage()));
            this.getView().showConfirm(
                    ResManager.loadResFormat(ResManager.loadKDString("正式供应商转注册供应商失败，错误信息是：%1", "SrmSupplierList_14", "scm-srm-formplugin"),
                            "SrmSupplierList_14", "scm-srm-formplugin", message),
                    MessageBoxOptions.OK);
            log.info("正式供应商转注册供应商失败，错误信息是：" + message);
        }
    }

    /**
     * Builds the bd_supplier picker for syncbdsupplier. Its conditions mirror those of the bulk
     * sync: enabled, status C, and a credit code.
     */
    private ListShowParameter bulidParameter() {

        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_supplier", true, 0, true);
        ListFilterParameter filterParameter = new ListFilterParameter();
        QFilter qFilter = new QFilter("enable", "=", "1");
        //只取已审核供应商
        qFilter.and(new QFilter("status", "=", "C")).and(new QFilter("societycreditcode", "!=", ""))
                .and(new QFilter("societycreditcode", "not like", " % "));
        filterParameter.setFilter(qFilter);
        lsp.setListFilterParameter(filterParameter);
        // Passes the standard group id to the list as a custom parameter under groupStandard.
        lsp.setCustomParam("groupStandard", BillAssistConstant.GROUP_STANDARD_ID);
        // The close callback names this plugin and action id syncback, which is how closedCallBack
        // recognizes the picker closing.
        lsp.setCloseCallBack(new CloseCallBack(this.getPluginName(), "syncback"));
        //当前用户没有全部组织权限时，按当前组织显示
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), (String)null, "bd_supplier", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()){
            lsp.setUseOrgId(RequestContext.get().getOrgId());
        }
        return lsp;
    }


}
