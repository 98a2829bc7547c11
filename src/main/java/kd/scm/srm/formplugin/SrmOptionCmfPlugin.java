/*
 * Drives an opinion dialog for supplier management. The commit button gets an item-click listener
 * when listeners are registered. After data binding, the remark field becomes mandatory when the
 * opener passes the custom param "reject". When the commit operation runs, the remark text is
 * handed back to the parent form and the dialog closes.
 */
package kd.scm.srm.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description: 供应商管理-选择意见框插件
 */
public class SrmOptionCmfPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        Button confirm = this.getView().getControl("commit");
        confirm.addItemClickListener(this);
    }

    /**
     * 页面数据绑定之后触发的事件
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        // Any other param value, including null or blank, leaves the remark optional.
        if(StringUtils.isNotBlank(param)
                && StringUtils.equals("reject",param)){

            TextEdit text = this.getView().getControl("remark");
            text.setMustInput(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        String opKey =  ((AbstractOperate)args.getSource()).getOperateKey();
        if(StringUtils.equals("commit",opKey)){

            String value =  (String)this.getModel().getValue("remark");
            // The parent receives whatever the remark holds, which may be empty when input was not
            // mandatory.
            this.getView().returnDataToParent(value);
            this.getView().close();
        }
    }
}
