/*
 * Runs a step-by-step registration wizard whose steps come from a fixed table keyed by
 * registerType: "2" gives four supplier steps and "A" four expert steps. createNewData filters the
 * steps and caches step titles plus a node_<index> to formId map in the page cache.
 * afterCreateNewData uses that cache to draw the wizard and load the current step's form into the
 * content container. Each child form is opened with the closeCallback action, so closedCallBack
 * can advance, reopen or close from the FormShowParameter the child returns. A page parameter
 * instead opens one form with the navigation hidden.
 */
package kd.scm.srm.formplugin.edit.register;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 注册导航
 */
public class SrmRegisterNavEditPlugin extends AbstractFormPlugin {

    /**
     * Maps a registerType value to its ordered step list. Each node's list position becomes its
     * step index unless the agreement step is dropped.
     */
    private static final Map<String, List<JSONObject>> NAV_REGISTER_MAP;

    static {
        NAV_REGISTER_MAP = new HashMap<>(2);
        List<JSONObject> SUPPLY_NAV = new ArrayList<>(4);
        List<JSONObject> EXPERT_NAV = new ArrayList<>(4);
        SUPPLY_NAV.add(createNode("srm_srmreg_query_layout",
                ResManager.loadKDString("注册协议", "SrmRegisterNavEditPlugin_0", "scm-srm-formplugin", new Object[0])));
        SUPPLY_NAV.add(createNode("adm_accessregister", ResManager.loadKDString("用户创建", "SrmRegisterNavEditPlugin_1", "scm-srm-formplugin", new Object[0])));
        SUPPLY_NAV.add(createNode("adm_companyinfo_register",
                ResManager.loadKDString("注册信息填写", "SrmRegisterNavEditPlugin_2", "scm-srm-formplugin", new Object[0])));
        SUPPLY_NAV.add(createNode("adm_regfinish", ResManager.loadKDString("注册审批", "SrmRegisterNavEditPlugin_3", "scm-srm-formplugin", new Object[0])));
        EXPERT_NAV.add(createNode("srm_srmreg_query_layout",  ResManager.loadKDString("注册协议", "SrmRegisterNavEditPlugin_0", "scm-srm-formplugin", new Object[0])));
        EXPERT_NAV.add(createNode("tnd_expertreg", ResManager.loadKDString("用户创建", "SrmRegisterNavEditPlugin_1", "scm-srm-formplugin", new Object[0])));
        EXPERT_NAV.add(createNode("tnd_regexpert",  ResManager.loadKDString("资料填写", "SrmRegisterNavEditPlugin_4", "scm-srm-formplugin", new Object[0])));
        EXPERT_NAV.add(createNode("tnd_regfinish",  ResManager.loadKDString("注册完成", "SrmRegisterNavEditPlugin_5", "scm-srm-formplugin", new Object[0])));
        // 加入供应商节点 专家节点
        NAV_REGISTER_MAP.put("2", SUPPLY_NAV);
        NAV_REGISTER_MAP.put("A", EXPERT_NAV);
    }

