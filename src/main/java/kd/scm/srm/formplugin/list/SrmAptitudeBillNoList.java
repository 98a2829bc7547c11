/*
 * Hides eight columns (the four has-flags, with and without the aptitudeno prefix) from the list,
 * but only when SrmCommonUtil.enableNewAccessFlow() returns true; otherwise the columns are left
 * as they are.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 商务资质记录 - 商务资质单子单列表插件
 */
public class SrmAptitudeBillNoList extends AbstractListPlugin {
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow){
        	List<IListColumn> columns = args.getListColumns();
        	List<String> deleteColumns = getColumnList();
        	// Columns are kept by exact field key match against getColumnList, so any key not
        	// spelled exactly as listed stays, and the kept columns keep their original order.
        	List<IListColumn> listColumns = new ArrayList<>(columns.size());
        	for(IListColumn column:columns){
        		String fieldKey = column.getListFieldKey();
        		if(!deleteColumns.contains(fieldKey)){
        			listColumns.add(column);
        		}
        	}
        	// The filtered columns are written back into the same list object taken from args, so
        	// the removal shows up in the list that args holds.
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
}
