/*
 * Tests of the questionnaire forms: the qualification layout switch, the answer sheet built from
 * its template, the comparison flow from questionnaire through setting to result, template-range
 * org checks and the setting's cached choices. template adds to a template a component whose
 * business object is srm_cmtqos. qualification saves an srm_cmtqos under an answer, and rows
 * flattens an entry into one string for the assertions. Child forms are driven through
 * showParameter and closeChild, so their return data travels back as it would at run time.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part9QuestionFormsTest extends Fixture {
    @Test
    void qualificationFieldsFollowTheNewLayoutSetting() {
        FormView old = open("srm_cmtqos", null);
        // Without the parameter, the old layout hides aptitudetype1. With enableNewQualification
        // set to Y, it hides aptitudetype instead and makes companytype required.
        assertEquals(false, old.visible.get("aptitudetype1"));
        assertNull(old.visible.get("aptitudetype"));
        save("pur_updateparamconfig", "paramkey", "enableNewQualification", "paramvalue", "Y");
        FormView now = open("srm_cmtqos", null);
        assertEquals(false, now.visible.get("aptitudetype"));
        assertNull(now.visible.get("aptitudetype1"));
        assertTrue(now.<BasedataEdit>getControl("companytype").isMustInput());
    }

    /** The template with the qualification component added. */
    private static DynamicObject template(DynamicObject tpl) {
        tpl.getDynamicObjectCollection("compentry").addNew().set("component", save("pds_component", "bizobject", "srm_cmtqos"));
        MemoryStore.save(tpl);
        return tpl;
    }

    @Test
    void answerSheetBuildsItsComponentsFromTheTemplateOnce() {
        DynamicObject bill = save("srm_questioncomp", "template", template(save("pds_tplconfig", "name", "T")));
        // The srm_cmtqos row saved before opening is gone after opening, and the rebuilt component
        // form is shown with the bill's pk as parentid.
        save("srm_cmtqos", "parentid", bill.getPkValue().toString(), "entitykey", "srm_questioncomp");
        FormView v = open("srm_questioncomp", bill.getPkValue());
        assertEquals("srm_cmtqos", v.getModel().getEntryEntity("tplentry").get(0).getString("component.bizobject"));
        assertTrue(MemoryStore.find("srm_cmtqos").isEmpty());
        assertEquals("srm_cmtqos", v.shownForms.get(0).getFormId());
        assertEquals(bill.getPkValue().toString(), v.shownForms.get(0).getCustomParams().get("parentid"));
        v.invokeOperation("save");
        // After a save, reopening shows no child form, so the components are built only once.
        assertTrue(open("srm_questioncomp", bill.getPkValue()).shownForms.isEmpty());
    }

    /** The qualification that the answer holds: its capital and a certificate of that name. */
    private static void qualification(DynamicObject answer, int capital, String certificate) {
        DynamicObject c = save("srm_cmtqos", "parentid", answer.getPkValue().toString(), "regcapital", capital, "legalperson", "p");
        c.getDynamicObjectCollection("entryentity").addNew().set("aptitudename", certificate);
        MemoryStore.save(c);
    }

    /** The entry's rows: the fields of each joined by spaces, each row ended by ";". */
    private static String rows(FormView v, String entry, String... fields) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject row : v.getModel().getEntryEntity(entry)) {
            for (String f : fields) {
                // Fields are separated by a space and the last one ends the row, so fields (name,
                // number) give "法定代表人 legalperson;".
                s.append(row.getString(f)).append(f == fields[fields.length - 1] ? ";" : " ");
            }
        }
        return s.toString();
    }

    @Test
    void comparisonRunsFromTheQuestionnaireThroughTheSettingToTheResult() {
        DynamicObject q = Part9QuestionTest.questionnaire();
        template(q.getDynamicObject("tplconfig"));
        List<DynamicObject> answers = MemoryStore.find("srm_questioncomp");
        for (int i = 0; i < 3; i++) {
            // Answers 0 to 2 get capital 5, 6 and 7 and certificates cert0 to cert2.
            qualification(answers.get(i), i + 5, "cert" + i);
        }
        DynamicObject a = answers.get(0).getDynamicObject("supplier"), b = answers.get(1).getDynamicObject("supplier");
        // This answer for supplier a comes from another questionnaire, and its capital 9 must not
        // appear in the result.
        qualification(save("srm_questioncomp", "srcsupquestionid", "1", "supplier", a), 9, "other questionnaire");
        FormView v = open("srm_supquestion", q.getPkValue());
        v.invokeOperation("bar_resultcompare");
        // Choosing suppliers a and b in the first dialog opens the setting as the second shown
        // form.
        v.closeChild(v.shownForms.get(0), Part9QuestionTest.chosen(a.getPkValue(), b.getPkValue()));
        FormView setting = view("srm_questionseting").showParameter(v.shownForms.get(1), v);
        setting.open(null);
        TreeView tree = setting.getControl("treeviewap");
        assertEquals("对比项分类,资质信息", tree.getNodes().get(0).getText() + "," + tree.getNodes().get(1).getText());
        tree.treeNodeClick("0", "srm_cmtqos");
        assertEquals("法定代表人 legalperson;注册资本 regcapital;联系人.姓名 contactentry.contactname;资质证书.有效期至 entryentity.validdate;"
                + "资质证书.资质名称 entryentity.aptitudename;", rows(setting, "entryentity", "name", "number"));
        // Rows 1 and 4 are registered capital and certificate name.
        setting.clickRows("entryentity", 1, 4);
        setting.click("btnok");
        v.closeChild(v.shownForms.get(1), setting.returnData);
        FormView result = view("srm_questionpkresult").showParameter(v.shownForms.get(2), v);
        result.open(null);
        // Components and entries with no chosen field are hidden, and within shown grids only the
        // chosen columns stay visible.
        assertEquals(false, result.visible.get("srm_cmtbank"));
        assertEquals(false, result.visible.get("contactentry"));
        EntryGrid head = result.getControl("cmtqos"), certificates = result.getControl("entryentity");
        assertEquals(false, head.getColumnProperty("cmtqos_legalperson", "visible"));
        assertNull(head.getColumnProperty("cmtqos_regcapital", "visible"));
        assertEquals(false, certificates.getColumnProperty("validdate", "visible"));
        // The values come from this questionnaire's answers only: a has 5, b has 6, and a's 9 is
        // absent.
        assertEquals("a 5;b 6;", rows(result, "cmtqos", "cmtqos_name", "cmtqos_regcapital"));
        assertEquals("a cert0;b cert1;", rows(result, "entryentity", "entryentity_name", "aptitudename"));
    }

    @Test
    void templateRangeOrgIsUniqueAndGroupsFollowTheOrg() {
        DynamicObject o = save("bos_org", "name", "o"), p = save("bos_org", "name", "p");
        save("srm_questionrange", "org", o);
        save("bd_suppliergroup", "name", "g", "createorg", o);
        save("bd_suppliergroup", "name", "h", "createorg", p);
        FormView v = open("srm_questionrange", null);
        // Org o already has a range, so choosing it is undone and a message is posted.
        v.getModel().setValue("org", o);
        assertNull(v.getModel().getValue("org"));
        assertEquals("当前组织已配置模板适用范围，请在列表中找到该组织的数据并进入修改。", v.notifications.get(0));
        v.getModel().setValue("org", p);
        assertEquals(p.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        v.selectF7("suppliergroup", -1);
        // The group lookup follows the accepted org p and lists only its group h, without another
        // message.
        assertEquals("h", FormView.listRows("bd_suppliergroup", (ListShowParameter) v.shownForms.get(0)).get(0).getString("name"));
        assertEquals(1, v.notifications.size());
    }

    @Test
    void comparisonSettingKeepsEachCategorysChoiceUntilRemoved() {
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("tplconfig", template(save("pds_tplconfig", "name", "T")).getPkValue());
        FormView v = view("srm_questionseting").showParameter(p, null);
        v.open(null);
        TreeView tree = v.getControl("treeviewap");
        tree.treeNodeClick("0", "srm_cmtqos");
        v.clickRow("entryentity", 1, null);
        F7SelectedList selected = v.getControl("f7selectedlistap");
        // Clicking row 1 (registered capital) adds one item. Clicking it again does not add a
        // second.
        assertEquals("selcte_srm_cmtqos&regcapital&1", selected.getItems().get(0).getValue());
        v.clickRow("entryentity", 1, null);
        assertEquals(1, selected.getItems().size());
        // Clicking the root node empties the entry, but the category's choice stays in the page
        // cache.
        tree.treeNodeClick(null, "0");
        assertTrue(v.getModel().getEntryEntity("entryentity").isEmpty());
        EntryGrid grid = v.getControl("entryentity");
        grid.selectRows(new int[0], -1);
        tree.treeNodeClick("0", "srm_cmtqos");
        // Reopening the category reselects row 1 from the cache, even though the grid selection
        // was cleared before.
        assertArrayEquals(new int[]{1}, grid.getSelectRows());
        selected.remove("selcte_srm_cmtqos&regcapital&1");
        // Removing the item leaves an empty list cached for the category.
        assertEquals("[]", v.getPageCache().get("selcte_srm_cmtqos"));
        v.clickRow("entryentity", 0, null);
        selected.removeAll();
        v.click("btnok");
        // After removeAll, OK returns an empty map, even though row 0 had been clicked.
        assertTrue(((Map<?, ?>) v.returnData).isEmpty());
        FormView noTemplate = open("srm_questionseting", null);
        // Without a template param, the tree holds only its root category node.
        assertEquals(1, noTemplate.<TreeView>getControl("treeviewap").getNodes().size());
    }
}
