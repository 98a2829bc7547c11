/*
 * Drives a supplier admission dashboard: a row of count panels shows how many bills wait at each
 * stage, and a card entry shows one row per supplier registration or aptitude exam, with a status
 * code and date for each stage. Loading goes through initData, which queries the bills, rebuilds
 * the rows in bindData, fixes the custom node slots in getNodeShowList and then fills the stage
 * statuses through one of the two matchExamStatus variants. initNumData runs after each full load
 * and recomputes every count. The page cache holds the search text ("searchText") and a narrowing
 * flag ("isFilterApti"), and every later query and count reads them. Clicks on panels, grid cells
 * and the supplier hyperlink open bill forms or list pages, and most bill queries go through
 * permOrgFilter so that only orgs the user may view are included.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillListUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * 准入面板
 */
public class SrmAdmitancePanelPlugin extends AbstractFormPlugin
        implements RowClickEventListener, HyperLinkClickListener, SearchEnterListener, EntryGridBindDataListener {

    /**
     * Number of reserved custom node slots on the form (nodelabelap1..5, nodestatuspanel1..5,
     * nodeflexpanel1..5); getNodeShowList never fills more than this many, and the slot suffixes
     * in rowClick also stop at 5.
     */
    private static int NODE_MAX_COUNT = 5;
    // 注册申请状态
    private static final String REG_STATUS = "regstatus";
    // 资质审查状态
    private static final String APTITUDEEXAM_STATUS = "aptitudeexamstatus";
    // 现场考察状态
    private static final String SCENEEXAM_STATUS = "sceneexamstatus";
    // 样品检查状态
    private static final String SAMPLEEXAM_STATUS = "sampleexamstatus";
    // 物料检查状态
    private static final String MATERIALEXAM_STATUS = "materialexamstatus";
    // 供应商认同状态
    private static final String SUPAPPROVE_STATUS = "supapprovestatus";

    // 注册申请Id
    private static final String SUPREG_BILLID = "supregbillid";
    // 资质审查Id
    private static final String APTITUDE_BILLID = "aptitudebillid";
    // 现场考察Id
    private static final String SCENE_BILLID = "scenebillid";
    // 样品检查Id
    private static final String SAMPLE_BILLID = "samplebillid";
    // 物料检查Id
    private static final String MATERIALEXAM_BILLID = "materialexambillid";
    // 供应商认同Id
    private static final String SUPAPPROVE_BILLID = "supapprovebillid";

    /**
     * Keys of the count panels; click sends these to numPanelClick, which reloads the grid or
     * opens a list rather than reading a row.
     */
    private static final String[] numPanelPros = { "pendingsubmitrfinumpanel", "supregnumpanel", "aptitudenumpanel",
            "scenenumpanel", "samplenumpanel", "matexamnumpanel", "approvenumpanel", };

    /**
     * Keys of the per-row card cells; click sends these to rowClick, which reads the entry's
     * current row, so the arrays must stay disjoint from numPanelPros.
     */
    private static final String[] cellPanelPros = {"supregpanel", "admittypepanel", "scenepanel", "samplepanel",
        "materialexampanel", "supapprovepanel","nodestatuspanel1", "nodestatuspanel2", "nodestatuspanel3","nodestatuspanel4","nodestatuspanel5",};

    /**
     * Every key here gets a click listener in registerListener; a key added to numPanelPros or
     * cellPanelPros but not here never raises a click at all.
     */
    private static final String[] PANEL_PROS = { "supregpanel", "admittypepanel", "scenepanel", "samplepanel",
            "materialexampanel", "supapprovepanel", "supregnumpanel", "aptitudenumpanel", "scenenumpanel",
            "samplenumpanel", "matexamnumpanel", "approvenumpanel","pendingsubmitrfinumpanel","nodestatuspanel1", "nodestatuspanel2", "nodestatuspanel3","nodestatuspanel4","nodestatuspanel5", };

    /**
     * Hooks this plugin into the card entry (row, item, hyperlink and bind events), every
     * dashboard panel, the search box and the refresh button, so all user actions come back to
     * click, search, hyperLinkClick or entryGridBindData.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        grid.addRowClickListener(this);
        grid.addClickListener(this);
        grid.addItemClickListener(this);
        grid.addHyperClickListener(this);
        grid.addDataBindListener(this);

        // Each key is cast to Container, so every entry must be a container control on the form;
        // another control type there fails on the cast.
        for (String pro : PANEL_PROS) {
            Container conta = (Container) this.getControl(pro);
            conta.addClickListener(this);
        }
        // Pressing enter in the search box calls search(), and the refresh vector comes back
        // through click with the key "refresh".
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        Vector vector = this.getControl("refresh");
        vector.addClickListener(this);
    }

    /**
     * Runs each time the card entry binds its data; the returned list is discarded, and the call
     * is made only for its side effects of setting node labels and hiding the unused node panels
     * on the freshly bound rows.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        getNodeShowList(enableNewAccessFlow);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The key stays null for any source that is neither a Container nor a Vector; null matches
        // neither array nor "refresh", so such clicks fall through without action.
        String key = null;
        Object obj = evt.getSource();
        if (null == obj) {
            return;
        }
        if (obj instanceof Container) {
            Container source = (Container) evt.getSource();
            key = source.getKey();
        } else if (obj instanceof Vector) {
            Vector source = (Vector) evt.getSource();
            key = source.getKey();
        }
        boolean isNumPanel = false;
        boolean isCellPanel = false;
        // Linear scans of the two key arrays; because the arrays share no key, at most one of the
        // two flags ends up true.
        for (int i = 0; i < numPanelPros.length; i++) {
            if (numPanelPros[i].equals(key)) {
                isNumPanel = true;
                break;
            }
        }

        for (int i = 0; i < cellPanelPros.length; i++) {
            if (cellPanelPros[i].equals(key)) {
                isCellPanel = true;
                break;
            }
        }

        if (isNumPanel) {
            this.numPanelClick(key);
        } else if (isCellPanel) {
            this.rowClick(key);
        } else if ("refresh".equals(key)) {
            this.getPageCache();
            // Refresh reloads with both flags and then recounts; it still reads the cached search
            // text and "isFilterApti", so the narrowing left by an earlier count-panel click stays
            // in effect.
            this.initData(true, true);
            this.initNumData();
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "SrmAdmitancePanelPlugin_0", "scm-srm-formplugin", new Object[0]));
        }
    }

    /**
     * Clears "isFilterApti" before dispatching so that only the aptitude panel leaves it set; the
     * flag then stays in the cache and also narrows later refreshes and searches until another
     * count panel is clicked.
     */
    private void numPanelClick(String key) {
        IPageCache cache = this.getPageCache();
        cache.remove("isFilterApti");
        if ("supregnumpanel".equals(key)) { // 注册申请
            // Loads registration rows only; no stage statuses are matched, because initData
            // matches them only when the aptitude flag is true.
            this.initData(true, false);
        } else if ("aptitudenumpanel".equals(key)) { // 资质审查
            // 标识过滤状态为审核
            cache.put("isFilterApti", "1");
            // With the flag set, initData restricts aptitude rows to audit status A or B, the same
            // condition initNumData uses for the aptitude count, so the row count agrees with the
            // panel number.
            this.initData(false, true);
        } else if ("scenenumpanel".equals(key)) { // 现场考察
            // The other four stages show the aptitude exams that their open stage bills point to,
            // rather than the stage bills themselves.
            this.reBuilderData("srm_sceneexam");
        } else if ("samplenumpanel".equals(key)) { // 样品检查
            this.reBuilderData("srm_sampleexam");
        } else if ("matexamnumpanel".equals(key)) { // 物料检查
            this.reBuilderData("srm_materialexam");
        } else if ("approvenumpanel".equals(key)) { // 供应商认同
            this.reBuilderData("srm_supapprove");
        } else if ("pendingsubmitrfinumpanel".equals(key)) {//待提交RFI
            // Opens the RFI list in a new tab and passes a marker flag plus any search text as
            // custom parameters; the dashboard grid itself is left unchanged.
            Map<String, Object> customerParamMap = new HashMap<String, Object>(1);
            customerParamMap.put("fromAdmitancePanelFlag", Boolean.TRUE);
            String searchText = cache.get("searchText");
            if(StringUtils.isNotBlank(searchText)){
                customerParamMap.put("searchText", searchText);
            }
            OpenFormUtil.openListPage(this.getView(), "srm_issuerfi", ShowType.MainNewTabPage,
                    customerParamMap, null, null);
        }
    }

    /**
     * Uses audit status A or B, the same condition initNumData counts for these stages, so the
     * rows shown match the number on the clicked panel.
     */
    private void reBuilderData(String entityKey) {
        QFilter filter = new QFilter("auditstatus", "=", "A");
        filter.or(new QFilter("auditstatus", "=", "B"));

        IPageCache cache = this.getPageCache();
        String searchText = cache.get("searchText");
        if (null != searchText && searchText.trim().length() > 0) {
            filter.and("supplier.name", "like", "%" + searchText + "%");
        }
        // The stage query itself has no org permission filter; permissions apply only when the
        // linked aptitude exams are loaded below.
        DynamicObjectCollection sceneObjs = this.getObjs(entityKey, filter);

        List<Long> aptiIdList = new ArrayList<Long>();
        for (DynamicObject obj : sceneObjs) {
            long apiObj = obj.getLong("aptitudeno");
            // An aptitudeno of 0 means the stage bill links to no aptitude exam, so it adds no
            // row; several stage bills that share one exam add its id repeatedly, but the "in"
            // filter still yields that exam once.
            if (0L != apiObj) {
                aptiIdList.add(apiObj);
            }
        }

        QFilter aptiFilter = new QFilter("id", "in", aptiIdList);
        DynamicObjectCollection aptObjs = this.getAptitudeExamObjs(aptiFilter);

        // 绑定资质审查数据
        this.bindData(aptObjs, "srm_aptitudeexam");
        // The rows must be bound before status matching, because both matchExamStatus variants
        // read the aptitude ids back from the entry rows in the model.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        List<String> nodeShowList = getNodeShowList(enableNewAccessFlow);

        if (enableNewAccessFlow) {
            matchExamStatusWithNewNodeFlow(aptObjs, nodeShowList);

        } else {
            this.matchExamStatus(aptObjs);
        }
    }

    /**
     * 创建准入面板分录数据--新流程节点
     * @param aptitudeObjects 资质审查数据
     * @param nodeShowList 准入面板分录显示的节点
     */
    private void matchExamStatusWithNewNodeFlow(DynamicObjectCollection aptitudeObjects, List<String> nodeShowList) {
        // 获取资质所有节点数据
        Map<Long, Map<String, Map<String, Date>>> nodeStatusMap = this.getNodeStatusMap(aptitudeObjects);
        // The node map is keyed by aptitude exam id, and the entry rows are matched to it through
        // their aptitudebillid; updateView then pushes the setValue changes made per row to the
        // page.
        this.matchExamStatus(nodeStatusMap, nodeShowList);
        this.getView().updateView();
    }

    /**
     * 获取显示的自定义节点
     * @param enableNewAccessFlow 是否开启准入新流程
     */
    protected List<String> getNodeShowList(boolean enableNewAccessFlow) {
        // Under the new flow, walks the enabled access nodes in id order, skips the preset
        // entities that have fixed columns, and gives each remaining node the next label slot.
        // Example: enabled nodes are the five presets plus two custom ones, so nodeindex ends at
        // 2, the list holds both custom numbers, and slots 3 to 5 are hidden below. With the old
        // flow nodeindex stays 0 and all five slots are hidden.
        List<String> nodeShowList = new ArrayList<>();
        int nodeindex = 0;
        if (enableNewAccessFlow) {
            List<String> objectNumbers = getPresetNodeNumber();
            Map<String, String> nodeMap = getNodeMap();
            for (Entry<String, String> entry : nodeMap.entrySet()) {
                // 过滤预置的节点
                if (objectNumbers.contains(entry.getKey())) {
                    continue;
                }
                // The pre-increment makes the first slot 1; a node whose label control is missing
                // still uses up an index but is left out of the list, so later nodes shift to
                // higher slot numbers.
                Label nodelabel = this.getControl("nodelabelap" + ( ++nodeindex));
                // 页面预留了节点名称的标签
                if(null != nodelabel){
                    nodeShowList.add(entry.getKey());
                    nodelabel.setText(entry.getValue());
                }
                // The check runs after the increment, so at most NODE_MAX_COUNT labels are set and
                // any further custom nodes are not shown.
                if(nodeindex >= NODE_MAX_COUNT){
                    break;
                }
            }
        }
        // Runs only when some slots are left free; with all five used, nothing is hidden or
        // deleted.
        if(nodeindex < NODE_MAX_COUNT){
            // 隐藏空的自定义节点面板
            CardEntry cardEntry = this.getControl("entryentity");
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                for (int j = nodeindex + 1; j <= NODE_MAX_COUNT; j++) {
                    // Visibility is set per row and per child panel, which is why the loop runs
                    // over every current entry row; rows added later are covered again by the call
                    // from entryGridBindData.
                    cardEntry.setChildVisible(false, i, "nodestatuspanel" + j);
                }
            }
            // 删除空的自定义节点面板
            Container nodepanel = this.getControl("cardentryflexpanelap");
            for (int j = nodeindex + 1; j <= NODE_MAX_COUNT; j++) {
                // Also removes the surplus flex panels from the card template, so slots above
                // nodeindex disappear from the layout and not just from the data.
                nodepanel.deleteControls("nodeflexpanel" + j);
            }
        }
        return nodeShowList;
    }

    /**
     * 设置准入面板分录中的自定义节点状态
     * @param nodeStatusMap 资质审查的自定义节点状态
     * @param newNodeList 准入面板显示的节点Number
     */
    private void matchExamStatus(Map<Long, Map<String, Map<String, Date>>> nodeStatusMap,
        List<String> newNodeList) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        DynamicObject row;
        for (int i = 0; i < rowCount; i++) {
            row = model.getEntryRowEntity("entryentity", i);
            Long srcBillId = row.getLong(APTITUDE_BILLID);
            Map<String, Map<String, Date>> nodeMap = nodeStatusMap.get(srcBillId);
            // Rows whose aptitude exam has no approved node data (not audit status C, or no node
            // entries) are skipped, so their stage fields keep whatever bindData wrote.
            if(nodeMap == null || nodeMap.isEmpty()){
                continue;
            }
            // Fixed stages are written in form order: scene, sample and material, then the custom
            // slots, then supplier approval last.
            this.setNodeStatus("srm_sceneexam", nodeMap, i , SCENEEXAM_STATUS, "sceneexamdate",null);
            this.setNodeStatus("srm_sampleexam", nodeMap, i, SAMPLEEXAM_STATUS, "sampleexamdate",null);
            this.setNodeStatus("srm_materialexam", nodeMap, i, MATERIALEXAM_STATUS, "materialexamdate",null);
            // 自定义节点状态，最多5个，不够的隐藏，前面有判断
            int index = 0;
            if(!newNodeList.isEmpty()){
                // The index follows newNodeList in the order getNodeShowList handed out label
                // slots, so nodestatusN lands under nodelabelapN; the entity number is saved in
                // nodeentitykeyN for rowClick to use.
                for (String objectnumber : newNodeList){
                    this.setNodeStatus(objectnumber, nodeMap, i, "nodestatus" + ( ++ index), "nodebilldate" + index, "nodeentitykey" + index);
                }
            }
            this.setNodeStatus("srm_supapprove", nodeMap, i, SUPAPPROVE_STATUS, "approveexamdate",null);
        }
    }

    /**
     * 设置节点状态
     * @param objectnumber 业务实体唯一标识
     * @param nodeMap 节点集合
     * @param rowindex 分录行号
     * @param statusKey 节点状态Key
     * @param dateKey 节点日期key
     * @param nodeentitykey 自定义节点entitykey
     */
    private void setNodeStatus(String objectnumber, Map<String, Map<String, Date>> nodeMap, int rowindex, String statusKey, String dateKey, String nodeentitykey) {
        // The inner map goes from node status to bill date for one entity; an entity with no data
        // for this aptitude exam leaves all three fields untouched.
        IDataModel model = this.getModel();
        Map<String, Date> node = nodeMap.get(objectnumber);
        if(node == null || node.isEmpty()){
            return;
        }
        for (Entry<String, Date> entry : node.entrySet()) {
            String status = entry.getKey();
            Date billdate = entry.getValue();
            // Only "1" is kept as is; any other status, including null, is shown as "2". Example:
            // an entry {"1": date} writes status 1 and the date as yyyy-MM-dd.
            if(!"1".equals(status)){
                status = "2";
            }
            // When one entity has several status keys, each pass overwrites the previous one, and
            // since this is a HashMap the order, and so the final value, is not fixed.
            model.setValue(statusKey, status, rowindex);
            if (null != billdate) {
                model.setValue(dateKey, DateUtil.date2str(billdate, "yyyy-MM-dd"), rowindex);
            }
            if(StringUtils.isNotBlank(nodeentitykey)){
                model.setValue(nodeentitykey, objectnumber,rowindex);
            }
        }
    }

    /**
     * 获取资质审核审批通过的节点
     * @param aptitudeObjects 资质审核数据
     */
    private Map<Long, Map<String, Map<String, Date>>> getNodeStatusMap(DynamicObjectCollection aptitudeObjects) {
        // Only aptitude exams with audit status C are queried, so rows for any other exam get no
        // node map entry and are skipped in matchExamStatus.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject aptitude : aptitudeObjects) {
            String auditstatus = aptitude.getString("auditstatus");
            if("C".equals(auditstatus)){
                idSet.add(aptitude.getLong("id"));
            }
        }
        // The query returns one flat row per entry_node line, so the same exam id repeats once for
        // each of its nodes.
        DynamicObjectCollection srm_aptitudeexams = QueryServiceHelper.query("srm_aptitudeexam",
                "id,entry_node.nodestatus,entry_node.nodebilldate,entry_node.accessnode,entry_node.accessnode.bizobject",
                new QFilter[] {new QFilter("id", "in", idSet)});
        Map<Long, Map<String, Map<String, Date>>> nodeStatusMap = new HashMap<>(16);
        for (DynamicObject srm_aptitudeexam : srm_aptitudeexams) {
            long billId = srm_aptitudeexam.getLong("id");
            String nodestatus = srm_aptitudeexam.getString("entry_node.nodestatus");
            Date nodebilldate = srm_aptitudeexam.getDate("entry_node.nodebilldate");
            String bizobject = srm_aptitudeexam.getString("entry_node.accessnode.bizobject");
            // Get-or-create at both levels builds exam id -> node entity -> (status -> bill date);
            // putting the maps back is harmless when they already exist.
            Map<String, Map<String, Date>> stringMapMap = nodeStatusMap.get(billId);
            if (stringMapMap == null) {
                stringMapMap = new HashMap<>(16);
            }
            Map<String, Date> stringDateMap = stringMapMap.get(bizobject);
            if (stringDateMap == null) {
                stringDateMap = new HashMap<>(16);
            }
            // Two node lines with the same entity and status collapse into one key, and the later
            // line's date replaces the earlier one.
            stringDateMap.put(nodestatus, nodebilldate);
            stringMapMap.put(bizobject, stringDateMap);
            nodeStatusMap.put(billId, stringMapMap);

        }
        return nodeStatusMap;
    }

    /**
     * Always works on the entry's current row, which the card cell click has just selected.
     */
    private void rowClick(String key) {
        IDataModel model = this.getModel();
        String pro = null, idPro = null;
        String entityKey = null;
        // Sample, material and approval cells always go to openBill through the aptitude exam id,
        // whatever ids are stored in the row.
        if ("samplepanel".equals(key) || "materialexampanel".equals(key) || "supapprovepanel".equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject rowObj = model.getEntryRowEntity("entryentity", rowIndex);
            String billId = rowObj.getString(APTITUDE_BILLID);
            if ("samplepanel".equals(key)) {
                this.openBill(billId, "srm_sampleexam", SAMPLEEXAM_STATUS);
            } else if ("materialexampanel".equals(key)) {
                this.openBill(billId, "srm_materialexam", MATERIALEXAM_STATUS);
            } else {
                this.openBill(billId, "srm_supapprove", SUPAPPROVE_STATUS);
            }
        } else {
            String entityKeyPro = null;
            boolean newNodeFlag = false;
            if ("supregpanel".equals(key)) { // 注册申请
                pro = REG_STATUS;
                idPro = SUPREG_BILLID;
                entityKey = "srm_supplierreg";
            } else if ("admittypepanel".equals(key)) { // 资质审查
                pro = APTITUDEEXAM_STATUS;
                idPro = APTITUDE_BILLID;
                entityKey = "srm_aptitudeexam";
            } else if ("scenepanel".equals(key)) { // 现场考察
                pro = SCENEEXAM_STATUS;
                idPro = SCENE_BILLID;
                entityKey = "srm_sceneexam";
            } else if ("nodestatuspanel1".equals(key)) { // 节点状态1
                pro = "nodestatus1";
                idPro = "nodebillid1";
                entityKeyPro = "nodeentitykey1";
                newNodeFlag = true;
            } else if ("nodestatuspanel2".equals(key)) { // 节点状态2
                pro = "nodestatus2";
                idPro = "nodebillid2";
                entityKeyPro = "nodeentitykey2";
                newNodeFlag = true;
            } else if ("nodestatuspanel3".equals(key)) { // 节点状态3
                pro = "nodestatus3";
                idPro = "nodebillid3";
                entityKeyPro = "nodeentitykey3";
                newNodeFlag = true;
            } else if ("nodestatuspanel4".equals(key)) { // 节点状态4
                pro = "nodestatus4";
                idPro = "nodebillid4";
                entityKeyPro = "nodeentitykey4";
                newNodeFlag = true;
            } else if ("nodestatuspanel5".equals(key)) { // 节点状态5
                pro = "nodestatus5";
                idPro = "nodebillid5";
                entityKeyPro = "nodeentitykey5";
                newNodeFlag = true;
            } else {
                return;
            }

            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject rowObj = model.getEntryRowEntity("entryentity", rowIndex);

            // entityKey is blank only for the node cells; their target entity is read from the
            // row's nodeentitykeyN, which setNodeStatus filled.
            if(StringUtils.isNotBlank(entityKeyPro) && StringUtils.isBlank(entityKey)){
                entityKey = rowObj.getString(entityKeyPro);
            }
            // Custom nodes and the scene stage open their bills through the aptitude exam id, so
            // only the registration and aptitude cells reach the status branches below.
            if(newNodeFlag || "srm_sceneexam".equals(entityKey)){
                String aptitudeId = rowObj.getString(APTITUDE_BILLID);
                openBill(aptitudeId, entityKey, pro);
                return;
            }
            String val = rowObj.getString(pro);
            // Status 2 or 4 opens the row's own bill in edit mode; a null id string becomes
            // primary key 0.
            if ("2".equals(val) || "4".equals(val)) {
                // 表示已受理，未审批 或 打回
                String billId = rowObj.getString(idPro);
                BillShowParameter param = BillFormUtil.assembleShowBillFormParam(entityKey,
                        ShowType.MainNewTabPage, OperationStatus.EDIT, null == billId ? 0L : Long.parseLong(billId),
                        null, new CloseCallBack());
                getView().showForm(param);
            } else if ("1".equals(val)) {
                // 已批准
                String billId = rowObj.getString(idPro);
                // Taken when the id field holds a blank string: the aptitude exam's supplier id is
                // then passed as the primary key of entityKey, opened in view mode.
                if(billId != null && "".equals(billId.trim())){
                    Long aptitudebillid = rowObj.getLong(APTITUDE_BILLID);
                    DynamicObject aptobj = QueryServiceHelper.queryOne("srm_aptitudeexam", "id,supplier.id",
                            new QFilter[] {new QFilter("id", "=", aptitudebillid)});
                    if(aptobj != null){
                        String supnum = aptobj.getString("supplier.id");
                        BillShowParameter param = BillFormUtil.assembleShowBillFormParam(entityKey,
                                ShowType.MainNewTabPage, OperationStatus.VIEW, null == supnum ? 0L : Long.parseLong(supnum),
                                null, new CloseCallBack());
                        getView().showForm(param);
                    }

                }
                // This and the blank-id branch above exclude each other, so at most one form opens
                // per click; status 3 or empty opens nothing.
                if (billId != null && !"".equals(billId.trim())) {
                    BillShowParameter param = BillFormUtil.assembleShowBillFormParam(entityKey,
                            ShowType.MainNewTabPage, OperationStatus.VIEW, Long.parseLong(billId), null,
                            new CloseCallBack());
                    getView().showForm(param);
                }
            }
        }
    }

    /**
     * Reads the status of the clicked stage from the current row: 1 asks SrmBillListUtil for the
     * related bills, 2 or 4 for the related bills in any status, and any other value opens
     * nothing.
     */
    private void openBill(String billId, String pageKey, String clickPos) {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject rowObj = model.getEntryRowEntity("entryentity", rowIndex);

        String val = rowObj.getString(clickPos);
        DynamicObjectCollection dyn = null;
        if (val.equals("1")) {
            dyn = SrmBillListUtil.getAllRelatedBill(pageKey, billId, "id");
        } else if (val.equals("2") || val.equals("4")) {
            dyn = SrmBillListUtil.getAllStatusRelatedBill(pageKey, billId, "id");
        }

        if (dyn != null) {
            // A single related bill opens directly in edit mode in a new tab; several bills, or an
            // empty result, open a list page filtered to their ids.
            if (dyn.size() == 1) {
                Long id = dyn.get(0).getLong("id");
                BillShowParameter param = BillFormUtil.assembleShowBillFormParam(pageKey, ShowType.MainNewTabPage,
                        OperationStatus.EDIT, id, null, new CloseCallBack());
                getView().showForm(param);
            } else {
                List<Long> idList = new ArrayList<>(16);
                for (DynamicObject billData : dyn) {
                    // Ids are parsed from the string form of the id field, so the "in" filter gets
                    // Long values.
                    idList.add(Long.parseLong(billData.getString("id")));
                }

                QFilter qf = new QFilter("id", "in", idList);
                OpenFormUtil.openListPage(this.getView(), pageKey, ShowType.MainNewTabPage, null, qf, null);
            }
        }
    }

    /**
     * Handles only the supplier hyperlink. It uses the row index carried by the event, not the
     * current row, and opens the srm_userrecore form with the supplier name, aptitude bill number
     * and aptitude id from that row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyclick) {
        String name = hyclick.getFieldName();
        if ("supplier".equals(name)) {

            IDataModel model = this.getModel();
            int index = hyclick.getRowIndex();
            DynamicObject rowObj = model.getEntryRowEntity("entryentity", index);
            String val = rowObj.getString(name);

            String aptBillId = rowObj.getString(APTITUDE_BILLID);
            String aptBillno = rowObj.getString("srcbillno");
            Map<String, Object> param = new HashMap<>(4);
            param.put("name", val);
            param.put("billno", aptBillno);
            param.put("aptbillid", aptBillId);
            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("srm_userrecore", param,
                    new CloseCallBack(), ShowType.MainNewTabPage);
            getView().showForm(formParam);

        }
    }

    /**
     * First load of the page: with no search text cached yet, rows and counts come unfiltered
     * apart from org permissions.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData(true, true);
        this.initNumData();
    }

    /**
     * 加载数据
     *
     * @param isSupReg
     *            是否是注册信息
     * @param isAptitude
     *            是否是资质信息
     */
    private void initData(boolean isSupReg, boolean isAptitude) {
        // When both flags are true the aptitude query replaces the registration result in objs and
        // entityName, so only aptitude rows are bound; isSupReg alone shows registration rows.
        DynamicObjectCollection objs = null;
        IPageCache cache = this.getPageCache();
        String entityName = "";
        // 注册申请
        if (isSupReg) {
            // Registration rows are limited to audit status B, the same filter as the supregnum
            // count.
            QFilter filter = new QFilter("auditstatus", "=", "B");
            String searchText = cache.get("searchText");
            if (null != searchText && searchText.trim().length() > 0) {
                filter.and("name", "like", "%" + searchText + "%");
            }
            objs = this.getSupRegObjs(filter);
            entityName = "srm_supplierreg";
        }
        // 资质审查
        if (isAptitude) {
            String isFilterApti = cache.get("isFilterApti");
            QFilter filter = null;
            // 准入面板审核单据数量
            if ("1".equals(isFilterApti)) {
                filter = new QFilter("auditstatus", "=", "B");
                filter.or(new QFilter("auditstatus", "=", "A"));
            } else {
                // 展示已批准和待批准数据
                filter = new QFilter("auditstatus", "=", "B");
                filter.or(new QFilter("auditstatus", "=", "C")
                        .and(new QFilter("examresult", "!=", "1")));
                filter.or(new QFilter("auditstatus", "=", "A"));
                filter.or(new QFilter("auditstatus", "=", "D"));
            }

            String searchText = cache.get("searchText");
            if (null != searchText && searchText.trim().length() > 0) {
                // The supplier-name "like" condition is added after all the "or" branches are
                // built, so it is combined with the whole status condition.
                filter.and("supplier.name", "like", "%" + searchText + "%");
            }
            objs = this.getAptitudeExamObjs(filter);
            entityName = "srm_aptitudeexam";
        }

        // 绑定表格数据
        this.bindData(objs, entityName);
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        List<String> nodeShowList = getNodeShowList(enableNewAccessFlow);
        // Stage statuses are matched only for aptitude loads; registration-only rows keep the
        // regstatus and aptitude status set in bindData.
        if (isAptitude) {
            if (enableNewAccessFlow) {
                this.matchExamStatusWithNewNodeFlow(objs, nodeShowList);
            } else {
                this.matchExamStatus(objs);
            }
        }
    }

    /**
     * 获取预置的节点编码
     */
    private List<String> getPresetNodeNumber() {
        // Entities that have fixed columns on the dashboard; getNodeShowList leaves them out so
        // they never take a custom slot.
        List<String> objectNumbers = new ArrayList<>(5);
        objectNumbers.add("srm_aptitudeexam");
        objectNumbers.add("srm_sceneexam");
        objectNumbers.add("srm_sampleexam");
        objectNumbers.add("srm_materialexam");
        objectNumbers.add("srm_supapprove");
        return objectNumbers;
    }

    /**
     * 初始化数量
     */
    private void initNumData() {
        // Each of the seven counts runs through permOrgFilter; when that returns null the count
        // stays 0 instead of counting across all orgs.
        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        String searchText = cache.get("searchText");
        // One aptFilter object is shared by the aptitude, scene, sample, material and approval
        // counts, so each of these entities must have auditstatus and supplier.name fields.
        QFilter aptFilter = new QFilter("auditstatus", "=", "A");
        aptFilter.or(new QFilter("auditstatus", "=", "B"));

        // 待提交RFI单据
        QFilter pendingSubmitRFIFilter = new QFilter("billstatus", "=", "C")
                .and(new QFilter("haveconfirm", "=", "N").or("haveconfirm", "=", " "));
        if (null != searchText && searchText.trim().length() > 0) {
            aptFilter.and("supplier.name", "like", "%" + searchText + "%");
            pendingSubmitRFIFilter.and("suppliername", "like", "%" + searchText + "%");
        }

        // 资质审核数量
        QFilter[] qptFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(aptFilter);
            }
        }, "", "srm_aptitudeexam");
        int aptCount = 0;
        if (null != qptFilters) {
            aptCount = ORMUtil.getCount(qptFilters, "srm_aptitudeexam");
        }

        // 注册申请数量
        QFilter supRegFilter = new QFilter("auditstatus", "=", "B");
        if (null != searchText && searchText.trim().length() > 0) {
            supRegFilter.and("name", "like", "%" + searchText + "%");
        }
        QFilter[] supRegFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(supRegFilter);
            }
        }, "", "srm_supplierreg");
        int supRegCount = 0;
        if (null != supRegFilters) {
            supRegCount = ORMUtil.getCount(supRegFilters, "srm_supplierreg");
        }

        // 现场考察
        QFilter[] sceneRegFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(aptFilter);
            }
        }, "", "srm_sceneexam");

        int sceneRegCount = 0;
        if (null != sceneRegFilters) {
            sceneRegCount = ORMUtil.getCount(sceneRegFilters, "srm_sceneexam");
        }

        // 样品检查数量
        QFilter[] sampleFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(aptFilter);
            }
        }, "", "srm_sampleexam");
        int sampleCount = 0;
        if (null != sampleFilters) {
            sampleCount = ORMUtil.getCount(sampleFilters, "srm_sampleexam");
        }

        // 物料检查数量
        QFilter[] matExamFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(aptFilter);
            }
        }, "", "srm_materialexam");
        int matExamCount = 0;
        if (null != matExamFilters) {
            matExamCount = ORMUtil.getCount(matExamFilters, "srm_materialexam");
        }

        // 供应商认同数量
        QFilter[] approveFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(aptFilter);
            }
        }, "", "srm_supapprove");
        int approveCount = 0;
        if (null != approveFilters) {
            approveCount = ORMUtil.getCount(approveFilters, "srm_supapprove");
        }

        // 待提交RFI数量
        QFilter[] pendingSubmitRFIFilters = this.permOrgFilter(new ArrayList<QFilter>() {
            {
                add(pendingSubmitRFIFilter);
            }
        }, "", "srm_issuerfi");
        int pendingSubmitRFICount = 0;
        if (null != pendingSubmitRFIFilters) {
            pendingSubmitRFICount = ORMUtil.getCount(pendingSubmitRFIFilters, "srm_issuerfi");
        }

        // Writes the counts to the model fields shown in the matching count panels.
        model.setValue("pendingsubmitrfinum", pendingSubmitRFICount); // 待提交RFI
        model.setValue("supregnum", supRegCount); // 注册申请
        model.setValue("aptitudeexamnum", aptCount); // 资质审查
        model.setValue("scenenum", sceneRegCount); // 现场考察
        model.setValue("samplenum", sampleCount); // 样品检查
        model.setValue("matexamnum", matExamCount); // 物料检查
        model.setValue("approvenum", approveCount); // 供应商认同
    }

    /**
     * 获取准入实体管理的节点名称 集合(key:number,value:name)
     */
    private Map<String, String> getNodeMap() {
        // Only access nodes with status "1" are read, ordered by id; the LinkedHashMap keeps that
        // order, which fixes the slot numbers in getNodeShowList.
        QFilter qFilter = new QFilter("status", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("srm_accessnode", "id,name,bizobject", qFilter.toArray(), "id");
        Map<String, String> nodeMap = new LinkedHashMap<>(16);
        for (DynamicObject object : query) {
            String objectnumber = object.getString("bizobject");
            String name = object.getString("name");
            // Two nodes with the same bizobject collapse to one key: the later name replaces the
            // earlier one, but the key keeps its first position in the order.
            nodeMap.put(objectnumber, name);
        }
        return nodeMap;
    }

    /**
     * Selects only the fields bindData reads for aptitude rows, and applies the org permission
     * filter for srm_aptitudeexam.
     */
    private DynamicObjectCollection getAptitudeExamObjs(QFilter filter) {
        String selectProperties = "id,billno,billdate,org,auditstatus,supplier,bizpartner,entertype.name";
        QFilter[] filters = this.permOrgFilter(new ArrayList<QFilter>(1) {
            {
                add(filter);
            }
        }, "", "srm_aptitudeexam");
        return QueryServiceHelper.query("srm_aptitudeexam", selectProperties, filters);
    }

    /**
     * Selects the fields bindData reads for registration rows, under the org permission filter for
     * srm_supplierreg.
     */
    private DynamicObjectCollection getSupRegObjs(QFilter filter) {
        String selectProperties = "id,name,number,linkman,phone,createtime,org,auditstatus,supplier,bizpartner";
        QFilter[] qFilters = this.permOrgFilter(new ArrayList<QFilter>(1) {
            {
                add(filter);
            }
        }, "", "srm_supplierreg");
        return QueryServiceHelper.query("srm_supplierreg", selectProperties, qFilters);
    }

    /**
     * Shared query for the stage entities; aptitudeno is selected because it is the link back to
     * the aptitude exam.
     */
    private DynamicObjectCollection getObjs(String entityKey, QFilter filter) {
        String selectProperties = "id,billno,billdate,org,auditstatus,supplier,aptitudeno";
        return QueryServiceHelper.query(entityKey, selectProperties, new QFilter[] {filter});
    }

    /**
     * Selects stage bills whose aptitudeno is one of the given aptitude exam ids.
     */
    private QFilter getQFilter(Set<Long> aptExamBillNoList) {
        return new QFilter("aptitudeno", "in", aptExamBillNoList);
    }

    /**
     * Rebuilds the whole entry: old rows are deleted, then all values are collected in a
     * TableValueSetter by row index and created in one batch between beginInit and endInit.
     */
    private void bindData(DynamicObjectCollection objs, String entityName) {
        TableValueSetter vs = new TableValueSetter(new String[]{});
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        getModel().beginInit();
        model.deleteEntryData("entryentity");
        int i = 0;
        for (DynamicObject obj : objs) {
            // A business partner id of 0 means no partner; otherwise one lookup per row fetches
            // the partner picture, and a blank picture leaves supimg unset.
            long bizPartner = obj.getLong("bizpartner");
            if (0L != bizPartner) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_bizpartner", "picturefield",
                        new QFilter[] {new QFilter("id", "=", bizPartner)});
                if (dynamicObject != null) {
                    String pictureField = dynamicObject.getString("picturefield");
                    if (null != pictureField && pictureField.trim().length() > 0) {
                        vs.set("supimg", pictureField, i);
                    }
                }
            }

            if ("srm_aptitudeexam".equals(entityName)) {
                // For aptitude rows the display fields come from a separate supplier lookup; if no
                // supplier is found, those fields stay empty for the row.
                long supplierId = obj.getLong("supplier");
                DynamicObject supplier = QueryServiceHelper.queryOne("srm_supplier",
                        "name,createtime,linkman,phone,auditdate,org",
                        new QFilter[] {new QFilter("id", "=", supplierId)});

                if (null != supplier) {
                    vs.set("supplier", supplier.getString("name"), i);
                    Date createTime = supplier.getDate("createtime");
                    if (null != createTime) {
                        vs.set("createtime", DateUtil.date2str(createTime, "yyyy-MM-dd"), i);
                    }
                    vs.set("linkman", supplier.getString("linkman"), i);
                    vs.set("phone", supplier.get("phone"), i);

                    Date auditDate = supplier.getDate("auditdate");
                    if (null != auditDate) {
                        vs.set("auditdate", DateUtil.date2str(auditDate, "yyyy-MM-dd"), i);
                    }
                    long org = supplier.getLong("org");
                    if (0L != org) {
                        vs.set("org", org, i);
                    }
                }

                // 品类
                String category = this.getCategory(obj);
                vs.set("category", category, i);

                // 准入类型
                String entryType = obj.getString("entertype.name");
                if (StringUtils.isNotBlank(entryType)) {
                    vs.set("entertype", entryType, i);
                }

                // 注册申请状态
                vs.set(REG_STATUS, "1", i);
                // 资质审查
                String auditStatus = obj.getString("auditstatus");
                // Aptitude audit status maps C to 1, D to 4 and anything else to 2, the same
                // mapping setStatus uses for the stage bills.
                if ("C".equals(auditStatus)) {
                    // 表示是已批准状态
                    vs.set(APTITUDEEXAM_STATUS, "1", i);
                } else if ("D".equals(auditStatus)) {
                    vs.set(APTITUDEEXAM_STATUS, "4", i);
                } else {
                    vs.set(APTITUDEEXAM_STATUS, "2", i);
                }

                Date billDate = obj.getDate("billdate");
                if (null != billDate) {
                    vs.set("admitdate", DateUtil.date2str(billDate, "yyyy-MM-dd"), i);
                }

                // The aptitude id and bill number are the keys that status matching, rowClick and
                // the supplier hyperlink read back from the row.
                vs.set("aptitudebillid", obj.getLong("id"), i);
                vs.set("srcbillno", obj.getString("billno"), i);

            } else if ("srm_supplierreg".equals(entityName)) {
                vs.set("supplier", obj.getString("name"), i);
                long org = obj.getLong("org");
                if (0L != org) {
                    vs.set("org", org, i);
                }
                Date createTime = obj.getDate("createtime");
                if (null != createTime) {
                    vs.set("createtime", DateUtil.date2str(createTime, "yyyy-MM-dd"), i);
                }
                vs.set("phone", obj.get("phone"), i);
                vs.set("linkman", obj.getString("linkman"), i);
                String auditStatus = obj.getString("auditstatus");

                // Registration rows in status B show registration 2 and aptitude 3; for D only the
                // aptitude status becomes 4, and regstatus is left unset.
                if ("B".equals(auditStatus)) {
                    vs.set("regstatus", "2", i);
                    vs.set(APTITUDEEXAM_STATUS, "3", i);
                } else if ("D".equals(auditStatus)) {
                    vs.set(APTITUDEEXAM_STATUS, "4", i);
                }
                vs.set("supregbillid", obj.getLong("id"), i);
            }

            // Increments once for every object, so the row index of each value stays aligned with
            // its object's position.
            ++i;
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        getModel().endInit();;
        // Refreshes only the entry control, so the newly created rows appear.
        this.getView().updateView("entryentity");
    }

    /**
     * 组装品类数据
     */
    private String getCategory(DynamicObject obj) {
        // The query returns one row per category entry of the exam; names are joined with ';' and
        // a trailing separator is kept. Example: two entries, Steel and Paint, give
        // "Steel;Paint;", and no entries give an empty string.
        long id = obj.getLong("id");
        DynamicObjectCollection srm_aptitudeexams =
                QueryServiceHelper.query("srm_aptitudeexam", "entryentity.category,entryentity.category.name",
                        new QFilter[] {new QFilter("id", "=", id)});
        StringBuilder categorySb = new StringBuilder();
        for (DynamicObject srm_aptitudeexam : srm_aptitudeexams) {
            String category = srm_aptitudeexam.getString("entryentity.category.name");
            if (category != null) {
                categorySb.append(category).append(';');
            }
        }
        return categorySb.toString();
    }

    /**
     * 匹配资质审查状态 （功能支持多个检查单据，直接取最新的一个单据）
     * @param aptitudeExamObjs 资质审查数据
     */
    private void matchExamStatus(DynamicObjectCollection aptitudeExamObjs) {
        // Used when the new access flow is off. It looks up the scene, sample, material and
        // approval bills linked to the shown exams; the maps keep one bill per exam, and where
        // several link to the same exam, the later one in query order wins.
        Set<Long> aptExamBillIdSet = new HashSet<>(16);
        for (DynamicObject row : aptitudeExamObjs) {
            aptExamBillIdSet.add(row.getLong("id"));
        }

        QFilter filter = this.getQFilter(aptExamBillIdSet);
        // 现场考察
        DynamicObjectCollection sceneObjs = this.getObjs("srm_sceneexam", filter);
        Map<Long, DynamicObject> sceneObjsMap = this.dynamicObject2Map(sceneObjs, "aptitudeno");

        // 样品检查
        DynamicObjectCollection sampleObjs = this.getObjs("srm_sampleexam", filter);
        Map<Long, DynamicObject> sampleObjsMap = this.dynamicObject2Map(sampleObjs, "aptitudeno");

        // 物料考察
        DynamicObjectCollection materialObjs = this.getObjs("srm_materialexam", filter);
        Map<Long, DynamicObject> materialObjsMap = this.dynamicObject2Map(materialObjs, "aptitudeno");

        // 供应商认同
        DynamicObjectCollection approveObjs = this.getObjs("srm_supapprove", filter);
        Map<Long, DynamicObject> approveObjsMap = this.dynamicObject2Map(approveObjs, "aptitudeno");

        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        DynamicObject row;
        // The aptitude ids are read back from the bound entry rows, which is why bindData must run
        // before this method.
        DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> aptitudebillids = entry.stream().map(x -> x.getLong("aptitudebillid")).collect(Collectors.toList());
        // The completion flags (hasscene and the like) and category entries of each shown exam,
        // one flat row per category entry; setStatus and the category check both filter these by
        // id.
        DynamicObjectCollection aptitudeexamsArrays = QueryServiceHelper.query("srm_aptitudeexam",
            "id,hasscene,hassample,hasmaterial,hasapprove,entryentity,entryentity.category",
            new QFilter[] {new QFilter("id", "in", aptitudebillids)});
        // 判断是否至少存在一张当前考察单据
        DynamicObjectCollection existCurSceneBill = querybillByAptitudebillids("srm_sceneexam", aptitudebillids);
        DynamicObjectCollection existCurSampleexamBills = querybillByAptitudebillids("srm_sampleexam", aptitudebillids);
        DynamicObjectCollection existCurMaterialexamBills =
            querybillByAptitudebillids("srm_materialexam", aptitudebillids);
        DynamicObjectCollection existCurSupapproveBills = querybillByAptitudebillids("srm_supapprove", aptitudebillids);
        // 是否启用品类考察配置功能
        boolean iSrmCategoryConfig = SrmCategoryConfigUtil.isCategoryConfig();
        for (int i = 0; i < rowCount; i++) {
            row = model.getEntryRowEntity("entryentity", i);
            // With category configuration on, the sample, material and approval stages use the
            // flag-based status only for exams that have categories; otherwise they use the linked
            // bill's own audit status.
            if (iSrmCategoryConfig) {
                Long srcBillId = row.getLong(APTITUDE_BILLID);
                DynamicObject sceneObj;
                sceneObj = sceneObjsMap.get(srcBillId);
                setStatus("srm_sceneexam", srcBillId, "hasscene", SCENEEXAM_STATUS, "sceneexamdate", i,
                    existCurSceneBill, aptitudeexamsArrays);
                model.setValue(SCENE_BILLID, null == sceneObj ? 0L : sceneObj.getLong("id"), i);
                // Rows with aptitude id 0 get a scene status, but their sample, material and
                // approval fields are not written.
                if (srcBillId != 0) {
                    boolean hasCategory = false;
                    for (DynamicObject aptitudeexamsArray : aptitudeexamsArrays) {
                        // An exam counts as having a category when any of its entry rows holds a
                        // category id that is neither blank nor "0".
                        if (srcBillId.equals(aptitudeexamsArray.getLong("id"))
                            && StringUtils.isNotBlank(aptitudeexamsArray.getString("entryentity.category"))
                            && !"0".equals(aptitudeexamsArray.getString("entryentity.category"))) {
                            hasCategory = true;
                            break;
                        }
                    }
                    DynamicObject sampleObj;
                    sampleObj = sampleObjsMap.get(srcBillId);
                    if (!hasCategory) {
                        setStatus(sampleObj, SAMPLEEXAM_STATUS, "sampleexamdate", i);
                    } else {
                        setStatus("srm_sampleexam", srcBillId, "hassample", SAMPLEEXAM_STATUS, "sampleexamdate", i,
                            existCurSampleexamBills, aptitudeexamsArrays);
                    }
                    model.setValue(SAMPLE_BILLID, null == sampleObj ? 0L : sampleObj.getLong("id"), i);

                    DynamicObject materialObj;
                    materialObj = materialObjsMap.get(srcBillId);
                    if (!hasCategory) {
                        setStatus(materialObj, MATERIALEXAM_STATUS, "materialexamdate", i);
                    } else {
                        setStatus("srm_materialexam", srcBillId, "hasmaterial", MATERIALEXAM_STATUS, "materialexamdate",
                            i, existCurMaterialexamBills, aptitudeexamsArrays);
                    }
                    model.setValue(MATERIALEXAM_BILLID, null == materialObj ? 0L : materialObj.getLong("id"), i);

                    DynamicObject approveObj = approveObjsMap.get(srcBillId);
                    if (!hasCategory) {
                        setStatus(approveObj, SUPAPPROVE_STATUS, "approveexamdate", i);
                    } else {
                        setStatus("srm_supapprove", srcBillId, "hasapprove", SUPAPPROVE_STATUS, "approveexamdate", i,
                            existCurSupapproveBills, aptitudeexamsArrays);
                    }
                    model.setValue(SUPAPPROVE_BILLID, null == approveObj ? 0L : approveObj.getLong("id"), i);
                }
            } else {
                // Without category configuration, scene, sample and material use the flag-based
                // status, while supplier approval always uses its bill's audit status.
                Long srcBillId = row.getLong(APTITUDE_BILLID);
                DynamicObject sceneObj = sceneObjsMap.get(srcBillId);
                setStatus("srm_sceneexam", srcBillId, "hasscene", SCENEEXAM_STATUS, "sceneexamdate", i,
                        existCurSceneBill, aptitudeexamsArrays);
                model.setValue(SCENE_BILLID, null == sceneObj ? 0L : sceneObj.getLong("id"), i);

                DynamicObject sampleObj = sampleObjsMap.get(srcBillId);
                setStatus("srm_sampleexam", srcBillId, "hassample", SAMPLEEXAM_STATUS, "sampleexamdate", i,
                        existCurSampleexamBills, aptitudeexamsArrays);
                model.setValue(SAMPLE_BILLID, null == sampleObj ? 0L : sampleObj.getLong("id"), i);

                DynamicObject materialObj = materialObjsMap.get(srcBillId);
                setStatus("srm_materialexam", srcBillId, "hasmaterial", MATERIALEXAM_STATUS, "materialexamdate", i,
                        existCurMaterialexamBills, aptitudeexamsArrays);
                model.setValue(MATERIALEXAM_BILLID, null == materialObj ? 0L : materialObj.getLong("id"), i);

                DynamicObject approveObj = approveObjsMap.get(srcBillId);
                setStatus(approveObj, SUPAPPROVE_STATUS, "approveexamdate", i);
                model.setValue(SUPAPPROVE_BILLID, null == approveObj ? 0L : approveObj.getLong("id"), i);
            }
        }
    }

    /**
     * 根据业务单据类型和准入申请单据Id集合，获取准入相关单据（按单据日期排序）
     *
     * @param billType 业务单据类型
     * @param aptitudebillids 准入申请单据Id集合
     */
    public DynamicObjectCollection querybillByAptitudebillids(String billType, List<Long> aptitudebillids) {
        // Results are sorted by billdate in ascending order, so the last element for an exam is
        // its newest bill.
        DynamicObjectCollection existCurBill =
                QueryServiceHelper.query(billType, "id,billdate,aptitudeno",
                        new QFilter[] {new QFilter("aptitudeno", "in", aptitudebillids)}, "billdate");
        return existCurBill;
    }

    /**
     * Status from a single bill: no bill gives 3; audit status C gives 1, D gives 4, anything else
     * 2. The date is written only when present and is never cleared.
     */
    private void setStatus(DynamicObject obj, String pro, String datePro, int i) {
        IDataModel model = this.getModel();
        if (null == obj) { // 表示未受理
            model.setValue(pro, "3", i);
        } else { // 表示已受理
            String auditStatus = obj.getString("auditstatus");
            if ("C".equals(auditStatus)) {
                // 表示是已批准状态
                model.setValue(pro, "1", i);
            } else if ("D".equals(auditStatus)) {
                model.setValue(pro, "4", i);
            } else {
                model.setValue(pro, "2", i);
            }

            Date billDate = obj.getDate("billdate");
            if (null != billDate) {
                model.setValue(datePro, DateUtil.date2str(billDate, "yyyy-MM-dd"), i);
            }
        }
    }

    /**
     * 设置准入面板中资质审核的检查状态
     *
     * @param billType 业务单据类型
     * @param aptitudeId 准入申请单据Id
     * @param isCompletedFileds 判断是否是完成检查
     * @param pro 资质审核当前节点状态字段
     * @param datePro 资质审核当前节点日期字段
     * @param i 行号 0，1，2，3..
     * @param bills 当前步骤的相关单据（按单据日期排序）
     * @param aptitudeexams 当前资质审核单
     */
    private void setStatus(String billType, Long aptitudeId, String isCompletedFileds, String pro, String datePro,
        int i, DynamicObjectCollection bills, DynamicObjectCollection aptitudeexams) {
        // Status rises from 3 to 2 when any stage bill links to the exam, and to 1 when the exam's
        // completion flag is set, even if no bill exists. Example: two linked bills with the flag
        // false give status 2 and the later bill's date.
        IDataModel model = this.getModel();
        // 初始状态：未受理
        model.setValue(pro, "3", i);
        // aptitudeId is a Long compared with a long, so Java unboxes it and compares the values;
        // bills with aptitudeno 0 never match.
        List<DynamicObject> existCurStepBill = bills.stream().filter(
            x -> aptitudeId == x.getLong("aptitudeno") && 0L != x.getLong("aptitudeno")).collect(Collectors.toList());
        // 存在当前步骤的单据：待批准
        if (existCurStepBill != null && !existCurStepBill.isEmpty()) {
            model.setValue(pro, "2", i);
        }
        // The exam rows are flat per category entry, so one exam may match several times; any
        // match is enough.
        List<DynamicObject> completedFileds =
            aptitudeexams.stream().filter(x -> aptitudeId == x.getLong("id") && x.getBoolean(isCompletedFileds))
                .collect(Collectors.toList());
        if (completedFileds.size() > 0) {
            model.setValue(pro, "1", i);
        }
        if (existCurStepBill != null && !existCurStepBill.isEmpty()) {
            // Because the bills are in billdate order, the last match supplies the newest date.
            DynamicObject lastDyo = existCurStepBill.get(existCurStepBill.size() - 1);
            if (null != lastDyo) {
                Date lastTime = lastDyo.getDate("billdate");
                model.setValue(datePro, DateUtil.date2str(lastTime, "yyyy-MM-dd"), i);
            }
        }
    }

    /**
     * Keys each bill by the numeric value of the given property; bills sharing a key collapse, and
     * the last one iterated wins.
     */
    private Map<Long, DynamicObject> dynamicObject2Map(DynamicObjectCollection objs, String pro) {
        Map<Long, DynamicObject> objsMap = new HashMap<>();
        for (DynamicObject obj : objs) {
            Object val = obj.get(pro);
            objsMap.put(Long.parseLong(val.toString()), obj);
        }
        return objsMap;
    }

    private Map<String, List<DynamicObject>> getAllAuditDynamicObject2Map(DynamicObject[] objs, String pro) {
        Map<String, List<DynamicObject>> objsMap = new HashMap<>(32);

        for (DynamicObject obj : objs) {
            Object val = obj.get(pro);
            if (null != val && val instanceof DynamicObject) {
                String key = ((DynamicObject) val).getPkValue().toString();
                List<DynamicObject> tmpList = objsMap.get(key);
                tmpList.add(obj);
                objsMap.put(key, tmpList);
            }
        }
        return objsMap;

    }

    @Override
    public void search(SearchEnterEvent serachEvt) {
        // Non-blank text is cached exactly as typed, including any outer spaces, which then go
        // into the "like" patterns; blank text clears the cache entry so the filters are dropped.
        String text = serachEvt.getText();

        IPageCache cache = this.getPageCache();
        if (null != text && text.trim().length() > 0) {
            cache.put("searchText", text);
        } else {
            cache.remove("searchText");
        }

        // A search reloads both the rows and the counts, so the grid and the panels use the same
        // text.
        this.initData(true, true);
        this.initNumData();
    }

    /***
     * 权限过滤
     *
     * @param qFilters
     *            过滤信息
     * @param orgNameFilterStr
     *            数据过滤字段，默认是org.id
     * @param entitykey
     *            实体标识
     *
     * @return 权限过滤条件
     */
    public QFilter[] permOrgFilter(ArrayList<QFilter> qFilters, String orgNameFilterStr, String entitykey) {
        // Returns null when the list is null or the entity key is empty, and also when the
        // permission result lacks a usable hasAllOrgPerm value; callers treat null as nothing to
        // count.
        QFilter qFilter = null;
        if (null == qFilters || StringUtils.isEmpty(entitykey)) {
            return null;
        }

        // The org field defaults to org.id when no override is given.
        String orgFilterStr = "org.id";

        if (StringUtils.isNotBlank(orgNameFilterStr)) {
            orgFilterStr = orgNameFilterStr;
        }

        Map<String, Object> resultMap = OrgUtil.getCurrentUserAllViewPermOrgs(entitykey);
        List<Long> permOrgIds = new ArrayList<>(1);
        if (null != resultMap && resultMap.containsKey("hasAllOrgPerm")) {
            Boolean hasAllOrgPerm = (Boolean)resultMap.get("hasAllOrgPerm");
            // For limited access, an "in" condition on the permitted org ids is added to the
            // caller's list, and the list is then returned as an array; full access returns the
            // caller's filters unchanged.
            if (null != hasAllOrgPerm && !hasAllOrgPerm) {
                // 遍寻有权限的组织
                permOrgIds = (List<Long>)resultMap.get("hasPermOrgIds");
                qFilter = new QFilter(orgFilterStr, "in", permOrgIds);
                qFilters.add(qFilter);
                return qFilters.toArray(new QFilter[qFilters.size()]);
            } else if (null != hasAllOrgPerm && hasAllOrgPerm) {
                return qFilters.toArray(new QFilter[qFilters.size()]);
            }
        }
        return null;
    }

}
