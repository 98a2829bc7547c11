/*
 * Turns edits on a supplier's change-info page into a "srm_supchange" change bill and keeps
 * attachment changes provisional until that bill takes effect. registerListener wires the upload
 * panels, the attachment fields, the "group" selector and the entry grids back to this class.
 * Removing an attachment that is already saved only hides it: its uid and the panel key are
 * recorded in the page cache, and later copy steps read those records. Before the "change"
 * operation, expired temporary uploads block it. After it succeeds, the user's newest saved change
 * bill gets the attachments and is then either deleted when empty or opened, sometimes after a
 * contact-info confirmation dialog.
 */
package kd.scm.srm.formplugin.edit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.attachment.util.CacheKey;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmSupplierGroup;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;

/**
 * Implements UploadListener so that panel removals reach remove(), and HyperLinkClickListener so
 * that links in entry grids reach hyperLinkClick().
 */
public class SrmSupplierChgEdit extends AbstractBillPlugIn implements UploadListener, BeforeF7SelectListener, HyperLinkClickListener {
    private Log log = LogFactory.getLog(this.getClass().getName());


    /**
     * Key of the qualification attachment panel that beforeDoOperation checks for expired
     * temporary uploads.
     */
    private static final String ATTACHMENTPANEL="attachmentpanel";
    /**
     * Key of the related-attachments panel, checked the same way before the change operation.
     */
    private static final String RELATEDATTACHMENTPANEL="attachmentpanel1";
    private static final String OLDATTACHMENTPANEL="oldattachmentpanel";
    private static final String OLDATTACHMENTPANEL1="oldattachmentpanel1";
    /**
     * Key of the equity-structure attachment panel, the first panel checked before the change
     * operation.
     */
    private static final String COMPANYEQUITYSTRUCTIREATT="companyequitystructureatt";
    private static final String OLDCOMPANYEQUITYSTRUCTIRE="oldcompanyequitystructure";


