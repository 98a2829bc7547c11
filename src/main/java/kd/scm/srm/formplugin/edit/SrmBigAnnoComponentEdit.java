/*
 * Edits a configuration whose "showfiledentry" rows each name a display field. Each row's
 * "subentryentity" sub-rows map that field to a field on a notice form such as "bid_announcement"
 * or "sou_notice". New data is seeded with four rows, and only the status row carries the issys
 * flag. issys rows are locked through enable toggles when data is bound and on each row click, and
 * beforeItemClick refuses delete and sub-entry edits on them. On save, every non-system mapping is
 * checked against the target form's metadata, and the noticeform picker hides forms already mapped
 * in the selected row.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SrmBigAnnoComponentEdit extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("advcontoolbarap1", "advcontoolbarap", "advconbaritemap4");
        this.addItemClickListeners("advcontoolbarap1", "advconbaritemap4","advcontoolbarap");
        final EntryGrid entryentity = this.getView().getControl("showfiledentry");
        // Row clicks drive the per-row enable state of the sub-entry fields through
        // setClickFieldsEnable.
        entryentity.addRowClickListener(this);

        final BasedataEdit noticeform = (BasedataEdit) this.getView().getControl("noticeform");
        noticeform.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection showfiledentry = getModel().getDataEntity(true).getDynamicObjectCollection("showfiledentry");
        // Seeding happens only when the entry arrives empty, so rows supplied by the new data are
        // kept as they are.
        if (CollectionUtils.isEmpty(showfiledentry)) {
            DynamicObject noticenameRow = showfiledentry.addNew();
            noticenameRow.set("fieldnumber", "noticename");
            noticenameRow.set("fieldname", ResManager.loadResFormat(ResManager.loadKDString("公告名称", "SrmBigAnnoComponentEdit_0", "scm-srm-formplugin"), "SrmBigAnnoComponentEdit_2", "scm-srm-formplugin"));
            DynamicObject entityobjectObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            // Loads the two bos_entityobject records by their keys so that the noticeform
            // reference can hold the loaded object, not just its id.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(new Object[]{"sou_notice", "bid_announcement"}, entityobjectObject.getDynamicObjectType());
            DynamicObjectCollection noticenamesub = noticenameRow.getDynamicObjectCollection("subentryentity");
            DynamicObject bidnoticenamesub = noticenamesub.addNew();
            // The loop keeps the record whose primary key is "bid_announcement". noticeform_id is
            // then set directly, so the id is present even when the load returned no such record.
            for (DynamicObject dynamicObject : dynamicObjects) {
                Object pkValue = dynamicObject.getPkValue();
                if ("bid_announcement".equals(pkValue.toString())) {
                    bidnoticenamesub.set("noticeform", dynamicObject);
                }
            }
            bidnoticenamesub.set("noticeform_id", "bid_announcement");
            bidnoticenamesub.set("noticefield", "annotitle");
            DynamicObject sounoticenamesub = noticenamesub.addNew();
            for (DynamicObject dynamicObject : dynamicObjects) {
                Object pkValue = dynamicObject.getPkValue();
                if ("sou_notice".equals(pkValue.toString())) {
                    sounoticenamesub.set("noticeform", dynamicObject);
                }
            }
            sounoticenamesub.set("noticeform_id", "sou_notice");
            sounoticenamesub.set("noticefield", "noticetitle");

            DynamicObject statusRow = showfiledentry.addNew();
            statusRow.set("fieldnumber", "status");
            statusRow.set("fieldname", ResManager.loadResFormat(ResManager.loadKDString("状态", "SrmBigAnnoComponentEdit_1", "scm-srm-formplugin"), "SrmBigAnnoComponentEdit_3", "scm-srm-formplugin"));
            // Only this row is marked issys. It therefore gets locked by setfieldsEnable and
            // guarded by beforeItemClick, and it has no sub-rows.
            statusRow.set("issys", true);

            DynamicObject orgRow = showfiledentry.addNew();
            orgRow.set("fieldnumber", "orgname");
            orgRow.set("fieldname", ResManager.loadResFormat(ResManager.loadKDString("组织", "SrmBigAnnoComponentEdit_2", "scm-srm-formplugin"), "SrmBigAnnoComponentEdit_4", "scm-srm-formplugin"));
            DynamicObjectCollection orgRowsub = orgRow.getDynamicObjectCollection("subentryentity");
            DynamicObject sounoticeorgsub = orgRowsub.addNew();
            // The org row's sub-rows set only noticeform_id and no loaded object. Both forms map
            // to their own "org" field.
            sounoticeorgsub.set("noticeform_id", "bid_announcement");
            sounoticeorgsub.set("noticefield", "org");
            DynamicObject bidnoticeorgsub = orgRowsub.addNew();
            bidnoticeorgsub.set("noticeform_id", "sou_notice");
            bidnoticeorgsub.set("noticefield", "org");

            DynamicObject publishtimeRow = showfiledentry.addNew();
            publishtimeRow.set("fieldnumber", "publishtime");
            publishtimeRow.set("fieldname", ResManager.loadResFormat(ResManager.loadKDString("发布时间", "SrmBigAnnoComponentEdit_3", "scm-srm-formplugin"), "SrmBigAnnoComponentEdit_5", "scm-srm-formplugin"));
            DynamicObjectCollection publishtimeRowsub = publishtimeRow.getDynamicObjectCollection("subentryentity");
            DynamicObject bidpublishtimeRowsub = publishtimeRowsub.addNew();
            bidpublishtimeRowsub.set("noticeform_id", "bid_announcement");
            // The two forms keep the publish time under different fields: "publishdate" on
            // bid_announcement and "billdate" on sou_notice.
            bidpublishtimeRowsub.set("noticefield", "publishdate");
            DynamicObject soupublishtimeRowsub = publishtimeRowsub.addNew();
            soupublishtimeRowsub.set("noticeform_id", "sou_notice");
            soupublishtimeRowsub.set("noticefield", "billdate");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int[] selectRows =  entryGrid.getSelectRows();
        if("showfiledentry" .equals(entryGrid.getKey())){
            // Only the first selected row decides the enable state, even when several rows are
            // selected.
            setClickFieldsEnable(selectRows[0]);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setfieldsEnable();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getOperationKey();
        DynamicObjectCollection showfiledentry = getModel().getDataEntity(true).getDynamicObjectCollection("showfiledentry");

        // The guard covers deleting an entry row, deleting a sub-row and adding a sub-row. Any
        // other item key passes through untouched.
        if("deleteentry".equals(itemKey) || "deletesubentry".equals(itemKey) || "newsubentry".equals(itemKey)){
            EntryGrid list = this.getView().getControl("showfiledentry");
            int[] selectRows =  list.getSelectRows();

            // An empty selection is refused with the same preset-data message, so these operations
            // always need a selected row.
            if(Objects.isNull(selectRows) || selectRows.length == 0){
                this.getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("预置数据不可删除或修改。", "SrmBigAnnoComponentEdit_4", "scm-srm-formplugin"),"SrmBigAnnoComponentEdit_6", "scm-srm-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Every selected row is checked without stopping early. The message is shown once per
            // selected system row, and any single one cancels the operation.
            for(int selectRow : selectRows){
                DynamicObject dynamicObject = showfiledentry.get(selectRow);
                boolean issys = dynamicObject.getBoolean("issys");
                if(issys){
                    this.getView().showMessage(ResManager.loadResFormat(ResManager.loadKDString("预置数据不可删除或修改。", "SrmBigAnnoComponentEdit_4", "scm-srm-formplugin"), "SrmBigAnnoComponentEdit_6", "scm-srm-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    private void setfieldsEnable() {
        DynamicObjectCollection showfiledentry = getModel().getDataEntity(true).getDynamicObjectCollection("showfiledentry");
        if (!CollectionUtils.isEmpty(showfiledentry)) {
            for (int i = 0; i < showfiledentry.size(); i++) {
                DynamicObject showfiledDy = showfiledentry.get(i);
                boolean issys = showfiledDy.getBoolean("issys");
                if (issys) {
                    // Only fieldnumber is locked on system rows, so their fieldname remains
                    // editable.
                    getView().setEnable(false, i, "fieldnumber");
                    DynamicObjectCollection subentryentity = showfiledDy.getDynamicObjectCollection("subentryentity");
                    // Sub-entry fields are disabled by sub-row index k alone, with no parent row
                    // index. setClickFieldsEnable later re-enables them by the same indices.
                    for (int k = 0; k < subentryentity.size(); k++) {
                        getView().setEnable(false, k, "noticefield");
                        getView().setEnable(false, k, "noticeform");
                    }
                }

            }
        }
    }

    private void setClickFieldsEnable(int selectRow ){
        DynamicObjectCollection showfiledentry = getModel().getDataEntity(true).getDynamicObjectCollection("showfiledentry");
        DynamicObject showfiledDy = showfiledentry.get(selectRow);
        boolean issys = showfiledDy.getBoolean("issys");
        DynamicObjectCollection subentryentity = showfiledDy.getDynamicObjectCollection("subentryentity");
        // Non-system rows re-enable the sub-entry fields, so locks left by an earlier click on a
        // system row are undone.
        if(!issys){
            for (int k = 0; k < subentryentity.size(); k++) {
                getView().setEnable(true, k, "noticefield");
                getView().setEnable(true, k, "noticeform");
            }
        }else {
            for (int k = 0; k < subentryentity.size(); k++) {
                getView().setEnable(false, k, "noticefield");
                getView().setEnable(false, k, "noticeform");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        // Metadata validation runs only for the save operation. Other operations pass without it.
        if ("save".equals(key)) {
            DynamicObjectCollection showfiledentry = getModel().getDataEntity(true).getDynamicObjectCollection("showfiledentry");
            for (DynamicObject showfiledDy : showfiledentry) {
                boolean issys = showfiledDy.getBoolean("issys");
                if (!issys) {
                    DynamicObjectCollection subentryentity = showfiledDy.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject dynamicObject : subentryentity) {
                        DynamicObject noticeform = dynamicObject.getDynamicObject("noticeform");
                        String noticefield = dynamicObject.getString("noticefield");
                        // Sub-rows missing either the form or the field name are skipped, not
                        // rejected.
                        if (Objects.nonNull(noticeform) && !StringUtils.isEmpty(noticefield)) {
                            String number = noticeform.getString("number");
                            // The form's number selects its entity metadata. properties.get
                            // returns null when that form has no field with the given name.
                            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(number).getProperties();
                            IDataEntityProperty iDataEntityProperty = (IDataEntityProperty) properties.get(noticefield);
                            if (Objects.isNull(iDataEntityProperty)) {
                                // The loop keeps checking after the first failure. Each missing
                                // pair cancels the save and shows a tip naming the form number and
                                // the field.
                                args.setCancel(true);
                                this.getView().showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("“%1”表单不存在字段：%2。", "SrmBigAnnoComponentEdit_5", "scm-srm-formplugin"),  "SrmBigAnnoComponentEdit_5", "scm-srm-formplugin", new Object[]{number, noticefield}));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("noticeform".equals(name)) {
            EntryGrid list = this.getView().getControl("showfiledentry");
            int[] selectRows =  list.getSelectRows();
            // With no selected row there is nothing to compare against, so the picker opens
            // without the extra filter.
            if(selectRows.length == 0){
                return;
            }
            DynamicObjectCollection showfiledentry = getModel().getDataEntity(true).getDynamicObjectCollection("showfiledentry");
            DynamicObject showfile = showfiledentry.get(selectRows[0]);
            DynamicObjectCollection subentryentity = showfile.getDynamicObjectCollection("subentryentity");
            // Collects the numbers of the forms already chosen in this row's sub-rows; sub-rows
            // without a form add nothing.
            List<String> formIds = new ArrayList(2);

            for (DynamicObject dynamicObject : subentryentity) {
                DynamicObject noticeform = dynamicObject.getDynamicObject("noticeform");
                if(Objects.nonNull(noticeform)){
                    formIds.add(noticeform.getString("number"));
                }
            }

            List<QFilter> customQFilters = new ArrayList<>(2);
            // Excludes the collected numbers. For example, if the row already maps
            // bid_announcement, that form is no longer offered, which keeps one form from being
            // mapped twice in a row.
            QFilter qFilter = new QFilter("number", "not in", formIds);
            customQFilters.add(qFilter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
        }
    }

}
