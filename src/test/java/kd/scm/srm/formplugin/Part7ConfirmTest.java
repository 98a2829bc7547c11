/*
 * Tests the confirm buttons on the examination, improvement and quality bill forms and lists, the
 * copy limits on bills with a source, and the accordance picker. Each test saves bills into the
 * store with chosen status fields and opens them through open or list. It then clicks a toolbar
 * item and checks the boolean result and the first notification. After the confirm operation it
 * reads the last shown form through opened. It also checks what closing that child form does to
 * the model, the list rows and OperationServiceHelper.RUNS.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Examination, improvement and quality bills: confirming them, copying them, and the accordance picker. */
class Part7ConfirmTest extends Part7Test {
    /**
     * The asserts build each confirm form id by appending "cfm" to these ids, e.g. srm_examinecfm.
     */
    static final String EXAMINE = "srm_examine", IMPROVE = "srm_improve";

    private static FormView list(String entity) {
        // The view is opened as a list so the tests can select rows and click the list toolbar
        // item tblconfirm.
        FormView v = view(entity);
        v.openList();
        return v;
    }

    /** The confirm form opened after the confirm operation: its form, bill, status, kind and callback. */
    private static String opened(FormView v) {
        // Takes the most recently shown form and casts it to BillShowParameter, so this throws if
        // the last form shown is not a bill. It joins form id, pk, status, show type and callback
        // id with slashes, e.g. srm_improvecfm/<pk>/EDIT/Modal/callbackid.
        BillShowParameter p = (BillShowParameter) v.shownForms.get(v.shownForms.size() - 1);
        return p.getFormId() + "/" + p.getPkId() + "/" + p.getBillStatus() + "/" + p.getOpenStyle().getShowType() + "/" + p.getCloseCallBack().getActionId();
    }

    @Test
    void examineAndImproveConfirmOnlyInTheirStatusAndOutsideWorkflow() {
        for (String e : new String[]{EXAMINE, IMPROVE}) {
            // An unsaved bill (null pk) refuses confirm without any notification.
            FormView v = open(e, null);
            assertFalse(v.clickItem("bar_confirm", "confirm"));
            assertTrue(v.notifications.isEmpty());
            // confirmstatus A is refused with a message that differs between the two entities.
            v = open(e, id(save(e, "confirmstatus", "A")));
            assertFalse(v.clickItem("bar_confirm", "confirm"));
            assertEquals(e.equals(EXAMINE) ? "该单据确认状态不是已确认，不能处理。" : "该单据不在改善提交状态，不能审批。", v.notifications.get(0));
            DynamicObject bill = save(e, "confirmstatus", "B");
            v = open(e, id(bill));
            assertTrue(v.clickItem("bar_confirm", "confirm"));
            v.invokeOperation("confirm");
            assertEquals(e + "cfm/" + id(bill) + "/EDIT/Modal/callbackid", opened(v));
            v.getModel().setValue("note", "x");
            // Closing the confirm form with "ok" reloads the bill, so the unsaved note value is
            // gone. Only the examination form also records its resultconfirm operation.
            v.closeChild(v.shownForms.get(0), "ok");
            assertNull(v.getModel().getValue("note"));
            assertEquals(e.equals(EXAMINE), OperationServiceHelper.RUNS.contains(e + ":resultconfirm"));
            save("wf_processinstance", "businesskey", String.valueOf(id(bill)));
            // A process instance keyed by the bill id makes examination refuse confirm while
            // improvement still accepts it.
            assertEquals(e.equals(EXAMINE), !v.clickItem("bar_confirm", "confirm"));
        }
    }

