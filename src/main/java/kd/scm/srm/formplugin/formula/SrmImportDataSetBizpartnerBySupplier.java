/*
 * After a row is imported with a supplier value, copies that supplier's business partner into the
 * bizpartner field of the current model. The partner is read through supplier.bizpartner on the
 * data entity of the import source, which is cast to BillModel, and nothing is written when there
 * is no supplier or no partner.
 */
package kd.scm.srm.formplugin.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;

/**
 * <p>导入供应商后，根据供应商设置对应的商务伙伴</p>
 *
 */
public class SrmImportDataSetBizpartnerBySupplier extends AbstractFormPlugin {

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object source = e.getSource();
        Object supplier = sourceData.get("supplier");
        if(supplier != null){
            // 获取供应商对应的商务伙伴
            DynamicObject bizpartner = ((BillModel) source).getDataEntity().getDynamicObject("supplier.bizpartner");
            if (bizpartner == null) {
                return;
            }
            long bizpartnerId = bizpartner.getLong("id");
            // 设置商务伙伴
            DynamicProperty bizpartnerProperty = getModel().getDataEntity().getDynamicObjectType().getProperty("bizpartner");
            // The id is written only when the entity type declares a bizpartner property, so forms
            // without that field are left untouched.
            if(bizpartnerProperty != null){
                getModel().getDataEntity().set("bizpartner_id",bizpartnerId);
            }
        }
    }
}
