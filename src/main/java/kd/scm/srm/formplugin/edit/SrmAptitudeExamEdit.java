/*
 * Drives the edit form of the srm_aptitudeexam bill, which is the entity this code saves and
 * excludes from its own access-node list. Lookup pickers are narrowed per field in beforeF7Select.
 * Field changes pull data into the form model: supplier bank rows, certification-apply categories,
 * per-row category or material statuses, exam rows from enabled pbd_aptitudestdconfig records, and
 * access nodes from the chosen entry type. The entries these steps share are entryentity
 * (categories and materials), entryentity1 (exam items), the access-node entry and entry_bank.
 * Bind events fill exam rows and set field locks, visibility and required flags. The toolbar
 * removes bad exam rows before save or submit, and beforeDoOperation then sorts the access nodes.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SrmSupplierGroup;
import kd.scm.srm.common.SrmBillListUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.AccessNodeUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * @Description srm_aptitudeexam edit plugin
 */

public class SrmAptitudeExamEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Shared by registerListener, beforeF7Select and propertyChanged; being a compile-time
     * constant lets it serve as a switch case label.
     */
    private static final String SUPPLIER = "supplier";
    /**
     * Only read in propertyChanged, where clearing this field also clears taxrate.
     */
    private static final String TAXRATEID = "taxrateid";

    @Override
    public void registerListener(EventObject event) {
        // The parent registration runs first so its listeners stay in place before this plugin
        // adds its own.
        super.registerListener(event);

        BasedataEdit supplier = this.getControl(SUPPLIER);
        BasedataEdit supplierGroup = this.getControl("group");
        BasedataEdit category = this.getControl("category");
        BasedataEdit enterType = this.getControl("entertype");
        BasedataEdit material = this.getControl("material");
        BasedataEdit accessnode = this.getControl("accessnode");

        // Each lookup is hooked to beforeF7Select only if the control exists on the form, so a
        // layout without one of these fields does not fail here.
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (supplierGroup != null) {
            supplierGroup.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (category != null) {
            category.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (enterType != null) {
            enterType.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (material != null) {
            material.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (accessnode != null) {
            accessnode.addBeforeF7SelectListener(this::beforeF7Select);
        }

        //对准入节点分录的超链接点击进行监听
        EntryGrid purSumGrid = this.getView().getControl(SrmConstant.ENTRY_NODE);
        // Unlike the lookups above, this grid is used without a null check, so the form layout
        // must contain the entry named by SrmConstant.ENTRY_NODE.
        purSumGrid.addHyperClickListener(this);

        // Adds one more F7 listener through SrmCommUtil, pairing the supplier field with the org
        // field.
        SrmCommUtil.addValidatePreValueBeforeF7Listener(this, "supplier", "org");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        // Both flags are copied only when a new bill is created; a key missing from the parameter
        // map yields null, which is then written to the field.
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        this.getModel().setValue("ispurorg", paraMap.get("ispurorg"));
        this.getModel().setValue("iscategory", paraMap.get("iscategory"));
    }

    /**
     * @Description:实现超链接监听事件，当分录中的节点状态为1时，跳转到关联单据的详情页或者列表页
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        // Only clicks on the node status column react; clicks on other hyperlink columns in the
        // grid are ignored.
        if ("nodestatus".equals(fieldName)) {
            EntryGrid grid = (EntryGrid) args.getSource();
            // The value is read without a row index. Only the status "1" opens anything.
            String value = (String) grid.getModel().getValue(fieldName);
            if ("1".equals(value)) {
                DynamicObject accesscode = (DynamicObject) grid.getModel().getValue("accessnode");
                // The node's bizobject_id is used as the entity key of the bill to open, and the
                // current bill's primary key is passed as the source bill id.
                String  number = accesscode.getString("bizobject_id");
                Object billId  = getModel().getDataEntity().getPkValue();
                openBill(String.valueOf(billId),number);
            }
        }
    }

    /**
     * @Description:按单据id和单据entityKey打开关联单据
     * @param: billId 单据id
     * @param: pageKey 单据entityKey
     */
    private void  openBill(String billId,String pageKey) {
        // Asks SrmBillListUtil for the bills of entity pageKey related to billId, selecting only
        // their id. A null result opens nothing. One row opens that bill's detail page in view
        // mode. Any other count, including zero, opens a list page filtered to the returned ids.
        // For example, rows with ids 11, 12 and 13 open the pageKey list with the filter id in
        // [11, 12, 13].
        DynamicObjectCollection dyn = SrmBillListUtil.getAllRelatedBill(pageKey, billId, "id");
        if (dyn != null) {

            if (dyn.size() == 1) {//单据集合大小为1，按照单据id跳转详情页，其他情况跳转列表页
                Long id = dyn.get(0).getLong("id");
                OpenFormUtil.openBillPage(this.getView(), pageKey, id, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
            } else {
                List<Long> idList = new ArrayList(16);
                for (DynamicObject billData : dyn) {
                    // Each id is read as a string and parsed, so a row whose id is not numeric
                    // would throw NumberFormatException here.
                    idList.add(Long.parseLong(billData.getString("id")));
                }
                QFilter qf = new QFilter("id", "in", idList);
                OpenFormUtil.openListPage(this.getView(), pageKey, ShowType.MainNewTabPage, null, qf, null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each branch below appends a QFilter to the picker's existing filter list, so these
        // filters combine with any filters already set on the parameter.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        //排除黑名单
        if (SUPPLIER.equals(fieldKey)) {
            // Blacklist records are taken only when auditstatus is "C". Suppliers are then
            // excluded by matching name, not id.
            QFilter supFilter = new QFilter("auditstatus", "in", "C");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("srm_blackenterprise",
                    "id,name", new QFilter[]{supFilter});
            if (Objects.isNull(dynamicObjects)) {
                return;
            }
            List<String> supplierNames = dynamicObjects.stream().map(x -> x.getString("name"))
                    .filter(key -> StringUtils.isNotBlank(key)).collect(Collectors.toList());

            // The filter is added only when at least one name remains, so no empty not-in filter
            // is ever built.
            if (Objects.nonNull(supplierNames) && supplierNames.size() > 0) {
                QFilter filter = new QFilter("name", "not in", supplierNames);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }

        } else if ("group".equals(fieldKey)) {
            DynamicObject aptitudeBill = this.getModel().getDataEntity();
            DynamicObject purorg = aptitudeBill.getDynamicObject("org");
            // Passes the org id, or null when no org is set yet, so the supplier-group picker can
            // be limited by organisation.
            SrmSupplierGroup.beforeF7Select(beforeF7SelectEvent, purorg == null ? null : purorg.getLong("id"));
        } else if ("category".equals(fieldKey)) {
            // The material group standard is applied first. The level filter below is added only
            // when categories are enabled for the org and a level is configured.
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            // 根据品类配置的级次过滤品类
            if (SrmCategoryConfigUtil.isCategory(org)) {
                String level = SrmCategoryConfigUtil.getCategoryLeve(org);
                if (level != null && !level.equals("")) {
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // The level string is converted with Integer.valueOf without a numeric check,
                    // unlike the material branch. A level of "2" adds the filter level = 2.
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("level", "=", Integer.valueOf(level)));
                }
            }
        } else if ("entertype".equals(fieldKey)) {
            // Entry types are offered only when their enable flag equals "1".
            QFilter filter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(filter);

        } else if ("material".equals(fieldKey)) {
            GroupStandardUtil.getMaterialGroupStandard(showParameter, "srm");
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

            String level = SrmCategoryConfigUtil.getCategoryLeve(org);

            // Unlike the category branch, this branch does not ask isCategory; it only needs a
            // non-empty numeric level.
            if (StringUtils.isNotEmpty(level) && StringUtils.isNumeric(level)) {
                DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup", "id",
                    new QFilter[]{ new QFilter("level", "=", Integer.valueOf(level))});
                if (!CollectionUtils.isEmpty(groups)) {
                    List<Long> ids = groups.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("group.id", "in", ids);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        } else if ("accessnode".equals(fieldKey)) {
            // getDataEntity(true) loads the entry rows, so the access nodes already on the bill
            // can be read.
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection dyns = billObj.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
            if (dyns == null || dyns.isEmpty()) {
                return;
            }
            // Collects the ids of nodes already used on the bill so they cannot be picked twice.
            // Rows with nodes 5 and 7 add the filter id not in [5, 7]. Rows without a node are
            // skipped. When no row has a node, no filter is added.
            List<Long> numbers = new ArrayList(dyns.size());
            for (DynamicObject dyn : dyns) {
                DynamicObject temp = dyn.getDynamicObject("accessnode");
                if (temp != null) {
                    numbers.add(temp.getLong("id"));
                }
            }
            if (!numbers.isEmpty()) {
                showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("id", "not in", numbers);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        //如果是正式档案，就保存单据
        if (this.getModel().getValue("type").equals("0")) {
            OperationServiceHelper.executeOperate("save", "srm_aptitudeexam", new DynamicObject[]{this.getModel().getDataEntity()}, OperateOption.create());
        }
        // issatisfied becomes required only while the exam entry has rows; see
        // setMetaEntryFieldEditIsMustInput.
        setMetaEntryFieldEditIsMustInput("entryentity1", "issatisfied");

        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        boolean ischgflow = getModel().getDataEntity(true).getBoolean("ischgflow");
        // With the new access flow, the legacy step flags are hidden and the access-node panel and
        // auto-push flag are shown. The node toolbar is visible only when the bill's ischgflow is
        // set.
        if (enableNewAccessFlow) {
            this.getView().setVisible(Boolean.FALSE, "isscene", "issample", "ismaterial", "isapprove");
            this.getView().setVisible(Boolean.FALSE, "ispurorg", "iscategory", "hasscene", "hassample", "hasmaterial", "hasapprove");
            this.getView().setVisible(Boolean.TRUE, "pl_accessnode", "isautopush");
            this.getView().setVisible(ischgflow, "bar_accesssnode");

            // Each node row's accessnode cell is enabled or locked one row at a time to follow
            // ischgflow, so nodes can be edited only when ischgflow is set.
            int size = getModel().getDataEntity(true).getDynamicObjectCollection(SrmConstant.ENTRY_NODE).getRowCount();
            for (int rowindex = 0; rowindex < size; rowindex++) {
                this.getView().setEnable(Boolean.valueOf(ischgflow), rowindex, "accessnode");
            }

        } else {
            // Without the new flow, the visibility is reversed: the legacy flags return and the
            // node panel is hidden.
            this.getView().setVisible(Boolean.TRUE, "isscene", "issample", "ismaterial", "isapprove");
            this.getView().setVisible(Boolean.TRUE, "ispurorg", "iscategory", "hasscene", "hassample", "hasmaterial", "hasapprove");
            this.getView().setVisible(Boolean.FALSE, "pl_accessnode", "isautopush");
        }
    }

    private void setEntryEntityEnable() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The row index comes from the first change in the set. Only the per-row cases below use
        // it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        String propertyName = args.getProperty().getName();
        String categorytype = "";
        switch (propertyName) {
            case SUPPLIER:
                // The order matters. The supplier's bank rows and group lock are set first.
                // updateType then rebuilds entryentity from the certification apply. The status
                // update then runs over the rebuilt rows, and the full view is refreshed last.
                setBillEntryFromSupplier();
                updateType();
                updateAllEntryOrgAndCategoryStatus();
                this.getView().updateView();
                break;
            case TAXRATEID:
                // Clearing the tax rate reference also clears the taxrate value, so the two fields
                // cannot disagree.
                if (Objects.isNull(this.getModel().getValue(TAXRATEID))) {
                    this.getModel().setValue("taxrate", null);
                }
                break;
            case "categorytype":
                categorytype = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex).getString("categorytype");
                // A blank category type on a row clears both the category and the material of that
                // row.
                if (StringUtils.isBlank(categorytype)) {
                    this.getModel().setValue("category", null, rowIndex);
                    this.getModel().setValue("material", null, rowIndex);
                }
                break;
            case "material":
                DynamicObject materialObj = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex).getDynamicObject("material");
                if (materialObj != null) {
                    Long materialId = materialObj.getLong("id");
                    DynamicObject materialDyo = QueryServiceHelper.queryOne("bd_materialgroupdetail", "group.id",
                            new QFilter[]{new QFilter("standard.number", "=", "JBFLBZ"), new QFilter("material.id", "=", materialId)});
                    this.getModel().setValue("categorytype", "A", rowIndex);
                    if (materialDyo != null) {
                        Long groupId = materialDyo.getLong("group.id");
                        DynamicObject mateGroup = BusinessDataServiceHelper.loadSingle("bd_materialgroup", "fullname,masterid,name,number", new QFilter[]{new QFilter("id", "=", groupId)});
                        this.getModel().setValue("category", mateGroup, rowIndex);
                    }
                    // 更新供应商与物料状态
                    this.updateOrgAndCategoryOrMaterialStatus("A", rowIndex, materialId);
                } else {
                    // Clearing the material clears the row's category too; the type and statuses
                    // stay as they were.
                    this.getModel().setValue("category", null, rowIndex);
                }
                break;
            case "category":
                // 更新供应商与品类状态
                long categoryId = SrmCommonUtil.getPkValue(args.getChangeSet()[0].getDataEntity().getDynamicObject("category"));
                categorytype = getModel().getEntryRowEntity("entryentity", rowIndex).getString("categorytype");
                if(categorytype.equals("B")){
                    this.updateOrgAndCategoryOrMaterialStatus("B", rowIndex, categoryId);
                    }
                DynamicObjectCollection entrydyos = getModel().getEntryEntity("entryentity");
                DynamicObject changedrow = entrydyos.get(args.getChangeSet()[0].getRowIndex());
                DynamicObjectCollection targetentrydyos = getModel().getEntryEntity("entryentity1");
                DynamicObject catedyo = changedrow.getDynamicObject("category");
                DynamicObject oldcate = (DynamicObject) args.getChangeSet()[0].getOldValue();
                // Exam rows for the previous category are removed only when no entryentity row
                // still holds that category. For example, if two rows hold category X and one
                // changes to Y, X is still present and its exam rows are kept. The loop runs
                // backwards so that removing a row does not shift rows not yet visited.
                if (oldcate != null && entrydyos.stream().noneMatch(row -> row.getDynamicObject("category") != null
                        && oldcate.getString("id").equals(row.getDynamicObject("category").getString("id")))) {
                    for (int j = targetentrydyos.size() - 1; j >= 0; --j) {
                        DynamicObject examcate = targetentrydyos.get(j).getDynamicObject("examcategory");
                        if (examcate != null && oldcate.getString("id").equals(examcate.getString("id"))) {
                            targetentrydyos.remove(j);
                        }
                    }
                }
                String selectfiled = "evafactorconfig,assesscontent,category,target,categorynote";
                String orgid = ((DynamicObject) getModel().getValue("org")).getString("id");
                // Loads the org's standard configs whose enable is "1" and status is "C". The org
                // field is read and cast without a null check.
                DynamicObject[] pbdaptitudestdconfigs = BusinessDataServiceHelper.load(
                        "pbd_aptitudestdconfig", selectfiled, new QFilter[]{new QFilter("createorg.id",
                                "=", Long.valueOf(orgid)).and(new QFilter("enable", "=", "1")
                                .and(new QFilter("status", "=", "C")))});

                // Adds one exam row for each config entry whose category equals the new category.
                // Rows already present are not checked here; duplicates are removed by
                // deleteInvalidRows when the bill is saved or submitted from the toolbar.
                for (DynamicObject pbdaptitudestdconfig : pbdaptitudestdconfigs) {
                    DynamicObjectCollection configcolls = pbdaptitudestdconfig.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryrow : configcolls) {
                        DynamicObject category = entryrow.getDynamicObject("category");
                        if (category != null && catedyo != null && catedyo.getString("id").equals(category.getString("id"))){
                            DynamicObject newcate = targetentrydyos.addNew();
                            newcate.set("evafactorconfig", pbdaptitudestdconfig.getDynamicObject("evafactorconfig"));
                            newcate.set("assesscontent", pbdaptitudestdconfig.getString("assesscontent"));
                            newcate.set("examcategory", entryrow.getDynamicObject("category"));
                            newcate.set("target", entryrow.getString("target"));
                            newcate.set("examremark", entryrow.getString("categorynote"));
                        }
                    }
                }
                // Only the exam entry is refreshed, because only it changed in this case.
                this.getView().updateView("entryentity1");
                break;
            case "entertype":
                IDataModel model = this.getModel();
                DynamicObject billObj = this.getModel().getDataEntity(true);
                DynamicObject entertype = billObj.getDynamicObject("entertype");
                if (entertype == null) {
                    // Clearing the entry type deletes all access-node rows.
                    model.deleteEntryData(SrmConstant.ENTRY_NODE);

                } else {
                    boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
                    // Loads the chosen business type's flags and node list, then copies the flags
                    // onto the bill. The entry type is written back by id.
                    DynamicObject info = BusinessDataServiceHelper.loadSingle("srm_biztype", "ischgflow,isaptitude,isscene,issample,ismaterial,isapprove,entryentity.accessnode", new QFilter[]{new QFilter("id", "=", Long.valueOf(entertype.getLong("id")))});
                    model.setValue("ischgflow", Boolean.valueOf(info.getBoolean("ischgflow")));
                    model.setValue("isscene", Boolean.valueOf(info.getBoolean("isscene")));
                    model.setValue("issample", Boolean.valueOf(info.getBoolean("issample")));
                    model.setValue("ismaterial", Boolean.valueOf(info.getBoolean("ismaterial")));
                    model.setValue("isapprove", Boolean.valueOf(info.getBoolean("isapprove")));
                    model.setValue("entertype", Long.valueOf(entertype.getLong("id")));
                    if (enableNewAccessFlow) {
                        DynamicObjectCollection accessnodes = info.getDynamicObjectCollection("entryentity");
                        // Existing node rows are deleted first, so the list is replaced, not
                        // merged.
                        model.deleteEntryData(SrmConstant.ENTRY_NODE);
                        TableValueSetter vs = new TableValueSetter(new String[0]);
                        int rowindex = 0;
                        for (DynamicObject dyn : accessnodes) {
                            DynamicObject node = dyn.getDynamicObject("accessnode");
                            String number = node.getString("bizobject_id");
                            // Nodes whose business object is this bill's own entity are skipped.
                            // rowindex advances only for kept nodes, so the new rows stay
                            // contiguous: four nodes with one skipped fill rows 0 to 2.
                            if ("srm_aptitudeexam".equals(number)) {
                                continue;
                            }
                            vs.set("accessnode", node.getLong("id"), rowindex);
                            rowindex++;
                        }
                        AbstractFormDataModel modelvs= (AbstractFormDataModel)model;
                        // All kept nodes are created in one batch call from the values collected
                        // above.
                        modelvs.batchCreateNewEntryRow("entry_node", vs);
                    }
                }
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Recomputed after every operation, because an operation can add or remove exam rows.
        setMetaEntryFieldEditIsMustInput("entryentity1", "issatisfied");

    }

    /**
     * 更新单据类型和认证申请单
     */
    private void updateType() {

        // Does nothing when no supplier is set.
        DynamicObject supplier = this.getModel().getDataEntity(true).getDynamicObject("supplier");
        if (supplier != null) {
            DynamicObject certifiapply = supplier.getDynamicObject("certifiapply");
            String regtype = supplier.getString("regtype");
            DynamicObjectCollection curcateentry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // A supplier linked to a certification apply makes the bill type "0" and records the
            // apply's id. Its categories then replace the current category entry.
            if (certifiapply != null) {
                this.getModel().setValue("type", "0");
                this.getModel().setValue("certifiapply_id", Long.valueOf(supplier.getDynamicObject("certifiapply").getLong("id")));
                String billno = certifiapply.getString("number");
                // The apply bill is found by billno equal to the linked apply's number.
                DynamicObject certifiapplybill = BusinessDataServiceHelper.loadSingle("srm_certificationapply", "category,material,categorytype", new QFilter[]{new QFilter("billno", "=", billno)});
                DynamicObjectCollection cateentry = certifiapplybill.getDynamicObjectCollection("categoryentity");
                curcateentry.clear();
                // Both entries are cleared before copying, so categories and exam rows from an
                // earlier supplier do not remain.
                getModel().getDataEntity().getDynamicObjectCollection("entryentity1").clear(); // 如果拉入了认证申请单则清除验厂信息
                String suppliernumber = getModel().getDataEntity(true).getString("supplier.number");
                DynamicObject dyo = QueryServiceHelper.queryOne("srm_supplier",
                        "auditstatus", new QFilter[]{new QFilter("number", "=", suppliernumber)});
                String auditstatus = dyo.getString("auditstatus");
                String type = getModel().getDataEntity(true).getString("type");
                // Categories are copied only when the supplier's auditstatus is not "Z" and either
                // the type or the registration type is "0". Each copied row gets orgstatus and
                // categorystatus "9" and isenter "1".
                if(!auditstatus.equals("Z") && ("0".equals(type) || "0".equals(regtype))){
                    for (DynamicObject caterow : cateentry) {
                        DynamicObject currow = curcateentry.addNew();
                        currow.set("category", caterow.getDynamicObject("category"));
                        currow.set("orgstatus", "9");
                        currow.set("categorytype", caterow.getString("categorytype"));
                        currow.set("material", caterow.getDynamicObject("material"));
                        currow.set("categorystatus", "9");
                        currow.set("isenter", "1");

                    }
                }
                this.getView().updateView();
            } else {
                // Without an apply, the category entry is emptied. The type follows regtype:
                // regtype "0" gives type "0", and any other value gives "1".
                curcateentry.clear();
                this.getModel().setValue("type", "0".equals(regtype)?"0":"1");
                this.getModel().setValue("certifiapply", null);
            }
        }
    }

    /**
     * 更新所有分录经营范围及品类/物料状态
     */
    private void updateAllEntryOrgAndCategoryStatus() {
        // 按分录的品类类型，更新经营范围及品类/物料状态
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // Each row picks its id by type. Type "B" uses the category id and needs a category. Type
        // "A" uses the material id and needs a material. Rows of other types, or missing the
        // needed reference, keep their statuses.
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject dyn = this.getModel().getEntryRowEntity("entryentity", i);
            if (dyn != null) {
                DynamicObject category = dyn.getDynamicObject("category");
                DynamicObject material = dyn.getDynamicObject("material");
                String categorytype = dyn.getString("categorytype");
                if(categorytype != null){
                    if(categorytype.equals("B")){
                        if(category != null){
                            this.updateOrgAndCategoryOrMaterialStatus("B", i, (Long) category.getPkValue());
                        }
                    }else if(material != null && categorytype.equals("A")){
                        this.updateOrgAndCategoryOrMaterialStatus("A", i, (Long) material.getPkValue());
                    }
                }

            }
        }
    }

    /**
     * 更新供应商与品类/物料关系
     *
     * @param type
     * @param currentRow
     * @param categoryOrMaterialId
     */
    private void updateOrgAndCategoryOrMaterialStatus(String type, int currentRow, long categoryOrMaterialId) {
        // Makes two lookups for the current supplier and org. The first, with 0 as the category
        // argument, gives the supplier's scope under the org and sets orgstatus. The second, for
        // the given category or material id of the given type, sets categorystatus and isenter on
        // the same row.
        DynamicObject model = this.getModel().getDataEntity(true);
        long supplierId = SrmCommonUtil.getPkValue(model.getDynamicObject("supplier"));
        long orgId = SrmCommonUtil.getPkValue(model.getDynamicObject("org"));
        // 查询供应商在该组织下的经营范围
        DynamicObject orgObj = SrmCategoryLibUtil.querySupplierCategory(supplierId, orgId, 0L);
        //未找到关系则取默认状态
        if(orgObj == null){
            // With no scope record, the row gets the ONGOING status value.
            this.getModel().setValue("orgstatus", SrmCategoryEnum.ONGOING.getVal(), currentRow);
        }else {
            this.getModel().setValue("orgstatus", orgObj.get("auditstatus"), currentRow);
        }

        DynamicObject obj = SrmCategoryLibUtil.querySupplierCategoryOrMaterial(supplierId, orgId, categoryOrMaterialId, type);
        if (obj == null) {
            // With no category or material record, the row is marked ONGOING and isenter is set to
            // 1.
            this.getModel().setValue("categorystatus", SrmCategoryEnum.ONGOING.getVal(), currentRow);
            this.getModel().setValue("isenter", 1, currentRow);
        } else {
            String auditStatus = obj.getString("auditstatus");
            this.getModel().setValue("categorystatus", auditStatus, currentRow);
            //品类为已失效、已退出可修改
            if(SrmCategoryEnum.QUITED.getVal().equals(auditStatus) || SrmCategoryEnum.INVALID.getVal().equals(auditStatus)){
                this.getModel().setValue("isenter", 1, currentRow);
            }else {
                this.getModel().setValue("isenter", 0, currentRow);
            }
        }
    }

    public void beforePropertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        changeSet[0].getNewValue();
    }

    /**
     * 从供应商获取银行实体信息到单据
     */
    private void setBillEntryFromSupplier() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        // A zero id is treated as "no supplier", and nothing is copied.
        if(supplierId == 0L){
            return;
        }
        DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier");
        if (supplierObj == null) {
            return;
        }
        Long groupId = supplierObj.getLong("group_id");
        String auditstatus = supplierObj.getString("auditstatus");
        //若供应商状态为认证成功、认证中、合作未审核，供应商分组字段不可编辑
        if ((groupId != null && groupId != 0) && (SrmSupplierStatusEnum.SUCCESS.getValue().equals(auditstatus) || SrmSupplierStatusEnum.APTITUDE.getValue().equals(auditstatus) || SrmSupplierStatusEnum.UNAPROVE.getValue().equals(auditstatus))) {
            this.getView().setEnable(Boolean.FALSE, "group");
        }else {
            this.getView().setEnable(Boolean.TRUE, "group");
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The business partner is copied by id before the bank rows are rebuilt.
        model.setValue("bizpartner", supplierObj.getLong("bizpartner_id"));
        // Old bank rows are removed first, so a supplier without bank entries leaves the entry
        // empty.
        model.deleteEntryData("entry_bank");
        DynamicObjectCollection bankEntries = supplierObj.getDynamicObjectCollection("entry_bank");

        if (bankEntries != null && bankEntries.size() != 0) {
            TableValueSetter vs = new TableValueSetter(new String[0]);

            for (int i = 0; i < bankEntries.size(); ++i) {
                DynamicObject entry = bankEntries.get(i);
                String accounttype = entry.getString("accounttype");
                String account = entry.getString("account");
                String accountname = entry.getString("accountname");
                DynamicObject bank = entry.getDynamicObject("bank");
                DynamicObject curr = entry.getDynamicObject("acccurr");
                boolean isdefault = entry.getBoolean("isdefault");
                String banknote = entry.getString("banknote");
                // seq is numbered from 1, so the supplier's third bank row becomes row index 2
                // with seq 3.
                vs.set("seq", i + 1, i);
                vs.set("accounttype", accounttype, i);
                vs.set("account", account, i);
                vs.set("accountname", accountname, i);
                // Bank and currency references are set only when present; an absent one leaves
                // that cell empty.
                if (bank != null) {
                    vs.set("bank", bank.getLong("id"), i);
                }

                if (curr != null) {
                    vs.set("acccurr", curr.getLong("id"), i);
                }

                vs.set("isdefault", isdefault, i);
                vs.set("banknote", banknote, i);
            }

            // All bank rows are created in one batch from the values collected in the loop.
            model.batchCreateNewEntryRow("entry_bank", vs);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();

        // Access nodes are sorted in the model only under the new flow and only for save and
        // submit. The view is refreshed afterwards so the grid shows the sorted order.
        if (enableNewAccessFlow) {
            //节点排序
            if (("save".equals(operateKey) || "submit".equals(operateKey))) {
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                AccessNodeUtil.sortAccessNode(dynamicObject, SrmConstant.ENTRY_NODE, false);
                this.getView().updateView();
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // A blank item key is ignored.
        String key = evt.getItemKey();

        if (StringUtils.isEmpty(key)) {
            return;
        }
        switch(key) {
            // Both the save and submit buttons remove invalid and duplicate exam rows before their
            // operation runs.
            case "bar_save":  // 删除分录1中的无效及重复数据
            case "barsubmit":
                deleteInvalidRows();
                break;
            case "bar_supinfo":
                DynamicObject supplier = getModel().getDataEntity().getDynamicObject("supplier");
                // Without a supplier, a tip is shown and nothing opens.
                if (supplier == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“供应商”后再进行查询。", "SrmAptitudeExamEdit_0", "scm-srm-formplugin", new Object[0]));
                } else {
                    // Opens the supplier's srm_supplierreg record in view mode, using the
                    // supplier's primary key.
                    OpenFormUtil.openBillPage(this.getView(), "srm_supplierreg", supplier.getPkValue(), BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                }
                break;
            default:
                break;
        }
    }

    private void deleteInvalidRows() {
        // Removes exam rows that lack a category or a factor config, and rows that repeat an
        // earlier row's key made of category id plus config id. The first occurrence is kept. For
        // example, rows (10, 20), (10, 20) and (null, 20) delete rows 1 and 2.
        IEntryOperate entryOp = (IEntryOperate)this.getModel();
        DynamicObjectCollection targetrows = getModel().getEntryEntity("entryentity1");
        // The set is sized at twice the row count.
        Set<String> isrepeatset = new HashSet<>(targetrows.size() << 1);
        List<Integer> delIndex = new ArrayList<>(10);
        for (int j = 0; j < targetrows.size(); ++j) {
            DynamicObject targetrow = targetrows.get(j);
            if (targetrow.getDynamicObject("examcategory") == null || targetrow.getDynamicObject("evafactorconfig") == null) {
                delIndex.add(j);
                continue;
            }
            String cateandevaconfig = targetrow.getDynamicObject("examcategory").getString("id")
                    + targetrow.getDynamicObject("evafactorconfig").getString("id");
            if (isrepeatset.contains(cateandevaconfig) || StringUtils.isBlank(cateandevaconfig)) {
                delIndex.add(j);
            } else {
                isrepeatset.add(cateandevaconfig);
            }
        }

        // 批量删除重复数据
        int[] delRepeatIndexRows = new int[delIndex.size()];
        // Indices are gathered first and deleted in one call, so every index refers to the row's
        // original position.
        for (int j = 0; j < delIndex.size(); ++j) {
            delRepeatIndexRows[j] = delIndex.get(j);
        }
        entryOp.deleteEntryRows("entryentity1", delRepeatIndexRows);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // When categories are not enabled for the org and the exam entry is empty, one exam row is
        // built per enabled config. Each row takes its target and remark from the config's first
        // entry row and gets no exam category. Configs without entry rows are skipped.
        if (!SrmCategoryConfigUtil.isCategory(org)) {
            if (Objects.nonNull(org)) {
                Long orgid = org.getLong("id");
                String selectfiled = "evafactorconfig,assesscontent,category,target,categorynote";
                DynamicObject[] dyos = BusinessDataServiceHelper.load(
                        "pbd_aptitudestdconfig", selectfiled, new QFilter[]{new QFilter("createorg.id",
                                "=", orgid).and(new QFilter("enable", "=", "1")
                                .and(new QFilter("status", "=", "C")))});
                DynamicObjectCollection entrycolls = getModel().getEntryEntity("entryentity1");
                if (entrycolls.size() == 0) {
                    for (DynamicObject dyo : dyos) {
                        DynamicObjectCollection entrydyos = dyo.getDynamicObjectCollection("entryentity");
                        if (entrydyos.size() != 0) {
                            DynamicObject entrydyo = entrydyos.get(0);
                            DynamicObject newentryrow = entrycolls.addNew();
                            newentryrow.set("evafactorconfig", dyo.getDynamicObject("evafactorconfig"));
                            newentryrow.set("assesscontent", dyo.getString("assesscontent"));
                            newentryrow.set("target", entrydyo.getString("target"));
                            newentryrow.set("examremark", entrydyo.getString("categorynote"));
                        }
                    }
                }
            }
        }else {
            //品类启用只查出该业务单元下对应有品类的验厂设置
            if (this.getModel().getValue("type").equals("0")) {
                //如果是正式档案则锁定业务单元和品类
                this.getView().setEnable(Boolean.FALSE, "org");
                DynamicObjectCollection entrycate = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entrycate.size(); ++i) {
                    this.getView().setEnable(Boolean.FALSE, i, "category");
                }
                if (Objects.nonNull(org)) {
                    Long orgid = org.getLong("id");
                    String selectfiled = "evafactorconfig,assesscontent,category,target,categorynote";
                    DynamicObject[] pbdaptitudestdconfigs = BusinessDataServiceHelper.load(
                            "pbd_aptitudestdconfig", selectfiled, new QFilter[]{new QFilter("createorg.id",
                                    "=", orgid).and(new QFilter("enable", "=", "1")
                                    .and(new QFilter("status", "=", "C")))});

                    DynamicObjectCollection entrydyos = getModel().getEntryEntity("entryentity");
                    // Holds the category ids of the bill's rows for the match in the loop below.
                    Set<String> entrycateidset = new HashSet<>(entrydyos.size() << 1);
                    DynamicObjectCollection targetentrydyos = getModel().getEntryEntity("entryentity1");
                    // Exam rows are generated only when the category entry has rows and the exam
                    // entry is still empty, so exam rows already present are never overwritten.
                    if (entrydyos.size() != 0 && targetentrydyos.size() == 0) {
                        for (DynamicObject entrydyo : entrydyos) {
                            DynamicObject category = entrydyo.getDynamicObject("category");
                            if (category != null) {
                                entrycateidset.add(category.getString("id"));
                            }

                        }

                        for (DynamicObject pbdaptitudestdconfig : pbdaptitudestdconfigs) {
                            DynamicObjectCollection configcolls = pbdaptitudestdconfig.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entryrow : configcolls) {
                                DynamicObject category = entryrow.getDynamicObject("category");
                                // A config entry is copied only when its category appears among
                                // the bill's categories; each match adds one exam row.
                                if (category != null && entrycateidset.contains(category.getString("id"))) {
                                    DynamicObject newcate = targetentrydyos.addNew();
                                    newcate.set("evafactorconfig", pbdaptitudestdconfig.getDynamicObject("evafactorconfig"));
                                    newcate.set("assesscontent", pbdaptitudestdconfig.getString("assesscontent"));
                                    newcate.set("examcategory", entryrow.getDynamicObject("category"));
                                    newcate.set("target", entryrow.getString("target"));
                                    newcate.set("examremark", entryrow.getString("categorynote"));

                                }
                            }
                        }
                    }
                }
            }
        }
        // Type "1" unlocks the org and row categories again. Any other type leaves the lock state
        // set above unchanged.
        if (this.getModel().getValue("type").equals("1")) {
            this.getView().setEnable(Boolean.TRUE, "org");
            //类型为1时放开业务单元和品类
            DynamicObjectCollection entrycate = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entrycate.size(); ++i) {
                this.getView().setEnable(Boolean.TRUE, i, "category");
            }
        }
    }

    /**
     * 设置分录字段必录
     *
     * @param entryName
     * @param fieldNames
     */
    private void setMetaEntryFieldEditIsMustInput(String entryName, String... fieldNames) {
        // With no field names given, nothing changes.
        if (fieldNames == null) {
            return;
        }
        // The flag is true only when the named entry has at least one row. An exam entry with 3
        // rows makes issatisfied required; an empty one makes it optional.
        int size = getModel().getDataEntity(true).getDynamicObjectCollection(entryName).getRowCount();
        boolean flag = false;
        if (size != 0) {
            flag = true;
        }
        // The same flag is applied to the control of every named field.
        for (int i = 0; i < fieldNames.length; i++) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(fieldNames[i]);
            fieldEdit.setMustInput(flag);
        }
    }

}
