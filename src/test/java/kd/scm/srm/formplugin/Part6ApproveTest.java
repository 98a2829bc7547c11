/*
 * Tests the supplier approval bill and several neighbouring forms: temporary approval, access
 * node, business type, certification and the registration org lookup. params seeds the app
 * parameter, an org and a supplier into fields that exam, approval and categoriesHeldElsewhere
 * read, so it must run first. Tests drive the view by setting values, clicking items and answering
 * confirmations, then re-read stored bills from MemoryStore. Some tests call MemoryStore.clear and
 * then params again to switch flow within one test.
 */
package kd.scm.srm.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmAccessNodeService;

class Part6ApproveTest extends Fixture {
    private static final String APPROVE = "srm_supapprove";
    private DynamicObject org;
    private DynamicObject supplier;

    /** A node's service, as a node names it by class: it marks the sub-row with the node, review and row. */
    public static class NodeService implements ISrmAccessNodeService {
        @Override
        public void setNodeBillnoAndStatus(String bizObjectId, long aptitudeId, DynamicObject subRow, DynamicObject entryRow) {
            subRow.set("nodebillno", bizObjectId + "/" + aptitudeId + "/" + entryRow.getString("category.name"));
        }
    }

    /**
     * With category set, a category config of level 2 is stored for the org; the certification
     * lookups then offer only level-2 groups.
     */
    private void params(boolean newFlow, boolean category) {
        save("bos_appparameter", "appid", "XV1IC150UR4", "isnewaccessflow", newFlow, "iscategory", category);
        org = save("bos_org", "name", "O");
        supplier = save("srm_supplier", "name", "S");
        if (category) {
            save("srm_categoryconfig", "org", org, "level", "2");
        }
    }

    /** The object with a row in the entry for each set of name/value pairs, stored again. */
    private static DynamicObject rows(DynamicObject obj, String entry, Object[]... rows) {
        for (Object[] pairs : rows) {
            DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
            for (int i = 0; i < pairs.length; i += 2) {
                row.set((String) pairs[i], pairs[i + 1]);
            }
        }
        MemoryStore.save(obj);
        return obj;
    }

    /**
     * Entry-row pairs for a category of type "B".
     */
    private static Object[] cat(DynamicObject category) {
        return new Object[]{"category", category, "categorytype", "B"};
    }

    /**
     * An audited review numbered "1001" for the shared supplier and org, flagged as an approval
     * review; extra pairs are applied, then the review is stored again and read back.
     */
    private DynamicObject exam(Object... pairs) {
        DynamicObject exam = save("srm_aptitudeexam", "number", "1001", "supplier", supplier, "org", org, "auditstatus", "C", "isapprove", true);
        for (int i = 0; i < pairs.length; i += 2) {
            exam.set((String) pairs[i], pairs[i + 1]);
        }
        return MemoryStore.get("srm_aptitudeexam", MemoryStore.save(exam));
    }

    private static FormView approveForm(Object pk) {
        return open(APPROVE, pk);
    }

