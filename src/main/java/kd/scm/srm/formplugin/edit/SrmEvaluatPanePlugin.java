/*
 * Drives a supplier-evaluation dashboard with five panes: evaluation plans waiting to start, plans
 * waiting for review, score sheets waiting to be scored, score reports waiting for pre-review, and
 * reports waiting for approval. Clicking a pane, returning from an opened bill, or searching runs
 * the same sequence: build filters from the org and name values in the page cache, query the data,
 * filter rows by status, reshow the single entry grid, and recount every pane. Grid columns are
 * grouped by the suffix after "_", and each view shows only its own group. The page-cache key
 * "status" records which view is on screen, and the bill-number hyperlink uses it to decide what
 * to open and what to refresh.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.service.edit.SrmEvaluatPaneSearchService;
import kd.scm.srm.service.edit.SrmEvaluatPaneService;

/**
 * 履约-我的评估面板
 */
public class SrmEvaluatPanePlugin extends AbstractBillPlugIn implements HyperLinkClickListener, SearchEnterListener{

    /**
     * One service instance handles every query in this plugin; getColums also uses its isContainId
     * to decide which columns belong to a view.
     */
    private SrmEvaluatPaneService srmEvaluatPaneService= new SrmEvaluatPaneService();

    /**
     * Registers ten pane containers, two per pane: the label panel and the number panel. Both of a
     * pair lead to the same case in click, so these keys must match the switch cases there
     * exactly. The entry grid's hyperlinks go to hyperLinkClick, and the search box's enter event
     * goes to search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container tobestartpanel = this.getControl("tobestartpanel");
        Container tobestartnumpanel = this.getControl("tobestartnumpanel");
        Container tobescorepanelnum = this.getControl("tobescorepanelnum");
        Container tobescorepanel = this.getControl("tobescorepanel");
        Container tobescorednumpanel = this.getControl("tobescorednumpanel");
        Container tobescoredpanel = this.getControl("tobescoredpanel");
        Container scorednumpanel = this.getControl("scorednumpanel");
        Container scoredpanel = this.getControl("scoredpanel");
        Container tobeapprovedpanel = this.getControl("tobeapprovedpanel");
        Container tobeapprovednumpanel = this.getControl("tobeapprovednumpanel");
        tobeapprovedpanel.addClickListener(this);
        tobeapprovednumpanel.addClickListener(this);
        tobescorednumpanel.addClickListener(this);
        tobescoredpanel.addClickListener(this);
        tobescorepanel.addClickListener(this);
        tobestartpanel.addClickListener(this);
        tobestartnumpanel.addClickListener(this);
        tobescorepanelnum.addClickListener(this);
        scorednumpanel.addClickListener(this);
        scoredpanel.addClickListener(this);
        // Every hyperlink in the grid reaches hyperLinkClick, which acts only on the billno
        // column.
        EntryGrid billList = (EntryGrid)this.getView().getControl("entryentity");
        billList.addHyperClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * The form always opens on the waiting-to-start view. On a first load the cache usually holds
     * no org or name values, so the filters come from whatever the search service builds from
     * nulls.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 构建筛选条件
        QFilter[] searchFilters = bulidEvaPlanQfiltersByCache();
        // 查询评估中心
        DynamicObjectCollection evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
        // 查询评估中心（批量）
        DynamicObjectCollection evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
        // 填充待启动列表数据
        initTobeStartView(evaplanData,evaplanBatchData);
        // 设置数字面板
        setNumPane(evaplanBatchData,evaplanData,null,null);
        // 存储面板状态
        IPageCache pageCache = this.getView().getPageCache();
        // Must match the case labels in closedCallBack and the "tobeScoreed" check in
        // hyperLinkClick, because this string is later passed back as the close-callback action
        // id.
        pageCache.put("status","tobeStart");
    }

    /**
     * Every case follows the same order: filters, query, fill the grid, set the counts, store the
     * status, then updateView. The plan views pass both plan collections to setNumPane, and the
     * score views pass only their own collection. Every null argument makes setNumPane query that
     * data again, so all five counts stay current whichever pane was clicked.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Keys not listed here, such as clicks from other controls, fall through to default and
        // change nothing.
        switch (key) {
            // 待启动
            case "tobestartpanel":
            case "tobestartnumpanel":
                // 构建筛选条件
                QFilter[] searchFilters = bulidEvaPlanQfiltersByCache();
                // 查询评估中心
                DynamicObjectCollection evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
                // 查询评估中心（批量）
                DynamicObjectCollection evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
                // 填充待启动列表数据
                initTobeStartView(evaplanData,evaplanBatchData);
                // 填充数字面板
                setNumPane(evaplanBatchData,evaplanData,null,null);
                // 更改面板状态
                this.getView().getPageCache().put("status","tobeStart");
                // 加载界面
                this.getView().updateView();
                break;
                // 待审核
            case "tobescorepanelnum":
            // These "tobescore" panes show plans waiting for review from the plan entities. The
            // "tobescored" panes below show score sheets from the score entity.
            case "tobescorepanel":
                // 构建筛选条件
                QFilter[] searchFilter = bulidEvaPlanQfiltersByCache();
                // 查询评估中心
                DynamicObjectCollection evaplan = srmEvaluatPaneService.queryEvaplanData(searchFilter, queryEvaplanSelects());
                // 查询评估中心（批量）
                DynamicObjectCollection evaplanBatch = srmEvaluatPaneService.queryEvaplanBatchData(searchFilter,queryEvaplanSelects());
                // 过滤待审核状态的单据，并展示
                initTobeReleasedView(evaplan,evaplanBatch);
                // 填充数字面板
                setNumPane(evaplanBatch, evaplan, null,null);
                // 设置面板状态
                this.getView().getPageCache().put("status","tobeReleased");
                this.getView().updateView();
                break;
                //待评分
            case "tobescorednumpanel":
            // Uses the score filters and the srm_score query, not the plan queries, and stores
            // "tobeScoreed", the string that hyperLinkClick checks for.
            case "tobescoredpanel":
                // 构建筛选条件
                QFilter[] scoreqFilters = bulidScoreQfiltersByCache();
                // 查询待评分数据
                DynamicObjectCollection tobeScoredDy = srmEvaluatPaneService.queryTobeScoreData(scoreqFilters,queryTobeScoreDataSelects());
                // 填充待评分数据列表
                initTobeScoredView(tobeScoredDy);
                // 填充数字面板
                setNumPane(null,null,tobeScoredDy ,null);
                // 设置面板状态
                this.getView().getPageCache().put("status","tobeScoreed");
                this.getView().updateView();
                break;
                //待预审
            case "scorednumpanel":
            // Pre-review and approval both read score reports; pre-review keeps only rows whose
            // bizstatus is D.
            case "scoredpanel":
                // 构建筛选条件
                QFilter[] scoreqFilters1 = bulidScoreQfiltersByCache();
                // 查询评分报告数据
                DynamicObjectCollection reportDt = srmEvaluatPaneService.queryScoreReport(scoreqFilters1,queryScoreReportSelects());
                // 填充待预审数据列表
                initTobePreviewx(reportDt);
                 // 填充数字面板
                setNumPane(null,null,null ,reportDt);
                // 设置面板状态
                 this.getView().getPageCache().put("status","tobePrereview");
                 this.getView().updateView();
                break;
                // 待审批
            case "tobeapprovedpanel":
            // Same report query as the pre-review case, but initTobeApprove keeps only rows whose
            // bizstatus is E.
            case "tobeapprovednumpanel":
                // 构建筛选条件
                QFilter[] scoreqFilters2 = bulidScoreQfiltersByCache();
                // 查询评分报告数据
                DynamicObjectCollection report = srmEvaluatPaneService.queryScoreReport(scoreqFilters2,queryScoreReportSelects());
                //  填充待审批数据列表
                initTobeApprove(report);
                // 填充数字面板
                setNumPane(null,null,null ,report);
                // 设置面板状态
                this.getView().getPageCache().put("status","tobeApprove");
                this.getView().updateView();
                break;
            default: break;
        }
    }

    /**
     * 待启动数据填充
     * @param evaplanData 履约计划单数据
     * @param evaplanBatchData 评估中心（批量）数据
     */
    private void initTobeStartView( DynamicObjectCollection evaplanData, DynamicObjectCollection evaplanBatchData){
        // 获取待启动视图所属列
        List<String> columIds = getColums(getTobeStartColumIdEnds());
        // 设置列可见性
        setColumVisible(getTobeStartColumIdEnds(),(String[])ArrayUtils.addAll(getTobeScoredColumIdEnds(),getTobeApproveColumIdEnds()));
        // 设置名称显示
        this.setTobestartPaneNameVisible();
        // 过滤待启动单据
        List<DynamicObject> tobeStartDy = evaplanData.stream().filter(x -> "B".equals(x.getString("billstatus")) && "A".equals(x.getString("bizstatus"))).collect(Collectors.toList());
        // Keeps rows with billstatus B and bizstatus A from both the single and batch plan sets,
        // matching the count in setTobestartNum. Columns ending "_a" are shown and "_b", "_c" and
        // "_d" columns are hidden. initEntry clears the grid and writes the single plans, then
        // initEntryExt appends the batch plans, so this call order must stay.
        List<DynamicObject> tobeStartDyExt = evaplanBatchData.stream().filter(x -> "B".equals(x.getString("billstatus")) && "A".equals(x.getString("bizstatus"))).collect(Collectors.toList());
        // 填充列表数据
        this.initEntry(tobeStartDy, columIds,"srm_evaplan");
        // Batch rows carry "srm_evaplan_batch" as their entity name, so the hyperlink opens the
        // batch bill rather than the single-plan bill.
        this.initEntryExt(tobeStartDyExt, columIds,"srm_evaplan_batch");
    }

