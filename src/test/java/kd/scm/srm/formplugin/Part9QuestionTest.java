/*
 * Exercises the supplier questionnaire bill through its edit form, its list and the receiver
 * calculation for its messages, all against an in-memory store. Most tests build the same
 * three-supplier questionnaire with questionnaire(), open it with edit() or list(), invoke an
 * operation, and then read what the form left behind: notifications, child forms in shownForms,
 * download URLs, or stored lock fields. The helpers locks(), downloaded() and lookup() turn that
 * stored state into a string, a zip request or an F7 result list, so that each assertion compares
 * one value.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;


import kd.bos.bec.model.EntityEvent;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Inherits save, open, view, names and map, which build records and open forms for the tests
 * below.
 */
class Part9QuestionTest extends Fixture {
    /**
     * Entity id of the questionnaire bill; forms are opened by it and stored records are read by
     * it.
     */
    private static final String Q = "srm_supquestion";

    /** A questionnaire sent to suppliers a (submitted, with a file), b (submitted) and c (not yet), each with its answer. */
    static DynamicObject questionnaire() {
        // Two groups: g1 later holds a and c, and g2 holds b, which the F7 test relies on.
        DynamicObject g1 = save("bd_suppliergroup", "name", "g1"), g2 = save("bd_suppliergroup", "name", "g2");
        // The bill is stored audited (billstatus C), the state that the list download requires.
        DynamicObject q = save(Q, "name", "Q1", "billstatus", "C", "tplconfig", save("pds_tplconfig", "name", "T"),
                "org", save("bos_org", "name", "o"));
        // Per-row supplier status: B marks submitted and A not submitted, so a and b are submitted
        // and c is not.
        String[] status = {"B", "B", "A"};
        for (int i = 0; i < 3; i++) {
            // Names come out as a, b and c; only i == 1 (b) goes to g2.
            DynamicObject sup = save("srm_supplier", "name", "abc".substring(i, i + 1), "group", i == 1 ? g2 : g1);
            DynamicObject row = q.getDynamicObjectCollection("entryentity").addNew();
            row.set("supplier", sup);
            row.set("supdealstatus", status[i]);
            // Every row and every answer starts unlocked (A), which gives the all-A baseline that
            // locks() reads.
            row.set("entrylock", "A");
            // One answer record per supplier, linked back by the questionnaire pk as a string.
            // They are stored in the order a, b, c, which locks() and the answer-opening test
            // depend on.
            save("srm_questioncomp", "srcsupquestionid", q.getPkValue().toString(), "supplier", sup, "lockstatus", "A");
        }
        // Only a's row gets a file, so a download of the submitted suppliers yields exactly one
        // folder.
        q.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("supattachment").addNew()
                .set("fbasedataid", save("bd_attachment", "name", "a.pdf", "url", "/f/a.pdf"));
        // Saved again so the stored bill carries the rows and the file added after the first save.
        MemoryStore.save(q);
        return q;
    }

    /** A file uploaded by c, who has not submitted. */
    private static DynamicObject withUnsubmittedFile(DynamicObject q) {
        // Row 2 is c. Its file must stay out of every download because c has not submitted.
        q.getDynamicObjectCollection("entryentity").get(2).getDynamicObjectCollection("supattachment").addNew()
                .set("fbasedataid", save("bd_attachment", "name", "c.pdf", "url", "/f/c.pdf"));
        MemoryStore.save(q);
        return q;
    }

    private static FormView edit(DynamicObject q) {
        return open(Q, q.getPkValue());
    }

    /**
     * Wraps the pks as list rows, the shape a closing picker returns.
     */
    static ListSelectedRowCollection chosen(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(pks).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }

    @Test
    void editComparesOnlySubmittedSuppliersUnderATemplate() {
        DynamicObject q = questionnaire();
        Object a = q.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("supplier").getPkValue();
        FormView noTpl = edit(q);
        // With the template cleared, closing the supplier picker with a must not open the next
        // dialog, so shownForms still holds only the picker.
        noTpl.getModel().setValue("tplconfig", null);
        noTpl.invokeOperation("bar_resultcompare");
        noTpl.closeChild(noTpl.shownForms.get(0), chosen(a));
        assertEquals(1, noTpl.shownForms.size());
        // Q2 has a template but no supplier rows, so the compare stops with a notice that there is
        // no supplier to compare.
        FormView empty = edit(save(Q, "name", "Q2", "tplconfig", q.get("tplconfig")));
        empty.invokeOperation("bar_resultcompare");
        assertEquals("该问卷没有可对比的供应商，请确认。", empty.notifications.get(0));
    }

