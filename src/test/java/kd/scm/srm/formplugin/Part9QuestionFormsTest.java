package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.scm.srm.formplugin.edit.SrmQuestionCmtqosEdit;
import kd.scm.srm.formplugin.edit.SrmQuestionCompEdit;
import kd.scm.srm.formplugin.edit.SrmQuestionPkResultEdit;
import kd.scm.srm.formplugin.edit.SrmQuestionTplRangeEdit;
import kd.scm.srm.formplugin.edit.SrmQuestionsetingEdit;

class Part9QuestionFormsTest extends Fixture {
    @Test
    void qualificationFieldsFollowTheNewLayoutSetting() {
        Object[] edits = {"companytype", BasedataEdit.class, "aptitudetype1", BasedataEdit.class};
        FormView old = open("srm_cmtqos", null, new SrmQuestionCmtqosEdit(), edits);
        assertEquals(false, old.visible.get("aptitudetype1"));
        assertNull(old.visible.get("aptitudetype"));
        save("pur_updateparamconfig", "paramkey", "enableNewQualification", "paramvalue", "Y");
        FormView now = open("srm_cmtqos", null, new SrmQuestionCmtqosEdit(), edits);
        assertEquals(false, now.visible.get("aptitudetype"));
        assertNull(now.visible.get("aptitudetype1"));
        assertTrue(now.<BasedataEdit>getControl("companytype").isMustInput());
    }

    private static DynamicObject template() {
        DynamicObject tpl = save("pds_tplconfig", "name", "T");
        tpl.getDynamicObjectCollection("compentry").addNew().set("component", save("pds_component", "bizobject", "srm_cmtqos"));
        MemoryStore.save(tpl);
        return tpl;
    }

    @Test
    void answerSheetBuildsItsComponentsFromTheTemplateOnce() {
        DynamicObject bill = save("srm_questioncomp", "template", template());
        save("srm_cmtqos", "parentid", bill.getPkValue().toString(), "entitykey", "srm_questioncomp");
        FormView v = open("srm_questioncomp", bill.getPkValue(), new SrmQuestionCompEdit());
        assertEquals("srm_cmtqos", v.getModel().getEntryEntity("tplentry").get(0).getString("component.bizobject"));
        assertTrue(MemoryStore.find("srm_cmtqos").isEmpty());
        assertEquals("srm_cmtqos", v.shownForms.get(0).getFormId());
        assertEquals(bill.getPkValue().toString(), v.shownForms.get(0).getCustomParams().get("parentid"));
        v.invokeOperation("save");
        assertTrue(open("srm_questioncomp", bill.getPkValue(), new SrmQuestionCompEdit()).shownForms.isEmpty());
    }

    private static Control column(Object container, String key) {
        Control c = new Control();
        c.setKey(key);
        (container instanceof EntryGrid ? ((EntryGrid) container).getItems() : ((TabPage) container).getItems()).add(c);
        return c;
    }

