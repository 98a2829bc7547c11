/*
 * Tests the sample confirmation and material trial bills, which run the same checks in loops, plus
 * the scene exam bill. Before each test, data() saves an org, two level-1 material groups with one
 * material each mapped under the standard JBFLBZ, a supplier and an audited qualification review
 * with rows for both groups. Tests set fields, open F7 lookups and submit, then check entry rows,
 * notifications, confirms, visibility and the stored bills. params replaces the single app
 * parameter row, so tests toggle iscategory or isnewaccessflow mid-test. Inside loops they set it
 * back before the next entity runs.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/** Sample confirmation and material trial bills: the same jobs on both. */
class Part7TrialTest extends Part7Test {
    /**
     * APT is the review bill the others reference. SCENE is the scene exam bill.
     */
    static final String SAMPLE = "srm_sampleexam", MATERIAL = "srm_materialexam", APT = "srm_aptitudeexam", SCENE = "srm_sceneexam";
    /**
     * Reassigned by data() before every test.
     */
    DynamicObject org, sup, apt, c1, c2, m1, m2;

    @BeforeEach
    void data() {
        org = save("bos_org", "name", "O");
        c1 = save("bd_materialgroup", "name", "C1", "level", 1);
        c2 = save("bd_materialgroup", "name", "C2", "level", 1);
        // This level-2 group is not tied to any material or review row.
        save("bd_materialgroup", "name", "C3", "level", 2);
        m1 = save("bd_material", "name", "M1", "group", c1);
        m2 = save("bd_material", "name", "M2", "group", c2);
        // The standard maps M1 to C1 and M2 to C2.
        DynamicObject std = save("bd_materialgroupstandard", "number", "JBFLBZ");
        save("bd_materialgroupdetail", "standard", std, "material", m1, "group", c1);
        save("bd_materialgroupdetail", "standard", std, "material", m2, "group", c2);
        sup = save("srm_supplier", "name", "S", "regtype", "1");
        // The review is audited (C) with the sample, material and scene flags set. Its rows are C1
        // with categorytype B, and C2 with material M2.
        apt = save(APT, "name", "A", "number", "101", "supplier", sup, "org", org, "auditstatus", "C", "issample", true, "ismaterial", true,
                "isscene", true, "entryentity", rows(APT, "entryentity", r("category", c1, "categorytype", "B"), r("category", c2, "material", m2)));
    }

    static String cats(IDataModel m) {
        // Joins the category names of the entry rows in row order. It throws if a row has no
        // category.
        return m.getEntryEntity("entryentity").stream().map(r -> r.getDynamicObject("category").getString("name")).collect(Collectors.joining(","));
    }

    @Test
    void orgAndSupplierBringTheReviewAndType() {
        for (String e : new String[]{SAMPLE, MATERIAL}) {
            IDataModel m = open(e, null).getModel();
            m.setValue("org", org);
            m.setValue("supplier", sup);
            // With org and supplier set, the form finds the audited review, copies its categories
            // and sets type 1 for a supplier with regtype 1.
            assertEquals(id(apt), ((DynamicObject) m.getValue("aptitudeno")).getPkValue());
            assertEquals("C1,C2", cats(m));
            assertEquals("1", m.getValue("type"));
            DynamicObject apply = save("srm_certificationapply", "name", "CA");
            m.setValue("supplier", save("srm_supplier", "name", "T", "certifiapply", apply));
            // A supplier linked to a certification application gives type 0 and the apply id. The
            // review and all rows are cleared.
            assertEquals("0/" + id(apply), m.getValue("type") + "/" + m.getValue("certifiapply_id"));
            assertNull(m.getValue("aptitudeno"));
            assertEquals(0, m.getEntryRowCount("entryentity"));
        }
    }