    /**
     * Builds a node holding the target formId and the display step name.
     */
    private static JSONObject createNode(String formId, String NodeName) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("formId", formId);
        jsonObject.put("nodeName", NodeName);
        return jsonObject;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Only runs when registerType is non-blank and present in NAV_REGISTER_MAP; otherwise nothing
     * is cached, and createAndFocusCurrentNode later finds no steps to draw.
     */
    public void createNewData(BizDataEventArgs e) {
        // 注册类型 SUPPLY EXPERT
        String registerType = (String) getView().getFormShowParameter().getCustomParams().get("registerType");
        if (StringUtils.isNotBlank(registerType)) {
            List<JSONObject> nodes = NAV_REGISTER_MAP.get(registerType);
            if (nodes == null) {
                return;
            }
            IPageCache pageCache = getView().getPageCache();
            List<Map<String, String>> nodeLinkToPage = new ArrayList<>(nodes == null ? 0 : nodes.size());
            int i = 0;
            //获取协议ID,如果协议ID不存在,则不添加第一步骤
            QFilter qFilter = new QFilter("biztype", "=", registerType);
            qFilter.and(new QFilter("status", "=", "1"));
            qFilter.and(new QFilter("billstatus", "=", "C"));
            // The agreement step depends on whether any srm_srmhelp record exists with the same
            // filter used by the help form.
            boolean exits = QueryServiceHelper.exists("srm_srmhelp", new QFilter[]{qFilter});
            Map<String,String> map=new HashMap<>(16);
            for (JSONObject node : nodes) {
                // Skipping a node does not advance i, so later steps are renumbered. Supplier
                // steps without an agreement give node_0 = adm_accessregister through node_2 =
                // adm_regfinish, with three wizard titles.
                if(!exits &&StringUtils.equals(node.getString("formId"), "srm_srmreg_query_layout")){
                    continue;
                }
                Map<String, String> option = new HashMap<>(2);
                option.put("name", node.getString("nodeName"));
                nodeLinkToPage.add(option);
                map.put("node_" + i, node.getString("formId"));
                i++;
            }
            //缓存步骤与页面的对应关系
            getView().getPageCache().put(map);
            // Only the titles are stored here, serialized as a JSON list, in the same order as the
            // node_<i> indexes.
            pageCache.put("nodeLinkToPage", SerializationUtils.toJsonString(nodeLinkToPage));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 注册类型 SUPPLY EXPERT
        Object registerType = getView().getFormShowParameter().getCustomParams().get("registerType");
        String forWordPage = (String) getView().getFormShowParameter().getCustomParams().get("page");
        // A page parameter takes precedence over registerType and opens that form without the
        // wizard. currentNode is never set on this path, so closedCallBack later reopens forms
        // without navigation too.
        if (StringUtils.isNotBlank(forWordPage)) {
            openPageWidthoutNav(forWordPage, null);
            return;
        }
        if (registerType == null) {
            return;
        }
        // 打开当前步骤的页面 常规情况都是 node_0 跳转进来
        String currentNode = getView().getPageCache().get("currentNode");
        String page = createAndFocusCurrentNode(currentNode);
        openPage(page, null);
    }


    /**
     * 跳转页面 不带导航
     * @param forWordPage
     * @param showParameter
     */
    private void openPageWidthoutNav(String forWordPage, FormShowParameter showParameter) {
        if (StringUtils.isNotBlank(forWordPage)) {
            if(showParameter==null){
                showParameter = new FormShowParameter();
            }
            // Unlike openPage, all of this view's custom parameters are passed on. isfinish is
            // removed so a flag from a returned parameter is not forwarded to the next form.
            showParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
            showParameter.getCustomParams().remove("isfinish");
            showParameter.setFormId(forWordPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallback"));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("content");
            showParameter.setStatus(OperationStatus.EDIT);
            // Hides the wizard panels, then applies style metadata: zero bottom margin and zero
            // left and right padding on content and flexpanelap, and zero height on the
            // srm_register_navigation header.
            getView().setVisible(false, "navbar", "flexpanelap1");
            // 调整样式
            Map<String, Object> map = new HashMap<>(1);
            Map<String, Object> sizeMap = new HashMap<>(1);
            Map<String, Object> marginMap = new HashMap<>(1);
            marginMap.put("b", "0px");
            sizeMap.put("m", marginMap);
            Map<String, Object> paddingMap = new HashMap<>(1);
            paddingMap.put("l", "0px");
            paddingMap.put("r", "0px");
            sizeMap.put("p", paddingMap);
            map.put("s", sizeMap);
            Map<String, Object> headerStyle = new HashMap<>(1);
            Map<String, Object> navMetadata = new HashMap<>(1);
            headerStyle.put("bc", "red");
            headerStyle.put("h", "0px");
            headerStyle.put("w", "");
            navMetadata.put("s", headerStyle);
            getView().updateControlMetadata("content", map);
            getView().updateControlMetadata("flexpanelap", map);
            getView().updateControlMetadata("srm_register_navigation", navMetadata);
            getView().showForm(showParameter);
        }
    }

    /**
     * 跳转页面 带导航
     * @param page
     * @param param
     */
    private void openPage(String page, FormShowParameter param) {
        if (StringUtils.isNotBlank(page)) {
            Object registerType = getView().getFormShowParameter().getCustomParams().get("registerType");
            // Without registerType nothing opens, even when a page is given.
            if (registerType == null) {
                return;
            }
            if(param==null){
                param = new FormShowParameter();
            }
            // Only registerType is added. A reused param keeps its own custom parameters, while a
            // new one gets no others from this view.
            param.getCustomParams().put("registerType", registerType);
            param.setFormId(page);
            param.setCloseCallBack(new CloseCallBack(this, "closeCallback"));
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("content");
            param.setStatus(OperationStatus.EDIT);
            // Sets this view's entity ID as the parent form of the opened page.
            param.setParentFormId( getView().getEntityId());
            getView().showForm(param);
        }
    }


    @SuppressWarnings("unchecked")
    private String createAndFocusCurrentNode(String currentNode) {
        //更新步骤条
        Wizard wizardap = (Wizard) this.getControl("wizardap");
        List<StepsOption> stepsOptions = wizardap.getStepsOptions();
        IPageCache pageCache = getView().getPageCache();
        String cacheLink = pageCache.get("nodeLinkToPage");
        List<Map<String, String>> nodeLinkToPage=null;
        if(StringUtils.isNotBlank(cacheLink)){
            nodeLinkToPage = (List<Map<String, String>>) SerializationUtils.fromJsonString(cacheLink, List.class);
        }
        // Existing wizard steps are replaced only when cached titles exist; otherwise the designed
        // steps stay as they are.
        if (nodeLinkToPage != null && nodeLinkToPage.size() > 0) {
            stepsOptions.clear();
            for (Map<String, String> map : nodeLinkToPage) {
                StepsOption stepsOption = new StepsOption();
                stepsOption.setTitle(new LocaleString(map.get("name")));
                stepsOptions.add(stepsOption);
            }
            wizardap.setWizardStepsOptions(stepsOptions);
        }
        //未指定步骤时从第一步开始
        if(StringUtils.isBlank(currentNode)){
            currentNode="0";
        }
        // currentNode must be numeric, or Integer.valueOf throws NumberFormatException.
        Integer cuIndex = Integer.valueOf(currentNode);
        String page = getView().getPageCache().get("node_" + currentNode);
        if(StringUtils.isBlank(page)){
            // Checks the previous index only to decide whether to move the wizard. With three
            // nodes and currentNode "3", node_3 is blank and node_2 exists, so step 3 is set and
            // "3" is cached.
            page=getView().getPageCache().get("node_" + (cuIndex-1));
        }
        // When neither index has a page, neither the wizard step nor the cached currentNode
        // changes.
        if(StringUtils.isNotBlank(page)) {
            Map<String,Object> currentStepMap=new HashMap<>(2);
            currentStepMap.put("currentStep",cuIndex);
            currentStepMap.put("currentStatus","");
            wizardap.setWizardCurrentStep(currentStepMap);
            getView().getPageCache().put("currentNode", currentNode);
        }
        // Returns the form for the requested index, which is null past the last step even when the
        // wizard was moved.
        return getView().getPageCache().get("node_" + currentNode);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only returns from forms opened here with the closeCallback action are handled; other
        // actions get just the base behaviour.
        if (StringUtils.equalsIgnoreCase("closeCallback", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof FormShowParameter) {
                FormShowParameter showParameter = (FormShowParameter) returnData;
                Map<String, Object> customParams = showParameter.getCustomParams();
                Object isfinish = customParams.get("isfinish");
                Object close = customParams.get("close");
                String currentNode = getView().getPageCache().get("currentNode");
                // A blank currentNode means the wizard was never focused, as on the page path, so
                // the returned form reopens without navigation.
                if(StringUtils.isNotBlank(currentNode)) {
                    Integer currIndex = Integer.valueOf(currentNode);
                    // isfinish without close means the step finished. The wizard moves to
                    // currIndex + 1; with the agreement step present, finishing node_0 gives
                    // node_1.
                    if (isfinish != null && close == null) {
                        String page = createAndFocusCurrentNode(String.valueOf(currIndex + 1));
                        String formId = showParameter.getFormId();
                        showParameter.setParentFormId( getView().getEntityId());
                        // The next page opens when the returned formId is blank or equals that
                        // page. If the child returned a different formId and a next page exists,
                        // nothing is opened.
                        if ((StringUtils.isNotBlank(formId) && StringUtils.equals(page, formId))||(StringUtils.isBlank(formId) && StringUtils.isNotBlank(page))) {
                            showParameter.setFormId(page);
                            openPage(page, showParameter);
                        }
                        else if (StringUtils.isBlank(page) && StringUtils.isNotBlank(formId)) {
                            openPage(formId, showParameter);
                        }
                    }
                    else if(close != null){
                        getView().close();
                    }else {
                        openPage(showParameter.getFormId(), showParameter);
                    }
                }else{
                    openPageWidthoutNav(showParameter.getFormId(), showParameter);
                }
            }else{
                getView().close();
            }
        }
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, "regviewdetail")) {
            // Returns the literal "1111" to the parent, then closes this view.
            getView().returnDataToParent("1111");
            getView().close();
        }
        else if (StringUtils.equals(itemKey, "regclose")) {
            getView().close();
        }
    }
}