    @Test
    void resultShowsTheChosenAnswersOfEachSupplier() {
        DynamicObject sup = save("srm_supplier", "name", "a");
        DynamicObject answer = save("srm_questioncomp", "srcsupquestionid", "7", "supplier", sup);
        save("srm_questioncomp", "srcsupquestionid", "8", "supplier", sup);
        DynamicObject c = save("srm_cmtqos", "parentid", answer.getPkValue().toString(), "companytype", "LLC", "regcapital", 5);
        c.getDynamicObjectCollection("entryentity").addNew().set("aptitudename", "ISO");
        MemoryStore.save(c);
        String r = "srm_questionpkresult";
        MemoryStore.declare(r, "cmtqos", new EntryProp("cmtqos", new EntryType("cmtqos")));
        for (String f : new String[]{"cmtqos_name", "cmtqos_companytype", "cmtqos_regcapital"}) {
            MemoryStore.declare(r, "cmtqos." + f, new DynamicProperty(f));
        }
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("srm_cmtqos", Arrays.asList("companytype", "entryentity.aptitudename"));
        chosen.put("supIds", new Object[]{sup.getPkValue()});
        chosen.put("quetionId", 7L);
        FormShowParameter p = new FormShowParameter();
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(chosen))); // as the host hands them over
        FormView v = view(r, new SrmQuestionPkResultEdit(), "tabap", Tab.class, "srm_cmtqos", TabPage.class, "srm_cmtqos_entry",
                TabPage.class, "srm_other", TabPage.class, "cmtqos", EntryGrid.class, "entryentity", EntryGrid.class).showParameter(p, null);
        for (String page : new String[]{"srm_cmtqos", "srm_cmtqos_entry", "srm_other"}) {
            v.<Tab>getControl("tabap").getItems().add(v.getControl(page));
        }
        EntryGrid head = v.getControl("cmtqos"), rows = v.getControl("entryentity");
        Arrays.asList("cmtqos_name", "cmtqos_companytype", "cmtqos_regcapital").forEach(k -> column(head, k));
        Arrays.asList("entryentity_name", "aptitudename", "validdate").forEach(k -> column(rows, k));
        TabPage page = v.getControl("srm_cmtqos_entry");
        page.getItems().add(rows);
        column(page, "otherentry");
        v.open(null);
        assertEquals(false, v.visible.get("srm_other"));
        assertEquals(false, v.visible.get("otherentry"));
        assertEquals(false, head.getColumnProperty("cmtqos_regcapital", "visible"));
        assertNull(head.getColumnProperty("cmtqos_companytype", "visible"));
        assertEquals(false, rows.getColumnProperty("validdate", "visible"));
        DynamicObject h = v.getModel().getEntryEntity("cmtqos").get(0), e = v.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("a LLC", h.getString("cmtqos_name") + " " + h.getString("cmtqos_companytype"));
        assertEquals("a ISO", e.getString("entryentity_name") + " " + e.getString("aptitudename"));
        assertEquals(1, v.getModel().getEntryEntity("cmtqos").size());
    }

    @Test
    void templateRangeOrgIsUniqueAndGroupsFollowTheOrg() {
        DynamicObject o = save("bos_org", "name", "o"), p = save("bos_org", "name", "p");
        save("srm_questionrange", "org", o);
        save("bd_suppliergroup", "name", "g", "createorg", o);
        save("bd_suppliergroup", "name", "h", "createorg", p);
        FormView v = open("srm_questionrange", null, new SrmQuestionTplRangeEdit(), "suppliergroup", BasedataEdit.class);
        v.getModel().setValue("org", o);
        assertNull(v.getModel().getValue("org"));
        assertEquals("当前组织已配置模板适用范围，请在列表中找到该组织的数据并进入修改。", v.notifications.get(0));
        v.getModel().setValue("org", p);
        assertEquals(p.getPkValue(), ((DynamicObject) v.getModel().getValue("org")).getPkValue());
        v.selectF7("suppliergroup", -1);
        assertEquals("h", FormView.listRows("bd_suppliergroup", (ListShowParameter) v.shownForms.get(0)).get(0).getString("name"));
        assertEquals(1, v.notifications.size());
    }

    private static void field(String path, DynamicProperty p, String display) {
        p.setDisplayName(new LocaleString(display));
        MemoryStore.declare("srm_cmtqos", path, p);
    }

    @Test
    void comparisonSettingChoosesFieldsByCategoryAndReturnsThem() {
        MemoryStore.type("srm_cmtqos").setDisplayName(new LocaleString("Qualification"));
        field("companytype", new DynamicProperty("companytype"), "Company type");
        field("regcapital", new DynamicProperty("regcapital"), "Capital");
        field("parentid", new DynamicProperty("parentid"), "Parent");
        field("licence", new AttachmentProp("licence", 1, 1), "Licence");
        EntryType entry = new EntryType("entryentity");
        entry.setDisplayName(new LocaleString("Cert"));
        field("entryentity", new EntryProp("entryentity", entry), "Cert");
        field("entryentity.aptitudename", new DynamicProperty("aptitudename"), "Name");
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("tplconfig", template().getPkValue());
        p.setCustomParam("supIds", new Object[]{1L});
        p.setCustomParam("quetionId", 7L);
        FormView v = view("srm_questionseting", new SrmQuestionsetingEdit(), "btnok", Button.class, "treeviewap", TreeView.class,
                "f7selectedlistap", F7SelectedList.class, "entryentity", EntryGrid.class).showParameter(p, null);
        v.<Button>getControl("btnok").setOperationKey("bar_confirm");
        v.open(null);
        TreeView tree = v.getControl("treeviewap");
        assertEquals("对比项分类,Qualification", tree.getNodes().get(0).getText() + "," + tree.getNodes().get(1).getText());
        tree.treeNodeClick("0", "srm_cmtqos");
        StringBuilder fields = new StringBuilder();
        v.getModel().getEntryEntity("entryentity").forEach(r -> fields.append(r.getString("name")).append('=').append(r.getString("number")).append(';'));
        assertEquals("Capital=regcapital;Cert.Name=entryentity.aptitudename;Company type=companytype;", fields.toString());
        EntryGrid grid = v.getControl("entryentity");
        v.clickRow("entryentity", 2, null);
        F7SelectedList selected = v.getControl("f7selectedlistap");
        assertEquals("selcte_srm_cmtqos&companytype&2", selected.getItems().get(0).getValue());
        tree.treeNodeClick(null, "0");
        assertTrue(v.getModel().getEntryEntity("entryentity").isEmpty());
        grid.selectRows(new int[0], -1);
        tree.treeNodeClick("0", "srm_cmtqos");
        assertArrayEquals(new int[]{2}, grid.getSelectRows());
        v.click("btnok");
        Map<?, ?> back = (Map<?, ?>) v.returnData;
        assertEquals(Arrays.asList("companytype"), back.get("srm_cmtqos"));
        assertEquals(7L, back.get("quetionId"));
        selected.remove("selcte_srm_cmtqos&companytype&2");
        assertEquals("[]", v.getPageCache().get("selcte_srm_cmtqos"));
        v.clickRow("entryentity", 1, null);
        selected.removeAll();
        v.click("btnok");
        assertTrue(((Map<?, ?>) v.returnData).isEmpty());
        FormView noTemplate = view("srm_questionseting", new SrmQuestionsetingEdit(), "btnok", Button.class, "treeviewap", TreeView.class,
                "f7selectedlistap", F7SelectedList.class, "entryentity", EntryGrid.class);
        noTemplate.open(null);
        assertEquals(1, noTemplate.<TreeView>getControl("treeviewap").getNodes().size());
    }
}