    @Test
    void reviewPickerLeavesOutReviewsInSubmittedBills() {
        // "U" is audited but already used by a submitted (B) bill, and "D" is unaudited. The
        // header lookup (row -1) therefore offers only A.
        DynamicObject used = save(APT, "name", "U", "supplier", sup, "org", org, "auditstatus", "C");
        save(APT, "name", "D", "supplier", sup, "org", org, "auditstatus", "A");
        for (String e : new String[]{SAMPLE, MATERIAL}) {
            save(e, "aptitudeno", used, "supplier", sup, "org", org, "auditstatus", "B");
            FormView v = open(e, id(save(e, "org", org, "supplier", sup)));
            assertEquals("A", names(lookup(v, "aptitudeno", -1, APT)));
            // Viewing the review cancels the default action and opens the review bill as the
            // second shown form.
            assertTrue(v.viewDetail("aptitudeno", id(apt)).isCancel());
            BillShowParameter p = (BillShowParameter) v.shownForms.get(1);
            assertEquals(APT + "/" + id(apt), p.getFormId() + "/" + p.getPkId());
        }
    }

    @Test
    void rowPickersFollowReviewCategoryAndMaterial() {
        // With iscategory on and level 1 configured for the org, category pickers offer groups
        // from the review.
        params("iscategory", true);
        save("srm_categoryconfig", "org", org, "level", 1);
        save("bd_materialgroup", "name", "C5", "level", 1);
        DynamicObject kg = save("bd_measureunits", "name", "kg"), box = save("bd_measureunits", "name", "box");
        // M1's base unit is kg with a kg-to-box conversion, so its unit picker offers box.
        save("bd_measureunitconv", "material", m1, "srcmuid", kg, "desmuid", box);
        m1.set("baseunit", kg);
        MemoryStore.save(m1);
        for (String e : new String[]{SAMPLE, MATERIAL}) {
            // A submitted bill already holds C2 for this review. Row 0's category picker therefore
            // offers only C1.
            save(e, "aptitudeno", apt, "auditstatus", "B", "entryentity", rows(e, "entryentity", r("category", c2)));
            FormView v = open(e, id(save(e, "org", org, "supplier", sup, "aptitudeno", apt,
                    "entryentity", rows(e, "entryentity", r("category", c1), r()))));
            IDataModel m = v.getModel();
            assertEquals("C1", names(lookup(v, "category", 0, "bd_materialgroup")));
            assertEquals("M1", names(lookup(v, "material", 0, "bd_material")));
            // Row 1 has no category, so its material picker offers both materials.
            assertEquals("M1,M2", names(lookup(v, "material", 1, "bd_material")));
            m.setEntryCurrentRowIndex("entryentity", 1);
            // The unit picker on a row without material is cancelled with a notification.
            assertTrue(v.selectF7("unit", 1).isCancel());
            assertEquals("请选择物料信息。", v.notifications.get(0));
            m.setValue("material", m1, 0);
            m.setEntryCurrentRowIndex("entryentity", 0);
            assertEquals("box", names(lookup(v, "unit", 0, "bd_measureunits")));
            m.setValue("material", m2, 1);
            // Picking M2 fills its group C2 into the row.
            assertEquals("C2/M2", ((DynamicObject) m.getValue("category", 1)).getString("name") + "/" + ((DynamicObject) m.getValue("material", 1)).getString("name"));
            m.setValue("category", c1, 1);
            // Changing the row's category to one that does not fit its material clears the
            // material.
            assertNull(m.getValue("material", 1));
            params();
            assertEquals("M1", names(lookup(v, "material", 0, "bd_material")));
            // Setting the review directly on the entity, to one with no rows, makes the category
            // picker refuse with the second notification.
            m.getDataEntity().set("aptitudeno", save(APT, "name", "E"));
            assertTrue(v.selectF7("category", 0).isCancel());
            assertEquals("所选资质审查单没有品类。", v.notifications.get(1));
            // Restored so the next entity runs with iscategory on.
            params("iscategory", true);
        }
    }

