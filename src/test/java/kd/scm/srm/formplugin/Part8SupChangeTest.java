/*
 * Tests the supplier change bill srm_supchange in its list and bill forms, together with the
 * confirm dialog srm_supchgcfm and the workflow listener that copies approval opinions. Effect
 * processing is checked through the operations recorded in OperationServiceHelper.RUNS, which
 * confirmed() pairs with the opinion in RUN_OPTIONS. The confirm dialog's reply is simulated by
 * passing an answer() map to closeChild.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;

class Part8SupChangeTest extends Fixture {
    /** The confirm operations run on change bills, with their opinions, as "key:opinion". */
    private static String confirmed() {
        // RUNS and RUN_OPTIONS are read at the same index, so an entry's options belong to the
        // operation recorded there. substring(14) drops the 14 characters of "srm_supchange:",
        // leaving for example "cfgcfmagree".
        List<String> runs = new ArrayList<>();
        for (int i = 0; i < OperationServiceHelper.RUNS.size(); i++) {
            if (OperationServiceHelper.RUNS.get(i).startsWith("srm_supchange:cfgcfm")) {
                runs.add(OperationServiceHelper.RUNS.get(i).substring(14) + ":"
                        + OperationServiceHelper.RUN_OPTIONS.get(i).getVariableValue("opinion"));
            }
        }
        return runs.toString();
    }

    /**
     * Mimics the confirm dialog's return map. For example, result "B" gives opinion "ok B", which
     * confirmed() then reports.
     */
    private static Map<String, String> answer(String result) {
        Map<String, String> m = new HashMap<>();
        m.put("opKey", "confirm");
        m.put("result", result);
        m.put("opinion", "ok " + result);
        return m;
    }

    /**
     * The bill number is "CH-" plus the status, so "A" gives "CH-A". The origin is "1".
     */
    private static DynamicObject change(String billstatus, String cfmstatus, DynamicObject supplier) {
        return save("srm_supchange", "billno", "CH-" + billstatus, "billstatus", billstatus, "cfmstatus", cfmstatus, "supplier", supplier,
                "origin", "1");
    }

    private static FormView list() {
        FormView v = view("srm_supchange");
        v.openList();
        return v;
    }

    @Test
    void changeListShowsSupplierChangesAndAuditedOnesOfTheBuyer() {
        // The origin "2" row shows in any status, while origin "1" rows show only in C, D and E,
        // giving "sCDE".
        save("srm_supchange", "billno", "s", "origin", "2", "billstatus", "A");
        for (String status : new String[]{"A", "B", "C", "D", "E"}) {
            save("srm_supchange", "billno", status, "origin", "1", "billstatus", status);
        }
        StringBuilder shown = new StringBuilder();
        list().listRows.forEach(r -> shown.append(r.getString("billno")));
        assertEquals("sCDE", shown.toString());
    }

    @Test
    void changeListPutsAnAuditedPendingChangeIntoEffect() {
        DynamicObject sup = save("srm_supplier", "name", "s");
        // open has bill status A and pending has C, and both have cfmstatus A.
        DynamicObject open = change("A", "A", sup), pending = change("C", "A", sup);
        FormView v = list();
        // With nothing selected, chgeffect opens nothing and shows no message.
        v.invokeOperation("chgeffect");
        assertTrue(v.shownForms.isEmpty() && v.notifications.isEmpty());
        v.select(open.getPkValue()).invokeOperation("chgeffect");
        // A bill that is not audited is refused with a message that only audited, pending changes
        // can take effect.
        assertEquals("只有单据状态为已审核, 生效状态为待处理的变更单才能进行生效处理。", v.notifications.get(0));
        v.select(pending.getPkValue()).invokeOperation("chgeffect");
        FormShowParameter dialog = v.shownForms.get(0);
        // The confirm dialog opens modal with action id callbackid, and the bill id is cached as a
        // string for the callback.
        assertEquals("srm_supchgcfm/Modal/callbackid", dialog.getFormId() + "/" + dialog.getOpenStyle().getShowType() + "/"
                + dialog.getCloseCallBack().getActionId());
        assertEquals(String.valueOf(pending.getPkValue()), v.getPageCache().get("billid"));
        // Result B runs cfgcfmagree and result C runs cfgcfmunagree, each with its opinion, while
        // closing with no data runs nothing.
        v.closeChild(dialog, answer("B"));
        v.closeChild(dialog, answer("C"));
        v.closeChild(dialog, null);
        assertEquals("[cfgcfmagree:ok B, cfgcfmunagree:ok C]", confirmed());
    }

    @Test
    void changeListQuickChangeOpensTheSupplierChangeForm() {
        DynamicObject sup = save("srm_supplier", "name", "s");
        DynamicObject draft = change("A", "A", sup);
        FormView v = list();
        v.select(draft.getPkValue()).invokeOperation("quickchange");
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        // Quick change opens srm_supplierchg for the change's supplier and passes the change's id
        // and bill number.
        assertEquals("srm_supplierchg/" + sup.getPkValue(), shown.getFormId() + "/" + shown.getPkId());
        assertEquals(draft.getPkValue(), shown.getCustomParam("supchange_id"));
        assertEquals("CH-A", shown.getCustomParam("supchange_billno"));
        DynamicObject done = change("C", "B", save("srm_supplier", "name", "t"));
        v.select(done.getPkValue()).invokeOperation("quickchange");
        // For a bill with status C and cfmstatus B, the form still opens but without the bill
        // number.
        assertNull(v.shownForms.get(1).getCustomParam("supchange_billno"));
        DynamicObject submitted = change("B", "A", sup);
        v.select(submitted.getPkValue()).invokeOperation("quickchange");
        // A submitted bill opens nothing new and gets a message saying it cannot be quick-changed.
        assertEquals(2, v.shownForms.size());
        assertEquals("已提交的变更单不能快速变更。", v.notifications.get(0));
    }

    private static FormView bill(DynamicObject change) {
        return open("srm_supchange", change.getPkValue());
    }

    @Test
    void changeBillGoesIntoEffectWithAnOpinion() {
        DynamicObject sup = save("srm_supplier", "name", "s");
        // A bill whose cfmstatus is already B gets one notification instead of the dialog.
        FormView v = bill(change("C", "B", sup));
        v.invokeOperation("chgeffect");
        assertEquals(1, v.notifications.size());
        v = bill(change("C", "A", sup));
        v.invokeOperation("chgeffect");
        v.closeChild(v.shownForms.get(0), answer("B"));
        assertEquals("[cfgcfmagree:ok B]", confirmed());
    }

    @Test
    void changeBillQuickChangeAndRefreshAfterSubmit() {
        DynamicObject sup = save("srm_supplier", "name", "s");
        FormView v = bill(change("A", "A", sup));
        // From the bill form, quick change opens in a main new tab and closes the bill.
        v.invokeOperation("quickchange");
        assertEquals("CH-A", v.shownForms.get(0).getCustomParam("supchange_billno"));
        assertEquals(ShowType.MainNewTabPage, v.shownForms.get(0).getOpenStyle().getShowType());
        assertTrue(v.closed);
        v = bill(change("A", "A", sup));
        DynamicObject before = v.getModel().getDataEntity();
        v.invokeOperation("submit");
        // Submit reloads the data entity, so the model holds a new object with status B. A later
        // quick change keeps the bill open.
        assertNotSame(before, v.getModel().getDataEntity());
        assertEquals("B", v.getModel().getValue("billstatus"));
        v.invokeOperation("quickchange");
        assertFalse(v.closed);
    }

    @Test
    void changeBillHidesEmptyAttachmentPairsPicturesAndApproval() {
        // Each config pairs a new and an old attachment key with the container that shows them.
        save("srm_chgfieldconfig", "fieldtype", "attachment", "fieldkey", "newatt", "oldfieldkey", "oldatt", "container", "advnew");
        save("srm_chgfieldconfig", "fieldtype", "attachment", "fieldkey", "newlic", "oldfieldkey", "oldlic", "container", "advlic");
        DynamicObject c = change("A", "A", null);
        // Only oldlic has a file, so advnew is hidden while advlic is never touched.
        save("bos_attachment", "formid", "srm_supchange", "interid", String.valueOf(c.getPkValue()), "attachkey", "oldlic", "uid", "u");
        FormView v = bill(c);
        assertEquals(false, v.visible.get("advnew"));
        assertNull(v.visible.get("advlic"));
        // Without approval records or picture rows, advconap3 is hidden and the right split panel
        // is collapsed. After adding both and reopening, neither is hidden.
        assertEquals(false, v.visible.get("advconap3"));
        assertTrue(((SplitContainer) v.getControl("splitcontainerap")).isHidden(SplitDirection.right));
        save("wf_approvalrecord", "businesskey", String.valueOf(c.getPkValue()), "activityid", "n1", "message", "ok");
        c.getDynamicObjectCollection("picchangedentry").addNew();
        MemoryStore.save(c);
        v = bill(c);
        assertNull(v.visible.get("advconap3"));
        assertFalse(((SplitContainer) v.getControl("splitcontainerap")).isHidden(SplitDirection.right));
    }

    @Test
    void changeBillTakesTheBusinessPartnerOfTheSupplier() {
        DynamicObject bp = save("bd_bizpartner", "name", "bp");
        FormView v = bill(change("A", "A", null));
        // Setting a supplier copies its business partner, and clearing the supplier keeps the last
        // partner.
        v.getModel().setValue("supplier", save("srm_supplier", "bizpartner", bp));
        assertEquals(bp.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
        v.getModel().setValue("supplier", null);
        assertNotNull(v.getModel().getValue("bizpartner"));
    }

    @Test
    void confirmDialogReturnsOpinionAndResult() {
        FormView v = open("srm_supchgcfm", null);
        v.getModel().setValue("opinion", "fine");
        v.getModel().setValue("result", "B");
        v.invokeOperation("confirm");
        // The dialog returns opKey confirm, the result and the typed opinion, then closes.
        assertEquals(answerOf("fine", "B"), v.returnData);
        assertTrue(v.closed);
    }

    private static Map<String, String> answerOf(String opinion, String result) {
        // Reuses answer() and replaces only the opinion.
        Map<String, String> m = answer(result);
        m.put("opinion", opinion);
        return m;
    }

    @Test
    void workflowCopiesTheLastNodesOpinionsIntoTheChange() {
        DynamicObject c = change("B", "A", null);
        String key = String.valueOf(c.getPkValue());
        // n2 has records in two process instances, and n1 is another node.
        save("wf_approvalrecord", "businesskey", key, "processinstanceid", "p1", "activityid", "n1", "message", "first");
        save("wf_approvalrecord", "businesskey", key, "processinstanceid", "p1", "activityid", "n2", "message", "ok");
        save("wf_approvalrecord", "businesskey", key, "processinstanceid", "p2", "activityid", "n2", "message", "fine");
        // With last node n2, the messages of n2's records are joined, each followed by ";", and
        // stored quoted: "ok;fine;".
        new SrmSupplierChangeUpDateWorkFlowData().notify(new AgentExecution(key, Collections.singletonMap("lastUserDealNode", "n2")));
        assertEquals("\"ok;fine;\"", MemoryStore.get("srm_supchange", c.getPkValue()).getString("cfmopinion"));
        // A 300-character message stored for node n3 leaves cfmopinion at 255 characters.
        save("wf_approvalrecord", "businesskey", key, "activityid", "n3", "message", String.join("", Collections.nCopies(300, "x")));
        new SrmSupplierChangeUpDateWorkFlowData().notify(new AgentExecution(key, Collections.singletonMap("lastUserDealNode", "n3")));
        assertEquals(255, MemoryStore.get("srm_supchange", c.getPkValue()).getString("cfmopinion").length());
        // An unknown business key creates no change bill.
        new SrmSupplierChangeUpDateWorkFlowData().notify(new AgentExecution("99", Collections.singletonMap("lastUserDealNode", "n3")));
        assertNull(MemoryStore.get("srm_supchange", 99L));
    }
}
