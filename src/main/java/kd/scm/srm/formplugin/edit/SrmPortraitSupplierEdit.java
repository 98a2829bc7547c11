/*
 * Drives a supplier portrait page that shows one supplier's master data and its purchasing
 * statistics for a chosen set of organizations, a time period and a currency. When the page is
 * created with a supplier id, the header is filled from the supplier record, and a client callback
 * then loads the statistics through SrmPortraitDataService. The query operation rebuilds the
 * context from the header, reloads the supplier data and triggers the same callback. The page
 * cache is the shared state between these steps: it holds the serialized context, the statistic
 * currency ids, the visible tag keys and a loaded flag for each opened tab. F7 filters limit the
 * currency list to the currencies found in the statistics and the organization list to the
 * organizations the user has permission for.
 */
package kd.scm.srm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.formplugin.edit.portrait.SrmPortraitDataService;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticContainer;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticInfo;
import kd.sdk.scm.srm.extpoint.portait.AbstractSrmPortraitDataSetStatistic;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

/**
 * 画像统计供应商界面-跳转明细
 */
public class SrmPortraitSupplierEdit extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, ItemClickListener {

    /**
     * 最大选择组织数
     */
    private static final int maxSelectOrg = 5;

    /**
     * Currency and query-organization pickers route to beforeF7Select, the three count labels
     * route to click, and the tab listener is added only when the tab control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");//页签
        BasedataEdit currency = this.getView().getControl("currency");
        MulBasedataEdit queryOrg = this.getView().getControl("queryorg");
        Label ordernum = this.getView().getControl("ordernum");//采购交易数标签
        Label contractnum = this.getView().getControl("contractnum");//采购合同数标签
        Label win = this.getView().getControl("win");//中标数
        currency.addBeforeF7SelectListener(this);//给币种字段添加选择监听
        queryOrg.addBeforeF7SelectListener(this);
        ordernum.addClickListener(this);
        contractnum.addClickListener(this);
        win.addClickListener(this);
        if (Objects.nonNull(tab)) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label) {
            // 点击操作
            final String property = ((Label) source).getKey();
            // The label key chooses the form id whose detail list is opened, with no extra
            // arguments; any other label key does nothing.
            switch (property) {
                case "ordernum":
                    ISrmPortraitStatistic.viewPortraitIndicatorDetail("pur_order", this.getView(), null, null);
                    break;
                case "bid":
                    ISrmPortraitStatistic.viewPortraitIndicatorDetail("src_analysetool", this.getView(), null, null);
                    break;
                case "win":
                    ISrmPortraitStatistic.viewPortraitIndicatorDetail("src_contract", this.getView(), null, null);
                    break;
                case "contractnum":
                    ISrmPortraitStatistic.viewPortraitIndicatorDetail("conm_purcontract", this.getView(), null, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a new context from the current header values and stores it in the page cache,
     * replacing any context stored earlier; it is called only from beforeDoOperation for the query
     * operation.
     */
    private SrmPortraitContext putParamToCache() {
        // 所选取的组织放到上下文
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("queryorg");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : orgs) {
            // Each row of the multi-select organization field carries the chosen organization id
            // in fbasedataid_id; negative ids are not added.
            long orgId = org.getLong("fbasedataid_id");
            if (orgId >= 0) {
                orgIds.add(orgId);
            }
        }
        // 所选取的统计时间段到上下文中
        Date queryFrom = this.getModel().getDataEntity(true).getDate("queryfrom");
        Date queryTo = this.getModel().getDataEntity(true).getDate("queryto");
        long currency = this.getModel().getDataEntity(true).getLong("currency_id");
        //供应商
        long billId = (long)this.getView().getFormShowParameter().getCustomParam("billid");

