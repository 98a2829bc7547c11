/*
 * Drives the edit forms of batch evaluation plans (srm_evaplan_batch) and group evaluation plans
 * (srm_groupevaplan) through a FormView. The tests assert on model values, control visibility and
 * required flags, lookup results, the child forms shown and the notifications raised. The helpers
 * row and keep build entry rows on a bill and store it in MemoryStore. scheme() and groupBill()
 * seed a shared set of records (type, index class, user, grade, org) into instance fields that
 * later assertions compare against. Each test stores its data before opening the form, and
 * stored() changes a persisted bill behind an open view to mimic another user's edit.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Part3PlanListTest.whileLockedByAnother;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class Part3PlanEditTest extends Fixture {
    /**
     * Filled by scheme(), which groupBill() also calls; they stay null in a test that calls
     * neither, so assertions on them need one of the two first.
     */
    private DynamicObject type, ic, user, grade, org;

    /**
     * Appends a row to the parent's named entry and sets fields from alternating name/value pairs;
     * an odd count or a non-String name fails on the index or the cast. The row is not stored, so
     * callers persist the parent with keep afterwards; row(s, "entryentity", "index", x) adds one
     * row whose index is x.
     */
    static DynamicObject row(DynamicObject parent, String entry, Object... pairs) {
        DynamicObject r = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            r.set((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    /**
     * Stores the bill again so rows added by row after the first save are persisted, and hands
     * back the key in the form open() takes.
     */
    static Object keep(DynamicObject bill) {
        MemoryStore.save(bill);
        return bill.getPkValue();
    }

    /** An audited scheme of type T1 with a grade, one scorer row and one index of class ic, syncing supplier grades. */
    DynamicObject scheme() {
        type = save("srm_evatype", "number", "T1");
        ic = save("srm_indexclass", "name", "ic");
        // A second index class not used by the scheme, so a lookup that returns only ic shows the
        // scheme filter at work.
        save("srm_indexclass", "name", "other");
        user = save("bos_user", "name", "u");
        grade = save("srm_grade", "evatype", type);
        // A grade of another type T2, which the grade lookups must leave out.
        save("srm_grade", "evatype", save("srm_evatype", "number", "T2"));
        org = save("bos_org", "name", "o");
        // Status C with the grade-sync and scorer flags set; the tests expect the grade and the
        // single scorer row (weight 60, note n) to be copied into plans that pick this scheme.
        DynamicObject s = save("srm_scheme", "evatype", type, "status", "C", "grade", grade, "synsupgrade", true,
                "isscorer", true, "istypescorer", true);
        row(s, "entry_scorer", "indexclass", ic, "scorer", user, "scorerweight", new BigDecimal(60), "scorernote", "n");
        row(s, "entryentity", "index", save("srm_index", "indexclass", ic));
        // Rows were added after save, so the scheme is stored once more for them to be found.
        keep(s);
        return s;
    }

    /** The stored object takes the value, as another user's change would. */
    static void stored(String entity, Object pk, String field, Object value) {
        // Changes the persisted copy, not the open view's model, so the view shows the new value
        // only if it reloads the bill; the operation tests rely on this.
        DynamicObject o = MemoryStore.get(entity, pk);
        o.set(field, value);
        MemoryStore.save(o);
    }

    static String ids(List<DynamicObject> rows) {
        // Joins primary keys in list order with commas, so two results compare equal only with the
        // same rows in the same order.
        return rows.stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(","));
    }

    @Test
    void batchShowsItsStatusTabAndTakesGradeAndScorersFromARowsScheme() {
        DynamicObject s = scheme();
        DynamicObject bill = save("srm_evaplan_batch", "bizstatus", "C", "billstatus", "C");
        row(bill, "entryentity", "scheme", s);
        row(bill, "entryentity");
        FormView v = open("srm_evaplan_batch", keep(bill));
        // A stored bill with bizstatus C opens on ctab with reautoscore hidden and the validity
        // dates shown, and opening leaves the model unchanged.
        assertEquals("ctab", ((Tab) v.getControl("status_tabap")).getCurrentTab());
        assertEquals(Arrays.asList(false, true), Arrays.asList(v.visible.get("reautoscore"), v.visible.get("datetimefrom")));
        assertFalse(v.getModel().isDataChanged());
        IDataModel m = v.getModel();
        // Picking the scheme on the second, empty row copies the scheme's grade into that row and
        // its scorer row into the row's subentry; the header grade and row 0 stay empty.
        m.setValue("scheme", s, 1);
        DynamicObject r = m.getEntryRowEntity("entryentity", 1);
        assertEquals(grade.getPkValue(), r.getDynamicObject("grade").getPkValue());
        assertEquals(Arrays.asList(null, null), Arrays.asList(m.getDataEntity().get("grade"), m.getValue("grade", 0)));
        DynamicObject sub = r.getDynamicObjectCollection("subentryentity").get(0);
        // 60 is the scheme's scorerweight of BigDecimal 60, read back as int.
        assertEquals(Arrays.asList(ic.getPkValue(), user.getPkValue(), 60),
                Arrays.asList(sub.get("indexclass.id"), sub.get("scorer.id"), sub.getInt("scorerweight")));
        // Clearing the row's scheme clears the copied grade and empties the subentry again.
        m.setValue("scheme", null, 1);
        assertNull(r.get("grade"));
        assertTrue(r.getDynamicObjectCollection("subentryentity").isEmpty());
    }

    @Test
    void batchRowsTakeTheSupplierOfTheirBusinessBill() {
        DynamicObject sup = save("bd_supplier"), other = save("bd_supplier");
        DynamicObject order = save("bos_entityobject", "id", "pur_order");
        save("pur_order", "billno", "PO1", "supplier", sup);
        FormView v = open("srm_evaplan_batch", null);
        IDataModel m = v.getModel();
        // A new bill has no rows, so row 0 is created here.
        m.createNewEntryRow("entryentity");
        DynamicObject r = m.getEntryRowEntity("entryentity", 0);
        m.setValue("supplier", other, 0);
        // With no business bill type yet, the number is refused and cleared, and setting the type
        // then clears the hand-picked supplier.
        m.setValue("bizbillno", "PO1", 0);
        m.setValue("bizbilltype", order, 0);
        assertEquals(Arrays.asList(null, null), Arrays.asList(r.get("bizbillno"), r.get("supplier")));
        // With type pur_order, PO1 matches the stored order, so its supplier replaces the row's
        // supplier.
        m.setValue("bizbillno", "PO1", 0);
        assertEquals(sup.getPkValue(), r.getDynamicObject("supplier").getPkValue());
        // PO9 matches no order: the supplier is cleared and the not-found notification is raised.
        m.setValue("bizbillno", "PO9", 0);
        assertNull(r.get("supplier"));
        // Clearing the number also clears a supplier chosen by hand, and raises no notification of
        // its own, so the list below holds two entries.
        m.setValue("supplier", other, 0);
        m.setValue("bizbillno", null, 0);
        assertNull(r.get("supplier"));
        assertEquals(Arrays.asList("请先选择“业务单据”。", "此单号找不到对应的业务单据，请重新输入。"), v.notifications);
        m.setValue("bizbillno", "PO1", 0);
        // Switching the header evamethod to B clears the business bill number and type on the
        // rows.
        m.setValue("evamethod", "B");
        assertEquals(Arrays.asList(null, null), Arrays.asList(r.get("bizbillno"), r.get("bizbilltype")));
    }

    @Test
    void batchShowsTheScorerWeightUnlessTheRowsStrategyIsA() {
        FormView v = open("srm_evaplan_batch", null);
        IDataModel m = v.getModel();
        m.createNewEntryRow("entryentity");
        m.createNewEntryRow("entryentity");
        // scorerweight visibility follows the strategy of the row just changed, then of the
        // clicked row; the newsup operation shows it again.
        m.setValue("weightstrategy", "A", 0);
        assertFalse(v.visible.get("scorerweight"));
        m.setValue("weightstrategy", "B", 1);
        assertTrue(v.visible.get("scorerweight"));
        v.clickRow("entryentity", 0, null);
        assertFalse(v.visible.get("scorerweight"));
        v.invokeOperation("newsup");
        assertTrue(v.visible.get("scorerweight"));
    }

    @Test
    void batchLookupsFollowTheBillTheRowAndItsScheme() {
        DynamicObject s = scheme();
        // Audited and of type T1, but limited to an unrelated org, so it must drop out once org o
        // is chosen; the status A scheme below drops out by its status.
        DynamicObject limited = save("srm_scheme", "evatype", type, "status", "C", "isorg", true);
        row(limited, "orgscope", "fbasedataid", save("bos_org"));
        keep(limited);
        save("srm_scheme", "evatype", type, "status", "A");
        // The default supplier group standard, expected as the groupStandard parameter of the
        // supplier lookup.
        Object standard = save("bd_suppliergroupstandard", "isdefault", true).getPkValue();
        FormView v = open("srm_evaplan_batch", null);
        IDataModel m = v.getModel();
        m.createNewEntryRow("entryentity");
        // Before evatype and scheme are set, the scheme, grade and indexclass lookups are
        // cancelled, each with one of the notifications asserted at the end.
        assertTrue(v.selectF7("scheme", 0).isCancel());
        assertTrue(v.selectF7("grade", 0).isCancel());
        assertTrue(v.selectF7("indexclass", 0).isCancel());
        m.setValue("evatype", type);
        m.setValue("org", org);
        // Only s remains: same type, status C and no org limit.
        assertEquals(ids(Arrays.asList(s)), ids(lookup(v, "scheme", 0, "srm_scheme")));
        m.setValue("scheme", s, 0);
        assertEquals(ids(Arrays.asList(grade)), ids(lookup(v, "grade", 0, "srm_grade")));
        assertEquals(ids(Arrays.asList(ic)), ids(lookup(v, "indexclass", 0, "srm_indexclass")));
        assertFalse(((ListShowParameter) v.selectF7("scorer", 0).getFormShowParameter()).isMultiSelect());
        // Row 0 of the subentry was copied from the scheme, so this bare row is index 1; having no
        // indexclass, its scorer lookup is cancelled with the fourth notification.
        row(m.getEntryRowEntity("entryentity", 0), "subentryentity");
        assertTrue(v.selectF7("scorer", 1).isCancel());
        assertEquals(standard, v.selectF7("supplier", 0).getFormShowParameter().getCustomParam("groupStandard"));
        assertEquals(Arrays.asList("请先选择评估类型。", "请先选择评估方案，再选择分级方案。", "请先选择评估方案。", "请先设置指标分类。"),
                v.notifications);
    }

    @Test
    void batchChangesScorersOfTheChosenRowsAndPublishesTheChange() {
        DynamicObject s = scheme(), sup = save("bd_supplier");
        DynamicObject bill = save("srm_evaplan_batch", "billno", "P1", "name", "Plan");
        row(bill, "entryentity", "supplier", sup, "bizbillno", "PO1", "scheme", s);
        Object pk = keep(bill);
        FormView v = open("srm_evaplan_batch", pk);
        // No entry row is selected, so the operation fails with a prompt.
        assertFalse(v.invokeOperation("changescorer").isSuccess());
        assertEquals(Arrays.asList("请选择评估对象数据行。"), v.notifications);
        v.clickRow("entryentity", 0, null);
        v.invokeOperation("changescorer");
        FormShowParameter change = last(v);
        assertEquals("srm_changescorer", change.getFormId());
        // evaObject is the supplier key, the business bill number and the scheme key joined with
        // no separator, for example supplier key + "PO1" + scheme key.
        assertEquals(Arrays.asList(pk, "srm_evaplan_batch", sup.getPkValue() + "PO1" + s.getPkValue()), Arrays.asList(
                change.getCustomParam("billid"), change.getCustomParam("evaplantype"), change.getCustomParam("evaObject")));
        // Returning u1 from the scorer form reports success as the second notification and stores
        // one bec_event whose variables JSON carries the returned scorers and the bill's number
        // and name.
        v.closeChild(change, "u1");
        assertEquals("评委变更成功。", v.notifications.get(1));
        DynamicObject event = MemoryStore.find("bec_event").get(0);
        assertEquals("srm_evaplanbatch_msg_changescorer", event.get("eventnumber"));
        JSONObject vars = JSON.parseObject(event.getString("variables"));
        assertEquals(Arrays.asList("u1", "P1", "Plan"), Arrays.asList(vars.get("scorers"), vars.get("billno"), vars.get("name")));
    }

    @Test
    void batchFollowsItsOperations() {
        // The spaces around the bill number are stripped by save, as the stored value P1 shows.
        Object pk = save("srm_evaplan_batch", "billno", " P1 ", "bizstatus", "C").getPkValue();
        FormView v = open("srm_evaplan_batch", pk);
        v.invokeOperation("save");
        assertEquals("P1", MemoryStore.get("srm_evaplan_batch", pk).get("billno"));
        // Of two held locks, deletedlock frees only p3-directapprove; p3-other is freed by hand so
        // it does not reach other tests.
        DLock.create("p3-directapprove").tryLock();
        DLock.create("p3-other").tryLock();
        v.invokeOperation("deletedlock");
        assertFalse(DLock.getAllLockInfo().containsKey("p3-directapprove"));
        assertTrue(DLock.getAllLockInfo().containsKey("p3-other"));
        DLock.forceUnlock("p3-other");
        Tab tab = v.getControl("status_tabap");
        // The store moves to D behind the view; after pushandsave the sendmsg run is recorded and
        // the view shows dtab, so the view reloads the status after the push.
        stored("srm_evaplan_batch", pk, "bizstatus", "D");
        v.invokeOperation("pushandsave");
        assertTrue(OperationServiceHelper.RUNS.contains("srm_evaplan_batch:sendmsg"));
        assertEquals("dtab", tab.getCurrentTab());
        v.invokeOperation("queryreport");
        // evplanIdStr carries the same key as text.
        assertEquals(Arrays.asList("srm_evaplanbatchreport", pk, String.valueOf(pk)), Arrays.asList(last(v).getFormId(),
                last(v).getCustomParams().get("evplan.id"), last(v).getCustomParams().get("evplanIdStr")));
        v.invokeOperation("terminate");
        // Index 1 because the report form took index 0.
        BillShowParameter end = (BillShowParameter) v.shownForms.get(1);
        assertEquals(Arrays.asList("srm_evaplanbatch_end", pk), Arrays.asList(end.getFormId(), end.getPkId()));
        // Closing the end form with no data still reloads the bill, and the stored Z selects ztab.
        stored("srm_evaplan_batch", pk, "bizstatus", "Z");
        v.closeChild(end, null);
        assertEquals("ztab", tab.getCurrentTab());
        stored("srm_evaplan_batch", pk, "bizstatus", "E");
        OperationServiceHelper.RUNS.clear();
        // With the lock held by another user, only the attempted pushandsave is recorded, with no
        // sendmsg, yet the model shows the stored E, so the bill is reloaded even when the push
        // fails.
        whileLockedByAnother(v, "srm_evaplan_batch", pk, "pushandsave");
        assertEquals("E", v.getModel().getValue("bizstatus"));
        assertEquals(Arrays.asList("srm_evaplan_batch:pushandsave"), OperationServiceHelper.RUNS);
    }
    /** A stored group plan of type 2 by supplier (evamethod A), with a supplier row, a scorer row and an evaluation row. */
    DynamicObject groupBill() {
        // Fills the shared fields; the group plan reuses type, org, ic and user.
        scheme();
        // The spaces in billno and name are stripped once the form saves.
        DynamicObject bill = save("srm_groupevaplan", "type", "2", "evamethod", "A", "evatype", type, "org", org,
                "billno", " G1 ", "name", " N ");
        row(bill, "entryentity", "supplier", save("bd_supplier"));
        row(bill, "entry_scorer", "indexclass", ic, "scorer", user);
        row(bill, "evasupentry", "evasupplier", save("bd_supplier"));
        row(bill, "entryentity1", "evaorg", org);
        keep(bill);
        return bill;
    }

    static FormView group(Object pk) {
        return open("srm_groupevaplan", pk);
    }

    /**
     * For each supplier row joins its material names with no separator, then joins rows with
     * commas; a row without materials gives an empty piece, as in "ab,a,ca,".
     */
    static String materials(IDataModel m) {
        return m.getEntryEntity("entryentity").stream().map(r -> r.getDynamicObjectCollection("subentryentity").stream()
                .map(x -> x.getString("material.name")).collect(Collectors.joining())).collect(Collectors.joining(","));
    }

    @Test
    void groupToolbarOpensReportsTidiesTheBillAndNeedsTheReportCodeRule() {
        DynamicObject bill = groupBill(), m1 = save("bd_material", "name", "a"), m2 = save("bd_material", "name", "b");
        DynamicObject r = bill.getDynamicObjectCollection("entryentity").get(0);
        // Row 0 gets a, a and b; the save below keeps the duplicate a only once.
        for (DynamicObject m : new DynamicObject[]{m1, m1, m2}) {
            row(r, "subentryentity", "material", m);
        }
        Object pk = keep(bill);
        FormView v = group(pk);
        v.clickItem("bar_queryexeclist", null);
        v.clickItem("bar_queryexecovlist", null);
        assertEquals(Arrays.asList("srm_groupevaplanreport", "srm_groupevaplanovreport"), Arrays.asList(
                v.shownForms.get(0).getFormId(), v.shownForms.get(1).getFormId()));
        // The overview report gets the bill key and the plan type 2.
        assertEquals(Arrays.asList(pk, "2"), Arrays.asList(last(v).getCustomParams().get("groupevplanid"), last(v).getCustomParams().get("type")));
        // Clicking bar_save with the save operation strips the spaces from billno and name in the
        // model.
        v.clickItem("bar_save", "save");
        assertEquals(Arrays.asList("G1", "N"), Arrays.asList(v.getModel().getValue("billno"), v.getModel().getValue("name")));
        v.invokeOperation("save");
        // A freshly opened view reads "ab", so the stored row no longer holds the second a.
        assertEquals("ab", materials(group(pk).getModel()));
        // With no enabled code rule for srm_groupscorerpt the sum calculation is refused with a
        // notification; storing an enabled rule lets it through.
        assertFalse(v.clickItem("bar_sumcalculate", null));
        assertEquals(Arrays.asList("集团评估报告单编码规则被禁用，请先启用其编码规则。"), v.notifications);
        save("bos_coderule", "bizobject", "srm_groupscorerpt", "enable", true);
        assertTrue(v.clickItem("bar_sumcalculate", null));
    }

    @Test
    void groupPlanTypeDecidesMethodsRequiredFieldsAndValidityDates() {
        FormView v = group(groupBill().getPkValue());
        IDataModel m = v.getModel();
        ComboEdit method = v.getControl("evamethod");
        FieldEdit scheme = v.getControl("scheme"), category = v.getControl("category"), from = v.getControl("datetimefrom");
        // Type 2 offers two evaluation methods and requires scheme but not material.
        assertEquals(2, method.getComboItems().size());
        assertTrue(scheme.isMustInput());
        assertFalse(((FieldEdit) v.getControl("material")).isMustInput());
        // Method B makes category required; adding a material and going back to A empties the
        // row's materials and keeps the one evasupentry row.
        m.setValue("evamethod", "B");
        assertTrue(category.isMustInput());
        row(m.getEntryRowEntity("entryentity", 0), "subentryentity", "material", save("bd_material"));
        m.setValue("evamethod", "A");
        assertFalse(category.isMustInput());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(m.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity").size(),
                m.getEntryRowCount("evasupentry")));
        m.setValue("category", save("bd_materialgroup"));
        // Type 3 offers three methods, makes scheme optional and clears category and both entries.
        m.setValue("type", "3");
        assertEquals(3, method.getComboItems().size());
        assertFalse(scheme.isMustInput());
        assertEquals(Arrays.asList(null, 0, 0), Arrays.asList(m.getValue("category"), m.getEntryRowCount("entryentity"), m.getEntryRowCount("evasupentry")));
        // A group grade shows the start date and makes it required.
        m.setValue("groupgrade", save("srm_groupgrade"));
        assertTrue(v.visible.get("datetimefrom") && from.isMustInput());
        // groupgrade is cleared inside beginInit/endInit, and the dates are checked only after the
        // noop operation, so their hiding comes from the operation run, not from a field change.
        m.beginInit();
        m.setValue("groupgrade", null);
        m.endInit();
        v.invokeOperation("noop");
        assertFalse(v.visible.get("datetimefrom"));
        // avgcal true makes terminatecaltype optional; false makes it required again.
        m.setValue("avgcal", true);
        assertFalse(((FieldEdit) v.getControl("terminatecaltype")).isMustInput());
        m.setValue("avgcal", false);
        assertTrue(((FieldEdit) v.getControl("terminatecaltype")).isMustInput());
    }

    @Test
    void groupTakesGradeAndScorersFromTheSchemeOfTheBillOrOfARow() {
        FormView v = group(groupBill().getPkValue());
        IDataModel m = v.getModel();
        DynamicObject s = MemoryStore.find("srm_scheme").get(0);
        // A header scheme copies its grade and sets istypescorer on and locked. It replaces
        // entry_scorer with the scheme's one scorer row (weight 60, note n), shows the validity
        // dates and makes the end date required.
        m.setValue("scheme", s);
        assertEquals(Arrays.asList(true, false, grade.getPkValue()), Arrays.asList(m.getValue("istypescorer"),
                v.enabled.get("istypescorer"), ((DynamicObject) m.getValue("grade")).getPkValue()));
        DynamicObject sc = m.getEntryRowEntity("entry_scorer", 0);
        assertEquals(Arrays.asList(1, ic.getPkValue(), user.getPkValue(), 60, "n"), Arrays.asList(m.getEntryRowCount("entry_scorer"),
                sc.getDynamicObject("indexclass").getPkValue(), sc.get("scorer.id"), sc.getInt("scorerweight"), sc.get("scorernote")));
        assertTrue(v.visible.get("datetimefrom") && ((FieldEdit) v.getControl("datetimeto")).isMustInput());
        // Turning istypescorer off keeps the scorer row but clears its indexclass.
        m.setValue("istypescorer", false);
        assertEquals(1, m.getEntryRowCount("entry_scorer"));
        assertNull(m.getEntryRowEntity("entry_scorer", 0).get("indexclass"));
        // A new evaluation type clears scheme and grade and hides the dates.
        m.setValue("evatype", save("srm_evatype"));
        assertEquals(Arrays.asList(null, null, false), Arrays.asList(m.getValue("scheme"), m.getValue("grade"), v.visible.get("datetimefrom")));
        m.setEntryCurrentRowIndex("evasupentry", 0);
        // A scheme on an evasupentry row copies its grade and scorer index class into that row,
        // and clearing it empties them again.
        m.setValue("evascheme", s, 0);
        DynamicObject r = m.getEntryRowEntity("evasupentry", 0);
        assertEquals(grade.getPkValue(), r.get("evagrade.id"));
        assertEquals(ic.getPkValue(), r.getDynamicObjectCollection("evascorersubentry").get(0).get("evaindexclass.id"));
        m.setValue("evascheme", null, 0);
        assertNull(r.get("evagrade"));
        assertTrue(r.getDynamicObjectCollection("evascorersubentry").isEmpty());
    }

    @Test
    void groupScorersArePickedSeveralAtOnceAndSuppliersOnlyOnce() {
        FormView v = group(groupBill().getPkValue());
        IDataModel m = v.getModel();
        m.createNewEntryRow("entry_scorer");
        // The new row 1 has no indexclass, so its scorer lookup is cancelled with the notification
        // asserted last.
        assertTrue(v.selectF7("scorer", 1).isCancel());
        // The lookup is single select, yet returning two users fills row 0 with the first and adds
        // row 1 for the second, which takes row 0's indexclass.
        BeforeF7SelectEvent e = v.selectF7("scorer", 0);
        assertFalse(((ListShowParameter) e.getFormShowParameter()).isMultiSelect());
        DynamicObject u2 = save("bos_user"), u3 = save("bos_user");
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(u2.getPkValue()));
        chosen.add(new ListSelectedRow(u3.getPkValue()));
        m.setEntryCurrentRowIndex("entry_scorer", 0);
        v.closeChild(e.getFormShowParameter(), chosen);
        assertEquals(Arrays.asList(u2.getPkValue(), u3.getPkValue(), ic.getPkValue()), Arrays.asList(m.getEntryRowEntity("entry_scorer", 0)
                .get("scorer.id"), m.getEntryRowEntity("entry_scorer", 1).get("scorer.id"), m.getEntryRowEntity("entry_scorer", 1).get("indexclass.id")));
        DynamicObject sup = m.getEntryRowEntity("entryentity", 0).getDynamicObject("supplier");
        m.createNewEntryRow("entryentity");
        // A supplier already on row 0 is refused on row 1 with a message and the value is cleared.
        m.setValue("supplier", sup, 1);
        assertNull(m.getValue("supplier", 1));
        assertEquals(Arrays.asList("不允许录入相同的“供应商”，请修改。"), v.messages);
        assertEquals(Arrays.asList("请先设置指标分类。"), v.notifications);
    }

    @Test
    void groupLookupsFollowTheBillItsSchemeAndTheRows() {
        DynamicObject bill = groupBill(), s = MemoryStore.find("srm_scheme").get(0);
        // An audited scheme of another type, which the scheme lookup must leave out.
        save("srm_scheme", "evatype", save("srm_evatype"), "status", "C");
        // Two materials in different groups; only the one in cat passes the material lookup.
        DynamicObject cat = save("bd_materialgroup"), material = save("bd_material", "group", cat);
        save("bd_material", "group", save("bd_materialgroup"));
        FormView v = group(bill.getPkValue());
        IDataModel m = v.getModel();
        // Index -1 addresses the header field.
        assertEquals(ids(Arrays.asList(s)), ids(lookup(v, "scheme", -1, "srm_scheme")));
        // With no scheme yet, the header grade, row indexclass and row evagrade lookups are
        // cancelled, giving the three notifications asserted at the end.
        assertTrue(v.selectF7("grade", -1).isCancel());
        assertTrue(v.selectF7("indexclass", 0).isCancel());
        assertTrue(v.selectF7("evagrade", 0).isCancel());
        m.setValue("scheme", s);
        assertEquals(ids(Arrays.asList(ic)), ids(lookup(v, "indexclass", 0, "srm_indexclass")));
        // Under method B the material lookup is cancelled with a message until the category is
        // set.
        m.setValue("evamethod", "B");
        assertTrue(v.selectF7("material", 0).isCancel());
        assertEquals(Arrays.asList("请先维护评估品类。"), v.messages);
        m.setValue("category", cat);
        assertEquals(ids(Arrays.asList(material)), ids(lookup(v, "material", 0, "bd_material")));
        m.setEntryCurrentRowIndex("evasupentry", 0);
        m.setValue("evascheme", s, 0);
        assertEquals(ids(Arrays.asList(grade)), ids(lookup(v, "evagrade", 0, "srm_grade")));
        assertEquals(ids(Arrays.asList(ic)), ids(lookup(v, "evaindexclass", 0, "srm_indexclass")));
        assertEquals(ids(Arrays.asList(s)), ids(lookup(v, "evascheme", 0, "srm_scheme")));
        // The evaluator lookup's first filter is on usertypes.fbasedataid.id.
        assertEquals("usertypes.fbasedataid.id", ((ListShowParameter) v.selectF7("evaperson", 0).getFormShowParameter())
                .getListFilterParameter().getQFilters().get(0).getProperty());
        assertEquals(Arrays.asList("请先选择评估方案，再选择分级方案。", "请先选择评估方案。", "请先选择评估方案，再选择分级方案。"), v.notifications);
    }

    @Test
    void groupFillsChosenMaterialsToAllSuppliersTerminatesAndAddsRowsWithoutOrg() {
        DynamicObject bill = groupBill(), m1 = save("bd_material", "name", "a");
        DynamicObject r0 = bill.getDynamicObjectCollection("entryentity").get(0);
        // Rows: r0 with a and b, a supplier row without materials, a supplier row with c, and a
        // row without a supplier.
        row(r0, "subentryentity", "material", m1);
        row(r0, "subentryentity", "material", save("bd_material", "name", "b"));
        row(bill, "entryentity", "supplier", save("bd_supplier"));
        row(row(bill, "entryentity", "supplier", save("bd_supplier")), "subentryentity", "material", save("bd_material", "name", "c"));
        row(bill, "entryentity");
        FormView v = group(keep(bill));
        // With no material row selected the fill is refused with a message.
        v.invokeOperation("batchfillmaterial");
        assertEquals(Arrays.asList("请先选中需要批量填充的评估物料。"), v.messages);
        ((EntryGrid) v.getControl("subentryentity")).selectRows(0);
        // The selected material a is added to each other supplier row lacking it: r0 stays ab, the
        // empty row gets a, the c row becomes ca, and the supplierless row stays empty.
        v.invokeOperation("batchfillmaterial");
        assertEquals("ab,a,ca,", materials(v.getModel()));
        v.invokeOperation("terminate");
        BillShowParameter end = (BillShowParameter) v.shownForms.get(0);
        assertEquals(Arrays.asList("srm_groupevaplan_end", bill.getPkValue()), Arrays.asList(end.getFormId(), end.getPkId()));
        // Closing the end form with no data raises nothing; closing it with an opinion reports
        // success once.
        v.closeChild(end, null);
        v.closeChild(end, "opinion");
        assertEquals(Arrays.asList("终止成功。"), v.notifications);
        // A row added to entryentity1 starts with no evaorg.
        v.getModel().createNewEntryRow("entryentity1");
        assertNull(v.getModel().getEntryRowEntity("entryentity1", 1).get("evaorg"));
    }
}
