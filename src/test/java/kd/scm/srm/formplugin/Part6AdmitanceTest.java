/*
 * Tests the supplier admission panel and the node-progress form against records kept in
 * MemoryStore. Each test seeds bills with the fixture's save helper and opens a form. It then
 * asserts on the card-entry rows and the header counters, and on the show parameters of the forms
 * that clicks open. orgs must run before exam, because exam stamps every review with the org field
 * that orgs sets. The panel only lists data of that org, through the view permissions seeded
 * there.
 */
package kd.scm.srm.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part6AdmitanceTest extends Fixture {
    /**
     * Bills whose view permission orgs grants on the test org; a review saved in any other org
     * stays out of the panel.
     */
    private static final String[] ENTITIES = {"srm_aptitudeexam", "srm_supplierreg", "srm_sceneexam", "srm_sampleexam", "srm_materialexam",
            "srm_supapprove", "srm_issuerfi"};
    private DynamicObject org;

    /**
     * The calendar is cleared first so the time fields are zero, and month 0 is January: day(3)
     * gives 2020-01-03, which the panel shows as "admitdate".
     */
    private static Date day(int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, 0, d);
        return c.getTime();
    }

    /** An org whose data of every step the current user may view, and the other org's. */
    private void orgs(boolean newFlow) {
        // Turns the new access flow on or off for the app key used as given; the panel reads this
        // to choose between fixed steps and custom nodes.
        save("bos_appparameter", "appid", "XV1IC150UR4", "isnewaccessflow", newFlow);
        org = save("bos_org", "name", "O");
        for (String entity : ENTITIES) {
            // One view permission per entity for user 1 on the org just saved.
            save("perm_orgperm", "user", 1L, "app", "srm", "entity", entity, "permitem", "view", "org", org.getPkValue());
        }
    }

    /**
     * Saves a review numbered "E" plus its status, so status "C" gives "EC", the value later
     * expected as "srcbillno". The extra name/value pairs are set after the first save, then the
     * review is stored again and read back so the caller holds the stored copy.
     */
    private DynamicObject exam(String status, DynamicObject supplier, Object... pairs) {
        DynamicObject exam = save("srm_aptitudeexam", "billno", "E" + status, "org", org, "auditstatus", status, "supplier", supplier);
        for (int i = 0; i < pairs.length; i += 2) {
            exam.set((String) pairs[i], pairs[i + 1]);
        }
        return MemoryStore.get("srm_aptitudeexam", MemoryStore.save(exam));
    }

    private static FormView panel() {
        return open("srm_admitancepanel", null);
    }

    /**
     * Values of the named fields in row i of the card entry, in argument order, so a whole row can
     * be compared with one list.
     */
    private static List<Object> row(FormView v, int i, String... fields) {
        List<Object> values = new ArrayList<>();
        for (String f : fields) {
            values.add(v.getModel().getEntryEntity("entryentity").get(i).get(f));
        }
        return values;
    }

    /**
     * The seven header counters in a fixed order: pending RFIs, registrations, reviews, scene,
     * sample, material trial, approval.
     */
    private static List<Object> counts(FormView v) {
        List<Object> values = new ArrayList<>();
        for (String f : "pendingsubmitrfinum,supregnum,aptitudeexamnum,scenenum,samplenum,matexamnum,approvenum".split(",")) {
            values.add(v.getModel().getValue(f));
        }
        return values;
    }

    @Test
    void panelShowsEverySupplierInAdmissionWithItsStepsAndCounts() {
        orgs(false);
        DynamicObject alpha = save("srm_supplier", "name", "Alpha", "linkman", "L", "phone", "1", "createtime", day(1), "org", org);
        DynamicObject e1 = exam("C", alpha, "billdate", day(3), "examresult", "0", "hasscene", true, "bizpartner",
                save("bd_bizpartner", "picturefield", "pic.png"), "entertype", save("srm_entertype", "name", "New"));
        e1.getDynamicObjectCollection("entryentity").addNew().set("category", save("bd_materialgroup", "name", "c1"));
        e1.getDynamicObjectCollection("entryentity").addNew().set("category", save("bd_materialgroup", "name", "c2"));
        // A row without a category: the expected "c1;c2;" shows that empty categories are skipped
        // when the names are joined.
        e1.getDynamicObjectCollection("entryentity").addNew();
        MemoryStore.save(e1);
        DynamicObject e2 = exam("B", save("srm_supplier", "name", "Beta"));
        // A second audited review of Alpha with result "1"; the panel still has two rows, so it
        // adds no row.
        exam("C", alpha, "examresult", "1");
        // A review in another org, outside the user's permissions, which must not appear.
        save("srm_aptitudeexam", "auditstatus", "B", "org", save("bos_org"), "supplier", alpha);
        DynamicObject scene = save("srm_sceneexam", "aptitudeno", e1, "auditstatus", "C", "billdate", day(4), "supplier", alpha, "org", org);
        // Two sample bills, statuses B and A, give Alpha a sample status of "2" and a sample count
        // of 2.
        save("srm_sampleexam", "aptitudeno", e1, "auditstatus", "B", "supplier", alpha, "org", org);
        save("srm_sampleexam", "aptitudeno", e1, "auditstatus", "A", "supplier", alpha, "org", org);
        // An approval with status D on Beta's review gives Beta an approval status of "4".
        save("srm_supapprove", "aptitudeno", e2, "auditstatus", "D", "org", org);
        Object reg = save("srm_supplierreg", "name", "Gamma", "auditstatus", "B", "org", org).getPkValue();
        // An RFI that is unconfirmed and named Alpha; it is the one pending RFI and still counts
        // after the "Alp" search.
        save("srm_issuerfi", "billstatus", "C", "haveconfirm", "N", "suppliername", "Alpha", "org", org);

        FormView v = panel();
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(asList("Alpha", "pic.png", "c1;c2;", "New", "2020-01-03", e1.getPkValue(), "EC", "1", "1", "1", "2020-01-04", "2", "3", "3"),
                row(v, 0, "supplier", "supimg", "category", "entertype", "admitdate", "aptitudebillid", "srcbillno", "regstatus",
                        "aptitudeexamstatus", "sceneexamstatus", "sceneexamdate", "sampleexamstatus", "materialexamstatus", "supapprovestatus"));
        assertEquals(asList("Beta", "2", "4"), row(v, 1, "supplier", "aptitudeexamstatus", "supapprovestatus"));
        // Traced: 1 pending RFI, 1 registration (Gamma, status B), 1 unaudited review (Beta), no
        // scene, 2 samples, no material trial and no approval pending.
        assertEquals(asList(1, 1, 1, 0, 2, 0, 0), counts(v));
        // The old flow has no custom nodes, so the node panel of a row stays hidden.
        assertFalse(((CardEntry) v.getControl("entryentity")).isChildVisible(1, "nodestatuspanel1"));
        assertEquals(5, ((Container) v.getControl("cardentryflexpanelap")).getDeletedControls().size());

        ((Search) v.getControl("searchap")).enter("Alp");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(asList(1, 0, 0, 0, 2, 0, 0), counts(v));
        // The search text is kept in the page cache and passed to the RFI list as a custom
        // parameter along with the panel flag.
        assertEquals("Alp", v.getPageCache().get("searchText"));
        v.click("pendingsubmitrfinumpanel");
        ListShowParameter rfi = (ListShowParameter) last(v);
        assertEquals(asList("srm_issuerfi", true, "Alp"), asList(rfi.getBillFormId(), (Object) rfi.getCustomParam("fromAdmitancePanelFlag"),
                rfi.getCustomParam("searchText")));
        ((Search) v.getControl("searchap")).enter(" ");
        assertNull(v.getPageCache().get("searchText"));
        v.click("refresh");
        assertEquals(asList("刷新成功。"), v.notifications);
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));

        // Panel clicks act on the selected card row, so a row is selected before each click.
        v.clickRow("entryentity", 0, null);
        v.click("scenepanel");
        // The scene panel opens Alpha's one scene bill by its key, in edit status.
        assertEquals(asList("srm_sceneexam", scene.getPkValue(), OperationStatus.EDIT), shown(last(v)));
        v.click("samplepanel");
        // The sample panel opens a list rather than a bill; its filter matches both sample bills
        // of the review.
        assertEquals(2, FormView.listRows("srm_sampleexam", (ListShowParameter) last(v)).size());
        v.click("admittypepanel");
        // The audited review opens in view status, while Beta's unaudited review opens in edit
        // status below.
        assertEquals(asList("srm_aptitudeexam", e1.getPkValue(), OperationStatus.VIEW), shown(last(v)));
        // No material trial exists, so clicking its panel must open nothing; the count of shown
        // forms is compared before and after.
        int opened = v.shownForms.size();
        v.click("materialexampanel");
        assertEquals(opened, v.shownForms.size());
        // The supplier link opens the user record form with the supplier name, the review number
        // and the review key as text.
        v.clickHyperLink("entryentity", "supplier", 0);
        FormShowParameter user = last(v);
        assertEquals(asList("srm_userrecore", "Alpha", "EC", e1.getPkValue().toString()), asList(user.getFormId(),
                user.getCustomParam("name"), user.getCustomParam("billno"), user.getCustomParam("aptbillid")));
        v.clickRow("entryentity", 1, null);
        v.click("admittypepanel");
        assertEquals(asList("srm_aptitudeexam", e2.getPkValue(), OperationStatus.EDIT), shown(last(v)));

        // The registration counter switches the list to registrations: Gamma with a registration
        // status of "2" and its bill key.
        v.click("supregnumpanel");
        assertEquals(asList("Gamma", "2", "3", reg), row(v, 0, "supplier", "regstatus", "aptitudeexamstatus", "supregbillid"));
        v.clickRow("entryentity", 0, null);
        v.click("supregpanel");
        assertEquals(asList("srm_supplierreg", reg, OperationStatus.EDIT), shown(last(v)));
        v.click("aptitudenumpanel");
        assertEquals(asList("Beta"), asList(row(v, 0, "supplier").get(0)));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        v.click("samplenumpanel");
        assertEquals(asList("Alpha", "2"), row(v, 0, "supplier", "sampleexamstatus"));
        // No approval is pending, so the approval counter empties the list.
        v.click("approvenumpanel");
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Form id, bill key and status of a shown bill; the cast fails if a list was shown instead.
     */
    private static List<Object> shown(FormShowParameter p) {
        return asList(p.getFormId(), ((BillShowParameter) p).getPkId(), p.getStatus());
    }

    /**
     * Appends one node row per array (node, status, bill date) to the review and stores it again.
     */
    private static DynamicObject nodes(DynamicObject exam, Object[]... rows) {
        for (Object[] r : rows) {
            DynamicObject row = exam.getDynamicObjectCollection("entry_node").addNew();
            row.set("accessnode", r[0]);
            row.set("nodestatus", r[1]);
            row.set("nodebilldate", r[2]);
        }
        MemoryStore.save(exam);
        return exam;
    }

    @Test
    void newFlowShowsTheCustomNodesOfTheReview() {
        orgs(true);
        DynamicObject scene = save("srm_accessnode", "name", "Scene", "bizobject", "srm_sceneexam", "bizobject_id", "srm_sceneexam", "status", "1");
        DynamicObject custom = save("srm_accessnode", "name", "Custom", "bizobject", "srm_custom", "bizobject_id", "srm_custom", "status", "1");
        // The scene node maps onto the fixed scene columns ("1", 2020-01-05), and the custom node
        // takes node slot 1, where its stored status "0" is shown as "2".
        DynamicObject e1 = nodes(exam("C", save("srm_supplier", "name", "Alpha")), new Object[]{scene, "1", day(5)},
                new Object[]{custom, "0", day(6)});
        Object customBill = save("srm_custom", "aptitudeno", e1).getPkValue();
        FormView v = panel();
        assertEquals("Custom", ((Label) v.getControl("nodelabelap1")).getText());
        assertEquals(asList("1", "2020-01-05", "2", "2020-01-06", "srm_custom"),
                row(v, 0, "sceneexamstatus", "sceneexamdate", "nodestatus1", "nodebilldate1", "nodeentitykey1"));
        CardEntry card = v.getControl("entryentity");
        assertTrue(card.isChildVisible(0, "nodestatuspanel1"));
        // Only one custom node exists, so the second node slot stays hidden.
        assertFalse(card.isChildVisible(0, "nodestatuspanel2"));
        v.clickRow("entryentity", 0, null);
        v.click("nodestatuspanel1");
        // Clicking node slot 1 opens the custom bill that links back to the review, in edit
        // status.
        assertEquals(asList("srm_custom", customBill, OperationStatus.EDIT), shown(last(v)));
    }

    @Test
    void nodeProgressListsTheReviewNodesAndOpensTheirBills() {
        // No orgs call here: the node-progress form is driven only by the review key passed as
        // "billId".
        DynamicObject scene = save("srm_accessnode", "name", "Scene", "bizobject_id", "srm_sceneexam");
        DynamicObject sample = save("srm_accessnode", "name", "Sample", "bizobject_id", "srm_sampleexam");
        // Node statuses "1" and "2"; the form shows "1" for the first and nothing for the second.
        DynamicObject exam = nodes(save("srm_aptitudeexam"), new Object[]{scene, "1", null}, new Object[]{sample, "2", null});
        Object s1 = save("srm_sceneexam", "aptitudeno", exam, "auditstatus", "C").getPkValue();
        save("srm_sampleexam", "aptitudeno", exam, "auditstatus", "C");
        save("srm_sampleexam", "aptitudeno", exam, "auditstatus", "C");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("srm_nodeprogress");
        p.setCustomParam("billId", exam.getPkValue());
        FormView v = view("srm_nodeprogress").showParameter(p, null);
        v.open(null);
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(asList("Scene", "1"), asList(rows.get(0).getString("accessnode.name"), rows.get(0).get("nodestatus")));
        assertEquals(asList("Sample", null), asList(rows.get(1).getString("accessnode.name"), rows.get(1).get("nodestatus")));
        v.clickHyperLink("entryentity", "accessnode", 0);
        BillShowParameter bill = (BillShowParameter) last(v);
        // The scene node has one bill, so its link opens that bill in view status.
        assertEquals(asList("srm_sceneexam", s1, BillOperationStatus.VIEW), asList(bill.getFormId(), bill.getPkId(), bill.getBillStatus()));
        v.clickHyperLink("entryentity", "accessnode", 1);
        // The sample node has two bills, so its link opens a list matching both.
        assertEquals(2, FormView.listRows("srm_sampleexam", (ListShowParameter) last(v)).size());
        // Without a "billId" parameter the form loads no rows.
        FormView empty = view("srm_nodeprogress");
        empty.open(null);
        assertEquals(0, empty.getModel().getEntryRowCount("entryentity"));
    }
}
