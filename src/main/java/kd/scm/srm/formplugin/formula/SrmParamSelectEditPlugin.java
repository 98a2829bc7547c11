/*
 * Collects the inputs for an automatic formula calculation in a dialog and returns them to the
 * parent as the JSON of a SrmAutoFormulaReq. afterCreateNewData only checks that the caller passed
 * a formulaId. Pressing btnok reads the header fields (organization, score index, plan, dimension,
 * dates), turns each supplier entry row into one or more SrmAutoFormulaData items, then returns
 * the request and closes.
 */
package kd.scm.srm.formplugin.formula;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;

public class SrmParamSelectEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // An empty parameter map or a blank formulaId shows a message but does not close the
        // dialog.
        if(customParams.isEmpty()){
            getView().showMessage("parmam error");
            return;
        }
        Object formulaId = customParams.get("formulaId");
        if(StringUtils.isBlank(formulaId)){
            getView().showMessage("parmam error");
            return;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control srcCtrl = (Control) evt.getSource();
        switch (srcCtrl.getKey()){
            case "btnok":
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                // formulaId is cast to Long for each data item, so the caller must pass it as a
                // Long.
                Object formulaId = customParams.get("formulaId");

                SrmAutoFormulaReq req = new SrmAutoFormulaReq();
                DynamicObject dataEntity = getModel().getDataEntity();
                //核算组织
                DynamicObject org = dataEntity.getDynamicObject("org");
                // org and srmindex must both be filled, since their primary keys are read directly
                // and cast to Long.
                Long orgId = (Long) org.getPkValue();
                req.setOrgId(orgId);
                //评分维度
                DynamicObject srmindex = dataEntity.getDynamicObject("srmindex");
                Long srmindexId = (Long) srmindex.getPkValue();
                //评分方案
                String evaplanid = dataEntity.getString("evaplanid");
                // evaplanid is stored as text and must hold a decimal number for Long.valueOf; the
                // same holds for scoretaskid and indexscoredetailid on each row.
                req.setEvaplanId(Long.valueOf(evaplanid));
                // 评估维度
                String evadimension = dataEntity.getString("evadimension");
                req.setEvaDimension(evadimension);

                Date datefrom = dataEntity.getDate("datefrom");
                req.setStartDate(datefrom);
                Date dateto = dataEntity.getDate("dateto");
                req.setEndDate(dateto);

                // Each entry row yields one item when it has no materials and one per material
                // otherwise; e.g. a row with no materials plus a row with three materials gives
                // four items.
                List<SrmAutoFormulaReq.SrmAutoFormulaData> list = new ArrayList<>();
                //供应商分录
                DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    if(dynamicObject != null){
                        DynamicObject supplier = dynamicObject.getDynamicObject("supplier");
                        // supplier must be set on every row, since its key is read without a null
                        // check.
                        Long supplierId = (Long) supplier.getPkValue();
                        String scoretaskid = dynamicObject.getString("scoretaskid");
                        String indexscoredetailid = dynamicObject.getString("indexscoredetailid");
                        //物料分类
                        DynamicObject category = dynamicObject.getDynamicObject("category");
                        // 0 is only a starting value: the category id is set on an item only when
                        // the row has a category.
                        Long categoryId = 0L;
                        if(category != null){
                            categoryId = (Long) category.getPkValue();
                        }
                        //物料信息
                        DynamicObjectCollection materials = (DynamicObjectCollection) dynamicObject.get("material");
                        if(CollectionUtils.isEmpty(materials)){
                            // With no materials the item carries index, supplier, task, score
                            // detail, formula and organization, but no material id.
                            SrmAutoFormulaReq.SrmAutoFormulaData data = new SrmAutoFormulaReq.SrmAutoFormulaData();
                            data.setIndexId(srmindexId);
                            data.setSupplierId(supplierId);
                            if(category != null){
                                data.setCategoryId(categoryId);
                            }
                            data.setScoreTaskId(Long.valueOf(scoretaskid));
                            data.setIndexScoreDetailId(Long.valueOf(indexscoredetailid));
                            data.setFormulaId((Long)formulaId);
                            data.setGroupOrgId(orgId);
                            list.add(data);
                        }else {
                            for (DynamicObject material : materials) {
                                SrmAutoFormulaReq.SrmAutoFormulaData data = new SrmAutoFormulaReq.SrmAutoFormulaData();
                                // Each material entry points to its material through fbasedataid,
                                // whose key becomes the item's material id; the other fields
                                // repeat the row's values.
                                Long materialId = (Long) material.getDynamicObject("fbasedataid").getPkValue();
                                data.setMaterialId(materialId);
                                if(category != null){
                                    data.setCategoryId(categoryId);
                                }
                                data.setIndexId(srmindexId);
                                data.setSupplierId(supplierId);
                                data.setScoreTaskId(Long.valueOf(scoretaskid));
                                data.setIndexScoreDetailId(Long.valueOf(indexscoredetailid));
                                data.setGroupOrgId(orgId);
                                data.setFormulaId((Long)formulaId);
                                list.add(data);
                            }
                        }
                    }
                }
                req.setData(list);
                // The whole request is serialized and handed to the parent as one JSON string
                // before the dialog closes.
                String json = SerializationUtils.toJsonString(req);
                this.getView().returnDataToParent(json);
                this.getView().close();
                break;
            default:break;
        }
    }
}
