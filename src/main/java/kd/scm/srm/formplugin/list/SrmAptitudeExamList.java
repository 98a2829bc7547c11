/*
 * Adapts a bill list: under the new access flow it hides the has-flag columns and marks
 * entertype.name as a hyperlink, then routes hyperlink clicks to other forms. registerListener
 * attaches this plugin to the billlistap list, so its clicks reach billListHyperLinkClick. That
 * method looks up the clicked field name in the two static maps: billMap opens bills related to
 * the clicked row itself, aptitudenoBillMap first reads the row's aptitudeno and opens bills
 * related to that. A click on entertype_name opens srm_nodeprogress in a modal window. openBill
 * opens a single related bill directly, and otherwise opens a filtered list.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillListUtil;

/**
 * 商务资质记录 - 商务资质单子单列表插件
 */
public class SrmAptitudeExamList extends AbstractListPlugin implements ListHyperLinkClickListener {
    /**
     * Maps a clicked field name to the form id of the related bills to open for the clicked row's
     * own id. The maps are filled once in the static block and are only read afterwards.
     */
    private static final Map<String, String> billMap = new HashMap<String, String>();
    private static final Map<String, String> aptitudenoBillMap = new HashMap<String, String>();
    static {
        billMap.put("hasscene", "srm_sceneexam");
        billMap.put("hassample", "srm_sampleexam");
        billMap.put("hasmaterial", "srm_materialexam");
        billMap.put("hasapprove", "srm_supapprove");

        // Click field names use underscores (aptitudeno_hasscene, entertype_name), while column
        // keys in getColumnList use dots; both forms have to stay in step with each other.
        aptitudenoBillMap.put("aptitudeno_hasscene", "srm_sceneexam");
        aptitudenoBillMap.put("aptitudeno_hassample", "srm_sampleexam");
        aptitudenoBillMap.put("aptitudeno_hasmaterial", "srm_materialexam");
        aptitudenoBillMap.put("aptitudeno_hasapprove", "srm_supapprove");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = (BillList) this.getView().getControl("billlistap");
        list.addListHyperLinkClickListener(this);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow){
        	List<IListColumn> columns = args.getListColumns();
        	List<String> deleteColumns = getColumnList();
        	List<IListColumn> listColumns = new ArrayList<>(columns.size());
        	for(IListColumn column:columns){
        		String fieldKey = column.getListFieldKey();
        		if(!deleteColumns.contains(fieldKey)){
        			listColumns.add(column);
        		}
        		// Runs for every column, but only entertype.name is marked, and it is not in the
        		// delete list, so it survives the filtering with its link set.
        		if("entertype.name".equals(fieldKey)){
        			column.setHyperlink(true);
        		}
        	}
        	columns.clear();
        	columns.addAll(listColumns);
        	
        }
    }
    
    private List<String> getColumnList(){
    	List<String> columnList = new ArrayList<>(4);
        columnList.add("aptitudeno.hasscene");
        columnList.add("aptitudeno.hassample");
        columnList.add("aptitudeno.hasmaterial");
        columnList.add("aptitudeno.hasapprove");
        columnList.add("hasscene");
        columnList.add("hassample");
        columnList.add("hasmaterial");
        columnList.add("hasapprove");
    	return columnList;
    }
    
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 业务单据关联单据超链接，点击单子，直接打开单子
        String fieldName = args.getFieldName();
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Primary key of the row under the click. The billMap branch uses it as-is, while the
        // aptitudeno branch uses it only to find the referenced aptitudeno.
        Object billId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 商务资质记录
        if (billMap.containsKey(fieldName)) {
            // Cancelling the click stops the list's default link action, so only the form opened
            // here appears.
            args.setCancel(true);
            openBill(String.valueOf(billId), billMap.get(args.getFieldName()));
        }
        // 商务资质引用
        else if (aptitudenoBillMap.containsKey(fieldName)) {
            args.setCancel(true);
            QFilter aptitudenoFilter = new QFilter("id", "=", billId);
            String name = ((IListView) getView()).getBillFormId();
            // Reads aptitudeno from the list's own bill form for the clicked row. That long value
            // then becomes the bill id passed to openBill.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(name, "id,aptitudeno",
                    new QFilter[] { aptitudenoFilter });
            long aptitudeno = dynamicObject.getLong("aptitudeno");
            openBill(String.valueOf(aptitudeno), aptitudenoBillMap.get(args.getFieldName()));
        }else if(SrmCommonUtil.enableNewAccessFlow() && fieldName.equals("entertype_name")){
        	args.setCancel(true);
            FormShowParameter fsp = new FormShowParameter();
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeRefresh");
            fsp.setCloseCallBack(closeCallBack);
            fsp.setCustomParam("billId", billId);
            // The parent view's custom params are added after billId, so a billId already among
            // the parent params would overwrite the clicked row's id.
            fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
            fsp.setShowClose(false);
            fsp.setFormId("srm_nodeprogress");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Asks SrmBillListUtil for bills of form pageKey related to billId. A null result opens
     * nothing, and exactly one row opens that bill read-only in a new main tab. Zero or several
     * rows open a list page filtered to those ids; for example, rows 101, 102 and 103 give the
     * filter id in [101, 102, 103].
     */
    private void openBill(String billId, String pageKey) {
        DynamicObjectCollection dyn = SrmBillListUtil.getAllRelatedBill(pageKey, billId, "id");
        if (dyn != null) {
            if (dyn.size() == 1) {
                Long id = dyn.get(0).getLong("id");
                OpenFormUtil.openBillPage(getView(), pageKey, id, BillOperationStatus.VIEW, ShowType.MainNewTabPage,
                        null, null);
            } else {
                List<Long> idList = new ArrayList<Long>(16);
                for (DynamicObject billData : dyn) {
                    // Here the id is read as a string and parsed, whereas the single-row path
                    // reads it with getLong.
                    idList.add(Long.parseLong(billData.getString("id")));
                }
                QFilter qf = new QFilter("id", "in", idList);
                OpenFormUtil.openListPage(getView(), pageKey, ShowType.MainNewTabPage, null, qf, null);
            }
        }
    }
}
