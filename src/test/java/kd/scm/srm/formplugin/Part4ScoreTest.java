/*
 * Tests the forms and lists built around scoring tasks. These are the task edit form and list, the
 * end form, the scorer workbench list, the scorer change form, and the evaluation pane. Each test
 * seeds the store that Fixture empties, opens views, and checks notifications, shown forms, held
 * locks, visibility, and fields re-read from the store. The static builders at the top are also
 * imported by Part4ScoreHelperTest. rows and o write entry data as name/value pairs, id and score
 * save an object and return its pk, and details, form and stored read results back. Terminating is
 * checked from both the edit form and the list. In both, the lock taken by the operation must be
 * released when the end form closes.
 */
package kd.scm.srm.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.scm.srm.formplugin.list.SrmScoreList;

class Part4ScoreTest extends Fixture {
    /**
     * Refusal notice expected by both terminate tests.
     */
    static final String END_TIP = "已核准或已终止的评估任务不允许终止。";
    static final String WORKBENCH = "srm_scorerworkbench";

    /** Entry rows, each given by its name/value pairs. */
    static DynamicObjectCollection rows(Object[]... rows) {
        // Each Object[] becomes one new row, filled pair by pair with name then value. An empty
        // call gives an empty collection.
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (Object[] pairs : rows) {
            DynamicObject row = c.addNew();
            for (int i = 0; i < pairs.length; i += 2) {
                row.set((String) pairs[i], pairs[i + 1]);
            }
        }
        return c;
    }

    /**
     * Varargs return the array as is. This lets row pairs be written inline inside rows(...).
     */
    static Object[] o(Object... pairs) {
        return pairs;
    }

    static DynamicObject me() {
        // The fixed id 1 equals the current user id set by Fixture, so tasks naming this user
        // count as the running user's.
        return save("bos_user", "id", 1L, "name", "me");
    }

    /** The details of the stored task's index row. */
    static DynamicObjectCollection details(Object task, int index) {
        // Re-reads the task from the store by pk, so the details show what operations saved.
        return MemoryStore.get("srm_score", task).getDynamicObjectCollection("entry").get(index).getDynamicObjectCollection("subentry");
    }

    /** The form shown and its parameters of the keys given. */
    static List<Object> form(FormShowParameter shown, String... keys) {
        // The list holds the form id first, then each key's custom parameter in the order given. A
        // missing key gives null.
        List<Object> values = new ArrayList<>(asList(shown.getFormId()));
        for (String key : keys) {
            values.add(shown.getCustomParams().get(key));
        }
        return values;
    }

    static String stored(DynamicObject obj, String field) {
        // Looks the object up again by entity name and pk, so the stored value is compared rather
        // than the test's in-memory copy.
        return MemoryStore.get(obj.getDataEntityType().getName(), obj.getPkValue()).getString(field);
    }

    static FormView edit(Object pk) {
        return open("srm_score", pk);
    }

    static Object score(Object... pairs) {
        return id("srm_score", pairs);
    }

    static Object id(String entity, Object... pairs) {
        return save(entity, pairs).getPkValue();
    }