    /**
     * Builds a 7-character code: the bill's lockstatus, then entrylock of rows a, b and c, then
     * lockstatus of the answers of a, b and c. For example, BABAABA reads bill B, rows A B A,
     * answers A B A.
     */
    private static String locks(Object qPk) {
        StringBuilder s = new StringBuilder(MemoryStore.get(Q, qPk).getString("lockstatus"));
        MemoryStore.get(Q, qPk).getDynamicObjectCollection("entryentity").forEach(r -> s.append(r.getString("entrylock")));
        MemoryStore.find("srm_questioncomp").forEach(c -> s.append(c.getString("lockstatus")));
        return s.toString();
    }

    @Test
    void editLocksAndUnlocksChosenRowsAndUnauditUnlocksAll() {
        DynamicObject q = questionnaire();
        FormView v = edit(q);
        // Locking only row 1 (b) locks b's row and answer and marks the bill partly locked (B).
        v.<EntryGrid>getControl("entryentity").selectRows(new int[]{1}, 1);
        v.invokeOperation("selectlock");
        assertEquals("BABAABA", locks(q.getPkValue()));
        assertEquals("B", v.getModel().getValue("lockstatus"));
        // With no row selected, the lock covers all rows and answers, and the bill becomes fully
        // locked (C).
        v.<EntryGrid>getControl("entryentity").selectRows(new int[0], -1);
        v.invokeOperation("selectlock");
        assertEquals("CBBBBBB", locks(q.getPkValue()));
        // Unlocking row 0 frees a's row and answer and drops the bill back to B.
        v.<EntryGrid>getControl("entryentity").selectRows(new int[]{0}, 0);
        v.invokeOperation("selectunlock");
        assertEquals("BABBABB", locks(q.getPkValue()));
        // Unaudit resets the bill and its rows to A but leaves the answers of b and c at B, hence
        // AAAAABB.
        v.invokeOperation("unaudit");
        assertEquals("AAAAABB", locks(q.getPkValue()));
        assertEquals("A", v.getModel().getValue("lockstatus"));
    }

    /**
     * Follows the first download URL to the temp-file record and returns the batch request stored
     * as its content.
     */
    private static BatchDownloadRequest downloaded(FormView v) {
        String url = v.downloads.get(0);
        return (BatchDownloadRequest) MemoryStore.find("bos_tempfile", new QFilter("url", "=", url)).get(0).get("content");
    }

    @Test
    void editDownloadsSubmittedSuppliersFilesByFolder() {
        DynamicObject q = withUnsubmittedFile(questionnaire());
        FormView v = edit(q);
        // Submitted rows are a (with a file) and b (with none), and c is left out although it has
        // a file. The zip, named after the bill, therefore holds one folder named a.
        v.invokeOperation("bardown");
        BatchDownloadRequest zip = downloaded(v);
        assertEquals("Q1.zip", zip.getName());
        assertEquals("a /f/a.pdf", zip.getDirs()[0].getName() + " " + zip.getDirs()[0].getFiles()[0].getUrl());
        assertEquals(1, zip.getDirs().length);
        // Choosing only b, who submitted but uploaded nothing, leaves nothing to download.
        v.<EntryGrid>getControl("entryentity").selectRows(new int[]{1}, 1);
        v.invokeOperation("bardown");
        assertEquals("没有可下载的结果附件，请确认供应商是否已上传附件并提交问卷。", v.notifications.get(0));
        // A bill with no rows fails the operation with a single notice.
        FormView none = edit(save(Q, "name", "Q2"));
        assertFalse(none.invokeOperation("bardown").isSuccess());
        assertEquals(1, none.notifications.size());
    }

    @Test
    void editOpensASubmittedSuppliersAnswer() {
        DynamicObject q = questionnaire();
        FormView v = edit(q);
        // Row 2 is c, who has not submitted, so the link only shows a notice.
        v.clickHyperLink("entryentity", "supdealstatus", 2);
        assertEquals("供应商未提交，不能查看供应商填写问卷内容。", v.notifications.get(0));
        // Row 1 is b. Its answer is the second srm_questioncomp record, opened read-only in a new
        // window.
        v.clickHyperLink("entryentity", "supdealstatus", 1);
        BillShowParameter p = (BillShowParameter) v.shownForms.get(0);
        assertEquals("srm_questioncomp", p.getFormId());
        assertEquals(MemoryStore.find("srm_questioncomp").get(1).getPkValue(), p.getPkId());
        assertEquals(BillOperationStatus.VIEW + " " + ShowType.NewWindow, p.getBillStatus() + " " + p.getOpenStyle().getShowType());
    }

