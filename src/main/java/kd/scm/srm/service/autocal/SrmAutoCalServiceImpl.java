/*
 * Calculates index scores by their auto-calculation formulas (srm_calformula) from the bills in
 * the store, and keeps each value in srm_cal_result. While it runs it holds the plan's lock
 * "srmautocalservice_<plan id>"; another run of the same plan meanwhile is refused.
 *  - Formula: each row ("result1", ...) reads the rows of its bill (metadata) that belong to the
 *    item: supplier field = the supplier, org field = the group org, material / category field
 *    when the item has one, period field within the request's dates. It keeps those that pass
 *    the pre-filter, groups them by the group-by fields (numbers summed), keeps the groups that
 *    pass the filter and computes its child formula over them; without data it gives its default
 *    result. The main formula computes the value from the rows' results.
 *  - Condition: the supplier's latest bill (by the order-by field) gives the value of the
 *    condition field; the score of that value in the condition rows is the value.
 *  - Plugin: the class named, by its method calculate(SrmAutoFormulaReq, SrmAutoFormulaData).
 * An item without a value keeps its score entered by hand.
 */
package kd.scm.srm.service.autocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.enums.SrmCalMethodEnum;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmAutoFormulaReq.SrmAutoFormulaData;
import kd.scm.srm.common.formula.SrmAutoFormulaResp;
import kd.scm.srm.common.formula.SrmAutoFormulaResp.SrmAutoFormulaResult;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.FormulaExpr;

public class SrmAutoCalServiceImpl {
    public SrmAutoFormulaResp doAutoCal(SrmAutoFormulaReq req) {
        SrmAutoFormulaResp resp = new SrmAutoFormulaResp();
        DLock lock = DLock.create("srmautocalservice_" + req.getEvaplanId());
        if (!lock.tryLock()) {
            resp.setSuccess(false);
            resp.setMessage(ResManager.loadKDString("该评估计划正在自动计算，请稍后再试。", "SrmAutoCalServiceImpl_0", "scm-srm-service"));
            return resp;
        }
        try {
            for (SrmAutoFormulaData item : req.getData()) {
                SrmAutoFormulaResult result = new SrmAutoFormulaResult();
                result.setScoreTaskId(item.getScoreTaskId());
                result.setIndexScoreDetailId(item.getIndexScoreDetailId());
                result.setSupplierId(item.getSupplierId());
                result.setIndexId(item.getIndexId());
                try {
                    DynamicObject formula = BusinessDataServiceHelper.loadSingle(item.getFormulaId(), "srm_calformula");
                    if (formula == null) {
                        throw new KDBizException(ResManager.loadKDString("计算公式不存在。", "SrmAutoCalServiceImpl_1", "scm-srm-service"));
                    }
                    result.setValue(calculate(formula, req, item));
                    if (result.getValue() == null) {
                        result.setMessage(ResManager.loadKDString("没有可计算的数据，保留手工评分。", "SrmAutoCalServiceImpl_2", "scm-srm-service"));
                    }
                } catch (RuntimeException e) {
                    result.setMessage(e.getMessage());
                }
                resp.getData().add(result);
                saveResult(req, item, result);
            }
        } finally {
            lock.unlock();
        }
        return resp;
    }

    private BigDecimal calculate(DynamicObject formula, SrmAutoFormulaReq req, SrmAutoFormulaData item) {
        String method = formula.getString("calmethod");
        if (SrmCalMethodEnum.Condition.getVal().equals(method)) {
            return conditionScore(formula, item);
        }
        if (SrmCalMethodEnum.Plugin.getVal().equals(method)) {
            try {
                Class<?> plugin = Class.forName(formula.getString("pluginname"));
                return (BigDecimal) plugin.getMethod("calculate", SrmAutoFormulaReq.class, SrmAutoFormulaData.class)
                        .invoke(plugin.getDeclaredConstructor().newInstance(), req, item);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(ResManager.loadKDString("计算插件{0}无法执行。", "SrmAutoCalServiceImpl_3", "scm-srm-service",
                        formula.getString("pluginname")));
            }
        }
        Map<String, Object> results = new HashMap<>();
        for (DynamicObject row : formula.getDynamicObjectCollection("entryentity")) {
            BigDecimal value = rowResult(row, req, item);
            if (value == null) {
                return null;
            }
            results.put(row.getString("entitycode"), value);
        }
        Object value = parse(formula.getString("formula")).eval(Collections.emptyList(), results);
        return value == null ? null : FormulaExpr.number(value);
    }

    private static FormulaExpr parse(String expression) {
        try {
            return FormulaExpr.parse(expression == null ? "" : expression);
        } catch (IllegalArgumentException e) {
            throw new KDBizException(ResManager.loadKDString("公式“{0}”有误：{1}", "SrmAutoCalServiceImpl_4", "scm-srm-service",
                    expression, e.getMessage()));
        }
    }

