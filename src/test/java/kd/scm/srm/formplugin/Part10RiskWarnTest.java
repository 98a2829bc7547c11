/*
 * Tests the supplier risk-query and early-warning features against the in-memory store: the risk
 * tab on the supplier portrait and on the registration bill, the risk confirmation on submit, and
 * the warning condition, message and receiver plugins. Each test saves records through the
 * fixture, opens a FormView, drives a tab select, click or answer, and compares strings built from
 * what the view showed, notified or confirmed. The helpers query and submit fold a whole
 * interaction into one string, so one assertEquals checks several outcomes. MemoryStore is shared
 * state across calls, and one test clears it part way through.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.formplugin.warn.*;

class Part10RiskWarnTest extends Fixture {
    /** The tab selected, the paid-call warning answered Yes: the notifications, or the register's form opened ("form@container pk status keys"). */
    private static String query(FormView v, String tab) {
        ((Tab) v.getControl("tabap")).select(tab);
        // The paid-interface confirmation is not always raised, for example when a check fails
        // first, so its text is checked and answered Yes only when it is present.
        if (!v.confirms.isEmpty()) {
            assertEquals("该操作调用了第三方的付费接口，请谨慎调用，如有疑问，请联系您所在企业的信息部门。", v.confirms.get(0));
            v.answer(MessageBoxResult.Yes);
        }
        // Notifications are returned unless the last shown form is the register info. For a match
        // the result is "pbd_business_info@srm_risk_query <pk> VIEW srm_suppliertrue": the target
        // key is the selected tab, and the two custom params are joined with no separator.
        if (v.shownForms.isEmpty() || !"pbd_business_info".equals(last(v).getFormId())) {
            return String.join(",", v.notifications);
        }
        BillShowParameter p = last(v);
        return p.getFormId() + "@" + p.getOpenStyle().getTargetKey() + " " + p.getPkId() + " " + p.getStatus() + " "
                + p.getCustomParam("entityKeys") + p.getCustomParam("isBillView");
    }

    /** The portrait of that supplier, as its list opens it. */
    private static FormView portrait(Object supplierId) {
        FormView v = view("srm_portrait");
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("billid", supplierId);
        // The parameter has to be set before open because the portrait reads the supplier id from
        // the "billid" custom param; the last assertion of the first test passes null here.
        v.showParameter(p, null);
        v.open(null);
        return v;
    }

    private static Object supplier(String name, DynamicObject createOrg) {
        return save("srm_supplier", "name", name, "createorg", createOrg, "auditstatus", "C").getPkValue();
    }

    @Test
    void portraitRiskQueryOpensTheRegisterInfoOfTheSupplier() {
        DynamicObject org = save("bos_org", "name", "East", "parent", save("bos_org", "name", "HQ"));
        Object sup = supplier("Acme", org);
        Object info = save("pbd_business_info", "name", "Acme").getPkValue();
        assertEquals("pbd_business_info@srm_risk_query " + info + " VIEW srm_suppliertrue", query(portrait(sup), "srm_risk_query"));
        FormView v = portrait(sup);
        ((Tab) v.getControl("tabap")).select("srm_risk_query");
        // Cancel stops the lookup, leaving one shown form and no notifications; selecting any tab
        // other than the risk tab gives no notification, hence the trailing empty string in "1 0
        // ".
        v.answer(MessageBoxResult.Cancel);
        assertEquals("1 0 ", v.shownForms.size() + " " + v.notifications.size() + " " + query(portrait(sup), "other"));
        // A supplier saved with no creating org stops at the org check before any register lookup.
        assertEquals("创建组织不能为空。", query(portrait(supplier("Bare", null)), "srm_risk_query"));
        assertEquals("未查询到该企业的工商信息。", query(portrait(supplier("Unknown", org)), "srm_risk_query"));
        v = portrait(sup);
        // The supplier is deleted after the portrait has opened, so the risk query on that already
        // open view no longer finds it.
        MemoryStore.delete("srm_supplier", sup);
        assertEquals("供应商不能为空。", query(v, "srm_risk_query"));
        // With a null billid the notification carries a null-context message rather than one of
        // the business messages.
        assertTrue(query(portrait(null), "srm_risk_query").contains("\"context\" is null"));
    }

    @Test
    void supplierRiskQueryAsksThenOpensTheRegisterInfoForTheCreatingOrg() {
        DynamicObject org = save("bos_org", "name", "HQ");
        DynamicObject bill = save("srm_supplierreg", "name", new OrmLocaleValue("Acme"), "createorg", org);
        Object info = save("pbd_business_info", "name", "Acme").getPkValue();
        // On the registration bill the tab key is "tabrisk" and the entity key is the bill's own
        // form; the name is an OrmLocaleValue.
        assertEquals("pbd_business_info@tabrisk " + info + " VIEW srm_supplierregtrue", query(open("srm_supplierreg", bill.getPkValue()), "tabrisk"));
        assertEquals("创建组织不能为空。", query(open("srm_supplierreg", save("srm_supplierreg", "name", new OrmLocaleValue("Bare")).getPkValue()), "tabrisk"));
        bill = save("srm_supplierreg", "name", new OrmLocaleValue("Unknown"), "createorg", org);
        assertEquals("未查询到该企业的工商信息。", query(open("srm_supplierreg", bill.getPkValue()), "tabrisk"));
    }

    /** Submit clicked on a new registration of that company and org (a risk warning answered as given): the warnings and the bill's status. */
    private static String submit(String name, DynamicObject org, boolean yes) {
        // The result is the confirmation count followed by the stored status; for example, "1A"
        // means one warning was asked, answered No, and the bill stayed A.
        DynamicObject bill = save("srm_supplierreg", "name", new OrmLocaleValue(name), "org", org, "billstatus", "A");
        FormView v = open("srm_supplierreg", bill.getPkValue());
        v.clickItem("bt_submit1", "submit");
        if (!v.confirms.isEmpty()) {
            assertEquals("经风险查询，该供应商存在风险项，请确认是否提交注册审批流程。", v.confirms.get(0));
            v.answer(yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        }
        // The status is read from MemoryStore rather than the view model, so it shows what submit
        // actually saved.
        return v.confirms.size() + MemoryStore.get("srm_supplierreg", bill.getPkValue()).getString("billstatus");
    }

    @Test
    void riskWarningAsksBeforeSubmittingARiskySupplier() {
        DynamicObject org = save("bos_org", "name", "East", "parent", save("bos_org", "name", "HQ"));
        // Acme has a nonzero court-register total and so counts as risky; Clean has only zero
        // totals; Unknown has no register record at all.
        save("pbd_business_info", "name", "Acme", "courtregtotal", 2, "dishonesttotal", null, "address", "X");
        save("pbd_business_info", "name", "Clean", "courtregtotal", 0, "taxtotal", 0);
        assertEquals("1A", submit("Acme", org, false));
        // A missing org still raises the warning, and Yes lets the submit through to status B.
        assertEquals("1B", submit("Acme", null, true));
        assertEquals("0B", submit("Clean", org, true));
        assertEquals("0B", submit("Unknown", org, true));
    }

    @Test
    void warningConditionTakesTheWarningDaysParameterOr30() {
        // Only the parameter stored under this app id supplies the warning days.
        save("bos_appparameter", "appid", "XV1IC150UR4", "warningdays", 15);
        FormView v = open("srm_warncondition", null);
        SrmWarnCostomConditionPlugin plugin = v.plugin(SrmWarnCostomConditionPlugin.class);
        assertEquals(15, v.getModel().getValue("warnday"));
        assertEquals(Collections.singletonMap("warnday", 15), plugin.getCustomParams());
        assertTrue(plugin.checkCustomParams().isSuccess());
        // Clearing the store drops the parameter, so a fresh form falls back to 30.
        MemoryStore.clear();
        assertEquals(30, open("srm_warncondition", null).getModel().getValue("warnday"));
        // The plugin instance from before the clear is reused; a non-numeric warningdays also
        // yields 30.
        save("bos_appparameter", "appid", "XV1IC150UR4", "warningdays", "x");
        assertEquals(Collections.singletonMap("warnday", 30), plugin.getCustomParams());
    }

    @Test
    void warningMessageListsTheAptitudesExpiringWithinTheWarningDays() {
        Date today = TimeServiceHelper.today();
        // With warnday 10 the expiry dates are today+10 (listed), the start of yesterday (listed),
        // today-2 and today+11 (both left out), so only L0 and L1 appear in the message.
        Date[] dates = {DateUtil.addDays(today, 10), DateUtil.getDayStart(DateUtil.addDays(today, -1)), DateUtil.addDays(today, -2),
                DateUtil.addDays(today, 11)};
        DynamicObject sup = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        sup.set("name", "Acme");
        for (int i = 0; i < dates.length; i++) {
            DynamicObject row = sup.getDynamicObjectCollection("entry_aptitude").addNew();
            row.set("aptitudename", "L" + i);
            row.set("dateto", dates[i]);
        }
        MemoryStore.save(sup);
        EarlyWarnContext ctx = new EarlyWarnContext();
        ctx.getCustomConditionDataMap().put("warnday", 10);
        SrmWarnCostomMessageComplier compiler = new SrmWarnCostomMessageComplier();
        // The message is the supplier name followed by one line per expiring aptitude, with the
        // name and the date each quoted.
        assertEquals("Acme\n\"L0\"到期日期\"" + dates[0] + "\"\n\"L1\"到期日期\"" + dates[1] + "\"",
                compiler.getSingleMessage("", Arrays.asList("name"), sup, ctx));
        // A null data entity yields an empty message rather than an exception.
        assertEquals("", compiler.getSingleMessage("", Arrays.asList("name"), null, ctx));
    }

    @Test
    void warningGoesToTheEnabledUsersOfTheSuppliersPartners() {
        DynamicObject bp = save("bd_bizpartner", "name", "Acme");
        DynamicObject sup = save("srm_supplier", "supplier", save("bd_supplier", "bizpartner", bp));
        DynamicObject lone = save("srm_supplier", "supplier", save("bd_supplier", "bizpartner", save("bd_bizpartner", "name", "Lone")));
        // User 7 is linked with enable "1" and user 8 with "0", so only user 7 counts as a
        // receiver.
        save("bos_bizpartneruser", "bizpartner", bp, "user", 7L, "enable", "1");
        save("bos_bizpartneruser", "bizpartner", bp, "user", 8L, "enable", "0");
        SrmWarnCostomReceivePlugin plugin = new SrmWarnCostomReceivePlugin();
        EarlyWarnContext ctx = new EarlyWarnContext();
        // Lone's partner has no linked users, so the result holds only Acme's enabled user.
        assertEquals(Arrays.asList(7L), plugin.getReceiverIds(ctx, new DynamicObject[]{sup, lone}));
        // A supplier with no users, an empty array and a null array each give an empty list.
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()), Arrays.asList(
                plugin.getReceiverIds(ctx, new DynamicObject[]{lone}), plugin.getReceiverIds(ctx, new DynamicObject[0]), plugin.getReceiverIds(ctx, null)));
    }
}
