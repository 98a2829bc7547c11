/*
 * Contract between a form plugin and EntryGridCustomControl. When its grid control is requested,
 * the plugin swaps in the custom grid, and that grid then calls back into the plugin to save and
 * to load each page. Implementers supply createEntryEntity to fill rows, while save defaults to
 * doing nothing.
 */
package kd.scm.srm.formplugin.edit.portrait;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;

public interface IEntryGridControl
{
    default void onFetchPageData(int startRowIndex, int pageRows, boolean isFirstPage)
    {
        createEntryEntity(startRowIndex, pageRows, isFirstPage);
    }

    void createEntryEntity(int startRowIndex, int pageRows, boolean isFirstPage);

    /**
     * Acts only for the given entry key and a non-null view. The new grid takes over the child
     * items of the grid the framework would have used, read from the event or, when that is null,
     * found by key in the form tree.
     */
    default void onCustomGetControl(OnGetControlArgs e, String entryEntity, IFormView view)
    {
        if (StringUtils.equals(e.getKey(), entryEntity) && view != null)
        {
            EntryGridCustomControl entryGrid = new EntryGridCustomControl(this);
            entryGrid.setView(view);
            entryGrid.setKey(entryEntity);
            entryGrid.setEntryKey(entryEntity);
            entryGrid.setSplitPage(true);
            Control oldGrid = e.getControl();
            if (oldGrid == null)
            {
                FormRoot root = (FormRoot) view.getRootControl();
                oldGrid = findControl(entryEntity, root);
            }
            if (oldGrid instanceof EntryGrid)
            {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    default void save()
    {
    }

    default Control findControl(String key, FormRoot root)
    {
        if (root == null)
        {
            return null;
        }
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search that checks each control's key before its children, so the first match in
     * tree order wins and null means no match.
     */
    default Control findControl(String key, List<Control> items)
    {
        for (Control ctl : items)
        {
            if (StringUtils.equals(key, ctl.getKey()))
            {
                return ctl;
            }
            if (ctl instanceof Container)
            {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null)
                {
                    return subCtl;
                }
            }
        }
        return null;
    }


}
