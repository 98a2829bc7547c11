/*
 * Controls the supplier evaluation task form. Termination is refused for new bills and for tasks
 * in a finished status. After a successful terminate operation the bill is locked and the
 * "srm_scoreend" form opens modally; its close callback refreshes the view, reactivates the status
 * tab and releases the lock. When data is bound, imported -1 values are blanked and the re-score
 * button is shown or hidden. The subentry columns are set visible by indicator property and
 * scoring progress, again on every row click of the "entry" grid.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.OpenFormUtil;

/**   
 * 供应商评估表单插件
 *
 */
public class SrmScoreEdit extends AbstractBillPlugIn implements RowClickEventListener {
	
	
	/**
	 * 关闭窗口前执行操作
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The close skips the unsaved-change check, so the form closes without asking to save.
		e.setCheckDataChange(false);
	}
	
	 /**
     * 单据菜单点击事件
     * @param evt
     */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		// An unsaved bill has a primary key of 0, which is why termination is cancelled silently
		// for it.
		long billId = (long) this.getModel().getDataEntity().getPkValue();
		String bizStatus = this.getModel().getDataEntity().getString("bizstatus");
		switch (key) {
        //终止
		case "bar_terminate": 
			if (billId == 0L) {
				evt.setCancel(true);
				return;
			}
			// Approved, unapproved and ended tasks all get the same tip and a cancelled click.
			if (bizStatus.equals(SrmScoreStatusEnum.APPROVED.getValue()) 
					|| bizStatus.equals(SrmScoreStatusEnum.UNAPPROVED.getValue())
					|| bizStatus.equals(SrmScoreStatusEnum.ENDED.getValue())) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("已核准或已终止的评估任务不允许终止。", "SrmScoreEdit_0", "scm-srm-formplugin", new Object[]{}));
				return; 
				}
			break;
		default:
			break;
		}
	}

	/**
     * 注册监听器
     */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryentity = this.getView().getControl("entry");
		entryentity.addRowClickListener(this);  //行点击事件监听
	}
	
	 /**
     * 行点击事件，调用方法，设置指标明细值域可见性
     * @param evt 行点击事件对象
     */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		setSubEntryFieldsVisible();
	}

	/**
	 * 终止操作成功后，加锁并打开终止窗口
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		long billId = (long) this.getModel().getDataEntity().getPkValue();
		if(Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			switch (operateKey){
			//点击终止时，加锁并打开终止功能的操作界面
			case "terminate":
				StringBuilder errMsg = new StringBuilder(16);
				// The "terminate" lock on this srm_score bill stays held until closedCallBack with
				// "callbackid" releases it. If the lock cannot be taken, the reason in errMsg is
				// shown and the end form is not opened.
				if (!MutexHelper.require("srm_score", billId, "terminate", true, errMsg)) {
					this.getView().showTipNotification(errMsg.toString());
					break;
				}
				OpenFormUtil.openBillPage(this.getView(), "srm_scoreend", billId, 
						BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "callbackid"));
				break;
				default:
					break;
			}
		}
	}
	
	/**
	 * 终止确定后回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		long billId = (long) this.getModel().getDataEntity().getPkValue();
		if(closedCallBackEvent.getActionId().equals("callbackid")) {
			//刷新视图
			getView().invokeOperation("refresh");  //调用刷新操作
			BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
			//释放锁
    		MutexHelper.release("srm_score", "terminate", String.valueOf(billId));
		}
	}

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //激活对应当前状态单据体单据状态
        BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabValue() + "tab");
    }
	
	/**
	 * 获取单据状态
	 */
    protected String getStatusTabValue() {
    	DynamicObject obj = this.getModel().getDataEntity();
    	String bizStatus = obj.getString("bizstatus");
        return bizStatus == null ? "" : bizStatus.toLowerCase();
    }
    
    /**
     * 绑定前事件
     * 1.将导入自动评估折标值进来的 自动评估数据折标值为-1时从新设置为空
     * 2.判断是否有自动评估数据，如有则显示重新评分按钮
     */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry");
		for (DynamicObject dynamicObject : entry) {
			DynamicObjectCollection subentrys = dynamicObject.getDynamicObjectCollection("subentry");
			for (DynamicObject subentry : subentrys) {
			   BigDecimal value = subentry.getBigDecimal("value");
			   // compareTo ignores scale, so both -1 and -1.00 are blanked.
			   if(Objects.nonNull(value) && value.compareTo(new BigDecimal(-1)) == 0) {
				   subentry.set("value", null);
			   }
			}
		}
		//判断是否有自动评估数据，如有则显示重新评分按钮
		List<DynamicObject> autoIndex = entry.stream().filter(x -> "9".equals(x.getString("index.scoretype"))).collect(Collectors.toList());
		String bizstatus = this.getModel().getDataEntity().getString("bizstatus");
		if(!CollectionUtils.isEmpty(autoIndex)
				&& ("B".equals(bizstatus) 
				|| "C".equals(bizstatus))) {
			getView().setVisible(true, new String[] {"reautoscore"});
		} else {
			getView().setVisible(false, new String[] {"reautoscore"});
		}
		setSubEntryFieldsVisible();  //设置指标明细值域可见性
	}	
	
	
    /**
     * 根据条件设置指标明细可见性
     */
	private void setSubEntryFieldsVisible() {
		// This works on the subentry rows under the entry row that currently has focus. The
		// columns stay hidden unless every subentry row is marked scored, and an empty subentry
		// counts as all scored. Example: a quantitative indicator with one unscored row hides
		// value, score, scorerscore and accordance.
		DynamicObjectCollection subentry = this.getModel().getEntryEntity("subentry");
		if (subentry == null) {
			 return;
		}
		DynamicObject parent =  (DynamicObject) subentry.getParent();  //指标明细父亲是指标分录  获取父级数据，
		if (parent == null) {
			 return;
		}
		String indexProperty = parent.getString("index.property");  //获取评估指标中的指标属性，2：定量  3：定性
		boolean allScored = true;
		for (DynamicObject subEntryRow : subentry) {
			Boolean scorerscored = subEntryRow.getBoolean("scorerscored");  //指标明细行  评分人是否评分
			if (Boolean.FALSE.equals(scorerscored)) {  //未评分时进入
				//如果有一个指标明细未被评分，则全部为不可见
				allScored = false;
				break;
			}
		}
		//指标属性为定性，值（定量时的建议值）值域不可见，符合率（定性时建议值）列按评分情况可见，反之亦然
		if ("3".equals(indexProperty)) {  //定性时 2：定量  3：定性
			this.getView().setVisible(false, new String[]{"value"});
			this.getView().setVisible(allScored, new String[]{"accordance", "score", "scorerscore"});
		}else{  //定量时
			this.getView().setVisible(false, new String[]{ "accordance"});
			this.getView().setVisible(allScored, new String[]{"value", "score", "scorerscore"});
		}
		this.getView().updateView("subentry");
	}
	
}