    /**
     *待审核数据填充
     * @param evaplanData
     * @param evaplanBatchData
     */
    private void initTobeReleasedView(DynamicObjectCollection evaplanData, DynamicObjectCollection evaplanBatchData){
        //初始化待启动列,并设置隐藏字段
        List<String> columIds = getColums(getTobeStartColumIdEnds());
        // The review view reuses the waiting-to-start columns and hides the same "_b", "_c" and
        // "_d" groups; only the argument order differs from initTobeStartView.
        setColumVisible(getTobeStartColumIdEnds(),(String[])ArrayUtils.addAll(getTobeApproveColumIdEnds(),getTobeScoredColumIdEnds()));
        this.setTobeScorePaneNameVidible();
        //过滤待发布单据
        List<DynamicObject> tobeScoreDy = evaplanData.stream().filter(x -> "C".equals(x.getString("billstatus")) && "B".equals(x.getString("bizstatus"))).collect(Collectors.toList());
        // Keeps billstatus C with bizstatus B, the same pair that setTobeScoreNum counts, so the
        // grid row count equals the review pane number.
        List<DynamicObject> tobeScoreDyExt = evaplanBatchData.stream().filter(x -> "C".equals(x.getString("billstatus")) && "B".equals(x.getString("bizstatus"))).collect(Collectors.toList());
        // 填充待发布单据
        this.initEntry(tobeScoreDy,columIds,"srm_evaplan");
        this.initEntryExt(tobeScoreDyExt,columIds,"srm_evaplan_batch");
    }