    @Test
    void submitDropsRowsHeldByOtherBillsOrRefusesTheReview() {
        params("iscategory", true);
        save("srm_categoryconfig", "org", org, "level", 1);
        for (String e : new String[]{SAMPLE, MATERIAL}) {
            // Submitted bill X1 already holds C1 on this review.
            save(e, "billno", "X1", "aptitudeno", apt, "auditstatus", "B", "entryentity", rows(e, "entryentity", r("category", c1)));
            FormView v = open(e, id(save(e, "org", org, "aptitudeno", apt, "entryentity", rows(e, "entryentity", r("category", c1), r("category", c2)))));
            assertTrue(v.clickItem("barsubmit", "submit"));
            // Submit drops the C1 row held by X1, keeps C2 and names row 1 in a confirm message.
            assertEquals("C2", cats(v.getModel()));
            assertTrue(v.confirms.get(0).startsWith("部分分录行已在其他") && v.confirms.get(0).endsWith("中存在，分录第1行。"));
            v = open(e, id(save(e, "org", org, "aptitudeno", apt, "entryentity", rows(e, "entryentity", r("category", c1)))));
            // When every row is held elsewhere, submit fails with a different confirm message.
            assertFalse(v.clickItem("barsubmit", "submit"));
            assertTrue(v.confirms.get(0).startsWith("所有分录行已在其他"));
            params();
            v = open(e, id(save(e, "org", org, "aptitudeno", apt)));
            // With iscategory off, another bill on the same review is refused and the message
            // names X1.
            assertFalse(v.clickItem("barsubmit", "submit"));
            assertTrue(v.notifications.get(0).contains("X1"));
            params("iscategory", true);
        }
    }

    @Test
    void sampleNotificationFillsTheSampleRows() {
        // Notification N is audited with cfmstatus D and carries remark R and a row of C1, M1, qty
        // 3. "Old" has cfmstatus B and is not chosen.
        DynamicObject notify = save("srm_samplenotify", "name", "N", "aptitudeno", apt, "auditstatus", "C", "cfmstatus", "D", "remark", "R",
                "supplier", sup, "org", org, "entryentity", rows("srm_samplenotify", "entryentity", r("category", c1, "material", m1, "qty", 3)));
        save("srm_samplenotify", "name", "Old", "aptitudeno", apt, "auditstatus", "C", "cfmstatus", "B", "supplier", sup, "org", org);
        FormView v = open(SAMPLE, id(save(SAMPLE, "org", org, "supplier", sup)));
        IDataModel m = v.getModel();
        m.setValue("aptitudeno", apt);
        // Setting the review picks notification N and fills the remark, rows and quantity from it.
        assertEquals(id(notify), ((DynamicObject) m.getValue("notifyno")).getPkValue());
        assertEquals("R/C1/3", m.getValue("remark") + "/" + cats(m) + "/" + m.getValue("qty", 0));
        assertEquals("N", names(lookup(v, "notifyno", -1, "srm_samplenotify")));
        // Clearing the notification clears the remark and brings back the review's rows.
        m.setValue("notifyno", null);
        assertNull(m.getValue("remark"));
        assertEquals("C1,C2", cats(m));
        v.viewDetail("notifyno", id(notify));
        assertEquals("srm_samplenotify", v.shownForms.get(1).getFormId());
    }

    @Test
    void listSubmitRefusesRepeatedReviewsAndTrimsRows() {
        DynamicObject free = save("bos_org", "name", "F");
        params("iscategory", true);
        save("srm_categoryconfig", "org", org, "level", 1);
        for (String e : new String[]{SAMPLE, MATERIAL}) {
            save(e, "org", free, "supplier", sup, "aptitudeno", apt, "auditstatus", "B");
            save(e, "org", org, "aptitudeno", apt, "auditstatus", "B", "entryentity", rows(e, "entryentity", r("category", c1)));
            // twin shares org F, supplier and review with an already submitted bill.
            DynamicObject twin = save(e, "org", free, "supplier", sup, "aptitudeno", apt, "billstatus", "A");
            // trim has C1, which a submitted bill in the same org already holds.
            DynamicObject trim = save(e, "billno", "T1", "org", org, "aptitudeno", apt, "billstatus", "A",
                    "entryentity", rows(e, "entryentity", r("category", c1), r("category", c2)));
            FormView v = view(e);
            v.openList();
            // List submit refuses the twin with a message about a repeated review number.
            assertFalse(v.select(id(twin)).clickItem("barsubmit", "submit"));
            assertTrue(v.notifications.get(0).contains("存在相同的资质审查单号"));
            assertTrue(v.select(id(trim)).clickItem("barsubmit", "submit"));
            // Submitting trim removes the held C1 row from the stored bill. The confirm message
            // ends with the bill number and row.
            assertEquals(1, MemoryStore.get(e, id(trim)).getDynamicObjectCollection("entryentity").size());
            assertTrue(v.confirms.get(0).endsWith("T1:分录第1行"));
        }
    }

