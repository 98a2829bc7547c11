/*
 * Form plugin for the temporary supplier approval bill. The supplier F7 lists only suppliers whose
 * base-data status id equals LATENT_ID, and, when org is set, only suppliers created by that org.
 * Picking a supplier copies its base-data supplier into bdsupplier only when the status matches.
 * Save and submit trim billno, and after binding and after every operation the expiry field's
 * visibility follows tempstatus.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 应用描述： 临时供应商资审表单插件
 */
public class SrmSupApproveTempEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Boxed Long, compared with equals against the boxed statusId, so the comparison is by value.
     */
    private static final Long LATENT_ID = 880835238786237440L;


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Leading and trailing spaces are trimmed before save or submit; a null or blank billno is
        // left unchanged.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            final IDataModel model = this.getModel();
            Object billno = model.getValue("billno");
            if(StringUtils.isNotBlank(billno)){
                model.setValue("billno", StringUtils.trim(billno.toString()));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the supplier F7 filter is registered here, and the base registerListener is not
        // called.
        final BasedataEdit supplier = (BasedataEdit) this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "supplier":
                setSupplierStatus();
                // setSupplierStatus writes to the entity with set rather than setValue, so a full
                // view refresh is needed.
                getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * 获取供应商的状态，是潜在供应商时带出基础资料供应商
     */
    private void setSupplierStatus(){
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObject srmsupplier = billObj.getDynamicObject("supplier");
        if (srmsupplier != null) {
            DynamicObject bdsupplier = srmsupplier.getDynamicObject("supplier");
            Long statusId = 0L;
            if (bdsupplier != null){
                Long bdsupId = bdsupplier.getLong("id");
                QFilter qFilter = new QFilter("id", "=", bdsupId);
                // The supplier is reloaded with its status fields so that supplier_status can be
                // read.
                DynamicObject tempsupplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id,number,name,supplier_status,supplier_status.number,supplier_status.name", qFilter.toArray());
                DynamicObject supplierstatus = tempsupplier.getDynamicObject("supplier_status");
                // Without a status, statusId stays 0 and never matches LATENT_ID. In that case,
                // and for any non-matching status, the existing bdsupplier value is left
                // unchanged.
                if (supplierstatus != null) {
                    statusId = supplierstatus.getLong("id");
                    bdsupplier = tempsupplier;
                }
            }
            if (LATENT_ID.equals(statusId)) {
                billObj.set("bdsupplier", bdsupplier);
            }
        } else {
            // Clearing the supplier also clears bdsupplier.
            billObj.set("bdsupplier", null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Operations can change tempstatus, so the expiry field's visibility is recomputed after
        // each one.
        resetButtonStatus();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        resetButtonStatus();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("supplier".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter=new QFilter("supplier.supplier_status", "=", LATENT_ID);
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org != null){
                filter.and("supplier.createorg", "=", org.getPkValue());
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    private void resetButtonStatus(){
        DynamicObject billObj = getModel().getDataEntity(true);
        String tempstatus = billObj.getString("tempstatus");
        // expiry is visible only while tempstatus is "B".
        if ("B".equals(tempstatus)){
            getView().setVisible(true, "expiry");
        }else{
            getView().setVisible(false, "expiry");
        }
    }
}