    @Test
    void editTerminatesUnderALock() {
        // A task in status "G" and an unsaved new form must both refuse terminate. Only the stored
        // task gives the notice.
        FormView done = edit(score("bizstatus", "G")), unsaved = edit(null);
        // The || still calls the second click, because the first must return false for the assert
        // to hold.
        assertFalse(done.clickItem("bar_terminate", "terminate") || unsaved.clickItem("bar_terminate", "terminate"));
        assertEquals(asList(END_TIP), done.notifications);
        assertTrue(unsaved.notifications.isEmpty());
        Object id = score("bizstatus", "C");
        FormView v = edit(id);
        assertTrue(v.clickItem("bar_terminate", "terminate"));
        v.invokeOperation("terminate");
        // The lock key is entity/pk/operation, held while the end form is open.
        assertEquals(asList("srm_score/" + id + "/terminate"), new ArrayList<>(MutexHelper.LOCKS));
        BillShowParameter end = (BillShowParameter) v.shownForms.get(0);
        // The end form opens modally, in edit status, on the same task pk.
        assertEquals(asList("srm_scoreend", id, BillOperationStatus.EDIT, ShowType.Modal),
                asList(end.getFormId(), end.getPkId(), end.getBillStatus(), end.getOpenStyle().getShowType()));
        // Closing the end form must release the lock and leave "ctab" as the current status tab.
        v.closeChild(end, null);
        assertTrue(MutexHelper.LOCKS.isEmpty());
        assertEquals("ctab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
    }

    /** A task whose first index is auto-scored text-type with a placeholder -1 value, the second qualitative. */
    private Object indexed(String bizstatus) {
        // The first index has scoretype "9" and property "3", and its first detail stores -1. The
        // second index has property "2", with one scored detail and one unscored detail.
        DynamicObject auto = save("srm_index", "scoretype", "9", "property", "3"), qual = save("srm_index", "property", "2");
        return score("bizstatus", bizstatus, "entry", rows(
                o("index", auto, "subentry", rows(o("value", -1, "scorerscored", true), o("value", 5, "scorerscored", true))),
                o("index", qual, "subentry", rows(o("value", 2, "scorerscored", true), o("scorerscored", false)))));
    }

    private static List<Boolean> columns(FormView v) {
        // Visibility of the value, option and score columns, in that order.
        return asList(v.visible.get("value"), v.visible.get("accordance"), v.visible.get("score"));
    }

    @Test
    void editShowsStatusAndIndexColumns() {
        FormView v = edit(indexed("B"));
        // The -1 placeholder shows as an empty value.
        assertNull(v.getModel().getEntryEntity("subentry").get(0).get("value"));
        assertTrue(v.visible.get("reautoscore"));
        assertEquals("btab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
        // On the first index only the option and score columns show. Clicking the second row hides
        // all three.
        assertEquals(asList(false, true, true), columns(v));
        v.clickRow("entry", 1, null);
        assertEquals(asList(false, false, false), columns(v));
        // Closing this form does not ask about changed data.
        assertFalse(v.closeByUser().isCheckDataChange());
        // The rescoring button shows for status "B" but not for "D".
        assertFalse(edit(indexed("D")).visible.get("reautoscore"));
    }

    @Test
    void editClicksANewIndexRow() {
        FormView v = edit(null);
        v.getModel().createNewEntryRow("entry");
        v.clickRow("entry", 0, null);
        // A new row with no index shows value and score but not option.
        assertEquals(asList(true, false, true), columns(v));
    }

    /** The list of that form id, opened, with the rows of those ids chosen. */
    private static FormView list(String form, Object... pks) {
        FormView v = view(form);
        // The list is opened before selecting, since select works on the open list's rows and
        // returns the same view.
        v.openList();
        return v.select(pks);
    }

    @Test
    void listTerminatesUnderALock() {
        // With nothing selected, or a task in status "H", terminate is refused. Only the "H" task
        // gives a notice.
        FormView none = list("srm_score"), done = list("srm_score", score("bizstatus", "H"));
        assertFalse(none.clickItem("tblterminate", null) || done.clickItem("tblterminate", null));
        assertEquals(asList(END_TIP), done.notifications);
        Object id = score("bizstatus", "F");
        FormView v = list("srm_score", id);
        assertTrue(v.clickItem("tblterminate", "terminate"));
        v.invokeOperation("terminate");
        assertEquals(asList("srm_score/" + id + "/terminate"), new ArrayList<>(MutexHelper.LOCKS));
        assertEquals(asList("srm_scoreend", id), asList(v.shownForms.get(0).getFormId(), ((BillShowParameter) v.shownForms.get(0)).getPkId()));
        v.closeChild(v.shownForms.get(0), null);
        assertTrue(MutexHelper.LOCKS.isEmpty());
    }

    @Test
    void listRescoresOnePlanAndHidesNewStatus() {
        Object a = score("taskbillid", 10L), b = score("taskbillid", 10L), c = score("taskbillid", 11L);
        // Tasks a and b share plan 10, so rescoring is allowed. Mixing plans gives a message, and
        // an empty selection gives a notice.
        assertTrue(list("srm_score", a, b).clickItem("reautoscore", null));
        FormView mixed = list("srm_score", a, c), none = list("srm_score");
        assertFalse(mixed.clickItem("reautoscore", null) || none.clickItem("reautoscore", null));
        assertEquals(asList("只能对来源于同一评估计划的任务重新评分。"), mixed.messages);
        assertEquals(asList("请选择一条需要处理的记录。"), none.notifications);
        List<ValueMapItem> items = new ArrayList<>();
        // The same three items are passed for cfmstatus and then for bizstatus. Afterwards the
        // first item left is "B" and only two remain.
        for (String status : "A B C".split(" ")) {
            items.add(new ValueMapItem("", status, null));
        }
        none.plugin(SrmScoreList.class).listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(none, "cfmstatus", items));
        none.plugin(SrmScoreList.class).listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(none, "bizstatus", items));
        assertEquals(asList("B", 2), asList(items.get(0).getValue(), items.size()));
    }

