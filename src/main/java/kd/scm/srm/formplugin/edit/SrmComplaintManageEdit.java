/*
 * Keeps the complaint bill's required fields in step with its pre-processing opinion, precomments.
 * When precomments changes, acceptuser is set to the current user. For value A, dealorg becomes
 * mandatory; for any other value, dealorg and dealuser are cleared and made optional, and
 * afterBindData applies the same rule when the bill loads. afterBindData also binds the saved
 * attachments to the panel. When dealuser changes, dealback becomes mandatory exactly when it is
 * the same user as acceptuser. The listed operations redraw the view afterwards, and closing the
 * form skips the unsaved-changes check.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 功能描述： [供应商投诉管理单据处理插件] <br>
 *
 */
public class SrmComplaintManageEdit extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the first entry of the change set supplies the new value.
        ChangeData changeData = e.getChangeSet()[0];
        String name = property.getName();
        Object newValue = changeData.getNewValue();
        if (name.equals("precomments")) {
            // Any change to precomments, whatever the new value, sets acceptuser to the current
            // user, loaded as a bos_user record.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),
                   EntityMetadataCache.getDataEntityType("bos_user"));
            this.getModel().setValue("acceptuser", dynamicObject);
            if("A".equals(newValue)){
                // 预处理意见为A时处理组织必填
                ((OrgEdit)this.getControl("dealorg")).setMustInput(true);
            }else {
                // Switching from A to another value wipes the handling org and user, so a non-A
                // bill never keeps them.
                this.getModel().setValue("dealorg", null);
                this.getModel().setValue("dealuser", null);
                ((OrgEdit)this.getControl("dealorg")).setMustInput(false);
            }
            this.getView().updateView();
        }else if ("dealuser".equals(name)) {
            // 处理人
            DynamicObject dealuser = (DynamicObject) newValue;
            // 签收人
            DynamicObject acceptuser = this.getModel().getDataEntity().getDynamicObject("acceptuser");
            // The users are compared by primary key; if either one is empty, dealback stays
            // optional.
            FieldEdit dealback = this.getView().getControl("dealback");
            // 签收人和处理人相同时 dealback 必填
            if (Objects.nonNull(dealuser)
                    && Objects.nonNull(acceptuser)
                    && dealuser.getPkValue().equals(acceptuser.getPkValue()))  {
                dealback.setMustInput(true);
            }else {
                dealback.setMustInput(false);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // These operations change the bill's data or status, so the whole view is redrawn to show
        // the stored result; other operation keys leave the view as it is.
        if("pushhandle".equals(key) || "unpushhandle".equals(key) ||"save".equals(key) ||
                "submit".equals(key) || "unsubmit".equals(key)||"audit".equals(key) || "unaudit".equals(key)){
            this.getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 预处理意见
        String precomments = this.getModel().getDataEntity().getString("precomments");
        if ("A".equals(precomments)) {
            ((OrgEdit)this.getControl("dealorg")).setMustInput(true);
        }else {
            // On load this clears dealorg and dealuser on any bill whose opinion is not A,
            // including one with no opinion set yet.
            this.getModel().setValue("dealorg", null);
            this.getModel().setValue("dealuser", null);
            ((OrgEdit)this.getControl("dealorg")).setMustInput(false);
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // Attachments are fetched only for a bill that has a primary key, from adm_complaint under
        // the attachmentpanel key, and bound only when at least one exists.
        if(Objects.nonNull(pkValue)) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("adm_complaint", pkValue.toString(), "attachmentpanel");
            if(!CollectionUtils.isEmpty(attachments)) {
                AttachmentPanel backattachmentpanel = this.getControl("attachmentpanel");
                backattachmentpanel.bindData(attachments);
            }
        }
        // dealorg and dealuser are redrawn to show the values and required flags set above.
        this.getView().updateView("dealorg");
        this.getView().updateView("dealuser");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With the data-change check off, the form closes without asking about unsaved edits,
        // including the values set here on load.
        e.setCheckDataChange(false);
    }
}