    private static List<String> names(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Rows of the entity that the list filter built by the F7 event would select.
     */
    private static List<DynamicObject> lookup(BeforeF7SelectEvent e, String entity) {
        return FormView.listRows(entity, (ListShowParameter) e.getFormShowParameter());
    }

    @Test
    void oldFlowShowsTheTrialFieldsOpensTheRecordsAndChainsThePickers() {
        params(false, false);
        DynamicObject c1 = save("bd_materialgroup", "name", "c1");
        DynamicObject exam = rows(exam("isscene", true), "entryentity", cat(c1), cat(save("bd_materialgroup", "name", "c2")));
        // Only "ok" (result "3") of this review should be offered by the scene lookup; "failed"
        // has result "2" and "other" belongs to another review.
        save("srm_sceneexam", "name", "ok", "aptitudeno", exam, "sceneresult", "3");
        save("srm_sceneexam", "name", "failed", "aptitudeno", exam, "sceneresult", "2");
        save("srm_sceneexam", "name", "other", "aptitudeno", save("srm_aptitudeexam", "number", "9"), "sceneresult", "1");
        FormView v = approveForm(null);
        // The old flow shows the sample field and hides the node access panel.
        assertEquals(asList(true, false), asList(v.visible.get("sampleno"), v.visible.get("pl_nodeaccess")));
        String[][] details = {{"aptitudeno", "srm_aptitudeexam"}, {"sceneno", "srm_sceneexam"}, {"sampleno", "srm_sampleexam"},
                {"tryno", "srm_materialexam"}};
        // Each detail link is cancelled and instead opens the bill with key 7; index i matches
        // shownForms because nothing was opened before.
        for (int i = 0; i < details.length; i++) {
            assertTrue(v.viewDetail(details[i][0], 7L).isCancel());
            BillShowParameter shown = (BillShowParameter) v.shownForms.get(i);
            assertEquals(asList(details[i][1], 7L), asList(shown.getFormId(), shown.getPkId()));
        }
        // Before an org and a supplier are set, both lookups are cancelled.
        assertTrue(v.selectF7("supplier", 0).isCancel());
        assertTrue(v.selectF7("sceneno", 0).isCancel());
        v.getModel().setValue("org", org);
        // A scene is picked before the supplier so that choosing the supplier can be seen to clear
        // it.
        v.getModel().setValue("sceneno", save("srm_sceneexam", "name", "old"));
        v.getModel().setValue("supplier", supplier);
        // Choosing the supplier fills in its audited review and copies the review's category rows.
        assertEquals(exam.getPkValue(), ((DynamicObject) v.getModel().getValue("aptitudeno")).getPkValue());
        assertEquals(asList("c1", "c2"), names(v.getModel().getEntryEntity("entryentity"), "category.name"));
        assertNull(v.getModel().getValue("sceneno"));
        // The review asks for a scene check, so the scene field becomes required.
        assertTrue(((FieldEdit) v.getControl("sceneno")).isMustInput());
        assertEquals(asList("ok"), names(lookup(v.selectF7("sceneno", 0), "srm_sceneexam"), "name"));
        // A supplier with no review clears the review field and drops the scene requirement.
        v.getModel().setValue("supplier", save("srm_supplier", "name", "T"));
        assertNull(v.getModel().getValue("aptitudeno"));
        assertFalse(((FieldEdit) v.getControl("sceneno")).isMustInput());
        // The new flow hides the scene field.
        MemoryStore.clear();
        params(true, false);
        assertEquals(false, approveForm(null).visible.get("sceneno"));
    }

    @Test
    void newFlowBuildsAccessNodeRowsFromTheReview() {
        params(true, false);
        DynamicObject aptNode = save("srm_accessnode", "number", "a", "bizobject_id", "srm_aptitudeexam");
        DynamicObject scene = save("srm_accessnode", "number", "s", "bizobject_id", "srm_sceneexam", "serviceclass", NodeService.class.getName());
        DynamicObject custom = save("srm_accessnode", "number", "c", "bizobject_id", "custom");
        DynamicObject approve = save("srm_accessnode", "number", "p", "bizobject_id", "srm_supapprove");
        DynamicObject exam = rows(exam(), "entryentity", cat(save("bd_materialgroup", "name", "c1")));
        rows(exam, "entry_node", new Object[]{"accessnode", aptNode}, new Object[]{"accessnode", scene},
                new Object[]{"accessnode", custom}, new Object[]{"accessnode", approve});
        FormView v = approveForm(null);
        v.getModel().setValue("org", org);
        v.getModel().setValue("supplier", supplier);
        DynamicObjectCollection subRows = v.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity");
        // Only the scene and custom nodes become sub-rows; the nodes of the review and of the
        // approval itself are left out.
        assertEquals(asList("s", "c"), names(subRows, "accessnode.number"));
        assertEquals(asList("srm_sceneexam/" + exam.getPkValue() + "/c1", null), names(subRows, "nodebillno"));
        // The custom node is removed from the review before saving, and the stored bill keeps only
        // the scene sub-row, so saving rebuilds the sub-rows from the current review.
        exam.getDynamicObjectCollection("entry_node").remove(2);
        MemoryStore.save(exam);
        v.invokeOperation("save");
        subRows = MemoryStore.get(APPROVE, v.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity");
        assertEquals(asList("s"), names(subRows, "accessnode.number"));
    }

    /** A new approval of the review with a row for each category. */
    private FormView approval(DynamicObject exam, DynamicObject... categories) {
        FormView v = approveForm(null);
        v.getModel().setValue("org", org);
        DynamicObject bill = v.getModel().getDataEntity();
        bill.set("supplier", supplier);
        bill.set("aptitudeno", exam);
        for (DynamicObject c : categories) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("category", c);
            row.set("categorytype", "B");
        }
        return v;
    }

    /** Categories c1..c3 and a review: c1 is on an approved bill of the review, c3 valid in the supplier's library. */
    private DynamicObject[] categoriesHeldElsewhere() {
        DynamicObject[] g = {save("bd_materialgroup", "name", "c1"), save("bd_materialgroup", "name", "c2"),
                save("bd_materialgroup", "name", "c3"), exam()};
        // An audited approval of the same review holding c1, so c1 counts as in effect elsewhere.
        rows(save(APPROVE, "aptitudeno", g[3], "auditstatus", "C"), "entryentity", cat(g[0]));
        // c3 sits in the supplier's category library with audit status "2", so a row for c3 fails
        // the check.
        save("srm_supcategory", "supplier", supplier, "org", org, "category", g[2], "categorytype", "B", "auditstatus", "2");
        return g;
    }

    @Test
    void submitChecksOtherSuppliersAndTheRowsThatMayTakeEffect() {
        params(false, true);
        DynamicObject[] g = categoriesHeldElsewhere();
        DynamicObject c1 = g[0], c2 = g[1], c3 = g[2], exam = g[3];

        // With c1 and c2 the first submit fails, asks to submit again and drops the c1 row; the
        // second submit succeeds with c2 alone.
        FormView v = approval(exam, c1, c2);
        assertFalse(v.clickItem("barsubmit", null));
        assertEquals("部分分录行已在其他供应商生效单中存在,若要继续，请再次点击提交。分录第1行", v.confirms.get(0));
        assertEquals(asList("c2"), names(v.getModel().getEntryEntity("entryentity"), "category.name"));
        assertTrue(v.clickItem("barsubmit", null));
        Object pk = v.getModel().getDataEntity().getPkValue();
        assertEquals("B", MemoryStore.get(APPROVE, pk).getString("billstatus"));

        // When every row is held elsewhere, submitting is refused outright.
        FormView all = approval(exam, c1);
        assertFalse(all.clickItem("barsubmit", null));
        assertEquals("所有分录行已在其他供应商生效单中存在，无法提交。分录第1行", all.confirms.get(0));
        // When every row fails the check, submitting is refused with the row reasons.
        FormView none = approval(exam, c3);
        assertFalse(none.clickItem("barsubmit", null));
        assertTrue(none.confirms.get(0).startsWith("所有分录行校验失败。\r\n第1行："));

        // With c3 and c2 the submit returns true but asks whether to continue; the bill keeps no
        // status until Yes, then it is submitted holding only c2.
        for (boolean stored : new boolean[]{true, false}) { // a stored bill, and a new one that the submit saves first
            FormView some = stored ? approveForm(rows(save(APPROVE, "org", org, "supplier", supplier, "aptitudeno", exam), "entryentity",
                    cat(c3), cat(c2)).getPkValue()) : approval(exam, c3, c2);
            assertTrue(some.clickItem("barsubmit", null));
            assertTrue(some.confirms.get(0).startsWith("部分分录行可以生效，是否继续执行生效？\r\n第1行："));
            Object somePk = some.getModel().getDataEntity().getPkValue();
            assertNull(MemoryStore.get(APPROVE, somePk).get("billstatus"));
            some.answer(MessageBoxResult.Yes);
            DynamicObject submitted = MemoryStore.get(APPROVE, somePk);
            assertEquals(asList("B", asList("c2")), asList(submitted.getString("billstatus"), names(submitted.getDynamicObjectCollection("entryentity"), "category.name")));
        }

        // The recorded runs are cleared so that, for a bill without a review, the check can be
        // seen to skip both the confirmation and any operation run.
        OperationServiceHelper.RUNS.clear();
        FormView noExam = approval(null, c2);
        assertTrue(noExam.clickItem("barsubmit", null));
        assertTrue(noExam.confirms.isEmpty() && OperationServiceHelper.RUNS.isEmpty());
    }

    @Test
    void oldFlowSubmitNeedsTheSampleAndTrialDone() {
        params(false, false);
        // The review needs a sample and a trial; the trial is done but the sample is not, so
        // submitting stops with a notice.
        DynamicObject exam = exam("issample", true, "ismaterial", true, "hasmaterial", true);
        FormView v = approval(exam);
        assertFalse(v.clickItem("barsubmit", null));
        assertEquals("该资审单号需要样品确认，但未完成。", v.notifications.get(0));
        // Marking the sample done lets a new approval of the same review submit.
        exam.set("hassample", true);
        MemoryStore.save(exam);
        FormView done = approval(exam);
        assertTrue(done.clickItem("barsubmit", null));
        assertEquals("B", MemoryStore.get(APPROVE, done.getModel().getDataEntity().getPkValue()).getString("billstatus"));
        // An approval without a review passes this check.
        assertTrue(approval(null).clickItem("barsubmit", null));
    }

    private static FormView approveList() {
        FormView list = view(APPROVE);
        list.openList();
        return list;
    }

    @Test
    void approvalListHidesProgressColumnsAndChecksBeforeSubmitting() {
        params(true, true);
        FormView list = approveList();
        // In the list every column except the bill number is hidden.
        assertEquals(asList("billno"), list.listColumns.stream().map(c -> c.getListFieldKey()).collect(Collectors.toList()));
        // With nothing selected, check and submit both return false and show no notice.
        assertFalse(list.clickItem("tblcheck", null));
        assertFalse(list.clickItem("barsubmit", null));
        assertTrue(list.notifications.isEmpty());
        DynamicObject[] g = categoriesHeldElsewhere();
        DynamicObject c1 = g[0], c2 = g[1], c3 = g[2], exam = g[3];
        // A selected bill without a review is refused with a notice.
        assertFalse(list.select(save(APPROVE, "org", org, "billstatus", "A").getPkValue()).clickItem("barsubmit", null));
        assertEquals("资质审查单为空，请填写。", list.notifications.get(0));
        Object all = rows(save(APPROVE, "billno", "B1", "org", org, "billstatus", "A", "aptitudeno", exam), "entryentity", cat(c1)).getPkValue();
        assertFalse(list.select(all).clickItem("barsubmit", null));
        assertEquals("B1:所有分录行已在其他供应商生效单中存在，无法提交，分录第1行。", list.confirms.get(0));
        // Rows c1, c3, c2: the first submit fails and drops c1 from the stored bill; the next
        // submit asks about c3 and c2 in the third confirmation of this list, and Yes leaves only
        // c2.
        DynamicObject some = rows(save(APPROVE, "billno", "B2", "org", org, "supplier", supplier, "billstatus", "A", "aptitudeno", exam),
                "entryentity", cat(c1), cat(c3), cat(c2));
        assertFalse(list.select(some.getPkValue()).clickItem("barsubmit", null));
        assertEquals(asList("c3", "c2"), names(MemoryStore.get(APPROVE, some.getPkValue()).getDynamicObjectCollection("entryentity"), "category.name"));
        assertTrue(list.clickItem("barsubmit", null));
        assertTrue(list.confirms.get(2).startsWith("部分分录行可以生效，是否继续执行生效?\r\n第1行："));
        list.answer(MessageBoxResult.Yes);
        DynamicObject submitted = MemoryStore.get(APPROVE, some.getPkValue());
        assertEquals(asList("B", asList("c2")), asList(submitted.getString("billstatus"), names(submitted.getDynamicObjectCollection("entryentity"), "category.name")));

        MemoryStore.clear();
        params(false, false);
        // Old flow in the list: both the sample and the trial are unfinished, so both messages are
        // joined in one notice.
        DynamicObject plain = save(APPROVE, "org", org, "aptitudeno", exam("issample", true, "ismaterial", true));
        list = approveList();
        assertFalse(list.select(plain.getPkValue()).clickItem("barsubmit", null));
        assertEquals("该资审单号需要样品确认，但未完成。该资审单号需要物料试用，但未完成。", list.notifications.get(0));
        Object ready = save(APPROVE, "org", org, "aptitudeno", exam()).getPkValue();
        assertTrue(list.select(ready).clickItem("barsubmit", null));
        assertEquals("B", MemoryStore.get(APPROVE, ready).getString("billstatus"));
    }

    @Test
    void temporaryApprovalPicksLatentSuppliersAndTidiesItsNumber() {
        DynamicObject org = save("bos_org", "name", "O");
        // Suppliers s1 and s2 use the status record with this id; s3 uses another one.
        DynamicObject latent = save("bd_supplierstatus", "id", 880835238786237440L);
        DynamicObject b1 = save("bd_supplier", "name", "b1", "supplier_status", latent, "createorg", org);
        DynamicObject s1 = save("srm_supplier", "name", "s1", "supplier", b1);
        save("srm_supplier", "name", "s2", "supplier", save("bd_supplier", "supplier_status", latent, "createorg", save("bos_org")));
        DynamicObject s3 = save("srm_supplier", "name", "s3", "supplier", save("bd_supplier", "supplier_status", save("bd_supplierstatus")));
        FormView v = open("srm_supapprove_temp", null);
        assertEquals(false, v.visible.get("expiry"));
        // Without an org the lookup offers s1 and s2; with the org it offers only s1, whose base
        // supplier was created by that org.
        assertEquals(asList("s1", "s2"), names(lookup(v.selectF7("supplier", 0), "srm_supplier"), "name"));
        v.getModel().setValue("org", org);
        assertEquals(asList("s1"), names(lookup(v.selectF7("supplier", 0), "srm_supplier"), "name"));
        v.getModel().setValue("supplier", s1);
        assertEquals(b1.getPkValue(), v.getModel().getDataEntity().getDynamicObject("bdsupplier").getPkValue());
        // s3 leaves the base supplier at b1, while clearing the supplier clears it.
        v.getModel().setValue("supplier", s3);
        assertEquals(b1.getPkValue(), v.getModel().getDataEntity().getDynamicObject("bdsupplier").getPkValue());
        v.getModel().setValue("supplier", null);
        assertNull(v.getModel().getDataEntity().get("bdsupplier"));
        // On save the number is trimmed, and after saving with temporary status B the expiry item
        // is shown.
        v.getModel().setValue("billno", "  T1 ");
        v.getModel().setValue("tempstatus", "B");
        v.invokeOperation("save");
        assertEquals("T1", MemoryStore.get("srm_supapprove_temp", v.getModel().getDataEntity().getPkValue()).getString("billno"));
        assertEquals(true, v.visible.get("expiry"));
        FormView temps = view("srm_supapprove_temp");
        temps.openList();
        // With nothing selected, every list item is refused; checking two unknown keys is refused
        // too, while expiring the saved bill is allowed.
        for (String item : new String[]{"tbldel", "tblsubmit", "tblcheck", "expiry"}) {
            assertFalse(temps.select().clickItem(item, null));
        }
        assertFalse(temps.select(1L, 2L).clickItem("tblcheck", null));
        assertTrue(temps.select(v.getModel().getDataEntity().getPkValue()).clickItem("expiry", null));
    }

    @Test
    void accessNodeIsTidiedBeforeSaving() {
        FormView v = open("srm_accessnode", null);
        v.getModel().setValue("number", " N1 ");
        v.getModel().setValue("name", " Node ");
        // Submitting trims number and name and removes every space from the service class, giving
        // "kd.a.NodeService".
        v.getModel().setValue("serviceclass", " kd.a. NodeService ");
        v.invokeOperation("submit");
        DynamicObject stored = MemoryStore.get("srm_accessnode", v.getModel().getDataEntity().getPkValue());
        assertEquals(asList("N1", "Node", "kd.a.NodeService"), asList(stored.get("number"), stored.get("name"), stored.get("serviceclass")));
    }

    private static FormView bizType(Object pk) {
        return open("srm_biztype", pk);
    }

    @Test
    void businessTypePrefillsAndOrdersItsAccessNodes() {
        params(false, false);
        // The old flow shows the first panel, hides the second and prefills no node rows.
        FormView old = bizType(null);
        assertEquals(asList(true, false), asList(old.visible.get("flexpanelap1"), old.visible.get("flexpanelap2")));
        assertEquals(0, old.getModel().getEntryRowCount("entryentity"));
        MemoryStore.clear();
        params(true, false);
        // Three enabled nodes are saved out of order, plus a disabled one numbered "off".
        DynamicObject p = save("srm_accessnode", "number", "srm_supapprove", "bizobject_id", "srm_supapprove", "status", "1");
        DynamicObject s = save("srm_accessnode", "number", "srm_sceneexam", "bizobject_id", "srm_sceneexam", "status", "1");
        DynamicObject a = save("srm_accessnode", "number", "srm_aptitudeexam", "bizobject_id", "srm_aptitudeexam", "status", "1");
        save("srm_accessnode", "number", "off", "status", "0");
        // A new business type prefills the enabled nodes, ordered review, scene, approval, and
        // requires a node on each row.
        FormView v = bizType(null);
        assertEquals(asList(false, true), asList(v.visible.get("flexpanelap1"), v.visible.get("flexpanelap2")));
        assertTrue(((FieldEdit) v.getControl("accessnode")).isMustInput());
        assertEquals(asList("srm_aptitudeexam", "srm_sceneexam", "srm_supapprove"), names(v.getModel().getEntryEntity("entryentity"), "accessnode.number"));
        FormView stored = null;
        // A stored type with rows in approval, scene, review order is put back in review, scene,
        // approval order by submit and by save alike.
        for (String op : new String[]{"submit", "save"}) {
            Object pk = rows(save("srm_biztype"), "entryentity", new Object[]{"accessnode", p}, new Object[]{"accessnode", s},
                    new Object[]{"accessnode", a}).getPkValue();
            stored = bizType(pk);
            stored.invokeOperation(op);
            assertEquals(asList("srm_aptitudeexam", "srm_sceneexam", "srm_supapprove"),
                    names(MemoryStore.get("srm_biztype", pk).getDynamicObjectCollection("entryentity"), "accessnode.number"));
        }
        // With all three enabled nodes already in the rows, the lookup offers only the node
        // numbered "off".
        assertEquals(asList("off"), names(lookup(stored.selectF7("accessnode", 0), "srm_accessnode"), "number"));
    }

    @Test
    void certificationLookupsFollowTheCategoryLevelAndRowsStayConsistent() {
        params(false, true);
        DynamicObject g2 = save("bd_materialgroup", "name", "g2", "level", 2);
        save("bd_materialgroup", "name", "g1", "level", 1);
        DynamicObject m1 = save("bd_material", "name", "m1", "group", g2);
        save("bd_material", "name", "m2", "group", save("bd_materialgroup", "level", 3));
        FormView v = open("srm_certification", null);
        // Without an org, all three groups are offered; with the org, its level-2 config limits
        // groups to g2 and materials to m1, whose group is g2.
        assertEquals(3, lookup(v.selectF7("category", 0), "bd_materialgroup").size());
        v.getModel().setValue("org", org);
        assertEquals(asList("g2"), names(lookup(v.selectF7("category", 0), "bd_materialgroup"), "name"));
        assertEquals(asList("m1"), names(lookup(v.selectF7("material", 0), "bd_material"), "name"));
        for (int i = 0; i < 3; i++) {
            v.getModel().createNewEntryRow("memberentity");
        }
        // Leader is set on row 0 and then row 2; only the last stays true, so one row at most is
        // leader.
        v.getModel().setValue("isleader", true, 0);
        v.getModel().setValue("isleader", true, 2);
        assertEquals(asList("false", "false", "true"), names(v.getModel().getEntryEntity("memberentity"), "isleader"));
        v.getModel().createNewEntryRow("categoryentity");
        // Picking a material sets the row's type to "A" and copies the material's group g2.
        v.getModel().setValue("material", m1, 0);
        DynamicObject row = v.getModel().getEntryEntity("categoryentity").get(0);
        assertEquals(asList("A", g2.getPkValue()), asList(row.get("categorytype"), row.getDynamicObject("category").getPkValue()));
        // Switching to type "B" clears the material, and switching back to "A" clears the
        // category.
        v.getModel().setValue("categorytype", "B", 0);
        assertNull(row.get("material"));
        v.getModel().setValue("categorytype", "A", 0);
        assertNull(row.get("category"));
    }

    @Test
    void auditOrgLookupShowsOrgsThatMayCreateSuppliers() {
        DynamicObject allowed = save("bos_org", "name", "allowed");
        save("bos_org", "name", "other");
        // Only the allowed org carries this permission item on the base supplier entity, so the
        // audit org lookup offers only that org.
        save("perm_orgperm", "user", 1L, "entity", "bd_supplier", "permitem", "0efa1992000000ac", "org", allowed.getPkValue());
        FormView v = open("srm_supplierreg", null);
        assertEquals(asList("allowed"), names(lookup(v.selectF7("org", 0), "bos_org"), "name"));
    }
}
