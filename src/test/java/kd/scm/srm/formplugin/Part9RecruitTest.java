/*
 * Tests the supplier recruitment bill through its edit form, its list, and the end dialog that
 * closes a recruitment. bill() stores a recruitment with a given bill status, project status and
 * publish flag. Each test opens it through edit() or list() and checks the boolean that clickItem
 * returns, along with notifications, shown child forms and stored fields. The edit form keeps a
 * rich-text editor in step with the content field and switches a status tab by project status.
 * end() drives the end dialog to its Yes answer, and the result is written back to the stored
 * bill.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part9RecruitTest extends Fixture {
    /**
     * The one flag sets both pushnotice and push1688, so a bill counts as published to both
     * channels or to neither. billstatus C is audited and bizstatus B is recruiting, as the
     * notices below show.
     */
    private static DynamicObject bill(String billstatus, String bizstatus, int pushed) {
        return save("srm_recruit", "billstatus", billstatus, "bizstatus", bizstatus, "pushnotice", pushed, "push1688", pushed,
                "content", "<p>notice</p>");
    }

    private static FormView edit(Object pk) {
        return open("srm_recruit", pk);
    }

    private static String editor(FormView v) {
        return v.<RichTextEditor>getControl("richtexteditorap").getText();
    }

    private static String tab(FormView v) {
        return v.<Tab>getControl("status_tabap").getCurrentTab();
    }

    @Test
    void newBillTakesLoginOrgAndEmptyAnnouncement() {
        // The login org set here is the org a new bill takes.
        RequestContext.get().setOrgId(save("bos_org", "name", "HQ").getLong("id"));
        FormView v = edit(null);
        assertEquals("HQ", v.getModel().getDataEntity().getString("org.name"));
        // A new bill starts with an empty editor text and an empty content, not null.
        assertEquals("", editor(v));
        assertEquals("", v.getModel().getValue("content"));
    }

    @Test
    void announcementGoesBetweenEditorAndContentAndStatusTabFollows() {
        DynamicObject b = bill("A", "A", 0);
        FormView v = edit(b.getPkValue());
        assertEquals("<p>notice</p>", editor(v));
        // The tab id follows the project status: A shows atab, B shows btab and C shows ctab.
        assertEquals("atab", tab(v));
        // Filling the editor on load must not mark the model as changed.
        assertFalse(v.getModel().isDataChanged());
        // The editor text is copied into content on save.
        v.<RichTextEditor>getControl("richtexteditorap").setText("<p>new</p>");
        v.invokeOperation("save");
        assertEquals("<p>new</p>", MemoryStore.get("srm_recruit", b.getPkValue()).getString("content"));
        // After audit the tab moves to btab and the editor keeps its text.
        v.getModel().setValue("bizstatus", "B");
        v.invokeOperation("audit");
        assertEquals("btab", tab(v));
        assertEquals("<p>new</p>", editor(v));
    }

    @Test
    void publishOnlyARecruitingBillNotPublishedYet() {
        // clickItem returns whether the operation went ahead. An audited, recruiting bill that has
        // not been published may publish to either channel.
        assertTrue(edit(bill("C", "B", 0).getPkValue()).clickItem("bar_push", "push"));
        assertTrue(edit(bill("C", "B", 0).getPkValue()).clickItem("bar_push1688", "push1688"));
        // Once the bill is published, both channels are refused. The second notice, from the 1688
        // attempt, ends with its own wording.
        FormView pushed = edit(bill("C", "B", 1).getPkValue());
        assertFalse(pushed.clickItem("bar_push", "push"));
        assertFalse(pushed.clickItem("bar_push1688", "push1688"));
        // An unaudited bill is refused as well.
        FormView saved = edit(bill("A", "B", 0).getPkValue());
        assertFalse(saved.clickItem("bar_push", "push"));
        assertTrue(pushed.notifications.get(1).endsWith("发布到1688。"));
        assertEquals("只有项目状态为招募中，未发布过公告的招募单才能发布公告。", saved.notifications.get(0));
    }

    @Test
    void endOpensTheEndDialogAndReloadsWhenItCloses() {
        // A bill that has already ended (bizstatus C) cannot be ended.
        FormView ended = edit(bill("C", "C", 0).getPkValue());
        assertFalse(ended.clickItem("bar_terminate", "terminate"));
        assertEquals("项目状态为招募中的招募单才能结束。", ended.notifications.get(0));
        DynamicObject b = bill("C", "B", 0);
        FormView v = edit(b.getPkValue());
        // A recruiting bill opens the end dialog modally, with its pk passed as billid.
        assertTrue(v.clickItem("bar_terminate", "terminate"));
        FormShowParameter dialog = v.shownForms.get(0);
        assertEquals("srm_recruitend Modal", dialog.getFormId() + " " + dialog.getOpenStyle().getShowType());
        assertEquals(b.getPkValue(), dialog.getCustomParams().get("billid"));
        // Completing the dialog and then closing it makes the form reload: project status C, tab
        // ctab, and no unsaved changes.
        end(dialog, v, "C");
        v.closeChild(dialog, null);
        assertEquals("C", v.getModel().getValue("bizstatus"));
        assertEquals("ctab", tab(v));
        assertFalse(v.getModel().isDataChanged());
    }

    @Test
    void previewOpensTheAnnouncementAsPermitted() {
        DynamicObject b = bill("C", "B", 0);
        FormView v = edit(b.getPkValue());
        // Preview opens adm_recruit on the same pk, with permission granted and a preview caption.
        v.clickItem("preview", null);
        BillShowParameter p = (BillShowParameter) v.shownForms.get(0);
        assertEquals("adm_recruit " + b.getPkValue() + " true 公告预览", p.getFormId() + " " + p.getPkId() + " " + p.isHasRight() + " " + p.getCaption());
    }

    private static FormView list(Object... pks) {
        FormView v = view("srm_recruit");
        v.openList();
        return v.select(pks);
    }

    @Test
    void listPublishesOnlyAuditedRecruitingUnpublishedBills() {
        // With nothing selected, the list refuses without a notice.
        assertFalse(list().clickItem("tblpush", null));
        assertTrue(list().notifications.isEmpty());
        assertTrue(list(bill("C", "B", 0).getPkValue()).clickItem("tblpush", null));
        // A published bill is refused on both list buttons, and the 1688 button gives its own
        // notice.
        FormView v = list(bill("C", "B", 1).getPkValue());
        assertFalse(v.clickItem("tblpush", null));
        assertFalse(v.clickItem("push1688", null));
        assertTrue(v.notifications.get(1).endsWith("发布到1688。"));
        assertTrue(list(bill("C", "B", 0).getPkValue()).clickItem("push1688", null));
    }

    @Test
    void listEndsOnlyRecruitingBillsThroughTheEndDialog() {
        assertFalse(list().clickItem("tblterminate", null));
        // Project status D is refused with the audited-and-recruiting notice.
        FormView done = list(bill("C", "D", 0).getPkValue());
        assertFalse(done.clickItem("tblterminate", null));
        assertEquals("只有单据状态为已审核，项目状态为招募中的招募单才能结束。", done.notifications.get(0));
        // A recruiting bill that has been published can still be ended.
        DynamicObject b = bill("C", "B", 1);
        FormView v = list(b.getPkValue());
        assertTrue(v.clickItem("tblterminate", null));
        assertEquals("srm_recruitend", v.shownForms.get(0).getFormId());
        assertEquals(b.getPkValue(), v.shownForms.get(0).getCustomParams().get("billid"));
    }

    /** The end dialog opened with these parameters: the result and opinion entered, confirmed and answered Yes. */
    private static FormView end(FormShowParameter p, FormView parent, String result) {
        // Opens the dialog as the child of parent, enters the result and the opinion, confirms,
        // checks the question asked and answers Yes.
        FormView v = view("srm_recruitend").showParameter(p, parent);
        v.open(null);
        v.getModel().setValue("result", result);
        v.getModel().setValue("suggestion", "done");
        v.invokeOperation("confirm");
        assertEquals("是否进行招募结束处理？", v.confirms.get(0));
        v.answer(MessageBoxResult.Yes);
        return v;
    }

    /**
     * Opens the dialog with no parent, passing only billid.
     */
    private static FormView endDialog(Object billId, String result) {
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("billid", billId);
        return end(p, null, result);
    }

    @Test
    void endDialogEndsOrCompletesTheRecruitmentWithOpinion() {
        // The current user id 7 is recorded as the confirmer.
        RequestContext.get().setCurrUserId(7L);
        DynamicObject b = bill("C", "B", 0);
        // Ending with C closes the dialog and stores the status, the opinion, the confirmer and a
        // date.
        assertTrue(endDialog(b.getPkValue(), "C").closed);
        DynamicObject stored = MemoryStore.get("srm_recruit", b.getPkValue());
        assertEquals("C", stored.getString("bizstatus"));
        assertEquals("done", stored.getString("cfmopinion"));
        assertEquals("7", stored.getString("cfm"));
        assertNotNull(stored.getDate("cfmdate"));
        // A second end with C on the ended bill is refused, and the dialog stays open.
        FormView again = endDialog(b.getPkValue(), "C");
        assertFalse(again.closed);
        assertEquals("已终止，无需终止。", again.notifications.get(0));
        // Result D is still accepted and overwrites C.
        endDialog(b.getPkValue(), "D");
        assertEquals("D", MemoryStore.get("srm_recruit", b.getPkValue()).getString("bizstatus"));
        // An unknown id and a null id both leave the dialog open and the stored bill unchanged.
        assertFalse(endDialog(12345L, "C").closed);
        assertFalse(endDialog(null, "C").closed);
        assertEquals("D", MemoryStore.get("srm_recruit", b.getPkValue()).getString("bizstatus"));
    }
}