    /** The value of a formula row over its bill's data, or its default result when there is none. */
    private BigDecimal rowResult(DynamicObject row, SrmAutoFormulaReq req, SrmAutoFormulaData item) {
        DynamicObject metadata = row.getDynamicObject("metadata");
        if (metadata == null) {
            throw new KDBizException(ResManager.loadKDString("请配置元数据。", "SrmAutoCalServiceImpl_5", "scm-srm-service"));
        }
        FormulaExpr child = parse(row.getString("childformula"));
        FormulaExpr before = StringUtils.isBlank(row.getString("beforefilter")) ? null : parse(row.getString("beforefilter"));
        FormulaExpr after = StringUtils.isBlank(row.getString("filter")) ? null : parse(row.getString("filter"));
        List<String> groupBy = StringUtils.isBlank(row.getString("groupby")) ? new ArrayList<>()
                : Arrays.asList(row.getString("groupby").split(","));
        Set<String> fields = new LinkedHashSet<>(groupBy);
        for (FormulaExpr e : new FormulaExpr[]{child, before, after}) {
            for (Object[] name : e == null ? new ArrayList<Object[]>() : e.names()) {
                fields.add((String) name[0]);
            }
        }
        fields.add("id");
        DynamicObjectCollection rows = QueryServiceHelper.query(metadata.getString("id"), String.join(",", fields),
                keyFilters(row, req, item).toArray(new QFilter[0]));
        List<Map<String, Object>> records = new ArrayList<>();
        for (DynamicObject r : rows) {
            Map<String, Object> record = new LinkedHashMap<>();
            for (String f : fields) {
                record.put(f, r.get(f));
            }
            if (before == null || FormulaExpr.truth(before.eval(Collections.emptyList(), record))) {
                records.add(record);
            }
        }
        records = group(records, groupBy);
        if (after != null) {
            records.removeIf(record -> !FormulaExpr.truth(after.eval(Collections.emptyList(), record)));
        }
        Object value = records.isEmpty() ? null : child.eval(records, null);
        Object defaultresult = row.get("defaultresult");
        return value != null ? FormulaExpr.number(value)
                : defaultresult == null ? null : AutoFormulaUtils.getDefaultResult(FormulaExpr.number(defaultresult));
    }

    /** The bill rows of the item: of its supplier, group org, material, category, and within the period. */
    private static List<QFilter> keyFilters(DynamicObject row, SrmAutoFormulaReq req, SrmAutoFormulaData item) {
        List<QFilter> filters = new ArrayList<>();
        addKey(filters, row.getString("supplierfield"), item.getSupplierId());
        addKey(filters, row.getString("orgfield"), item.getGroupOrgId() != null ? item.getGroupOrgId() : req.getOrgId());
        addKey(filters, row.getString("materialfield"), item.getMaterialId());
        addKey(filters, row.getString("categoryfield"), item.getCategoryId());
        String period = row.getString("evalperiodfield");
        if (StringUtils.isNotBlank(period) && req.getStartDate() != null) {
            filters.add(new QFilter(period, ">=", req.getStartDate()));
        }
        if (StringUtils.isNotBlank(period) && req.getEndDate() != null) {
            filters.add(new QFilter(period, "<=", req.getEndDate()));
        }
        return filters;
    }

    private static void addKey(List<QFilter> filters, String field, Long id) {
        if (StringUtils.isNotBlank(field) && id != null && id != 0L) {
            filters.add(new QFilter(field + ".id", "=", id));
        }
    }

    /** One record per value of the group-by fields, its numbers summed; the records as they are without such fields. */
    private static List<Map<String, Object>> group(List<Map<String, Object>> records, List<String> groupBy) {
        if (groupBy.isEmpty()) {
            return records;
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> record : records) {
            List<Object> key = new ArrayList<>();
            for (String f : groupBy) {
                key.add(record.get(f));
            }
            Map<String, Object> merged = groups.get(key);
            if (merged == null) {
                groups.put(key, new LinkedHashMap<>(record));
                continue;
            }
            for (Map.Entry<String, Object> v : record.entrySet()) {
                if (!groupBy.contains(v.getKey()) && v.getValue() instanceof Number) {
                    merged.put(v.getKey(), FormulaExpr.number(merged.get(v.getKey())).add(FormulaExpr.number(v.getValue())));
                }
            }
        }
        return new ArrayList<>(groups.values());
    }

    /** The score of the value that the condition field holds on the supplier's latest bill; null when none matches. */
    private static BigDecimal conditionScore(DynamicObject formula, SrmAutoFormulaData item) {
        String entity = formula.getDynamicObject("conditionbillid").getString("number");
        String field = formula.getString("conditionfield");
        String supplierField = "bd_supplier".equals(entity) ? "id" : formula.getString("conditionsupplierfield") + ".id";
        String orderBy = formula.getString("conditionorderbyfield");
        boolean ordered = StringUtils.isNotBlank(orderBy);
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, field + (ordered ? "," + orderBy : ""),
                new QFilter[]{new QFilter(supplierField, "=", item.getSupplierId())}, ordered ? orderBy + " desc" : null);
        if (bills.isEmpty() || bills.get(0).get(field) == null) {
            return null;
        }
        String value = String.valueOf(bills.get(0).get(field));
        for (DynamicObject condition : formula.getDynamicObjectCollection("conditionentity")) {
            if (value.equals(condition.getString("conditionid"))) {
                return condition.getBigDecimal("conditionscore");
            }
        }
        return null;
    }

    private static void saveResult(SrmAutoFormulaReq req, SrmAutoFormulaData item, SrmAutoFormulaResult result) {
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("srm_cal_result");
        saved.set("evaplanid", req.getEvaplanId());
        saved.set("scoretaskid", item.getScoreTaskId());
        saved.set("indexscoredetailid", item.getIndexScoreDetailId());
        saved.set("supplier", item.getSupplierId());
        saved.set("index", item.getIndexId());
        saved.set("material", item.getMaterialId());
        saved.set("category", item.getCategoryId());
        saved.set("formula", item.getFormulaId());
        saved.set("result", result.getValue());
        saved.set("message", result.getMessage());
        SaveServiceHelper.save(new DynamicObject[]{saved});
    }
}