    /** The user terminates the task from the list and confirms the end form that opens on it, which then closes. */
    private static void endFromList(Object task) {
        FormView v = list("srm_score", task);
        assertTrue(v.clickItem("tblterminate", "terminate"));
        v.invokeOperation("terminate");
        // The end form is the last one the list showed. Building its view with the list as parent
        // lets the confirm operation report back.
        BillShowParameter shown = last(v);
        FormView end = view(shown.getFormId()).showParameter(shown, v);
        end.open(shown.getPkId());
        end.invokeOperation("confirm");
        // Closing the child in the list releases the terminate lock before the next call.
        v.closeChild(shown, null);
    }

    @Test
    void confirmedEndEndsTasksPlanAndFreesGroupSum() {
        // The group flag starts at "0". The plan in status "C" and another plan in status "F" both
        // belong to the group. The other plan's report is in status "E", and this plan has a
        // report in status "Z".
        DynamicObject group = save("srm_groupevaplan", "cansumcalculate", "0");
        DynamicObject plan = save("srm_evaplan", "bizstatus", "C", "groupevaplanno", group.getPkValue());
        DynamicObject report = save("srm_scorerpt", "bizstatus", "E", "taskbillid", id("srm_evaplan", "bizstatus", "F", "groupevaplanno", group.getPkValue()));
        save("srm_scorerpt", "bizstatus", "Z", "taskbillid", plan.getPkValue());
        Object t1 = score("taskbillid", plan.getPkValue(), "bizstatus", "C"), t2 = score("taskbillid", plan.getPkValue(), "bizstatus", "C");
        endFromList(t1);
        // Ending the first task sets its cfmstatus to "Z" but leaves the plan at "C" and the group
        // flag at "0".
        assertEquals(asList("Z", "C", "0"), asList(MemoryStore.get("srm_score", t1).getString("cfmstatus"), stored(plan, "bizstatus"), stored(group, "cansumcalculate")));
        report.set("bizstatus", "G");
        MemoryStore.save(report);
        // After the other plan's report is moved to "G", ending the second task puts the plan in
        // "Z" and sets the group flag to "1".
        endFromList(t2);
        assertEquals(asList("Z", "1"), asList(stored(plan, "bizstatus"), stored(group, "cansumcalculate")));
    }

    /** A task of the status with one index row; its details are scorer/scored pairs. */
    private Object task(String bizstatus, Object... scorerScored) {
        DynamicObjectCollection details = new DynamicObjectCollection();
        // Steps by 2 over scorer/scored pairs, so the detail index is i / 2. The bill number is
        // "T" followed by the status.
        for (int i = 0; i < scorerScored.length; i += 2) {
            details.addNew().set("scorer", scorerScored[i]);
            details.get(i / 2).set("scorerscored", scorerScored[i + 1]);
        }
        return score("billno", "T" + bizstatus, "bizstatus", bizstatus, "entry", rows(o("subentry", details)));
    }

