/*
 * Keeps the platform supplier master data (bd_supplier) in step with supplier records
 * (srm_supplier) as the control point plugin is called. After permission changes it moves
 * management rights, and on assign, unassign and control strategy change it repeats the same
 * action on the matching master data. Matching master data rows are found through getQueryFilter,
 * which ORs one condition per supplier record on number and creating organization, and on control
 * strategy when asked. The assign and unassign checks catch and log any failure and return empty
 * results in every case.
 */
package kd.scm.srm.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.AssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.util.JSONUtils;

/**
 * description: 供应商主数据管控点插件
 */
public class SrmSupplierAssignPlugin implements IBaseDataCtrlPlugin {



    private static Log logger = LogFactory.getLog(SrmSupplierAssignPlugin.class);

    /**
     * 获得供应商期望控制范围的自定义过滤条件。
     * @return
     */
    public QFilter getExtendOrgQFilter() {
        return null;
    }

    /**
     * 判断被分配到的基准组织的某个单据是否已经存在。
     * @param entityId   基准实体标识
     * @param currentOrg 将被分配到的基准组织
     * @param dataIds    某些可能会被分配到基准组织中去的数据
     * @return 始终返回null
     */
    public Boolean chectDuplicate(String entityId, Long currentOrg, List<Long> dataIds) {
        return null;
    }

    /**
     * 权限分配变更后
     *
     * @param dataIds
     * @return
     */
    @Override
    public Map<Long, String> afterPermChangeCheck(List<Long> dataIds) {
        // An empty id list skips the master data update and goes straight to the interface's
        // default result.
        if (!dataIds.isEmpty()) {
            DynamicObjectCollection srm_suppliers = QueryServiceHelper.query("srm_supplier", "createorg,supplier,supplier.createorg",
                    new QFilter[]{new QFilter("id", "in", dataIds)});
            if (null != srm_suppliers && !srm_suppliers.isEmpty()) {
                //目标创建组织
                long org = 0L;
                // 原主数据创建组织id->组织下的主数据id
                Map<Long, Set<Long>> bdSupplierMap = new HashMap<>(16);
                for (DynamicObject srm_supplier : srm_suppliers) {
                    long supplier = srm_supplier.getLong("supplier");
                    // Records with no linked master data (a zero id) are skipped.
                    if (supplier == 0) {
                        continue;
                    }
                    long createorg = srm_supplier.getLong("createorg");
                    long supplierCreateorg = srm_supplier.getLong("supplier.createorg");
                    Set<Long> bdSupplierSet = bdSupplierMap.get(supplierCreateorg);
                    if (null == bdSupplierSet) {
                        bdSupplierSet = new HashSet<>(16);
                    }
                    bdSupplierSet.add(supplier);
                    bdSupplierMap.put(supplierCreateorg, bdSupplierSet);
                    // org ends as the creating organization of the last record that has a nonzero
                    // one, and that single value is the target for every group.
                    if (createorg != 0) {
                        org = createorg;
                    }
                }
                // 更新主数据管理权限
                for (Map.Entry<Long, Set<Long>> entry : bdSupplierMap.entrySet()) {
                    Long key = entry.getKey();
                    Set<Long> value = entry.getValue();
                    BaseDataServiceHelper.changeManageRight("bd_supplier", key, "basedata", value, org);
                }
            }
        }
        return IBaseDataCtrlPlugin.super.afterPermChangeCheck(dataIds);
    }

    /**
     * 取消分配
     *
     * @param unAssignDatas 数据，格式 {{1111, 2222},{2111, 2333}, {3111, 2444}}
     * @return 空列表，不阻止取消分配
     *
     */
    public List<Object[]> unAssignCheckWitchDetail(List<Long[]> unAssignDatas) {
        try{
            HashSet<Long> dataIdSet = new HashSet<>();
            HashSet<Long> orgIdSet = new HashSet<>();
            // Each entry is {data id, org id}. With {{1111, 2222}, {2111, 2333}} the data ids
            // become {1111, 2111} and the org ids {2222, 2333}, and the two sets are passed on
            // separately.
            for (Long[] unAssignData : unAssignDatas) {
                dataIdSet.add(unAssignData[0]);
                orgIdSet.add(unAssignData[1]);
            }

            // Control strategy is part of the match here, so only master data with the same
            // strategy as its supplier record is unassigned.
            Set<Long> bdSupplierIdSet = getBdSupplierId(dataIdSet,true);
            List<CancelAssignResult> res = BaseDataServiceHelper.cancelAssign("bd_supplier", bdSupplierIdSet, orgIdSet);
            logger.info("主数据同步取消分配成功:" + JSONUtils.toString(res));


        }catch (Exception e){
            // Failures are only logged, and the method still returns the empty list.
            logger.error("主数据同步取消分配出现错误："+e.getMessage());
        }
        return new ArrayList<>();


    }

    /**
     * 根据供应商id查询对应的主数据供应商id
     * @param dataIdSet
     * @param needJudgeStrategy
     * @return
     */
    private Set<Long> getBdSupplierId(HashSet<Long> dataIdSet,boolean needJudgeStrategy) {
        // Returns an empty set when no supplier record or no master data matches.
        QFilter idFilter = new QFilter("id", "in", dataIdSet);
        DynamicObjectCollection srm_suppliers = QueryServiceHelper.query("srm_supplier", "id,supplier.number,number,createorg.id,ctrlstrategy",
                idFilter.toArray());
        Set<Long> bdSupIds = new HashSet<>(srm_suppliers.size());
        if(srm_suppliers.size()!=0){
            // getQueryFilter returns null only for an empty collection, which the size check
            // already rules out here.
            QFilter queryFilter = getQueryFilter(srm_suppliers,needJudgeStrategy);
            if(queryFilter != null){
                DynamicObjectCollection bd_suppliers = QueryServiceHelper.query("bd_supplier", "id",
                        queryFilter.toArray());
                for (DynamicObject bdSupplier : bd_suppliers) {
                    bdSupIds.add(bdSupplier.getLong("id"));
                }
            }
        }
        return bdSupIds;
    }