    @Test
    void sceneOpensWithItsResultsAndButtons() {
        params("isnewaccessflow", true);
        // The supplier's linked base supplier is in the latent status.
        DynamicObject latent = save("bd_supplierstatus", "id", BillAssistConstant.SUPPLIER_STATUS_LATENT);
        sup.set("supplier", save("bd_supplier", "name", "B", "supplier_status", latent));
        MemoryStore.save(sup);
        FormView v = open(SCENE, id(save(SCENE, "supplier", sup)));
        ComboEdit combo = v.getControl("sceneresult");
        // With isnewaccessflow on and a latent supplier, the result combo offers 1, 2 and 4,
        // isscene is hidden and mobileinspect is shown.
        assertEquals("1,2,4", combo.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
        assertEquals("false/true", v.visible.get("isscene") + "/" + v.visible.get("mobileinspect"));
        params();
        v = open(SCENE, null);
        // Without the parameter the visibility flips. A supplier whose base supplier has no status
        // gets 4 combo items.
        assertEquals("true/false", v.visible.get("isscene") + "/" + v.visible.get("mobileinspect"));
        v.getModel().setValue("supplier", save("srm_supplier", "name", "T", "supplier", save("bd_supplier", "name", "N")));
        assertEquals(4, ((ComboEdit) v.getControl("sceneresult")).getComboItems().size());
    }

    @Test
    void sceneSupplierBringsContactsReviewAndRows() {
        // S2 has regtype 0 and two contacts, of which Wang is the default.
        DynamicObject s2 = save("srm_supplier", "name", "S2", "regtype", "0", "entry_link", rows("srm_supplier", "entry_link",
                r("name1", "Li", "isdefault_link", false), r("name1", "Wang", "email1", "w@x", "mobile1", "139", "isdefault_link", true)));
        FormView v = open(SCENE, null);
        IDataModel m = v.getModel();
        m.setValue("org", org);
        m.setValue("supplier", sup);
        assertEquals(id(apt), ((DynamicObject) m.getValue("aptitudeno")).getPkValue());
        assertEquals("C1,C2", cats(m));
        // Supplier S (regtype 1) gives applytype 1, shows pl_category and locks the rows.
        assertEquals("1/true/false", m.getValue("applytype") + "/" + v.visible.get("pl_category") + "/" + v.enabled.get("entryentity"));
        m.setValue("supplier", s2);
        // S2 gives applytype 0 and fills the contact fields from its default contact.
        assertEquals("0/Wang/w@x/139", m.getValue("applytype") + "/" + m.getValue("supplierlinkman") + "/" + m.getValue("supplierlinkemail") + "/"
                + m.getValue("supplierlinkmobile"));
        assertEquals("false/true", v.visible.get("pl_category") + "/" + v.enabled.get("entryentity"));
        m.setValue("supplier", sup);
        // Switching back to S, or clearing the supplier, clears the contact.
        assertNull(m.getValue("supplierlinkman"));
        m.setValue("supplier", null);
        assertNull(m.getValue("supplierlinkman"));
    }

    @Test
    void sceneReviewNumberAndLinkedRecordsOpen() {
        FormView v = open(SCENE, id(save(SCENE, "org", org)));
        v.getModel().setValue("aptitudeno", apt);
        // Setting the review copies its categories and locks the row entry.
        assertEquals("C1,C2", cats(v.getModel()));
        assertFalse(v.enabled.get("entryentity"));
        v.viewDetail("aptitudeno", id(apt));
        v.viewDetail("improvebillno", 5L);
        // Viewing the review and an improvement number opens those two bills in that order.
        assertEquals(APT + ",srm_improve", v.shownForms.stream().map(f -> f.getFormId()).collect(Collectors.joining(",")));
    }

    @Test
    void sceneRowsFollowCategoryTypeAndMaterial() {
        params("iscategory", true);
        save("srm_categoryconfig", "org", org, "level", 1);
        save("bd_material", "name", "M3", "group", save("bd_materialgroup", "name", "C4", "level", 2));
        // The row starts with categorytype B.
        FormView v = open(SCENE, id(save(SCENE, "org", org, "entryentity", rows(SCENE, "entryentity", r("categorytype", "B")))));
        IDataModel m = v.getModel();
        // Pickers offer only the level-1 groups and their materials, not C4 or M3.
        assertEquals("C1,C2", names(lookup(v, "category", 0, "bd_materialgroup")));
        assertEquals("M1,M2", names(lookup(v, "material", 0, "bd_material")));
        m.setValue("material", m1, 0);
        // Picking M1 sets the row to categorytype A with its group C1.
        assertEquals("A/C1", m.getValue("categorytype", 0) + "/" + ((DynamicObject) m.getValue("category", 0)).getString("name"));
        m.setValue("categorytype", "B", 0);
        // Changing categorytype clears both material and category.
        assertNull(m.getValue("material", 0));
        assertNull(m.getValue("category", 0));
        m.setValue("material", m1, 0);
        m.setValue("material", null, 0);
        assertNull(m.getValue("category", 0));
        m.setValue("material", save("bd_material", "name", "M9"), 0);
        // Clearing the material, or picking one without a group, leaves category empty.
        assertNull(m.getValue("category", 0));
    }

    @Test
    void judgesAreKeptAmongTheInspectors() {
        DynamicObject u1 = save("bos_user", "name", "U1"), u2 = save("bos_user", "name", "U2"), u3 = save("bos_user", "name", "U3"),
                u4 = save("bos_user", "name", "U4");
        FormView v = open(SCENE, null);
        IDataModel m = v.getModel();
        m.createNewEntryRow("auditentryentity");
        m.createNewEntryRow("auditentryentity");
        m.setValue("judger", u1, 0);
        m.setValue("judger", u2, 1);
        // Judges are copied into the inspector rows, and the first judge is marked leader (*).
        assertEquals("U1*,U2", inspectors(m));
        m.setValue("inspectstaff", u3, m.createNewEntryRow("inspectentryentity"));
        v.selectF7("judger", 1);
        m.setValue("judger", u4, 1);
        // Replacing judge U2 with U4 swaps them in the inspector rows. The manually added U3
        // stays.
        assertEquals("U1*,U3,U4", inspectors(m));
        m.setValue("isleader", true, 2);
        // Setting leader on another inspector row moves the mark from U1.
        assertEquals("U1,U3,U4*", inspectors(m));
        ((EntryGrid) v.getControl("auditentryentity")).selectRows(0);
        v.invokeOperation("auditdeleteentry");
        // Deleting judge U1's audit row removes U1 from the inspectors.
        assertEquals("U3,U4*", inspectors(m));
        m.setValue("isleader", false, 1);
        v.invokeOperation("inspectnewentry");
        // After leader is unset on row 1, a new inspector row's isleader reads as "1".
        assertEquals("1", m.getValue("isleader", 2).toString());
    }

    private static String inspectors(IDataModel m) {
        // Sorts the names and marks the leader with *, so the result does not depend on row order.
        return m.getEntryEntity("inspectentryentity").stream().map(r -> r.getDynamicObject("inspectstaff").getString("name")
                + (r.getBoolean("isleader") ? "*" : "")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void sceneSubmitDropsRepeatedRowsAndMobileReviewSaves() {
        DynamicObject u = save("bos_user", "name", "U");
        // The scene bill has two identical C1/M1 rows, a C1-only row and the same inspector twice.
        FormView v = open(SCENE, id(save(SCENE, "org", org, "entryentity", rows(SCENE, "entryentity", r("category", c1, "material", m1),
                r("category", c1, "material", m1), r("category", c1)), "inspectentryentity", rows(SCENE, "inspectentryentity",
                r("inspectstaff", u), r("inspectstaff", u)))));
        v.clickItem("barsubmit", "submit");
        // Submit removes the repeated material row and the repeated inspector.
        assertEquals("2/1", v.getModel().getEntryRowCount("entryentity") + "/" + v.getModel().getEntryRowCount("inspectentryentity"));
        v.clickItem("mobileinspect", "mobileinspect");
        v.invokeOperation("mobileinspect");
        // The mobile review runs a save, then mobileinspect, then another save on the scene bill.
        assertEquals("[srm_sceneexam:save, srm_sceneexam:mobileinspect, srm_sceneexam:save]", OperationServiceHelper.RUNS.toString());
    }
}