    private List<Object> shown(Object status, Object... expected) {
        FormView v = view(WORKBENCH);
        if (status != null) {
            // Without a status the list is opened unfiltered. Otherwise the status filter is set
            // through the filter panel before opening.
            v.filterPanel.add(new QFilter("mytaskstatus", "in", status));
        }
        v.openList();
        assertEquals(asList(expected), v.listRows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Returns whether the score button and the report button are enabled.
        return asList(v.enabled.get("tbltoscore"), v.enabled.get("tblqueryreport"));
    }

    @Test
    void workbenchFiltersMyTasksByStatus() {
        DynamicObject me = me(), other = save("bos_user", "name", "other");
        // open: status "C", me unscored, other scored. scored: status "C", me scored. toScore:
        // status "B", me unscored. finished: status "D", me scored. The other user's task and my
        // status "A" task are never listed.
        Object open = task("C", me, false, other, true), scored = task("C", me, true, other, false);
        Object toScore = task("B", me, false), finished = task("D", me, true);
        task("B", other, false);
        task("A", me, false);
        assertEquals(asList(true, true), shown(null, open, scored, toScore, finished));
        assertEquals(asList(true, false), shown("C", scored));
        assertEquals(asList(true, false), shown("B", open, toScore));
        // Under "D" the score button is disabled and the report button enabled. Under "C" or "B"
        // alone it is the other way round.
        assertEquals(asList(false, true), shown("D", finished));
        assertEquals(asList(true, true), shown(asList("B", "D"), open, toScore, finished));
    }

    @Test
    void workbenchOpensScoringAndOverallEva() {
        DynamicObject me = me();
        Object open = task("C", me, false), finished = task("D", me, true);
        FormView v = list(WORKBENCH, finished);
        // Scoring a finished task alone opens nothing and gives the "all scored" notice. With the
        // open task included, the helper opens modally on both pks.
        v.invokeOperation("toscore");
        v.select(open, finished).invokeOperation("toscore");
        assertEquals(asList("srm_scorehelper_inh", true, open + "," + finished), form(v.shownForms.get(0), "isworkbench", "taskbillnos"));
        assertEquals(ShowType.Modal, v.shownForms.get(0).getOpenStyle().getShowType());
        v.select().invokeOperation("evasup");
        v.select(open, finished).invokeOperation("evasup");
        v.select(finished).invokeOperation("evasup");
        v.select(score("billno", "TB", "bizstatus", "B", "entryentity", rows(o("evascorer", me)))).invokeOperation("evasup");
        assertEquals(asList("您选择的任务已全部评分，请重新选择。", "请选择一条待评分任务。", "只能选择一条待评分任务。", "任务已结束，无法进行整体评价。",
                "当前评估任务已提交过供应商整体评价，请重新选择。"), v.notifications);
        v.select(open).invokeOperation("evasup");
        // The open task opens the overall evaluation form with its bill number and user 1.
        assertEquals(asList("srm_supoveralleva", "TC", 1L), form(v.shownForms.get(1), "taskno", "userid"));
    }

    @Test
    void workbenchOpensReportsWhenAllowed() {
        DynamicObject batch = save("srm_evaplan_batch", "bizstatus", "F"), org = save("bos_org", "fispurchase", "1");
        // ofPlan belongs to a plan in status "E". ofBatch belongs to a batch plan in status "F".
        // Both tasks share one organisation.
        Object ofPlan = score("taskbillid", id("srm_evaplan", "bizstatus", "E"), "org", org, "bizstatus", "C");
        Object ofBatch = score("taskbillid", batch.getPkValue(), "org", org, "bizstatus", "E");
        FormView v = list(WORKBENCH, ofPlan);
        // For ofPlan, the report is refused because the plan is not approved. The score report is
        // refused first for lack of permission, then, once an org permission row is stored,
        // because the task has no report yet.
        v.invokeOperation("queryreport");
        v.invokeOperation("queryscorerpt");
        save("perm_orgperm", "user", 1L, "app", "srm", "entity", "srm_scorerpt", "permitem", "47150e89000000ac", "org", org.getPkValue());
        v.invokeOperation("queryscorerpt");
        assertEquals(asList("任务对应的评估计划尚未达成“已核准”状态，无法查看报表。", "没有该评估组织的评估报告查询权限。",
                "此任务尚未出报告，请等待该任务中的所有评委完成评分后再试。"), v.notifications);
        v.select(ofBatch).invokeOperation("queryreport");
        v.invokeOperation("queryscorerpt");
        v.invokeOperation("querymyscoredreport");
        // For the batch task, the batch report gets the plan id as an object and as text. The
        // score report opens in view status on the task's pk.
        assertEquals(asList("srm_evaplanbatchreport", batch.getPkValue(), "" + batch.getPkValue()), form(v.shownForms.get(0), "evplan.id", "evplanIdStr"));
        BillShowParameter rpt = (BillShowParameter) v.shownForms.get(1);
        assertEquals(asList("srm_scorerpt", ofBatch, BillOperationStatus.VIEW), asList(rpt.getFormId(), rpt.getPkId(), rpt.getBillStatus()));
        assertEquals(asList("srm_scoredquery_report", 1L), form(v.shownForms.get(2), "userid"));
        assertTrue(((ReportShowParameter) v.shownForms.get(2)).isHasRight());
    }

    /** The scorer change of the plan of that type (and evaluation objects), old scorer chosen, confirmed with the new one. */
    private FormView changeScorer(Object plan, String type, String evaObject, DynamicObject oldUser, DynamicObject newUser) {
        // The plan, plan type and evaluation objects are set as custom parameters. The old and new
        // scorer are then set on the model before confirming.
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId("srm_changescorer");
        shown.setCustomParam("billid", plan);
        shown.setCustomParam("evaplantype", type);
        shown.setCustomParam("evaObject", evaObject);
        FormView v = view("srm_changescorer").showParameter(shown, null);
        v.open(null);
        v.getModel().setValue("olduser", oldUser);
        v.getModel().setValue("newvalue", newUser);
        v.invokeOperation("confirm");
        return v;
    }

    @Test
    void changeScorerOnAPlan() {
        DynamicObject old = save("bos_user", "name", "old"), other = save("bos_user", "name", "x"), fresh = save("bos_user", "name", "new");
        Object plan = id("srm_evaplan", "entry_scorer", rows(o("scorer", old), o("scorer", other)));
        Object score = score("taskbillid", plan, "entry", rows(o("subentry", rows(
                o("scorer", old, "scorerscored", false), o("scorer", old, "scorerscored", true)))));
        // Using the same user as old and new, and then a null new user, are each refused with a
        // notice.
        FormView v = changeScorer(plan, "srm_evaplan", null, old, old);
        v.getModel().setValue("newvalue", null);
        v.invokeOperation("confirm");
        assertEquals(asList("原评委和现评委一致，请重新录入现评委。", "原评委和新评委不能为空，请维护。"), v.notifications);
        // The old-scorer lookup offers only the plan's scorers and sets isIncludeAllSub.
        ListShowParameter lookup = (ListShowParameter) v.selectF7("olduser", 0).getFormShowParameter();
        assertEquals(asList("old", "x"), FormView.listRows("bos_user", lookup).stream().map(u -> u.getString("name")).sorted().collect(Collectors.toList()));
        assertEquals(true, lookup.getCustomParams().get("isIncludeAllSub"));
        v.getModel().setValue("newvalue", fresh);
        v.invokeOperation("confirm");
        // A valid confirm returns the new user's pk as text and closes the form.
        assertEquals(asList("" + fresh.getPkValue(), true), asList(v.returnData, v.closed));
        assertEquals("new", MemoryStore.get("srm_evaplan", plan).getDynamicObjectCollection("entry_scorer").get(0).getString("scorer.name"));
        // In the task, only the detail where old had not scored moves to the new user. The scored
        // detail keeps old.
        assertEquals(asList("new", "old"), asList(details(score, 0).get(0).getString("scorer.name"), details(score, 0).get(1).getString("scorer.name")));
    }

    @Test
    void changeScorerOnABatchPlan() {
        DynamicObject old = save("bos_user", "name", "old"), fresh = save("bos_user", "name", "new"), s1 = save("bd_supplier", "name", "s1"), s2 = save("bd_supplier", "name", "s2"), cls = save("srm_indexclass", "name", "c");
        Object plan = id("srm_evaplan_batch", "entryentity", rows(
                o("supplier", s1, "bizbillno", "B1", "subentryentity", rows(o("scorer", old, "indexclass", cls))),
                o("supplier", s2, "bizbillno", "B2", "subentryentity", rows(o("scorer", old, "indexclass", cls)))));
        DynamicObject index = save("srm_index", "indexclass", cls, "indextype", save("srm_indextype", "name", "t"));
        Object task = score("taskbillid", plan, "supplier", s1, "bizbillno", "B1", "entry",
                rows(o("index", index, "subentry", rows(o("scorer", old, "scorerscored", false)))));
        score("taskbillid", plan, "supplier", s2, "bizbillno", "B2", "entry",
                rows(o("index", index, "subentry", rows(o("scorer", old, "scorerscored", true)))));
        // The evaluation object is the supplier pk followed by the bill number. The B2 row is
        // refused because old already scored in its task.
        assertEquals(asList("勾选的评估对象数据行中，“原评委”已完成打分，请重新选择评估对象数据行。"),
                changeScorer(plan, "srm_evaplan_batch", s2.getPkValue() + "B2", old, fresh).notifications);
        // The B1 object, with "&x" after it, is accepted. Only the B1 entry row and the B1 task's
        // detail change scorer.
        assertTrue(changeScorer(plan, "srm_evaplan_batch", s1.getPkValue() + "B1&x", old, fresh).closed);
        assertEquals(asList("new", "old"), MemoryStore.get("srm_evaplan_batch", plan).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDynamicObjectCollection("subentryentity").get(0).getString("scorer.name")).collect(Collectors.toList()));
        assertEquals("new", details(task, 0).get(0).getString("scorer.name"));
    }

