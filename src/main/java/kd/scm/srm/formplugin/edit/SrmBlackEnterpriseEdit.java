/*
 * Edit form for the enterprise blacklist bill. It fills the name and number from a chosen
 * supplier, both in the header and in rows of entryentity_e. It also marks entry fields as
 * required only while their entry has rows. After a successful releaseblacklist it opens the
 * release bill that points back to this one. afterBindData and afterDoOperation share
 * setMetaEntryFieldEditIsMustInput, so the required flags are recomputed when the bill loads and
 * after each operation that can change row counts.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmBillEditUtil;

public class SrmBlackEnterpriseEdit extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The enterprise entry also makes isblacklist_e required, on top of its number and name.
        setMetaEntryFieldEditIsMustInput("entryentity_e", "enumber", "ename","isblacklist_e");
        setMetaEntryFieldEditIsMustInput("entryentity_p", "pnumber", "pname");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propertyName = propertyChangedArgs.getProperty().getName();
        switch (propertyName) {
            case "number":
            case "name":
                // Typing the number or name by hand hands the model to
                // SrmBillEditUtil.setSupplier, whereas picking bdsupplier writes number and name
                // itself.
                SrmBillEditUtil.setSupplier(this.getModel());
                break;
            case "bdsupplier":
                // Only the first change in the change set is read.
                DynamicObject bdsupplier = (DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue();
                // The empty defaults mean clearing the supplier also clears name and number
                // instead of leaving stale values.
                String name = "";
                String number = "";
                if (bdsupplier != null) {
                    // The supplier is read again by primary key to get name and societycreditcode,
                    // and the number field receives the social credit code.
                    DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier",
                            "id,name,societycreditcode", new QFilter[]{new QFilter("id", "=", bdsupplier.getPkValue())});
                    name = bd_supplier.getString("name");
                    number = bd_supplier.getString("societycreditcode");
                }
                this.getModel().setValue("name", name);
                this.getModel().setValue("number", number);
                // fs_baseinfo is refreshed so the values written by code show on screen.
                this.getView().updateView("fs_baseinfo");
                break;
            case "bdsupplier_e":
                for (int i = 0; i < propertyChangedArgs.getChangeSet().length; i++) {
                    int rowIndex = propertyChangedArgs.getChangeSet()[i].getRowIndex();
                    // A negative row index gives no row to write to, so the change is ignored.
                    if (rowIndex >= 0) {
                        DynamicObject bdsupplier_e = (DynamicObject) propertyChangedArgs.getChangeSet()[i].getNewValue();
                        String ename = "";
                        String enumber = "";
                        if (bdsupplier_e != null) {
                            DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier",
                                    "id,name,societycreditcode", new QFilter[]{new QFilter("id", "=", bdsupplier_e.getPkValue())});
                            ename = bd_supplier.getString("name");
                            enumber = bd_supplier.getString("societycreditcode");
                        }
                        this.getModel().setValue("ename", ename, rowIndex);
                        this.getModel().setValue("enumber", enumber, rowIndex);
                        this.getView().updateView("entryentity_e");
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Save and submit recompute both entries. Adding or deleting rows recomputes only the
        // entry that changed.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            setMetaEntryFieldEditIsMustInput("entryentity_e", "enumber", "ename","isblacklist_e");
            setMetaEntryFieldEditIsMustInput("entryentity_p", "pnumber", "pname");
        } else if (operateKey.equals("newentry_e") || operateKey.equals("deleteentry_e")) {
            setMetaEntryFieldEditIsMustInput("entryentity_e", "enumber", "ename","isblacklist_e");
        } else if (operateKey.equals("newentry_p") || operateKey.equals("deleteentry_p")) {
            setMetaEntryFieldEditIsMustInput("entryentity_p", "pnumber", "pname");
        }

        // The release bill is looked up only when the release operation succeeded.
        if ("releaseblacklist".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Object id = this.getModel().getDataEntity().getPkValue();
            // The release bill is found through sourceblackbillid, which holds this bill's primary
            // key as a string.
            DynamicObject srm_blackenterprise_release = QueryServiceHelper.queryOne("srm_blackenterprise",
                    "id", new QFilter[]{new QFilter("sourceblackbillid", "=", id.toString())});
            if (srm_blackenterprise_release != null) {
                long releaseBillId = srm_blackenterprise_release.getLong("id");
                BillShowParameter param = new BillShowParameter();
                param.setPkId(releaseBillId);
                param.setFormId("srm_blackenterprise");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The release bill opens in a new main tab, ready for editing.
                param.setStatus(OperationStatus.EDIT);
                this.getView().showForm(param);
            }
        }
    }

    /**
     * Fields become required when the entry has at least one row and optional when it is empty; 0
     * rows gives false, 3 rows gives true. A null name array leaves every flag unchanged.
     */
    private void setMetaEntryFieldEditIsMustInput(String entryName, String... FieldName) {
        if (FieldName == null)
            return;
        // getDataEntity(true) is asked for the entry's rows before counting them.
        int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName).getRowCount();
        boolean flag = false;
        if (size != 0)
            flag = true;
        for (int i = 0; i < FieldName.length; i++) {
            FieldEdit fieldEdit = this.getControl(FieldName[i]);
            fieldEdit.setMustInput(flag);
        }
    }
}
