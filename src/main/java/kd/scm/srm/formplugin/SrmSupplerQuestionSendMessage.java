/*
 * Event service plugin that chooses who receives a message for a business event. For each bill id
 * in the event it finds the business partners behind the suppliers on the bill's entry rows and
 * collects the admin users of those partners. The result maps each bill id, as a string, to its
 * own user id list, so one event covering several bills notifies different administrators for each
 * bill.
 */
package kd.scm.srm.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 事件订阅服务：按单据找出分录供应商的管理员用户作为消息接收人
 */
public class SrmSupplerQuestionSendMessage implements IEventServicePlugin {

    private static final Log log = LogFactory.getLog(SrmSupplerQuestionSendMessage.class);

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        Map<String, List<Long>> map = new HashMap<>(12);
        //1.承接eventWatcher的参数
        EntityEvent entityEvent = (EntityEvent) evt;
        List<String> businesskeys = entityEvent.getBusinesskeys();
        //2.将数据的pk提取出来
        Set<Long> longIds = businesskeys.stream().map(x -> Long.parseLong(x)).collect(Collectors.toSet());
        //3.查询单据分录中供应商对应的商务伙伴
        DynamicObjectCollection bdsuppliers = QueryServiceHelper.query(entityEvent.getEntityNumber(),
                "id,entryentity.supplier.supplier.bizpartner",
                new QFilter[]{new QFilter("id", "in", longIds)});
        // No matching rows means no recipients, and the empty map is returned.
        if (CollectionUtils.isEmpty(bdsuppliers)) {
            log.info("bdsuppliers is null");
            return map;
        }
        //4.按单据id分组
        Map<Long, List<DynamicObject>> idMap = bdsuppliers.stream().collect(Collectors.groupingBy(x -> x.getLong("id")));
        //5.因为数据一个工作流可能处理多张单，推送不同的单据对应推送不同的管理员
        Set<Map.Entry<Long, List<DynamicObject>>> entries = idMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            List<DynamicObject> dynamicObjects = entry.getValue();
            List<Long> bizpartners = dynamicObjects.stream().
                    map(x -> x.getLong("entryentity.supplier.supplier.bizpartner")).collect(Collectors.toList());
            // Only pur_supuser rows flagged isadmin = "1" whose bizpartner is among this bill's
            // partners supply user ids.
            QFilter[] qFilters = {new QFilter("isadmin", "=", "1").and(new QFilter("bizpartner", "in",
                    bizpartners))};
            List<Long> userPks = new ArrayList<>();
            // The DataSet is closed by try-with-resources after it is read; a bill whose partners
            // have no admin users still gets an entry, with an empty list.
            try(DataSet dataSet=QueryServiceHelper.queryDataSet("BizPartnerUtil", "pur_supuser", "user", qFilters, "user");){
                dataSet.forEach(row->userPks.add(row.getLong("user")));
            }
            map.put(entry.getKey().toString(),userPks);
        }
        return map;
    }
}
