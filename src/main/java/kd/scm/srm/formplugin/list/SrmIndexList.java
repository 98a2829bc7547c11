/*
 * Guards the index entry tree list. The New button is cancelled unless the current tree node
 * matches an srm_indexclass record that has isleaf "1" and level 1. The class button opens the
 * index class list in a new tab. The deletedlock operation force-releases distributed locks whose
 * keys mention the auto-calculation or score-summary services. The tree toolbar's own new, edit
 * and delete buttons are hidden.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;

/**
 * 指标录入-列表界面
 */
public class SrmIndexList extends AbstractTreeListPlugin {

    
    public SrmIndexList(){
        
    }
    
    private String getInfo() {
        return  ResManager.loadKDString("请选择二级指标分类，再“新增”或“修改”指标。", "SrmIndexList_0", "scm-srm-formplugin", new Object[0]);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        String key = evt.getItemKey();//evt.getItemKey() 获取的是控件的key(控件的唯一标识)
        switch(key)
        {
        case "tblnew":
        	// verifycurrentNode returns true when creation must be blocked, so its result is
        	// passed straight to setCancel.
        	evt.setCancel(verifycurrentNode());
         break;
        case "tblclass":
            CloseCallBack c = new CloseCallBack(this,"tblclass");
            // A flag is stored in the page cache before the class list opens with a callback keyed
            // "tblclass".
            this.getPageCache().put("tblclass", Boolean.TRUE.toString());
            OpenFormUtil.openListPage(this.getView(), "srm_indexclass", ShowType.MainNewTabPage, null, null, c);
            break;
        default:
            break;
        }
       
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate oprate = (FormOperate)args.getSource();
        String operationKey = oprate.getOperateKey();
        // The key is matched ignoring case, and the locks are cleared before the operation itself
        // runs.
        if (StringUtils.equalsIgnoreCase("deletedlock", operationKey)) {
        	//强制释放自动计算和评分汇总相关的分布式锁
        	cleanDlock();
        }
    }

	private void cleanDlock() {
		// All lock keys are scanned, and the ones whose names contain either service marker are
		// collected for a single forced unlock. A key containing both markers is added twice.
		Map<String, DLockInfo> map = DLock.getAllLockInfo();
		List<String> list = new ArrayList<>(8);
		for (Map.Entry<String, DLockInfo> entrySet : map.entrySet()) {
			String key = entrySet.getKey();
			if (key.contains("srmautocalservice")) {	
				// 自动计算
				list.add(key);
			}
			if (key.contains("srmautoscore")) {
				// 评分汇总
				list.add(key);
			}
		}
		// forceUnlock is skipped when no matching key exists.
		if (CollectionUtils.isNotEmpty(list)) {
			DLock.forceUnlock(list.toArray(new String[0]));
		}
	}
    
    
    /**
     * Returns true to cancel New. The root, a null node, a missing or non-leaf class, or a level
     * other than 1 each show the hint and cancel.
     */
    private boolean verifycurrentNode()  {
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();//树型列表
        Object rootId = treeListView.getTreeModel().getRoot().getId();//根节点id
        String currentId = (String)treeListView.getTreeModel().getCurrentNodeId();//当前节点id
        boolean cannew=false;
        if(currentId!= null && !currentId.equals(rootId)) {
            Long lcurrentId = 0l;
            // A non-numeric node id leaves the value at 0L, so the query then looks up id 0.
            if(StringUtils.isNumeric(currentId)) {
                lcurrentId = Long.valueOf(currentId);
            }
            // The query requires isleaf "1" as well as the id, so a non-leaf class yields null and
            // New is blocked.
            DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_indexclass","id,level","id",lcurrentId,"isleaf","1",null,null,null,null,null,"queryOne",null);
            if(obj!= null) {
                // For example, a leaf class with level 1 allows New, while a leaf class with level
                // 2 shows the hint and cancels.
                if(obj.getInt("level")== 1) {
                    cannew = false;
                }else {
                    getView().showTipNotification(getInfo());
                     cannew = true;
                    }
            }else {
                getView().showTipNotification(getInfo());
                cannew = true;
            }
        }else {
            getView().showTipNotification(getInfo());
            cannew = true;
        }
        return cannew;      
    }
    
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hiding these tree buttons means index classes are not created, edited or deleted from
        // this tree; the class list opened by tblclass is used instead.
        getView().setVisible(Boolean.FALSE, new String[]{"btnnew","btnedit","btndel"});
        
    }
}
