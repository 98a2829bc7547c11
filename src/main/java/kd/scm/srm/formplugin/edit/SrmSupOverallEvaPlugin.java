/*
 * Handles a confirmation dialog that appends one evaluator row to a score bill. When "btnok" is
 * clicked, it reads the task number and user id from the dialog's custom parameters and loads the
 * srm_score bill with that bill number. It then adds a row with the scorer and opinion, saves the
 * panel's files as attachments linked into that row, saves the bill, and closes the dialog.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商分供综合评价处理类
 */

public class SrmSupOverallEvaPlugin extends AbstractFormPlugin {
    /**
     * Only the "btnok" button is given a click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button bt = this.getControl("btnok");
        bt.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control bt = (Control) evt.getSource();
        String key = bt.getKey();
        if (key.equals("btnok")) {
            // The custom parameters must contain "taskno" and "userid"; userid must parse as a
            // long, or parseLong throws NumberFormatException.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object taskno = customParams.get("taskno");
            String billno = taskno.toString();
            Object userid = customParams.get("userid");
            long socrer = Long.parseLong(userid.toString());

            DynamicObject srm_score = BusinessDataServiceHelper.loadSingle("srm_score",
                    "id,entryentity.evascorer,entryentity.cfmopinion,entryentity.supoverallevaatt",
                    new QFilter[]{new QFilter("billno", "=", billno)});
            DynamicObjectCollection entryentity = srm_score.getDynamicObjectCollection("entryentity");
            // Each click appends a new row; existing evaluator rows are kept.
            DynamicObject newRow = entryentity.addNew();
            String cfmopinion = this.getModel().getDataEntity().getString("cfmopinion");
            newRow.set("evascorer_id", socrer);
            newRow.set("cfmopinion", cfmopinion);

            // 转存附件
            AttachmentPanel panel = (AttachmentPanel) this.getControl("attachmentpanelap");
            List<Map<String, Object>> attaPanelFileList = panel.getAttachmentData();
            DynamicObjectCollection supoverallevaatt = newRow.getDynamicObjectCollection("supoverallevaatt");
            List<Map<String, Object>> attaFieldFileList = new ArrayList<>(10);
            for (Map<String, Object> attaPanelFile : attaPanelFileList) {
                attaFieldFileList.add(transAttaPanel2AttaField(attaPanelFile, "supoverallevaatt"));
            }
            Object pkValue = srm_score.getPkValue();
            String pageid = pkValue.toString();
            // Files are stored against srm_score, using the bill's primary key as the page id;
            // each returned attachment id is linked into the row's attachment field through
            // "fbasedataid_id".
            List<DynamicObject> attaList =  AttachmentFieldServiceHelper.saveAttachments("srm_score", pageid, attaFieldFileList);
            for (DynamicObject attachment : attaList) {
                long fbasedataid = attachment.getLong("id");
                DynamicObject newAttachment = supoverallevaatt.addNew();
                newAttachment.set("fbasedataid_id", fbasedataid);
            }
            // One save persists the new row together with its attachment links.
            SaveServiceHelper.save(new DynamicObject[]{srm_score});
            this.getView().close();
        }
    }

    /**
     * Copies the panel file map into a new map and then sets entityNum and attKey, so the panel's
     * map is left unchanged and any same-named keys are overwritten.
     */
    private Map<String, Object> transAttaPanel2AttaField(Map<String, Object> attaPanelMap, String attaFieldKey) {
        Map<String, Object> attaFieldMap = new HashMap<>();
        attaFieldMap.putAll(attaPanelMap);
        attaFieldMap.put("entityNum", "srm_score");
        attaFieldMap.put("attKey", attaFieldKey);
        return attaFieldMap;
    }
}
