/*
 * Tests of the complaint management bill, its list and message config, the handling list and the
 * event-library supplier lookup. manage opens a saved bill, and must reads whether a field is
 * required. The pre-handling opinion drives the handling org and user and who accepts the bill.
 * The lists are checked by the names of the rows they show.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part9ComplaintTest extends Fixture {
    private static FormView manage(Object pk) {
        return open("srm_complaintmanage", pk);
    }

    @Test
    void preHandlingOpinionDecidesTheHandlingOrgAndBindShowsAttachments() {
        DynamicObject me = save("bos_user", "name", "me"), org = save("bos_org", "name", "o");
        // The current user is set to me, and switching the opinion to B later fills acceptuser
        // with this user.
        RequestContext.get().setCurrUserId(me.getLong("id"));
        DynamicObject bill = save("srm_complaintmanage", "precomments", "A", "dealorg", org, "dealuser", me);
        // The attachment is stored under form adm_complaint, not srm_complaintmanage, yet the
        // panel still shows it after binding.
        save("bos_attachment", "formid", "adm_complaint", "interid", bill.getPkValue().toString(), "attachkey", "attachmentpanel",
                "name", "a.pdf");
        FormView v = manage(bill.getPkValue());
        assertTrue(must(v, "dealorg"));
        assertEquals("a.pdf", v.<AttachmentPanel>getControl("attachmentpanel").getAttachmentData().get(0).get("name"));
        // Opinion B sets acceptuser, clears the handling org and user and makes the org optional.
        // Switching back to A makes it required again.
        v.getModel().setValue("precomments", "B");
        assertEquals(me.getPkValue(), ((DynamicObject) v.getModel().getValue("acceptuser")).getPkValue());
        assertNull(v.getModel().getValue("dealorg"));
        assertNull(v.getModel().getValue("dealuser"));
        assertFalse(must(v, "dealorg"));
        v.getModel().setValue("precomments", "A");
        assertTrue(must(v, "dealorg"));
        // A saved bill with opinion B opens with its dealorg already cleared.
        FormView other = manage(save("srm_complaintmanage", "precomments", "B", "dealorg", org).getPkValue());
        assertNull(other.getModel().getValue("dealorg"));
        assertFalse(must(other, "dealorg"));
    }

    @Test
    void feedbackRequiredWhenTheHandlerIsTheAcceptor() {
        DynamicObject me = save("bos_user", "name", "me"), other = save("bos_user", "name", "x");
        FormView v = manage(save("srm_complaintmanage", "precomments", "A", "acceptuser", me).getPkValue());
        // Feedback is required only when the handler is the same user as the acceptor.
        v.getModel().setValue("dealuser", me);
        assertTrue(must(v, "dealback"));
        v.getModel().setValue("dealuser", other);
        assertFalse(must(v, "dealback"));
    }

    @Test
    void closesWithoutAskingAboutChanges() {
        FormView v = manage(save("srm_complaintmanage", "precomments", "A").getPkValue());
        v.getModel().setValue("description", "changed");
        v.invokeOperation("save");
        v.getModel().setValue("description", "again");
        // After a save and a further edit, a user close skips the data-change check and asks
        // nothing.
        assertFalse(v.closeByUser().isCheckDataChange());
        assertTrue(v.closed);
        assertTrue(v.confirms.isEmpty());
    }

    @Test
    void manageListShowsStatusBAndRefreshesAfterPush() {
        DynamicObject a = save("srm_complaintmanage", "name", "a", "status", "B");
        save("srm_complaintmanage", "name", "b", "status", "A");
        FormView v = view("srm_complaintmanage");
        v.openList();
        // Only bill a, with status B, is listed.
        assertEquals("a", names(v.listRows));
        a.set("managebillstatus", "C");
        MemoryStore.save(a);
        // After the push, the list is refreshed and shows the stored status C.
        v.select(a.getPkValue()).invokeOperation("pushhandle");
        assertEquals("C", v.listRows.get(0).getString("managebillstatus"));
    }

    @Test
    void messageConfigIsOneRecordMadeOnFirstUse() {
        FormView v = view("srm_complaintmanage");
        v.openList();
        v.clickItem("msgconfig", null);
        v.clickItem("msgconfig", null);
        // The second click reuses the config record made by the first instead of adding another.
        assertEquals(1, MemoryStore.find("srm_complaintmanageconfig").size());
        BillShowParameter p = (BillShowParameter) v.shownForms.get(1);
        assertEquals(MemoryStore.find("srm_complaintmanageconfig").get(0).getPkValue(), p.getPkId());
        assertEquals("srm_complaintmanageconfig Modal EDIT", p.getFormId() + " " + p.getOpenStyle().getShowType() + " " + p.getStatus());
    }

    @Test
    void handleListShowsOwnOrUnassignedBillsInHandlingStates() {
        RequestContext.get().setCurrUserId(5L);
        // With user 5 current, mine, free (no user) and zero (user 0) are listed. other belongs to
        // user 6, draft has managebillstatus A and done has handlecomplaintstatus D.
        save("srm_complainthandle", "name", "mine", "dealuser", 5L, "managebillstatus", "B", "handlecomplaintstatus", "A");
        save("srm_complainthandle", "name", "free", "managebillstatus", "D", "handlecomplaintstatus", "C");
        save("srm_complainthandle", "name", "zero", "dealuser", 0L, "managebillstatus", "C", "handlecomplaintstatus", "B");
        save("srm_complainthandle", "name", "other", "dealuser", 6L, "managebillstatus", "B", "handlecomplaintstatus", "A");
        save("srm_complainthandle", "name", "draft", "dealuser", 5L, "managebillstatus", "A", "handlecomplaintstatus", "A");
        save("srm_complainthandle", "name", "done", "dealuser", 5L, "managebillstatus", "B", "handlecomplaintstatus", "D");
        FormView v = view("srm_complainthandle");
        v.openList();
        assertEquals("mine,free,zero", names(v.listRows));
    }

    @Test
    void eventLibrarySupplierLookupTakesTheDefaultGroupStandard() {
        DynamicObject std = save("bd_suppliergroupstandard", "isdefault", true);
        FormView v = open("srm_eventlibrary", null);
        v.selectF7("supplier", -1);
        ListShowParameter lookup = (ListShowParameter) v.shownForms.get(0);
        // The lookup receives the pk of the default group standard as groupStandard.
        assertEquals(std.getPkValue(), lookup.getCustomParams().get("groupStandard"));
    }
}
