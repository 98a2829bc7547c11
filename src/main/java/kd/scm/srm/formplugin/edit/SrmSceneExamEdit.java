/*
 * Drives the edit form of the on-site review bill: it narrows F7 lists, keeps supplier-derived
 * header fields and the category entry in step with the header, and keeps the inspector entry in
 * step with the judger entry. Field changes arrive in propertyChanged, which dispatches to private
 * helpers; a changed judger, or deleted judger rows, rebuilds the inspector rows through
 * buildInspectEntry. Two pieces of state link the calls: beforeDeleteJudgerSet, filled before an
 * auditdeleteentry runs and cleared after the rebuild that follows it, and the page-cache key
 * curjudger, written when a judger F7 opens and removed after each rebuild. Before submit,
 * duplicate category and inspector rows are removed, and the mobile review action saves the bill
 * both before and after it runs, only logging a failed save.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.enums.SrmSceneResultEnum;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * Besides being a bill plugin it is itself the F7 select listener, so the lambdas registered below
 * all forward to beforeF7Select.
 */
public class SrmSceneExamEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Judger values captured just before an auditdeleteentry operation; reBuildInspectEntry drops
     * these people from the kept inspector rows, and afterDoOperation empties the set once the
     * rebuild is done so later judger edits are not affected.
     */
    private Set<DynamicObject> beforeDeleteJudgerSet = new HashSet<>(16);

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Cancels the default detail view of the linked record and opens the srm_aptitudeexam form
        // for the same primary key instead.
        BasedataEdit aptitudeno = (BasedataEdit) this.getControl("aptitudeno");
        aptitudeno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
                "srm_aptitudeexam", "srm_aptitudeexam"));
        });
        // Same redirection for the linked record, opening it in the srm_improve form.
        BasedataEdit improvebillno = (BasedataEdit) this.getControl("improvebillno");
        improvebillno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),
                "srm_improve", "srm_improve"));
        });
        // The three F7 fields share one handler, which branches on the field name.
        BasedataEdit category = (BasedataEdit) this.getControl("category");
        category.addBeforeF7SelectListener(x -> beforeF7Select(x));
        BasedataEdit material = (BasedataEdit) this.getControl("material");
        material.addBeforeF7SelectListener(x -> beforeF7Select(x));
        BasedataEdit judger = (BasedataEdit) this.getControl("judger");
        judger.addBeforeF7SelectListener(x -> beforeF7Select(x));
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "supplier", "org");
        SrmCommUtil.addAptitudeNoBeforeF7Listener(this);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("category".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The group-standard helper is applied to the list parameter first, with the "srm"
            // key, and any level filter below is added on top of what it sets.
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // The level filter on categories is added only when the org has category configuration
            // enabled and a level is configured; otherwise the list is left as the helper set it.
            Boolean isCategory = SrmCategoryConfigUtil.isCategory(org);
            if (isCategory) {
                String level = SrmCategoryConfigUtil.getCategoryLeve(org);
                if (level != null && !level.isEmpty()) {
                    QFilter qFilter = new QFilter("level", "=", Integer.valueOf(level));
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }
        } else if ("material".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // Unlike the category branch, materials are limited by the level regardless of the
            // org's category switch, provided the level is a non-empty number.
            String level = SrmCategoryConfigUtil.getCategoryLeve(org);
            if (StringUtils.isNotEmpty(level) && StringUtils.isNumeric(level)) {
                // Materials are filtered indirectly: first the ids of all material groups at that
                // level, then an "in" filter on the material's group. Example: level "2" with
                // groups 10 and 11 at that level gives group.id in [10, 11]; if no group has that
                // level, no filter is added and the full list is shown.
                DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup", "id",
                    new QFilter[] {new QFilter("level", "=", Integer.valueOf(level))});
                if (!CollectionUtils.isEmpty(groups)) {
                    List<Long> ids = groups.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("group.id", "in", ids);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        } else if ("judger".equals(fieldKey)) {//判定人专用缓存
            // Records the judger currently in the row before the user picks a replacement, so the
            // following rebuild can leave this person out of the kept inspector rows; an empty row
            // caches nothing.
            int row = beforeF7SelectEvent.getRow();
            DynamicObject judger =
                this.getModel().getEntryEntity("auditentryentity").get(row).getDynamicObject("judger");
            if (judger != null) {
                this.getPageCache().put("curjudger", judger.getPkValue().toString());
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Reloads the scene result options for the bound supplier before visibility is adjusted.
        sceneSesult();
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if (enableNewAccessFlow) {
            // The four flag fields are hidden when the new access flow is enabled and shown
            // otherwise.
            this.getView().setVisible(false, new String[] {"isscene", "issample", "ismaterial", "isapprove"});
        } else {
            this.getView().setVisible(true, new String[] {"isscene", "issample", "ismaterial", "isapprove"});
        }
        setVisible();
    }

    /**
     * 如果单据是未保存状态，需要隐藏移动评审按钮
     */
    private void setVisible() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // A null primary key falls to the else branch and shows the button; only the "0" key hides
        // it.
        if (pkValue != null && pkValue.toString().equals("0")) {
            this.getView().setVisible(false, new String[] {"mobileinspect", "mobileinspect"});
        } else {
            this.getView().setVisible(true, new String[] {"mobileinspect", "mobileinspect"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            // Only row deletion on the judger entry needs preparation; the snapshot must be taken
            // here because afterDoOperation sees the entry after the rows are gone.
            case "auditdeleteentry":
                initJudgerInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 因为删除分录的时候value会置空,所以删除之前先将判定人记录下来,供重构未删除的判定人使用
     */
    private void initJudgerInfo() {
        // Emptied first so judgers from an earlier delete cannot leak into this one.
        beforeDeleteJudgerSet.clear();
        DynamicObject model = this.getModel().getDataEntity(true);
        DynamicObjectCollection auditEntryEntity = model.getDynamicObjectCollection("auditentryentity");
        for (DynamicObject auditEntryEntityRow : auditEntryEntity) {
            DynamicObject judger = auditEntryEntityRow.getDynamicObject("judger");
            // Rows with no judger add null to the set, which the removal loops in
            // reBuildInspectEntry tolerate because the map never holds a null key.
            beforeDeleteJudgerSet.add(judger);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 操作后要调用
        setVisible();
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "inspectnewentry":
                // Makes sure the inspector entry has a leader after a new row is added.
                addDefault("inspectentryentity", "isleader");
                break;
            case "auditdeleteentry":
                // The rebuild reads beforeDeleteJudgerSet, so it must run before the set is
                // cleared.
                buildInspectEntry();
                beforeDeleteJudgerSet.clear();
                break;
            case "mobileinspect":
                // Saves the whole bill through the srm_sceneexam save operation with no extra
                // options; a failure is only logged, and the operation result is left as is.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                OperationResult saveoperationResult =
                    SaveServiceHelper.saveOperate("srm_sceneexam", new DynamicObject[] {dataEntity}, null);
                // 自动保存失败时记录日志
                if (!saveoperationResult.isSuccess()) {
                    log.info("点击移动评审并下推移动评审单后现场评审自动保存失败" + saveoperationResult.getAllErrorOrValidateInfo()
                        + saveoperationResult.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验列表中是否有默认，如果没有默认值，那么将列表中最后一个行默认为默认
     * 
     * @param entryName 分录名称
     * @param defaultField 默认字段
     */
    private void addDefault(String entryName, String defaultField) {
        // Leader flags are compared as the string "true"; when none is found, the last row, which
        // after inspectnewentry is the new one, is set to "1". Example: three rows with no leader
        // sets the flag on row index 2.
        DynamicObjectCollection entry = this.getModel().getEntryEntity(entryName);
        boolean hasDefault = false;
        for (DynamicObject entryRow : entry) {
            String isdefault = entryRow.getString(defaultField);
            if (isdefault.equals("true")) {
                hasDefault = true;
                break;
            }
        }
        if (!hasDefault) {
            this.getModel().setValue(defaultField, "1", entry.size() - 1);
        }
    }

    private void setEntryEntityEnable() {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        // Only the first change in the set supplies the row index; header fields also read it, but
        // only the entry cases use it.
        int rowIndex = propertyChangedArgs.getChangeSet()[0].getRowIndex();
        String propertyName = propertyChangedArgs.getProperty().getName();
        switch (propertyName) {
            case "org":
            case "supplier":
                // Aptitude number is refreshed first, then the scene result options and supplier
                // contact fields, and setCategory runs last because it reads the aptitudeno value
                // that the first helper may have changed.
                SrmBillEditUtil.setAptitudeNo(this.getModel(), "isscene", "hasscene");
                sceneSesult();
                suplierChang();
                setCategory();
                break;
            case "aptitudeno":
                // The helper refills the category entry from the selected aptitude record, then
                // setCategory locks or unlocks that entry.
                SrmBillEditUtil.setCategory((AbstractFormDataModel) this.getModel());
                setCategory();
                break;
            case "categorytype":
                // Switching the row's category type to "A" clears only category; "B" clears both
                // category and material.
                String categorytype = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity").get(rowIndex).getString("categorytype");
                if (categorytype.equals("A")) {
                    this.getModel().setValue("category", null, rowIndex);
                    break;
                }
                if (categorytype.equals("B")) {
                    this.getModel().setValue("category", null, rowIndex);
                    this.getModel().setValue("material", null, rowIndex);
                }
                break;
            case "category":
                categorytype = this.getModel().getEntryRowEntity("entryentity", rowIndex).getString("categorytype");
                if (categorytype.equals("B")) {
                }
                break;
            case "material":
                // A chosen material sets the row's category from its material group under the
                // standard numbered "JBFLBZ"; a material with no group there, or a cleared
                // material, empties category.
                DynamicObject materialObj = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity").get(rowIndex).getDynamicObject("material");
                if (materialObj != null) {
                    Long materialId = materialObj.getLong("id");
                    DynamicObject materialDyo = QueryServiceHelper.queryOne("bd_materialgroupdetail", "group.id",
                        new QFilter[] {new QFilter("standard.number", "=", "JBFLBZ"),
                            new QFilter("material.id", "=", materialId)});
                    if (materialDyo == null) {
                        this.getModel().setValue("category", null, rowIndex);
                        break;
                    }
                    Long groupId = materialDyo.getLong("group.id");
                    DynamicObject mateGroup = BusinessDataServiceHelper.loadSingle("bd_materialgroup",
                        "fullname,masterid,name,number", new QFilter[] {new QFilter("id", "=", groupId)});
                    // Category type is set before category because the categorytype branch above
                    // clears category; writing them the other way round would risk wiping the new
                    // value when that change is handled.
                    this.getModel().setValue("categorytype", "A", rowIndex);
                    this.getModel().setValue("category", mateGroup, rowIndex);
                } else {
                    this.getModel().setValue("category", null, rowIndex);
                }
                break;
            case "isleader":
                // Enforces at most one checked leader in the inspector entry.
                setDefault("inspectentryentity", "isleader", rowIndex);
                break;
            case "judger":
                // Any judger change rebuilds the inspector rows from the judger entry.
                buildInspectEntry();// 判定表-->检查表
                break;
            default:
                break;
        }
    }

    /**
     * 根据判定人重构检查人
     */
    private void buildInspectEntry() {
        // The rebuild needs curjudger, so the cache entry is removed only afterwards, keeping a
        // stale key from excluding someone in a later rebuild; updateView is needed because rows
        // were changed directly on the data entity.
        reBuildInspectEntry();
        this.getPageCache().remove("curjudger");
        this.getView().updateView("inspectentryentity");
    }

    /**
     * 重构检查人分录：保留不是判定人的检查人，再按判定人去重追加检查人，并保证有一名组长
     */
    private void reBuildInspectEntry() {
        DynamicObject model = this.getModel().getDataEntity(true);
        DynamicObjectCollection auditEntryEntity = model.getDynamicObjectCollection("auditentryentity");//判定人
        DynamicObjectCollection inspectEntryEntity = model.getDynamicObjectCollection("inspectentryentity");//检查人
        // Maps each inspector to its leader flag; a person on several rows keeps the flag of the
        // last such row.
        Map<DynamicObject, Boolean> userMap = new HashMap<>(16);
        // Stays empty when no row is a leader, so it can never match a judger id below.
        String leaderId = "";//组长id
        //遍历检查人填入Map
        for (DynamicObject inspectEntryRow : inspectEntryEntity) {
            DynamicObject inspectstaff = inspectEntryRow.getDynamicObject("inspectstaff");
            boolean isleader = inspectEntryRow.getBoolean("isleader");
            // Remembered even if this person is also a judger, so the leader flag can be restored
            // on the judger row re-added below.
            if (isleader && inspectstaff != null) {
                leaderId = inspectstaff.getPkValue().toString();
            }
            if (inspectstaff == null) {
                continue;
            }
            userMap.put(inspectstaff, isleader);
        }

        //从Map中去掉判定人
        for (DynamicObject auditEntryEntityRow : auditEntryEntity) {
            DynamicObject judger = auditEntryEntityRow.getDynamicObject("judger");
            if (userMap.containsKey(judger)) {
                userMap.remove(judger);
            }
        }

        //从Map中去掉刚删除的判定人
        for (DynamicObject judger : beforeDeleteJudgerSet) {
            if (userMap.containsKey(judger)) {
                userMap.remove(judger);
            }
        }

        // 重建检查人时跳过当前正打开查询F7的判定人
        inspectEntryEntity.clear();
        String curjudger = this.getPageCache().get("curjudger");
        boolean hasLeader = false;
        if (!userMap.isEmpty()) {
            for (Map.Entry<DynamicObject, Boolean> entryItem : userMap.entrySet()) {
                DynamicObject key = entryItem.getKey();
                // Keys are never null because empty inspector rows were skipped; the person whose
                // judger was just replaced through F7 is left out.
                String pk = key.getPkValue().toString();
                if (pk.equals(curjudger)) {// 要删除的人
                    continue;
                }
                Boolean value = entryItem.getValue();
                // Kept inspectors are written back in HashMap iteration order, not their original
                // row order, each with its old leader flag.
                DynamicObject newRow = inspectEntryEntity.addNew();
                newRow.set("inspectstaff", key);
                newRow.set("isleader", value);
                if (value) {
                    hasLeader = true;
                }
            }
        }
        // 按判定表的判定人去重追加检查人
        Set<DynamicObject> inspectEntryEntityStaffSet = new HashSet<>(16);
        // Judgers are appended in judger-entry order, skipping empty and repeated ones. Example:
        // inspectors A (leader) and B, judgers A, C, A: the map keeps B only, rows become B, then
        // A marked leader because leaderId is A, then C; the second A is skipped.
        for (DynamicObject auditEntryRow : auditEntryEntity) {
            DynamicObject judger = auditEntryRow.getDynamicObject("judger");
            if (judger == null || inspectEntryEntityStaffSet.contains(judger)) {
                continue;
            }
            inspectEntryEntityStaffSet.add(judger);
            String judgerId = judger.getPkValue().toString();
            DynamicObject newRow = inspectEntryEntity.addNew();
            newRow.set("inspectstaff", judger);
            if (leaderId.equals(judgerId)) {
                newRow.set("isleader", true);
                hasLeader = true;
            }
        }
        // 如果没有组长，将第一个行设置为组长
        if (!hasLeader && !inspectEntryEntity.isEmpty()) {
            inspectEntryEntity.get(0).set("isleader", true);
        }
    }

    /**
     * 设置组长与否，保证单一组长原则
     * 
     * @param entryName 分录
     * @param defaultField 默认字段
     * @param rowIndex 当前被修改的行
     */
    private void setDefault(String entryName, String defaultField, int rowIndex) {
        // 获取当前默认组的值
        String value = this.getModel().getValue(defaultField, rowIndex).toString();
        if (value.equals("true")) {
            // Every other row is set to false; example: three rows with row 1 checked sets rows 0
            // and 2 to false, and any change those writes raise reads false and does nothing more.
            int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName).size();
            for (int i = 0; i < size; i++) {
                if (i != rowIndex) {
                    this.getModel().setValue(defaultField, false, i);
                }
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String ItemKey = evt.getItemKey();
        // Duplicates are removed before submit continues: category rows keyed by category plus
        // material, inspector rows by inspector alone.
        if (ItemKey.equals("barsubmit")) {//删除重复行
            this.delRepeatRow("entryentity", "category", "material");
            this.delRepeatRow("inspectentryentity", "inspectstaff", null);
        } else if (ItemKey.equals("mobileinspect")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            OperationResult saveoperationResult =
                SaveServiceHelper.saveOperate("srm_sceneexam", new DynamicObject[] {dataEntity}, null);
            // 自动保存失败时记录日志
            if (!saveoperationResult.isSuccess()) {
                log.info("点击移动评审后下推移动评审单前现场评审自动保存失败" + saveoperationResult.getAllErrorOrValidateInfo()
                    + saveoperationResult.getMessage());
            }
        }
    }

    /**
     * 引用了资质认证时，不允许编辑物品类别分录
     */
    private void setCategory() {
        // A linked aptitude record shows the category panel but disables editing of its entry;
        // without one, the entry is editable and the panel follows the org's category setting.
        if (Objects.nonNull(this.getModel().getValue("aptitudeno"))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"pl_category"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"entryentity"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"entryentity"});
            categoryVisibleBySyscategory();//分录的物品类别是否可以手选
        }

    }

    /**
     * 根据系统设置，动态改变分录“物品类别”的显示
     */
    private void categoryVisibleBySyscategory() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Category configuration is read for the header org, so changing org changes the panel
        // visibility through setCategory.
        Boolean categoryConfig = SrmCategoryConfigUtil.isCategory(org);
        if (!categoryConfig) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"pl_category"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"pl_category"});
        }

    }

    /**
     * 供应商变化，需要设置供应商联系人、邮箱、电话号码；证书申请主键设置
     */
    private void suplierChang() {

        DynamicObject suplierDy = this.getModel().getDataEntity().getDynamicObject("supplier");
        // With no supplier only the contact fields are cleared; caapplyid and applytype keep their
        // earlier values.
        if (Objects.isNull(suplierDy)) {
            this.getModel().setValue("supplierlinkman", null);
            this.getModel().setValue("supplierlinkmobile", null);
            this.getModel().setValue("supplierlinkemail", null);
            return;
        }
        Object certifiapplyId = suplierDy.get("certifiapply.id");
        String regtype = suplierDy.getString("regtype");
        DynamicObjectCollection entry_link = suplierDy.getDynamicObjectCollection("entry_link");
        // Application type "0" is used when the supplier has a certification application or its
        // regtype is "0"; in the regtype case caapplyid may be set to null. Otherwise type "1"
        // with no application id.
        if (Objects.nonNull(certifiapplyId) || "0".equals(regtype)) {
            this.getModel().setValue("caapplyid", certifiapplyId);
            this.getModel().setValue("applytype", "0");
        } else {
            this.getModel().setValue("caapplyid", null);
            this.getModel().setValue("applytype", "1");

        }
        // Cleared before refilling so a supplier without a default contact does not keep the
        // previous supplier's contact details.
        this.getModel().setValue("supplierlinkman", null);
        this.getModel().setValue("supplierlinkmobile", null);
        this.getModel().setValue("supplierlinkemail", null);
        if (!CollectionUtils.isEmpty(entry_link)) {
            // Only the first contact row flagged as default supplies name, email and mobile.
            List<DynamicObject> isdefault_link =
                entry_link.stream().filter(x -> x.getBoolean("isdefault_link")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(isdefault_link)) {
                this.getModel().setValue("supplierlinkman", isdefault_link.get(0).get("name1"));
                this.getModel().setValue("supplierlinkemail", isdefault_link.get(0).get("email1"));
                this.getModel().setValue("supplierlinkmobile", isdefault_link.get(0).get("mobile1"));
            }
        }
    }

    /**
     * 现场评审结果，根据供应商的启用状态动态加载内容
     */
    public void sceneSesult() {
        DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
        if (null == supplier) {
            return;
        }
        // Reads the supplier id held on the selected supplier record, then loads that supplier to
        // get its status id; with no id the status stays null and all options are offered.
        Object supplierId = supplier.get("supplier.id");
        Object statusPk = null;
        if (supplierId != null) {
            // 从系统中加载供应商，以取其供应商状态
            DynamicObject normalSupplier =
                BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier", "supplier_status.id");
            if (normalSupplier != null) {
                statusPk = normalSupplier.get("supplier_status.id");
            }
        }
        ComboEdit ce = (ComboEdit) this.getControl("sceneresult");
        List<ComboItem> comboItemList = new ArrayList<>();
        // Offers every scene result value except "3", which is left out only when the supplier's
        // status equals SUPPLIER_STATUS_LATENT.
        for (SrmSceneResultEnum srmSceneResultEnum : SrmSceneResultEnum.values()) {
            ComboItem ci = new ComboItem(new LocaleString(srmSceneResultEnum.getName()), srmSceneResultEnum.getVal());
            if (BillAssistConstant.SUPPLIER_STATUS_LATENT.equals(statusPk)
                && srmSceneResultEnum.getVal().equals("3")) {
            } else {
                comboItemList.add(ci);
            }
        }
        // Replaces the whole option list each time, so options from an earlier supplier do not
        // remain.
        ce.setComboItems(comboItemList);
    }

    /**
     * 删除表格中重复的行，首先在表格中遍历到field1与field2，设置Map的key，如果Map中存在，则删除次行，不存在，则将次行放入Map中继续遍历
     * 
     * @param entryName 表格名称
     * @param field1 字段1
     * @param field2 字段2
     */
    private void delRepeatRow(String entryName, String field1, String field2) {
        // 获取entryName的分录对象
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryName);
        // 创建一个Map
        Map<String, Integer> hasMap = new HashMap<>(32);
        // 创建一个删除index集合
        List<Integer> delIndexList = new ArrayList<>(32);
        // 申明一个index索引
        int index = 0;
        // 遍历entryentity分录，去重加入删除集合
        for (DynamicObject rowDyo : entryentity) {
            // 定义一个key，用来给hasMap使用
            String key = "";
            // 获取field1的值
            DynamicObject baseData1 = rowDyo.getDynamicObject(field1);
            // The key is the first field's id followed by the second field's id, with missing
            // values adding nothing; rows where both are empty share the key "" and all but the
            // first of them are marked for deletion.
            if (baseData1 != null) {
                key = key + baseData1.getString("id");
            }
            if ((field2 != null) && !field2.equals("")) {
                // 获取field2字段的值
                DynamicObject baseData2 = rowDyo.getDynamicObject(field2);
                if (baseData2 != null) {
                    key = key + baseData2.getString("id");
                }
            }
            // The first row with a key is kept and later ones are marked. Example: rows (category
            // 1, material 2), (1, 2), (1, none) give keys "12", "12", "1" and mark index 1 only.
            if (hasMap.containsKey(key)) {
                // 当hasMap中存在key，那么将其索引index加入到删除集合
                delIndexList.add(index);
            } else {
                // 当hasMap中不存在key，那么将其加入hasMap中去
                hasMap.put(key, 1);
            }
            index++;
        }
        // 定义一个删除索引数组
        int[] delIndexArray = new int[delIndexList.size()];
        // 遍历删除集合delIndexList，将其元素转化为int类型放入删除索引数组
        for (int j = 0; j < delIndexList.size(); j++) {
            delIndexArray[j] = delIndexList.get(j);
        }
        // 调用IEntryOperate接口的deleteEntryRows删除分录指定
        IEntryOperate entryOp = this.getModel();
        // Indexes are gathered during the loop and deleted in one call afterwards, so the
        // collection is not changed while it is being iterated and the recorded indexes still
        // refer to the original rows.
        entryOp.deleteEntryRows(entryName, delIndexArray);
    }

}