    /**
     * Reproduces what an F7 would list: the event's custom filters plus the list filters on its
     * show parameter, run against the store.
     */
    private static List<DynamicObject> lookup(String entity, BeforeF7SelectEvent e) {
        List<QFilter> filters = new java.util.ArrayList<>(e.getCustomQFilters());
        filters.addAll(((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters());
        return MemoryStore.find(entity, filters.toArray(new QFilter[0]));
    }

    @Test
    void editPicksTemplatesGroupsAndSuppliersInTheOrgsRange() {
        DynamicObject q = questionnaire(), org = q.getDynamicObject("org");
        DynamicObject t2 = save("pds_tplconfig", "name", "T2");
        save("pds_tplconfig", "name", "T3");
        // An enabled range for the bill's org that offers T with group g1 and T2 with group g2; T3
        // stays outside the range.
        DynamicObject range = save("srm_questionrange", "org", org, "enable", "1");
        for (DynamicObject t : new DynamicObject[]{q.getDynamicObject("tplconfig"), t2}) {
            DynamicObject row = range.getDynamicObjectCollection("entryentity").addNew();
            row.set("questiontpl", t);
            row.getDynamicObjectCollection("suppliergroup").addNew().set("fbasedataid_id", MemoryStore.find("bd_suppliergroup").get(t == t2 ? 1 : 0).getPkValue());
        }
        MemoryStore.save(range);
        // Both groups are given the bill's org as their creating org.
        MemoryStore.find("bd_suppliergroup").forEach(g -> { g.set("createorg", org); MemoryStore.save(g); });
        // d has auditstatus D and no group, and it must not be offered as a supplier.
        save("srm_supplier", "name", "d", "auditstatus", "D");
        FormView v = edit(q);
        // Templates are limited to the org's range (T, T2), and groups to those the current
        // template T allows (g1).
        assertEquals("T,T2", names(lookup("pds_tplconfig", v.selectF7("tplconfig", -1))));
        assertEquals("g1", names(lookup("bd_suppliergroup", v.selectF7("suppliergroup", -1))));
        assertEquals("a,b,c", names(lookup("srm_supplier", v.selectF7("supplier", 0))));
        // Picking g1 narrows the suppliers to a and c and drops b's row from the entry, which
        // leaves 2 of the 3 rows.
        v.getModel().setValue("suppliergroup", new Object[]{MemoryStore.find("bd_suppliergroup").get(0).getPkValue()});
        assertEquals("a,c", names(lookup("srm_supplier", v.selectF7("supplier", 0))));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        // Switching the template clears both the chosen groups and every supplier row.
        v.getModel().setValue("tplconfig", t2);
        assertTrue(v.getModel().getDataEntity().getDynamicObjectCollection("suppliergroup").isEmpty());
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
        // Without a template the group F7 is cancelled, and without an org the template F7 is
        // cancelled. Each adds one notice, in that order.
        v.getModel().setValue("tplconfig", null);
        assertTrue(v.selectF7("suppliergroup", -1).isCancel());
        v.getModel().setValue("org", null);
        assertTrue(v.selectF7("tplconfig", -1).isCancel());
        assertEquals(Arrays.asList("请先选择“调查问卷模板”。", "发布组织为空，请先选择发布组织。"), v.notifications);
    }

    /**
     * Opens the questionnaire list and selects the given bills.
     */
    private static FormView list(Object... pks) {
        FormView v = view(Q);
        v.openList();
        return v.select(pks);
    }

    @Test
    void listComparesOneQuestionnairesSubmittedSuppliers() {
        DynamicObject q = questionnaire();
        FormView v = list(q.getPkValue());
        // With one bill selected, the picker is multi-select and offers only the submitted
        // suppliers a and b.
        v.invokeOperation("bar_resultcompare");
        ListShowParameter pick = (ListShowParameter) v.shownForms.get(0);
        assertTrue(pick.isMultiSelect());
        assertEquals("a,b", names(FormView.listRows("srm_supplier", pick)));
        Object b = q.getDynamicObjectCollection("entryentity").get(1).getDynamicObject("supplier").getPkValue();
        // Closing the picker with b opens the settings dialog modally. It carries the supplier
        // ids, the template and the bill id under the key quetionId.
        v.closeChild(pick, chosen(b));
        FormShowParameter setting = v.shownForms.get(1);
        assertEquals("srm_questionseting Modal", setting.getFormId() + " " + setting.getOpenStyle().getShowType());
        assertArrayEquals(new Object[]{b}, setting.getCustomParam("supIds"));
        assertEquals(q.getDynamicObject("tplconfig").getPkValue(), setting.getCustomParam("tplconfig"));
        assertEquals(q.getPkValue(), setting.getCustomParam("quetionId"));
        // Whatever the settings dialog returns is handed on unchanged as the custom params of the
        // result page, opened in a new main tab.
        Map<String, Object> chosenFields = map("srm_cmtqos", Arrays.asList("regcapital"), "supIds", Arrays.asList(b),
                "quetionId", q.getPkValue());
        v.closeChild(setting, chosenFields);
        FormShowParameter result = v.shownForms.get(2);
        assertEquals("srm_questionpkresult MainNewTabPage", result.getFormId() + " " + result.getOpenStyle().getShowType());
        assertEquals(chosenFields, result.getCustomParams());
        // With two bills selected, both compare and download are refused, with one notice each.
        FormView two = list(q.getPkValue(), save(Q, "name", "Q2").getPkValue());
        two.invokeOperation("bar_resultcompare");
        two.invokeOperation("bardown");
        FormView none = list(save(Q, "name", "Q3").getPkValue());
        none.invokeOperation("bar_resultcompare");
        assertEquals(Arrays.asList("不支持跨问卷结果对比，请选择一行数据。", "不支持多条问卷结果下载，请选择一行数据。"), two.notifications);
        assertEquals("该问卷没有可对比的供应商，请确认。", none.notifications.get(0));
    }

    @Test
    void listDownloadsAnAuditedQuestionnairesFiles() {
        DynamicObject q = withUnsubmittedFile(questionnaire());
        FormView v = list(q.getPkValue());
        // Only a's folder is downloaded; c's file is left out because c has not submitted.
        v.invokeOperation("bardown");
        assertEquals("a", downloaded(v).getDirs()[0].getName());
        assertEquals(1, downloaded(v).getDirs().length);
        // A draft bill (billstatus A) is refused with a notice about status. An audited bill with
        // no rows gets the nothing-to-download notice.
        FormView draft = list(save(Q, "name", "Q2", "billstatus", "A").getPkValue());
        draft.invokeOperation("bardown");
        FormView none = list(save(Q, "name", "Q3", "billstatus", "C").getPkValue());
        none.invokeOperation("bardown");
        assertEquals("状态为审核并且供应商已提交的问卷才能下载结果。", draft.notifications.get(0));
        assertEquals("没有可下载的结果附件，请确认供应商是否已上传附件并提交问卷。", none.notifications.get(0));
    }

    @Test
    void listRefreshesAfterLockAndUnlocksOnUnaudit() {
        DynamicObject q = questionnaire();
        FormView v = list(q.getPkValue());
        // The lock state is changed in the store behind the list, and invoking lock must refresh
        // the list row to show C.
        q.set("lockstatus", "C");
        q.getDynamicObjectCollection("entryentity").forEach(r -> r.set("entrylock", "B"));
        MemoryStore.save(q);
        v.invokeOperation("lock");
        assertEquals("C", v.listRows.get(0).getString("lockstatus"));
        // Unaudit from the list clears all seven flags and refreshes the row to A.
        v.invokeOperation("unaudit");
        assertEquals("AAAAAAA", locks(q.getPkValue()));
        assertEquals("A", v.listRows.get(0).getString("lockstatus"));
    }

    @Test
    void messageGoesToTheAdminUsersOfTheBillsSuppliers() {
        // Chain the receiver lookup follows: supplier, then base supplier, then business partner
        // p, whose supplier users decide the receivers.
        DynamicObject partner = save("bd_bizpartner", "name", "p");
        DynamicObject sup = save("srm_supplier", "supplier", save("bd_supplier", "bizpartner", partner));
        DynamicObject q = save(Q, "name", "Q");
        q.getDynamicObjectCollection("entryentity").addNew().set("supplier", sup);
        MemoryStore.save(q);
        DynamicObject admin = save("bos_user", "name", "u");
        // Only u is an admin of p. v is p's non-admin user and w administers another partner, so
        // neither is a receiver.
        save("pur_supuser", "user", admin, "isadmin", "1", "bizpartner", partner);
        save("pur_supuser", "user", save("bos_user", "name", "v"), "isadmin", "0", "bizpartner", partner);
        save("pur_supuser", "user", save("bos_user", "name", "w"), "isadmin", "1", "bizpartner", save("bd_bizpartner", "name", "o"));
        // The event lists the bill pk and 1, an id with no stored bill. The result maps each bill
        // id found to its receiver user ids, so only one key appears.
        Map<String, List<Long>> users = new kd.scm.srm.formplugin.SrmSupplerQuestionSendMessage()
                .calculateUserIds(new EntityEvent(Q, Arrays.asList(q.getPkValue().toString(), "1")));
        assertEquals(Arrays.asList(admin.getLong("id")), users.get(q.getPkValue().toString()));
        assertEquals(1, users.size());
        // An event holding only the unknown id gives an empty map.
        assertTrue(new kd.scm.srm.formplugin.SrmSupplerQuestionSendMessage()
                .calculateUserIds(new EntityEvent(Q, Arrays.asList("1"))).isEmpty());
    }
}
