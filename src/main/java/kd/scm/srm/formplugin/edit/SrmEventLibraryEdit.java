/*
 * Restricts the supplier lookup on the event library form. registerListener hooks this plugin to
 * the "supplier" field's F7 lookup. beforeF7Select then passes the lookup's list parameters to
 * GroupStandardUtil before the list opens, and logs the custom parameters that result.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;

/**
 * @Description 事件库编辑页面插件
 */
public class SrmEventLibraryEdit extends AbstractBasePlugIn implements BeforeF7SelectListener{

    /**
     * Shared logger for the class, used only to record the custom parameters applied to the
     * supplier lookup.
     */
    private static Log log =LogFactory.getLog(SrmEventLibraryEdit.class);

    public void registerListener(EventObject e) {
        super.registerListener(e);
        //供应商
        BasedataEdit supplier = (BasedataEdit) this.getView().getControl("supplier");
        // Without this registration, beforeF7Select is never called for the supplier field.
        supplier.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        //供应商
        if (StringUtils.equals(fieldKey, "supplier")) {
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
            log.info("事件库供应商基本分类标准为:" + showParameter.getCustomParams());
        }
    }
}