        SrmPortraitContext srmPortraitContext = new SrmPortraitContext();
        // With no organizations selected the context keeps its default organization list instead
        // of an empty one.
        if (orgIds.size() > 0) {
            srmPortraitContext.setOrgIds(orgIds);
        }
        // Writes the selected period into the context; the validity of the period is checked only
        // on page creation.
        AbstractSrmPortraitDataSetStatistic.dealQueryTime(srmPortraitContext, queryFrom, queryTo);
        srmPortraitContext.getSupplierIds().add(billId);
        srmPortraitContext.setCurrId(currency);
        // afterDoOperation reads this cached context back after the query operation runs.
        ISrmPortraitStatistic.putContextToCache(this.getView().getPageCache(), srmPortraitContext);
        return srmPortraitContext;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //操作标识
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the query operation is handled; other operations pass through unchanged.
        switch (operateKey) {
            case "query":
                // 查询时间段必填，否则取消操作
                Object queryfrom = this.getModel().getValue("queryfrom");
                Object queryto = this.getModel().getValue("queryto");
                // If either date is empty the query is cancelled here, so the cached context is
                // not rebuilt.
                if (queryfrom == null || queryto == null) {
                    args.setCancel(true);
                    return;
                }
                this.putParamToCache();
                break;
            default:
                break;
        }
    }

    /**
     * 按钮操作后事件处理
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        switch (operateKey) {
            case "query":
                // Uses the context cached in beforeDoOperation, which createSupplierBaseInfo
                // enriches and stores again before the callback reads it.
                SrmPortraitContext context = ISrmPortraitStatistic.getContextFromCache(this.getPageCache());
                this.createSupplierBaseInfo(context);
                // 清除标签缓存
                this.clearSelectedTagKeys();
                // 添加客户端回调
                this.getView().addClientCallBack("srm_portrait_access");
                break;
            default:
                break;
        }
    }

    /**
     * 清空已选择的tag缓存
     */
    private void clearSelectedTagKeys() {
        // allTabInfo holds the tag keys written by setVisible. Removing those keys also removes
        // the loaded markers that openSubFormPage stores under the same keys, so after a new query
        // the visible sub-forms are opened again with fresh data.
        String allTabInfo = this.getView().getPageCache().get("allTabInfo");
        if (StringUtils.isNotBlank(allTabInfo)) {
            List<String> allTabInfos = (List<String>) SerializationUtils
                    .fromJsonString(allTabInfo, List.class);
            this.getView().getPageCache().batchRemove(allTabInfos);
        }
    }

    /**
     * 属性值被改变后触发。
     *
     * @param e 属性改变参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The property name is the same for every change row, so the switch below picks the same
        // branch for each row.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IPageCache pageCache = this.getPageCache();
        for (ChangeData data : changeSet) {
            switch (name) {
                // On a currency change, the page cache entry keyed by the property name plus the
                // currency primary key is read as "count:amount". For example, "12:3500" sets the
                // contract count label to 12 and contractamount to 3500, and any other shape sets
                // both to zero.
                case "currency"://币种字段发生变化
                    //根据所选币种的缓存值，更新交易数标签和金额字段
                    String num = "contractnum";
                    String tabSelect = "tabcontract";
                    String amount = "contractamount";
                    SrmPortraitContext context = ISrmPortraitStatistic.getContextFromCache(pageCache);
                    DynamicObject newValue = (DynamicObject) data.getNewValue();
                    // Clearing the currency leaves the labels and amounts as they are.
                    if (newValue == null) {
                        break;
                    }
                    if (StringUtils.equals(name, "ordercurr")) {
                        num = "ordernum";
                        amount = "orderamount";
                        tabSelect = "taborder";
                    }
                    String amountValue = this.getView().getPageCache().get(name + newValue.getPkValue());
                    // If no cached entry exists for the new currency, nothing is updated and no
                    // sub-form is opened.
                    if (StringUtils.isNotBlank(amountValue)) {
                        String[] split = amountValue.split(":");
                        Label numLabel = this.getControl(num);
                        if (split.length == 2) {
                            numLabel.setText(split[0]);
                            this.getModel().setValue(amount, split[1]);
                        } else {
                            numLabel.setText("0");
                            this.getModel().setValue(amount, 0);
                        }
                        // The context is stored back and the contract tab is opened;
                        // openSubFormPage does nothing if that tab is already loaded.
                        ISrmPortraitStatistic.putContextToCache(pageCache, context);
                        this.openSubFormPage(tabSelect);
                    }
                    break;
                // Keeps at most maxSelectOrg organizations. For example, going from 5 selected to
                // 6 shows an error and restores the old 5, and going from 3 to 4 writes the 4
                // back. If both the old and new selections exceed the limit, nothing is done.
                case "queryorg":
                    Object values = data.getNewValue();
                    Object oldValues = data.getOldValue();
                    if(values instanceof MulBasedataDynamicObjectCollection && oldValues instanceof MulBasedataDynamicObjectCollection){
                        if(((MulBasedataDynamicObjectCollection)values).size() > maxSelectOrg
                                && ((MulBasedataDynamicObjectCollection)oldValues).size() <= maxSelectOrg){
                            // 最多只能查5个组织数据信息
                            this.getView().showErrorNotification(ResManager.loadKDString(
                                    "一次只能查询5个组织数据。",
                                    "SrmPortraitSupplierEdit_0", "scm-srm-formplugin", new Object[0]));
                            this.getView().getModel().setValue("queryorg", data.getOldValue());
                        }else if(((MulBasedataDynamicObjectCollection)values).size() <= maxSelectOrg){
                            this.getView().getModel().setValue("queryorg",values);
                        }
                    }
                default:
                    break;
            }
        }
    }

    /**
     * 监控模型创建事件。
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Everything below runs only when the page was opened with a billid custom parameter;
        // otherwise the header stays empty.
        Object billId = this.getView().getFormShowParameter().getCustomParams().get("billid");
        if (billId != null) {
            // A context passed as a JSON string seeds the organizations and the period; without
            // one, a new empty context is used.
            String contextStr = (String) this.getView().getFormShowParameter().getCustomParams().get("context");
            SrmPortraitContext context = null;
            if (StringUtils.isNotBlank(contextStr)) {
                context = SerializationUtils.fromJsonString(contextStr, SrmPortraitContext.class);
            } else {
                context = new SrmPortraitContext();
            }
            context.getSupplierIds().add((Long) billId);
            // 时间段为空，默认取当前时间前12个月的统计数据
            if (context.getDateTo() == null || context.getDateFrom() == null) {
                // If either end of the period is missing, the context gets the 12 months before
                // the current server time.
                AbstractSrmPortraitDataSetStatistic.setBeforeMonth(context, TimeServiceHelper.now(), 12);
            }

            // The organization id list is written as an array, which the multi-select field takes
            // as its selection.
            this.getModel().setValue("queryorg", context.getOrgIds().toArray());
            this.getModel().setValue("queryfrom", context.getDateFrom());
            this.getModel().setValue("queryto", context.getDateTo());
            // A non-blank message from the period check stops page creation after the error is
            // shown, so neither the supplier data nor the statistics are loaded.
            String message = AbstractSrmPortraitDataSetStatistic.dealQueryTime(context, context.getDateFrom(), context.getDateTo());
            // 校验是否影响查询
            if (StringUtils.isNotBlank(message)) {
                this.getView().showErrorNotification(message);
                return;
            }
            this.createSupplierBaseInfo(context);
            this.getView().addClientCallBack("srm_portrait_access");
        }
    }

    /**
     * 生成供应商基本信息
     *
     * @param context
     */
    private void createSupplierBaseInfo(SrmPortraitContext context) {
        // Clearing first ensures that no field or indicator from an earlier query survives if this
        // supplier lacks a value.
        this.clearSupplierBaseInfo();

        List<Long> supplierIds = context.getSupplierIds();
        if (null != supplierIds) {
            // Loads the srm_supplier record whose id is in the context's supplier list, including
            // its aptitude rows, for the fields listed below.
            QFilter qFilter = new QFilter("id", "in", supplierIds);
            DynamicObject supplierInfo = BusinessDataServiceHelper.loadSingle("srm_supplier",
                    "name,summary,regdate,societycreditcode,address,telephone,artificialperson,post,url,email,regcapital,curr,staffnum,supplier," +
                            "createtime,auditdate,enable,auditstatus,entry_aptitude.aptitudetype1,entry_aptitude.aptitudetype,entry_aptitude.dateto",
                    new QFilter[]{qFilter});

            // These fields are written straight into the data entity instead of through setValue,
            // which is why flexbasedetail is refreshed with updateView at the end.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject supplier = supplierInfo.getDynamicObject("supplier");
            dataEntity.set("regdate", supplierInfo.getDate("regdate"));
            dataEntity.set("societycreditcode", supplierInfo.getString("societycreditcode"));
            dataEntity.set("address", supplierInfo.getString("address"));
            dataEntity.set("telephone", supplierInfo.getString("telephone"));
            dataEntity.set("artificialperson", supplierInfo.getString("artificialperson"));
            dataEntity.set("post", supplierInfo.getString("post"));
            dataEntity.set("url", supplierInfo.getString("url"));
            dataEntity.set("email", supplierInfo.getString("email"));
            dataEntity.set("regcapital", supplierInfo.getBigDecimal("regcapital"));
            dataEntity.set("staffnum", supplierInfo.getInt("staffnum"));
            // The stored audit status value is mapped to its enum, and the enum's display name is
            // shown on the status tag label.
            SrmSupplierStatusEnum auditstatus = SrmSupplierStatusEnum.fromVal(supplierInfo.getString("auditstatus"));
            Label label = this.getControl("auditstatustag");
            label.setText(auditstatus.getName());

            //资质过期日期
            DynamicObjectCollection entryAptitudes = supplierInfo.getDynamicObjectCollection("entry_aptitude");
            Date dateTo = null;
            // Finds the latest expiry date among aptitude rows whose type number equals the fixed
            // code or whose aptitudetype is "2". The first matching row sets the date. A later row
            // replaces it only if its date is strictly after the current one, so with rows
            // expiring in March and then June, June is kept, and a later row with no date is
            // skipped.
            for (DynamicObject entryAptitude : entryAptitudes) {
                String aptitudetypeNumber = entryAptitude.getString("aptitudetype1.number");
                String aptitudetype = entryAptitude.getString("aptitudetype");
                if (!"ZZLX000001".equals(aptitudetypeNumber) && !"2".equals(aptitudetype)) {
                    continue;
                }
                if (dateTo != null && (entryAptitude.getDate("dateto") == null || !dateTo.before(entryAptitude.getDate("dateto")))) {
                    continue;
                }
                dateTo = entryAptitude.getDate("dateto");
            }
            dataEntity.set("dateto", dateTo);

            // The supplier field links to a bd_supplier record, which supplies the picture and the
            // payment currency; without it those fields stay cleared.
            if (null != supplier) {
                DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
                dataEntity.set("suppliernametag_id", supplier.getPkValue());
                if (null != bdSupplier) {
                    dataEntity.set("picture", bdSupplier.getString("picturefield"));
                    // The currency is set through setValue, so propertyChanged runs its currency
                    // branch for this value.
                    this.getModel().setValue("currency", bdSupplier.getLong("paymentcurrency_id"));
                    // The payment currency becomes the context currency only when none was chosen
                    // yet, so a currency already in the context is kept.
                    if (context.getCurrId() == 0) {
                        context.setCurrId(bdSupplier.getLong("paymentcurrency_id"));
                    }
                }
            }
            Label suppliername = this.getView().getControl("suppliername");
            suppliername.setText(supplierInfo.getString("name"));
            this.getModel().setValue("curr", supplierInfo.getLong("curr_id"));
            //表头上的币种，取供应商币种

            context.getBdSupplierIds().add(Long.valueOf(supplierInfo.getLong("supplier_id")));
            context.getCustomParam().put("accessAuditDate", SerializationUtils.toJsonString(supplierInfo.getDate("auditdate")));
            context.getCustomParam().put("accessCreateTime", SerializationUtils.toJsonString(supplierInfo.getDate("createtime")));
            context.getCustomParam().put("accessEnable", supplierInfo.getString("enable"));
            context.getCustomParam().put("accessStatus", supplierInfo.getString("auditstatus"));
            // The cached context is what withDrawPortraitIndicator reads when the client callback
            // arrives.
            ISrmPortraitStatistic.putContextToCache(this.getPageCache(), context);
            this.getView().updateView("flexbasedetail");
        }
    }

    /**
     * 清理供应商基础信息
     */
    private void clearSupplierBaseInfo() {
        // Resets every header field that createSupplierBaseInfo fills, and resets the indicators
        // through clearIndicatorInfo.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        dataEntity.set("regdate", null);
        dataEntity.set("societycreditcode", "");
        dataEntity.set("address", "");
        dataEntity.set("telephone", "");
        dataEntity.set("artificialperson", "");
        dataEntity.set("post", "");
        dataEntity.set("url", "");
        dataEntity.set("email", "");
        dataEntity.set("regcapital", "");
        dataEntity.set("staffnum", "");
        dataEntity.set("dateto", null);
        dataEntity.set("picture", "");
        dataEntity.set("curr_id", 0L);
        this.clearIndicatorInfo();
    }

    /**
     * 页签选择事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // A tab's sub-form is opened on its first selection only; later selections reuse the
        // loaded page.
        String tabKey = tabSelectEvent.getTabKey();
        this.openSubFormPage(tabKey);
    }

    /**
     * 打开子表单界面
     *
     * @param tabKey
     */
    private void openSubFormPage(String tabKey) {
        // The value "1" under the tab key marks the tab as loaded. An empty key is ignored, and
        // clearSelectedTagKeys removes these markers so the tab can open again.
        if (!StringUtils.isEmpty(tabKey)) {
            String loaded;
            loaded = this.getView().getPageCache().get(tabKey);//加载子form标识
            if (StringUtils.isEmpty(loaded)) {
                this.showForm(tabKey);
                this.getView().getPageCache().put(tabKey, "1");
            }
        }
    }

    /**
     * 展现容器
     */
    private void showForm(String subPageFormId) {
        // The tab key serves as both the sub-form id and the target container key, so each tab
        // container must have the same key as the form it hosts.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(subPageFormId);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(subPageFormId);
        param.setStatus(OperationStatus.EDIT);
        this.getView().showForm(param);
    }

    /**
     * 客户端回调
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Loads the statistics first, then opens the current tab, or srm_portrait_access when no
        // tab is current, so the sub-form reads the context after the statistics have updated it.
        if (e.getName().equals("srm_portrait_access")) {
            this.withDrawPortraitIndicator("query");
            Tab tabap = this.getControl("tabap");
            String subForm = StringUtils.isNotBlank(tabap.getCurrentTab()) ? tabap.getCurrentTab() : "srm_portrait_access";
            this.openSubFormPage(subForm);
        }
    }

    /**
     * 通过供应商画像数据服务，获取相应统计画像数据
     *
     * @param opProperty 操作标识
     */
    private void withDrawPortraitIndicator(String opProperty) {
        // Only the query mode produces a statistic container; any other mode leaves it null and
        // returns without changing the page.
        SrmPortraitContext context = ISrmPortraitStatistic.getContextFromCache(this.getPageCache());
        SrmPortraitDataService srmPortraitDataService = new SrmPortraitDataService();
        SrmPortraitStatisticContainer container = null;
        switch (opProperty) {
            case "query":
                // 点击查询
                container = srmPortraitDataService.getSrmPortraitContainer(context);
                break;
            default:
                break;
        }
        // 未获取到统计数据时不处理
        if (null == container) {
            return;
        }
        // Order matters: createBizStatisticInfo writes the order and contract values into the
        // context's custom parameters before the context is cached again at the end, and
        // setVisible records the tag keys used later by clearSelectedTagKeys.
        this.createBizStatisticInfo(container, context);
        this.setVisible("1", true, container);
        this.createRealTimeStatisticInfo(container);
        ISrmPortraitStatistic.putContextToCache(this.getView().getPageCache(), context);
    }

    /**
     * 动态设置显示隐藏列表
     *
     * @param enable     标签启用标识
     * @param isVisible  是否显示
     * @param container  统计容器
     */
    private void setVisible(String enable, boolean isVisible, SrmPortraitStatisticContainer container) {
        // The tags for the given enable flag are the areas to show, and they are saved under
        // allTabInfo for clearSelectedTagKeys.
        Set<String> tags = container.getTags(enable);

        // Every panel and area is hidden first, so only areas listed in the tags end up visible; a
        // null or empty tag set leaves everything hidden.
        this.getView().getPageCache().put("allTabInfo", SerializationUtils.toJsonString(tags));
        // 隐藏所有的flex
        this.getView().setVisible(Boolean.FALSE, "flexcooperap", "flexbidap", "flexcontractap", "flexorderap", "flexsouap", "flexnewdegradeap");
        // 隐藏所有区域
        this.getView().setVisible(Boolean.FALSE, "srm_portrait_access", "srm_portrait_source", "srm_portrait_contract",
                "srm_portrait_purchases", "srm_portrait_kpi", "srm_portrait_compare");
        // Some areas have extra panels outside the tag set that must follow them. For example,
        // tags containing only srm_portrait_purchases show that area plus flexorderap and
        // flexcooperap.
        if (null != tags && tags.size() > 0) {
            this.getView().setVisible(isVisible, tags.toArray(new String[0]));
            // 单独处理flexbidap/flexcontractap/flexorderap/flexcooperap/flexnewdegradeap区域
            if (tags.contains("srm_portrait_source")) {
                this.getView().setVisible(isVisible, "flexbidap");
            }
            if (tags.contains("srm_portrait_contract")) {
                this.getView().setVisible(isVisible, "flexcontractap");
            }
            if (tags.contains("srm_portrait_purchases")) {
                this.getView().setVisible(isVisible, "flexorderap", "flexcooperap");
            }
            if (tags.contains("srm_portrait_kpi")) {
                this.getView().setVisible(isVisible, "flexnewdegradeap");
            }
        }
    }

    /**
     * 创建供应商统计信息
     *
     * @param container
     * @param context
     */
    private void createBizStatisticInfo(SrmPortraitStatisticContainer container, SrmPortraitContext context) {
        // Statistics are keyed as supplier id, a hyphen, then currency id; for supplier 100 and
        // currency 1 the lookup key is "100-1".
        Map<String, SrmPortraitStatisticInfo> statisticInfoMap = container.getStatisticInfoMap();
        if (null == statisticInfoMap) {
            return;
        }
        Long curr = context.getCurrId();
        // 供应商全名以及币种
        String supplierNameTag = this.getView().getModel().getDataEntity().getString("suppliernametag_id");
        SrmPortraitStatisticInfo info = statisticInfoMap.get(supplierNameTag + "-" + curr);
        // If the exact key is missing, the first entry in map iteration order whose currency
        // matches is used. The currency ids of all entries are collected for the currency F7
        // filter.
        Iterator<Map.Entry<String, SrmPortraitStatisticInfo>> iterator = statisticInfoMap.entrySet().iterator();
        List<Long> currIds = new ArrayList<>(10);
        while (iterator.hasNext()) {
            Map.Entry<String, SrmPortraitStatisticInfo> next = iterator.next();
            if (curr == next.getValue().getCurrId() && null == info) {
                // 取第一个币种匹配的统计信息
                info = next.getValue();
            }
            currIds.add(next.getValue().getCurrId());
        }
        this.getPageCache().put("curr", SerializationUtils.toJsonString(currIds));
        // 设置采购交易次数/采购交易金额
        this.setBizInfo(info, context);
    }

    /**
     * 设置交易信息
     * @param info
     * @param context
     */
    private void setBizInfo(SrmPortraitStatisticInfo info, SrmPortraitContext context) {
        // With statistics present, the labels and amounts come from info; without them, the
        // context gets "0" values and every indicator is reset.
        Label ordernum = this.getView().getControl("ordernum");//采购交易单总数
        Label contractnum = this.getView().getControl("contractnum"); // 采购合同总数
        Label win = this.getView().getControl("win");// 项目中标总数
        if (null != info) {
            // The currency is set first because its propertyChanged branch may write the contract
            // count and amount from the cache. The values set below come after it and so replace
            // them.
            this.getModel().setValue("currency", info.getCurrId());
            ordernum.setText(String.valueOf(info.getOrderNum())); // 采购交易数
            win.setText(String.valueOf(info.getWinNum())); // 中标项目数
            this.getView().getModel().setValue("orderamount", info.getAmount());
            this.getView().getModel().setValue("contractamount", info.getContractAmount());
            this.wrapContextCustomParam(context, info);
            // 采购合同数与合同金额
            contractnum.setText(String.valueOf(info.getContractNum()));
        } else {
            this.wrapContextCustomParam(context, null);
            this.clearIndicatorInfo();
        }
    }

    /**
     * 清空用于展示的指标数据
     */
    private void clearIndicatorInfo() {
        // Resets the counts, amounts and grade fields to their empty state. The grade value label
        // is hidden and is shown again only when createRealTimeStatisticInfo finds a grade name.
        Label yearlab = this.getView().getControl("yearlab"); // 合作年数
        Label monthtap = this.getView().getControl("monthtap"); // 合作月数
        Label ordernum = this.getView().getControl("ordernum"); // 采购交易单总数
        Label contractnum = this.getView().getControl("contractnum"); // 采购合同总数
        Label win = this.getView().getControl("win");// 项目中标总数
        yearlab.setText("0");
        monthtap.setText("0");
        ordernum.setText("0");
        win.setText("0");
        contractnum.setText("0");
        this.getModel().setValue("orderamount", BigDecimal.ZERO);
        this.getModel().setValue("contractamount", BigDecimal.ZERO);
        this.getView().getModel().setValue("gradedate", null);
        Label gradeLabel = this.getView().getControl("gradelabel"); // 评级分类
        Label gradeValue = this.getView().getControl("gradevalue"); // 评级结果
        this.getView().setVisible(false, "gradevalue");
        gradeLabel.setText("");
        gradeValue.setText("");
    }

    /**
     * 根据SrmPortraitStatisticInfo的值填充特定key
     * @param context
     * @param info
     */
    private void wrapContextCustomParam(SrmPortraitContext context, SrmPortraitStatisticInfo info) {
        // Nothing is written when the context or its custom parameter map is null.
        if (null == context || null == context.getCustomParam()) {
            return;
        }
        // 确认订单
        context.getCustomParam().put("confirm", null != info ? info.getOrderNum() : "0");
        // 未确认订单
        context.getCustomParam().put("unconfirm", null != info ? info.getUnConFirmOrderNum() : "0");
        // 已付款预付
        context.getCustomParam().put("paidpreallamount", null != info ? info.getPaidPreAllAmount() : "0");
        // 已付款金额
        context.getCustomParam().put("paidallamount", null != info ? info.getPaidAllAmount() : "0");
        // 采购合同总金额
        context.getCustomParam().put("totalallamount", null != info ? info.getContractAmount() : "0");
        // 中标数
        context.getCustomParam().put("winnum", null != info ? info.getWinNum() : "0");
    }

    /**
     * 创建实时统计画像指标
     *
     * @param container
     */
    private void createRealTimeStatisticInfo(SrmPortraitStatisticContainer container) {
        // Real-time statistics are looked up by the supplier id shown in the header; a missing map
        // or a missing entry leaves the indicators as clearIndicatorInfo set them.
        Map<String, Map<String, Object>> realTimeStatisticInfoMap = container.getRealTimeStatisticInfoMap();
        if (null == realTimeStatisticInfoMap) {
            return;
        }
        Map<String, Object> statisticMap = realTimeStatisticInfoMap.get(this.getModel().getDataEntity().getString("suppliernametag_id"));
        if (null != statisticMap) {
            String categoryName = (String) statisticMap.get("categoryname");
            String evaGradeName = (String) statisticMap.get("evagradename");
            Date modifyTime = (Date) statisticMap.get("modifytime");
            Date copTime = (Date) statisticMap.get("copTime");
            Label yearlab = this.getView().getControl("yearlab");
            Label monthtap = this.getView().getControl("monthtap"); // 合作月数
            // The cooperation length compares only years and months and counts the current month.
            // For example, a start in November and a current date in February two years later give
            // year 2 and month -9, which becomes year 1 and month 3, shown as 1 year and 4 months.
            if (null != copTime) {
                Calendar instance = Calendar.getInstance();
                instance.setTime(copTime);
                Date now = TimeServiceHelper.now();
                Calendar instance1 = Calendar.getInstance();
                instance1.setTime(now);
                int year = instance1.get(Calendar.YEAR) - instance.get(Calendar.YEAR);
                int month = instance1.get((Calendar.MONTH)) - instance.get((Calendar.MONTH));
                if (month < 0) {
                    month = month + 12;
                    year = year - 1;
                }
                yearlab.setText(year + "");
                monthtap.setText((month + 1) + "");
            }
            // 先setvalue，后展示
            this.getView().getModel().setValue("gradedate", modifyTime);
            Label gradeLabel = this.getView().getControl("gradelabel"); // 评级分类
            Label gradeValue = this.getView().getControl("gradevalue"); // 评级结果
            gradeLabel.setText(categoryName);
            gradeValue.setText(evaGradeName);
            // The grade value label is shown only when a grade name exists; otherwise it stays
            // hidden.
            if (null != evaGradeName) {
                this.getView().setVisible(true, "gradevalue");
            }
        }
    }

    /**
     * 币种及查询组织F7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The currency list is limited to the currency ids that createBizStatisticInfo cached
        // under "curr". Before any statistics load, the filter holds only -1, so the list is
        // filtered rather than left unrestricted.
        String name = e.getProperty().getName();
        switch (name) {
            case "currency":
                String idstr = this.getView().getPageCache().get("curr");
                List<QFilter> customQFilters = e.getCustomQFilters();
                List<Long> ids = null;
                if (StringUtils.isNotBlank(idstr)) {
                    ids = (List<Long>) SerializationUtils.fromJsonString(idstr, List.class);
                } else {
                    ids = new ArrayList<>();
                    ids.add(-1L);
                }
                customQFilters.add(new QFilter("id", "in", ids));
                break;
            case "queryorg":
                ((ListShowParameter) e.getFormShowParameter()).setMultiSelect(true);
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                        "02", "XV1IC150UR4", "srm_supplier", "3+IT7E0G9GO=");
                // Users without permission for all organizations see only their permitted
                // organizations. With permission for all, or when the lookup returns null, no
                // filter is added.
                if (allPermOrgs != null && !allPermOrgs.hasAllOrgPerm()) {
                    QFilter orgFilter = new QFilter("id", "in", allPermOrgs.getHasPermOrgs());
                    ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(orgFilter);
                } else if (allPermOrgs != null && allPermOrgs.hasAllOrgPerm()) {
                    return;
                }
                break;
            default:
                break;
        }
    }
}