    /**
     * 待评分数据填充
     * @param tobeScoredDy
     */
    private void initTobeScoredView(DynamicObjectCollection tobeScoredDy){
        // 初始化待评分列，并设置隐藏字段
        List<String> columIds = getColums(getTobeScoredColumIdEnds());
        // Shows the "_b" and "_c" groups and hides "_a" and "_d". No status filter is applied
        // here, so every row the score query returns is listed, consistent with
        // setTobeScoreNumPane counting the collection size.
        setColumVisible(getTobeScoredColumIdEnds(),(String[])ArrayUtils.addAll(getTobeStartColumIdEnds(),new String[]{getSplitId() + "d"}));
        // 设置面板名称显示
        this.setTobeScoredPaneNameVidible();
        // 填充评分表单
        this.initEntry(tobeScoredDy,columIds, "srm_score");
    }

    /**
     * 待预审数据填充
     * @param reportDt
     */
    private void initTobePreviewx( DynamicObjectCollection reportDt){
       // 过滤待预审单据
       List<DynamicObject> filterDy = reportDt.stream().filter(x -> "D".equals(x.getString("bizstatus"))).collect(Collectors.toList());
        // 修改可见性并查抄列
        List<String> columIds = this.initReportStatus();
        // 设置名称可见性
        this.setTobePrereviewNameVidible();
        // 填充评分报告数据
        this.initEntry(filterDy,columIds, "srm_scorerpt");
    }

    /**
     * 待审批数据填充
     * @param reportDt
     */
    private void initTobeApprove(DynamicObjectCollection reportDt){
        // 过滤待审批单据
        List<DynamicObject> filterDy = reportDt.stream().filter(x -> "E".equals(x.getString("bizstatus"))).collect(Collectors.toList());
        // 修改可见性并查抄列
        List<String> columIds = this.initReportStatus();
        // 设置名称可见性
        this.setTobeApprovePaneNameVidible();
        // 填充评分报告数据
        this.initEntry(filterDy,columIds, "srm_scorerpt");
    }

    /**
     * 待预审与待审批共用：获取评分报告列并设置列可见性
     * @return 评分报告列
     */
    private List<String> initReportStatus(){
        // Shared by pre-review and approval, which differ only in the bizstatus filter (D or E).
        // It shows "_b" and "_d" columns and hides "_a" and "_c".
        List<String> columIds = getColums(getTobeApproveColumIdEnds());
        setColumVisible(getTobeApproveColumIdEnds(),(String[])ArrayUtils.addAll(getTobeStartColumIdEnds(),new String[]{getSplitId() + "c"}));
        return columIds;
    }

    /**
     * 设置各数字面板
     * @param evaplanBatchData
     * @param evaplanDy
     * @param tobeScoredDy
     * @param reportDy
     */
    private void setNumPane(DynamicObjectCollection evaplanBatchData,DynamicObjectCollection evaplanDy,DynamicObjectCollection tobeScoredDy,DynamicObjectCollection reportDy){
        // 设置待启动数字
        this.setTobestartNum(evaplanBatchData,evaplanDy);
        // 设置待审核数字
        this.setTobeScoreNum(evaplanBatchData,evaplanDy);
        // 设置待评分数字面板
        this.setTobeScoreNumPane(tobeScoredDy);
        // 设置待预审和待审批数字面板
        this.setScoredNum(reportDy);
    }

