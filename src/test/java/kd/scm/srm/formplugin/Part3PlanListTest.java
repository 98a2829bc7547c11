/*
 * Drives the list views of evaluation plans, batch plans and group plans. The tests check which
 * toolbar items and operations run for the selected rows and bill states, and which child forms
 * they open with what parameters. They also check whether the list reloads when those forms close.
 * list() opens a list view of one entity, and whileLockedByAnother holds an operation's mutex as
 * another user for one call. The last tests drive the end form itself, its confirm operation's
 * effect on scores and group plans, and the import plugin's org checks.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class Part3PlanListTest extends Fixture {
    /**
     * Rows come from openList; tests compare listRows after a child form closes to see whether the
     * list reloaded.
     */
    static FormView list(String entity) {
        FormView v = view(entity);
        v.openList();
        return v;
    }

    /** The view runs the operation while another user holds the bill's lock of it (so it fails); the lock is then freed. */
    static void whileLockedByAnother(FormView v, String entity, Object pk, String key) {
        // Takes the bill's mutex for this operation key before the view runs it; the finally frees
        // it even if the operation throws, so later tests are not blocked.
        MutexHelper.require(entity, pk, key, true, new StringBuilder());
        try {
            v.invokeOperation(key);
        } finally {
            MutexHelper.release(entity, key, String.valueOf(pk));
        }
    }

    @Test
    void terminateOnlyPlansBelowApprovedAndRefreshWhenTheEndFormCloses() {
        Object scoring = save("srm_evaplan", "bizstatus", "C").getPkValue();
        Object approved = save("srm_evaplan", "bizstatus", "F").getPkValue();
        FormView v = list("srm_evaplan");
        // No selection: refused without a notification.
        assertFalse(v.clickItem("tblterminate", "terminate"));
        assertTrue(v.notifications.isEmpty());
        // A plan in status F is refused with one notification; status C passes.
        assertFalse(v.select(approved).clickItem("tblterminate", "terminate"));
        assertEquals(1, v.notifications.size());
        assertTrue(v.select(scoring).clickItem("tblterminate", "terminate"));
        v.invokeOperation("terminate");
        BillShowParameter end = last(v);
        assertEquals("srm_evaplanend", end.getFormId());
        assertEquals(scoring, end.getPkId());
        assertEquals(ShowType.Modal, end.getOpenStyle().getShowType());
        // A third plan is stored before closing, so three rows show the list reloaded when the end
        // form closed.
        save("srm_evaplan", "bizstatus", "Z");
        v.closeChild(end, null);
        assertEquals(3, v.listRows.size());
    }

    @Test
    void pushOnlyAuditedPlansWaitingAndSendMessagesAfterASuccessfulPush() {
        Object ready = save("srm_evaplan", "billstatus", "C", "bizstatus", "B").getPkValue();
        Object saved = save("srm_evaplan", "billstatus", "A", "bizstatus", "B").getPkValue();
        FormView v = list("srm_evaplan");
        // Only billstatus C with bizstatus B passes; the saved plan gives one notification.
        assertFalse(v.clickItem("tblpush", "pushandsave"));
        assertFalse(v.select(saved).clickItem("tblpush", "pushandsave"));
        assertEquals(1, v.notifications.size());
        assertTrue(v.select(ready).clickItem("tblpush", "pushandsave"));
        v.invokeOperation("pushandsave");
        assertTrue(OperationServiceHelper.RUNS.contains("srm_evaplan:sendmsg"));
        OperationServiceHelper.RUNS.clear();
        // Adds a third plan so the row count below shows a reload.
        save("srm_evaplan", "bizstatus", "C");
        // The locked push is recorded but sends no message, and the list still reloads.
        whileLockedByAnother(v, "srm_evaplan", ready, "pushandsave");
        assertEquals(Arrays.asList("srm_evaplan:pushandsave"), OperationServiceHelper.RUNS);
        assertEquals(3, v.listRows.size());
    }

    @Test
    void resultsReportAndCalculationResultsOfTheChosenPlan() {
        Object scoring = save("srm_evaplan", "bizstatus", "C").getPkValue();
        Object approved = save("srm_evaplan", "bizstatus", "F").getPkValue();
        save("srm_cal_result", "evaplanid", scoring);
        save("srm_cal_result", "evaplanid", approved);
        FormView v = list("srm_evaplan");
        // queryresult with nothing selected is refused; queryreport on a plan in status C is
        // refused with a notification, while status F passes.
        assertFalse(v.clickItem("queryresult", null));
        assertFalse(v.select(scoring).clickItem("queryreport", null));
        assertEquals(1, v.notifications.size());
        v.clickItem("queryresult", null);
        FormShowParameter result = last(v);
        assertEquals("srm_evaresult", result.getFormId());
        assertEquals(scoring, result.getCustomParam("billid"));
        v.clickItem("queryautoresult", null);
        ListShowParameter calc = last(v);
        // The calculation result list shows only results of the chosen plan: one of the two
        // stored.
        assertEquals(1, FormView.listRows("srm_cal_result", calc).size());
        assertEquals(scoring, FormView.listRows("srm_cal_result", calc).get(0).get("evaplanid"));
        assertTrue(v.select(approved).clickItem("queryreport", null));
        assertEquals("srm_evaplanreport", last(v).getFormId());
        assertEquals(approved, last(v).getCustomParam("evplan.id"));
    }

    @Test
    void changeScorersAndUnpushOnOnePlanOnly() {
        Object a = save("srm_evaplan").getPkValue(), b = save("srm_evaplan").getPkValue();
        FormView v = list("srm_evaplan");
        // With two rows, unpush and changescorer are each refused with a notification and no form
        // opens.
        assertFalse(v.select(a, b).clickItem("unpush", "unpush"));
        v.invokeOperation("changescorer");
        assertEquals(2, v.notifications.size());
        assertTrue(v.shownForms.isEmpty());
        assertTrue(v.select(a).clickItem("unpush", "unpush"));
        v.invokeOperation("changescorer");
        FormShowParameter change = last(v);
        assertEquals("srm_changescorer", change.getFormId());
        assertEquals(a, change.getCustomParam("billid"));
        assertEquals("srm_evaplan", change.getCustomParam("evaplantype"));
        // Closing with no data adds nothing; closing with data adds the third notification.
        v.closeChild(change, null);
        v.closeChild(change, "done");
        assertEquals(3, v.notifications.size());
    }

    @Test
    void batchPlanListActsOnOnePlanAndFollowsItsOperations() {
        Object a = save("srm_evaplan_batch").getPkValue(), b = save("srm_evaplan_batch").getPkValue();
        FormView v = list("srm_evaplan_batch");
        for (String item : new String[]{"tblunpush", "tblpush", "tblurgemsg", "tblterminate"}) {
            // Each item refuses two different plans but accepts one plan selected twice, so the
            // check counts distinct keys; four notifications, one per item.
            assertFalse(v.select(a, b).clickItem(item, null));
            assertTrue(v.select(a, a).clickItem(item, null));
        }
        assertEquals(4, v.notifications.size());
        v.invokeOperation("pushandsave");
        assertTrue(OperationServiceHelper.RUNS.contains("srm_evaplan_batch:sendmsg"));
        // queryreport takes the first selected key as evplan.id and joins the two distinct keys in
        // evplanIdStr.
        v.select(b, a, b).invokeOperation("queryreport");
        assertEquals("srm_evaplanbatchreport", last(v).getFormId());
        assertEquals(b, last(v).getCustomParam("evplan.id"));
        assertEquals(2, ((String) last(v).getCustomParam("evplanIdStr")).split(",").length);
        v.select(a).invokeOperation("terminate");
        BillShowParameter end = last(v);
        assertEquals("srm_evaplanbatch_end", end.getFormId());
        assertEquals(a, end.getPkId());
        save("srm_evaplan_batch");
        v.closeChild(end, null);
        assertEquals(3, v.listRows.size());
    }

    @Test
    void groupPlanListChecksOneRowAndTheReportCodeRuleAndOpensItsForms() {
        Object a = save("srm_groupevaplan", "type", "3").getPkValue(), b = save("srm_groupevaplan").getPkValue();
        FormView v = list("srm_groupevaplan");
        // Two rows are refused for urge and terminate; sumcalculate without an enabled code rule
        // gives the third notification.
        assertFalse(v.select(a, b).clickItem("tblurgemessage", null));
        assertFalse(v.select(a, b).invokeOperation("terminate").isSuccess());
        assertFalse(v.select(a).clickItem("tblsumcalculate", null));
        assertEquals("集团评估报告单编码规则被禁用，请先去启用其编码规则。", v.notifications.get(2));
        save("bos_coderule", "bizobject", "srm_groupscorerpt", "enable", true);
        // With the rule in place it passes without opening a form.
        assertTrue(v.clickItem("tblsumcalculate", null));
        assertTrue(v.shownForms.isEmpty());
        v.invokeOperation("queryexeclist");
        assertEquals("srm_groupevaplanreport", last(v).getFormId());
        v.invokeOperation("queryexecovlist");
        assertEquals("srm_groupevaplanovreport", last(v).getFormId());
        // The overview report gets plan a's key and its type 3.
        assertEquals(Arrays.asList(a, "3"), Arrays.asList(last(v).getCustomParam("groupevplanid"), last(v).getCustomParam("type")));
        v.invokeOperation("terminate");
        BillShowParameter end = last(v);
        assertEquals(Arrays.asList("srm_groupevaplan_end", a), Arrays.asList(end.getFormId(), end.getPkId()));
        v.closeChild(end, null);
        v.closeChild(end, "opinion");
        // Only the close with an opinion adds the success notification.
        assertEquals(Arrays.asList("终止成功。"), v.notifications.subList(3, v.notifications.size()));
    }

    @Test
    void endOpinionOfAGroupPlanTerminatedFromItsListIsRequiredThenSavedAndReturned() {
        FormView v = list("srm_groupevaplan");
        // Both buttons behave alike: refused without an opinion, then they store cfmopinion on the
        // plan, return it and close the form.
        for (String button : new String[]{"bar_confirm", "bar_reject"}) {
            Object pk = save("srm_groupevaplan").getPkValue();
            v.select(pk).invokeOperation("terminate");
            BillShowParameter shown = last(v);
            // Opens the shown end form as a child of the list view.
            FormView end = view(shown.getFormId()).showParameter(shown, v);
            end.open(shown.getPkId());
            assertFalse(end.clickItem(button, null));
            assertEquals(Arrays.asList("请填写终止意见。"), end.notifications);
            end.getModel().setValue("cfmopinion", button);
            assertTrue(end.clickItem(button, null));
            assertEquals(Arrays.asList(button, button, true), Arrays.asList(
                    MemoryStore.get("srm_groupevaplan", pk).getString("cfmopinion"), end.returnData, end.closed));
            // Handing the returned opinion back gives one success notification per round.
            v.closeChild(shown, end.returnData);
        }
        assertEquals(Arrays.asList("终止成功。", "终止成功。"), v.notifications);
    }

    @Test
    void confirmingAnEndEndsTheScoresAndLetsTheGroupSumWhenAllItsPlansAreDone() {
        DynamicObject group = save("srm_groupevaplan"), other = save("srm_groupevaplan");
        // group holds one plan in C and one already Z; other holds one in C and one in B, so other
        // is not finished after open ends.
        DynamicObject plan = save("srm_evaplan", "bizstatus", "C", "groupevaplanno", group);
        DynamicObject done = save("srm_evaplan", "bizstatus", "Z", "groupevaplanno", group);
        DynamicObject open = save("srm_evaplan", "bizstatus", "C", "groupevaplanno", other);
        save("srm_evaplan", "bizstatus", "B", "groupevaplanno", other);
        // A score of plan in status C that confirming the end must close.
        Object score = save("srm_score", "taskbillid", plan.getPkValue(), "bizstatus", "C").getPkValue();
        save("srm_scorerpt", "taskbillid", plan.getPkValue(), "bizstatus", "G");
        save("srm_scorerpt", "taskbillid", done.getPkValue(), "bizstatus", "Z");
        save("srm_scorerpt", "taskbillid", open.getPkValue(), "bizstatus", "G");
        FormView v = list("srm_evaplan");
        for (DynamicObject p : new DynamicObject[]{plan, open}) {
            assertTrue(v.select(p.getPkValue()).clickItem("tblterminate", "terminate"));
            v.invokeOperation("terminate");
            BillShowParameter shown = last(v);
            FormView end = view(shown.getFormId()).showParameter(shown, v);
            end.open(shown.getPkId());
            // Both plans end through confirm with the opinion stop.
            end.getModel().setValue("cfmopinion", "stop");
            end.invokeOperation("confirm");
            v.closeChild(shown, null);
        }
        DynamicObject ended = MemoryStore.get("srm_score", score);
        // The score becomes Z in bizstatus and cfmstatus, keeps the opinion, records terminater 1
        // and gets a date.
        assertEquals(Arrays.asList("Z", "Z", "stop", "1"), Arrays.asList(ended.get("bizstatus"), ended.get("cfmstatus"),
                ended.get("termination"), ended.get("terminater")));
        assertNotNull(ended.get("terminatedate"));
        // All of group's plans are done, so cansumcalculate is 1; other still has its B plan and
        // stays null.
        assertEquals("1", MemoryStore.get("srm_groupevaplan", group.getPkValue()).get("cansumcalculate"));
        assertNull(MemoryStore.get("srm_groupevaplan", other.getPkValue()).get("cansumcalculate"));
        DynamicObject third = save("srm_groupevaplan");
        Object p3 = save("srm_evaplan", "bizstatus", "Z", "groupevaplanno", third).getPkValue();
        save("srm_scorerpt", "taskbillid", p3, "bizstatus", "G");
        // Confirm run directly on an already ended plan and p3, whose group has only that Z plan,
        // also marks the third group.
        OperationServiceHelper.executeOperate("confirm", "srm_evaplanend", new Object[]{plan.getPkValue(), p3}, null);
        assertEquals("1", MemoryStore.get("srm_groupevaplan", third.getPkValue()).get("cansumcalculate"));
    }

    @Test
    void importedPlansWithoutOrgNeedACurrentPurchaseOrgWithAddPermission() {
        // Org 1 is not a purchase org; 2 is but has no permission row; 3 is and has the permission
        // row for user 1 on srm_evaplan.
        save("bos_org", "id", 1L, "fispurchase", false);
        save("bos_org", "id", 2L, "fispurchase", true);
        save("bos_org", "id", 3L, "fispurchase", true);
        save("perm_orgperm", "user", 1L, "entity", "srm_evaplan", "permitem", "47156aff000000ac", "org", 3L);
        String[] logs = new String[3];
        try {
            for (long org = 1; org <= 3; org++) {
                // Runs the import as orgs 1, 2 and 3: the row with an org always stays; the row
                // without one (rowNum 7) is dropped and logged unless the org is 3.
                RequestContext.get().setOrgId(org);
                JSONObject withOrg = new JSONObject();
                withOrg.put("org", new JSONObject());
                JSONObject without = new JSONObject();
                without.put("rowNum", 7);
                List<ImportBillData> rows = new java.util.ArrayList<>(Arrays.asList(new ImportBillData(withOrg), new ImportBillData(without)));
                ImportLogger logger = new ImportLogger();
                new SrmEvaplanImportPlugin().beforeSave(rows, logger);
                assertEquals(org == 3 ? 2 : 1, rows.size());
                assertEquals(withOrg, rows.get(0).getData());
                assertEquals(org == 3 ? 0 : 1, logger.getFailed());
                logs[(int) org - 1] = String.join("", logger.logs);
            }
        } finally {
            // Puts org 1 back for later tests.
            RequestContext.get().setOrgId(1L);
        }
        // Org 1 fails on the purchase-org function and org 2 on the add permission, each log
        // prefixed by row number 7; org 3 logs nothing.
        assertArrayEquals(new String[]{"7: 当前组织没有采购组织职能权限，不允许引入。", "7: 当前组织没有评估计划的新增权限，不允许引入。", ""}, logs);
    }
}