    @Test
    void examineAndImproveTakeTheBizPartnerCopyWithoutSourceAndStartClean() {
        for (String e : new String[]{EXAMINE, IMPROVE}) {
            DynamicObject partner = save("bd_bizpartner", "name", "P");
            FormView v = open(e, id(save(e, "srcbillid", "9", "supplier", save("bd_supplier", "name", "S"))));
            // Picking a supplier copies its business partner. Clearing the supplier afterwards
            // keeps the partner.
            v.getModel().setValue("supplier", save("bd_supplier", "name", "T", "bizpartner", partner));
            assertEquals(id(partner), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
            v.getModel().setValue("supplier", null);
            assertNotNull(v.getModel().getValue("bizpartner"));
            // srcbillid 9 makes the bill uncopyable.
            assertFalse(v.invokeOperation("copy").isSuccess());
            assertEquals("只能复制数据来源为空的单据。", v.notifications.get(0));
            v.invokeOperation("new");
            // A new bill has empty, non-null source id and number: null would print as "null", not
            // give "/".
            assertEquals("/", v.getModel().getValue("srcbillid") + "/" + v.getModel().getValue("srcbillno"));
            assertTrue(v.invokeOperation("copy").isSuccess());
            v = open(e, null);
            assertEquals("tabpageap", ((Tab) v.getControl("tabap")).getCurrentTab());
        }
        // The right pane stays hidden until an approval record with a process instance exists for
        // the bill.
        assertTrue(((SplitContainer) open(EXAMINE, null).getControl("splitcontainerap")).isHidden(SplitDirection.right));
        DynamicObject bill = save(EXAMINE, "name", "X");
        save("wf_approvalrecord", "businesskey", String.valueOf(id(bill)), "processinstanceid", "1");
        assertFalse(((SplitContainer) open(EXAMINE, id(bill)).getControl("splitcontainerap")).isHidden(SplitDirection.right));
    }

    @Test
    void qualityConfirmNeedsAnAuditedBill() {
        // Quality bills need billstatus C (audited). B is refused with a message.
        FormView v = open("srm_quality", id(save("srm_quality", "billstatus", "B")));
        assertFalse(v.clickItem("bar_confirm", "confirm"));
        assertEquals("该单据状态不为已审核，不能审批。", v.notifications.get(0));
        DynamicObject bill = save("srm_quality", "billstatus", "C");
        v = open("srm_quality", id(bill));
        assertTrue(v.clickItem("bar_confirm", "confirm"));
        v.invokeOperation("confirm");
        assertEquals("srm_qualitycfm/" + id(bill) + "/EDIT/Modal/callbackid", opened(v));
        v.getModel().setValue("note", "x");
        // Closing with a null action id still reloads the bill and drops the note.
        v.closeChild(v.shownForms.get(0), null);
        assertNull(v.getModel().getValue("note"));
    }

    @Test
    void listsConfirmTheSelectedBillInItsStatus() {
        // Each case holds the entity, its status field, the accepted value and the refusal
        // message. Quality uses cfmstatus and accepts A.
        Object[][] cases = {{EXAMINE, "confirmstatus", "B", "该单据确认状态不是已确认，不能处理。"},
                {IMPROVE, "confirmstatus", "B", "该单据不在改善提交状态，不能审批。"}, {"srm_quality", "cfmstatus", "A", "该单据已审批，不能再次审批。"}};
        for (Object[] c : cases) {
            String e = (String) c[0];
            FormView v = list(e);
            assertFalse(v.clickItem("tblconfirm", "confirm"));
            // Status X is refused even though billstatus is C.
            assertFalse(v.select(id(save(e, c[1], "X", "billstatus", "C"))).clickItem("tblconfirm", "confirm"));
            assertEquals(c[3], v.notifications.get(0));
            DynamicObject bill = save(e, c[1], c[2], "billstatus", "C");
            assertTrue(v.select(id(bill)).clickItem("tblconfirm", "confirm"));
            v.invokeOperation("confirm");
            assertEquals(e + "cfm/" + id(bill) + "/EDIT/Modal/callbackid", opened(v));
            // A third bill saved while the confirm form is open shows up after closing it
            // refreshes the list. The quality list then holds 2 rows where the other lists hold 3.
            save(e, "billstatus", "A");
            v.closeChild(v.shownForms.get(0), null);
            assertEquals(e.equals("srm_quality") ? 2 : 3, v.listRows.size());
        }
        DynamicObject flowing = save(EXAMINE, "confirmstatus", "B");
        // On the list, a running process instance blocks confirm on an examination bill that is
        // otherwise in the accepted status B.
        save("wf_processinstance", "businesskey", String.valueOf(id(flowing)));
        FormView v = list(EXAMINE);
        assertFalse(v.select(id(flowing)).clickItem("tblconfirm", "confirm"));
        assertEquals("单据已在流程中流转，不能确认考核结果。", v.notifications.get(0));
    }

    @Test
    void listsCopyOnlyBillsWithoutSource() {
        for (String e : new String[]{EXAMINE, IMPROVE}) {
            FormView v = list(e);
            assertFalse(v.select(id(save(e, "srcbillid", "7"))).invokeOperation("copy").isSuccess());
            assertEquals("只能复制数据来源为空的单据。", v.notifications.get(0));
            // A source id of a single space counts as empty, so copy succeeds.
            assertTrue(v.select(id(save(e, "srcbillid", " "))).invokeOperation("copy").isSuccess());
        }
    }

    @Test
    void accordancePickerShowsScoresAndReturnsTheChoice() {
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("number", "I01");
        p.setCustomParam("name", "Index");
        // accordanceList maps a caption to a map from item value to score. Here Good maps A to 10.
        p.setCustomParam("accordanceList", Collections.singletonList(Collections.singletonMap("Good", Collections.singletonMap("A", BigDecimal.TEN))));
        FormView v = view("srm_selectaccordance").showParameter(p, null);
        v.open(null);
        assertEquals("I01/Index", v.getModel().getValue("billno") + "/" + v.getModel().getValue("name"));
        // The combo item takes its caption from the outer key and its value from the inner key.
        ComboItem item = ((ComboEdit) v.getControl("accordance")).getComboItems().get(0);
        assertEquals("Good/A", item.getCaption() + "/" + item.getValue());
        v.click("btnok");
        // Pressing OK with nothing chosen only notifies and leaves the form open.
        assertEquals("请选择符合项值。", v.notifications.get(0));
        v.getModel().setValue("accordance", "A");
        // Choosing A fills score with the text of its BigDecimal.
        assertEquals("10", v.getModel().getValue("score"));
        v.click("btnok");
        assertTrue(v.closed);
        // OK closes the form and returns the chosen value.
        assertEquals("A", v.returnData);
    }
}
