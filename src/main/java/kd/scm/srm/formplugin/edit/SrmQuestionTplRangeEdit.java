/*
 * Stops a user from choosing an organization that another record of the same entity already uses,
 * and filters the supplier group lookup by the chosen organization. When org changes, other
 * records with that org are queried; if any exist, a notice is shown and the field is cleared.
 * When the supplier group lookup opens, the current organization's id, or null, is passed to
 * SrmSupplierGroup.beforeF7Select.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SrmSupplierGroup;

/**
 * @Description 问卷模板适用范围表单插件
 */
public class SrmQuestionTplRangeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit suppliergroup = this.getControl("suppliergroup");
        // Registering the listener here lets beforeF7Select run each time the supplier group
        // lookup opens.
        suppliergroup.addBeforeF7SelectListener(this::beforeF7Select);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("org".equals(name)){
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(Objects.nonNull(org)){
                QFilter qFilter = new QFilter("org","=",org.getPkValue());
                // The current record is excluded so that choosing its own organization again is
                // not reported as a duplicate.
                qFilter.and(new QFilter("id","!=",this.getModel().getDataEntity().getPkValue()));
                DynamicObjectCollection dys  = QueryServiceHelper.query(this.getModel().getDataEntityType().getName(), "id",
                        new QFilter[]{qFilter});
                if(!CollectionUtils.isEmpty(dys)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织已配置模板适用范围，请在列表中找到该组织的数据并进入修改。", "SrmQuestionTplRangeEdit_0", "scm-srm-formplugin", new Object[0]));
                    // The reset is made between beginInit and endInit, and updateView then
                    // refreshes the field so the cleared value shows on screen.
                    this.getModel().beginInit();
                    this.getModel().setValue("org",null);
                    this.getModel().endInit();
                    this.getView().updateView("org");
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if("suppliergroup".equals(name)){
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // A missing organization is passed as null; otherwise its id is passed as a Long.
            SrmSupplierGroup.beforeF7Select(beforeF7SelectEvent, org == null ? null : Long.valueOf(org.getLong("id")));
        }
    }
}