    /**
     * 设置待预审和待审批数字面板
     * @param dynamicObjects
     */
    private void setScoredNum(DynamicObjectCollection dynamicObjects){
        // A null or empty argument triggers a fresh report query with the cached filters, so
        // callers can pass null. Example: reports with bizstatus D, D, E, A give scorednum 2 and
        // tobeapprovednum 1; the A row is counted nowhere.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            QFilter[] scoreqFilters = this.bulidScoreQfiltersByCache();
            dynamicObjects = srmEvaluatPaneService.queryScoreReport(scoreqFilters,queryScoreReportSelects());
        }
        // If the re-query also returns nothing, both numbers are set to zero.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            long bizstatusD = dynamicObjects.stream().filter(x -> "D".equals(x.getString("bizstatus"))).count();
            long bizstatusE = dynamicObjects.stream().filter(x -> "E".equals(x.getString("bizstatus"))).count();
            this.getModel().setValue("scorednum", bizstatusD);
            this.getModel().setValue("tobeapprovednum", bizstatusE);
        } else {
            this.getModel().setValue("scorednum", 0);
            this.getModel().setValue("tobeapprovednum", 0);
        }
    }

    /**
     * 填充待评分数字面板
     * @param dynamicObjects
     */
    private void setTobeScoreNumPane(DynamicObjectCollection dynamicObjects){
        // An empty argument is queried again. The count is the plain size with no status filter,
        // matching what initTobeScoredView lists.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            QFilter[] scoreqFilters = this.bulidScoreQfiltersByCache();
            dynamicObjects = srmEvaluatPaneService.queryTobeScoreData(scoreqFilters,queryTobeScoreDataSelects());
        }
        this.getModel().setValue("tobescorednum", dynamicObjects.size());
    }

    /**
     * 初始化待启动数字
     * @param evaplanBatchData
     * @param evaplanData
     */
    private void setTobestartNum(DynamicObjectCollection evaplanBatchData, DynamicObjectCollection evaplanData){
        // The single and batch collections are each queried again only when their own argument is
        // null or empty. An empty result therefore leads to a second identical query.
        if (CollectionUtils.isEmpty(evaplanData)) {
            QFilter[] searchFilters = this.bulidEvaPlanQfiltersByCache();
            evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
        }
        if (CollectionUtils.isEmpty(evaplanBatchData)) {
            QFilter[] searchFilters = this.bulidEvaPlanQfiltersByCache();
            evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
        }
        // Example: four single plans, three of them with billstatus B and bizstatus A, plus two
        // matching batch plans, give tobestartnum 5.
        long count = evaplanData.stream().filter(x -> "B".equals(x.getString("billstatus")) && "A".equals(x.getString("bizstatus"))).count();
        long countBatch = evaplanBatchData.stream().filter(x -> "B".equals(x.getString("billstatus")) && "A".equals(x.getString("bizstatus"))).count();
        this.getView().getModel().setValue("tobestartnum", count + countBatch);
    }

    /**
     * 设置待审核数字
     * @param evaplanBatchData
     * @param evaplanData
     */
    private void setTobeScoreNum(DynamicObjectCollection evaplanBatchData, DynamicObjectCollection evaplanData){
        // Same fallback as setTobestartNum, but it counts billstatus C with bizstatus B for the
        // review pane.
        if (CollectionUtils.isEmpty(evaplanData)) {
            QFilter[] searchFilters = this.bulidEvaPlanQfiltersByCache();
            evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
        }
        if (CollectionUtils.isEmpty(evaplanBatchData)) {
            QFilter[] searchFilters = this.bulidEvaPlanQfiltersByCache();
            evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
        }
        long count = evaplanData.stream().filter(x -> "C".equals(x.getString("billstatus")) && "B".equals(x.getString("bizstatus"))).count();
        long countBatch = evaplanBatchData.stream().filter(x -> "C".equals(x.getString("billstatus")) && "B".equals(x.getString("bizstatus"))).count();
        this.getView().getModel().setValue("tobescorenum", count + countBatch);
    }

    /**
     * 设置需要展示的列，并隐藏其他列
     * @param visibleIds
     * @param unVisibleIds
     */
    private void setColumVisible(String[] visibleIds,String[] unVisibleIds){
        // Walks every property of the entry row type and toggles grid column visibility by
        // substring match on the property name.
        EntryGrid entryentity = (EntryGrid) this.getView().getControl("entryentity");
        DataEntityPropertyCollection properties = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            for (String visibleId : visibleIds) {
                // The match uses contains, not endsWith, so "_a" also matches any name that has
                // "_a" in its middle. Hiding runs after showing for each property, so a name
                // matching both lists ends up hidden.
                if (name.contains(visibleId)) {
                    entryentity.setColumnProperty(name,"visible",Boolean.TRUE);
                }
            }
            for (String unVisibleId : unVisibleIds) {
                if (name.contains(unVisibleId)) {
                    entryentity.setColumnProperty(name,"visible",Boolean.FALSE);
                }
            }
        }
    }

    /**
     * 设置待启动面板名称可见性
     */
    public void setTobestartPaneNameVisible(){
        // Each pane has two label controls, a plain one and one ending in "1". The active pane
        // shows its plain label, and every other pane shows its "1" variant.
        this.getView().setVisible(Boolean.FALSE, "tobestartname1","tobescorename","tobescoredname","scoredname","tobeapprovednanme");
        this.getView().setVisible(Boolean.TRUE, "tobestartname","tobescorename1","tobescoredname1","scoredname1","tobeapprovednanme1");
    }

    /**
     * 设置待审核面板名称可见性
     */
    public void setTobeScorePaneNameVidible(){
        // The review pane is active: tobescorename is shown and its "1" twin is hidden, while the
        // other four panes show their "1" labels.
        this.getView().setVisible(Boolean.TRUE,"tobestartname1","tobescorename","tobescoredname1","scoredname1","tobeapprovednanme1");
        this.getView().setVisible(Boolean.FALSE, "tobescorename1","tobestartname","tobescoredname","scoredname","tobeapprovednanme");
    }

    /**
     * 设置待评分面板名称可见性
     */
    public void setTobeScoredPaneNameVidible(){
        // The scoring pane is active: tobescoredname is shown, and the other panes fall back to
        // their "1" labels.
        this.getView().setVisible(Boolean.TRUE, "tobestartname1","tobescorename1","tobescoredname","scoredname1","tobeapprovednanme1");
        this.getView().setVisible(Boolean.FALSE, "tobescorename","tobestartname","tobescoredname1","scoredname","tobeapprovednanme");
    }

    /**
     * 设置待预审面板名称可见性
     */
    public void setTobePrereviewNameVidible(){
        // The pre-review pane is active: scoredname is shown, and the other panes fall back to
        // their "1" labels.
        this.getView().setVisible(Boolean.TRUE,"tobestartname1","tobescorename1","tobescoredname1","scoredname","tobeapprovednanme1");
        this.getView().setVisible(Boolean.FALSE,"tobescorename","tobestartname","tobescoredname","scoredname1","tobeapprovednanme");
    }

    /**
     * 设置待审批面板名称可见性
     */
    public void setTobeApprovePaneNameVidible(){
        // The approval pane is active: tobeapprovednanme is shown, and the other panes fall back
        // to their "1" labels.
        this.getView().setVisible(Boolean.TRUE, "tobestartname1","tobescorename1","tobescoredname1","scoredname1","tobeapprovednanme");
        this.getView().setVisible(Boolean.FALSE, "tobescorename","tobestartname","tobescoredname","scoredname","tobeapprovednanme1");
    }

    /**
     * Reads the clicked row's entityname_e, written by initEntry and initEntryExt, along with its
     * id. The route depends on the cached status: the scoring view opens the scoring helper form,
     * and every other view opens the bill itself.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取超链接字段名
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 判断是否为单据编号点击事件
        if (fieldName.equals("billno")) {
            // 超链接所在行下标
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // 分录数据
            DynamicObjectCollection entryentity = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity");
            // 超链接选中行数据
            DynamicObject selectRow = entryentity.get(rowIndex);
            // 跳转单据的承载实体
            String entityname = selectRow.getString("entityname_e");
            // 获取单据id
            Long id = selectRow.getLong("id");
            // 获取当前面板显示状态
            String status = this.getView().getPageCache().get("status");
            // 判断是否为评分单跳转
            if("tobeScoreed".equals(status)){
                // 获取评分单编号
                String billno = selectRow.getString("billno");
                // 查询评分单
                DynamicObject srm_score = QueryServiceHelper.queryOne("srm_score", "id", new QFilter[]{new QFilter("billno", "=", billno)});
                // Looks up the score sheet again by bill number and passes its id as the
                // taskbillnos parameter.
                StringBuilder pks = new StringBuilder(srm_score.getString("id"));
                // 评分操作表单参数
                FormShowParameter fsp = new FormShowParameter();
                // The scoring helper opens modally with isworkbench set. No CloseCallBack is
                // attached on this path, so closedCallBack does not refresh the panel for it.
                fsp.setFormId("srm_scorehelper_inh");
                fsp.setCustomParam("isworkbench", true);
                fsp.setCustomParam("taskbillnos", pks.toString());
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }else {
                // Opens the bill in edit mode in a new main tab. The current status is the
                // callback action id, so closing the bill rebuilds the same view in
                // closedCallBack.
                OpenFormUtil.openBillPage(  this.getView(), entityname,  id, BillOperationStatus.EDIT, ShowType.MainNewTabPage, (String)null, new CloseCallBack(this, status));
            }
        }
    }

    /**
     * The action id is the status that was cached when the bill was opened. Each case rebuilds
     * that view exactly as the matching click case does, but leaves the status key alone because
     * it already holds that value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取回调标识（打开时的面板状态）
        String actionId = closedCallBackEvent.getActionId();
        // An id that matches no view, for example from another callback on this form, falls to
        // default and does nothing.
        switch (actionId) {
            // 待启动
            case "tobeStart":
                // 构建筛选条件
                QFilter[] searchFilters = bulidEvaPlanQfiltersByCache();
                // 查询评估中心
                DynamicObjectCollection evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
                // 查询评估中心（批量）
                DynamicObjectCollection evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
                // 填充待启动列表数据
                initTobeStartView(evaplanData,evaplanBatchData);
                // 填充数字面板
                this.setNumPane(evaplanBatchData,evaplanData,null ,null);
                this.getView().updateView();
                break;
                // 待审核
            case "tobeReleased":
                // 构建筛选条件
                QFilter[] searchFilter = bulidEvaPlanQfiltersByCache();
                // 查询评估中心
                DynamicObjectCollection evaplan = srmEvaluatPaneService.queryEvaplanData(searchFilter,queryEvaplanSelects());
                // 查询评估中心（批量）
                DynamicObjectCollection evaplanBatch = srmEvaluatPaneService.queryEvaplanBatchData(searchFilter,queryEvaplanSelects());
                // 过滤待审核状态的单据，并展示
                this.initTobeReleasedView(evaplan,evaplanBatch);
                // 填充数字面板
                this.setNumPane(evaplanBatch,evaplan,null ,null);
                this.getView().updateView();
                break;
                // 判断待评分
            case "tobeScoreed":
                // 构建筛选条件
                QFilter[] qFilters = bulidScoreQfiltersByCache();
               // 查询待评分数据
                DynamicObjectCollection tobeScoredDy = srmEvaluatPaneService.queryTobeScoreData(qFilters,queryTobeScoreDataSelects());
                // 填充待评分列表
                initTobeScoredView(tobeScoredDy);
                // 填充数字面板
                setNumPane(null,null,tobeScoredDy,null);
                this.getView().updateView();
                break;
                // 待预审
            case "tobePrereview":
                // 构建筛选条件
                QFilter[] qFilter1 = bulidScoreQfiltersByCache();
                // 查询评分报告单
                DynamicObjectCollection reportDt = srmEvaluatPaneService.queryScoreReport(qFilter1,queryScoreReportSelects());
                // 填充待预审列表
                initTobePreviewx(reportDt);
                // 填充数字面板
                setNumPane(null,null,null ,reportDt);
                this.getView().updateView();
                break;
                // 待审批
            case "tobeApprove":
                // 构建筛选条件
                QFilter[] qFilter2 = bulidScoreQfiltersByCache();
                // 查询评分报告单
                DynamicObjectCollection report = srmEvaluatPaneService.queryScoreReport(qFilter2,queryScoreReportSelects());
                // 填充待审批列表
                this.initTobeApprove(report);
                // 填充数字面板
                this.setNumPane(null,null,null ,report);
                this.getView().updateView();
                break;
            default: break;
        }
    }

    /**
     * A search always reloads the waiting-to-start view with the new filters.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 获取输入框内容
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        // A null field list means the box was cleared, so the org and name filters are reset
        // instead.
        if (searchFields==null) {
            searchWhenCachIsNull();
        }else {
            // 获取组织名称
            HashSet<String> orgFilters = new HashSet<>(1);
            // 获取评估名称
            HashSet<String> nameFilters = new HashSet<>(1);
            // 筛选输入框信息
            for (Map<String, Object> searchField : searchFields) {
                // Each entry carries lists of field names and values. An entry whose field names
                // include both "org" and "name" adds its values to both sets, and the HashSets
                // drop duplicates.
                List<String> fieldNames = (List)searchField.get("fieldName");
                List<String> values = (List)searchField.get("value");
                // Entries with no values are skipped, so an empty input does not add an empty
                // string to either filter.
                if (CollectionUtils.isEmpty(values)) {
                    continue;
                }
                if (fieldNames.contains("org")) {
                    orgFilters.addAll(values);
                }
                if (fieldNames.contains("name")) {
                    nameFilters.addAll(values);
                }
            }
            // 保存Cach
            this.putCache(orgFilters, nameFilters);
            // 构建筛选条件
            QFilter[] searchFilters = this.bulidEvaPlanQfiltersByCache();
            // 查询评估中心
            DynamicObjectCollection evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
            // 查询评估中心（批量）
            DynamicObjectCollection evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
            // 填充待启动列表数据
            this.initTobeStartView(evaplanData,evaplanBatchData);
            // 填充数字面板
            this.setNumPane(evaplanBatchData,evaplanData,null ,null);
            // Refreshes the form so the reloaded grid and counts appear.
            this.getView().updateView();
        }
    }

    /**
     * 清空Cach并重置待启动面板
     */
    public void searchWhenCachIsNull(){
        // Clears only org and name; any suppliername value in the cache stays in place.
        this.getView().getPageCache().put("org",null);
        this.getView().getPageCache().put("name",null);
        // 构建筛选条件
        QFilter[] searchFilters = this.bulidEvaPlanQfiltersByCache();
        // 查询评估中心
        DynamicObjectCollection evaplanData = srmEvaluatPaneService.queryEvaplanData(searchFilters,queryEvaplanSelects());
        // 查询评估中心（批量）
        DynamicObjectCollection evaplanBatchData = srmEvaluatPaneService.queryEvaplanBatchData(searchFilters,queryEvaplanSelects());
        // 填充待启动列表数据
        this.initTobeStartView(evaplanData,evaplanBatchData);
        // 填充数字面板
        this.setNumPane(evaplanBatchData,evaplanData,null ,null);
        this.getView().updateView();
    }

    /**
     * 筛选值不为空则存入Cach，否则清空
     * @param orgFilters
     * @param nameFilters
     */
    private void putCache(HashSet<String> orgFilters,HashSet<String> nameFilters){
        // Stores the set in HashSet.toString form, for example "[A, B]", which the search service
        // receives as a string. An empty set stores null instead of "[]".
        if (!CollectionUtils.isEmpty(orgFilters)) {
            this.getView().getPageCache().put("org", orgFilters.toString());
        }else {
            this.getView().getPageCache().put("org", (String) null);
        }
        if (!CollectionUtils.isEmpty(nameFilters)) {
            this.getView().getPageCache().put("name", nameFilters.toString());
        }else {
            this.getView().getPageCache().put("name", (String) null);
        }
    }

    /**
     *  构建评估中心筛选条件
     * @return
     */
    private QFilter[] bulidEvaPlanQfiltersByCache(){
        // Rebuilt from the cache on every call, so filters always reflect the latest search
        // without any state held in the plugin.
        SrmEvaluatPaneSearchService srmEvaluatPaneSearchService = bulidSrmEvaluatPaneSearchServiceByCache();
        return srmEvaluatPaneSearchService.bulidEvaplanQfilters("org.name", "name");
    }

    /**
     * 构建评分筛选条件
     * @return
     */
    private QFilter[] bulidScoreQfiltersByCache(){
        // Builds exactly the same filters as bulidEvaPlanQfiltersByCache, using the same org.name
        // and name field paths, even though it feeds the score and report queries.
        SrmEvaluatPaneSearchService srmEvaluatPaneSearchService = bulidSrmEvaluatPaneSearchServiceByCache();
        return srmEvaluatPaneSearchService.bulidEvaplanQfilters("org.name", "name");
    }

    /**
     * 根据Cach构建SrmEvaluatPaneSearchService
     * @return
     */
    private SrmEvaluatPaneSearchService bulidSrmEvaluatPaneSearchServiceByCache(){
        // Reads suppliername, name and org from the cache. Missing keys give null, which is passed
        // to the service as is.
        String suppliername = this.getView().getPageCache().get("suppliername");
        String name = this.getView().getPageCache().get("name");
        String org = this.getView().getPageCache().get("org");
        return new SrmEvaluatPaneSearchService(org, name, suppliername);
    }

    /**
     * 查询评分单报告单时需要的字段
     * @return
     */
    public String queryScoreReportSelects(){
        // buildeSelects leaves a trailing comma, and bizstatus is appended after it because
        // setScoredNum and the report views filter on it. Example: columns billno, billno_b and
        // score_d give "billno,score,bizstatus".
        StringBuilder selects = buildeSelects(getTobeApproveColumIdEnds());
        selects.append("bizstatus");
        return selects.toString();
    }

    /**
     * 查询待评分数据需要的字段
     * @return
     */
    public String queryTobeScoreDataSelects(){
        // Nothing is appended here, so the trailing comma from buildeSelects must be removed.
        StringBuilder selects = buildeSelects(getTobeScoredColumIdEnds());
        return StringUtils.removeEnd(selects.toString(), ",");
    }

    /**
     * 查询评估中心需要的字段
     * @return
     */
    public String queryEvaplanSelects(){
        // billstatus and bizstatus are added because every plan filter and count tests both
        // fields.
        StringBuilder selects = buildeSelects(getTobeStartColumIdEnds());
        selects.append("billstatus,bizstatus");
        return selects.toString();
    }

    /**
     * 构建查询字段值
     * @param idEnds
     * @return
     */
    public StringBuilder buildeSelects(String[] idEnds){
        // 获取对应列
        List<String> columIds = getColums(idEnds);
        // Turns grid column names into query fields: "seq" is skipped, a suffixed column
        // contributes the text before its first "_", and other columns are used as they are. Every
        // field is followed by a comma.
        StringBuilder selects = new StringBuilder(12);
        for (String columId : columIds) {
            if ("seq".equals(columId)) {
                continue;
            }
            // Example: "billno_a" becomes "billno". The duplicate check is a substring test on the
            // text built so far, so a prefix that already appears inside a longer field name is
            // not added again.
            if (columId.contains(this.getSplitId())) {
                if (!selects.toString().contains(columId.split(this.getSplitId())[0])) {
                    selects.append(columId.split(this.getSplitId())[0]).append(",");
                }
            }else {
                selects.append(columId).append(",");
            }
        }
        return selects;
    }

    /**
     * 清空并填充列表数据
     * @param evaplanData
     * @param columIds
     * @param entityName
     */
    private void initEntry(List<DynamicObject> evaplanData,List<String> columIds,String entityName) {
        // 开始初始化
        this.getModel().beginInit();
        // 清空列表相关字段数据
        this.getModel().deleteEntryData("entryentity");
        // beginInit and endInit wrap the delete and the batch insert, and endInit runs on both
        // branches. With no rows or no columns the grid stays empty after the delete.
        if (!CollectionUtils.isEmpty(evaplanData) && !CollectionUtils.isEmpty(columIds)) {
            // 创建行值填充对象
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // Only property names that exist on the entry row type receive values; the "seq"
            // column is never written.
            DataEntityPropertyCollection properties = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
            // 获取列属性名称
            List<String> props = properties.stream().map(x -> x.getName()).collect(Collectors.toList());
            // 逐行设置列值，并添加跳转单据所需字段
            for (int i = 0; i < evaplanData.size(); i++) {
                // 填充值
                DynamicObject evaplan = evaplanData.get(i);
                for (String columId : columIds) {
                    // A suffixed column is filled from the source field named by its prefix; for
                    // example, "billno_a" reads "billno". Every row also gets "entityname_e" set
                    // to the given entity, which hyperLinkClick later reads.
                    if (props.contains(columId) && !"seq".equals(columId)) {
                        if (columId.contains(this.getSplitId())) {
                            vs.set(columId, evaplan.get(columId.split(this.getSplitId())[0]), i);
                        }else {
                            vs.set(columId, evaplan.get(columId), i);
                        }
                    }
                }
                // 填充跳转单据承载实体参数
                vs.set("entityname" + this.getSplitId() + "e" , entityName, i);
            }
            // 开始填充
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
            // 完成填充
            this.getModel().endInit();
        } else {
            // 打印评估中心单据为空日志
            BizLog.log("SrmEvaluatPanePlugin initEntry evaplanData is null");
            // endInit also runs when there is nothing to insert, so the model always leaves init
            // mode.
            this.getModel().endInit();
        }
    }

    /**
     * 追加填充列表数据（不清空已有行）
     * @param evaplanData
     * @param columIds
     * @param entityName
     */
    private void initEntryExt(List<DynamicObject> evaplanData,List<String> columIds,String entityName) {
        // 开始初始化
        this.getModel().beginInit();
        // Unlike initEntry, this does not delete existing rows, so the batch rows are appended
        // below what initEntry wrote. The setter indexes rows from zero within this batch only.
        if (!CollectionUtils.isEmpty(evaplanData) && !CollectionUtils.isEmpty(columIds)) {
            // 创建行值填充对象
            TableValueSetter vs = new TableValueSetter(new String[0]);
            DataEntityPropertyCollection properties = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
            // 获取列属性名称
            List<String> props = properties.stream().map(x -> x.getName()).collect(Collectors.toList());
            // 逐行设置列值，并添加跳转单据所需字段
            for (int i = 0; i < evaplanData.size(); i++) {
                // 填充值
                DynamicObject evaplan = evaplanData.get(i);
                for (String columId : columIds) {
                    if (props.contains(columId) && !"seq".equals(columId)) {
                        if (columId.contains(this.getSplitId())) {
                            vs.set(columId, evaplan.get(columId.split(this.getSplitId())[0]), i);
                        }else {
                            vs.set(columId, evaplan.get(columId), i);
                        }
                    }
                }
                // 填充跳转单据承载实体参数
                vs.set("entityname" + this.getSplitId() + "e" , entityName, i);
            }
            // 开始填充
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
            // 完成填充
            this.getModel().endInit();
        } else {
            // 打印评估中心单据为空日志
            BizLog.log("SrmEvaluatPanePlugin initEntry evaplanData is null");
            // Leaves init mode on the empty branch as well.
            this.getModel().endInit();
        }
    }

    /**
     * 获取属于idEnds的列及名称中不含分隔符的公共列
     * @param idEnds
     * @return
     */
    private List<String> getColums(String[] idEnds){
        // 获取所有列
        DataEntityPropertyCollection properties = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
        // Returns an empty list when the row type has no properties.
        List<String> result = new ArrayList<>(1);
        if (Objects.nonNull(properties)) {
            // Keeps columns whose names isContainId matches against the given suffixes, plus every
            // column without "_", such as billno. Those shared columns appear in every view and in
            // every select list.
            return properties.stream().filter(x -> srmEvaluatPaneService.isContainId(idEnds, x.getName()) || !x.getName().contains(this.getSplitId())).map(x -> x.getName()).collect(Collectors.toList());
        }
        return result;
    }


    /**
     * 获取待启动列名称结尾
     * @return
     */
    public String[] getTobeStartColumIdEnds(){
        // "_a" marks columns used by both evaluation-plan views.
        return new String[]{this.getSplitId() + "a"};
    }

    /**
     * 获取待评分名称结尾
     * @return
     */
    public String[] getTobeScoredColumIdEnds(){
        // "_b" is shared with the approval group, so those columns appear in the scoring and
        // report views alike.
        return new String[]{this.getSplitId() + "b", this.getSplitId() + "c"};
    }

    /**
     * 获取待审批名称结尾
     * @return
     */
    public String[] getTobeApproveColumIdEnds(){
        // The report views use "_b" and "_d", and initReportStatus hides "_c".
        return new String[]{this.getSplitId() + "b", this.getSplitId() + "d"};
    }

    public String getSplitId(){
        // Used in String.split, which takes a regular expression. "_" has no special meaning
        // there, but a separator such as "." or "|" would change how column names split.
        return "_";
    }
}
