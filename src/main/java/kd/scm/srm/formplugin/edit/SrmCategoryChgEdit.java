/*
 * Edit-form logic for a supplier category change bill: a header with supplier and org, and an
 * "entryentity" grid whose rows each name either a material (type "A") or a category (type "B")
 * with a before status, an after status and effective and expiry dates. When a category or
 * material picker opens, beforeF7Select filters it to the supplier/org library and to ids not
 * already in the grid. It also stores in the page cache ("addCate"/"addMaterial") whether the row
 * is a newly added one. propertyChanged reads that flag through setStatus to fill the statuses,
 * and for existing rows it loads matching srm_supcategory records into the grid through addEntry;
 * afterF7Select then removes the flag. Before save, submit and unsubmit, rows that are incomplete
 * or unchanged against their linked supplier category are dropped. Toolbar operations append
 * preset rows, and each grid bind locks the after status on added rows.
 */
package kd.scm.srm.formplugin.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.common.SrmCommUtil;

public class SrmCategoryChgEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener, EntryGridBindDataListener {

    /**
     * Used only to record a failed parse of the fixed expiry date in afterDoOperation.
     */
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        // 新建单据时审核状态不为A则设置为A
        IDataModel model = this.getModel();
        if(!"A".equals(model.getValue("auditstatus"))){
            model.setValue("auditstatus", "A");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Keyed lookup that is unboxed, so the "iscategory" entry must be present; when it is true
        // the orgstatus field is hidden.
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter(); // SRM参数
        Object initiator = this.getModel().getValue("initiator");
        // An empty initiator defaults to "0"; beforeItemClick refuses unsubmit only when the
        // stored initiator is "1".
        if (initiator == null || initiator.toString().equals(""))
            this.getModel().setValue("initiator", "0");
        if (paraMap.get("iscategory")) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "orgstatus" });
        }

        /** 根据品类类型进行字段动态改变 */
        SrmCategoryLibUtil.setEnableByType(this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Row index of the first change; the header branches (supplier, org) compute it but do not
        // use it.
        int currentRowIdex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            case "supplier":
                DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                // Rows depend on the supplier, so clearing the supplier empties the grid and
                // refreshes the whole view.
                if (Objects.isNull(supplier)) {
                    //供应商为空初始化分录集合
                    DynamicObjectCollection rows = model.getEntryEntity("entryentity");
                    if (Objects.nonNull(rows) && rows.size() != 0) {
                        rows.clear();
                    }
                    this.getView().updateView();
                } else {
                    // 带出商务伙伴
                    model.setValue("bizpartner", supplier.getLong("bizpartner_id"));
                }
                SrmBillEditUtil.setCategoryChg((AbstractFormDataModel) model);
                /** 根据品类类型进行字段动态改变 */
                SrmCategoryLibUtil.setEnableByType(this.getView());
                break;
            case "org":
                SrmBillEditUtil.setCategoryChg((AbstractFormDataModel) model);
                /** 根据品类类型进行字段动态改变 */
                SrmCategoryLibUtil.setEnableByType(this.getView());
                break;
            case "category":
                //根据品类带出变更前、变更后状态
                DynamicObject newCategory = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (Objects.nonNull(newCategory)) {
                    setStatus(model, e, "B", "addCate");
                }
                // Flag written by beforeF7Select for this row: "true" means the row's before
                // status is the add status, so no existing records are looked up.
                String addCate = getPageCache().get("addCate");
                //自动添加品类的供应商品类
                DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                Object categorytype = entry.get(currentRowIdex).get("categorytype");
                // Example: a category picked on a type B row whose before status is not the add
                // status leaves the flag at "false". srm_supcategory is then queried for the same
                // org, supplier and category with type B, skipping quited and invalid statuses. If
                // two records come back, the first fills the current row and the second is
                // appended as a new row.
                if (!"true".equals(addCate) && "B".equals(categorytype)) {
                    Object org = this.getModel().getDataEntity().get("org.id");
                    Object supplier1 = this.getModel().getDataEntity().get("supplier.id");
                    Object category = entry.get(currentRowIdex).get("category.id");
                    //根据组织，供应商，品类/物料，查询该供应商品类已存在，自动生成分录
                    DynamicObject[] supcategorys = BusinessDataServiceHelper.load("srm_supcategory", "id,categorytype,supplier,org,category,material,auditstatus,effectdate,expirydate,issourcelist",
                            new QFilter[]{new QFilter("org","=", org).and("supplier", "=", supplier1)
                                    .and("category", "=", category).and("auditstatus", "!=", SrmCategoryEnum.QUITED.getVal())
                                    .and("categorytype", "=", "B").and("auditstatus","!=", SrmCategoryEnum.INVALID.getVal())});
                    if (supcategorys.length > 0) {
                        addEntry(supcategorys, currentRowIdex, entry);
                        this.getView().updateView("entryentity");
                    }
                }
                break;
            case "categorytype":
                //品类类型变化时清空物料、品类、备注
                model.setValue("material", null, currentRowIdex);
                model.setValue("category", null, currentRowIdex);
                model.setValue("note", null, currentRowIdex);
                SrmCategoryLibUtil.setEnableByType(this.getView());
                break;
            case "material":
                DynamicObject newMaterial = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (Objects.nonNull(newMaterial)) {
                    DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    DynamicObject dynamicObject = entryentity.get(currentRowIdex);
                    if (Objects.nonNull(dynamicObject) && !"A".equals(dynamicObject.getString("categorytype"))){
                        // The type is set inside an init block, so the categorytype branch, which
                        // clears material and category, does not wipe the material just picked.
                        model.beginInit();
                        dynamicObject.set("categorytype", "A");
                        model.endInit();
                        this.getView().updateView("categorytype", currentRowIdex);
                    }
                    //如果为物料，物料带出品类
                    DynamicObject group = newMaterial.getDynamicObject("group");
                    if (Objects.nonNull(group)) {
                        Object pkValue = group.getPkValue();
                        model.setValue("category", pkValue, currentRowIdex);
                    }
                    //根据物料带出变更前、变更后状态
                    setStatus(model, e, "A", "addMaterial");
                    String addMaterial = getPageCache().get("addMaterial");
                    //自动添加物料的供应商品类
                    if (!"true".equals(addMaterial) && Objects.nonNull(dynamicObject) && "A".equals(dynamicObject.getString("categorytype"))) {
                        Object org = this.getModel().getDataEntity().get("org.id");
                        Object supplier1 = this.getModel().getDataEntity().get("supplier.id");
                        Object material = entryentity.get(currentRowIdex).get("material.id");
                        //根据组织，供应商，品类/物料，查询该供应商品类已存在，自动生成分录
                        DynamicObject[] supcategorys = BusinessDataServiceHelper.load("srm_supcategory", "id,categorytype,supplier,org,category,material,auditstatus,effectdate,expirydate,issourcelist",
                            new QFilter[]{new QFilter("org","=", org).and("supplier", "=", supplier1)
                                    .and("material", "=", material).and("auditstatus", "!=", SrmCategoryEnum.QUITED.getVal())
                                    .and("categorytype", "=", "A").and("auditstatus","!=", SrmCategoryEnum.INVALID.getVal())});
                        if (supcategorys.length > 0) {
                            addEntry(supcategorys, currentRowIdex, entryentity);
                            this.getView().updateView("entryentity");
                        }
                    }
                }
                break;
            case "categorystatus":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // For any new status other than "1", the row's dates are reset to those of its
                // linked supplier category, if the row has one.
                if (!"1".equals(newValue)) {
                    DynamicObject supcategory = (DynamicObject) this.getModel().getValue("supcategory", currentRowIdex);
                    if(Objects.nonNull(supcategory)){
                        Date expirydate = supcategory.getDate("expirydate");
                        Date effectdate = supcategory.getDate("effectdate");
                        this.getModel().setValue("expirydate", expirydate, currentRowIdex);
                        this.getModel().setValue("effectdate", effectdate, currentRowIdex);
                    }
                }
                SrmCategoryLibUtil.setEnableByType(this.getView());
                break;
            case "effectdate":
            case "expirydate":
                DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                DynamicObject dynamicObject = dynamicObjects.get(currentRowIdex);
                Date datefrom = dynamicObject.getDate("effectdate");
                Date dateto = dynamicObject.getDate("expirydate");
                // The expiry date must be strictly later than the effective date, so equal days
                // are rejected too. The field just edited is the one cleared, leaving the other
                // date intact.
                if (Objects.nonNull(dateto) && Objects.nonNull(datefrom) && dateto.compareTo(datefrom) <= 0) {
                    this.getModel().setValue(propertyName, null, currentRowIdex);
                    this.getView().showTipNotification(ResManager.loadKDString("“失效日期”必须大于“生效日期”,请重新选择。", "SrmCategoryChgEdit_0", "scm-srm-formplugin"));
                    this.getView().updateView("entryentity");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        switch (key) {
            case "bar_save":
            case "barsubmit":
            case "bar_unsubmit":
                // Unsubmit reads the initiator from the saved bill in the database, not from the
                // form, and cancels the click when it is "1".
                if (key.equals("bar_unsubmit")) {
                    Object pk = this.getModel().getDataEntity().getPkValue();
                    DynamicObject dyo = QueryServiceHelper.queryOne("srm_categorychg", "initiator", new QFilter[] { new QFilter("id", "=", pk) });
                    Boolean ok = true; // 是否允许撤销
                    if ((dyo.get("initiator") != null) && dyo.get("initiator").equals("1")) {
                        ok = false;
                    }
                    if (!ok) { // 不允许撤销时提示并取消操作
                        this.getView().showTipNotification(ResManager.loadKDString("不允许撤销发起方为“供应商”的数据，请调整。", "SrmCategoryChgEdit_1", "scm-srm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
                // Save, submit and the allowed unsubmit all prune invalid rows from the live data
                // entity before the operation runs.
                this.deleteInvalidRows(this.getModel().getDataEntity(true));
                break;
            default:
                break;
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Lets entryGridBindData re-apply row-level locks every time the grid is bound.
        entryGrid.addDataBindListener(this);
        //品类F7事件beforeF7Select
        BasedataEdit categoryEdit = (BasedataEdit)this.getView().getControl("category");
        categoryEdit.addBeforeF7SelectListener(this);
        // The same afterF7Select handler serves both pickers and tells them apart by property
        // name.
        categoryEdit.addAfterF7SelectListener(this::afterF7Select);
        //物料F7事件beforeF7Select
        BasedataEdit materialEdit = (BasedataEdit)this.getView().getControl("material");
        materialEdit.addBeforeF7SelectListener(this);
        materialEdit.addAfterF7SelectListener(this::afterF7Select);

        SrmCommUtil.addValidatePreValueBeforeF7Listener(this,"supplier","org");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        // 品类的F7过滤
        if (StringUtils.equals(fieldKey, "category")) {
            // 获取标准的物料所在的物料组
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            //品类
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Ids of categories already used on type B rows; they are excluded from the list, so
            // the current row's own category is hidden as well.
            Set<Long> existIds = new HashSet<>(entryEntity.size());
            for (DynamicObject row : entryEntity) {
                if ("B".equals(row.getString("categorytype"))) {
                    existIds.add(row.getLong("category_id"));
                }
            }
            int row = e.getRow();
            boolean addCate = false;
            // Decides from the row's before status whether it is an added row, and caches the
            // answer for setStatus and for the category branch of propertyChanged.
            if (SrmCategoryEnum.ADD.getVal().equals(entryEntity.get(row).getString("categorystatus_old"))) {
                addCate = true;
                getPageCache().put("addCate", "true");
            } else {
                getPageCache().put("addCate", "false");
            }
            // The result map carries a "succed" flag; on success "message" holds the allowed id
            // set, and otherwise it holds the error text shown to the user.
            Map<String, Object> resultMap = SrmBillEditUtil.getSupOrgCategoryId(this.getModel());
            if ((Boolean) resultMap.get("succed")) {
                Set<Long> ids = (Set<Long>) resultMap.get("message");
                // Added rows may pick any unused category; other rows are limited to the
                // supplier's library ids, and the picker is cancelled if that set is empty.
                if (addCate) {
                    showParameter.getListFilterParameter().setFilter(
                            new QFilter("id", "not in", existIds));
                } else {
                    if(ids.isEmpty()){
                        this.getView().showTipNotification(ResManager.loadKDString("供应商品类库没有可变更的品类。", "SrmCategoryChgEdit_2", "scm-srm-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    QFilter filter = new QFilter("id", "in", ids);
                    showParameter.getListFilterParameter().setFilter(filter.and("id", "not in", existIds));
                }
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                e.setCancel(true);
            }
        }

        // 物料的F7过滤
        if (StringUtils.equals(fieldKey, "material")) {
            // 获取标准的物料所在的物料组
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            //物料
            Set<Long> existIds = new HashSet<>(entryEntity.size());
            for (DynamicObject row : entryEntity) {
                if ("A".equals(row.getString("categorytype"))) {
                    existIds.add(row.getLong("material_id"));
                }
            }
            int row = e.getRow();
            boolean addMaterial = false;
            if (SrmCategoryEnum.ADD.getVal().equals(entryEntity.get(row).getString("categorystatus_old"))) {
                addMaterial = true;
                getPageCache().put("addMaterial", "true");
            } else {
                getPageCache().put("addMaterial", "false");
            }
            // Same contract as the category case: an id set on success, an error text otherwise.
            Map<String, Object> resultMap = SrmBillEditUtil.getSupOrgMaterialId(this.getModel());
            if ((Boolean) resultMap.get("succed")) {
                Set<Long> ids = (Set<Long>) resultMap.get("message");
                if (addMaterial) {
                    showParameter.getListFilterParameter().setFilter(
                            new QFilter("id", "not in", existIds));
                } else {
                    if (ids.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("供应商品类库没有可变更的物料。", "SrmCategoryChgEdit_3", "scm-srm-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    QFilter filter = new QFilter("id", "in", ids);
                    showParameter.getListFilterParameter().setFilter(filter.and("id", "not in", existIds));
                }
            } else {
                this.getView().showTipNotification(resultMap.get("message").toString());
                e.setCancel(true);
            }
        }
    }

    /**
     * 功能：删除无效的分录</br>
     * 1）生效日期、失效日期、变更后状态与供应商品类均一致 </br>
     * 2）品类ID不存在</br>
     * 3）生效日期和失效日期有一项为空</br>
     * 4）变更后状态为空
     *
     * @param billObj 单据数据包
     */
    private void deleteInvalidRows(DynamicObject billObj) {
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0){
            return;
        }
        // An explicit iterator is used so that rows can be removed while the collection is being
        // walked.
        Iterator<DynamicObject> ite = rows.iterator();
        while (ite.hasNext()) {
            DynamicObject obj = ite.next();
            Date effectDataNew = obj.getDate("effectdate");
            Date expiryDateNew = obj.getDate("expirydate");
            String statusNew = obj.getString("categorystatus");
            DynamicObject supcategory = obj.getDynamicObject("supcategory");
            String statusOld = obj.getString("categorystatus_old");
            long categoryId = obj.getLong("category_id");
            // Rows lacking either date or an after status, or with category id 0, are removed.
            // Material rows pass this check only because picking a material also fills the
            // category.
            if (effectDataNew == null || expiryDateNew == null || statusNew == null || "".equals(statusNew.trim()) || categoryId == 0) {
                ite.remove();
                continue;
            }
            if (Objects.nonNull(supcategory)) {
                Date effectDataOld = supcategory.getDate("effectdate");
                Date expiryDateOld = supcategory.getDate("expirydate");
                // A row linked to a supplier category is kept unless the linked record has both
                // dates and the before status and both dates all equal the row's values. Rows with
                // no linked record that pass the first check are always kept.
                if (!(Objects.nonNull(effectDataOld) && Objects.nonNull(expiryDateOld)) || !(statusOld.equals(statusNew) && effectDataOld.compareTo(effectDataNew) == 0 && expiryDateOld.compareTo(expiryDateNew) == 0)) {
                    continue;
                }
                ite.remove();
            }
        }
        this.getView().updateView();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IBillView view = (IBillView) this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Size taken before addNew, so it is the index of the row about to be added; with three
        // rows the new row is index 3.
        int lastIndex = entryEntity.size();
        EntryGrid entryGrid = view.getControl("entryentity");

        switch (e.getOperateKey()) {
            case "addmaterialgroup":
                if (e.getOperationResult().isSuccess()) {
                    entryEntity.addNew();
                    // The new row starts with the add before status, the valid after status,
                    // today's date as effective date, and a fixed far-future expiry date.
                    model.setValue("categorystatus_old", SrmCategoryEnum.ADD.getVal(), lastIndex);
                    model.setValue("categorystatus", SrmCategoryEnum.VALID.getVal(), lastIndex);
                    model.setValue("effectdate", TimeServiceHelper.today(), lastIndex);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        model.setValue("expirydate", simpleDateFormat.parse("2099-12-31"), lastIndex);
                    } catch (ParseException e1) {
                        log.error("expirydate设置失败"+e1.getMessage());
                    }
                    // Type "B" is set inside an init block so that the categorytype branch of
                    // propertyChanged does not fire on the fresh row.
                    model.beginInit();
                    model.setValue("categorytype", "B", lastIndex);
                    model.endInit();
                    view.updateView("entryentity");
                    entryGrid.clearEntryState();
                    // Clears any previous grid selection and focuses the newly appended row.
                    entryGrid.selectRows(lastIndex);
                }
                break;
            case "changematerialgroup":
                if (e.getOperationResult().isSuccess()) {
                    entryEntity.addNew();
                    // Here the type is set through the normal path, so propertyChanged clears the
                    // new row's still empty material, category and note.
                    model.setValue("categorytype", "B", lastIndex);
                    view.updateView("entryentity");
                    entryGrid.clearEntryState();
                    entryGrid.selectRows(lastIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IBillView view = (IBillView) this.getView();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Added rows keep their after status fixed at valid; the lock is re-applied on every bind.
        for (int i = 0; i < entryEntity.size(); i++) {
            if(SrmCategoryEnum.ADD.getVal().equals(entryEntity.get(i).getString("categorystatus_old"))) {
                view.setEnable(false, i, new String[]{"categorystatus"});
            }
        }
        /** 根据品类类型进行字段动态改变 */
        SrmCategoryLibUtil.setEnableByType(this.getView());
        // Pushes the enable changes made above to the client.
        view.updateViewStatus();
    }

    /**
     * 根据品类/物料带出变更前、变更后状态
     *
     * @param model 数据模型
     * @param e 值改变事件
     * @param type 品类类型
     * @param cachKey 页面缓存键
     */
    private void setStatus(IDataModel model, PropertyChangedArgs e, String type, String cachKey) {
        DynamicObject obj = model.getDataEntity(true);
        int currentRow = e.getChangeSet()[0].getRowIndex(); // 获取当前活动行号
        long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier")); // 获取供应商
        long orgId = SrmCommonUtil.getPkValue(obj.getDynamicObject("org")); // 获取组织id
        // Category id comes from the changed row itself; materialId and categorytype come from the
        // same row of the bill.
        long categoryId = SrmCommonUtil.getPkValue(e.getChangeSet()[0].getDataEntity().getDynamicObject("category")); // 获取品类id
        DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
        DynamicObject dynamicObject = entryentity.get(currentRow);
        Object categorystatus_old = dynamicObject.getString("categorystatus_old");
        long materialId = dynamicObject.getLong("material_id");
        String categorytype = dynamicObject.getString("categorytype");
        // 仅处理与当前品类类型一致的分录
        if (type.equals(categorytype)) {
            //缓存值为true表示新增
            if ("false".equals(this.getPageCache().get(cachKey))) {
                DynamicObject changeOrgObj = SrmCategoryLibUtil.getSupplierCategory(supplierId, orgId, categoryId, materialId, categorytype);
                // With no existing supplier category, the before status becomes the ongoing status
                // and the after status is left as it is.
                if (changeOrgObj == null) { // 没有对应的供应商品类记录时设置【变更前状态】
                    model.setValue("categorystatus_old", SrmCategoryEnum.ONGOING.getVal(), currentRow);
                } else {
                    // 供应商品类的审核状态作为【变更前状态】
                    model.setValue("categorystatus_old", changeOrgObj.get("auditstatus"), currentRow);
                    // 非退出状态时同步为【变更后状态】
                    if (!changeOrgObj.get("auditstatus").equals(SrmCategoryEnum.QUITED.getVal())) {
                        model.setValue("categorystatus", changeOrgObj.get("auditstatus"), currentRow);
                    }
                  }
            } else {
                // Added rows get the add/valid status pair, and the after status is locked,
                // matching what entryGridBindData applies.
                model.setValue("categorystatus_old", SrmCategoryEnum.ADD.getVal(), currentRow);
                model.setValue("categorystatus", SrmCategoryEnum.VALID.getVal(), currentRow);
                this.getView().setEnable(false, currentRow, new String[]{"categorystatus"});
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent args) {
        BasedataEdit source = (BasedataEdit) args.getSource();
        String key = source.getProperty().getName();
        // Drops the flag stored by beforeF7Select, so a later change to the field that does not
        // come from the picker does not reuse it.
        if(key.equals("material")){
            this.getPageCache().remove("addMaterial");
        }else if(key.equals("category")){
            this.getPageCache().remove("addCate");
        }
        SrmCategoryLibUtil.setEnableByType(this.getView());
    }

    private List<Long> queryStandMaterial(){
        //分类标准JBFLBZ下的物料ID
        DynamicObjectCollection materialDyos = QueryServiceHelper.query("bd_materialgroupdetail", "material.id",
                new QFilter[] { new QFilter("standard.number", "=", "JBFLBZ") });
        List<Long> materialIds = new ArrayList<>(1024);
        if (!CollectionUtils.isEmpty(materialDyos)) {
            for(DynamicObject dyo : materialDyos){
                Long materialNumber = dyo.getLong("material.id");
                materialIds.add(materialNumber);
            }
        }
        return materialIds;
    }

    private void addEntry(DynamicObject[] supcategorys, int currentRowIdex, DynamicObjectCollection entry) {
        // The first record fills the current row, whose category or material the user already
        // chose; each further record becomes a new row carrying all its fields, including both
        // statuses and issourcelist.
        for (int i = 0; i < supcategorys.length; i++) {
            if (i == 0) {
                this.getModel().setValue("effectdate", supcategorys[i].getDate("effectdate"), currentRowIdex);
                this.getModel().setValue("expirydate", supcategorys[i].getDate("expirydate"), currentRowIdex);
                this.getModel().setValue("supcategory_id", supcategorys[i].get("id"), currentRowIdex);
                this.getModel().setValue("categorytype", supcategorys[i].get("categorytype"), currentRowIdex);
                this.getModel().setValue("categorystatus_old", supcategorys[i].get("auditstatus"), currentRowIdex);
            } else {
                // New rows are set directly on the collection without change events, so the caller
                // refreshes the grid afterwards.
                DynamicObject dynamicObject = entry.addNew();
                dynamicObject.set("effectdate", supcategorys[i].getDate("effectdate"));
                dynamicObject.set("expirydate", supcategorys[i].getDate("expirydate"));
                dynamicObject.set("supcategory_id", supcategorys[i].get("id"));
                dynamicObject.set("category", supcategorys[i].get("category"));
                dynamicObject.set("material", supcategorys[i].get("material"));
                dynamicObject.set("categorystatus", supcategorys[i].get("auditstatus"));
                dynamicObject.set("categorystatus_old", supcategorys[i].get("auditstatus"));
                dynamicObject.set("issourcelist", supcategorys[i].get("issourcelist"));
                dynamicObject.set("categorytype", supcategorys[i].get("categorytype"));
            }
        }
    }

}