    static final String PANE = "srm_evaluatpane";
    Object task;

    private FormView pane() {
        // Seeds P1 (plan with organisation, billstatus B, bizstatus A), P2 (plan, C/B), P3 (batch
        // plan, B/A), task T1 with me unscored, and reports R1 (D) and R2 (E).
        save("srm_evaplan", "billno", "P1", "name", "Alpha", "org", save("bos_org", "name", "Org1"), "billstatus", "B", "bizstatus", "A");
        save("srm_evaplan", "billno", "P2", "name", "Beta", "billstatus", "C", "bizstatus", "B");
        save("srm_evaplan_batch", "billno", "P3", "name", "Gamma", "billstatus", "B", "bizstatus", "A");
        task = score("billno", "T1", "bizstatus", "B", "entry", rows(o("subentry", rows(o("scorer", me(), "scorerscored", false)))));
        save("srm_scorerpt", "billno", "R1", "bizstatus", "D");
        save("srm_scorerpt", "billno", "R2", "bizstatus", "E");
        return open(PANE, null);
    }

    /** The rows shown (number:entity), then the counters. */
    private static String shown(FormView v) {
        // Lists the rows as billno:entity separated by commas, then the five counters as one digit
        // string, for example "21111".
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno") + ":" + r.getString("entityname_e"))
                .collect(Collectors.joining(",")) + " " + Stream.of("tobestartnum", "tobescorenum", "tobescorednum", "scorednum", "tobeapprovednum")
                .map(c -> "" + v.getModel().getValue(c)).collect(Collectors.joining());
    }

