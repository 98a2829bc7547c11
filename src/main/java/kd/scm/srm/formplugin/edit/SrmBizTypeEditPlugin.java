/*
 * Edits a business type whose "entryentity" lists access nodes, switching behaviour on
 * SrmCommonUtil.enableNewAccessFlow(). With the flag on, flexpanelap2 is shown and accessnode
 * becomes required. New records are then filled with default nodes, placing "srm_aptitudeexam"
 * first and "srm_supapprove" last, and save and submit pass the entry through
 * AccessNodeUtil.sortAccessNode before redrawing. With the flag off, flexpanelap1 is shown and no
 * defaults or sorting take place. In both modes, the accessnode picker hides nodes already present
 * in the entry.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.util.AccessNodeUtil;

/**
 * @Description 业务类型编辑页
 */
public class SrmBizTypeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // The flag is read afresh on each operation, so a change to it applies to the next save or
        // submit.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow && ("save".equals(operateKey) || "submit".equals(operateKey))){
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            AccessNodeUtil.sortAccessNode(dynamicObject,"entryentity",true);
            // updateView redraws the form from the model, so any reordering of the entry shows
            // immediately.
            this.getView().updateView();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the accessnode picker filter implemented in beforeF7Select.
        BasedataEdit supplier = (BasedataEdit) this.getControl("accessnode");
        supplier.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow){
            // Exactly one of the two panels is visible after binding, chosen by the same flag.
            this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
        }else{
            this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if(enableNewAccessFlow){//启用新环节后
            BasedataEdit category = (BasedataEdit) this.getControl("accessnode");
            // accessnode is made mandatory only under the new flow.
            category.setMustInput(true);
            DynamicObject dyn = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynList = dyn.getDynamicObjectCollection("entryentity");
            Map<String, DynamicObject> existNumberMap = AccessNodeUtil.getExistNumberMap(dynList);
            // Defaults are added only when getExistNumberMap finds no nodes in the entry, so an
            // entry that already holds recognised nodes is left alone.
            if (existNumberMap.isEmpty()) {
                TableValueSetter vs = new TableValueSetter(new String[0]);
                Map<String, DynamicObject> newNodeMap = AccessNodeUtil.getNodeNumberMap(null,"1");
                int rowindex=0;
                if(!dynList.isEmpty()){
                    // If the entry has rows but none were recognised, only its first row is
                    // removed before the defaults are appended.
                    dynList.remove(0);
                }
                // Taking these two nodes out of the map keeps them from being written again by the
                // loop below.
                DynamicObject aptitudeexam = newNodeMap.remove("srm_aptitudeexam");
                DynamicObject supapprove = newNodeMap.remove("srm_supapprove");
                if(aptitudeexam !=null ){//放最前面，资质审查
                    // rowindex counts only the rows actually written. For example, with aptitude
                    // exam, two other nodes and supplier approval, rows 0 to 3 are filled in that
                    // order. A missing node leaves no gap.
                    vs.set("accessnode", aptitudeexam.getLong("id"),rowindex);
                    rowindex++;
                }
                if(!newNodeMap.isEmpty()){
                    // The middle nodes follow the iteration order of the map returned by
                    // AccessNodeUtil.getNodeNumberMap.
                    for(Map.Entry<String, DynamicObject> temp : newNodeMap.entrySet()){
                        vs.set("accessnode", temp.getValue().getLong("id"),rowindex);
                        rowindex++;
                    }
                }

                if(supapprove !=null ){//放最后，供应商注册审核
                    vs.set("accessnode", supapprove.getLong("id"),rowindex);
                    rowindex++;
                }
                final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // A single batch call creates every default row from the values collected in vs.
                model.batchCreateNewEntryRow("entryentity", vs);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("accessnode".equals(fieldKey)) {
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection dyns = billObj.getDynamicObjectCollection("entryentity");
            if (dyns != null && !dyns.isEmpty()) {
                // Collects the ids of nodes already chosen; rows with an empty node are skipped.
                List<Long> numbers = new ArrayList(dyns.size());
                for (DynamicObject dyn : dyns) {
                    DynamicObject temp = dyn.getDynamicObject("accessnode");
                    if (temp != null) {
                        numbers.add(temp.getLong("id"));
                    }
                }
                // The "not in" filter is added only when at least one node is chosen, so the
                // picker cannot offer a node that is already in the entry.
                if (!numbers.isEmpty()) {
                    ListShowParameter showParameter
                            = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "not in", numbers);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
    }
}
