/*
 * Builds a side-by-side comparison of supplier answers on a form opened with custom parameters.
 * When new data is created, each page of the tab control tabap is handled in one of two ways: if
 * its key ends in _entry it is an entry page, and otherwise it is a header page. The parameter
 * stored under a page key lists the fields to compare, with plain names for header fields and
 * entry.field pairs for entry fields. A page with no listed fields is hidden. Otherwise its
 * unlisted grid columns are hidden and its grid rows are rebuilt from records linked by parentid
 * to the srm_questioncomp answers chosen by the quetionId and supIds parameters.
 */
package kd.scm.srm.formplugin.edit;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SrmQuestionPkResultEdit extends AbstractBillPlugIn {

    /**
     * Suffix that marks an entry page; removing it from the page key gives both the parameter key
     * and the entity whose entry rows fill that page.
     */
    private static final String TAB_ENTRY_END = "_entry";
    /**
     * Separator used to derive a header grid key from a header page key, so srm_abc gives abc.
     */
    private static final String HEADER_SRM = "srm_";

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = this.getView().getControl("tabap");
        List<Control> items = tab.getItems();
        // Each page reads only its own parameter and rebuilds only its own grids, so page order
        // does not matter, though every page runs the supplier answer query again.
        for(Control item : items){
            String id = item.getKey();
            if(!id.endsWith(TAB_ENTRY_END)){
                setHeadVisibleAndData(id);
            }else{
                setEntryVisibleAndData(id);
            }
        }
    }

    /**
     * 设置分录可见性和数据
     * @param tabId
     */
    private void setEntryVisibleAndData(String tabId) {
        // String.replace strips every occurrence of _entry, not just the one at the end.
        String id = tabId.replace(TAB_ENTRY_END,"");// 页签对应实体名
        // 获取分录下字段
        HashMap<String, List<String>> entryFields = getEntryFields(id);
        // A page with no entry.field pairs in its parameter has nothing to compare, so the whole
        // page is hidden and no query runs.
        if(entryFields.size()==0){
            getView().setVisible(Boolean.FALSE, tabId);
        }else{
            // 设置分录可见性
            setEntryVisible(tabId, entryFields);
            // 设置分录数据
            setEntryData(tabId, entryFields);
        }


    }

    /**
     * 设置分录数据
     * @param tabId
     * @param entryFields
     */
    private void setEntryData(String tabId, HashMap<String, List<String>> entryFields) {
        // 查询子供应商答卷
        DynamicObjectCollection questionDatas = queryQuestionData();
        // A null result means the quetionId parameter is missing, and an empty result means no
        // supplier answers match; in both cases the grids keep their current rows.
        if(CollectionUtils.isEmpty(questionDatas)){
            return;
        }
        // 获取答卷id和供应商映射
        HashMap<String, String> idMapSupName = getIdMapSupName(questionDatas);
        // 拼接select返回字段
        List<String> selectLists = new ArrayList<>(12);
        // Each field is qualified with its entry name, so {e1=[f1, f2]} yields e1.f1 and e1.f2 for
        // the load.
        entryFields.forEach((k,v)->{
            for (String s : v) {
                selectLists.add(k+"."+s);
            }
        });

        // List.toString gives [e1.f1, e1.f2], and stripping the brackets leaves a comma-separated
        // select list. parentid is appended so each loaded record can be matched to its supplier.
        String selects = selectLists.toString().replace("[","").replace("]","");

        // 加载子答卷对应 该页签的数据
        String comEntity = tabId.replace(TAB_ENTRY_END,"");
        DynamicObject[] components = BusinessDataServiceHelper.load(comEntity,
                selects+",parentid", new QFilter[]{new QFilter("parentid","in", idMapSupName.keySet())});
        // 循环将数据设置到分录中
        Set<Map.Entry<String, List<String>>> entries = entryFields.entrySet();
        // Each entry grid is rebuilt separately, with its own setter and its own row counter.
        for (Map.Entry<String, List<String>> entry : entries) {
            String entryKey = entry.getKey();
            List<String> selectValue = entry.getValue();

            TableValueSetter tableValueSetter = new TableValueSetter();
            // The row index runs across all loaded records, so rows from every supplier are
            // stacked in one grid: two suppliers with three entry rows each give rows 0 to 5.
            int i = 0;
            for(DynamicObject component : components){
                String parentid = component.getString("parentid");// parentid=供应商答卷id
                String supName = "";
                if(!StringUtils.isEmpty(parentid)){
                    supName = idMapSupName.get(parentid);
                }
                DynamicObjectCollection dynamicObjectCollection = component.getDynamicObjectCollection(entryKey);
                for (DynamicObject dynamicObject: dynamicObjectCollection) {
                    // 设置分录字段数据
                    for (String select : selectValue) {
                        Object o = dynamicObject.get(select);
                        // Base data references are written as their id, while plain values are
                        // written as they are.
                        if(o instanceof DynamicObject){
                            DynamicObject oDy = (DynamicObject) o;
                            tableValueSetter.set(select,oDy.get("id"),i);
                        }else{
                            tableValueSetter.set(select,o,i);
                        }
                    }
                    // 设置供应商名称
                    if(!StringUtils.isEmpty(supName)){
                        tableValueSetter.set(entryKey+"_name",supName,i);
                    }
                    i++;
                }
            }
            // Old rows are deleted before the new batch is created, so repeated calls replace the
            // grid rather than append to it; both steps run between beginInit and endInit.
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            model.deleteEntryData(entryKey);
            model.batchCreateNewEntryRow(entryKey,tableValueSetter);
            model.endInit();


        }

    }

    /**
     * 设置分录可见性
     * @param tabId
     * @param entryFields
     */
    private void setEntryVisible(String tabId, HashMap<String, List<String>> entryFields) {
        TabPage tab = getControl(tabId);
        // 获取Items
        List<Control> items = tab.getItems();
        Set<String> keySet = entryFields.keySet();
        // 循环判断隐藏分录
        for(Control item : items){
            String key = item.getKey();
            if(!keySet.contains(key)){
                getView().setVisible(Boolean.FALSE, key);
            }else{
                if(item instanceof EntryGrid){
                    // 选中列可见，其余隐藏
                    List<String> list = entryFields.get(key);
                    EntryGrid entryGrid = (EntryGrid) item;
                    List<Control> gridItems = entryGrid.getItems();
                    for(Control control : gridItems){
                        if(!list.contains(control.getKey())){
                            // 除含name外，隐藏
                            if(control.getKey().contains("name")){
                                continue;
                            }
                            entryGrid.setColumnProperty(control.getKey(),"visible", Boolean.FALSE);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置页签表头可见和数据
     * @param tabId
     */
    private void setHeadVisibleAndData(String tabId) {
        // 判断当前页签是否可见
        ArrayList<String> headerFields = getHeaderFields(tabId);
        // A header page with no plain field names in its parameter is hidden and gets no data.
        if(headerFields.size()==0){
            // 页签隐藏
            getView().setVisible(Boolean.FALSE, tabId);
        }else{
            // 设置表头字段可见
            setHeadeVisible(headerFields, tabId);
            // 设置表头数据
            setHeadeEntryData(headerFields, tabId);
        }
    }

    /**
     * 设置表头可见性
     * @param headerFields
     * @param tabId
     */
    private void setHeadeVisible(ArrayList<String> headerFields, String tabId) {
        String headeEntryIdByTabId = getHeadeEntryIdByTabId(tabId);
        // If the page key does not yield a grid key through the srm_ split, no columns are hidden.
        if(StringUtils.isEmpty(headeEntryIdByTabId)){
            return;
        }
        Control control = getControl(headeEntryIdByTabId);
        if(Objects.nonNull(control) && control instanceof EntryGrid){
            EntryGrid entryGrid = (EntryGrid) control;
            List<Control> items = entryGrid.getItems();
            // A column stays visible if its key contains any listed header field or contains name;
            // all other columns are hidden. Matching is by substring, so field q1 also keeps a
            // column q12.
            for(Control item : items){
                String key = item.getKey();
                Boolean isshow = Boolean.FALSE;
                for(String headerField : headerFields){
                    if(key.contains(headerField)){
                        // 包含key，显示
                        isshow=Boolean.TRUE;
                        continue;
                    }
                    // 包含name 显示
                    if(key.contains("name")){
                        isshow=Boolean.TRUE;
                        continue;
                    }
                }
                if(!isshow){
                    entryGrid.setColumnProperty(key,"visible",Boolean.FALSE);
                }
            }
        }
    }

    /**
     * 新增表头分录数据
     * @param headerFields
     * @param entity
     */
    private void setHeadeEntryData(ArrayList<String> headerFields, String entity) {
        // 查询子供应商答卷
        DynamicObjectCollection questioncomp = queryQuestionData();
        if(CollectionUtils.isEmpty(questioncomp)){
            return;
        }
        String headeEntryIdByTabId = getHeadeEntryIdByTabId(entity);
        if(StringUtils.isEmpty(headeEntryIdByTabId)){
            return;
        }
        // 获取答卷id和供应商映射
        HashMap<String, String> idMapSupName = getIdMapSupName(questioncomp);

        // Any failure while querying or filling the grid is logged and shown to the user as an
        // error notification instead of being thrown.
        try {
            // 分录题目查询
            DynamicObjectCollection compData = QueryServiceHelper.query(entity,listToSelectString(headerFields)+",parentid",
                    new QFilter[]{new QFilter("parentid","in",idMapSupName.keySet())});
            // 循环新增行
            if(!CollectionUtils.isEmpty(compData)){
                // Column names come from the entry's row properties in this form's own entity
                // metadata, not from the queried entity.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
                DynamicProperty property = mainType.getProperty(headeEntryIdByTabId);
                if(property instanceof EntryProp){
                    DataEntityPropertyCollection properties = ((EntryProp) property)._collectionItemPropertyType.getProperties();
                    List<String> propertiesNames = properties.stream().map(x -> x.getName()).collect(Collectors.toList());
                    TableValueSetter tableValueSetter = new TableValueSetter();
                    int index=0;
                    // One grid row is written for each queried record, in query order, starting at
                    // index 0.
                    for(DynamicObject compDatum : compData){
                        Object parentid = compDatum.get("parentid");
                        if(Objects.nonNull(parentid)){
                            // The answer id is turned into a string to match the keys built by
                            // getIdMapSupName; an id missing from the map writes a null name.
                            String supName = idMapSupName.get(parentid.toString());
                            tableValueSetter.set(headeEntryIdByTabId+"_name",supName,index);
                        }
                        for(String headerField : headerFields){
                            Object o = compDatum.get(headerField);
                            for(String propertiesName : propertiesNames){
                                // Because matching is by substring, one queried field can fill
                                // several columns, so field q1 fills both q1 and q1_x when both
                                // exist.
                                if(propertiesName.contains(headerField)){
                                    tableValueSetter.set(propertiesName,o,index);
                                }
                            }
                        }
                        index++;
                    }

                    AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                    model.beginInit();
                    model.deleteEntryData(headeEntryIdByTabId);
                    model.batchCreateNewEntryRow(headeEntryIdByTabId,tableValueSetter);
                    model.endInit();
                }
            }
        }catch (Exception e){
            BizLog.log("SrmQuestionPkResultEdit_0："+e.getMessage());
            getView().showErrorNotification(ResManager.loadKDString("构建对比数据异常，请联系管理员。", "SrmQuestionPkResultEdit_0", "scm-srm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取答卷id和供应商映射
     * @param questioncomp
     * @return
     */
    private HashMap<String, String> getIdMapSupName(DynamicObjectCollection questioncomp) {
        // Keys are answer ids as strings, which is the form used by the parentid lookups in both
        // data setters; a repeated id keeps the last name.
        HashMap<String,String> idMapSupName = new HashMap<>(12);
        for(DynamicObject dynamicObject : questioncomp){
            String id = dynamicObject.getString("id");
            String supName = dynamicObject.getString("supplier.name");
            idMapSupName.put(id,supName);
        }
        return idMapSupName;
    }

    /**
     * 查询子供应商答卷及子父供应商
     * @return
     */
    private DynamicObjectCollection queryQuestionData(){
        // Both values are read from the parameters passed by the opening form, and supIds is used
        // unchanged as the in-list of supplier ids.
        Object supIds = getCustomParmsByKey("supIds");
        Object questionId = getCustomParmsByKey("quetionId");// 父级答卷id
        // Without the parent answer id there is nothing to filter on, so null is returned and both
        // callers stop.
        if(Objects.isNull(questionId)){
            return null;
        }
        // Selects the srm_questioncomp records whose srcsupquestionid is the given id and whose
        // supplier is among the chosen ones, returning only their id and supplier name.
        QFilter qFilter = new QFilter("srcsupquestionid","=",questionId.toString());
        qFilter.and(new QFilter("supplier.id","in",supIds));
        DynamicObjectCollection questioncomp  = QueryServiceHelper.query("srm_questioncomp", "id,supplier.name",
                new QFilter[]{qFilter});// 当前供应商答卷
        return questioncomp;
    }

    /**
     * 根据页签Id获取表头分录Id
     * @param tabId
     * @return
     */
    private String getHeadeEntryIdByTabId(String tabId){
        // Splitting srm_abc on srm_ gives an empty first part and abc, so the grid key is abc. A
        // key without srm_, or with it twice as in srm_a_srm_b, gives null.
        String[] split = tabId.split(HEADER_SRM);
        if(split.length==2){
            return split[1];
        }
        return null;
    }

    /**
     * 列表转换为数据库查询字段字符串
     * @param headerFields
     * @return
     */
    private String listToSelectString(ArrayList<String> headerFields){
        // List.toString gives [a, b], so dropping the brackets yields a, b for the select clause.
        String s = headerFields.toString();
        return s.replace("[", "").replace("]", "");
    }

    /**
     * 获取表头字段
     * @param key
     * @return
     */
    private ArrayList<String> getHeaderFields(String key){
        Object customParms = getCustomParmsByKey(key);
        ArrayList<String> headfields = new ArrayList<>(12);
        // Only a JSONArray value is read; a missing key or any other value gives an empty list,
        // and the caller then hides the page.
        if(Objects.nonNull(customParms) && customParms instanceof JSONArray){
            JSONArray numbers = (JSONArray) customParms;
            for (Object number : numbers) {
                String s = number.toString();
                // Names without a dot are header fields, while dotted names belong to entries and
                // are collected by getEntryFields.
                if(!s.contains(".")){
                    headfields.add(s);
                }
            }
        }
        return headfields;
    }

    /**
     * 获取分录下字段
     * @param tabKey 页签key（不含_entry后缀）
     * @return
     */
    private HashMap<String, List<String>> getEntryFields(String tabKey){
        HashMap<String,List<String>> entryFields = new HashMap<>(12);

        Object customParms = getCustomParmsByKey(tabKey);
        if(Objects.nonNull(customParms) && customParms instanceof JSONArray){
            JSONArray customArrays = (JSONArray) customParms;
            for (Object custom : customArrays) {
                String s = custom.toString();
                // Only pairs with exactly one dot are kept, so entry1.q1 adds q1 under entry1;
                // plain names and deeper paths such as a.b.c are skipped.
                if(s.contains(".")){
                    String[] split = s.split("\\.");
                    if(split.length==2){
                        String entryName = split[0];  // 分录名
                        String entryFieldName = split[1]; // 分录下字段名
                        if(!entryFields.containsKey(entryName)){
                            // 如无此分录名，初始化
                            List<String> entryField = new ArrayList<>(12);
                            entryField.add(entryFieldName);
                            entryFields.put(entryName,entryField);
                        }else{
                            // 包含此分录，直接追加字段
                            entryFields.get(entryName).add(entryFieldName);
                        }
                    }
                }
            }
        }

        return entryFields;
    }

    /**
     * 获取父页面传递参数
     * @param key
     * @return
     */
    private Object getCustomParmsByKey(String key){
        // Returns null when the form was opened without custom parameters or when the key is
        // absent.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if(Objects.isNull(customParams)){
            return null;
        }
        return customParams.get(key);
    }


}
