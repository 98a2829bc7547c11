/*
 * Tests a set of smaller supplier master-data forms and plugins against the in-memory store:
 * supplier printing, the opinion dialog, extended data, the parameter form, portal component
 * configuration, scorer change, and supplier lookups on bills and blacklist forms. Each test seeds
 * rows with save, opens a view, sets values or invokes operations, and checks control states,
 * messages, returned data, shown forms or stored rows. The private helpers saveConfig, rows and
 * changeScorer build the repeated setup for their tests.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.scm.common.constant.BillAssistConstant;

class Part8MasterDataTest extends Fixture {
    @Test
    void printShowsBooleansAsYesNo() {
        // The print plugin runs without any form. Boolean-like values in the cells datacell30 and
        // text2111111321 become yes (是) or no (否), while other cells keep their raw value.
        SrmSupplierPrtPlugin p = new SrmSupplierPrtPlugin();
        OutputElementArgs yes = new OutputElementArgs("datacell30", true), no = new OutputElementArgs("text2111111321", "false"),
                other = new OutputElementArgs("datacell1", true);
        p.afterOutputElement(yes);
        p.afterOutputElement(no);
        p.afterOutputElement(other);
        assertEquals("是", yes.getOutput().getValue());
        assertEquals("否", no.getOutput().getValue());
        assertEquals(true, other.getOutput().getValue());
    }

    @Test
    void opinionDialogNeedsRemarkOnRejectAndReturnsIt() {
        FormView v = view("srm_operationcmf");
        // The custom param is set before open(null), because opening reads it. With "reject", the
        // remark becomes required.
        v.getFormShowParameter().setCustomParam("param", "reject");
        v.open(null);
        assertTrue(((TextEdit) v.getControl("remark")).isMustInput());
        v.getModel().setValue("remark", "too late");
        // Commit returns the remark as the dialog's data and closes the dialog.
        v.invokeOperation("commit");
        assertEquals("too late", v.returnData);
        assertTrue(v.closed);
        // Opened without the param, the same dialog leaves the remark optional.
        FormView plain = open("srm_operationcmf", null);
        assertFalse(((TextEdit) plain.getControl("remark")).isMustInput());
    }

    @Test
    void extDataGetsOrgAndGroup() {
        // The org stored with id 1 is the one the opened form fills in.
        save("bos_org", "id", 1L, "name", "HQ");
        FormView v = view("srm_extdata");
        // The group id comes from the custom param and is set as the group value unchanged.
        v.getFormShowParameter().setCustomParam("group_id", 77L);
        v.open(null);
        assertEquals("HQ", ((DynamicObject) v.getModel().getValue("org")).getString("name"));
        assertEquals(77L, v.getModel().getValue("group"));
    }

    @Test
    void parameterOffersCategoryLevelsAndSupplierRoles() {
        DynamicObject std = save("bd_materialgroupstandard", "number", "JBFLBZ");
        // Under the JBFLBZ standard, the levels 2, 1, 2 and 0 give the distinct levels 1 and 2.
        // Level 0 and the level 3 group under standard X are expected to be left out of the combo.
        for (int level : new int[]{2, 1, 2, 0}) {
            save("bd_materialgroup", "standard", std, "level", level);
        }
        save("bd_materialgroup", "standard", save("bd_materialgroupstandard", "number", "X"), "level", 3);
        FormView v = open("srm_parameter", null);
        ComboEdit combo = v.getControl("categorylevel");
        // The level combo stays empty until iscategory is switched on.
        assertTrue(combo.getComboItems().isEmpty());
        v.getModel().setValue("iscategory", true);
        assertEquals(" 1级, 2级", combo.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.joining(",")));
        // When the stored parameter already has iscategory true, a freshly opened form fills the
        // combo at once.
        save("bos_appparameter", "appid", "XV1IC150UR4", "iscategory", true);
        ComboEdit stored = open("srm_parameter", null).getControl("categorylevel"); // opened on the stored parameters
        assertEquals(" 1级, 2级", stored.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.joining(",")));
        // Only "supplier" (",1,3,") and "partner" ("3") are offered. The plain "13" and ",1," are
        // not, so 3 must appear as its own comma-separated item.
        save("perm_role", "name", "buyer", "roletype", ",1,");
        save("perm_role", "name", "supplier", "roletype", ",1,3,");
        save("perm_role", "name", "admin", "roletype", "13");
        save("perm_role", "name", "partner", "roletype", "3");
        assertEquals("supplier,partner", names(lookup(v, "supradminroles", -1, "perm_role")));
    }

    @Test
    void portalConfigNeedsOneThemeAndOneOfEachComponentAndKeepsOneEnabled() {
        // The first component belongs to the theme configuration group (主题配置), and the second to
        // the logo group.
        DynamicObject theme = save("srm_component", "group", save("srm_componentgroup", "name", "主题配置"));
        DynamicObject logo = save("srm_component", "group", save("srm_componentgroup", "name", "logo"));
        // C0 is already stored, so after any successful save the store holds two configurations.
        save("srm_compconfig", "number", "C0");
        // A save with no rows is refused because no theme was added.
        assertEquals("主题未添加，无法保存。", saveConfig().messages.get(0));
        // A duplicated theme row is refused because each component type may be added once, and
        // nothing new is stored.
        FormView twice = saveConfig(theme, theme, logo);
        assertEquals("每种组件类型只能新增一条，无法保存。", twice.messages.get(0));
        assertEquals(1, MemoryStore.find("srm_compconfig").size());
        // Theme plus logo saves, with a message that no usable configuration existed so the status
        // was set to usable. The new row, at index 1, has enable "1".
        FormView ok = saveConfig(theme, logo);
        assertEquals("当前无可用配置，可用状态已默认保存为“可用”。", ok.messages.get(0));
        assertEquals("1", MemoryStore.find("srm_compconfig").get(1).getString("enable"));
        // With the enabled configuration already stored, a theme-only save shows no message. A
        // logo-only save is still refused for lacking a theme.
        assertTrue(saveConfig(theme).messages.isEmpty());
        assertEquals("主题未添加，无法保存。", saveConfig(logo).messages.get(0));
    }

    /** A new portal configuration saved with its rows replaced by a row per component given, the first also in the header. */
    private FormView saveConfig(DynamicObject... rows) {
        FormView v = open("srm_compconfig", null);
        // Clearing the default rows first means only the given components remain in the entry.
        v.getModel().getEntryEntity("entryentity").clear();
        if (rows.length > 0) {
            v.getModel().setValue("component", rows[0]);
            for (DynamicObject c : rows) {
                v.getModel().getEntryEntity("entryentity").addNew().set("component", c);
            }
        }
        v.invokeOperation("save");
        return v;
    }

    @Test
    void changeScorerReplacesTheOldScorerInTheChosenSchemes() {
        DynamicObject old = save("bos_user", "name", "old"), now = save("bos_user", "name", "new");
        // One scheme holds old, new, old as scorers, and the other holds only old.
        DynamicObject scheme = save("srm_scheme", "entry_scorer", rows(old, now, old));
        DynamicObject other = save("srm_scheme", "entry_scorer", rows(old));
        // Equal old and new scorers are rejected with a message.
        FormView v = changeScorer(old, old, scheme);
        assertEquals("原评委和现评委一致，请重新录入现评委。", v.notifications.get(0));
        // An old scorer missing from the chosen scheme gives a message that it does not exist in
        // the scheme.
        assertEquals("当前录入的原评委在评估方案中不存在，请重新录入。", changeScorer(now, old, other).notifications.get(0));
        // With no old scorer, confirm neither notifies nor closes.
        FormView empty = changeScorer(null, now, scheme);
        assertTrue(empty.notifications.isEmpty() && !empty.closed);
        // Every old row in the chosen scheme becomes new, giving new,new,new. The other scheme is
        // untouched because only the chosen id is passed in selectids.
        assertTrue(changeScorer(old, now, scheme).closed);
        assertEquals("new,new,new", MemoryStore.get("srm_scheme", scheme.getPkValue()).getDynamicObjectCollection("entry_scorer")
                .stream().map(r -> r.getString("scorer.name")).collect(Collectors.joining(",")));
        assertEquals("old", MemoryStore.get("srm_scheme", other.getPkValue()).getString("entry_scorer.scorer.name"));
    }

    /**
     * Builds a scorer entry with one row per user, in the given order.
     */
    private static DynamicObjectCollection rows(DynamicObject... scorers) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject s : scorers) {
            rows.addNew().set("scorer", s);
        }
        return rows;
    }

    private FormView changeScorer(DynamicObject old, DynamicObject now, DynamicObject scheme) {
        FormView v = view("srm_changeusers");
        // The single scheme id is passed as selectids before opening, which limits the change to
        // that scheme.
        v.getFormShowParameter().setCustomParam("selectids", Arrays.asList(scheme.getPkValue()));
        v.open(null);
        v.getModel().setValue("olduser", old);
        v.getModel().setValue("newvalue", now);
        v.invokeOperation("confirm");
        return v;
    }

    @Test
    void supplierLookupUsesTheGroupStandardAndNeedsTheOrg() {
        FormView v = open("srm_bill", null);
        // Without an org, the supplier lookup is cancelled with exactly one notification.
        BeforeF7SelectEvent refused = v.selectF7("supplier", -1);
        assertTrue(refused.isCancel());
        assertEquals(1, v.notifications.size());
        v.getModel().setValue("org", save("bos_org", "name", "HQ"));
        BeforeF7SelectEvent e = v.selectF7("supplier", -1);
        assertFalse(e.isCancel());
        // Once an org is set, the lookup opens and passes the group standard id as the
        // groupStandard custom param.
        assertEquals(BillAssistConstant.GROUP_STANDARD_ID, e.getFormShowParameter().getCustomParam("groupStandard"));
    }

    @Test
    void supplierLookupLeavesOutAuditedBlacklistNames() {
        FormView v = open("srm_bizfile", null);
        save("bd_supplier", "name", "A");
        save("bd_supplier", "name", "B");
        // With no blacklist rows, the supplier lookup carries no filter.
        assertTrue(((ListShowParameter) v.selectF7("supplier", -1).getFormShowParameter()).getListFilterParameter().getQFilters().isEmpty());
        // Only supplier A has a blacklist row with status "C", so only A drops out. B's row has
        // status "A" and the blank-name row matches no supplier.
        save("srm_blackenterprise", "name", "A", "auditstatus", "C");
        save("srm_blackenterprise", "name", "", "auditstatus", "C");
        save("srm_blackenterprise", "name", "B", "auditstatus", "A");
        ListShowParameter lookup = (ListShowParameter) v.selectF7("supplier", -1).getFormShowParameter();
        assertEquals(Arrays.asList("B"), FormView.listRows("bd_supplier", lookup).stream().map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void blacklistPersonRowsTakeTheSupplierAndRequireFieldsWhileRowsExist() {
        FormView v = open("srm_blackperson", null);
        // Before any person-entry row exists, enumber and pname are optional.
        assertFalse(must(v, "enumber") || must(v, "pname"));
        v.invokeOperation("newentry_e");
        // Adding a row makes the entry's number and name required, while pnumber stays optional.
        assertTrue(must(v, "enumber") && must(v, "ename"));
        assertFalse(must(v, "pnumber"));
        IDataModel m = v.getModel();
        // Picking a supplier copies its name and social credit code into the row, and clearing it
        // empties both to blank strings.
        m.setValue("bdsupplier_e", save("bd_supplier", "name", "ACME", "societycreditcode", "C1"), 0);
        assertEquals("ACME/C1", m.getValue("ename", 0) + "/" + m.getValue("enumber", 0));
        m.setValue("bdsupplier_e", null, 0);
        assertEquals("/", m.getValue("ename", 0) + "/" + m.getValue("enumber", 0));
    }

    @Test
    void blacklistEnterpriseFillsFromTheSupplierLinksTypedOnesAndOpensTheRelease() {
        DynamicObject acme = save("bd_supplier", "name", "ACME", "societycreditcode", "C1");
        // The release bill points back to the bill through sourceblackbillid, which holds the
        // bill's id as a string.
        DynamicObject bill = save("srm_blackenterprise", "name", "x");
        DynamicObject release = save("srm_blackenterprise", "sourceblackbillid", String.valueOf(bill.getPkValue()));
        FormView v = open("srm_blackenterprise", bill.getPkValue());
        IDataModel m = v.getModel();
        assertFalse(must(v, "isblacklist_e") || must(v, "pname"));
        v.invokeOperation("newentry_p");
        // Adding a person row makes pname required, while ename stays optional.
        assertTrue(must(v, "pname") && !must(v, "ename"));
        m.setValue("bdsupplier", acme);
        assertEquals("ACME/C1", m.getValue("name") + "/" + m.getValue("number"));
        m.setValue("bdsupplier", null);
        assertEquals("/", m.getValue("name") + "/" + m.getValue("number"));
        // A typed name alone links no supplier, and adding the matching credit code C1 links ACME.
        m.setValue("name", "ACME");
        assertNull(m.getValue("bdsupplier"));
        m.setValue("number", "C1");
        assertEquals(acme.getPkValue(), ((DynamicObject) m.getValue("bdsupplier")).getPkValue());
        m.createNewEntryRow("entryentity_e");
        m.setValue("bdsupplier_e", acme, 0);
        assertEquals("ACME/C1", m.getValue("ename", 0) + "/" + m.getValue("enumber", 0));
        // releaseblacklist opens the bill whose sourceblackbillid names this bill.
        v.invokeOperation("releaseblacklist");
        assertEquals(release.getPkValue(), ((BillShowParameter) v.shownForms.get(0)).getPkId());
    }
}
