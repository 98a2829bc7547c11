/*
 * Form plugin for supplier-management parameters that works in two ways. The three role pickers
 * are limited to roles whose roletype matches 3. When iscategory is true, the categorylevel
 * drop-down is filled with one item per distinct non-zero level of material groups under standard
 * JBFLBZ. It fills the drop-down both on a newly created record and whenever the user switches
 * iscategory on.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmParameter extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The same plugin instance listens to all three fields, and beforeF7Select tells them apart by
     * property name.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit suppotentialroles = (BasedataEdit)this.getControl("suppotentialroles");
        suppotentialroles.addBeforeF7SelectListener(this);
        BasedataEdit supradminroles = (BasedataEdit)this.getControl("supradminroles");
        supradminroles.addBeforeF7SelectListener(this);
        BasedataEdit supuserrole = (BasedataEdit)this.getControl("supuserrole");
        supuserrole.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject eventObject) {
        // Only new records are handled here; records that are loaded rather than created do not
        // pass through this method.
        Boolean iscategory = (Boolean)this.getModel().getDataEntity().getBoolean("iscategory");
        if (iscategory.booleanValue()) {
            this.setCategory();
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change row is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(name) {
            case "iscategory":
                // Switching iscategory off does nothing, so items filled earlier stay in the
                // drop-down.
                if ((Boolean)newValue) {
                    this.setCategory();
                }
                break;
            default:
                break;
        }
    }

    protected void setCategory() {
        List<String> levels = new ArrayList();
        DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bd_materialgroup", "level", new QFilter[]{(new QFilter("standard.number", "=", "JBFLBZ")).and(new QFilter("level", "!=", 0))}, "level");
        // Together with the finally block, this keeps the data set closed on every path; if the
        // loop threw, a failure from close is attached as suppressed and does not hide the
        // original error.
        Throwable e = null;

        try {
            // groupBy on level with no aggregates yields one row per distinct level, so groups at
            // levels 1, 1 and 2 produce just two items, 1 and 2.
            DataSet group = dataSet.groupBy(new String[]{"level"}).finish();
            while (group.hasNext()) {
                Row row = group.next();
                levels.add(row.getString("level"));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        ComboEdit comboEdit = (ComboEdit)this.getControl("categorylevel");
        // When no levels are found, the existing combo items are kept unchanged.
        if (comboEdit != null && !levels.isEmpty()) {
            List<ComboItem> items = new ArrayList(1024);

            for (String level : levels) {
                ComboItem comboItem = new ComboItem();
                comboItem.setId(level);
                comboItem.setValue(level);
                // The caption is the localized " %1级" template with the level substituted, so
                // level "2" becomes " 2级"; id and value both hold the raw level text.
                comboItem.setCaption(new LocaleString(ResManager.loadResFormat(ResManager.loadKDString(" %1级", "SrmParameter_1", "scm-srm-formplugin", new Object[0]), "SrmParameter_0", "scm-srm-formplugin", new Object[]{level})));
                items.add(comboItem);
            }

            comboEdit.setComboItems(items);
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        if ("suppotentialroles".equals(name) || "supradminroles".equals(name) || "supuserrole".equals(name)) {
            // The role filter is appended to the list's existing filters instead of replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("roletype", "match", "3"));
        }

    }
}