    private static Object column(FormView v, String column) {
        return ((EntryGrid) v.getControl("entryentity")).getColumnProperty(column, "visible");
    }

    @Test
    void paneOpensOnPlansToStart() {
        FormView v = pane();
        // The pane opens on the two plans to start. The counters read 2, then 1 for each of the
        // other four panels.
        assertEquals("P1:srm_evaplan,P3:srm_evaplan_batch 21111", shown(v));
        // The status cache reads "tobeStart". The first name column and label show, and their
        // alternates stay hidden.
        assertEquals(asList("tobeStart", true, false, true, false), asList(v.getPageCache().get("status"), column(v, "name_a"),
                column(v, "name_b"), v.visible.get("tobestartname"), v.visible.get("tobestartname1")));
    }

    @Test
    void panePanelsShowTheirDocuments() {
        FormView v = pane();
        String[][] panels = {{"tobescorepanel", "P2:srm_evaplan", "tobeReleased", "tobescorename"}, {"tobescorednumpanel", "T1:srm_score",
                "tobeScoreed", "tobescoredname"}, {"scoredpanel", "R1:srm_scorerpt", "tobePrereview", "scoredname"},
                {"tobeapprovednumpanel", "R2:srm_scorerpt", "tobeApprove", "tobeapprovednanme"}};
        for (String[] p : panels) {
            // Each panel lists its own documents and leaves the counters unchanged. It sets its
            // status key and shows its label, not the alternate label.
            v.click(p[0]);
            assertEquals(asList(p[1] + " 21111", p[2], true, false), asList(shown(v), v.getPageCache().get("status"), v.visible.get(p[3]), v.visible.get(p[3] + "1")));
        }
        // After the task and report panels, the first name column is hidden, and bizstatus_d and
        // the second name column show.
        assertEquals(asList(false, true, true), asList(column(v, "name_a"), column(v, "bizstatus_d"), column(v, "name_b")));
        v.click("tobestartnumpanel");
        assertEquals("P1:srm_evaplan,P3:srm_evaplan_batch 21111", shown(v));
    }

