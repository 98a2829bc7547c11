/*
 * Covers three forms: the calculation formula bill srm_calformula, its expression editor
 * srm_formula, and the parameter form srm_param_select that runs a formula test. A formula bill
 * has child rows named result1, result2 and so on over purchase orders, and the header formula
 * combines these names. The editors return JSON holding an expression, a row and a zh_CN
 * translation, and the bill writes these back into the clicked row or the header. The calculation
 * test stores orders in MemoryStore, runs the formula through the parameter form, and then checks
 * both the JSON message the bill shows and the srm_cal_result rows it saves.
 */
package kd.scm.srm.formplugin;

import static kd.scm.srm.formplugin.Part2IndexTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part2FormulaTest extends Fixture {
    /**
     * Field tree handed to the editor: two nodes under billhead whose texts are the translations
     * shown in place of result1 and result2.
     */
    private static final String TREE = "{\"id\":\"billhead\",\"text\":\"rows\",\"children\":[{\"id\":\"result1\",\"text\":\"(sum(qty))\"},{\"id\":\"result2\",\"text\":\"(n)\"}]}";

    /** A stored formula with the header values given and a row per child formula ("result<i>", of purchase orders). */
    private static DynamicObject stored(String[] header, String... rows) {
        // header alternates field names and values. Each row gets entitycode result1, result2 and
        // so on by position, plus fixed metadata, supplier and period fields. Then come the row's
        // own pairs, each split on its first "=" only, so "beforefilter=billstatus = 'C'" yields
        // the key beforefilter and the value "billstatus = 'C'".
        DynamicObject f = save("srm_calformula", (Object[]) header);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = f.getDynamicObjectCollection("entryentity").addNew();
            String[] kv = ("entitycode=result" + (i + 1) + ";metadata=pur_order;supplierfield=supplier;evalperiodfield=billdate;" + rows[i]).split(";");
            for (String pair : kv) {
                row.set(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            }
        }
        MemoryStore.save(f);
        return f;
    }

    private static String json(String expression, Integer row, String text) {
        // A null row is written as JSON null, which is how a header formula result is returned
        // instead of a row's.
        return "{\"expression\":\"" + expression + "\",\"row\":" + row + ",\"localeExprTran\":{\"zh_CN\":\"" + text + "\"}}";
    }

    @Test
    void methodSetsMandatoryFieldsClearsTheOthersAndRowsStayFew() {
        FormView v = open("srm_calformula", null);
        IDataModel m = v.getModel();
        // calmethod 1 makes formulapreview required and leaves one row.
        m.setValue("calmethod", "1");
        assertTrue(must(v, "formulapreview") && !must(v, "pluginname") && !must(v, "conditionbillid") && m.getEntryRowCount("entryentity") == 1);
        m.setValue("formula", "result1");
        // Switching to calmethod 3 requires the condition fields and shows the condition supplier
        // field. It also empties the entry and clears the header formula.
        m.setValue("calmethod", "3");
        assertTrue(must(v, "conditionbillid", "conditionfield", "conditionsupplierfield") && !must(v, "formulapreview"));
        assertEquals("true0", v.visible.get("conditionsupplierfield") + "" + m.getEntryRowCount("entryentity") + m.getValue("formula"));
        m.setValue("calmethod", "2");
        assertTrue(must(v, "pluginname") && !must(v, "conditionfield"));
        assertFalse(v.visible.get("conditionsupplierfield"));
        // Five alternating new and insert operations fill the entry. The next insert is refused
        // with a KDBizException carrying the five-row limit message.
        for (int i = 0; i < 5; i++) {
            v.invokeOperation(i % 2 == 0 ? "newentry" : "insertentry");
        }
        assertEquals("分录行数最多为5行，请优化您的计算公式。", assertThrows(KDBizException.class, () -> v.invokeOperation("insertentry")).getMessage());
        // A stored default of -999999999 opens as null, while the stored 5 is kept.
        DynamicObjectCollection rows = open("srm_calformula", stored(new String[0], "defaultresult=-999999999", "defaultresult=5").getPkValue())
                .getModel().getEntryEntity("entryentity");
        assertEquals("null5", rows.get(0).get("defaultresult") + "" + rows.get(1).get("defaultresult"));
    }

    @Test
    void editorsOpenOnTheRowsBillAndTheirResultsAreKept() {
        DynamicObject order = save("bos_entityobject", "id", "pur_order", "number", "pur_order");
        FormView v = open("srm_calformula", null);
        IDataModel m = v.getModel();
        m.setValue("calmethod", "1");
        // With no metadata on the row, the child formula editor refuses to open.
        assertEquals("请配置元数据。", assertThrows(KDBizException.class, () -> v.click("childformulatran")).getMessage());
        m.setValue("metadata", save("bos_entityobject", "id", "nosuch", "number", "nosuch"), 0);
        // Metadata naming an entity that does not exist is refused when the group-by picker opens.
        assertEquals("元数据nosuch实体不存在。", assertThrows(KDBizException.class, () -> v.click("groupby")).getMessage());
        m.createNewEntryRow("entryentity");
        m.getEntryEntity("entryentity").get(0).set("supplierfield", "x");
        m.setValue("formula", "result1");
        // Choosing the metadata again renumbers entitycode as result1 and result2. It also empties
        // row 0's supplierfield and the header formula, which is why nothing follows
        // "result1result2" in the concatenation.
        m.setValue("metadata", order, 0);
        assertEquals("result1result2", m.getValue("entitycode", 0) + "" + m.getValue("entitycode", 1) + m.getValue("supplierfield", 0) + m.getValue("formula"));
        // Each entry holds the control clicked and the expected type, where null means the field
        // picker srm_select_properties and a number means srm_formula. It also holds a text the
        // tree nodes must contain and one they must not.
        String[][] clicks = {{"childformulatran", "2", "billentry.qty", "supplier"}, {"beforefiltertran", "3", "billstatus", "\"id\":\"id\""},
                {"filtertran", "4", "sumtaxamount", "billdate"}, {"supplierfield", null, "supplier", "creator"}, {"orgfield", null, "\"org\"", "supplier"},
                {"evalperiodfield", null, "deliverdate", "qty"}, {"groupby", null, "creator", "%%"}};
        v.clickRow("entryentity", 0, null);
        for (String[] c : clicks) {
            v.click(c[0]);
            FormShowParameter shown = last(v);
            String nodes = shown.getCustomParam("treenodes");
            assertEquals((c[1] == null ? "srm_select_properties" : "srm_formula") + c[1] + true + false,
                    shown.getFormId() + shown.getCustomParam("type") + nodes.contains(c[2]) + nodes.contains(c[3]), c[0]);
        }
        // The last click, on groupby, opens the picker in multi-select mode.
        assertEquals("true", last(v).getCustomParam("ismulti"));
        Map<String, Object> key = new HashMap<>();
        key.put("$row", 0);
        key.put("key", "billentry.material");
        v.click("materialfield");
        // The returned map carries $row and key, and the bill writes key into that row's
        // materialfield.
        v.closeChild(last(v), key);
        assertEquals("billentry.material", m.getValue("materialfield", 0));
        m.setValue("formula", "result1*2");
        v.click("childformulatran");
        // The editor's result for row 0 fills childformula and its translation. The header preview
        // then puts that translation in place of result1, giving (sum(数量))*2.
        v.closeChild(last(v), json("sum(billentry.qty)", 0, "sum(数量)"));
        assertEquals("sum(billentry.qty)|sum(数量)|(sum(数量))*2", m.getValue("childformula", 0) + "|" + m.getValue("childformulatran", 0) + "|" + m.getValue("formulapreview"));
        // The header preview editor opens as type 1, with tree nodes that show the row
        // translations.
        v.click("formulapreview");
        assertTrue(((String) last(v).getCustomParam("treenodes")).contains("(sum(数量))") && (int) last(v).getCustomParam("type") == 1);
        // Because row is null, the result goes to the header formula and its preview.
        v.closeChild(last(v), json("result1+result2", null, "(a)+(b)"));
        assertEquals("result1+result2|(a)+(b)", m.getValue("formula") + "|" + m.getValue("formulapreview"));
        m.setValue("beforefilter", "x", 0);
        // Clearing the translation also clears childformula, while beforefilter and the header
        // formula stay.
        m.setValue("childformulatran", "", 0);
        assertEquals("nullxresult1+result2", "" + m.getValue("childformula", 0) + m.getValue("beforefilter", 0) + m.getValue("formula"));
    }

    @Test
    void conditionRowsListTheFieldsValuesKeepingSavedScores() {
        save("bos_entityobject", "id", "pur_order", "number", "pur_order");
        save("bd_supplier", "name", "S", "status", "C");
        save("bd_supplier", "name", "off", "status", "B");
        // A stored calmethod 3 formula conditioned on billstatus, with a saved condition row C
        // scored 9 that must survive when the values are listed.
        DynamicObject f = stored(new String[]{"calmethod", "3", "conditionbillid", "pur_order", "conditionfield", "billstatus"});
        DynamicObject kept = f.getDynamicObjectCollection("conditionentity").addNew();
        kept.set("conditionid", "C");
        kept.set("conditionscore", new BigDecimal(9));
        MemoryStore.save(f);
        FormView v = open("srm_calformula", f.getPkValue());
        IDataModel m = v.getModel();
        // The items are sorted so the check does not depend on combo order. They are the order
        // fields offered as the condition field.
        assertEquals("billentry.material,billentry.materialgroup,billstatus,creator,org,supplier", String.join(",", new java.util.TreeSet<>(
                java.util.Arrays.asList(items(v, "conditionfield").split(",")))));
        assertEquals("supplier", items(v, "conditionsupplierfield"));
        assertTrue(items(v, "conditionorderbyfield").contains("billdate"));
        // Conditioning on supplier lists one row per supplier with status C, so "S" is listed and
        // "off", with status B, is not.
        m.setValue("conditionfield", "supplier");
        assertEquals("S1", m.getValue("conditionname", 0) + "" + m.getEntryRowCount("conditionentity"));
        m.setValue("conditionfield", "billstatus");
        // The name column's header follows the caption of the chosen field.
        assertEquals("单据状态", ((EntryGrid) v.getControl("conditionentity")).getColumnProperty("conditionname", "header").toString());
        // Every status is listed with score 0, except C, which keeps its stored 9.
        assertEquals("A暂存0,B已提交0,C已审核9,", m.getEntryEntity("conditionentity").stream()
                .map(r -> r.getString("conditionid") + r.getString("conditionname") + r.getInt("conditionscore") + ",").reduce("", String::concat));
        m.setValue("conditionfield", "");
        // An empty condition field puts back the default column header.
        assertEquals("名称", ((EntryGrid) v.getControl("conditionentity")).getColumnProperty("conditionname", "header").toString());
        // A condition bill with no supplier field offered hides the condition supplier field and
        // empties the condition rows.
        m.setValue("conditionbillid", save("bos_entityobject", "id", "bd_supplier", "number", "bd_supplier"));
        assertFalse(v.visible.get("conditionsupplierfield"));
        assertEquals(0, m.getEntryRowCount("conditionentity"));
    }

    /** Runs the formula's test: the parameter form (org, plan 7, the period) with a row per supplier (and materials), and back. */
    private static JSONObject test(Object formulaId, Object[]... rows) {
        // The test operation shows the parameter form. Its show parameter feeds a new view whose
        // parent is v, and the data that view returns is handed back to v as a child close.
        FormView v = open("srm_calformula", formulaId);
        v.invokeOperation("test");
        FormShowParameter shown = last(v);
        FormView p = view("srm_param_select").showParameter(shown, v);
        p.open(null);
        IDataModel m = p.getModel();
        m.setValue("org", save("bos_org", "name", "O"));
        m.setValue("srmindex", save("srm_index", "name", "I"));
        m.setValue("evaplanid", "7");
        m.setValue("datefrom", java.sql.Date.valueOf("2024-01-01"));
        m.setValue("dateto", java.sql.Date.valueOf("2024-12-31"));
        for (int i = 0; i < rows.length; i++) {
            m.createNewEntryRow("entryentity");
            m.setValue("supplier", rows[i][0], i);
            // The material field takes an array, so one material is wrapped, and rows given no
            // material get null.
            m.setValue("material", rows[i].length > 1 ? new Object[]{rows[i][1]} : null, i);
            m.setValue("scoretaskid", "1", i);
            m.setValue("indexscoredetailid", "2", i);
        }
        p.click("btnok");
        assertTrue(p.closed);
        v.closeChild(shown, p.returnData);
        // The bill reports its result as a message prefixed with "result:", and the rest of the
        // message is parsed as JSON.
        return JSON.parseObject(v.messages.get(0).substring("result:".length()));
    }

    private static void order(DynamicObject supplier, String date, String status, Object... lines) {
        // lines holds pairs of a material followed by an integer quantity.
        DynamicObject o = save("pur_order", "supplier", supplier, "billdate", java.sql.Date.valueOf(date), "billstatus", status);
        for (int i = 0; i < lines.length; i += 2) {
            DynamicObject line = o.getDynamicObjectCollection("billentry").addNew();
            line.set("material", lines[i]);
            line.set("qty", new BigDecimal((Integer) lines[i + 1]));
        }
        MemoryStore.save(o);
    }

    @Test
    void testCalculatesFromTheStoredBillsAndKeepsTheResults() {
        save("bos_entityobject", "id", "pur_order", "number", "pur_order");
        DynamicObject s1 = save("bd_supplier", "name", "S1"), s2 = save("bd_supplier", "name", "S2");
        DynamicObject m1 = save("bd_material", "name", "m1"), m2 = save("bd_material", "name", "m2");
        // s1 has an approved (C) order in 2024 with lines of 10 and 20, a draft (A) order of 5 in
        // 2024, and an approved order of 100 dated 2023, before the tested period.
        order(s1, "2024-03-01", "C", m1, 10, m2, 20);
        order(s1, "2024-04-01", "A", m1, 5);
        order(s1, "2023-04-01", "C", m1, 100);
        // result1 sums line quantities on approved orders. result2 counts ids of lines over 10 and
        // defaults to -999999999. The header formula divides result1 by result2.
        DynamicObject f = stored(new String[]{"calmethod", "1", "formula", "result1/result2"},
                "childformula=sum(billentry.qty);beforefilter=billstatus = 'C';materialfield=billentry.material",
                "childformula=count(id);groupby=id;filter=billentry.qty > 10;materialfield=billentry.material;defaultresult=-999999999");
        // Expected values: 30 for s1 from the approved 2024 lines (10+20), 20 for s1 limited to
        // m2, and null for s2, which has no orders. Row 1 also carries task 1 and detail 2.
        JSONObject resp = test(f.getPkValue(), new Object[]{s1}, new Object[]{s1, m2.getPkValue()}, new Object[]{s2});
        assertEquals("30|20|null|1|2", resp.getJSONArray("data").stream().map(d -> ((JSONObject) d).getString("value")).collect(Collectors.joining("|"))
                + "|" + resp.getJSONArray("data").getJSONObject(1).getString("scoreTaskId") + "|" + resp.getJSONArray("data").getJSONObject(1).getString("indexScoreDetailId"));
        // Each of the three supplier rows is saved to srm_cal_result under plan 7.
        assertEquals("7,7,7", MemoryStore.find("srm_cal_result").stream().map(r -> r.getString("evaplanid")).collect(Collectors.joining(",")));
        // A calmethod 3 formula scores a supplier by the status of its orders, ordered by
        // billdate. s1 is expected to get 8, the score set for A, which is the status of its order
        // dated 2024-04-01.
        DynamicObject c = stored(new String[]{"calmethod", "3", "conditionbillid", "pur_order", "conditionfield", "billstatus",
                "conditionsupplierfield", "supplier", "conditionorderbyfield", "billdate"});
        DynamicObject score = c.getDynamicObjectCollection("conditionentity").addNew();
        score.set("conditionid", "A");
        score.set("conditionscore", new BigDecimal(8));
        MemoryStore.save(c);
        assertEquals("8", test(c.getPkValue(), new Object[]{s1}).getJSONArray("data").getJSONObject(0).getString("value"));
        // Opened without a parent's parameters, the form reports "parmam error".
        FormView none = view("srm_param_select");
        none.open(null);
        assertEquals("parmam error", none.messages.get(0));
    }

    private static FormView editor(int type, String formulaJson, String tree) {
        // Parameters the editor reads. type follows the bill's clicks: 1 for the header formula, 2
        // for a child formula, 3 for the before filter.
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("formula", formulaJson);
        p.setCustomParam("type", type);
        p.setCustomParam("treenodes", tree);
        FormView v = view("srm_formula").showParameter(p, null);
        v.open(null);
        return v;
    }

    @Test
    void expressionEditorBuildsChecksAndReturnsTheFormula() {
        FormView v = editor(1, json("result1", null, "(sum(qty))"), TREE);
        IDataModel m = v.getModel();
        // Opening with a formula fills both the expression and its translation.
        assertEquals("result1|(sum(qty))", m.getValue("fexpression") + "|" + m.getValue("ftranexpr"));
        // Type 1 hides the aggregate and logical buttons.
        assertFalse(v.visible.get("btnsum") || v.visible.get("btnor"));
        assertEquals("result2", ((TreeView) v.getControl("tv_fields")).getNodes().get(0).getChildren().get(1).getId());
        // An operator followed by a node click appends both to the expression and to the
        // translation.
        v.click("btnadd");
        ((TreeView) v.getControl("tv_fields")).treeNodeClick("billhead", "result2");
        assertEquals("result1+result2|(sum(qty))+(n)", m.getValue("fexpression") + "|" + m.getValue("ftranexpr"));
        v.click("clr");
        v.click("btnmax");
        ((TreeView) v.getControl("tv_fields")).treeNodeClick("billhead", "result1");
        ((TreeView) v.getControl("tv_fields")).treeNodeClick(null, "0");
        assertEquals("max(result1 )|max((sum(qty)) )", m.getValue("fexpression") + "|" + m.getValue("ftranexpr"));
        // After the backspace the expression no longer parses, so the translation shows the parse
        // error.
        v.click("backspace");
        assertEquals("Unexpected \")\".", m.getValue("ftranexpr"));
        m.setValue("fexpression", "result9");
        assertEquals("未知的字段：result9。", m.getValue("ftranexpr"));
        // Confirming an invalid expression notifies and keeps the editor open.
        v.click("btnok");
        assertEquals("表达式有语法错误：未知的字段：result9。。", v.notifications.get(0));
        assertFalse(v.closed);
        m.setValue("fexpression", "if(result1 > 2, result2, 0)");
        v.click("btnok");
        // A valid expression is returned as JSON, with the node translations put in place of
        // result1 and result2.
        assertEquals("if((sum(qty)) > 2, (n), 0)", JSON.parseObject((String) v.returnData).getJSONObject("localeExprTran").getString("zh_CN"));
        assertTrue(v.closed);
        FormView child = editor(2, null, null);
        // Type 2 hides the if and equality buttons. With no tree given, the first node of the
        // field tree has id 0.
        assertFalse(child.visible.get("btnif") || child.visible.get("btnequal"));
        assertEquals("0", ((TreeView) child.getControl("tv_fields")).getNodes().get(0).getId());
        child.click("btncancel");
        assertTrue(child.closed);
        FormView filter = editor(3, null, TREE);
        // btnand may have no entry in visible, hence getOrDefault.
        assertFalse(filter.visible.get("btncount") || filter.visible.getOrDefault("btnand", false));
        filter.click("btnok");
        // Confirming an empty filter returns JSON with only an empty localeExprTran.
        assertEquals("{\"localeExprTran\":{}}", filter.returnData);
    }
}
