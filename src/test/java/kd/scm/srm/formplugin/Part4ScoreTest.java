package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Tab;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.srm.formplugin.edit.SrmChangeScorerPlugin;
import kd.scm.srm.formplugin.edit.SrmScoreEdit;
import kd.scm.srm.formplugin.list.SrmScoreList;
import kd.scm.srm.formplugin.list.SrmScorerWorkBenchList;

class Part4ScoreTest extends Fixture {
    static final String TERMINATE_TIP = "已核准或已终止的评估任务不允许终止。";

    /** Entry rows, each given by its name/value pairs. */
    static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (Object[] pairs : rows) {
            DynamicObject row = c.addNew();
            for (int i = 0; i < pairs.length; i += 2) {
                row.set((String) pairs[i], pairs[i + 1]);
            }
        }
        return c;
    }

    static {
        // the metadata of a score task: a detail entry under each index row
        new DynamicObject(MemoryStore.type("srm_score")).getDynamicObjectCollection("entry").getDynamicObjectType()
                .addProperty("subentry", new DynamicObjectCollection());
    }

    static Object[] o(Object... pairs) {
        return pairs;
    }

    static DynamicObject me() {
        return save("bos_user", "id", 1L, "name", "me");
    }

    static String stored(DynamicObject obj, String field) {
        return MemoryStore.get(obj.getDataEntityType().getName(), obj.getPkValue()).getString(field);
    }

    @Test
    void editTerminatesOnlyOpenTasksWithALockReleasedWhenTheEndFormCloses() {
        FormView done = open("srm_score", save("srm_score", "bizstatus", "G").getPkValue(), new SrmScoreEdit(), "entry", EntryGrid.class, "status_tabap", Tab.class);
        assertFalse(done.clickItem("bar_terminate", "terminate"));
        assertEquals(Arrays.asList(TERMINATE_TIP), done.notifications);
        FormView unsaved = open("srm_score", null, new SrmScoreEdit(), "entry", EntryGrid.class, "status_tabap", Tab.class);
        assertFalse(unsaved.clickItem("bar_terminate", "terminate"));
        assertTrue(unsaved.notifications.isEmpty());

        Object id = save("srm_score", "bizstatus", "C").getPkValue();
        FormView v = open("srm_score", id, new SrmScoreEdit(), "entry", EntryGrid.class, "status_tabap", Tab.class);
        assertTrue(v.clickItem("bar_terminate", "terminate"));
        v.invokeOperation("terminate");
        assertTrue(MutexHelper.LOCKS.contains("srm_score/" + id + "/terminate"));
        BillShowParameter end = (BillShowParameter) v.shownForms.get(0);
        assertEquals(Arrays.asList("srm_scoreend", id, BillOperationStatus.EDIT, ShowType.Modal),
                Arrays.asList(end.getFormId(), end.getPkId(), end.getBillStatus(), end.getOpenStyle().getShowType()));
        v.closeChild(end, null);
        assertFalse(MutexHelper.LOCKS.contains("srm_score/" + id + "/terminate"));
        assertEquals("ctab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
    }

    /** A task whose first index is auto-scored text-type with a placeholder -1 value, the second quantitative. */
    private Object taskWithIndexes(String bizstatus) {
        DynamicObject auto = save("srm_index", "scoretype", "9", "property", "3");
        DynamicObject quant = save("srm_index", "scoretype", "1", "property", "2");
        return save("srm_score", "bizstatus", bizstatus, "entry", rows(
                o("index", auto, "subentry", rows(o("value", -1, "scorerscored", true), o("value", 5, "scorerscored", true))),
                o("index", quant, "subentry", rows(o("value", 2, "scorerscored", true), o("scorerscored", false))))).getPkValue();
    }

    @Test
    void editShowsTheStatusViewAndTheDetailColumnsThatFitTheIndex() {
        FormView v = open("srm_score", taskWithIndexes("B"), new SrmScoreEdit(), "entry", EntryGrid.class, "status_tabap", Tab.class);
        DynamicObjectCollection details = v.getModel().getEntryEntity("entry").get(0).getDynamicObjectCollection("subentry");
        assertNull(details.get(0).get("value"));
        assertEquals(5, details.get(1).getInt("value"));
        assertTrue(v.visible.get("reautoscore"));
        assertEquals("btab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(v.visible.get("value"), v.visible.get("accordance"), v.visible.get("score")));
        v.clickRow("entry", 1, null);
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(v.visible.get("value"), v.visible.get("accordance"), v.visible.get("score")));
        BeforeClosedEvent closing = new BeforeClosedEvent(v);
        v.fire(p -> p.beforeClosed(closing));
        assertFalse(closing.isCheckDataChange());
        assertFalse(open("srm_score", taskWithIndexes("D"), new SrmScoreEdit(), "entry", EntryGrid.class, "status_tabap", Tab.class).visible.get("reautoscore"));
    }

    private FormView list(String entity, kd.bos.form.plugin.AbstractFormPlugin plugin, Object... pks) {
        FormView v = view(entity, plugin, "billlistap", BillList.class);
        v.openList();
        return v.select(pks);
    }

    @Test
    void listTerminatesOneOpenTaskAndReleasesTheLockOfTheSelectedTask() {
        assertFalse(list("srm_score", new SrmScoreList()).clickItem("tblterminate", "terminate"));
        FormView done = list("srm_score", new SrmScoreList(), save("srm_score", "bizstatus", "H").getPkValue());
        assertFalse(done.clickItem("tblterminate", "terminate"));
        assertEquals(Arrays.asList(TERMINATE_TIP), done.notifications);
        Object id = save("srm_score", "bizstatus", "F").getPkValue();
        FormView v = list("srm_score", new SrmScoreList(), id);
        assertTrue(v.clickItem("tblterminate", "terminate"));
        v.invokeOperation("terminate");
        assertTrue(MutexHelper.LOCKS.contains("srm_score/" + id + "/terminate"));
        assertEquals(id, ((BillShowParameter) v.shownForms.get(0)).getPkId());
        v.closeChild(v.shownForms.get(0), null);
        assertTrue(MutexHelper.LOCKS.isEmpty());
    }

    @Test
    void listRescoresOnlyTasksOfOnePlanAndHidesTheNewStatusFromTheFilter() {
        Object a = save("srm_score", "taskbillid", 10L).getPkValue(), b = save("srm_score", "taskbillid", 10L).getPkValue();
        Object c = save("srm_score", "taskbillid", 11L).getPkValue();
        assertTrue(list("srm_score", new SrmScoreList(), a, b).clickItem("reautoscore", "reautoscore"));
        FormView mixed = list("srm_score", new SrmScoreList(), a, c);
        assertFalse(mixed.clickItem("reautoscore", "reautoscore"));
        assertEquals(Arrays.asList("只能对来源于同一评估计划的任务重新评分。"), mixed.messages);
        FormView none = list("srm_score", new SrmScoreList());
        assertFalse(none.clickItem("reautoscore", "reautoscore"));
        assertEquals(Arrays.asList("请选择一条需要处理的记录。"), none.notifications);

        List<ValueMapItem> items = new ArrayList<>();
        for (String s : new String[]{"A", "B", "C"}) {
            items.add(new ValueMapItem("", s, new LocaleString(s)));
        }
        List<ValueMapItem> other = new ArrayList<>(items);
        new SrmScoreList().listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(none, "bizstatus", items));
        new SrmScoreList().listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(none, "cfmstatus", other));
        assertEquals("B,C", items.stream().map(ValueMapItem::getValue).collect(Collectors.joining(",")));
        assertEquals(3, other.size());
    }

    @Test
    void confirmingTerminationEndsTheTasksThenThePlanAndEnablesTheGroupSummary() {
        OperationServiceHelper.register("srm_score", "confirm", SrmScoreEndOp::new);
        DynamicObject group = save("srm_groupevaplan", "cansumcalculate", "0");
        DynamicObject plan = save("srm_evaplan", "bizstatus", "C", "groupevaplanno", group.getPkValue());
        DynamicObject other = save("srm_evaplan", "bizstatus", "F", "groupevaplanno", group.getPkValue());
        DynamicObject report = save("srm_scorerpt", "bizstatus", "E", "taskbillid", other.getPkValue());
        save("srm_scorerpt", "bizstatus", "Z", "taskbillid", plan.getPkValue());
        Object t1 = save("srm_score", "taskbillid", plan.getPkValue()).getPkValue();
        Object t2 = save("srm_score", "taskbillid", plan.getPkValue()).getPkValue();
        OperationServiceHelper.executeOperate("confirm", "srm_score", new Object[]{t1}, null);
        assertEquals("Z", MemoryStore.get("srm_score", t1).getString("cfmstatus"));
        assertEquals(Arrays.asList("C", "0"), Arrays.asList(stored(plan, "bizstatus"), stored(group, "cansumcalculate")));
        report.set("bizstatus", "G");
        MemoryStore.save(report);
        OperationServiceHelper.executeOperate("confirm", "srm_score", new Object[]{t2}, null);
        assertEquals(Arrays.asList("Z", "1"), Arrays.asList(stored(plan, "bizstatus"), stored(group, "cansumcalculate")));
    }

    /** A task of the status with one index row per scorer/scored pair given. */
    private Object task(String bizstatus, Object... scorerScored) {
        DynamicObjectCollection details = new DynamicObjectCollection();
        for (int i = 0; i < scorerScored.length; i += 2) {
            details.addNew().set("scorer", scorerScored[i]);
            details.get(i / 2).set("scorerscored", scorerScored[i + 1]);
        }
        return save("srm_score", "billno", "T" + bizstatus, "bizstatus", bizstatus, "entry", rows(o("subentry", details))).getPkValue();
    }

    private List<Object> shown(Object status, Object... expectedPks) {
        FormView v = view("srm_score", new SrmScorerWorkBenchList());
        if (status != null) {
            v.filterPanel.add(new QFilter("mytaskstatus", "in", status));
        }
        v.openList();
        assertEquals(Arrays.asList(expectedPks), v.listRows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return Arrays.asList(v.enabled.get("tbltoscore"), v.enabled.get("tblqueryreport"));
    }

    @Test
    void workbenchShowsMyTasksByMyTaskStatusAndEnablesItsButtons() {
        DynamicObject me = me(), other = save("bos_user", "name", "other");
        Object open = task("C", me, false, other, true), scored = task("C", me, true, other, false);
        Object toScore = task("B", me, false), finished = task("D", me, true);
        task("B", other, false);
        task("A", me, false);
        assertEquals(Arrays.asList(true, true), shown(null, open, scored, toScore, finished));
        assertEquals(Arrays.asList(true, false), shown("C", scored));
        assertEquals(Arrays.asList(true, false), shown("B", open, toScore));
        assertEquals(Arrays.asList(false, true), shown("D", finished));
        assertEquals(Arrays.asList(true, true), shown(Arrays.asList("B", "D"), open, toScore, finished));
    }

    @Test
    void workbenchOpensScoringAndOverallEvaluationForSuitableTasks() {
        DynamicObject me = me();
        Object open = task("C", me, false), finished = task("D", me, true);
        FormView v = list("srm_score", new SrmScorerWorkBenchList(), finished);
        v.invokeOperation("toscore");
        assertEquals("您选择的任务已全部评分，请重新选择。", v.notifications.get(0));
        v.select(open, finished).invokeOperation("toscore");
        FormShowParameter scoring = v.shownForms.get(0);
        assertEquals(Arrays.asList("srm_scorehelper_inh", true, open + "," + finished, ShowType.Modal), Arrays.asList(scoring.getFormId(),
                scoring.getCustomParams().get("isworkbench"), scoring.getCustomParams().get("taskbillnos"), scoring.getOpenStyle().getShowType()));

        v.notifications.clear();
        v.select().invokeOperation("evasup");
        v.select(open, finished).invokeOperation("evasup");
        v.select(finished).invokeOperation("evasup");
        Object given = save("srm_score", "billno", "TB", "bizstatus", "B", "entryentity", rows(o("evascorer", me))).getPkValue();
        v.select(given).invokeOperation("evasup");
        assertEquals(Arrays.asList("请选择一条待评分任务。", "只能选择一条待评分任务。", "任务已结束，无法进行整体评价。",
                "当前评估任务已提交过供应商整体评价，请重新选择。"), v.notifications);
        v.select(open).invokeOperation("evasup");
        FormShowParameter eva = v.shownForms.get(1);
        assertEquals(Arrays.asList("srm_supoveralleva", "TC", 1L), Arrays.asList(eva.getFormId(), eva.getCustomParams().get("taskno"), eva.getCustomParams().get("userid")));
    }

    @Test
    void workbenchOpensReportsOnlyWhenThePlanOrTaskAllowsIt() {
        DynamicObject plan = save("srm_evaplan", "bizstatus", "E");
        DynamicObject batch = save("srm_evaplan_batch", "bizstatus", "F");
        DynamicObject org = save("bos_org", "fispurchase", "1");
        Object ofPlan = save("srm_score", "taskbillid", plan.getPkValue(), "org", org, "bizstatus", "C").getPkValue();
        Object ofBatch = save("srm_score", "taskbillid", batch.getPkValue(), "org", org, "bizstatus", "E").getPkValue();
        FormView v = list("srm_score", new SrmScorerWorkBenchList(), ofPlan);
        v.invokeOperation("queryreport");
        v.invokeOperation("queryscorerpt");
        save("perm_orgperm", "user", 1L, "app", "srm", "entity", "srm_scorerpt", "permitem", "47150e89000000ac", "org", org.getPkValue());
        v.invokeOperation("queryscorerpt");
        assertEquals(Arrays.asList("任务对应的评估计划尚未达成“已核准”状态，无法查看报表。", "没有该评估组织的评估报告查询权限。",
                "此任务尚未出报告，请等待该任务中的所有评委完成评分后再试。"), v.notifications);
        v.select(ofBatch).invokeOperation("queryreport");
        v.invokeOperation("queryscorerpt");
        v.invokeOperation("querymyscoredreport");
        ReportShowParameter report = (ReportShowParameter) v.shownForms.get(0);
        assertEquals(Arrays.asList("srm_evaplanbatchreport", batch.getPkValue(), String.valueOf(batch.getPkValue())),
                Arrays.asList(report.getFormId(), report.getCustomParams().get("evplan.id"), report.getCustomParams().get("evplanIdStr")));
        BillShowParameter rpt = (BillShowParameter) v.shownForms.get(1);
        assertEquals(Arrays.asList("srm_scorerpt", ofBatch, BillOperationStatus.VIEW), Arrays.asList(rpt.getFormId(), rpt.getPkId(), rpt.getBillStatus()));
        ReportShowParameter mine = (ReportShowParameter) v.shownForms.get(2);
        assertEquals(Arrays.asList("srm_scoredquery_report", true, 1L), Arrays.asList(mine.getFormId(), mine.isHasRight(), mine.getCustomParams().get("userid")));
    }

    private FormView changeScorer(Object plan, String type, String evaObject, DynamicObject oldUser, DynamicObject newUser) {
        FormView v = view("srm_changescorer", new SrmChangeScorerPlugin(), "olduser", BasedataEdit.class, "bar_confirm", Button.class);
        v.getFormShowParameter().setCustomParam("billid", plan);
        v.getFormShowParameter().setCustomParam("evaplantype", type);
        v.getFormShowParameter().setCustomParam("evaObject", evaObject);
        v.open(null);
        v.getModel().setValue("olduser", oldUser);
        v.getModel().setValue("newvalue", newUser);
        return v;
    }

    @Test
    void changeScorerReplacesTheOldScorerOnThePlanAndInUnscoredDetails() {
        DynamicObject old = save("bos_user", "name", "old"), other = save("bos_user", "name", "x"), fresh = save("bos_user", "name", "new");
        Object plan = save("srm_evaplan", "entry_scorer", rows(o("scorer", old), o("scorer", other))).getPkValue();
        Object score = save("srm_score", "taskbillid", plan, "entry", rows(o("subentry", rows(
                o("scorer", old, "scorerscored", false), o("scorer", old, "scorerscored", true))))).getPkValue();
        FormView v = changeScorer(plan, "srm_evaplan", null, old, old);
        v.invokeOperation("confirm");
        v.getModel().setValue("newvalue", null);
        v.invokeOperation("confirm");
        assertEquals(Arrays.asList("原评委和现评委一致，请重新录入现评委。", "原评委和新评委不能为空，请维护。"), v.notifications);
        ListShowParameter lookup = (ListShowParameter) v.selectF7("olduser", 0).getFormShowParameter();
        assertEquals(Arrays.asList("old", "x"), FormView.listRows("bos_user", lookup).stream().map(u -> u.getString("name")).sorted().collect(Collectors.toList()));
        assertEquals(true, lookup.getCustomParams().get("isIncludeAllSub"));

        v.getModel().setValue("newvalue", fresh);
        v.invokeOperation("confirm");
        assertEquals(String.valueOf(fresh.getPkValue()), v.returnData);
        assertTrue(v.closed);
        assertEquals("new", MemoryStore.get("srm_evaplan", plan).getDynamicObjectCollection("entry_scorer").get(0).getString("scorer.name"));
        DynamicObjectCollection details = MemoryStore.get("srm_score", score).getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry");
        assertEquals(Arrays.asList("new", "old"), Arrays.asList(details.get(0).getString("scorer.name"), details.get(1).getString("scorer.name")));
    }

    @Test
    void changeScorerOnABatchPlanReplacesOnlyTheChosenObjectsUnscoredRows() {
        DynamicObject old = save("bos_user", "name", "old"), fresh = save("bos_user", "name", "new");
        DynamicObject s1 = save("bd_supplier", "name", "s1"), s2 = save("bd_supplier", "name", "s2");
        DynamicObject cls = save("srm_indexclass", "name", "c"), type = save("srm_indextype", "name", "t");
        DynamicObject plan = save("srm_evaplan_batch", "entryentity", rows(
                o("supplier", s1, "bizbillno", "B1", "subentryentity", rows(o("scorer", old, "indexclass", cls))),
                o("supplier", s2, "bizbillno", "B2", "subentryentity", rows(o("scorer", old, "indexclass", cls)))));
        DynamicObject index = save("srm_index", "indexclass", cls, "indextype", type);
        save("srm_score", "taskbillid", plan.getPkValue(), "supplier", s1, "bizbillno", "B1", "entry",
                rows(o("index", index, "subentry", rows(o("scorer", old, "scorerscored", false)))));
        save("srm_score", "taskbillid", plan.getPkValue(), "supplier", s2, "bizbillno", "B2", "entry",
                rows(o("index", index, "subentry", rows(o("scorer", old, "scorerscored", true)))));
        FormView scored = changeScorer(plan.getPkValue(), "srm_evaplan_batch", s2.getPkValue() + "B2", old, fresh);
        assertEquals(1, FormView.listRows("bos_user", (ListShowParameter) scored.selectF7("olduser", 0).getFormShowParameter()).size());
        scored.invokeOperation("confirm");
        assertEquals("勾选的评估对象数据行中，“原评委”已完成打分，请重新选择评估对象数据行。", scored.notifications.get(0));
        FormView v = changeScorer(plan.getPkValue(), "srm_evaplan_batch", s1.getPkValue() + "B1&x", old, fresh);
        v.invokeOperation("confirm");
        assertTrue(v.closed);
        DynamicObjectCollection objects = MemoryStore.get("srm_evaplan_batch", plan.getPkValue()).getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("new", "old"), objects.stream().map(r -> r.getDynamicObjectCollection("subentryentity").get(0)
                .getString("scorer.name")).collect(Collectors.toList()));
        assertEquals("new", MemoryStore.find("srm_score", new QFilter("supplier", "=", s1.getPkValue())).get(0)
                .getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0).getString("scorer.name"));
    }
}