    /** What a search of one field gives. */
    private static List<Map<String, Object>> field(String name, String value) {
        // The shape a search control hands over: lists of field names and values under "fieldName"
        // and "value".
        Map<String, Object> f = new HashMap<>();
        f.put("fieldName", asList(name));
        f.put("value", asList(value));
        return asList(f);
    }

    @Test
    void paneSearchesByOrgOrName() {
        FormView v = pane();
        Search search = v.getControl("searchap");
        search.enter(field("name", "Gam"));
        // A name search keeps only P3. The counters drop to 1 to start and 0 elsewhere, and the
        // cached name holds "[Gam]".
        assertEquals(asList("P3:srm_evaplan_batch 10000", "[Gam]"), asList(shown(v), v.getPageCache().get("name")));
        search.enter(field("org", "Org1"));
        // An org search keeps only P1 and clears the cached name. A null search restores
        // everything and leaves no cached org.
        assertEquals(asList("P1:srm_evaplan 10000", null), asList(shown(v), v.getPageCache().get("name")));
        search.enter((List<Map<String, Object>>) null);
        assertEquals(asList("P1:srm_evaplan,P3:srm_evaplan_batch 21111", null), asList(shown(v), v.getPageCache().get("org")));
    }

    @Test
    void paneNumberOpensItsDocument() {
        FormView v = pane();
        // The number link of row 1 opens the batch plan P3 with callback action "tobeStart".
        v.clickHyperLink("entryentity", "billno", 1);
        BillShowParameter bill = (BillShowParameter) v.shownForms.get(0);
        assertEquals(asList("srm_evaplan_batch", MemoryStore.find("srm_evaplan_batch").get(0).getPkValue(), "tobeStart"),
                asList(bill.getFormId(), bill.getPkId(), bill.getCloseCallBack().getActionId()));
        // P4 is stored while P3 is open. Closing P3 reloads the list, adds P4 after P1 and before
        // P3, and the start counter becomes 3.
        save("srm_evaplan", "billno", "P4", "billstatus", "B", "bizstatus", "A");
        v.closeChild(bill, null);
        assertEquals("P1:srm_evaplan,P4:srm_evaplan,P3:srm_evaplan_batch 31111", shown(v));
        v.click("tobescoredpanel");
        // In the to-be-scored panel, the number link opens the workbench helper on T1's pk.
        v.clickHyperLink("entryentity", "billno", 0);
        assertEquals(asList("srm_scorehelper_inh", true, "" + task), form(v.shownForms.get(1), "isworkbench", "taskbillnos"));
    }
}
