/*
 * Tests the scoring assistant, in both its standalone form and the workbench variant, against the
 * in-memory store that Fixture empties before each test. The data method seeds the current user, a
 * second scorer, two suppliers, one plan, three indexes with rule rows, and two tasks. Task A
 * (supplier s1) has two index rows and task B (supplier s2) has one. Each test opens the form
 * through helper or workbench and drives it with clicks, value changes, uploads and child-form
 * closes. It then checks grid rows, tree nodes, messages, and the task details written back to the
 * store. The row and lookup builders come from Part4ScoreTest.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Part4ScoreTest.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportShowParameter;

class Part4ScoreHelperTest extends Fixture {
    static final String FORM = "srm_scorehelper";
    /**
     * me is the user with id 1 and other is a second scorer. quant, text and qual are indexes with
     * property "1", "3" and "2". a and b hold the primary keys of tasks A and B.
     */
    DynamicObject me, other, s1, s2, plan, quant, text, qual;
    Object a, b;

    /**
     * The number "I" + property matters: the option test expects "I3" to be passed to the option
     * form. Every rule goes into one generic rule row.
     */
    private static DynamicObject index(String property, Object[]... rules) {
        return save("srm_index", "number", "I" + property, "property", property, "scoretype", "1",
                "entryentity1", rows(o("isgenericrule", true, "subentryentity1", rows(rules))));
    }

    /** A task of the plan; each index row: index, weight, then scorer, weight, score (null: not scored) for each scorer. */
    private Object task(String billno, String bizstatus, DynamicObject supplier, Object[]... indexRows) {
        // Each index row array is laid out as index, index weight, then triples of scorer, scorer
        // weight and score. For A's first row this gives me (50, unscored) and other (50, scored
        // 10).
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (Object[] r : indexRows) {
            DynamicObjectCollection details = new DynamicObjectCollection();
            // Starts at 2 and steps by 3 so that each pass reads one scorer triple after the index
            // and its weight.
            for (int i = 2; i < r.length; i += 3) {
                // The value is built from its string form, so ints and strings both work. A null
                // score leaves the detail unscored.
                BigDecimal score = r[i + 2] == null ? null : new BigDecimal("" + r[i + 2]);
                // An unscored detail stores value 0 and a null scorerscore. A scored one stores
                // score × weight / 100, so other's 10 at weight 50 gives 5.00.
                details.add(rows(o("scorer", r[i], "scorerweight", r[i + 1], "scorerscored", score != null, "score", score, "accordance", "",
                        "value", score == null ? BigDecimal.ZERO : score, "scorerscore", score == null ? null : score.multiply(new BigDecimal("" + r[i + 1])).movePointLeft(2))).get(0));
            }
            // rows(...).get(0) builds one row from its pairs and takes it out of the temporary
            // collection, so it can be added here.
            entry.add(rows(o("index", r[0], "indexweight", r[1], "subentry", details)).get(0));
        }
        // Every task carries billstatus "C", the plan name "plan 1", and the plan's pk as
        // taskbillid. The method returns the stored task's pk.
        return id("srm_score", "billno", billno, "name", "plan 1", "billstatus", "C", "bizstatus", bizstatus, "supplier", supplier,
                "taskbillid", plan.getPkValue(), "entry", entry);
    }

    @BeforeEach
    void data() {
        // Id 1 matches the current user that Fixture sets, so detail rows naming me belong to the
        // running user.
        me = me();
        other = save("bos_user", "name", "other");
        s1 = save("bd_supplier", "name", "s1");
        s2 = save("bd_supplier", "name", "s2");
        plan = save("srm_evaplan", "name", "plan 1", "bizstatus", "C");
        // Values from 80 up score 10 with veto "9", and values from 0 to 80 score 4 with veto "1".
        // The tests check 85 and 50 against these rules.
        quant = index("1", o("item1", "good", "valuefrom1", 80, "valueto1", 999999999, "itemscore1", 10, "veto1", "9"),
                o("item1", "bad", "valuefrom1", 0, "valueto1", 80, "itemscore1", 4, "veto1", "1"));
        // Option "yes" scores 8. Option "no" scores 0 with veto "2".
        text = index("3", o("accordance1", "yes", "itemscore1", 8), o("accordance1", "no", "itemscore1", 0, "veto1", "2"));
        qual = index("2", o("item1", "max", "itemscore1", 5));
        // A (status "B", s1) has a quant row where only other has scored, and a text row where me
        // is the only scorer, at weight 100.
        a = task("A", "B", s1, o(quant, 50, me, 50, null, other, 50, 10), o(text, 50, me, 100, null));
        // B (status "C", s2) has one qual row where me is the only, unscored scorer.
        b = task("B", "C", s2, o(qual, 100, me, 100, null));
    }

    /** The scoring assistant of that form id, opened with those custom parameters. */
    private FormView helper(String form, Object... params) {
        // The custom parameters come in name/value pairs. The view is built with no parent and
        // opened on a new object (pk null).
        FormShowParameter shown = new FormShowParameter();
        shown.setFormId(form);
        for (int i = 0; i < params.length; i += 2) {
            shown.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView v = view(form).showParameter(shown, null);
        v.open(null);
        return v;
    }

    /** The assistant as the workbench opens it, on those tasks. */
    private FormView workbench(Object... tasks) {
        // The task pks are joined with commas into taskbillnos. The workbench test expects the
        // workbench to pass the same shape.
        return helper("srm_scorehelper_inh", "isworkbench", true, "taskbillnos", Arrays.stream(tasks).map(String::valueOf).collect(Collectors.joining(",")));
    }

    private static List<Object> column(FormView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static List<String> nodes(FormView v) {
        return ((TreeView) v.getControl("treeviewap")).getNodes().stream().map(n -> n.getText()).collect(Collectors.toList());
    }

    /**
     * Reads the detail back from the store, so the test sees what the form saved rather than the
     * seeded object.
     */
    private static DynamicObject detail(Object task, int index, int scorer) {
        return details(task, index).get(scorer);
    }

    /**
     * The parent node is "0". Clicking id 0 itself brings back the rows of every supplier.
     */
    private static void node(FormView v, Object id) {
        ((TreeView) v.getControl("treeviewap")).treeNodeClick("0", "" + id);
    }

    @Test
    void opensOnTheTasksOfTheWorkbenchSupplierOrPlanElseAsksForAQuery() {
        FormView v = workbench(a, b);
        // The root node is followed by one node per supplier. The grid lists A's two index rows,
        // then B's row, and the header shows the first task.
        assertEquals(asList("供应商", "s1", "s2"), nodes(v));
        assertEquals(asList(a, a, b), column(v, "score_entry", "billid_a"));
        assertEquals(asList("A", "s1"), asList(v.getModel().getValue("billno_h"), v.getModel().getValue("suppliername_h")));
        assertEquals(asList(b), column(helper(FORM, "supplier", s2.getPkValue()), "score_entry", "billid_a"));
        // After the plan is renamed away from the tasks' stored name "plan 1", opening on the
        // plan's pk lists no rows.
        plan.set("name", "plan 2");
        MemoryStore.save(plan);
        assertTrue(helper(FORM, "pkId", plan.getPkValue()).getModel().getEntryEntity("score_entry").isEmpty());

        FormView asking = helper(FORM);
        // Without parameters the assistant first shows a non-modal query form.
        assertEquals(ShowType.NonModal, asking.shownForms.get(0).getOpenStyle().getShowType());
        // Closing the query with scorestatus "1" finds nothing and leaves the "no matching data"
        // message.
        asking.closeChild(asking.shownForms.get(0), Collections.singletonMap("scorestatus", "1"));
        assertEquals(asList("未查找到符合条件的数据，请重新设置查询条件。"), asking.messages);
        // The query button opens a second query form. scorestatus "0" then brings back all three
        // of the user's rows.
        asking.clickItem("tblquery", null);
        asking.closeChild(asking.shownForms.get(1), Collections.singletonMap("scorestatus", "0"));
        assertEquals(3, asking.getModel().getEntryRowCount("score_entry"));
    }

    @Test
    void aSupplierNodeShowsItsTasksAndMyEarlierScores() {
        // Task C, in status "D", holds a score of 3 from me, and its index is marked scored. It is
        // listed under earlier scores, not among the rows to score.
        DynamicObject done = MemoryStore.get("srm_score", task("C", "D", s2, o(qual, 100, me, 100, 3)));
        done.getDynamicObjectCollection("entry").get(0).set("indexscored", true);
        MemoryStore.save(done);
        FormView v = workbench(a, b);
        node(v, s2.getPkValue());
        assertEquals(asList("B"), column(v, "score_entry", "billno_a"));
        assertEquals(asList("C"), column(v, "refer_entry", "billno_c"));
        node(v, 0);
        assertEquals(3, v.getModel().getEntryRowCount("score_entry"));
    }

    @Test
    void aRowShowsItsRulesAndAValueScoresByThem() {
        // The attachment is stored against the plan with key "attachmentpanel". It is expected in
        // the panel once a row is clicked.
        save("bos_attachment", "formid", "srm_evaplan", "interid", "" + plan.getPkValue(), "attachkey", "attachmentpanel", "name", "brief");
        FormView v = workbench(a, b);
        IDataModel m = v.getModel();
        // Row 0 is A's quant index. Its two rules fill rule_entry, the value-range column is
        // shown, and the option column is hidden.
        v.clickRow("score_entry", 0, null);
        assertEquals(asList("good", "bad"), column(v, "rule_entry", "item_b"));
        assertEquals(asList(true, false), asList(v.visible.get("valuefrom_b"), v.visible.get("accordance_b")));
        assertEquals("brief", ((AttachmentPanel) v.getControl("attachmentpanelap")).getAttachmentData().get(0).get("name"));
        // 85 falls in the 80-and-up rule, which gives score 10 and veto "9". scorerscore is 10 ×
        // weight 50 / 100 = 5.00.
        m.setValue("valuetext_a", "85", 0);
        assertEquals(asList("85.00", "10", "9", "5.00"), asList(m.getValue("value_a", 0).toString(),
                m.getValue("score_a", 0).toString(), m.getValue("scorerveto_a", 0), m.getValue("scorerscore_a", 0).toString()));
        // The matched rule row 0 is the one given a cell style.
        assertEquals(0, ((EntryGrid) v.getControl("rule_entry")).getCellStyles().get(0).getRow());
        // 50 falls in the 0 to 80 rule, so the score becomes 4 and the veto "1".
        m.setValue("valuetext_a", "50", 0);
        assertEquals(asList("4", "1"), asList(m.getValue("score_a", 0).toString(), m.getValue("scorerveto_a", 0)));
        // Non-numeric text leaves the value at zero and raises the "enter a correct number"
        // notice.
        m.setValue("valuetext_a", "abc", 0);
        assertEquals(0, new BigDecimal(m.getValue("value_a", 0).toString()).signum());
        // Row 2 is B's qual index, whose single rule has no range. "7" leaves the value null and
        // raises the "invalid value" notice.
        m.setValue("valuetext_a", "7", 2);
        assertEquals(asList(null, "9"), asList(m.getValue("value_a", 2), m.getValue("scorerveto_a", 2)));
        // distinct() is used because a notice may be raised more than once.
        assertEquals(asList("请输入正确的数值。", "评估值无效，请重新输入。"), v.notifications.stream().distinct().collect(Collectors.toList()));
    }

    @Test
    void aTextIndexTakesTheOptionPickedFromItsList() {
        FormView v = workbench(a);
        // Row 1 is A's text index. Clicking its option field opens the option picker with the
        // index number and both options.
        v.clickRow("score_entry", 1, null);
        v.click("accordance");
        assertEquals(asList("srm_selectaccordance", "I3"), form(v.shownForms.get(0), "number"));
        assertEquals(2, ((List<?>) v.shownForms.get(0).getCustomParams().get("accordanceList")).size());
        // Closing with the first option's key picks "yes": score 8, and scorerscore 8.00 at weight
        // 100.
        v.closeChild(v.shownForms.get(0), "accordanceindex0");
        assertEquals(asList("yes", "8", "8.00"), asList(v.getModel().getValue("accordance", 1), "" + v.getModel().getValue("score_a", 1),
                "" + v.getModel().getValue("scorerscore_a", 1)));
    }

    /** Scores every row of the helper opened on tasks a and b: 85, "yes", then the qualitative value given. */
    private FormView scored(String qualValue) {
        // Rows 0 and 1 belong to A and row 2 to B. An empty qualValue leaves row 2 without a
        // value.
        FormView v = workbench(a, b);
        v.getModel().setValue("valuetext_a", "85", 0);
        v.getModel().setValue("value_a", 8, 1);
        v.getModel().setValue("accordance", "yes", 1);
        v.getModel().setValue("valuetext_a", qualValue, 2);
        return v;
    }

    @Test
    void saveKeepsDraftsAndSubmitScoresIndexesTasksAndPlan() {
        FormView empty = workbench(a);
        // With only A open and nothing entered, saving finds no score records.
        empty.clickItem("tblsave", "save");
        assertEquals(asList("没有符合条件的评分记录。"), empty.messages);
        FormView v = scored("");
        v.clickItem("tblsave", "save");
        assertEquals(asList("保存成功。"), v.notifications);
        // A saved value is a draft: scorersave is set and scorerscored stays false.
        assertEquals(asList("85.00", true, false), asList(detail(a, 0, 0).getString("value"),
                detail(a, 0, 0).getBoolean("scorersave"), detail(a, 0, 0).getBoolean("scorerscored")));
        // Submitting is refused while row 3 (B's qual) has no value.
        assertFalse(v.clickItem("tblsubmit", "submit"));
        assertEquals("第3行：请录入评估值。", v.messages.get(0));

        v = scored("4");
        v.clickItem("tblsubmit", "submit");
        assertEquals("评分提交成功，共提交3条评分记录。", v.messages.get(0));
        DynamicObject task = MemoryStore.get("srm_score", a);
        DynamicObject q = task.getDynamicObjectCollection("entry").get(0), t = task.getDynamicObjectCollection("entry").get(1);
        // Quant sysscore is 10 × 50/100 (me) + 10 × 50/100 (other) = 10.00, and finalscore is 10 ×
        // index weight 50 / 100 = 5.00. The text index gives 8.00 and 4.00, and task A moves to
        // "D".
        assertEquals(asList("D", true, "10.00", "5.00", "8.00", "4.00"), asList(task.getString("bizstatus"), q.getBoolean("indexscored"),
                q.getString("sysscore"), q.getString("finalscore"), t.getString("sysscore"), t.getString("finalscore")));
        assertEquals("D", MemoryStore.get("srm_evaplan", plan.getPkValue()).getString("bizstatus"));
        // Submitted rows leave the grid, and their supplier nodes leave the tree.
        assertEquals(0, v.getModel().getEntryRowCount("score_entry"));
        assertEquals(asList("供应商"), nodes(v));
    }

    @Test
    void aCorrectedOptionIsSubmittedWithoutAValue() {
        FormView v = workbench(a);
        v.getModel().setValue("valuetext_a", "85", 0);
        // "ye" matches no option, so the row is refused. After correcting it to "yes", both rows
        // submit, and the text row is stored with only its option and score.
        v.getModel().setValue("accordance", "ye", 1);
        assertFalse(v.clickItem("tblsubmit", "submit"));
        v.getModel().setValue("accordance", "yes", 1);
        v.clickItem("tblsubmit", "submit");
        assertEquals(asList("第2行：评估值无效，请重新输入。", "评分提交成功，共提交2条评分记录。", "yes", "8.00", true), asList(v.messages.get(0), v.messages.get(1),
                detail(a, 1, 0).getString("accordance"), detail(a, 1, 0).getString("scorerscore"), detail(a, 1, 0).getBoolean("scorerscored")));
    }

    @Test
    void overallEvaluationOnceAndMyScoredReport() {
        FormView v = workbench(a, b);
        EntryGrid grid = v.getControl("score_entry");
        // The first two attempts pick no rows and then two rows. Each is refused with its own
        // notice. Row 2 alone (task B) opens the overall evaluation form.
        grid.selectRows(new int[0], 0);
        v.clickItem("tblsupeva", null);
        grid.selectRows(new int[]{0, 2}, 0);
        v.clickItem("tblsupeva", null);
        grid.selectRows(2);
        v.clickItem("tblsupeva", null);
        assertEquals(asList("srm_supoveralleva", "B", 1L), form(v.shownForms.get(0), "taskno", "userid"));
        DynamicObject given = MemoryStore.get("srm_score", b);
        // Once B holds an evaluation row by me, a new overall evaluation of B is refused.
        given.set("entryentity", rows(o("evascorer", me)));
        MemoryStore.save(given);
        assertFalse(v.clickItem("tblsupeva", null));
        assertEquals(asList("请选择一条待评分任务。", "只能选择一条待评分任务。", "当前评估任务单号下已提交过供应商整体评价，请重新选择。"), v.notifications);
        // The scored-records report opens for user 1 with the right to view flag set.
        v.clickItem("bar_scoredquery", null);
        assertEquals(asList("srm_scoredquery_report", 1L), form(v.shownForms.get(1), "userid"));
        assertTrue(((ReportShowParameter) v.shownForms.get(1)).isHasRight());
    }

    @Test
    void abstainingSpreadsMyWeightOverTheOtherScorers() {
        DynamicObject third = save("bos_user", "name", "third");
        // Task d: me (50, unscored), other (30, scored 80) and third (20, scored 90). Task f: me
        // has scored its quant row and abstained on its text row.
        Object d = task("D", "C", s1, o(quant, 50, me, 50, null, other, 30, 80, third, 20, 90));
        Object f = task("F", "C", s1, o(quant, 50, me, 50, 10, other, 50, null), o(text, 50, me, 50, null, other, 50, null));
        DynamicObject abstained = MemoryStore.get("srm_score", f);
        DynamicObject mine = abstained.getDynamicObjectCollection("entry").get(1).getDynamicObjectCollection("subentry").get(0);
        mine.set("abstain", true);
        mine.set("scorerscored", true);
        MemoryStore.save(abstained);
        FormView v = workbench(d, b, f);
        EntryGrid grid = v.getControl("score_entry");
        grid.selectRows(new int[0], 0);
        // Abstaining with no row selected is refused.
        assertFalse(v.clickItem("bar_abstain", "abstain"));
        grid.selectRows(new int[]{1, 2, 3}, 1);
        assertFalse(v.clickItem("bar_abstain", "abstain"));
        assertEquals(asList("请选择要执行的数据。", "第2行：您已评分，无法放弃评分。", "第3行：您已放弃评分。",
                "第4行：您作为评估指标的唯一评委，无法放弃评分。"), v.notifications);
        grid.selectRows(0);
        assertTrue(v.clickItem("bar_abstain", "abstain"));
        // My weight drops to 0. The other weights are scaled by 100/(100 − 50), so 30 becomes 60
        // and 20 becomes 40.
        v.invokeOperation("abstain");
        DynamicObject q = MemoryStore.get("srm_score", d).getDynamicObjectCollection("entry").get(0);
        assertEquals(asList(true, "0", "60.00", "40.00"), asList(detail(d, 0, 0).getBoolean("abstain"), detail(d, 0, 0).getString("scorerweight"),
                detail(d, 0, 1).getString("scorerweight"), detail(d, 0, 2).getString("scorerweight")));
        // sysscore is 80 × 60/100 + 90 × 40/100 = 84.00, and finalscore is 84 × 50/100 = 42.00.
        // With every remaining scorer done, d moves to "D".
        assertEquals(asList("84.00", "42.00", "D"), asList(q.getString("sysscore"), q.getString("finalscore"),
                MemoryStore.get("srm_score", d).getString("bizstatus")));
        // d's row leaves the grid, and the rows of f and b stay.
        assertEquals(asList(f, f, b), column(v, "score_entry", "billid_a"));
    }

    @Test
    void aRowIAbstainedFromShowsNoValue() {
        DynamicObject task = MemoryStore.get("srm_score", a);
        DynamicObject mine = task.getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0);
        mine.set("abstain", true);
        mine.set("scorerscored", true);
        // A stored value of -1 on an abstained detail must show as empty in both the value and
        // text columns.
        mine.set("value", new BigDecimal(-1));
        MemoryStore.save(task);
        FormView v = workbench(a);
        assertEquals(asList(true, null, null), asList(v.getModel().getValue("abstain_a", 0), v.getModel().getValue("value_a", 0),
                v.getModel().getValue("valuetext_a", 0)));
    }

    @Test
    void abstainingKeepsTheOtherWeightsAtAHundred() {
        // Abstaining from weight 1 leaves 33 and 66, whose shares of 99 are 33.33… and 66.66…. The
        // expected 33.34 and 66.66 add up to 100.00.
        Object d = task("D", "C", s1, o(quant, 100, me, 1, null, other, 33, 80, save("bos_user", "name", "third"), 66, 90));
        FormView v = workbench(d);
        ((EntryGrid) v.getControl("score_entry")).selectRows(0);
        assertTrue(v.clickItem("bar_abstain", "abstain"));
        v.invokeOperation("abstain");
        assertEquals(asList("33.34", "66.66"), asList(detail(d, 0, 1).getString("scorerweight"), detail(d, 0, 2).getString("scorerweight")));
    }

    @Test
    void importedValuesAreScoredAndSavedAsDrafts() {
        FormView v = helper(FORM);
        // The page cache maps detail pks to imported values as JSON. The upload reads these values
        // rather than the file.
        v.getPageCache().put("detailIDValue", "{\"" + detail(a, 0, 0).getPkValue() + "\":85,\"" + detail(b, 0, 0).getPkValue() + "\":9}");
        ((Toolbar) v.getControl("tbmain")).upload("scores.xlsx");
        // A's quant detail at 85 scores 10. B's qual detail at 9 gets no score and raises the
        // "invalid value" notice.
        assertEquals(asList(new BigDecimal(10), null), column(v, "score_entry", "score_a"));
        assertEquals(asList("评估值无效，请重新输入。"), v.notifications);
        // The valid import is stored as a draft value. The invalid one is not saved.
        assertEquals(asList("85", false), asList(detail(a, 0, 0).getString("value"), detail(b, 0, 0).getBoolean("scorersave")));
        // Editing row 0 to 90 and then switching nodes writes 90 back into the cached map. The s1
        // node shows only A.
        v.getModel().setValue("value_a", 90, 0);
        node(v, s1.getPkValue());
        assertTrue(v.getPageCache().get("detailIDValue").contains(":90"));
        assertEquals(asList(a), column(v, "score_entry", "billid_a"));

        // A pk that matches no detail gives the "invalid scoring data" message. Answering Yes
        // opens the scoring query form.
        v.getPageCache().put("detailIDValue", "{\"1\":5}");
        ((Toolbar) v.getControl("tbmain")).upload("scores.xlsx");
        assertEquals(asList("评分数据无效"), v.messages);
        v.answer(MessageBoxResult.Yes, null);
        assertEquals("srm_scorequery", v.shownForms.get(v.shownForms.size() - 1).getFormId());
    }
}