    /**
     * Registers every listener this plugin relies on. If one is missing, the matching handler
     * below never fires for that control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Reading the configured panel keys can throw; the exception is only logged, so the
        // remaining registrations still run.
        try {
            Set<String> newAttachFields = SupplierChgConfigFieldsUtil.getNewAttachFields();
            for (String newAttachField : newAttachFields) {
                AttachmentPanel newAttachment = this.getControl(newAttachField);
                if (Objects.nonNull(newAttachment)) {
                    newAttachment.addUploadListener(this);
                }
            }
        } catch (Exception ex) {
            log.info("填写变更信息单中注册附件监听时读取配置异常" + ex.getMessage());
        }
        // Every attachment-type property on the bill's main object gets the soft-delete hook,
        // whether or not it is configured.
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof AttachmentProp) {
                String propertyName = property.getName();
                AttachmentEdit attachment = this.getControl(propertyName);
                if (Objects.nonNull(attachment)) {
                    attachment.addBeforeRemoveListener(this::addBeforeRemoveListener);
                }
            }
        }
        BasedataEdit group = this.getControl("group");
        if (group != null) {
            group.addBeforeF7SelectListener(this::beforeF7Select);
        }
        // Entry attachment fields are grouped by their parent entry, and the set ensures each grid
        // gets the link listener once even when it holds several attachment fields.
        List<AttachmentProp> entryAttachPros = getEntryAttachPros();
        Set<String> names = new HashSet<>(12);
        for (AttachmentProp entryAttachPro : entryAttachPros) {
            names.add(entryAttachPro.getParent().getName());
        }
        if (names.size() > 0) {
            for (String name : names) {
                EntryGrid entryControl = this.getControl(name);
                if (Objects.nonNull(entryControl)) {
                    entryControl.addHyperClickListener(this);
                }
            }
        }
    }

    /**
     * 点击附件删除，给提示信息：临时删除
     * 临时删除：从字段值中移除该附件，并更新前端缓存的附件id。
     * @param beforeAttachmentRemoveEvent
     */
    public void addBeforeRemoveListener(BeforeAttachmentRemoveEvent beforeAttachmentRemoveEvent) {
        // The event source is the attachment field control, and its key is the model property that
        // holds the attachment ids.
        MulBasedataEdit mulBasedataEdit = (MulBasedataEdit)beforeAttachmentRemoveEvent.getSource();
        String attpropertyName = mulBasedataEdit.getKey();
        if (StringUtils.isNotBlank(attpropertyName)) {
            DynamicObjectCollection attachments = (DynamicObjectCollection) this.getModel().getValue(attpropertyName);
            Object curDeleteUid = beforeAttachmentRemoveEvent.getAttachemnt().get("uid");
            //点击删除的时候，可能删除的是刚add到附件控件中，实际还未存在附件单据中的附件，这个时候应该是直接删除，而不是临时删除
            boolean isTempAtt = false;
            // Searches the field value for the attachment being removed. A match whose url
            // contains "configKey" was uploaded in this session and is not stored yet, so the
            // platform's normal delete is allowed for it.
            for(DynamicObject attach :attachments){
                String uid = attach.getDynamicObject("fbasedataid").getString("uid");
                String url = attach.getDynamicObject("fbasedataid").getString("url");
                if(StringUtils.isNotBlank(uid) && uid.equals(curDeleteUid) && url.contains("configKey")){
                    isTempAtt = true;
                    break;
                }
            }
            if(CollectionUtils.isEmpty(attachments) || isTempAtt){
                return;
            }
            // The helper's result replaces the field value, so the attachment drops out of this
            // form only and its stored record remains.
            Object[] fbasedataids = SupplierChangeUtil.listeneRemoveAttachEdit(attachments,beforeAttachmentRemoveEvent);
            this.getModel().setValue(attpropertyName,fbasedataids);
            //缓存可以删除的附件的id，并将可以删除的附件的id进行回传前端的缓存
            CacheKey key = new CacheKey(-1, -1, attpropertyName, this.getView().getPageId(), "SuccessAttIds");
            String cacheKey = SerializationUtils.toJsonString(key);
            IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            Map<Object, Object> successAttIdsMap = new HashMap<>();
            String successAttIdsMapJson = (String)proxy.getViewState(cacheKey);
            if (StringUtils.isNotBlank(successAttIdsMapJson)) {
                successAttIdsMap = JSON.parseObject(successAttIdsMapJson, Map.class);
            }
            successAttIdsMap.remove(curDeleteUid);
            proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));
            //提示用户，临时删除
            beforeAttachmentRemoveEvent.setCancel(true);
            beforeAttachmentRemoveEvent.setMsg(ResManager.loadKDString("该附件已临时删除，若要永久删除，请生成变更单并且变更生效。", "SrmSupplierChgEdit_10", "scm-srm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes prompt, because edits here are stored through the change
        // bill and not on this form.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Clears the changed flag before every operation, so operations that check for modified
        // data do not treat this form as dirty.
        this.getView().getModel().setDataChanged(false);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        // Only the "change" operation is validated here; every other operation passes through
        // unchanged.
        if ("change".equals(operate)) {
            TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // All four checks follow the same rule. A row whose url is a temporary download link
            // must still be in the temp file cache. The first missing file cancels the operation,
            // shows a message with its name and returns, so later panels are not checked.
            AttachmentPanel ownershipAttachmentPanel = this.getControl(COMPANYEQUITYSTRUCTIREATT);
            if (ownershipAttachmentPanel != null) {
                List<Map<String, Object>> ownershipAttdatas = ownershipAttachmentPanel.getAttachmentData();
                for (Map<String, Object> attdata : ownershipAttdatas) {
                    String tempUrl = String.valueOf(attdata.get("url"));
                    if (tempUrl.contains("tempfile/download.do?configKey")) {
                        if (!downLoad.exists(tempUrl)) {
                            String name = String.valueOf(attdata.get("name"));
                            getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("股权结构附件：%1 保存失败，请重新上传。", "SrmSupplierChgEdit_0", "scm-srm-formplugin", new Object[0]), "SrmSupplierChgEdit_0", "scm-srm-formplugin", new Object[]{name}));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            AttachmentPanel attachmentPanel = this.getControl(ATTACHMENTPANEL);
            if (attachmentPanel != null) {
                List<Map<String, Object>> attdatas = attachmentPanel.getAttachmentData();
                for (Map<String, Object> attdata : attdatas) {
                    String tempUrl = String.valueOf(attdata.get("url"));
                    if (tempUrl.contains("tempfile/download.do?configKey")) {
                        if (!downLoad.exists(tempUrl)) {
                            String name = String.valueOf(attdata.get("name"));
                            getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("资质信息附件 %1 保存失败，请重新上传。", "SrmSupplierChgEdit_2", "scm-srm-formplugin", new Object[0]), "SrmSupplierChgEdit_2", "scm-srm-formplugin", new Object[]{name}));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            AttachmentPanel relatedAttachmentPanel = this.getControl(RELATEDATTACHMENTPANEL);
            if (relatedAttachmentPanel != null) {
                List<Map<String, Object>> relatedAttdatas = relatedAttachmentPanel.getAttachmentData();
                for (Map<String, Object> attdata : relatedAttdatas) {
                    String tempUrl = String.valueOf(attdata.get("url"));
                    if (tempUrl.contains("tempfile/download.do?configKey")) {
                        if (!downLoad.exists(tempUrl)) {
                            String name = String.valueOf(attdata.get("name"));
                            getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("相关附件 %1 保存失败，请重新上传。", "SrmSupplierChgEdit_4", "scm-srm-formplugin", new Object[0]), "SrmSupplierChgEdit_4", "scm-srm-formplugin", new Object[]{name}));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            // The configured panels are checked last. If reading the configuration fails, the
            // error is only logged and the operation continues without these checks.
            try {
                Set<String> newAttachFields = SupplierChgConfigFieldsUtil.getNewAttachFields();
                for (String newAttachField : newAttachFields) {
                    AttachmentPanel newAttachment = this.getControl(newAttachField);
                    if (newAttachment != null) {
                        List<Map<String, Object>> newAttachmentdatas = newAttachment.getAttachmentData();
                        for (Map<String, Object> attdata : newAttachmentdatas) {
                            String tempUrl = String.valueOf(attdata.get("url"));
                            if (tempUrl.contains("tempfile/download.do?configKey")) {
                                if (!downLoad.exists(tempUrl)) {
                                    String name = String.valueOf(attdata.get("name"));
                                    getView().showErrorNotification(ResManager.loadResFormat(ResManager.loadKDString("附件 %1 保存失败，请重新上传。", "SrmSupplierChgEdit_6", "scm-srm-formplugin", new Object[0]), "SrmSupplierChgEdit_6", "scm-srm-formplugin", new Object[]{name}));
                                    e.setCancel(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                log.info("填写变更信息判断附件是否保存成功时读取配置异常" + ex.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs only after a "change" operation that succeeded.
        if (afterDoOperationEventArgs.getOperateKey().equals("change") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Primary key of the supplier on this form; it becomes the source id when attachments
            // are copied.
            long pk = (Long) this.getModel().getDataEntity().getPkValue();
            // Picks the newest change bill by create time for this supplier, created by the
            // current user and still in saved status, and treats it as the bill the operation just
            // produced.
            DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_supchange", "id", "supplier", this.getModel().getDataEntity().getLong("id"),"creator",Long.parseLong(RequestContext.get().getUserId()), "billstatus", BillStatusEnum.SAVE.getVal(),  null, null,null,"queryOneOrder","createtime desc");
            if(obj == null) {
                return;
            }
            // 获取变更单附件控件，复制附件
            List<Map<String, Object>> attachmentList = new ArrayList(10);
            try {
                Set<String> newAttachFields = SupplierChgConfigFieldsUtil.getNewAttachFields();
                // Maps each new-attachment field key to the matching old-attachment field key on
                // the change bill.
                Map<String, String> chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(false);
                for (String newAttchField : newAttachFields) {
                    AttachmentPanel newAttachment = this.getControl(newAttchField);
                    if (!Objects.nonNull(newAttachment)) {
                        continue;
                    }
                    List<Map<String, Object>> newAttachmentData = newAttachment.getAttachmentData();
                    // Copies this panel's uploads onto the change bill. The helper also strips
                    // soft-deleted temporary rows out of newAttachmentData.
                    DynamicObjectCollection newAttachmentCol = copyTempAttachmentToTargetBill(newAttachmentData, obj.getLong("id"), newAttchField);
                    // A panel is skipped when nothing was copied and remove() never marked it for
                    // a soft delete of a saved attachment; otherwise the supplier's current
                    // attachments are copied into the old field as the before-change snapshot.
                    if (newAttachmentCol.isEmpty() && null == this.getPageCache().get(newAttchField)) {
                        continue;
                    }
                    String oldAttachField = chgAttachFieldsMap.get(newAttchField);
                    AttachmentUtil.copyAttachment("srm_supplier", pk, newAttchField, "srm_supchange", obj.getLong("id"), oldAttachField);
                }
                // Gathers the attachments in both the new and the old fields of the change bill,
                // only to decide below whether the bill carries any change.
                for (Map.Entry<String, String> entry : chgAttachFieldsMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    attachmentList.addAll(AttachmentServiceHelper.getAttachments("srm_supchange", Long.valueOf(obj.getLong("id")), key));
                    attachmentList.addAll(AttachmentServiceHelper.getAttachments("srm_supchange", Long.valueOf(obj.getLong("id")), value));
                }
            } catch (Exception e) {
                log.info("填写变更信息复制附件到变更单时读取配置异常" + e.getMessage());
            }
            //附件列表和变更分录都为空时，没有变更项，删除该变更单
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getLong("id")), "srm_supchange");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection picchangedentry = dynamicObject.getDynamicObjectCollection("picchangedentry");
            // A bill with no attachments, no changed-field rows and no picture-change rows holds
            // no change, so it is deleted and the user is told nothing was modified.
            if (attachmentList.isEmpty() && entryentity.isEmpty() && picchangedentry.isEmpty()) {
                long changeId = obj.getLong("id");
                //删除变更单
                DynamicObject srmsupchange = BusinessDataServiceHelper.loadSingle(Long.valueOf(changeId), "srm_supchange");
                OperationServiceHelper.executeOperate("delete", "srm_supchange", new DynamicObject[] { srmsupchange }, null);
                this.getView().showTipNotification(ResManager.loadKDString("没有修改项，无法生成变更单。", "SrmSupplierChgEdit_5", "scm-srm-formplugin", new Object[0]));
                this.getView().updateView();
            } else {
                // Compares the contact person and phone on this form with the values stored on the
                // supplier to decide whether a confirmation dialog is needed.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String linkman = dataEntity.getString("linkman");
                String phone = dataEntity.getString("phone");
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                DynamicObject supplier = QueryServiceHelper.queryOne("srm_supplier", "id,linkman,phone",
                        new QFilter[]{new QFilter("id", "=", pkValue)});
                String tlinkman = supplier.getString("linkman");
                String tphone = supplier.getString("phone");
                DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
                DynamicObject supUser = null;
                Object bizpartnerPkValue;
                // Without a business partner, supUser stays null and no administrator comparison
                // is made.
                if (bizpartner != null) {
                    bizpartnerPkValue = bizpartner.getPkValue();
                    // 查询商家中的系统管理员
                    supUser = QueryServiceHelper.queryOne("pur_supuser", "id,user.name,user.phone,user.email,bizpartner.name",
                            new QFilter[]{new QFilter("bizpartner", "=", bizpartnerPkValue).and("isadmin","=","1")});
                }
                // 联系人和联系电话均未变更时，直接打开变更单
                if ((linkman == null || linkman.equals(tlinkman)) && (phone == null || phone.equals(tphone))) {
                    openSupChgPage(obj);
                } else {
                    // 联系人和联系电话与供应商信息不同时，弹出提示框
                    // 封装表单参数
                    Map<String, Object> paramMap = new HashMap<>(8);
                    paramMap.put("linkman", linkman);
                    paramMap.put("tlinkman", tlinkman);
                    paramMap.put("phone", phone);
                    paramMap.put("tphone", tphone);
                    // 表单标识
                    String selectForm = "pbd_chguserinfotips";
                    // 联系电话和系统管理员手机号或者邮箱相同
                    boolean exists = false;
                    if (supUser != null) {
                        String bizpartnerName = supUser.getString("bizpartner.name");
                        String userName = supUser.getString("user.name");
                        String userPhone = supUser.getString("user.phone");
                        String userEmail = supUser.getString("user.email");
                        // The new phone counts as the administrator's when it equals the
                        // administrator's phone or email.
                        if (phone != null && (phone.equals(userPhone) || phone.equals(userEmail))) {
                            exists = true;
                        }
                        // Builds the administrator summary for the tip form; the phone and email
                        // parts are added only when they are not blank.
                        StringBuilder msg = new StringBuilder();
                        msg.append(ResManager.loadResFormat("系统管理员姓名：【%1】", "SrmSupplierChgEdit_7", "scm-srm-formplugin", new Object[]{userName}));
                        if (StringUtils.isNotBlank(userPhone)) {
                            msg.append(ResManager.loadResFormat("手机号：【%1】", "SrmSupplierChgEdit_8", "scm-srm-formplugin", new Object[]{userPhone}));
                        }
                        if (StringUtils.isNotBlank(userEmail)) {
                            msg.append(ResManager.loadResFormat("邮箱：【%1】", "SrmSupplierChgEdit_9", "scm-srm-formplugin", new Object[]{userEmail}));
                        }
                        paramMap.put("adminmsg", msg.toString());
                        paramMap.put("bizpartnerName", bizpartnerName);
                    }
                    // 当前联系人与初始联系人相同，联系电话不相同且联系电话等于系统管理员手机号或者邮箱时，直接生成变更
                    if (linkman != null && linkman.equals(tlinkman) && !phone.equals(tphone) && exists) {
                        openSupChgPage(obj);
                    } else {
                        OpenFormUtil.openDynamicPage(this.getView(),
                                selectForm,
                                ShowType.Modal,
                                paramMap,
                                new CloseCallBack(SrmSupplierChgEdit.this, "chguser"));
                    }
                }
            }
        }
    }

    /**
     * Opens the change bill in a new main tab in edit mode and then closes this page.
     */
    private void openSupChgPage(DynamicObject obj) {
        Map<String, Object> paramMap = new HashMap<>();
        // The empty map means no custom parameters are passed to the change bill page.
        OpenFormUtil.openBasePage(getView(), "srm_supchange", obj.getLong("id"), BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);  // 打开变更单界面
        // 页面参数中带有变更单标识时，删除该变更单
        Object supchange_id = this.getView().getFormShowParameter().getCustomParams().get("supchange_id");
        Object supchange_billno = this.getView().getFormShowParameter().getCustomParams().get("supchange_billno");
        // When this page was opened with "supchange_billno" and "supchange_id" parameters, that
        // earlier change bill is deleted with validation skipped. A failed delete is only logged.
        if (supchange_billno != null) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "srm_supchange", new Object[]{supchange_id}, option);
            if (!operationResult.isSuccess()) {
                log.info("srm_supchange delete failed! billno : " + supchange_billno + operationResult.getAllErrorOrValidateInfo().toString());
            }
        }
        this.getView().close();

    }

    /**
     * 上传临时的附件数据保存到指定的单据
     * @param attdata 附件面板数据
     * @param targetBillId 目标单据ID
     * @param targetAttPanelKey 附件面板标识
     * @return DynamicObjectCollection 返回临时保存的附件信息
     */
    public DynamicObjectCollection copyTempAttachmentToTargetBill(List<Map<String, Object>> attdata, Object targetBillId, String targetAttPanelKey) {
        // Insertion-ordered map whose single entry is the target panel key mapped to its rows, in
        // the form saveTempAttachments expects.
        Map<String, Object> attachmentInfo = new LinkedHashMap();
        List<String> attNumberList = new ArrayList();
        boolean isNeedCopy = false;
        // An explicit iterator lets soft-deleted temporary rows be removed in place, so the
        // caller's list is changed too.
        Iterator iterator = attdata.iterator();
        while(iterator.hasNext()) {
            Map<String, Object> map = (Map)iterator.next();
            // Each row drops "lastModified" before it is saved.
            map.remove("lastModified");
            String uid = String.valueOf(map.get("uid"));
            // A uid counts as deleted when remove() stored it in the page cache.
            boolean isDeleted =  null != this.getPageCache().get(uid);
            if(!isDeleted){
                // Each kept uid goes into the list of attachments to copy by number, and a kept
                // temporary upload (url containing "configKey") requires a copy.
                attNumberList.add(uid);
                String tempUrl = (String)map.get("url");
                if (tempUrl.contains("configKey")) {
                    isNeedCopy = true;
                }
            }else {
                // A deleted temporary upload is dropped from the rows. A deleted saved attachment
                // still forces a copy, so the change bill reflects its absence. For example, with
                // rows u1 (saved, deleted) and u2 (saved, kept), the list is [u2] and the copy
                // runs.
                String tempUrl = (String)map.get("url");
                if (tempUrl.contains("configKey")) {
                    iterator.remove();
                } else {
                    isNeedCopy = true;
                }
            }
        }
        // If no copy is needed, an empty collection is returned, which afterDoOperation reads as
        // "nothing new in this panel".
        if (isNeedCopy) {
            // Copies the supplier's attachments whose uids are in attNumberList to the same panel
            // key on the change bill, then saves the remaining rows as attachments of that bill.
            AttachmentUtil.copyAttachmentByAttNumber("srm_supplier", (Long)this.getModel().getDataEntity().getPkValue(),targetAttPanelKey, "srm_supchange",(Long)targetBillId,targetAttPanelKey,attNumberList);
            attachmentInfo.put(targetAttPanelKey, attdata);
            return AttachmentServiceHelper.saveTempAttachments("srm_supchange", targetBillId, "srm", attachmentInfo);
        }else{
            return new DynamicObjectCollection();
        }
    }

    /**
     * 移除附件时记录到页面缓存，已保存的附件只做临时删除
     */
    public void remove(UploadEvent evt) {
        // Only removals from attachment panels are handled; other sources are ignored.
        if (evt.getSource() instanceof AttachmentPanel) {
            AttachmentPanel attachmentPanel = (AttachmentPanel)evt.getSource();
            List<Map<String, Object>> oldAttdata = attachmentPanel.getAttachmentData();
            List<Map<String, Object>> newAttdata = new ArrayList<>();
            TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Only the first removed url entry is considered.
            Map<String, String> indexMap = ((Map)evt.getUrls()[0]);
            String tempUrl = String.valueOf(indexMap.get("url"));
            // If a temporary upload's file has already expired, nothing is recorded and the panel
            // is left as is.
            if (tempUrl.contains("tempfile/download.do?configKey")) { //临时文件已不存在时不处理
                if (!downLoad.exists(tempUrl)) {
                    return;
                }
            }
            // Rebuilds the panel's data without the removed uid and without uids already
            // soft-deleted, so earlier soft deletes stay hidden after the rebind.
            String uid = indexMap.get("uid");
            for (Map<String, Object> map : oldAttdata) {
                String oldUid = (String)map.get("uid");
                boolean isdeleted =  null != this.getPageCache().get(oldUid);
                if(!isdeleted && !uid.equals(oldUid)){
                    newAttdata.add(map);
                }
            }
            // Recording the uid makes copyTempAttachmentToTargetBill treat it as deleted.
            this.getPageCache().put(uid,"1");
            attachmentPanel.bindData(newAttdata);
            // For a saved attachment, the panel key is recorded so afterDoOperation still copies
            // the panel's snapshot, and the platform removal is cancelled so the stored file
            // survives. Temporary uploads are removed normally.
            if (!tempUrl.contains("tempfile/download.do?configKey")) {
                this.getPageCache().put(attachmentPanel.getKey(),"1");
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Acts only for the "group" field, limiting the choices by the bill's "org". When the org
        // is empty, null is passed on.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("group".equals(fieldKey)) {
            DynamicObject aptitudeBill = getModel().getDataEntity();
            DynamicObject purorg = aptitudeBill.getDynamicObject("org");
            SrmSupplierGroup.beforeF7Select(beforeF7SelectEvent, (purorg == null ? null : purorg.getLong("id")));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens the attachment list for each entry attachment field whose name matches the clicked
        // field.
        String fieldName = hyperLinkClickEvent.getFieldName();
        List<AttachmentProp> entryAttachPro = getEntryAttachPros();
        for (AttachmentProp attachmentProp : entryAttachPro) {
            String attachmentPropname = attachmentProp.getName();
            if (fieldName.equals(attachmentPropname)) {
                bulidOpenEntryUploadViewArgs(hyperLinkClickEvent, attachmentProp.getParent().getName(), attachmentPropname);
            }
        }
    }

    /**
     * 获取所有在分录中的附件字段
     * @return
     */
    public List<AttachmentProp> getEntryAttachPros() {
        // Scans one level deep: attachment properties that sit directly in the row type of a
        // top-level entry. Attachments in the main object are not included.
        List<AttachmentProp> entryAttachPro = new ArrayList<>(12);
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        List<IDataEntityProperty> entryProp = properties.stream().filter(x -> x instanceof EntryProp).collect(Collectors.toList());
        for (IDataEntityProperty iDataEntityProperty : entryProp) {
            EntryProp iDataEntryPropProperty = (EntryProp) iDataEntityProperty;
            IDataEntityType itemType = iDataEntryPropProperty.getItemType();
            DataEntityPropertyCollection itemTypeproperties = itemType.getProperties();
            for (IDataEntityProperty itemTypeproperty : itemTypeproperties) {
                if (itemTypeproperty instanceof AttachmentProp) {
                    entryAttachPro.add((AttachmentProp) itemTypeproperty);
                }
            }
        }
        return entryAttachPro;
    }

    /**
     * 构建打开分录上的附件的参数
     *
     * @param hyperLinkClickEvent
     * @param entryName
     * @param controlKey
     */
    public void bulidOpenEntryUploadViewArgs(HyperLinkClickEvent hyperLinkClickEvent, String entryName,String controlKey) {
        // The row index from the click selects the entry row whose attachments are shown.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Fetching with true includes the entry rows in the returned data entity.
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        if (!CollectionUtils.isEmpty(entry)) {
            AttachmentEdit attachmentfield1 = this.getControl(controlKey);
            DynamicObject dynamicObject = entry.get(rowIndex);
            MulBasedataDynamicObjectCollection attachmentfield = (MulBasedataDynamicObjectCollection) dynamicObject.getDynamicObjectCollection(controlKey);
            if (Objects.nonNull(attachmentfield)) {
                // Collects the ids of the referenced attachment records from the row's multi-value
                // field.
                List<Long> fbasedataid_ids = attachmentfield.stream().map(x-> x.getLong("fbasedataid_id")).collect(Collectors.toList());
                String pageId = this.getView().getPageId();
                // The callback's action id is the field key, which closedCallBack matches against
                // the entry attachment names to write the result back.
                CloseCallBack closeCallBack = new CloseCallBack(this, controlKey);
                FormShowParameter formShowParameter = openEntryUploadView(fbasedataid_ids,controlKey,attachmentfield1, rowIndex, pageId, closeCallBack, this.getModel());
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        List<AttachmentProp> entryAttachPros = getEntryAttachPros();
        // A close whose action id equals an entry attachment field name comes from the attachment
        // list opened by a grid link.
        for (AttachmentProp entryAttachPro : entryAttachPros) {
            String name = entryAttachPro.getName();
            if (actionId.equals(name)) {
                Map<String, Object> returnValue = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if(Objects.nonNull(returnValue)) {
                    // A change is applied only when "isChanged" is true. For example,
                    // {isChanged:true, data:[101,102], r:2} sets that field on row 2 to ids 101
                    // and 102.
                    boolean dataChanged = Boolean.parseBoolean(String.valueOf(returnValue.get("isChanged")));
                    if (dataChanged) {
                        List<Object> ids = (List<Object>) returnValue.get("data");
                        int row = (int) returnValue.get("r");
                        this.getModel().setValue(name, ids.toArray(),row);
                    }
                }
            }
        }
        // 联系人信息变更提示页关闭后，保存返回的参数并打开变更单
        if (actionId.equals("chguser")) {
            if (returnData == null) {
                return;
            }
            // Finds the change bill with the same query that afterDoOperation uses: newest by
            // create time, this supplier, the current user, saved status.
            DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_supchange", "id", "supplier", this.getModel().getDataEntity().getLong("id"),"creator",Long.parseLong(RequestContext.get().getUserId()), "billstatus", BillStatusEnum.SAVE.getVal(),  null, null,null,"queryOneOrder","createtime desc");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(obj.get("id"), "srm_supchange");
            // Stores the dialog's returned data in "paramchguser" on the change bill and saves it
            // before the bill is opened.
            dynamicObject.set("paramchguser", returnData);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            Map<String, Object> paramMap = new HashMap<>();
            // The rest mirrors openSupChgPage: open the bill, delete an earlier bill passed in the
            // page parameters, close this page.
            OpenFormUtil.openBasePage(getView(), "srm_supchange", obj.getLong("id"), BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, null);
            Object supchange_id = this.getView().getFormShowParameter().getCustomParams().get("supchange_id");
            Object supchange_billno = this.getView().getFormShowParameter().getCustomParams().get("supchange_billno");
            if (supchange_billno != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
                OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "srm_supchange", new Object[]{supchange_id}, option);
                if (!operationResult.isSuccess()) {
                    log.info("srm_supchange delete failed! billno : " + supchange_billno + operationResult.getAllErrorOrValidateInfo().toString());
                }
            }
            this.getView().close();
        }
    }

    /**
     * 构建打开分录附件列表的表单参数
     * @param fbasedataid_ids 附件id
     * @param key 当前所在的字段的标识
     * @param attachmentfield 附件字段控件
     * @param rowIndex 当前所在的分录行
     * @param pageId 动态表单的pageId
     * @param closeCallBack 子页面关闭后返回的监听
     * @param model 当前单据的数据模型
     * @return
     */
    public static FormShowParameter openEntryUploadView(List<Long> fbasedataid_ids, String key, AttachmentEdit attachmentfield, int rowIndex, String pageId, CloseCallBack closeCallBack, IDataModel model) {
        // Builds the parameters for the modal "pbd_attachment" form from the bill type, primary
        // key, number and field limits. The values under "r" and the field key come back through
        // closedCallBack.
        String entityNum = model.getDataEntityType().getName();
        Object pkValue = model.getDataEntity().getPkValue();
        String billNo = model.getDataEntity().getString("number");
        // 必填-- 是否锁定
        boolean islock = false;
        AttachmentProp property  = (AttachmentProp) attachmentfield.getProperty();
        Map<String, Object> value = new HashMap<>(12);
        // 必填-- 附件值
        value.put("v", fbasedataid_ids);
        // 必填--是否锁定
        value.put("l", islock);
        // 必填--关联行ID
        value.put("r", rowIndex);
        // 必填--本地文件pageId,存放本地文件
        value.put("tempAttPageId", pageId);
        // 必填-- 附件最大数量
        value.put("maxAtmCount", property.getMaxAtmCount());
        // 必填-- 附件大小
        value.put("maxAtmSize", property.getMaxAtmSize());
        // 必填-- 排序字段
        value.put("sortField", "uploadTime");
        // 必填-- asc/desc排序
        value.put("sortType", "ASC");
        // 必填--当前界面的标识
        value.put("entityNum", entityNum);
        value.put("logEntityNum", entityNum);
        // 必填--当前单据的主键
        value.put("billPkId", pkValue == null ? "" : pkValue.toString());
        // 必填--当前附件的key
        value.put("attKey", "attachmentfield");
        value.put("k", "attachmentfield");
        // 必填-- 附件对应的数据表
        value.put("tableName", attachmentfield.getTableName());
        // 单据编号
        value.put("billno", billNo);
        // 当前字段的标识
        value.put("controlkey", key);
        // 附件字段所在的分录
        value.put("parent", property.getParent().getName());
        // The list opens as a modal dialog with the given close callback.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pbd_attachment");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(value);
        formShowParameter.setCloseCallBack(closeCallBack);
        return formShowParameter;
    }

}
