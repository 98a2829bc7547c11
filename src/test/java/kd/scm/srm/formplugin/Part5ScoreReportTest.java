/*
 * Tests the supplier score report forms (edit form, list, dialogs, print plugins, score result and
 * overall opinion) against the in-memory store. Each test builds reports, plans and score tasks
 * through the helpers, then drives a view with clicks, operations and child closes. It checks what
 * lands in MemoryStore, OperationServiceHelper.RUNS, MutexHelper.LOCKS and the view's
 * notifications or messages. report() must run before a test reads the plan or u1 fields, because
 * it is what assigns them.
 */
package kd.scm.srm.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class Part5ScoreReportTest extends Fixture {
    /**
     * Evaluation plan of the last report() call, whose bizstatus the tests check after reports
     * move on.
     */
    private DynamicObject plan;
    /**
     * Scorer U1 of the last report() call. The overall-opinion test also sets it.
     */
    private DynamicObject u1;

    /**
     * A report R1 of the status given, with its task (srm_score, same id): I1 (class C1, type T1) scored by
     * U1 (U2 abstains), deducting I2 (class C2, floored at 0, type T1) and auto index I3 (class C3 of type
     * T2, numbered first) with a class veto.
     */
    private Object report(String status) {
        // Type T1 gets number "02" and T2 gets "01". The report tests expect the class of the "01"
        // type to lead the class subtotals.
        DynamicObject t1 = save("srm_indexclass", "number", "02", "name", "Type1");
        DynamicObject t2 = save("srm_indexclass", "number", "01");
        // I1 is a plain index worth 100. I2 deducts, and its class carries lowestscore "2". I3 has
        // scoretype "9", and its class and type have no name, so prints show null for them.
        DynamicObject[] index = {save("srm_index", "name", "I1", "indexclass", save("srm_indexclass", "number", "C1", "name", "Class1"),
                "indextype", t1, "isdeduct", false, "score", 100),
                save("srm_index", "name", "I2", "indexclass", save("srm_indexclass", "number", "C2", "lowestscore", "2"), "indextype", t1, "isdeduct", true),
                save("srm_index", "name", "I3", "indexclass", save("srm_indexclass", "number", "C3"), "indextype", t2, "scoretype", "9")};
        u1 = save("bos_user", "name", "U1");
        plan = save("srm_evaplan", "bizstatus", "D");
        // The report and its score task share one id, so task lookups by the report's pk find this
        // task.
        Object pk = rpt("R1", status, plan);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("srm_score");
        task.set("id", pk);
        task.set("billno", "R1");
        task.set("taskbillid", plan.getPkValue());
        // Each row is {score, value, scored flag, veto} for I1, I2 and I3 in order. Only I1 counts
        // as scored, and only I3 carries a veto.
        Object[][] scores = {{80, -1, true, null}, {20, 3, false, null}, {10, null, false, "2"}};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = task.getDynamicObjectCollection("entry").addNew();
            row.set("index", index[i]);
            row.set("indexweight", 50);
            // Only I1 stores a final score (40 = 80 at weight 50). The tests expect the other
            // rows' final scores to be derived by the form.
            row.set("finalscore", i == 0 ? 40 : null);
            DynamicObject sub = row.getDynamicObjectCollection("subentry").addNew();
            // Sets the field/value pairs on the sub row one by one. scorerscore repeats the raw
            // score, and the note "n0".."n2" tells rows apart in prints.
            for (Object[] v : new Object[][]{{"scorer", u1}, {"score", scores[i][0]}, {"scorerweight", 100}, {"value", scores[i][1]},
                    {"scorerscore", scores[i][0]}, {"scorerscored", scores[i][2]}, {"scorerveto", scores[i][3]}, {"note", "n" + i}}) {
                sub.set((String) v[0], v[1]);
            }
            // Only I1 gets a second scorer row, U2 abstaining with no score. The prints therefore
            // give I1 two rows.
            if (i == 0) {
                DynamicObject abstain = row.getDynamicObjectCollection("subentry").addNew();
                abstain.set("scorer", save("bos_user", "name", "U2"));
                abstain.set("abstain", true);
            }
        }
        // Stores the task only after all rows are added, so the stored copy holds every entry and
        // sub row.
        MemoryStore.save(task);
        return pk;
    }

    /**
     * Saves a report in billstatus "C" with a fresh evaluation type "E" and returns its pk. A null
     * plan is stored as plan id 0L.
     */
    private static Object rpt(String billno, String status, DynamicObject plan) {
        return save("srm_scorerpt", "billno", billno, "name", "Rpt", "bizstatus", status, "billstatus", "C",
                "taskbillid", plan == null ? 0L : plan.getPkValue(), "evatype", save("srm_evatype", "number", "E")).getPkValue();
    }

    /**
     * Loads, changes and saves back the stored report. An open view then sees the new status on
     * its next check without being reopened.
     */
    private static void setStatus(Object pk, String status) {
        DynamicObject r = MemoryStore.get("srm_scorerpt", pk);
        r.set("bizstatus", status);
        MemoryStore.save(r);
    }

    /**
     * String value of one field of a stored object, read fresh from the store.
     */
    private static String get(String entity, Object pk, String field) {
        return MemoryStore.get(entity, pk).getString(field);
    }

    private static FormView edit(Object pk) {
        return open("srm_scorerpt", pk);
    }

    private static FormView list() {
        FormView list = view("srm_scorerpt");
        list.openList();
        return list;
    }

    /** A form opened on the stored object given (null: a new one) with the custom parameters given. */
    private static FormView form(String form, Object pk, Object... params) {
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId(form);
        shown.setCustomParams(map(params));
        FormView v = view(form).showParameter(shown, null);
        v.open(pk);
        return v;
    }

    private static FormView dialog(String form, Object... params) {
        return form(form, null, params);
    }

    /** The form that the parent showed, opened as the host opens it (on its bill, with its parameters). */
    private static FormView child(FormView parent, BillShowParameter shown) {
        FormView v = view(shown.getFormId()).showParameter(shown, parent);
        v.open(shown.getPkId());
        return v;
    }

    private static boolean ran(String op) {
        return OperationServiceHelper.RUNS.contains("srm_scorerpt:" + op);
    }

    private static boolean locked(Object pk, String op) {
        return MutexHelper.LOCKS.contains("srm_scorerpt/" + pk + "/" + op);
    }

    /**
     * Renders each row as its fields joined by ":" and the rows joined by ",". BigDecimals lose
     * trailing zeros (40.00 becomes "40"), and nulls print as "null".
     */
    private static String join(List<DynamicObject> rows, String... fields) {
        return rows.stream().map(r -> asList(fields).stream().map(f -> r.get(f) instanceof BigDecimal
                ? ((BigDecimal) r.get(f)).stripTrailingZeros().toPlainString() : String.valueOf(r.get(f)))
                .collect(Collectors.joining(":"))).collect(Collectors.joining(","));
    }

    /**
     * Splits a joined string into a sorted set, so comparisons ignore row order.
     */
    private static TreeSet<String> set(String joined) {
        return new TreeSet<>(asList(joined.split(",")));
    }

    /** The option variables that the last run of the report's operation was given. */
    private static List<String> options(String op, String... names) {
        // Finds the last run of "srm_scorerpt:"+op in RUNS and reads the option at the same
        // position in RUN_OPTIONS, treating the two lists as parallel.
        OperateOption option = OperationServiceHelper.RUN_OPTIONS.get(OperationServiceHelper.RUNS.lastIndexOf("srm_scorerpt:" + op));
        return asList(names).stream().map(option::getVariableValue).collect(Collectors.toList());
    }

    @Test
    void reportShowsScorerRowsAndClassAndTypeSubtotals() {
        Object pk = report("D");
        FormView v = edit(pk);
        // I2 deducts, so its scorer score 20 shows as -20, and at weight 50 its final is -10. I3
        // gives 10 × 50% = 5.
        assertEquals("I1:40:80:null:null,I2:-10:-20:3:null,I3:5:10:null:2",
                join(v.getModel().getEntryEntity("entryentity"), "index.name", "finalscore", "scorerscore", "value", "veto"));
        // The class subtotals are checked in two steps. The first row must be C3, and the rest are
        // compared as a set.
        String classes = join(v.getModel().getEntryEntity("indexclassentry"), "indexclass_detail.number", "indexclass_finalscore", "indexclass_sumscore");
        assertTrue(classes.startsWith("C3:5:0,"));
        assertEquals(set("C1:40:40,C2:-10:0,C3:5:0"), set(classes));
        // Type "02" sums I1 and I2: final 40 + (-10) = 30. Its sum score is 40 + 0, with C2's sum
        // score shown as 0.
        assertEquals(set("02:30:40,01:5:0"), set(join(v.getModel().getEntryEntity("indextypeentry"),
                "indextype_detail.number", "indextype_finalscore", "indextype_sumscore")));
        // Status D opens the "dtab" status tab. The right split panel stays hidden while no
        // approval record exists.
        assertEquals("dtab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
        assertTrue(((SplitContainer) v.getControl("splitcontainerap")).isHidden(SplitDirection.right));
        ((Tab) v.getControl("tabap")).select("indextab");
        // Rescore is enabled only while the index tab is selected.
        assertTrue(v.enabled.get("bar_rescore"));
        ((Tab) v.getControl("tabap")).select("basetab");
        assertFalse(v.enabled.get("bar_rescore"));
        // Closing right after opening must not ask about unsaved data, so filling the subtotal
        // entries may not mark the model changed.
        assertFalse(v.closeByUser().isCheckDataChange());

        // An approval record keyed by the report id shows the right panel. With every index class
        // deleted, the class and type subtotals come out empty while the three index rows remain.
        save("wf_approvalrecord", "businesskey", String.valueOf(pk), "processinstanceid", "p1");
        MemoryStore.find("srm_indexclass").forEach(c -> MemoryStore.delete("srm_indexclass", c.getPkValue()));
        FormView again = edit(pk);
        assertFalse(((SplitContainer) again.getControl("splitcontainerap")).isHidden(SplitDirection.right));
        assertEquals(asList(3, 0, 0), asList(again.getModel().getEntryRowCount("entryentity"),
                again.getModel().getEntryRowCount("indexclassentry"), again.getModel().getEntryRowCount("indextypeentry")));
    }

    @Test
    void reviewNeedsAScoredReportOutOfWorkflowAndSendsItsMessageOnClose() {
        Object pk = report("D");
        FormView v = edit(pk);
        DynamicObject flow = save("wf_processinstance", "businesskey", String.valueOf(pk));
        // A workflow instance keyed by the report blocks the review step. Status C blocks it too,
        // and only status D passes.
        assertFalse(v.clickItem("bar_review", "review"));
        MemoryStore.delete("wf_processinstance", flow.getPkValue());
        setStatus(pk, "C");
        assertFalse(v.clickItem("bar_review", "review"));
        setStatus(pk, "D");
        assertTrue(v.clickItem("bar_review", "review"));
        assertEquals(asList("单据已在流程中流转，不能初审。", "只有已评分的评估报告才能进行初审。"), v.notifications);
        // The review step opens srm_review modally on the report, passes its evaluation type and
        // holds a review lock until the child closes.
        v.invokeOperation("review");
        BillShowParameter shown = (BillShowParameter) last(v);
        assertEquals(asList("srm_review", pk, ShowType.Modal, get("srm_scorerpt", pk, "evatype.id")),
                asList(shown.getFormId(), shown.getPkId(), shown.getOpenStyle().getShowType(), shown.getCustomParams().get("evatype")));
        assertTrue(locked(pk, "review"));
        FormView review = child(v, shown);
        review.getModel().setValue("cfmopinion", "fine");
        assertTrue(review.clickItem("bar_confirm", "confirm"));
        // Confirming sets the report and its plan to E, since this report is the plan's only one,
        // and stores the opinion.
        review.invokeOperation("confirm");
        assertEquals(asList("E", "fine", "E"), asList(get("srm_scorerpt", pk, "bizstatus"), get("srm_scorerpt", pk, "cfmopinion"),
                get("srm_evaplan", plan.getPkValue(), "bizstatus")));
        // Only the close with "done" releases the lock, runs sendmsg and switches the status tab
        // to "etab".
        v.closeChild(shown, "done");
        assertFalse(locked(pk, "review"));
        assertTrue(ran("sendmsg"));
        assertEquals("etab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
    }

    @Test
    void approveNeedsAPassedReviewAndSendsItsMessageWhenDataComesBack() {
        Object pk = report("D");
        FormView v = edit(pk);
        // Approval needs status E. A rejection in the approve form moves the report to H and the
        // plan to F without syncing grades.
        assertFalse(v.clickItem("bar_approve", "approve"));
        assertEquals(asList("只有初审通过的评估报告才能进行核准。"), v.notifications);
        setStatus(pk, "E");
        assertTrue(v.clickItem("bar_approve", "approve"));
        v.invokeOperation("approve");
        BillShowParameter shown = last(v);
        assertEquals("srm_approve", shown.getFormId());
        child(v, shown).invokeOperation("reject");
        assertEquals(asList("H", "F", false), asList(get("srm_scorerpt", pk, "bizstatus"), get("srm_evaplan", plan.getPkValue(), "bizstatus"),
                ran("synsupgrade")));
        // A null close sends nothing. The message goes out only when the child returns data.
        v.closeChild(shown, null);
        assertFalse(ran("sendapprovemsg"));
        v.closeChild(shown, "done");
        assertTrue(ran("sendapprovemsg"));
        assertFalse(locked(pk, "approve"));
    }

    @Test
    void directApprovalFromTheBillRunsTheVerdictWithItsOpinion() {
        Object pk = report("G");
        FormView v = edit(pk);
        // Status G fails the direct approval check with a per-bill message. D passes.
        assertFalse(v.clickItem("bardirectapprove", "directapprove"));
        assertEquals("以下内容不符合核准要求，请重选。\nR1：只有已评分或初审通过的评估报告才能直接核准。\r\n", v.messages.get(0));
        setStatus(pk, "D");
        assertTrue(v.clickItem("bardirectapprove", "directapprove"));
        v.invokeOperation("directapprove");
        FormShowParameter shown = last(v);
        // The direct approval dialog is non-modal and gets the report ids as an array under
        // "score_Id".
        assertEquals(asList("srm_directapprove", ShowType.NonModal, asList(pk)), asList(shown.getFormId(),
                shown.getOpenStyle().getShowType(), asList((Object[]) shown.getCustomParams().get("score_Id"))));
        // "agree" runs directapprove_exec with ishasright "true" and the dialog's opinion.
        // "reject" runs directreject_exec.
        v.closeChild(shown, map("result", "agree", "cfmOption", "fine"));
        assertEquals(asList("true", "fine"), options("directapprove_exec", "ishasright", "cfmOption"));
        v.closeChild(shown, map("result", "reject", "cfmOption", "no"));
        assertTrue(ran("directreject_exec"));
    }

    @Test
    void rescoreSendsScoredIndexesBackToTheirScorers() {
        Object pk = report("D");
        FormView v = edit(pk);
        // Rescore fails with no index row selected and succeeds once row 0 (the scored I1) is
        // chosen.
        assertFalse(v.invokeOperation("rescore").isSuccess());
        v.clickRow("entryentity", 0, null);
        assertTrue(v.invokeOperation("rescore").isSuccess());
        DynamicObject task = MemoryStore.get("srm_score", pk);
        // The rescore resets the task's entry and sub-entry scoring fields and sets the task
        // status to B. The plan drops back to C.
        assertEquals("9:0:0:false:null:false:B", join(asList(task), "entry.veto", "entry.manscore", "entry.finalscore",
                "entry.indexscored", "entry.subentry.scorerveto", "entry.subentry.scorerscored", "bizstatus"));
        assertEquals("C", get("srm_evaplan", plan.getPkValue(), "bizstatus"));
        assertEquals(asList("第1行指标退回重评成功。"), v.notifications);
        // A single rescore event goes to U1, with the report's bill number, name and id in its
        // JSON variables.
        DynamicObject event = MemoryStore.find("bec_event").get(0);
        JSONObject json = JSON.parseObject(event.getString("variables"));
        assertEquals(asList("srm_scorerpt_msg_rescore", String.valueOf(u1.getPkValue()), "R1", "Rpt", String.valueOf(pk)),
                asList(event.getString("eventnumber"), json.get("rptparam"), json.get("taskbillno"), json.get("taskname"), json.get("rptbillid")));

        FormView w = edit(pk);
        ((EntryGrid) w.getControl("entryentity")).selectRows(new int[]{1, 2}, 1);
        // Selecting I2 and I3 fails, because row 2 (I2) was never scored. The message names that
        // row.
        assertFalse(w.invokeOperation("rescore").isSuccess());
        assertEquals(asList("第2行指标已退回给对应评委重新评分，无需退回重评。"), w.notifications);
        save("wf_processinstance", "businesskey", String.valueOf(pk));
        w.clickRow("entryentity", 0, null);
        // With a workflow instance present, rescore still succeeds but adds no second event.
        assertTrue(w.invokeOperation("rescore").isSuccess());
        assertEquals(1, MemoryStore.find("bec_event").size());
    }

    @Test
    void listShowsAuditedReportsReadyForReviewOrApproval() {
        // Only audited reports in status D or Z are listed. R2 (B) and R4 (billstatus A) drop out.
        rpt("R1", "D", null);
        rpt("R2", "B", null);
        rpt("R3", "Z", null);
        save("srm_scorerpt", "billno", "R4", "bizstatus", "G", "billstatus", "A");
        assertEquals("R1,R3", join(list().listRows, "billno"));
    }

    @Test
    void listReviewChecksTheChosenReportsAndAppliesTheResult() {
        DynamicObject p = save("srm_evaplan", "bizstatus", "D");
        Object a = rpt("R1", "D", p), b = rpt("R2", "C", p);
        FormView list = list();
        // Clicking with nothing selected fails. With R2 still at C, the check lists R2 in one
        // message and refuses.
        assertFalse(list.clickItem("tblreview", "review"));
        list.select(a, b);
        assertFalse(list.clickItem("tblreview", "review"));
        assertEquals(asList("以下内容不符合初审要求，请重选。\nR2：只有已评分的评估报告才能进行初审。\r\n"), list.messages);
        setStatus(b, "D");
        assertTrue(list.clickItem("tblreview", "review"));
        list.invokeOperation("review");
        FormShowParameter shown = last(list);
        // The list opens srm_reviewdy on all selected ids and locks each report until it closes.
        assertEquals(asList("srm_reviewdy", asList(a, b), true), asList(shown.getFormId(),
                asList((Object[]) shown.getCustomParams().get("score_Id")), locked(b, "review")));
        Object grade = save("bd_evagrade", "name", "A").getPkValue();
        // "agree" applies the opinion, grade and status E to every chosen report. The plan goes to
        // E because both of its reports passed.
        list.closeChild(shown, map("result", "agree", "cfmOption", "ok", "supgrade", grade));
        assertEquals(asList("E", "ok", String.valueOf(grade), "E"), asList(get("srm_scorerpt", b, "bizstatus"),
                get("srm_scorerpt", a, "cfmopinion"), get("srm_scorerpt", a, "supgrade_id"), get("srm_evaplan", p.getPkValue(), "bizstatus")));
        assertTrue(ran("sendmsg"));
        assertFalse(locked(b, "review"));
    }

    @Test
    void listApprovalAppliesTheResultSyncsGradesAndEnablesTheGroupSummary() {
        DynamicObject group = save("srm_groupevaplan", "cansumcalculate", "0");
        DynamicObject p = save("srm_evaplan", "bizstatus", "E", "groupevaplanno", group.getPkValue());
        Object a = rpt("R1", "E", p), z = rpt("R2", "Z", p);
        FormView list = list();
        // A report in Z is refused for approval with a message naming it.
        list.select(z);
        assertFalse(list.clickItem("tblapprove", "approve"));
        assertEquals(asList("以下内容不符合核准要求，请重选。\nR2：只有初审通过的评估报告才能进行核准。\r\n"), list.messages);
        list.select(a);
        assertTrue(list.clickItem("tblapprove", "approve"));
        list.invokeOperation("approve");
        // Closing with "agree" sets the report to G with the audit opinion and runs synsupgrade
        // with ishasright "true". The group's cansumcalculate becomes "1", while the plan stays E.
        list.closeChild(last(list), map("result", "agree", "cfmOption", "fine", "supgrade", 0L));
        assertEquals(asList("srm_approvedy", "G", "fine", "E", asList("true"), "1"), asList(last(list).getFormId(),
                get("srm_scorerpt", a, "bizstatus"), get("srm_scorerpt", a, "auditopinion"),
                get("srm_evaplan", p.getPkValue(), "bizstatus"), options("synsupgrade", "ishasright"),
                get("srm_groupevaplan", group.getPkValue(), "cansumcalculate")));
    }

    @Test
    void listApprovalKeepsToTheReportsItOpenedOnAndEnablesEachGroupSummary() {
        DynamicObject g1 = save("srm_groupevaplan", "cansumcalculate", "0"), g2 = save("srm_groupevaplan", "cansumcalculate", "0");
        Object a = rpt("R1", "E", save("srm_evaplan", "bizstatus", "E", "groupevaplanno", g1.getPkValue()));
        Object b = rpt("R2", "E", save("srm_evaplan", "bizstatus", "E", "groupevaplanno", g2.getPkValue())), c = rpt("R3", "E", null);
        FormView list = list().select(a, b);
        list.invokeOperation("approve");
        // The selection switches to R3 before the dialog closes. Only R1 and R2, which the dialog
        // was opened on, are approved, and both of their groups are enabled.
        list.select(c).closeChild(last(list), map("result", "agree", "cfmOption", "fine", "supgrade", 0L));
        assertEquals(asList("G", "G", "E", "1", "1", false), asList(get("srm_scorerpt", a, "bizstatus"), get("srm_scorerpt", b, "bizstatus"),
                get("srm_scorerpt", c, "bizstatus"), get("srm_groupevaplan", g1.getPkValue(), "cansumcalculate"),
                get("srm_groupevaplan", g2.getPkValue(), "cansumcalculate"), locked(b, "approve")));
    }

    @Test
    void listDirectApprovalRunsTheVerdict() {
        Object a = rpt("R1", "H", null);
        FormView list = list();
        list.select(a);
        // Status H is refused with one message. E passes, and a "reject" result runs
        // directreject_exec with the opinion.
        assertFalse(list.clickItem("tbldirectapprove", "directapprove"));
        assertEquals(1, list.messages.size());
        setStatus(a, "E");
        assertTrue(list.clickItem("tbldirectapprove", "directapprove"));
        list.invokeOperation("directapprove");
        assertEquals("srm_directapprove", last(list).getFormId());
        list.closeChild(last(list), map("result", "reject", "cfmOption", "no"));
        assertEquals(asList("no", "true"), options("directreject_exec", "cfmOption", "ishasright"));
    }

    @Test
    void approvalConfirmsEachReportSyncsGradesAndEnablesTheGroupSummaryOnceAllAreApproved() {
        DynamicObject group = save("srm_groupevaplan", "cansumcalculate", "0");
        DynamicObject p = save("srm_evaplan", "bizstatus", "E", "groupevaplanno", group.getPkValue());
        Object a = rpt("R1", "E", p), b = rpt("R2", "E", p);
        // After the first of two reports is approved, the plan stays E and the group summary stays
        // "0". The second approval moves the plan to F and the group to "1".
        open("srm_approve", a).invokeOperation("confirm");
        assertEquals(asList("G", "E", "0", asList("true")), asList(get("srm_scorerpt", a, "bizstatus"), get("srm_evaplan", p.getPkValue(), "bizstatus"),
                get("srm_groupevaplan", group.getPkValue(), "cansumcalculate"), options("synsupgrade", "ishasright")));
        open("srm_approve", b).invokeOperation("confirm");
        assertEquals(asList("G", "F", "1"), asList(get("srm_scorerpt", b, "bizstatus"), get("srm_evaplan", p.getPkValue(), "bizstatus"),
                get("srm_groupevaplan", group.getPkValue(), "cansumcalculate")));
    }

    @Test
    void reviewAndApprovalFormsPresetTheCalculatedGradeAndPickGradesOfTheEvaluationType() {
        DynamicObject type = save("srm_evatype", "number", "E1");
        DynamicObject a = save("bd_evagrade", "name", "A", "evatype", type);
        save("bd_evagrade", "name", "B", "evatype", save("srm_evatype", "number", "E2"));
        Object report = save("srm_scorerpt", "calgrade", a).getPkValue();
        // Pairs of form and grade field. The "dy" dialogs open without a report, so they preset no
        // grade (0).
        String[][] forms = {{"srm_review", "supgrade"}, {"srm_approve", "auditgrade"}, {"srm_approvedy", "supgrade"}};
        for (String[] f : forms) {
            boolean dialog = f[0].endsWith("dy");
            // The evaluation type parameter limits the grade lookup, so only grade A of type E1 is
            // offered.
            FormView v = form(f[0], dialog ? null : report, "evatype", String.valueOf(type.getPkValue()));
            assertEquals(dialog ? 0L : a.getPkValue(), v.getModel().getDataEntity().getLong(f[1]));
            // Presetting the calculated grade must not mark the model changed.
            assertFalse(v.getModel().isDataChanged());
            ListShowParameter lookup = (ListShowParameter) v.selectF7(f[1], -1).getFormShowParameter();
            assertEquals("A", join(FormView.listRows("bd_evagrade", lookup), "name"));
        }
        // Opened without an evaluation type, the review form's lookup offers every grade.
        FormView open = open("srm_review", report);
        assertEquals("A,B", join(FormView.listRows("bd_evagrade", (ListShowParameter) open.selectF7("supgrade", -1).getFormShowParameter()), "name"));
    }

    @Test
    void firstReviewNeedsAnOpinionAndARejectLeavesThePlanUntilAllAreThrough() {
        DynamicObject p = save("srm_evaplan", "bizstatus", "D");
        Object a = rpt("R1", "D", p);
        rpt("R2", "D", p);
        FormView v = open("srm_review", a);
        // Rejecting without an opinion is refused. With one, the report goes to F and keeps the
        // opinion.
        assertFalse(v.clickItem("bar_reject", "reject"));
        assertEquals(asList("请先填写初审意见。"), v.notifications);
        v.getModel().setValue("cfmopinion", "no");
        assertTrue(v.clickItem("bar_reject", "reject"));
        v.invokeOperation("reject");
        // The plan stays D because its other report R2 has not been processed yet.
        assertEquals(asList("F", "no", "D"), asList(get("srm_scorerpt", a, "bizstatus"), get("srm_scorerpt", a, "cfmopinion"),
                get("srm_evaplan", p.getPkValue(), "bizstatus")));
    }

    @Test
    void approvalDialogNeedsAnOpinionAndAGradeWhenGradesSyncAndReturnsItsVerdict() {
        // With synsupgrade set, agreeing needs both an opinion and a grade. Rejecting and the
        // review dialog need only the opinion.
        FormView v = dialog("srm_approvedy", "synsupgrade", true);
        assertFalse(v.clickItem("bar_agree", "agree"));
        v.getModel().setValue("cfmopinion", "ok");
        assertFalse(v.clickItem("bar_agree", "agree"));
        assertEquals(asList("请先填写意见", "评估报告会更新供应商分级信息，核准等级不能为空，请填写。"), v.notifications);
        assertTrue(v.clickItem("bar_reject", "reject"));
        FormView review = dialog("srm_reviewdy", "synsupgrade", true);
        review.getModel().setValue("cfmopinion", "ok");
        assertTrue(review.clickItem("bar_agree", "agree"));
        DynamicObject grade = save("bd_evagrade", "name", "A");
        v.getModel().setValue("supgrade", grade);
        assertTrue(v.clickItem("bar_agree", "agree"));
        v.invokeOperation("agree");
        // Agreeing returns the opinion, grade id and "agree" to the parent and closes the dialog.
        assertEquals(map("cfmOption", "ok", "supgrade", grade.getPkValue(), "result", "agree"), v.returnData);
        assertTrue(v.closed);
    }

    @Test
    void directApprovalDialogNeedsAnOpinionAndReturnsItsVerdict() {
        FormView v = dialog("srm_directapprove");
        assertFalse(v.clickItem("bar_agree", "agree"));
        assertEquals(asList("请先填写意见"), v.notifications);
        v.getModel().setValue("cfmopinion", "no");
        assertTrue(v.clickItem("bar_reject", "reject"));
        v.invokeOperation("reject");
        // Rejecting returns only opinion and result, with no grade key, and closes the dialog.
        assertEquals(asList(map("cfmOption", "no", "result", "reject"), true), asList(v.returnData, v.closed));
    }

    @Test
    void agreedDialogSendsTheReportsMessages() {
        Object a = rpt("R1", "G", null);
        // Without "score_Id" the dialog sends no approval message. With ids, sendapprovemsg runs
        // with result "agree".
        dialog("srm_approvedy").invokeOperation("agree");
        assertFalse(ran("sendapprovemsg"));
        dialog("srm_approvedy", "score_Id", asList(a)).invokeOperation("agree");
        assertEquals(asList("agree"), options("sendapprovemsg", "result"));
    }

    @Test
    void groupReportOpensTheLinkedScoreReport() {
        FormView v = open("srm_groupscorerpt", null);
        // Opening the linked report cancels the default detail view and shows srm_scorerpt on that
        // pk.
        assertTrue(v.viewDetail("scorerptno", 7L).isCancel());
        BillShowParameter shown = (BillShowParameter) last(v);
        assertEquals(asList("srm_scorerpt", 7L), asList(shown.getFormId(), shown.getPkId()));
    }

    @Test
    void printsGiveARowPerIndexAndScorer() {
        Object pk = report("D");
        CustomPrintDataEntitiesArgs e = new CustomPrintDataEntitiesArgs("scorerpt", asList(pk));
        new SrmScorerptPrint().customPrintDataEntities(e);
        // One print row per index and scorer gives four rows, with U2's abstain row for I1 in
        // second place. isdeduct prints as 否/是, and a class or type without a name prints as null.
        assertEquals("Type1:Class1:I1:否:U1:100:50:40:80:-1:n0,Type1:Class1:I1:否:U2:100:50:40:null:null:null,"
                + "Type1:null:I2:是:U1:null:50:null:20:3:n1,null:null:I3:null:U1:null:50:null:10:null:n2",
                join(e.getDataEntities(), "indextype", "indexclass", "index", "isdeduct", "scorer", "indexscore", "weight",
                        "finalscore", "scorerscore", "value", "note"));
        CustomDataLoadEvent load = new CustomDataLoadEvent(new CustomDataSource("scorerpt", pk));
        new SrmScoreptNewPrint().loadCustomData(load);
        // The new print's first row lists its fields in insertion order. The I3 row holds only
        // fields with values, so empty ones are left out of its row set.
        assertEquals(asList("indextype=Type1", "indexclass=Class1", "indexscore=100", "isdeduct=否", "index=I1", "weight=50",
                "finalscore=40", "scorer=U1", "scorerweight=100", "value=-1", "scorerscore=80", "note=n0"), fields(load.getCustomDataRows().get(0)));
        assertEquals(asList("index=I3", "weight=50", "veto=2", "scorer=U1", "scorerweight=100", "scorerscore=10", "note=n2"),
                fields(load.getCustomDataRows().get(3)));
    }

    private static List<String> fields(DataRowSet row) {
        // Lists a print row as key=value pairs in the row set's own order.
        return row.entrySet().stream().map(f -> f.getKey() + "=" + f.getValue().getValue()).collect(Collectors.toList());
    }

    /** A score task of the plan for the supplier, with a scorer row (scorer, scored) for each pair given. */
    private static void task(DynamicObject plan, DynamicObject supplier, Object... scorers) {
        DynamicObject task = save("srm_score", "taskbillid", plan.getPkValue(), "supplier", supplier);
        // Takes scorers as (user, scored flag) pairs, and each pair gets its own entry row with
        // one sub row. An odd count leaves the last user without a flag and fails on the read past
        // the end.
        for (int i = 0; i < scorers.length; i += 2) {
            DynamicObject sub = task.getDynamicObjectCollection("entry").addNew().getDynamicObjectCollection("subentry").addNew();
            sub.set("scorer", scorers[i]);
            sub.set("scorerscored", scorers[i + 1]);
        }
        MemoryStore.save(task);
    }

    @Test
    void scoreResultShowsWhoScoredWhichSupplierRefreshesAndExports() throws Exception {
        DynamicObject s1 = save("bd_supplier", "name", "S1"), s2 = save("bd_supplier", "name", "S2");
        DynamicObject a = save("bos_user", "name", "UA"), b = save("bos_user", "name", "UB");
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("srm_evaplan");
        for (DynamicObject s : asList(s1, s2)) {
            p.getDynamicObjectCollection("entryentity").addNew().set("supplier", s);
        }
        // UA appears twice in the plan's scorers. The result shows only two scorer columns, with
        // scorer3 hidden.
        for (DynamicObject u : asList(a, b, a)) {
            p.getDynamicObjectCollection("entry_scorer").addNew().set("scorer", u);
        }
        MemoryStore.save(p);
        task(p, s1, a, true, b, false);
        task(p, s2, a, true, a, false);
        FormView v = dialog("srm_evaresult", "billid", p.getPkValue());
        EntryGrid grid = v.getControl("scorer_entry");
        assertEquals(asList("UA", "UB", true, false), asList(grid.getColumnProperty("scorer1", "header").toString(),
                v.getPageCache().get("scorer2"), v.visible.get("scorer2"), v.visible.get("scorer3")));
        // S2 has UA both scored and unscored and shows UNSCORED. UB has no row for S2, so the cell
        // stays null.
        assertEquals("S1:HAVASCORED:UNSCORED,S2:UNSCORED:null", join(v.getModel().getEntryEntity("scorer_entry"), "supplier.name", "scorer1", "scorer2"));
        MemoryStore.find("srm_score", new QFilter("supplier", "=", s2.getPkValue())).forEach(t -> MemoryStore.delete("srm_score", t.getPkValue()));
        task(p, s2, a, true);
        // Refresh rebuilds the grid from the stored tasks, so S2's new single scored task shows
        // HAVASCORED.
        v.clickItem("refresh", null);
        assertEquals("S1:HAVASCORED:UNSCORED,S2:HAVASCORED:null", join(v.getModel().getEntryEntity("scorer_entry"), "supplier.name", "scorer1", "scorer2"));

        v.invokeOperation("export");
        File file = new File(URI.create(v.downloads.get(0)));
        List<String> cells = new ArrayList<>(asList(file.getName()));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            book.getSheetAt(0).forEach(r -> r.forEach(c -> cells.add(c.getStringCellValue())));
        }
        // The export is an xlsx with a header row and one row per supplier. Status labels appear
        // in the sheet's language, and a null cell is written as an empty string.
        assertEquals(asList("评分结果.xlsx", "供应商", "UA", "UB", "S1", "已评分", "未评分", "S2", "已评分", ""), cells);
        // Deletes the file and then its directory, which must hold nothing else.
        assertTrue(file.delete() && file.getParentFile().delete());
    }

    @Test
    void overallOpinionIsAddedToTheTaskWithItsFiles() {
        DynamicObject task = save("srm_score", "billno", "T1");
        u1 = save("bos_user", "name", "U1");
        FormView v = dialog("srm_supoveralleva", "taskno", "T1", "userid", u1.getPkValue());
        v.getModel().setValue("cfmopinion", "fine");
        ((AttachmentPanel) v.getControl("attachmentpanelap")).bindData(asList(map("name", "a.pdf", "url", "/a")));
        // OK adds an entry row to the task with the given bill number. The row holds the scorer,
        // the opinion and the uploaded file, stored as a bd_attachment bound to srm_score's
        // "supoverallevaatt" key.
        v.click("btnok");
        DynamicObject row = MemoryStore.get("srm_score", task.getPkValue()).getDynamicObjectCollection("entryentity").get(0);
        DynamicObject file = MemoryStore.get("bd_attachment", row.getDynamicObjectCollection("supoverallevaatt").get(0).get("fbasedataid"));
        assertEquals(asList(u1.getPkValue(), "fine", "a.pdf", "srm_score", "supoverallevaatt", true), asList(row.getLong("evascorer_id"),
                row.getString("cfmopinion"), file.getString("name"), file.getString("entityNum"), file.getString("attKey"), v.closed));
    }
}
