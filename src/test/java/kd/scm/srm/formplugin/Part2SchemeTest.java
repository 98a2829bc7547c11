/*
 * JUnit tests that drive the evaluation scheme form, the scheme list and the automatic evaluation
 * template list through the fixture's views and MemoryStore. Each test seeds records with save,
 * opens a FormView, and changes values or clicks items as a user would. It then checks the model,
 * the mandatory flags, the picker contents and the messages the view collects. Notifications,
 * confirms, messages and shown forms are read by index, so the asserts depend on the order of the
 * steps before them.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Part2IndexTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.scm.srm.formplugin.list.SrmSchemeList;

class Part2SchemeTest extends Fixture {
    @Test
    void newSchemeTakesTheOrgAndLimitsItsOrgScopeToPermittedOrgs() {
        save("bos_org", "id", 1L, "name", "HQ");
        save("bos_org", "id", 2L, "name", "B");
        // The only permission is on org 2, so the org scope picker is expected to offer just "B",
        // while the new scheme's org is still "HQ".
        save("perm_orgperm", "user", 1L, "app", "srm", "entity", "srm_scheme", "permitem", "view", "org", 2L);
        FormView v = open("srm_scheme", null);
        IDataModel m = v.getModel();
        assertEquals("HQ", ((DynamicObject) m.getValue("org")).getString("name"));
        assertEquals("B", names(lookup(v, "orgscope", 0, "bos_org")));
        m.setValue("isorg", true);
        m.setValue("iscategory", true);
        assertTrue(must(v, "orgscope") && must(v, "categoryscope"));
        // Both scopes are set on the entity directly, with no change event, so the later asserts
        // can show that groupscheme clears them.
        m.getDataEntity().set("orgscope", "kept");
        m.getDataEntity().set("categoryscope", "kept");
        m.setValue("iscategory", false);
        // Turning groupscheme on is expected to turn isorg off, drop both mandatory flags and
        // clear both scopes.
        m.setValue("groupscheme", true);
        assertFalse(m.getDataEntity().getBoolean("isorg") || must(v, "orgscope") || must(v, "categoryscope"));
        assertEquals("nullnull", "" + m.getValue("orgscope") + m.getValue("categoryscope"));
    }

    @Test
    void indexesAndWeightsGiveTheTotalScoreAndAnotherTypeStartsAfresh() {
        DynamicObject type = save("srm_evatype", "name", "T");
        DynamicObject a = save("srm_index", "name", "A", "enable", "1", "score", 80);
        DynamicObject b = save("srm_index", "name", "B", "enable", "1", "score", 20, "isdeduct", true);
        save("srm_index", "name", "other type", "enable", "1", "isevatype", true, "evatypescope", save("srm_evatype", "name", "U"));
        save("srm_index", "name", "off", "enable", "0");
        FormView v = open("srm_scheme", null);
        IDataModel m = v.getModel();
        // No evaluation type is chosen yet, so the index picker is cancelled; its notification is
        // read back later as notifications.get(0).
        assertTrue(v.selectF7("index", 0).isCancel());
        m.setValue("evatype", type);
        assertEquals("A,B", names(lookup(v, "index", 0, "srm_index")));
        m.setValue("index", a, 0);
        m.createNewEntryRow("entryentity");
        m.setValue("index", b, 1);
        // Worked total: index A adds 80 and B is a deduct index of 20, so 80 - 20 = 60.
        assertEquals(60, m.getDataEntity().getInt("score"));
        // A weight of 50 on row 0 halves A's part: 80 * 50 / 100 = 40, and 40 - 20 = 20.
        m.setValue("weight", 50, 0);
        assertEquals(20, m.getDataEntity().getInt("score"));
        m.createNewEntryRow("entryentity");
        // Picking A again in a third row is a duplicate, so the value is refused and the confirm
        // read below is raised.
        m.setValue("index", a, 2);
        assertNull(m.getValue("index", 2));
        // Removing B's row drops the deduction and leaves A at weight 50, which is 40.
        m.deleteEntryRow("entryentity", 1);
        assertEquals(40, m.getDataEntity().getInt("score"));
        assertEquals("请先选择评估类型。|不允许录入相同的 评估指标，请修改。", v.notifications.get(0) + "|" + v.confirms.get(0));
        m.setValue("grade", save("bd_evagrade", "name", "G"));
        // A new evaluation type is expected to clear grade and score, keep one empty index row and
        // keep one scorer row.
        m.setValue("evatype", save("srm_evatype", "name", "T2"));
        assertEquals("nullnull11null", "" + m.getValue("grade") + m.getValue("score") + m.getEntryRowCount("entryentity")
                + m.getEntryRowCount("entry_scorer") + m.getValue("index", 0));
        // The stored scheme holds only deduct index B, so on load the score is 0 - 20 = -20, and
        // synsupgrade makes grade mandatory.
        DynamicObject stored = save("srm_scheme", "synsupgrade", true);
        stored.getDynamicObjectCollection("entryentity").addNew().set("index", b);
        MemoryStore.save(stored);
        FormView loaded = open("srm_scheme", stored.getPkValue());
        assertEquals(-20, loaded.getModel().getDataEntity().getInt("score"));
        assertTrue(must(loaded, "grade"));
        loaded.getModel().setValue("synsupgrade", false);
        assertFalse(must(loaded, "grade"));
    }

    @Test
    void scorersAreChosenPerIndexClassOfTheSchemesIndexes() {
        DynamicObject cls = save("srm_indexclass", "name", "C");
        save("srm_indexclass", "name", "unused");
        DynamicObject u1 = save("bos_user", "name", "u1"), u2 = save("bos_user", "name", "u2");
        FormView v = open("srm_scheme", null);
        IDataModel m = v.getModel();
        m.setValue("isscorer", true);
        // Turning isscorer on is expected to add one empty scorer row.
        assertEquals(1, m.getEntryRowCount("entry_scorer"));
        // With no indexes there is no index class to offer, so the class picker is cancelled.
        assertTrue(v.selectF7("indexclass", 0).isCancel());
        m.createNewEntryRow("entryentity");
        m.setValue("index", save("srm_index", "indexclass", cls), 0);
        // The class picker lists only classes used by the scheme's indexes, so "unused" is left
        // out.
        assertEquals("C", names(lookup(v, "indexclass", 0, "srm_indexclass")));
        // Without an index class the scorer picker is cancelled; this is the second notification,
        // after the class picker's.
        assertTrue(v.selectF7("scorer", 0).isCancel());
        assertEquals("请先设置指标分类。", v.notifications.get(1));
        m.setValue("indexclass", cls, 0);
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(u1.getPkValue()));
        chosen.add(new ListSelectedRow(u2.getPkValue()));
        // Two users are returned, and the test expects the second one in a new row 1 with the
        // row's index class copied.
        v.closeChild(v.selectF7("scorer", 0).getFormShowParameter(), chosen);
        DynamicObject added = m.getEntryEntity("entry_scorer").get(1);
        assertEquals(u2.getPkValue() + "|" + cls.getPkValue(), added.getLong("scorer") + "|" + added.getLong("indexclass"));
        // Once the row holds a scorer, the picker is expected to open as single select.
        assertFalse(((ListShowParameter) v.selectF7("scorer", 0).getFormShowParameter()).isMultiSelect());
        // Switching to istypescorer resets the scorer rows to one.
        m.setValue("istypescorer", true);
        assertEquals(1, m.getEntryRowCount("entry_scorer"));
        m.setValue("isscorer", false);
        assertEquals(0, m.getEntryRowCount("entry_scorer"));
    }

    @Test
    void schemeListTreeRelatedListsAndScorerChange() {
        // Only the enabled type under group "evatype" is expected as a tree node, so the type
        // under "other" is not one.
        DynamicObject kept = save("srm_evatype", "enable", true, "group", save("bd_group", "number", "evatype"));
        save("srm_evatype", "group", save("bd_group", "number", "other"));
        DynamicObject saved = save("srm_scheme", "name", "on", "status", "A", "evatype", kept);
        save("srm_scheme", "name", "off", "evatype", save("srm_evatype", "enable", false));
        FormView list = view("srm_scheme");
        list.openList();
        list.refreshNode("0");
        assertEquals(1, list.getTreeModel().getRoot().getChildren().size());
        assertEquals("on", names(list.listRows));
        // Before a node is picked, the tree button panel is hidden and tblnew is refused.
        assertFalse(list.visible.get("flexpanel_treebtn") || list.clickItem("tblnew", "new"));
        list.clickNode(String.valueOf(kept.getPkValue()));
        // After a type node is picked, new is allowed, and tblindex and tblgrade open lists whose
        // callback action id is the item key.
        assertTrue(list.clickItem("tblnew", "new") && list.clickItem("tblindex", null) && list.clickItem("tblgrade", null));
        assertEquals("srm_index,tblindex,srm_grade,tblgrade", list.shownForms.stream()
                .map(f -> ((ListShowParameter) f).getBillFormId() + "," + f.getCloseCallBack().getActionId()).collect(Collectors.joining(",")));
        // The tblclass flag must be removed from the page cache when the class list closes through
        // that callback.
        list.getPageCache().put("tblclass", "true");
        FormShowParameter classList = new FormShowParameter();
        classList.setCloseCallBack(new CloseCallBack(list.plugin(SrmSchemeList.class), "tblclass"));
        list.closeChild(classList, null);
        assertNull(list.getPageCache().get("tblclass"));
        DynamicObject audited = save("srm_scheme", "name", "c", "status", "C", "evatype", kept);
        list.clickNode("0");
        // Mixing a saved scheme (status A) with an audited one (C) blocks the scorer change and
        // shows a message.
        list.select(saved.getPkValue(), audited.getPkValue());
        assertFalse(list.clickItem("changescorer", "changescorer"));
        assertEquals("所选择的的数据中有保存状态的数据，不能进行变更，请重新选择。", list.messages.get(0));
        list.select(audited.getPkValue());
        assertTrue(list.clickItem("changescorer", "changescorer"));
        // The change opens srm_changeusers with only the audited id; after it closes, root node
        // "0" lists both schemes of the enabled type.
        list.invokeOperation("changescorer");
        FormShowParameter users = list.shownForms.get(2);
        assertEquals("srm_changeusers", users.getFormId());
        assertArrayEquals(new Object[]{audited.getPkValue()}, (Object[]) users.getCustomParam("selectids"));
        list.closeChild(users, null);
        assertEquals("on,c", names(list.listRows));
    }

    @Test
    void templateVersionsAndLogsOpenForOneChosenTemplate() {
        DynamicObject t1 = save("srm_autoevatpl", "name", "t1"), t2 = save("srm_autoevatpl", "name", "t2");
        FormView list = view("srm_autoevatpl");
        list.openList();
        list.select(t1.getPkValue(), t2.getPkValue());
        // With two templates selected, both operations give a one-record notification and open no
        // form.
        assertFalse(list.invokeOperation("version").isSuccess());
        list.invokeOperation("loglist");
        assertEquals("[一次只能选择一条记录。, 一次只能选择一条记录。]", list.notifications.toString());
        assertTrue(list.shownForms.isEmpty());
        list.select(t2.getPkValue());
        list.invokeOperation("version");
        list.invokeOperation("loglist");
        // Index 0 is the version list and index 1 the log list, each filtered on tplid equal to
        // t2's id.
        for (int i = 0; i < 2; i++) {
            ListShowParameter shown = (ListShowParameter) list.shownForms.get(i);
            QFilter f = shown.getListFilterParameter().getQFilters().get(0);
            assertEquals((i == 0 ? "srm_autoevatpl_ver" : "srm_autoevatpl_log") + "|tplid|" + t2.getPkValue(),
                    shown.getBillFormId() + "|" + f.getProperty() + "|" + f.getValue());
        }
    }
}
