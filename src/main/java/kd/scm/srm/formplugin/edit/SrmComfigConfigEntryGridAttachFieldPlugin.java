/*
 * Stops users without the srm_compconfig permission from changing the attachment field of an entry
 * grid. registerListener registers this plugin as the before-upload and before-remove listener on
 * the attachmentfield control. Those two handlers, and propertyChanged, each ask
 * PermissionServiceHelper for the current user's permitted organizations on the srm_compconfig
 * entity and the given permission item. If the check fails, the handler rejects the action with a
 * localized KDBizException. Nothing is cached between events, so the permission lookup runs again
 * on every upload, removal or field change.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.plugin.EntryGridAttachFieldPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能描述： [附件控件处理] <br>
 *
 */
public class SrmComfigConfigEntryGridAttachFieldPlugin extends EntryGridAttachFieldPlugin implements BeforeAttachmentUploadListener, BeforeAttachmentRemoveListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key must match the attachment field on the form; the listeners below fire
        // only for that one control.
        AttachmentEdit attachmentfield = this.getControl("attachmentfield");
        attachmentfield.addBeforeRemoveListener(this);
        attachmentfield.addBeforeUploadListener(this);
    }
    @Override
    public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent beforeAttachmentRemoveEvent) {
        long currUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null,
                "srm_compconfig", "4715a0df000000ac");
        // The user is refused only when both hold: the permitted-org list is empty and
        // hasAllOrgPerm is false; one permitted org, or all-org rights with an empty list, is
        // enough to pass.
        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.hasAllOrgPerm()) {
            // The event is cancelled before the exception is raised, so the control sees a
            // cancelled removal and the user sees the message.
            beforeAttachmentRemoveEvent.setCancel(true);
            throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("用户没有 “供应商门户配置”修改权限，请确认。", "SrmComfigConfigEntryGridAttachFieldPlugin_0",
                    "scm-srm-formplugin", new Object[0]), "SrmCompconfigSaveOp_0", "scm-srm-formplugin", new Object[0]));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // This runs on every property change of the form, not only on the attachment field, so any
        // edit is refused for a user without the permission.
        long currUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null,
                "srm_compconfig", "4715a0df000000ac");
        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.hasAllOrgPerm()) {
            throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("用户没有 “供应商门户配置”修改权限，请确认。", "SrmComfigConfigEntryGridAttachFieldPlugin_0",
                    "scm-srm-formplugin", new Object[0]), "SrmCompconfigSaveOp_0", "scm-srm-formplugin", new Object[0]));
        }
        // The parent handling is reached only when the check passes, because the exception leaves
        // the method first.
        super.propertyChanged(e);
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent beforeAttachmentUploadEvent) {
        long currUserId = RequestContext.get().getCurrUserId();

        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null,
                "srm_compconfig", "4715a0df000000ac");
        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.hasAllOrgPerm()) {
            // Same rule as removal: mark the upload cancelled, then report the missing permission.
            beforeAttachmentUploadEvent.setCancel(true);
            throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("用户没有 “供应商门户配置”修改权限，请确认。", "SrmComfigConfigEntryGridAttachFieldPlugin_0",
                    "scm-srm-formplugin", new Object[0]), "SrmCompconfigSaveOp_0", "scm-srm-formplugin", new Object[0]));
        }
    }
}
