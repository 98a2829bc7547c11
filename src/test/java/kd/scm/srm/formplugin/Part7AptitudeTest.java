/*
 * Tests the aptitude-exam bill's form plugin, its lists in the old and new admission flow, and its
 * print plugin. Tests start by setting system parameters with params and saving records and entry
 * rows with save, rows and r. They then open the bill, change fields, click items or hyperlinks,
 * and assert on the model, on the enabled and visible maps and on the forms shown. Picker tests
 * compare which records each F7 lookup offers, and print tests call the print plugin directly with
 * a data source name and a bill pk.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class Part7AptitudeTest extends Part7Test {
    static final String E = "srm_aptitudeexam";

    @Test
    void newExamOpensByIdWithItsTypeAndTheParameters() {
        // The parameters set here become the header defaults of a new bill, whose type defaults to
        // "1".
        params("ispurorg", true, "iscategory", false);
        IDataModel m = open(E, null).getModel();
        assertEquals(true, m.getValue("ispurorg"));
        assertEquals(false, m.getValue("iscategory"));
        assertEquals("1", m.getValue("type"));
    }

    @Test
    void pickersAreRestricted() {
        params("iscategory", true);
        DynamicObject org = save("bos_org", "name", "O"), other = save("bos_org", "name", "X");
        // The category configuration gives this org level 2, which limits the category picker to
        // level-2 groups.
        save("srm_categoryconfig", "org", org, "level", 2);
        DynamicObject node = save("srm_accessnode", "name", "N1");
        save("srm_accessnode", "name", "N2");
        // The bill already uses node N1, so the node picker must leave it out.
        DynamicObject bill = save(E, "org", org, "type", "1", "entry_node", rows(E, "entry_node", r("accessnode", node)));
        save("srm_blackenterprise", "name", "Bad", "auditstatus", "C");
        save("srm_supplier", "name", "Bad");
        save("srm_supplier", "name", "Good");
        save("bd_suppliergroup", "name", "G1", "createorg", org);
        save("bd_suppliergroup", "name", "G2", "createorg", other);
        DynamicObject g2 = save("bd_materialgroup", "name", "L2", "level", 2);
        save("bd_materialgroup", "name", "L1", "level", 1);
        save("bd_material", "name", "M1", "group", g2);
        save("bd_material", "name", "M2");
        save("srm_biztype", "name", "On", "enable", true);
        save("srm_biztype", "name", "Off", "enable", false);
        FormView v = open(E, id(bill));
        // The supplier picker drops the supplier whose name is on an approved blacklist entry
        // ("Bad" with status C).
        assertEquals("Good", names(lookup(v, "supplier", -1, "srm_supplier")));
        // Supplier groups are limited to those created by the bill's org, so G2 of the other org
        // is left out.
        assertEquals("G1", names(lookup(v, "group", -1, "bd_suppliergroup")));
        assertEquals("L2", names(lookup(v, "category", 0, "bd_materialgroup")));
        // Categories must be level 2, and materials must belong to such a category, so M2 without
        // a group is left out.
        assertEquals("M1", names(lookup(v, "material", 0, "bd_material")));
        assertEquals("On", names(lookup(v, "entertype", -1, "srm_biztype")));
        // Only enabled business types are offered, and nodes already on the bill are not.
        assertEquals("N2", names(lookup(v, "accessnode", 0, "srm_accessnode")));
        v.getModel().setValue("org", null);
        // With no org, the supplier picker is cancelled.
        assertTrue(v.selectF7("supplier", -1).isCancel());
    }

    @Test
    void supplierFillsTheExam() {
        DynamicObject org = save("bos_org", "name", "O"), cat = save("bd_materialgroup", "name", "C1");
        DynamicObject apply = save("srm_certificationapply", "billno", "CA1", "number", "CA1",
                "categoryentity", rows("srm_certificationapply", "categoryentity", r("category", cat, "categorytype", "B")));
        // The supplier has registration type 1, a certification apply listing category C1 of type
        // B, and a default bank row.
        DynamicObject sup = save("srm_supplier", "name", "S", "number", "S", "auditstatus", "C", "regtype", "1",
                "group", save("bd_suppliergroup", "name", "G"), "bizpartner", save("bd_bizpartner", "name", "P"), "certifiapply", apply,
                "entry_bank", rows("srm_supplier", "entry_bank", r("account", "622", "isdefault", true)));
        // Two supplier-category records give an org-level status of 2 and a category-level status
        // of 3 for this supplier and org.
        save("srm_supcategory", "supplier", sup, "org", org, "auditstatus", "2");
        save("srm_supcategory", "supplier", sup, "org", org, "category", cat, "categorytype", "B", "auditstatus", "3");
        FormView v = open(E, id(save(E, "org", org, "type", "1")));
        IDataModel m = v.getModel();
        // Choosing the supplier locks the group, copies the business partner id and bank rows,
        // sets type 0 and links the supplier's certification apply.
        m.setValue("supplier", sup);
        assertFalse(v.enabled.get("group"));
        assertEquals(sup.getLong("bizpartner_id"), m.getValue("bizpartner"));
        assertEquals("622", m.getEntryEntity("entry_bank").get(0).getString("account"));
        assertEquals("0", m.getValue("type"));
        assertEquals(id(apply), m.getDataEntity().getDynamicObject("certifiapply").getPkValue());
        // One line is added for the apply's category, showing org status 2, category status 3 and
        // isenter 1.
        DynamicObject row = m.getEntryEntity("entryentity").get(0);
        assertEquals(id(cat), row.getDynamicObject("category").getPkValue());
        assertEquals("2/3/1", row.get("orgstatus") + "/" + row.get("categorystatus") + "/" + row.get("isenter"));
        // A supplier of registration type 0 with no apply unlocks the group and clears the apply
        // link and the lines again.
        m.setValue("supplier", save("srm_supplier", "name", "T", "regtype", "0"));
        assertTrue(v.enabled.get("group"));
        assertEquals("0", m.getValue("type"));
        assertNull(m.getValue("certifiapply"));
        assertEquals(0, m.getEntryRowCount("entryentity"));
    }

    @Test
    void materialAndCategoryKeepTheLinesAndFactoryItemsInStep() {
        DynamicObject org = save("bos_org", "name", "O"), cat = save("bd_materialgroup", "name", "C1"), mat = save("bd_material", "name", "M");
        // The material belongs to category C1 under the group standard with number JBFLBZ, which
        // is how the line derives its category.
        save("bd_materialgroupdetail", "standard", save("bd_materialgroupstandard", "number", "JBFLBZ"), "material", mat, "group", cat);
        DynamicObject factor = save("srm_evafactorconfig", "name", "F");
        // An enabled, approved aptitude standard for this org supplies target T, note N and
        // assessment content A for category C1.
        save("pbd_aptitudestdconfig", "createorg", org, "enable", true, "status", "C", "evafactorconfig", factor, "assesscontent", "A",
                "entryentity", rows("pbd_aptitudestdconfig", "entryentity", r("category", cat, "target", "T", "categorynote", "N")));
        DynamicObject sup = save("srm_supplier", "name", "S");
        save("srm_supcategory", "supplier", sup, "org", org, "material", mat, "categorytype", "A", "auditstatus", "2");
        FormView v = open(E, id(save(E, "org", org, "supplier", sup, "type", "1", "entryentity", rows(E, "entryentity", r("categorytype", "B")))));
        IDataModel m = v.getModel();
        // Setting the material fills the line's category type from the supplier-category record
        // (A) and its category through the group standard.
        m.setValue("material", mat, 0);
        assertEquals("A", m.getValue("categorytype", 0));
        assertEquals(id(cat), ((DynamicObject) m.getValue("category", 0)).getPkValue());
        assertEquals("2/0", m.getValue("categorystatus", 0) + "/" + m.getValue("isenter", 0));
        DynamicObjectCollection items = m.getEntryEntity("entryentity1");
        // Two exam items now exist, and the second carries the standard's target, the note as
        // examremark, the assessment content and the category.
        assertEquals(2, items.size());
        assertEquals("T/N/A", items.get(1).get("target") + "/" + items.get(1).get("examremark") + "/" + items.get(1).get("assesscontent"));
        assertEquals(id(cat), items.get(1).getDynamicObject("examcategory").getPkValue());
        // Clearing the category type clears the category and the material and removes the item
        // that came from the standard, leaving one item.
        m.setValue("categorytype", "", 0);
        assertNull(m.getValue("category", 0));
        assertEquals(1, items.size());
        assertNull(m.getValue("material", 0));
        m.setValue("taxrate", 13);
        m.setValue("taxrateid", 1L);
        // Clearing the tax-rate reference also clears the tax rate value.
        m.setValue("taxrateid", null);
        assertNull(m.getValue("taxrate"));
    }

    @Test
    void admissionTypeSetsTheFlow() {
        params("isnewaccessflow", true);
        // One node belongs to this exam form and one to the scene exam, so the admission type's
        // node list holds both.
        DynamicObject self = save("srm_accessnode", "name", "A", "bizobject_id", E);
        DynamicObject scene = save("srm_accessnode", "name", "S", "bizobject_id", "srm_sceneexam");
        DynamicObject type = save("srm_biztype", "ischgflow", true, "isscene", true, "issample", false,
                "entryentity", rows("srm_biztype", "entryentity", r("accessnode", self), r("accessnode", scene)));
        FormView v = open(E, id(save(E, "type", "1")));
        IDataModel m = v.getModel();
        m.setValue("entertype", type);
        // The admission type's change-flow, scene and sample flags are copied to the bill.
        assertEquals("true/true/false", m.getValue("ischgflow") + "/" + m.getValue("isscene") + "/" + m.getValue("issample"));
        DynamicObjectCollection nodes = m.getEntryEntity("entry_node");
        // Only the scene-exam node becomes a node row, because the node whose business object is
        // this exam form is skipped.
        assertEquals(1, nodes.size());
        assertEquals("S", nodes.get(0).getDynamicObject("accessnode").getString("name"));
        // Clearing the admission type removes every node row.
        m.setValue("entertype", null);
        assertEquals(0, m.getEntryRowCount("entry_node"));
    }

    @Test
    void formShowsInTheRightMode() {
        params("iscategory", true, "isnewaccessflow", true);
        DynamicObject org = save("bos_org", "name", "O"), cat = save("bd_materialgroup", "name", "C1");
        save("srm_categoryconfig", "org", org, "level", 1);
        save("pbd_aptitudestdconfig", "createorg", org, "enable", true, "status", "C", "evafactorconfig", save("srm_evafactorconfig", "name", "F"),
                "entryentity", rows("pbd_aptitudestdconfig", "entryentity", r("category", cat, "target", "T")));
        // A type-0 bill in the change flow, with one category line and one node in status 0, opens
        // in the locked mode.
        DynamicObject bill = save(E, "org", org, "type", "0", "ischgflow", true, "entryentity", rows(E, "entryentity", r("category", cat)),
                "entry_node", rows(E, "entry_node", r("nodestatus", "0")));
        FormView v = open(E, id(bill));
        // In this mode the org and the line's category cannot be edited.
        assertFalse(v.enabled.get("org"));
        assertFalse(v.enabled.get("category#0"));
        // Opening fills the exam items from the standard and runs a save operation.
        assertEquals(id(cat), v.getModel().getEntryEntity("entryentity1").get(0).getDynamicObject("examcategory").getPkValue());
        assertTrue(OperationServiceHelper.RUNS.contains(E + ":save"));
        assertTrue(must(v, "issatisfied"));
        // The new flow hides the scene flag and shows the node panel and its button, while the
        // node field stays editable.
        assertEquals("false/true/true/true", v.visible.get("isscene") + "/" + v.visible.get("pl_accessnode") + "/" + v.visible.get("bar_accesssnode")
                + "/" + v.enabled.get("accessnode#0"));
        // With parameters reset, a type-1 bill can be edited, gets its target from the standard,
        // shows the scene flag and hides the node panel.
        params();
        v = open(E, id(save(E, "org", org, "type", "1", "entryentity", rows(E, "entryentity", r("category", cat)))));
        assertTrue(v.enabled.get("org") && v.enabled.get("category#0"));
        assertEquals("T", v.getModel().getEntryEntity("entryentity1").get(0).getString("target"));
        assertEquals("true/false", v.visible.get("isscene") + "/" + v.visible.get("pl_accessnode"));
    }

    @Test
    void doneNodeOpensItsBills() {
        DynamicObject node = save("srm_accessnode", "name", "S", "bizobject_id", "srm_sceneexam");
        DynamicObject bill = save(E, "type", "1", "entry_node", rows(E, "entry_node", r("accessnode", node, "nodestatus", "1")));
        // Only approved scene exams count, so the one in status A is ignored.
        DynamicObject scene = save("srm_sceneexam", "aptitudeno", bill, "auditstatus", "C");
        save("srm_sceneexam", "aptitudeno", bill, "auditstatus", "A");
        FormView v = open(E, id(bill));
        // With one approved scene exam, the done node's link opens that bill directly.
        v.clickHyperLink("entry_node", "nodestatus", 0);
        BillShowParameter one = (BillShowParameter) v.shownForms.get(0);
        assertEquals("srm_sceneexam/" + id(scene), one.getFormId() + "/" + one.getPkId());
        save("srm_sceneexam", "aptitudeno", bill, "auditstatus", "C");
        v.clickHyperLink("entry_node", "nodestatus", 0);
        // With two approved scene exams, the link opens a list instead, showing both rows.
        assertEquals(2, FormView.listRows("srm_sceneexam", (ListShowParameter) v.shownForms.get(1)).size());
    }

    @Test
    void saveDropsBadItemsAndSortsTheNodes() {
        params("isnewaccessflow", true);
        DynamicObject cat = save("bd_materialgroup", "name", "C"), f = save("srm_evafactorconfig", "name", "F");
        DynamicObject last = save("srm_accessnode", "name", "L", "bizobject_id", "srm_supapprove");
        DynamicObject mid = save("srm_accessnode", "name", "M", "bizobject_id", "srm_sceneexam");
        // The nodes are saved with the approval node (L) before the scene-exam node (M), and two
        // items repeat the same category and factor while a third has no factor.
        FormView v = open(E, id(save(E, "type", "1", "entry_node", rows(E, "entry_node", r("accessnode", last), r("accessnode", mid)),
                "entryentity1", rows(E, "entryentity1", r("examcategory", cat, "evafactorconfig", f), r("examcategory", cat, "evafactorconfig", f),
                        r("examcategory", cat)))));
        v.clickItem("bar_save", "save");
        // Clicking save leaves a single exam item after dropping the repeated and the incomplete
        // ones.
        assertEquals(1, v.getModel().getEntryRowCount("entryentity1"));
        v.invokeOperation("save");
        // The save operation reorders the nodes so the scene-exam node comes first.
        assertEquals("M", v.getModel().getEntryEntity("entry_node").get(0).getDynamicObject("accessnode").getString("name"));
    }

    @Test
    void supplierInfoNeedsASupplier() {
        FormView v = open(E, id(save(E, "type", "1")));
        v.clickItem("bar_supinfo", null);
        // Without a supplier, the supplier-info item only asks the user to fill in the supplier.
        assertEquals("请填写“供应商”后再进行查询。", v.notifications.get(0));
        DynamicObject sup = save("srm_supplier", "name", "S");
        v.getModel().setValue("supplier", sup);
        v.clickItem("bar_supinfo", null);
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        // With a supplier, it opens the registration bill with the supplier's pk.
        assertEquals("srm_supplierreg/" + id(sup), shown.getFormId() + "/" + shown.getPkId());
    }

    @Test
    void listsDropTheOldStepColumnsInTheNewFlow() {
        // Every list is checked under both settings of the new-flow parameter.
        for (boolean on : new boolean[]{true, false}) {
            params("isnewaccessflow", on);
            for (String form : new String[]{E, "srm_sampleexam", "srm_materialexam", "srm_sceneexam"}) {
                FormView v = view(form);
                v.openList();
                String keys = v.listColumns.stream().map(IListColumn::getListFieldKey).collect(Collectors.joining(","));
                // Each list starts with billno, and the exam list also has the admission-type name
                // second.
                assertTrue(keys.startsWith(E.equals(form) ? "billno,entertype.name" : "billno"), keys);
                // The "has" step columns appear only in the old flow, and hyperlink columns appear
                // only in the new flow, on the exam list alone.
                assertEquals(!on, keys.contains("has"), form);
                assertEquals(on && E.equals(form), v.listColumns.stream().anyMatch(c -> ((ListColumn) c).isHyperlink()));
            }
        }
    }

    @Test
    void listLinksOpenRelatedBillsAndNodeProgress() {
        params("isnewaccessflow", true);
        DynamicObject bill = save(E, "billno", "AE1");
        DynamicObject scene = save("srm_sceneexam", "aptitudeno", bill, "auditstatus", "C");
        FormView v = view(E);
        v.openList();
        // The event for the hasscene link is cancelled.
        assertTrue(v.clickListHyperLink("hasscene", id(bill)).isCancel());
        v.clickListHyperLink("hassample", id(bill));
        FormView sub = view("srm_sampleexam");
        sub.openList();
        sub.clickListHyperLink("aptitudeno_hasscene", id(save("srm_sampleexam", "aptitudeno", bill)));
        // Each list shows exactly one form: the approved scene exam of the exam, in VIEW status,
        // reached from the sample list through the sample's exam.
        for (FormView shown : new FormView[]{v, sub}) {
            BillShowParameter p = (BillShowParameter) shown.shownForms.get(0);
            assertEquals(1, shown.shownForms.size());
            assertEquals("srm_sceneexam/" + id(scene) + "/VIEW", p.getFormId() + "/" + p.getPkId() + "/" + p.getBillStatus());
        }
        v.clickListHyperLink("entertype_name", id(bill));
        FormShowParameter progress = v.shownForms.get(1);
        // The admission-type link opens the node-progress form as a modal with the bill id, no
        // close button and a closeRefresh callback.
        assertEquals("srm_nodeprogress/" + id(bill) + "/false/closeRefresh/Modal", progress.getFormId() + "/" + progress.getCustomParam("billId") + "/"
                + progress.isShowClose() + "/" + progress.getCloseCallBack().getActionId() + "/" + progress.getOpenStyle().getShowType());
    }

    /**
     * Runs the print plugin for one data source name and one exam pk, and returns the entities it
     * supplies.
     */
    private static List<DynamicObject> print(String source, Object pk) {
        CustomPrintDataEntitiesArgs e = new CustomPrintDataEntitiesArgs(source, Arrays.asList(pk));
        new SrmAptitudeExamPrtPlugin().customPrintDataEntities(e);
        return e.getDataEntities();
    }

    @Test
    void printSuppliesTheApprovedExamsOfAnApprovedReview() {
        // The approved exam has approved scene, sample and approval bills linked to it, so each
        // print source has data.
        DynamicObject exam = save(E, "billno", "AE1", "name", "AE1", "auditstatus", "C", "isshopmall", true);
        DynamicObject cat = save("bd_materialgroup", "name", "C"), mat = save("bd_material", "name", "M"), unit = save("bd_measureunits", "name", "kg");
        save("srm_sceneexam", "aptitudeno", exam, "auditstatus", "C", "billno", "SE1", "scenescore", 90, "creator", save("bos_user", "name", "U"),
                "entryentity", rows("srm_sceneexam", "entryentity", r("category", cat)));
        save("srm_sampleexam", "aptitudeno", exam, "auditstatus", "C", "entryentity", rows("srm_sampleexam", "entryentity",
                r("category", cat, "material", mat, "unit", unit, "qty", 2), r("category", cat)));
        save("srm_supapprove", "aptitudeno", exam, "auditstatus", "C", "billno", "SA1");
        DynamicObject head = print("sceneexam", id(exam)).get(0);
        // Scene-exam header fields print with the suffix 1, and the creator prints as the user's
        // name.
        assertEquals("SE1/U/90", head.get("billno1") + "/" + head.get("creator1") + "/" + head.get("scenescore1"));
        assertEquals("C", print("sceneexamentryentity", id(exam)).get(0).get("category"));
        List<DynamicObject> lines = print("sampleexamentryentity", id(exam));
        // Sample lines print missing category members as empty text and a missing quantity as
        // null, e.g. "C///null" for the second line.
        assertEquals("C/M/kg/2,C///null", lines.stream().map(o -> o.get("category1") + "/" + o.get("material1") + "/" + o.get("unit1") + "/"
                + o.get("qty1")).collect(Collectors.joining(",")));
        DynamicObject sup = print("supapprove", id(exam)).get(0);
        // The approval bill prints with the suffix 4, showing the exam's mall flag and name.
        assertEquals("SA1/true/AE1", sup.get("billno4") + "/" + sup.get("isshopmall4") + "/" + sup.get("aptitudeno4"));
        // A source with no approved bill prints nothing, and an exam that is not approved (status
        // B) gives no scene data.
        assertTrue(print("materialexam", id(exam)).isEmpty());
        assertTrue(print("sceneexam", id(save(E, "billno", "AE2", "name", "AE2", "auditstatus", "B"))).isEmpty());
    }

    @Test
    void printShowsCodesAsWords() {
        // Each case gives an element key, a raw value and the expected output word; null, empty
        // and false values map to words as well, and an unknown key passes its value through
        // unchanged.
        Object[][] cases = {{"text211231", null, "通过，优秀"}, {"text211231", "3", "不合格，需复审。"}, {"datacell15", "2", "不合格"},
                {"text241113", "", "合格"}, {"text23411111", false, "否"}, {"datacell25", "2", "无效"}, {"other", "2", "2"}};
        for (Object[] c : cases) {
            OutputElementArgs e = new OutputElementArgs((String) c[0], c[1]);
            new SrmAptitudeExamPrtPlugin().afterOutputElement(e);
            assertEquals(c[2], e.getOutput().getValue());
        }
    }
}