    /**
     * 分配
     *
     * @param dataIDs 要分配的基准ID, 基准实体的“单据”入口单据ID。
     * @param orgIDs  要分配到的基准组织
     * @return 空映射，不阻止分配
     */
    public Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIDs, List<Long> orgIDs) {
        try{
            QFilter idFilter = new QFilter("id", "in", dataIDs);
            DynamicObjectCollection srm_supplier = QueryServiceHelper.query("srm_supplier", "id,number,supplier.number,createorg.id,ctrlstrategy",
                    idFilter.toArray());
            if(srm_supplier.size()!=0){
                // The granting organization is the creating org of the first supplier record
                // returned, and it is used for all selected records.
                long assignOrgId = srm_supplier.get(0).getLong("createorg.id");
                QFilter queryFilter = getQueryFilter(srm_supplier,true);
                if(queryFilter != null){
                    DynamicObjectCollection bd_suppliers = QueryServiceHelper.query("bd_supplier", "id,createorg.id",
                            queryFilter.toArray());
                    HashSet<Long> bdSupIds=new HashSet<>(bd_suppliers.size());
                    for (DynamicObject bdSupplier : bd_suppliers) {
                        bdSupIds.add(bdSupplier.getLong("id"));
                    }
                    logger.info("同步主数据供应商id为："+JSONUtils.toString(bdSupIds));

                    // The sets drop duplicate ids; every matched master data row is assigned to
                    // every target org in one call.
                    Set<Long> orgIds=new HashSet<>(bdSupIds.size());
                    orgIds.addAll(orgIDs);
                    AssignService service = new AssignService("bd_supplier");
                    // 分配主数据
                    BaseDataResponse response = service.assign(assignOrgId, "srm", bdSupIds, orgIds, true);
                    if (!response.isSuccess()) {
                        logger.info("同步分配主数据供应商失败: " + response.getErrorMsg());
                    } else {
                        logger.info("同步分配主数据供应商成功");
                    }
                }
            }
        }catch (Exception e){
            // Any exception, including one from the queries, is logged, and the empty map is still
            // returned.
            logger.error("主数据同步分配出现错误："+e.getMessage());

        }
        return new HashMap<Long, Map<Long, String>>();
    }

    /**
     * 控制策略变更后
     *
     * @param ctrlStrategy 控制策略
     * @param entityId   基础资料标识
     * @param dataIds 数据id
     */
    public void afterChangeCtrlStrategy(String entityId, List<Long> dataIds, String ctrlStrategy) {
        // 获取主数据id（bd_supplier）
        HashSet<Long> dataIdSet = new HashSet<>(dataIds);
        // Strategy is left out of the match so that master data still under its old strategy is
        // found.
        Set<Long> bdSupplierIdSet = getBdSupplierId(dataIdSet,false);
        //选中供应商注册单的创建组织
        QFilter idFilter = new QFilter("id", "=", dataIds.get(0));
        // dataIds must hold at least one id, because the first record's creating org is read and
        // used as the org for the whole change.
        DynamicObject srmSup=QueryServiceHelper.queryOne("srm_supplier", "createorg",
                idFilter.toArray());
        //获取供应商注册单的创建组织
        long createorg=srmSup.getLong("createorg");
        BaseDataResponse response = BaseDataServiceHelper.changeCtrlStrategy("bd_supplier", bdSupplierIdSet, ctrlStrategy,"srm",createorg);
        logger.info("同步主数据控制策略结果： "+response.isSuccess());
        // A failed change is only logged; nothing is thrown back to the caller.
        if(!response.isSuccess()){
            logger.info("同步主数据控制策略失败："+response.getErrorMsg());
        }
    }


    /**
     * 封装分配和删除时的where条件
     * @param srm_supplier
     * @return
     */
    private QFilter getQueryFilter(DynamicObjectCollection srm_supplier,boolean needJudgeStrategy) {
        // Builds (number = supplier number AND createorg.id = org [AND ctrlstrategy = strategy])
        // for each record and ORs them together; the result stays null for an empty collection.
        QFilter queryFilter = null;
        for (DynamicObject supplier : srm_supplier) {
            String number = supplier.getString("supplier.number");
            Long createorgId = supplier.getLong("createorg.id");
            QFilter ctrlstrategyFilter =null;
            if(needJudgeStrategy){
                String ctrlstrategy = supplier.getString("ctrlstrategy");
                 // The strategy condition is made only when needJudgeStrategy is true; otherwise
                 // ctrlstrategyFilter stays null when it is passed to and.
                 ctrlstrategyFilter = new QFilter("ctrlstrategy", "=", ctrlstrategy);
            }
            QFilter numberFilter = new QFilter("number", "=", number);
            QFilter orgFilter = new QFilter("createorg.id", "=", createorgId);

            QFilter filter = numberFilter.and(orgFilter).and(ctrlstrategyFilter);

            if (queryFilter == null) {
                queryFilter = filter;
            } else {
                queryFilter = queryFilter.or(filter);
            }
        }
        return queryFilter;
    }


}
