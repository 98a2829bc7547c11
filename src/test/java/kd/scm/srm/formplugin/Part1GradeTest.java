/*
 * Exercises the evaluation grade form and several list views of the supplier evaluation module
 * through FormView, which drives model edits, F7 lookups, tree clicks and toolbar clicks in
 * memory. Each test saves its data, opens a view, then checks model values and what the view
 * records in its confirms, notifications, visible and enabled collections. Grade rows are chained:
 * each row's lower score becomes the upper bound of the row below. The top row runs up to
 * 999999999, and the last row starts at 0.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class Part1GradeTest extends Fixture {
    /** A new grade form with a row for each grade given (null: a row without grade). */
    private FormView gradeForm(DynamicObject... grades) {
        // A null key opens a new grade bill. Each row is created before its grade is set because
        // setValue addresses the row by index i.
        FormView view = open("srm_grade", null);
        for (int i = 0; i < grades.length; i++) {
            view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("evagrade", grades[i], i);
        }
        return view;
    }

    /**
     * Joins the rows in entry order as scorefrom-scoreto, for example "90-999999999,60-90,0-60"
     * for three rows.
     */
    private static String bands(IDataModel model) {
        return model.getEntryEntity("entryentity").stream()
                .map(r -> r.getBigDecimal("scorefrom").intValue() + "-" + r.getBigDecimal("scoreto").intValue())
                .collect(Collectors.joining(","));
    }

    @Test
    void scoresBuildConsecutiveBandsAndAddARowBelow() {
        FormView view = gradeForm(save("bd_evagrade", "name", "A"), save("bd_evagrade", "name", "B"));
        // Scoring 90 on row 0 and 60 on row 1 adds a third row below. Row 1 takes 90 from row 0 as
        // its upper bound, and the new row runs from 0 up to 60.
        view.getModel().setValue("scorefrom", 90, 0);
        view.getModel().setValue("scorefrom", 60, 1);
        assertEquals("90-999999999,60-90,0-60", bands(view.getModel()));
        // Scores entered in descending order raise no confirm.
        assertTrue(view.confirms.isEmpty());
        // Zeroing row 1 first and then row 0 means the final 0 on row 0 is cleared rather than
        // kept.
        view.getModel().setValue("scorefrom", 0, 1);
        view.getModel().setValue("scorefrom", 0, 0);
        assertNull(view.getModel().getValue("scorefrom", 0));
    }

    @Test
    void scoreOutOfOrderOrWithoutGradeIsRefusedAndCleared() {
        // The fourth row has no grade, so any score entered on it is refused.
        FormView view = gradeForm(save("bd_evagrade", "name", "A"), save("bd_evagrade", "name", "B"),
                save("bd_evagrade", "name", "C"), null);
        IDataModel m = view.getModel();
        m.setValue("scorefrom", 90, 0);
        m.setValue("scorefrom", 70, 1);
        m.setValue("scorefrom", 50, 2);
        // 95 on row 1 is above row 0's 90, so it is refused and cleared. Row 2's upper bound,
        // which came from row 1, is cleared with it.
        m.setValue("scorefrom", 95, 1);
        assertNull(m.getValue("scorefrom", 1));
        assertNull(m.getValue("scoreto", 2));
        // 40 is below row 2's score of 50, so it is refused with the second message.
        m.setValue("scorefrom", 40, 1);
        assertNull(m.getValue("scorefrom", 1));
        m.setValue("scorefrom", 10, 3);
        assertNull(m.getValue("scorefrom", 3));
        // The messages appear in the order of the three refusals above: not below the previous
        // row, not above the next row, and no grade.
        assertEquals(Arrays.asList("当前行的 评估得分从 必须小于上一行，请修改。", "当前行的 评估得分从 必须大于下一行，请修改。", "请录入评估等级。 "),
                view.confirms);
    }

    @Test
    void sameGradeTwiceIsRefused() {
        DynamicObject a = save("bd_evagrade", "name", "A");
        // Setting the same grade on row 1 is refused when it is entered. Row 1 loses its grade,
        // row 0 keeps it, and exactly one confirm is raised.
        FormView view = gradeForm(a, a);
        assertNull(view.getModel().getValue("evagrade", 1));
        assertEquals(a.getPkValue(), ((DynamicObject) view.getModel().getValue("evagrade", 0)).getPkValue());
        assertEquals(1, view.confirms.size());
    }

    @Test
    void deletingARowRelinksBandsAndTypeChangeClearsRowsAndNewGetsOrg() {
        // An org with id 1 is saved first, and the new bill is expected to take it as its default
        // org.
        save("bos_org", "id", 1L, "name", "HQ");
        FormView view = gradeForm(save("bd_evagrade", "name", "A"), save("bd_evagrade", "name", "B"),
                save("bd_evagrade", "name", "C"));
        IDataModel m = view.getModel();
        assertEquals("HQ", ((DynamicObject) m.getValue("org")).getString("name"));
        m.setValue("scorefrom", 90, 0);
        m.setValue("scorefrom", 70, 1);
        m.setValue("scorefrom", 50, 2);
        // Deleting the middle row relinks the bands: the 50 row now runs up to row 0's 90, and the
        // bottom row now ends at 50.
        m.deleteEntryRow("entryentity", 1);
        assertEquals("90-999999999,50-90,0-50", bands(m));
        // Deleting the top row makes the 50 row the top, so its upper bound rises to 999999999.
        m.deleteEntryRow("entryentity", 0);
        assertEquals("50-999999999,0-50", bands(m));
        // Changing the evaluation type empties every grade row.
        m.setValue("evatype", save("srm_evatype", "number", "T1"));
        assertEquals(0, m.getEntryRowCount("entryentity"));
    }

    @Test
    void gradeLookupFollowsTheEvaluationType() {
        DynamicObject type = save("srm_evatype", "number", "T1");
        save("bd_evagrade", "name", "A", "group", type);
        save("bd_evagrade", "name", "X", "group", save("srm_evatype", "number", "T2"));
        FormView view = gradeForm();
        // With no evaluation type chosen, the grade lookup is cancelled and one notification is
        // raised.
        BeforeF7SelectEvent refused = view.selectF7("evagrade", 0);
        assertTrue(refused.isCancel());
        assertEquals(1, view.notifications.size());
        view.getModel().setValue("evatype", type);
        BeforeF7SelectEvent e = view.selectF7("evagrade", 0);
        assertFalse(e.isCancel());
        // Only grades whose group is the chosen type are listed, so X, whose group is T2, is left
        // out.
        assertEquals(Arrays.asList("A"), FormView.listRows("bd_evagrade", (ListShowParameter) e.getFormShowParameter())
                .stream().map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    /** Groups of a tree list: one whose own group has the number given, one of another group. */
    private DynamicObject groups(String entity, String number) {
        // Each call saves a fresh bd_group. The kept row's group has the number given, and the
        // other row's group has the number "other".
        DynamicObject kept = save(entity, "name", "kept", "group", save("bd_group", "number", number));
        save(entity, "name", "other", "group", save("bd_group", "number", "other"));
        return kept;
    }

    @Test
    void gradeListShowsEvaTypeGroupsAndNeedsANodeForNew() {
        // Only the srm_evatype row whose group number is evatype becomes a node of the grade list
        // tree.
        DynamicObject kept = groups("srm_evatype", "evatype");
        FormView list = view("srm_grade");
        list.openList();
        assertEquals(1, list.getTreeModel().getRoot().getChildren().size());
        assertEquals("kept", list.getTreeModel().getRoot().getChildren().get(0).getText());
        assertFalse(list.visible.get("flexpanel_treebtn"));
        // clickItem returns false while no tree node is chosen, so new is blocked.
        assertFalse(list.clickItem("tblnew", "new"));
        list.clickNode(String.valueOf(kept.getPkValue()));
        assertTrue(list.clickItem("tblnew", "new"));
        // tblgrade opens the bd_evagrade list with a close callback whose action id is tblgrade.
        list.clickItem("tblgrade", null);
        ListShowParameter shown = (ListShowParameter) list.shownForms.get(0);
        assertEquals("bd_evagrade", shown.getBillFormId());
        assertEquals("tblgrade", shown.getCloseCallBack().getActionId());
    }

    @Test
    void evaGradeListShowsItsFixedGroupAndNeedsANodeForNew() {
        // Only the row saved with this group value appears in the tree. The row saved with group 1
        // does not.
        DynamicObject kept = save("bd_evagradegroup", "name", "kept", "group", 725979760789990400L);
        save("bd_evagradegroup", "name", "other", "group", 1L);
        FormView list = view("bd_evagrade");
        list.openList();
        assertEquals(1, list.getTreeModel().getRoot().getChildren().size());
        assertFalse(list.visible.get("flexpanel_treebtn"));
        assertFalse(list.clickItem("tblnew", "new"));
        list.clickNode(String.valueOf(kept.getPkValue()));
        assertTrue(list.clickItem("tblnew", "new"));
    }

    @Test
    void evaTypeListShowsOnlyGroupB01AndItsTypesAreTheGradeTreesTypes() {
        // Only the type whose group number is B01 is listed.
        groups("srm_evatype", "B01");
        FormView list = view("srm_evatype");
        list.openList();
        assertEquals(1, list.listRows.size());
        assertEquals("kept", list.listRows.get(0).getString("name"));
        // A type saved through the form into group evatype becomes the first child of the grade
        // list tree.
        FormView added = open("srm_evatype", null);
        added.getModel().setValue("name", "added");
        added.getModel().setValue("group", save("bd_group", "number", "evatype"));
        added.invokeOperation("save");
        FormView grades = view("srm_grade");
        grades.openList();
        assertEquals("added", grades.getTreeModel().getRoot().getChildren().get(0).getText());
    }

    @Test
    void indexClassNewOnlyAtTheTopTwoLevels() {
        // low is a child of top, which gives a two-level tree.
        DynamicObject top = save("srm_indexclass", "name", "top");
        DynamicObject low = save("srm_indexclass", "name", "low", "parent", top);
        FormView list = view("srm_index");
        list.openList();
        String topId = String.valueOf(top.getPkValue()), lowId = String.valueOf(low.getPkValue());
        // New is disabled on the lower node and enabled again on the top node.
        list.clickNode(lowId);
        assertFalse(list.enabled.get("tblnew"));
        list.clickNode(topId);
        assertTrue(list.enabled.get("tblnew"));
        // Refreshing a node follows the same rule: the low node disables new, and the root id "0"
        // enables it.
        list.refreshNode(lowId);
        assertFalse(list.enabled.get("tblnew"));
        list.refreshNode("0");
        assertTrue(list.enabled.get("tblnew"));
        // The map is cleared first so the assertion shows that refreshing a null node sets no
        // enabled state at all.
        list.enabled.clear();
        list.refreshNode(null);
        assertTrue(list.enabled.isEmpty());
    }
}
