/*
 * Scoring rules of the score helper. A score task (srm_score) holds an "entry" row per index and,
 * under it, a "subentry" row per scorer (the score detail): the value or matching option entered,
 * the score it earns by the index's rules, the veto it carries, the scorer's weight and weighted
 * score, and whether the scorer saved, submitted ("scorerscored") or abstained. The helper shows
 * the details of the current user as rows of its grid (fields named as the query's aliases plus
 * "_a"); these methods find those rows, score a value, and write drafts and submissions back,
 * with the index totals, the task's status and its plan's status that follow from them.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.enums.SrmScoreStatusEnum;

public class SrmScoreUtil {
    /** The veto code of a score that vetoes nothing. */
    private static final String NO_VETO = "9";
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Filters of srm_score for the details the current user has to score: audited tasks to score
     * or part scored, manually scored indexes, and the cached query conditions: task ids
     * ("taskbillnos", comma-separated), evaluation name ("name"), task date range ("datefrom",
     * "dateto") and score status ("scorestatus": "1" scored by me, "0" not yet); then the supplier.
     */
    public static QFilter[] assembleQueryFilter(String supplier, IPageCache cache) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        filter.and("bizstatus", "in", Arrays.asList(SrmScoreStatusEnum.TOBESCORE.getValue(), SrmScoreStatusEnum.PARTSCORED.getValue()));
        filter.and("entry.index.scoretype", "=", "1");
        filter.and("entry.subentry.scorer", "=", RequestContext.get().getCurrUserId());
        String taskbillnos = cache.get("taskbillnos");
        if (StringUtils.isNotBlank(taskbillnos)) {
            List<Long> ids = new ArrayList<>();
            for (String id : taskbillnos.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            filter.and("id", "in", ids);
        }
        if (StringUtils.isNotBlank(cache.get("name"))) {
            filter.and("name", "=", cache.get("name"));
        }
        Date from = toDate(cache.get("datefrom"));
        if (from != null) {
            filter.and("billdate", ">=", from);
        }
        Date to = toDate(cache.get("dateto"));
        if (to != null) {
            filter.and("billdate", "<", new Date(to.getTime() + 24L * 3600 * 1000));
        }
        String scorestatus = cache.get("scorestatus");
        if ("0".equals(scorestatus) || "1".equals(scorestatus)) {
            filter.and("entry.subentry.scorerscored", "=", "1".equals(scorestatus));
        }
        if (StringUtils.isNotBlank(supplier) && !"0".equals(supplier)) {
            filter.and("supplier", "=", Long.valueOf(supplier));
        }
        return new QFilter[]{filter};
    }

    /** A cached date: "yyyy-MM-dd..." or a date's own text; null when there is none. */
    private static Date toDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            return text.matches("\\d{4}-\\d{2}-\\d{2}.*") ? new SimpleDateFormat("yyyy-MM-dd").parse(text)
                    : new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The fields of a score detail row, each named as the helper's grid field less its suffix. */
    public static StringBuilder assembleScoreSelectFields() {
        return new StringBuilder("id billid,billno,billdate,name,taskbillid,taskbillno,supplier,supplier.name suppliername,")
                .append("category,material,entry.index index,entry.indexweight indexweight,entry.subentry.id detailid,")
                .append("entry.subentry.scorer scorer,entry.subentry.scorerweight scorerweight,entry.subentry.value value,")
                .append("entry.subentry.accordance accordance,entry.subentry.score score,entry.subentry.scorerveto scorerveto,")
                .append("entry.subentry.scorerscore scorerscore,entry.subentry.scorerscored scorerscored,")
                .append("entry.subentry.scorersave scorersave,entry.subentry.abstain abstain,entry.subentry.note note,")
                .append("entry.subentry.scoreattachment");
    }

    /**
     * Checks the grid's rows and gathers the ones to write: "save" takes each row with a valid
     * value not yet submitted; "submit" takes every row not abstained and needs each to hold a
     * valid value. The rows go into scoreMap by detail id, their tasks' plans into taskIds and
     * their tasks into scoreIds. Gives "succed" and "message": the faults found, or for a
     * submission the count of rows submitted.
     */
    public static Map<String, Object> verifyData(DynamicObjectCollection rows, Set<Long> taskIds, Set<Long> scoreIds,
            Map<String, Object> scoreMap, String verifyType) {
        boolean submit = "submit".equals(verifyType);
        StringBuilder faults = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getBoolean("abstain_a")) {
                continue;
            }
            boolean entered = StringUtils.isNotBlank(row.getString("valuetext_a")) || StringUtils.isNotBlank(row.getString("accordance"));
            boolean valid = "3".equals(row.getString("index_a.property"))
                    ? StringUtils.isNotBlank(row.getString("accordance")) && row.get("score_a") != null
                    : row.get("value_a") != null;
            if (submit && (!entered || !valid)) {
                faults.append(ResManager.loadResFormat(entered ? "第%1行：评估值无效，请重新输入。" : "第%1行：请录入评估值。",
                        "SrmScoreUtil_0", "scm-srm-common", i + 1));
            }
            if (!entered || !valid || !submit && row.getBoolean("scorerscored_a")) {
                continue;
            }
            scoreMap.put(row.getString("detailid_a"), row);
            taskIds.add(row.getLong("taskbillid_a"));
            scoreIds.add(row.getLong("billid_a"));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("succed", faults.length() == 0);
        result.put("message", faults.length() > 0 ? faults.toString() : submit && !scoreMap.isEmpty()
                ? ResManager.loadResFormat("共提交%1条评分记录。", "SrmScoreUtil_1", "scm-srm-common", scoreMap.size()) : null);
        return result;
    }

    /** Saves the rows' values to their score details as drafts ("scorersave"). */
    public static void saveScoreDetail(Map<String, Object> scoreMap, String verifyType) {
        SaveServiceHelper.save(writeDetails(scoreMap, false));
    }

    /**
     * Submits the rows: their details are saved and marked scored; each index whose scorers have
     * all scored is marked scored, with its score (the sum of the weighted scores of the scorers
     * who did not abstain), its final score (that sum times the index weight / 100) and the first
     * veto given. A task whose details are all scored is scored, else part scored; a plan whose
     * tasks are all scored or beyond is scored, else still scoring.
     */
    public static void writeToScore(Set<Long> taskIds, Set<Long> scoreIds, Map<String, Object> scoreMap) {
        DynamicObject[] bills = writeDetails(scoreMap, true);
        Date now = TimeServiceHelper.now();
        for (DynamicObject bill : bills) {
            boolean allScored = true;
            boolean anyScored = false;
            for (DynamicObject entryRow : bill.getDynamicObjectCollection("entry")) {
                boolean indexScored = true;
                BigDecimal sum = BigDecimal.ZERO;
                String veto = NO_VETO;
                for (DynamicObject detail : entryRow.getDynamicObjectCollection("subentry")) {
                    boolean scored = detail.getBoolean("scorerscored");
                    indexScored &= scored;
                    anyScored |= scored && !detail.getBoolean("abstain");
                    if (scored && !detail.getBoolean("abstain")) {
                        sum = sum.add(detail.getBigDecimal("scorerscore"));
                        String scorerVeto = detail.getString("scorerveto");
                        veto = NO_VETO.equals(veto) && StringUtils.isNotBlank(scorerVeto) ? scorerVeto : veto;
                    }
                }
                allScored &= indexScored;
                entryRow.set("indexscored", indexScored);
                entryRow.set("sysscore", sum);
                entryRow.set("manscore", sum);
                entryRow.set("finalscore", sum.multiply(entryRow.getBigDecimal("indexweight")).divide(HUNDRED, 2, RoundingMode.HALF_UP));
                entryRow.set("veto", veto);
            }
            if (allScored) {
                bill.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
                bill.set("finishdate", now);
            } else if (anyScored) {
                bill.set("bizstatus", SrmScoreStatusEnum.PARTSCORED.getValue());
            }
        }
        SaveServiceHelper.save(bills);
        for (Long planId : taskIds) {
            boolean done = true;
            for (DynamicObject task : QueryServiceHelper.query("srm_score", "bizstatus", new QFilter[]{new QFilter("taskbillid", "=", planId)})) {
                done &= task.getString("bizstatus").compareTo(SrmScoreStatusEnum.SCORED.getValue()) >= 0;
            }
            setPlanStatus(planId, done ? SrmEvaPlanStatusEnum.SCORED : SrmEvaPlanStatusEnum.SCORING);
        }
    }

    /** Sets the status of the evaluation plan of that id (srm_evaplan, else srm_evaplan_batch), where there is one. */
    public static void setPlanStatus(Long planId, SrmEvaPlanStatusEnum status) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "srm_evaplan");
        plan = plan != null ? plan : BusinessDataServiceHelper.loadSingle(planId, "srm_evaplan_batch");
        if (plan != null) {
            plan.set("bizstatus", status.getValue());
            SaveServiceHelper.save(new DynamicObject[]{plan});
        }
    }

    /** Copies the rows' values into their tasks' details (not into details abstained from); gives the tasks. */
    private static DynamicObject[] writeDetails(Map<String, Object> scoreMap, boolean submit) {
        Set<Long> billIds = new HashSet<>();
        for (Object row : scoreMap.values()) {
            billIds.add(((DynamicObject) row).getLong("billid_a"));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("srm_score", "id,entry,entry.subentry",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject entryRow : bill.getDynamicObjectCollection("entry")) {
                for (DynamicObject detail : entryRow.getDynamicObjectCollection("subentry")) {
                    DynamicObject row = (DynamicObject) scoreMap.get(String.valueOf(detail.getPkValue()));
                    if (row == null || detail.getBoolean("abstain")) {
                        detail.set("scorerscored", detail.getBoolean("scorerscored") || row != null && submit);
                        continue;
                    }
                    detail.set("value", row.getBigDecimal("value_a"));
                    detail.set("accordance", row.getString("accordance"));
                    detail.set("score", row.getBigDecimal("score_a"));
                    detail.set("scorerveto", row.getString("scorerveto_a"));
                    detail.set("scorerscore", row.getBigDecimal("scorerscore_a"));
                    detail.set("scorersave", true);
                    detail.set("scorerscored", submit || detail.getBoolean("scorerscored"));
                }
            }
        }
        return bills;
    }

    /**
     * Scores a grid row against its index's rules (rows of the rule grid, fields named as the
     * index's rule fields plus "_b"). By the index's property: "1" (quantitative) takes the rule
     * whose range [valuefrom, valueto) holds the value; "2" (qualitative) takes the value itself,
     * up to the highest item score; "3" (compliance item) takes the rule of the option chosen.
     * Gives "succed" (false when no rule fits), "score", "scorerveto" (the rule's veto, "9" for
     * none) and "scorerscore" (score times the scorer's weight / 100). A row with nothing entered
     * scores 0 with no veto.
     */
    public static Map<String, Object> calculateScore(DynamicObject scoreRow, DynamicObjectCollection ruleRows) {
        Map<String, Object> result = new HashMap<>(4);
        String property = scoreRow.getString("index_a.property");
        String accordance = scoreRow.getString("accordance");
        boolean empty = "3".equals(property) ? StringUtils.isBlank(accordance) : scoreRow.get("value_a") == null;
        BigDecimal value = empty || "3".equals(property) ? null : scoreRow.getBigDecimal("value_a");
        BigDecimal score = empty ? BigDecimal.ZERO : null;
        String veto = empty ? null : NO_VETO;
        BigDecimal highest = null;
        for (DynamicObject rule : empty ? new DynamicObjectCollection() : ruleRows) {
            BigDecimal itemscore = rule.getBigDecimal("itemscore_b");
            highest = highest == null || itemscore.compareTo(highest) > 0 ? itemscore : highest;
            boolean fits = "1".equals(property) ? value.compareTo(rule.getBigDecimal("valuefrom_b")) >= 0
                    && value.compareTo(rule.getBigDecimal("valueto_b")) < 0
                    : "3".equals(property) && accordance.equals(rule.getString("accordance_b"));
            if (fits && score == null) {
                score = itemscore;
                veto = StringUtils.isBlank(rule.getString("veto_b")) ? NO_VETO : rule.getString("veto_b");
            }
        }
        if ("2".equals(property) && value != null && value.signum() >= 0 && (highest == null || value.compareTo(highest) <= 0)) {
            score = value;
        }
        result.put("succed", score != null);
        result.put("score", score);
        result.put("scorerveto", veto);
        result.put("scorerscore", score == null ? null
                : score.multiply(scoreRow.getBigDecimal("scorerweight_a")).divide(HUNDRED, 2, RoundingMode.HALF_UP));
        return result;
    }
}
