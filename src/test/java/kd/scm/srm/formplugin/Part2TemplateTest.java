/*
 * JUnit tests for the automatic evaluation template form, the supplier grade tab, importing
 * business partners, and the repush operation of two bill lists. The static scheme helper stores a
 * scheme with a grade, one index and one weighted scorer row. Several tests pick that scheme on a
 * template to check that its grade and scorer rows are copied over. Each test seeds the fixture's
 * store with save, drives a FormView by setting values, opening pickers or closing child forms,
 * and checks the model and the ordered notifications and shown forms. The repush test also reads
 * the calls that ApiAccessor records, so it clears them first.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Part2IndexTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.srm.formplugin.formula.*;

class Part2TemplateTest extends Fixture {
    /** A stored scheme (grade "G", grade synced) with one index of the class and one scorer row (the class, "u", weight 60). */
    private static DynamicObject scheme(DynamicObject cls) {
        // istypescorer and synsupgrade are on, so a template that picks this scheme takes type
        // scorers and a mandatory grade.
        DynamicObject s = save("srm_scheme", "istypescorer", true, "synsupgrade", true, "grade", save("bd_evagrade", "name", "G"));
        DynamicObject row = s.getDynamicObjectCollection("entry_scorer").addNew();
        row.set("indexclass", cls);
        row.set("scorer", save("bos_user", "name", "u"));
        row.set("scorerweight", new BigDecimal(60));
        s.getDynamicObjectCollection("entryentity").addNew().set("index", save("srm_index", "indexclass", cls));
        // The scheme is saved again after its rows are added, so later reads include the scorer
        // and index rows.
        MemoryStore.save(s);
        return s;
    }

    @Test
    void billObjectFillsConditionsAndSaveKeepsFilter() {
        FormView v = open("srm_autoevatpl", null);
        IDataModel m = v.getModel();
        // pur_order as the bill object fills the operation list and the org, supplier, scorer,
        // material, category and time lists, checked in that order.
        m.setValue("billobject", save("bos_entityobject", "id", "pur_order", "number", "pur_order"));
        assertEquals("save,submit,audit,unaudit|org|supplier|creator|billentry.material|billentry.materialgroup|billdate", String.join("|",
                items(v, "op"), items(v, "evaorgvalue"), items(v, "suppliervalue"), items(v, "scorervalue"), items(v, "materialvalue"),
                items(v, "categoryvalue"), items(v, "timevalue")));
        FilterGrid grid = v.getControl("filtergridap");
        assertTrue(grid.getFilterFieldKeys().containsAll(Arrays.asList("billstatus", "billentry.qty")));
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("billstatus", "=", "C"));
        // This row names a field the bill does not have, to show how save and reload treat it.
        condition.getFilterRow().add(new SimpleFilterRow("nosuch", "=", "1"));
        grid.SetValue(condition);
        // Save is expected to write only the billstatus row as JSON into filtertext_tag, leave out
        // nosuch there, and set repeatnumber to 1.
        v.invokeOperation("save");
        assertEquals("{\"property\":\"billstatus\",\"cp\":\"=\",\"value\":\"C\",\"nests\":[]}1", m.getValue("filtertext_tag") + "" + m.getValue("repeatnumber"));
        // On reopen the grid state still holds both rows, and the operation list is filled again
        // from the bill object.
        FormView again = open("srm_autoevatpl", m.getDataEntity().getPkValue());
        grid = again.getControl("filtergridap");
        assertEquals("billstatus,nosuch", grid.getFilterGridState().getFilterCondition().getFilterRow().stream()
                .map(SimpleFilterRow::getFieldName).collect(Collectors.joining(",")));
        assertEquals("save,submit,audit,unaudit", items(again, "op"));
        again.getModel().setValue("op", "audit");
        // Clearing the bill object clears the chosen operation, its items and every filter row.
        again.getModel().setValue("billobject", null);
        assertNull(again.getModel().getValue("op"));
        assertNull(items(again, "op"));
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        assertTrue(again.closeByUser() != null && again.closed);
    }

    @Test
    void schemesFillScorerRows() {
        DynamicObject cls = save("srm_indexclass", "name", "C");
        DynamicObject s = scheme(cls);
        FormView v = open("srm_autoevatpl", null);
        IDataModel m = v.getModel();
        // With exectype 1, picking the scheme copies its scorer row as value type 1 with class C
        // and weight 60.
        m.setValue("exectype", "1");
        m.setValue("scheme", s);
        assertTrue(m.getDataEntity().getBoolean("istypescorer") && must(v, "grade"));
        assertEquals("G", ((DynamicObject) m.getValue("grade")).getString("name"));
        DynamicObject row = m.getEntryEntity("entryentity").get(0);
        assertEquals("1|" + cls.getPkValue() + "|60", row.getString("scorervaluetype") + "|" + row.getLong("indexclass") + "|" + row.getInt("scorerweight"));
        // With type scorers off, the copied rows lose their index class.
        m.setValue("istypescorer", false);
        assertNull(m.getEntryEntity("entryentity").get(0).get("indexclass"));
        // Clearing the scheme clears the grade and every scorer row, which reads as "null"
        // followed by 0.
        m.setValue("scheme", null);
        assertEquals("null0", m.getValue("grade") + "" + m.getEntryRowCount("entryentity"));
        m.createNewEntryRow("evasupentry");
        // A scheme on a supplier row fills that row's grade and nested scorer rows, here G, C and
        // 60.
        m.setValue("evascheme", s, 0);
        row = m.getEntryEntity("evasupentry").get(0);
        DynamicObject scorer = row.getDynamicObjectCollection("evascorerentry").get(0);
        assertEquals("G|C|60", row.getDynamicObject("evagrade").getString("name") + "|" + scorer.getDynamicObject("evaindexclass").getString("name")
                + "|" + scorer.getInt("evascorerweight"));
        // A bare scheme object with id 1 and no rows leaves the row's grade in place; null then
        // clears the grade and the nested scorers.
        DynamicObject gone = new DynamicObject(MemoryStore.type("srm_scheme"));
        gone.set("id", 1L);
        m.setValue("evascheme", gone, 0);
        assertNotNull(row.get("evagrade"));
        m.setValue("evascheme", null, 0);
        assertNull(row.get("evagrade"));
        assertTrue(row.getDynamicObjectCollection("evascorerentry").isEmpty());
    }

    @Test
    void executionTypeSetsMethodScorerSourcesAndMandatoryFields() {
        FormView v = open("srm_autoevatpl", null);
        IDataModel m = v.getModel();
        assertFalse(must(v, "op") || must(v, "repeatnumber"));
        // pushtype srm_evaplan sets method A; the test then sets B to show that exectype 2 puts A
        // back.
        m.setValue("pushtype", "srm_evaplan");
        assertEquals("A", m.getValue("evamethod"));
        m.setValue("evamethod", "B");
        // exectype 1 makes the schedule fields mandatory and limits scorer value types to "1".
        m.setValue("exectype", "1");
        assertTrue(must(v, "repeatnumber", "repeatunit", "execday", "exectime"));
        assertFalse(must(v, "execmonth") || must(v, "suppliervalue") || must(v, "startdate") || must(v, "op"));
        assertEquals("1", items(v, "scorervaluetype"));
        // Monthly repeat, automatic values and time range 1 each add mandatory fields: execmonth,
        // supplier, time and the date range.
        m.setValue("repeatunit", "1");
        m.setValue("autogetvalue", true);
        m.setValue("timerange", "1");
        assertTrue(must(v, "execmonth", "suppliervalue", "timevalue", "startdate", "enddate"));
        m.setValue("billobject", save("bos_entityobject", "id", "pur_order", "number", "pur_order"));
        // exectype 2 clears billobject and repeatunit, restores method A, offers value types 1 and
        // 2, and moves the mandatory flags to op, org and supplier.
        m.setValue("exectype", "2");
        assertEquals("nullnullA1,2", "" + m.getValue("billobject") + m.getValue("repeatunit") + m.getValue("evamethod") + items(v, "scorervaluetype"));
        assertTrue(must(v, "op", "evaorgvalue", "suppliervalue"));
        assertFalse(must(v, "repeatnumber") || must(v, "startdate"));
        // With the batch push type, turning autogetvalue off clears the chosen scheme.
        m.setValue("pushtype", "srm_evaplan_batch");
        m.setValue("scheme", scheme(save("srm_indexclass", "name", "C")));
        m.setValue("autogetvalue", false);
        assertNull(m.getValue("scheme"));
        m.createNewEntryRow("entryentity");
        DynamicObject user = save("bos_user", "name", "s");
        // Expected scorer|scorervalue after each value type: 1 keeps the user, 2 keeps the value,
        // 3 clears both.
        String[] kept = {"s|null", "null|v", "null|null"};
        for (int i = 0; i < 3; i++) {
            m.setValue("scorer", user, 0);
            m.setValue("scorervalue", "v", 0);
            m.setValue("scorervaluetype", String.valueOf(i + 1), 0);
            assertEquals(kept[i], (m.getValue("scorer", 0) == null ? null : "s") + "|" + m.getValue("scorervalue", 0));
        }
        // A null value type clears the scorer too.
        m.setValue("scorer", user, 0);
        m.setValue("scorervaluetype", null, 0);
        assertNull(m.getValue("scorer", 0));
    }

    @Test
    void scheduleDescribesTheFirstAndNextTenRuns() {
        IDataModel m = open("srm_autoevatpl", null).getModel();
        m.setValue("exectype", "1");
        m.setValue("repeatunit", "2");
        // exectime is in seconds: 8 * 3600 = 28800, which is shown as 08:00:00.
        m.setValue("exectime", 8 * 3600);
        m.setValue("expiringdate", java.sql.Date.valueOf("2099-03-01"));
        // Without execday, repeatnumber and effectivedate, the description stays empty.
        assertEquals("", m.getValue("txtdesc"));
        m.setValue("execday", 15);
        m.setValue("repeatnumber", 1);
        m.setValue("effectivedate", java.sql.Date.valueOf("2099-01-10"));
        String[] lines = ((String) m.getValue("txtdesc")).split(System.getProperty("line.separator"));
        assertEquals("当前模板首次执行时间为：2099-01-15 08:00:00，每1月重复触发一次。", lines[0]);
        assertEquals("2099-02-15 08:00:00", lines[3]);
        // March 15 falls after the expiring date 2099-03-01, so that run is marked as outside the
        // valid period.
        assertEquals("2099-03-15 08:00:00（在有效期外，预计不予执行）", lines[4]);
        assertEquals(12, lines.length);
        // Day 32 exists in no month, so the last day is used; February 2099 has 28 days, which
        // gives 2099-02-28.
        m.setValue("execday", 32);
        assertTrue(((String) m.getValue("txtdesc")).contains("2099-02-28 08:00:00"));
        // With a past effective date and repeat unit 3, the first listed run must still be after
        // now; yyyy-MM-dd HH:mm:ss text sorts in time order, so compareTo can check it.
        m.setValue("effectivedate", java.sql.Date.valueOf("2020-01-01"));
        m.setValue("repeatunit", "3");
        String next = ((String) m.getValue("txtdesc")).split(System.getProperty("line.separator"))[2];
        assertTrue(next.compareTo(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) > 0);
        // Repeat unit 4 gives only the quarter-end sentence, with no list of runs.
        m.setValue("repeatunit", "4");
        assertEquals("每季度最后一天触发一次。", m.getValue("txtdesc"));
    }

    @Test
    void pickersFollowTheScheme() {
        DynamicObject cls = save("srm_indexclass", "name", "C");
        save("srm_indexclass", "name", "other");
        DynamicObject used = save("bd_supplier", "name", "used");
        save("bd_supplier", "name", "free");
        save("bd_suppliergroupstandard", "isdefault", true);
        save("bd_materialgroupstandard", "app", "srm");
        FormView v = open("srm_autoevatpl", null);
        IDataModel m = v.getModel();
        m.createNewEntryRow("evasupentry");
        // Before a scheme is chosen, the grade, row grade and index class pickers are cancelled,
        // and their three notifications are checked in that order.
        assertTrue(v.selectF7("grade", 0).isCancel() && v.selectF7("evagrade", 0).isCancel() && v.selectF7("indexclass", 0).isCancel());
        assertEquals("[请先选择评估方案，再选择分级方案。, 请先选择评估方案，再选择分级方案。, 请先选择评估方案。]", v.notifications.toString());
        DynamicObject s = scheme(cls);
        m.setValue("scheme", s);
        m.setValue("evascheme", s, 0);
        // Row -1 addresses the header grade field; both grade pickers open now.
        assertFalse(v.selectF7("grade", -1).isCancel() || v.selectF7("evagrade", 0).isCancel());
        m.createNewEntryRow("entryentity1");
        // Supplier "used" is taken in entryentity1 row 0, so the supplier picker is expected to
        // offer only "free".
        m.setValue("supplier", used, 0);
        // Each triple is the field, the list read through its picker filter, and the only name
        // expected; both index class pickers keep to class C from the scheme.
        String[][] lookups = {{"indexclass", "srm_indexclass", "C"}, {"evaindexclass", "srm_indexclass", "C"}, {"supplier", "bd_supplier", "free"}};
        for (String[] l : lookups) {
            ListShowParameter p = (ListShowParameter) v.selectF7(l[0], 0).getFormShowParameter();
            assertEquals(l[2], names(FormView.listRows(l[1], p)));
        }
        // These pickers must carry a groupStandard parameter, and the default supplier group
        // standard and the srm material group standard are seeded above.
        for (String f : new String[]{"supplier", "evasupplier", "evamaterial", "evacategory"}) {
            assertNotNull(v.selectF7(f, 0).getFormShowParameter().getCustomParam("groupStandard"));
        }
    }

    @Test
    void gradeTabShowsGradesHistoryAndSources() {
        DynamicObject sup = save("bd_supplier", "name", "S"), org = save("bos_org", "name", "O"), g = save("bd_evagrade", "name", "A");
        // View permission covers only org O, so the grade under "not viewed" and the grade of the
        // other supplier stay out of the current grades.
        save("perm_orgperm", "user", 1L, "app", "srm", "entity", "bd_suppliergrade", "permitem", "view", "org", org.getPkValue());
        save("bd_suppliergrade", "supplier", sup, "org", org, "evagrade", g, "source", "E1", "sourcetype", "A");
        save("bd_suppliergrade", "supplier", sup, "org", save("bos_org", "name", "not viewed"), "evagrade", g, "source", "E2", "sourcetype", "A");
        save("bd_suppliergrade", "supplier", save("bd_supplier", "name", "other"), "org", org, "evagrade", g, "source", "E3", "sourcetype", "A");
        // Creation times use millisecond arithmetic: E1 is 30 days old, E0 800 days and R1 one
        // day.
        long day = 86400000L, now = System.currentTimeMillis();
        DynamicObject e1 = save("bd_suppliergrade_enter", "billno", "E1", "org", org, "bdsupplier", sup, "billstatus", "C", "createtime", new Date(now - 30 * day));
        e1.getDynamicObjectCollection("entryentity").addNew().set("evagrade", g);
        MemoryStore.save(e1);
        // E0 is older and has no grade row, and the history is expected to list only E1 and R1.
        save("bd_suppliergrade_enter", "billno", "E0", "org", org, "bdsupplier", sup, "billstatus", "C", "createtime", new Date(now - 800 * day));
        // This scorer report has an audit grade and a scheme that syncs grades, and the history
        // expects it with source type B.
        DynamicObject r1 = save("srm_scorerpt", "billno", "R1", "org", org, "supplier", sup, "bizstatus", "G", "auditgrade", g,
                "scheme", save("srm_scheme", "synsupgrade", true), "createtime", new Date(now - day));
        FormView v = open("srm_supplier", save("srm_supplier", "supplier", sup).getPkValue());
        ((Tab) v.getControl("tabap")).select("supgradeinfo");
        DynamicObject current = v.getModel().getEntryEntity("supgradeentry").get(0);
        assertEquals("1|1|E1|A|A", v.getModel().getEntryRowCount("supgradeentry") + "|" + current.get("seq") + "|" + current.get("grade_source")
                + "|" + current.get("grade_sourcetype") + "|" + current.getDynamicObject("grade_evagrade").getString("name"));
        assertEquals("1E1A,2R1B", v.getModel().getEntryEntity("historysupgradeentry").stream()
                .map(r -> r.get("seq") + r.getString("hgrade_source") + r.getString("hgrade_sourcetype")).collect(Collectors.joining(",")));
        // The links open E1's grade entry bill and R1's scorer report; a source of "none" opens
        // nothing, so only two forms are shown.
        v.clickHyperLink("supgradeentry", "grade_source", 0);
        v.clickHyperLink("historysupgradeentry", "hgrade_source", 1);
        v.getModel().getEntryEntity("historysupgradeentry").get(0).set("hgrade_source", "none");
        v.clickHyperLink("historysupgradeentry", "hgrade_source", 0);
        assertEquals("bd_suppliergrade_enter" + e1.getPkValue() + ",srm_scorerpt" + r1.getPkValue(), v.shownForms.stream()
                .map(f -> f.getFormId() + ((BillShowParameter) f).getPkId()).collect(Collectors.joining(",")));
        // After the store is emptied, selecting the tab again loads both entries empty.
        MemoryStore.clear();
        ((Tab) v.getControl("tabap")).select("supgradeinfo");
        assertEquals(0, v.getModel().getEntryRowCount("supgradeentry") + v.getModel().getEntryRowCount("historysupgradeentry"));
        assertTrue(v.closeByUser() != null && v.closed);
    }

    @Test
    void importedSupplierBringsItsBusinessPartner() {
        DynamicObject partner = save("bd_bizpartner", "name", "P");
        FormView v = open("srm_improve", null);
        SrmImportDataSetBizpartnerBySupplier plugin = v.plugin(SrmImportDataSetBizpartnerBySupplier.class);
        v.getModel().getDataEntity().set("supplier", save("bd_supplier", "name", "S", "bizpartner", partner));
        Map<String, Object> row = new HashMap<>();
        // A row without a supplier key leaves bizpartner unset.
        plugin.afterImportData(new ImportDataEventArgs(v.getModel(), row));
        assertNull(v.getModel().getValue("bizpartner"));
        // With the key present, the supplier's business partner is copied to the model.
        row.put("supplier", "S");
        plugin.afterImportData(new ImportDataEventArgs(v.getModel(), row));
        assertEquals(partner.getPkValue(), ((DynamicObject) v.getModel().getValue("bizpartner")).getPkValue());
    }

    @Test
    void repushCallsTheServiceFlowWithTheChosenPeriod() {
        // ApiAccessor.CALLS is a shared static list, so it is cleared before the calls are
        // counted.
        ApiAccessor.CALLS.clear();
        for (String bill : new String[]{"inspectbill", "receipt"}) {
            // The flow number comes from the bill; for receipt it is
            // KD_SRM_RECEIPT_ACQUISITION_MANUAL.
            String flow = "KD_SRM_" + bill.toUpperCase() + "_ACQUISITION_MANUAL";
            FormView list = view("srm_" + bill);
            list.openList();
            list.invokeOperation("repush");
            FormShowParameter params = list.shownForms.get(0);
            assertEquals("srm_repush_params|" + flow, params.getFormId() + "|" + params.getCustomParam("iscserviceflownumber"));
            // Closing with no data gives no notification.
            list.closeChild(params, null);
            Map<String, Object> back = new HashMap<>();
            back.put("datefrom", new Date(0L));
            back.put("opreator", "me");
            // Before the flow record exists, this close raises the only notification the list
            // shows.
            list.closeChild(params, back);
            save("isc_service_flow", "number", flow);
            // Once the flow is saved, the last recorded call carries the flow and the arguments
            // datefrom, null and the opreator value.
            list.closeChild(params, back);
            assertEquals("[Service flow " + flow + " does not exist.]", list.notifications.toString());
            assertEquals(Arrays.asList(flow, Arrays.asList(new Date(0L), null, "me")), Arrays.asList(ApiAccessor.CALLS.get(ApiAccessor.CALLS.size() - 1)));
        }
        // The two bills together account for four recorded calls.
        assertEquals(4, ApiAccessor.CALLS.size());
    }
}
