/*
 * Entry grid that takes over page fetching. When the grid asks for a page, it saves pending
 * changes through the bound IEntryGridControl, empties the entry collection, and asks the control
 * to fill the requested rows. It then records the start row and page size on the data entity
 * state. A page-cache flag can force the fetch back to page one.
 */
package kd.scm.srm.formplugin.edit.portrait;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;

public class EntryGridCustomControl extends EntryGrid
{
    private IEntryGridControl control;

    /**
     * The control supplies both rows and saving; when it is null, every page fetch does nothing
     * but return true.
     */
    public EntryGridCustomControl(IEntryGridControl control)
    {
        this.control = control;
    }

    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows)
    {
        if (control != null)
        {
            // 缓存中有重置标记时回到第一页，并清除该标记
            String reset = getView().getPageCache().get("resetCurrentPageIndex");
            if (StringUtils.equals(Boolean.TRUE.toString(), reset))
            {
                pageIndex = 1;
                getView().getPageCache().remove("resetCurrentPageIndex");
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 先处理整页改变
            if (this.getModel().getDataChanged())
            {
                control.save();
            }
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getKey());
            entryEntities.clear();
            // Pages are 1-based: page 3 with 20 rows starts at row index 40.
            int startRowIndex = (pageIndex - 1) * pageRows;
            control.onFetchPageData(startRowIndex, pageRows, false);
            dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
            dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
        }
        return true;
    }
}
