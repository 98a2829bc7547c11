/*
 * Drives the supplier-portal configuration form. A new record is prefilled from the latest stored
 * configuration and gets one entry row per portal component. Clicking a row's operation cell opens
 * that component's edit page in a modal. The page-cache flag updateentity lets only one such page
 * be open at a time: cellClick acts only while the flag is absent or 0 and sets it to 1, and
 * closedCallBack sets it back to 0 after refreshing the form on the refresh callback. The
 * row-to-page mapping in cellClick relies on the rows keeping the order that afterCreateNewData
 * gives them.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @description 供应商门户配置
 */
public class SrmCompconfigEdit extends AbstractBasePlugIn implements CellClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认组织
        SrmCommonUtil.setOrgDefaultValue(this.getModel());
        // Configurations come back sorted by id descending, so get(0) is the one with the highest
        // id; its number, name, description and enable are copied onto the new record.
        DynamicObjectCollection query = QueryServiceHelper.query("srm_compconfig", "id,number,name,description,enable", null, "id desc");
        DynamicObject dynamicObject = query.get(0);

        this.getModel().setValue("number",dynamicObject.getString("number"));
        this.getModel().setValue("name",dynamicObject.getString("name"));
        this.getModel().setValue("description",dynamicObject.getString("description"));
        this.getModel().setValue("enable",dynamicObject.getString("enable"));

        // Components are also read by id descending.
        DynamicObjectCollection components = QueryServiceHelper.query("srm_component", "id,number,name,description,enable", null, "id desc");
        String id = null;
        // The loop walks from the last index back, so rows are appended in ascending id order: ids
        // 30, 20, 10 arrive as [30, 20, 10] and produce rows 10, 20, 30.
        for (int i = components.size() - 1; i >= 0 ; i--) {
            DynamicObject dynamicObject1 = components.get(i);
             id = dynamicObject1.getString("id");
            IDataModel iDataModel = this.getModel();
            AbstractFormDataModel cardModelData = (AbstractFormDataModel) iDataModel;
            // Each pass wraps a one-row batchCreateNewEntryRow in beginInit and endInit, with
            // component as the only field filled.
            cardModelData.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("component");
            vs.addRow(new Object[]{id});
            cardModelData.batchCreateNewEntryRow("entryentity",vs);
            cardModelData.endInit();
        }
        // The grid is redrawn once, after all rows are in place.
        this.getView().updateView("entryentity");
    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        // The plugin registers itself, so cellClick and cellDoubleClick below receive this grid's
        // cell events.
        grid.addCellClickListener(this);
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String  updateentity = this.getPageCache().get("updateentity");
        // A missing flag, as on the first click of the page, is treated like 0, so clicks are
        // accepted.
        if (null == updateentity || "0".equals(updateentity)) {
            if ("operation".equals(cellClickEvent.getFieldKey())) {

                // 校验当前用户是否有供应商门户配置的修改权限
                long currUserId = RequestContext.get().getCurrUserId();
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null,
                        "srm_compconfig", "4715a0df000000ac");
                // As in the attachment plugin, the user is refused only with no permitted org and
                // no all-org right for srm_compconfig.
                if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.hasAllOrgPerm()) {
                    throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("用户没有 “供应商门户配置”修改权限，请确认。", "SrmCompconfigEdit_0",
                            "scm-srm-formplugin", new Object[0]), "SrmCompconfigSaveOp_0", "scm-srm-formplugin", new Object[0]));
                }
            // Each row position maps to a fixed form, from row 0 srm_logo to row 10 srm_theme,
            // opened in EDIT mode on the component id stored in that row; the order set in
            // afterCreateNewData must therefore match this list.
            int row = cellClickEvent.getRow();
            DynamicObjectCollection component = this.getModel().getEntryEntity("entryentity");
            if (row == 0) {
                DynamicObject dyn = component.get(0);
                OpenFormUtil.openBasePage(this.getView(),"srm_logo",dyn.getLong("component.id"), BillOperationStatus.EDIT, ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 1) {
                DynamicObject dyn = component.get(1);
                OpenFormUtil.openBasePage(this.getView(),"srm_compcarousel",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 2) {
                DynamicObject dyn = component.get(2);
                OpenFormUtil.openBasePage(this.getView(),"srm_tender",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 3) {
                DynamicObject dyn = component.get(3);
                OpenFormUtil.openBasePage(this.getView(),"srm_resultsannouncement",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 4) {
                DynamicObject dyn = component.get(4);
                OpenFormUtil.openBasePage(this.getView(),"srm_inquiry",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 5) {
                DynamicObject dyn = component.get(5);
                OpenFormUtil.openBasePage(this.getView(),"srm_bidding",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 6) {
                DynamicObject dyn = component.get(6);
                OpenFormUtil.openBasePage(this.getView(),"srm_contact",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 7) {
                DynamicObject dyn = component.get(7);
                OpenFormUtil.openBasePage(this.getView(),"srm_link",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 8) {
                DynamicObject dyn = component.get(8);
                OpenFormUtil.openBasePage(this.getView(),"srm_about",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 9) {
                DynamicObject dyn = component.get(9);
                OpenFormUtil.openBasePage(this.getView(),"srm_enterprise",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }else if(row == 10) {
                DynamicObject dyn = component.get(10);
                OpenFormUtil.openBasePage(this.getView(),"srm_theme",dyn.getLong("component.id"),BillOperationStatus.EDIT,ShowType.Modal, null, new CloseCallBack(this, "refresh"));
            }
            // 弹窗关闭前不再响应点击
            this.getPageCache().put("updateentity","1");
        }
        }
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the refresh action id, which every popup opened in cellClick carries, reloads the
        // form and then accepts clicks again.
        if (closedCallBackEvent.getActionId().equals("refresh")) {
            this.getView().invokeOperation("refresh");
            this.getPageCache().put("updateentity","0");
        }
    }
}
