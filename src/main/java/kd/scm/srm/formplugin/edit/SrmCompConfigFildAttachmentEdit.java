/*
 * Replaces direct editing of the attachment cells in the entryentity grid with a modal upload
 * page. A hyperlink click on the attachment column collects that row's attachment ids.
 * openEntryUploadView passes them to the srm_compconfig_attachment form as custom parameters,
 * together with the row index and the attachment property's limits. When that form closes with
 * action id back, closedCallBack reads isChanged, data and r from the returned map, writes the ids
 * into the same row and redraws the grid. The row index therefore travels out under key r and must
 * come back under the same key.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.orm.util.CollectionUtils;

/**
 * bos上传附件控件
 * <p>
 *     用于基础资料列表单据值
 */
public class SrmCompConfigFildAttachmentEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryControl = this.getControl("entryentity");
        // All hyperlink clicks of the grid reach hyperLinkClick; columns other than attachment are
        // filtered out there by field name.
        entryControl.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取当前点击的列字段
        String fieldName = hyperLinkClickEvent.getFieldName();
        if("attachment".equals(fieldName)) {
            // 获取当前行
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // 当前单据分录
            DynamicObjectCollection entry = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            // With an empty entry collection there is no row to read, so no upload page is opened.
            if(!CollectionUtils.isEmpty(entry)) {
                // The attachment column is a multi-basedata collection; each element refers to one
                // attachment whose id sits in fbasedataid_id, and these ids become the list handed
                // to the upload page.
                MulBasedataDynamicObjectCollection attachmentCollection = (MulBasedataDynamicObjectCollection) entry.get(rowIndex)
                        .getDynamicObjectCollection("attachment");
                if(Objects.nonNull(attachmentCollection)) {
                    // 获取到基础资料值
                    List<Long> fbasedataidIds = attachmentCollection.stream()
                            .map(x -> x.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    // 打开
                    openEntryUploadView(fbasedataidIds, rowIndex);
                }
            }
        }
    }

    /**
     * 为分录行，打开附件上传控件
     *
     * @param fbasedataidIds 附件id集合
     * @param rowIndex 当前行下标
     */
    protected void openEntryUploadView(List<Long> fbasedataidIds, int rowIndex) {
        String entityNum = this.getModel().getDataEntityType().getName();
        // The entity name and primary key tell the upload page which bill the files belong to; a
        // bill without a primary key is sent with an empty billPkId.
        Object pkValue = this.getModel().getDataEntity().getPkValue();

        boolean islock = false;

        // This control supplies the AttachmentProp whose count and size limits, parent entity and
        // table name are forwarded below.
        AttachmentEdit attachmentfield = this.getControl("attachment");
        java.lang.String attKey = "attachmentfield";// 多附件控件的key
        AttachmentProp property = (AttachmentProp) attachmentfield.getProperty();
        Map<String, Object> value = new HashMap<>(12);
        // v carries the row's current ids and l is false, so the page opens unlocked on the
        // existing attachments.
        value.put("v", fbasedataidIds);
        value.put("l", islock);
        value.put("r", rowIndex);// 当前行
        value.put("tempAttPageId", this.getView().getPageId());
        value.put("maxAtmCount", property.getMaxAtmCount());
        value.put("maxAtmSize", property.getMaxAtmSize());
        // Attachments are listed by uploadTime ascending, oldest first.
        value.put("sortField", "uploadTime");
        value.put("sortType", "ASC");
        value.put("entityNum", entityNum);
        value.put("logEntityNum", entityNum);
        value.put("billPkId", pkValue == null ? "" : pkValue.toString());
        // The same key is sent under both attKey and k.
        value.put("attKey", attKey);
        value.put("k", attKey);
        value.put("tableName", attachmentfield.getTableName());
        value.put("controlkey", "attachment");
        value.put("parent", property.getParent().getName());
		FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("srm_compconfig_attachment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(value);
        // The action id back must match the check in closedCallBack; a close with any other id
        // leaves the row unchanged.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "back"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("back".equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnValue = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (Objects.nonNull(returnValue)) {
                // isChanged is read through String.valueOf, so Boolean true and the text "true"
                // both count; a missing key becomes "null", which parses to false and skips the
                // write.
                boolean dataChanged = Boolean.parseBoolean(String.valueOf(returnValue.get("isChanged")));
                if (dataChanged) {
                    @SuppressWarnings("unchecked")
                    List<Object> ids = (List<Object>) returnValue.get("data");
                    // r is the row index sent out in openEntryUploadView, so the returned ids land
                    // on the row that was clicked.
                    int row = (int) returnValue.get("r");
                    // The id list becomes an array so the multi-basedata field of that row is set
                    // in one call.
                    getModel().setValue("attachment", ids.toArray(), row);
                }
            }
            // The grid is redrawn after every close with action back, even when nothing changed or
            // no data came back.
            this.getView().updateView("entryentity");
        }
    }
}
