/*
 * Covers the quantitative index bill srm_index and its list view. The tests check defaults on a
 * new bill, how score type, property and formula mode reshape the rule entries, and the single
 * generic index-object row. They also check how the value bands of scoring rules chain, batch
 * copying of rules between rows, and the list's guards and lock release. The index helper stores
 * bills with nested rule rows in MemoryStore, and bands turns the first row's rules into a string
 * for the assertions. items reads combo values and is also used by the formula tests.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.*;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class Part2IndexTest extends Fixture {
    /** A stored quantitative index with a row per count given: that many rules "item<i>" scored i; null: a new one. */
    private static FormView index(int... rules) {
        // Passing (int[]) null opens a new bill instead of a stored one.
        if (rules == null) {
            return open("srm_index", null);
        }
        DynamicObject idx = BusinessDataServiceHelper.newDynamicObject("srm_index");
        idx.set("property", "1");
        for (int r = 0; r < rules.length; r++) {
            DynamicObject row = idx.getDynamicObjectCollection("entryentity1").addNew();
            row.set("seq", r + 1);
            // Only the first row is marked generic.
            row.set("isgenericrule", r == 0);
            for (int i = 0; i < rules[r]; i++) {
                DynamicObject sub = row.getDynamicObjectCollection("subentryentity1").addNew();
                sub.set("item1", "item" + i);
                sub.set("itemscore1", new BigDecimal(i));
            }
        }
        MemoryStore.save(idx);
        return open("srm_index", idx.getPkValue());
    }

    /** The values of the combo's items, joined by ","; null when it has none set. */
    static String items(FormView v, String combo) {
        List<ComboItem> items = ((ComboEdit) v.getControl(combo)).getComboItems();
        // A combo with no items set yields null rather than an empty string.
        return items == null ? null : items.stream().map(ComboItem::getValue).collect(Collectors.joining(","));
    }

    private static DynamicObject rule(IDataModel m, int row, int sub) {
        return m.getEntryEntity("entryentity1").get(row).getDynamicObjectCollection("subentryentity1").get(sub);
    }

    @Test
    void newIndexTakesTheOrgAFirstOpenRuleAndItsScopesByFlag() {
        save("bos_org", "id", 1L, "name", "HQ");
        FormView v = index((int[]) null);
        IDataModel m = v.getModel();
        assertEquals("HQ", ((DynamicObject) m.getValue("org")).getString("name"));
        m.createNewEntryRow("entryentity1");
        // Setting property 1 on a new bill with one row makes that row generic and gives it a
        // first rule open up to 999999999.
        m.setValue("property", "1");
        assertTrue(m.getEntryEntity("entryentity1").get(0).getBoolean("isgenericrule"));
        assertEquals(999999999, rule(m, 0, 0).getInt("valueto1"));
        for (String scope : new String[]{"evatype", "org", "category"}) {
            m.setValue("is" + scope, true);
            assertTrue(must(v, scope + "scope"));
            // The scope is set straight on the data entity, so turning the flag off shows whether
            // it is cleared: evatypescope keeps "kept", while orgscope and categoryscope are
            // cleared.
            m.getDataEntity().set(scope + "scope", "kept");
            m.setValue("is" + scope, false);
            assertFalse(must(v, scope + "scope"));
        }
        assertEquals("kept|null|null", m.getValue("evatypescope") + "|" + m.getValue("orgscope") + "|" + m.getValue("categoryscope"));
    }

    @Test
    void scoreTypePropertyAndFormulaModeShapeTheRules() {
        FormView v = index((int[]) null);
        IDataModel m = v.getModel();
        // Score type 2 requires apiplugin, narrows the property combo to two items, and sets veto1
        // to 9 on the first rule.
        m.setValue("scoretype", "2");
        assertTrue(must(v, "apiplugin"));
        assertEquals(2, ((ComboEdit) v.getControl("property")).getComboItems().size());
        assertEquals("9", rule(m, 0, 0).getString("veto1"));
        m.setValue("scoretype", "1");
        assertEquals(3, ((ComboEdit) v.getControl("property")).getComboItems().size());
        rule(m, 0, 0).set("itemscore1", BigDecimal.ONE);
        rule(m, 0, 0).set("valuefrom1", BigDecimal.TEN);
        // Turning formula mode on clears the item scores.
        m.setValue("isformula", true);
        assertNull(rule(m, 0, 0).get("itemscore1"));
        rule(m, 0, 0).set("formula1", "x");
        // Property 2 turns formula mode off and clears both the formula and the lower bound.
        m.setValue("property", "2");
        assertFalse(m.getDataEntity().getBoolean("isformula"));
        assertNull(rule(m, 0, 0).get("formula1"));
        assertNull(rule(m, 0, 0).get("valuefrom1"));
        m.setValue("formulaid", save("srm_calformula", "name", "f"));
        // Score type 9 clears formulaid, makes it required instead of apiplugin, and removes the
        // rules. Reopening the saved bill keeps formulaid required.
        m.setValue("scoretype", "9");
        assertNull(m.getValue("formulaid"));
        assertTrue(must(v, "formulaid") && !must(v, "apiplugin"));
        assertTrue(m.getEntryEntity("entryentity1").get(0).getDynamicObjectCollection("subentryentity1").isEmpty());
        MemoryStore.save(m.getDataEntity());
        assertTrue(must(open("srm_index", m.getDataEntity().getPkValue()), "formulaid"));
    }

    @Test
    void indexObjectsKeepOneGenericRow() {
        DynamicObject used = save("bd_materialgroup", "name", "used");
        save("bd_materialgroup", "name", "free");
        save("bd_materialgroupstandard", "app", "srm");
        FormView v = index(0, 0);
        IDataModel m = v.getModel();
        m.setValue("category", used, 1);
        // A group already chosen in the entry is not offered again, so only "free" is listed. The
        // lookup also carries the srm group standard as groupStandard.
        ListShowParameter lookup = (ListShowParameter) v.selectF7("category", 1).getFormShowParameter();
        assertEquals("free", names(FormView.listRows("bd_materialgroup", lookup)));
        assertNotNull(lookup.getCustomParam("groupStandard"));
        // A second generic row is refused while row 0 is generic.
        m.setValue("isgenericrule", true, 1);
        assertFalse(m.getEntryEntity("entryentity1").get(1).getBoolean("isgenericrule"));
        m.setValue("isgenericrule", false, 0);
        // Once row 0 is no longer generic, row 1 can become generic, and its category is cleared.
        m.setValue("isgenericrule", true, 1);
        assertNull(m.getValue("category", 1));
        v.clickRow("entryentity1", 1, null);
        // Row 1, now generic, cannot be deleted, so the entry keeps 2 rows.
        m.deleteEntryRow("entryentity1", 1);
        assertEquals(2, m.getEntryRowCount("entryentity1"));
        assertEquals(Arrays.asList("只能填写一条通用指标对象。", "通用规则不能删除。"), v.notifications);
    }

    @Test
    void rulesChainTheirBoundsAndTheIndexTakesTheTopScore() {
        FormView v = index(1);
        IDataModel m = v.getModel();
        m.setValue("valuefrom1", 90, 0);
        m.setValue("item1", "item1", 1);
        // 95 is above row 0's 90 and is refused. 60 is accepted and adds a third rule below,
        // running up to 60 with no lower bound.
        m.setValue("valuefrom1", 95, 1);
        m.setValue("valuefrom1", 60, 1);
        // Scoring a rule that has no item yet is refused, which raises the second confirm.
        m.setValue("itemscore1", 5, 2);
        assertNull(m.getValue("itemscore1", 2));
        m.setValue("itemscore1", 7, 1);
        // The index score takes the highest item score, 7.
        assertEquals(7, m.getDataEntity().getInt("score"));
        assertEquals("90-999999999,60-90,null-60", bands(m));
        // Deleting rule 1 makes the bottom rule run up to 90, and the index score is cleared.
        m.deleteEntryRow("subentryentity1", 1);
        assertEquals("90-999999999,null-90", bands(m));
        assertNull(m.getValue("score"));
        m.setValue("item1", "item2", 1);
        // 30 on rule 1 adds a rule below running up to 30. 20 on rule 0 is below 30, so it is
        // refused and cleared, which also clears rule 1's upper bound.
        m.setValue("valuefrom1", 30, 1);
        m.setValue("valuefrom1", 20, 0);
        assertEquals("null-999999999,30-null,null-30", bands(m));
        // A rule inserted at the top takes the open top bound.
        m.insertEntryRow("subentryentity1", 0);
        assertEquals("null-999999999", bands(m).split(",")[0]);
        assertEquals(Arrays.asList("当前行的“考核值从”必须小于上一行，请修改。", "请先录入评分项。", "当前行的“考核值从”必须大于下一行，请修改。"), v.confirms);
    }

    private static String bands(IDataModel m) {
        return m.getEntryEntity("entryentity1").get(0).getDynamicObjectCollection("subentryentity1").stream()
                .map(r -> r.get("valuefrom1") + "-" + r.get("valueto1")).collect(Collectors.joining(","));
    }

    @Test
    void batchCopyFillsSelectedEmptyRows() {
        FormView v = index(2, 0, 1);
        EntryGrid grid = v.getControl("entryentity1");
        // A single selected row is refused, which raises the first notification.
        grid.selectRows(new int[]{0}, 0);
        v.clickItem("batchcopyrule", null);
        grid.selectRows(new int[]{0, 1, 2}, 0);
        // With rows 0 to 2 selected, row 0's rules (item0 scored 0 and item1 scored 1) are copied
        // into rows 1 and 2.
        v.clickItem("batchcopyrule", null);
        assertEquals("item1|1|item1|1", rule(v.getModel(), 1, 1).get("item1") + "|" + rule(v.getModel(), 1, 1).get("itemscore1") + "|"
                + rule(v.getModel(), 2, 1).get("item1") + "|" + rule(v.getModel(), 2, 1).get("itemscore1"));
        // A third copy with the same selection is refused with the notification checked below.
        v.clickItem("batchcopyrule", null);
        assertEquals("请至少选中两行再操作。", v.notifications.get(0));
        assertTrue(v.notifications.get(1).startsWith("所有指标对象的评分规则都为空"));
    }

    @Test
    void indexListGuardsNewReleasesLocksAndHidesTreeButtons() {
        // A leaf at level 1 allows new, and a leaf at level 2 does not.
        DynamicObject leaf = save("srm_indexclass", "isleaf", "1", "level", 1);
        DynamicObject deep = save("srm_indexclass", "isleaf", "1", "level", 2);
        FormView list = view("srm_index");
        list.openList();
        // The tree's own new, edit and delete buttons are hidden.
        assertFalse(list.visible.get("btnnew") || list.visible.get("btnedit") || list.visible.get("btndel"));
        assertFalse(list.clickItem("tblnew", "new"));
        list.clickNode(String.valueOf(deep.getPkValue()));
        assertFalse(list.clickItem("tblnew", "new"));
        list.clickNode(String.valueOf(leaf.getPkValue()));
        assertTrue(list.clickItem("tblnew", "new"));
        // The two refused clicks, one with no node chosen and one on the deep node, each raise a
        // notification.
        assertEquals(2, list.notifications.size());
        list.clickItem("tblclass", null);
        // tblclass marks the page cache and opens the srm_indexclass list with tblclass as its
        // callback action.
        assertEquals("true", list.getPageCache().get("tblclass"));
        assertEquals("srm_indexclass|tblclass", ((ListShowParameter) list.shownForms.get(0)).getBillFormId() + "|"
                + list.shownForms.get(0).getCloseCallBack().getActionId());
        // deletedlock releases locks whose keys start with srmautocalservice_ or srmautoscore_ and
        // leaves other keys held.
        for (String key : new String[]{"srmautocalservice_1", "srmautoscore_2", "other_3"}) {
            DLock.create(key).tryLock();
        }
        list.invokeOperation("deletedlock");
        assertEquals("[other_3]", DLock.getAllLockInfo().keySet().toString());
        // other_3 is released here so the lock does not stay held after this test.
        DLock.forceUnlock("other_3");
    }
}
