package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.formplugin.edit.SrmPortraitRiskQueryEdit;
import kd.scm.srm.formplugin.edit.SrmSupplierRiskQueryEdit;
import kd.scm.srm.formplugin.edit.SrmSupplierRiskWarnEdit;
import kd.scm.srm.formplugin.warn.*;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

class Part10RiskWarnTest extends Fixture {
    private final List<Object[]> calls = new ArrayList<>();

    /** The rules service's method answers success, data and message; with a null success it fails. */
    private void rules(String method, Boolean success, Object data, String message) {
        DispatchServiceHelper.register("scm", "pbd", "IBusinessRulesService", method, args -> {
            calls.add(args);
            if (success == null) {
                throw new IllegalStateException("service down");
            }
            return map("success", success, "data", data, "message", message);
        });
    }

    private static final Map<String, Object> FOUND = map("pkid", "9", "entityKeys", "k", "isBillView", true);

    /** The call's org, entity, operation and bill. */
    private String call(int i) {
        return calls.get(i)[0] + " " + calls.get(i)[1] + " " + calls.get(i)[2] + " " + ((DynamicObject) calls.get(i)[3]).getPkValue();
    }

    /** The tab selected, the paid-call warning answered Yes: the notifications, or the form opened ("form@container pk status keys"). */
    private static String query(FormView v, String tab) {
        ((Tab) v.getControl("tabap")).select(tab);
        if (!v.confirms.isEmpty()) {
            assertEquals("该操作调用了第三方的付费接口，请谨慎调用，如有疑问，请联系您所在企业的信息部门。", v.confirms.get(0));
            v.answer(MessageBoxResult.Yes);
        }
        if (v.shownForms.isEmpty()) {
            return String.join(",", v.notifications);
        }
        BillShowParameter p = (BillShowParameter) v.shownForms.get(0);
        return p.getFormId() + "@" + p.getOpenStyle().getTargetKey() + " " + p.getPkId() + " " + p.getStatus() + " "
                + p.getCustomParam("entityKeys") + p.getCustomParam("isBillView");
    }

    private static FormView portrait(Object... supplierIds) {
        FormView v = open("srm_portrait", null, new SrmPortraitRiskQueryEdit(), "tabap", Tab.class);
        SrmPortraitContext ctx = new SrmPortraitContext();
        for (Object id : supplierIds) {
            ctx.getSupplierIds().add((Long) id);
        }
        ISrmPortraitStatistic.putContextToCache(v.getPageCache(), ctx);
        return v;
    }

    @Test
    void portraitRiskQueryOpensTheRegisterInfoOfTheSupplier() {
        DynamicObject org = save("bos_org", "name", "East", "parent", save("bos_org", "name", "HQ"));
        Object sup = save("srm_supplier", "name", "Acme", "createorg", org).getPkValue();
        rules("load", true, FOUND, null);
        assertEquals("pbd_business_info@srm_risk_query 9 VIEW ktrue", query(portrait(sup), "srm_risk_query"));
        assertEquals(org.getPkValue() + " srm_supplier riskquery " + sup, call(0));
        FormView v = portrait(sup);
        ((Tab) v.getControl("tabap")).select("srm_risk_query");
        v.answer(MessageBoxResult.Cancel);
        assertEquals("0 0 ", v.shownForms.size() + " " + v.notifications.size() + " " + query(portrait(sup), "other"));
        assertEquals("创建组织不能为空。", query(portrait(save("srm_supplier", "name", "Bare").getPkValue()), "srm_risk_query"));
        assertEquals("供应商不能为空。", query(portrait(), "srm_risk_query"));
        rules("load", false, FOUND, "no credit");
        assertEquals("no credit", query(portrait(sup), "srm_risk_query"));
        rules("load", null, null, null);
        assertEquals("service down", query(portrait(sup), "srm_risk_query"));
    }

    private static FormView reg(DynamicObject bill) {
        return open("srm_supplierreg", bill.getPkValue(), new SrmSupplierRiskQueryEdit(), "tabap", Tab.class);
    }

    @Test
    void supplierRiskQueryAsksThenOpensTheRegisterInfoForTheCreatingOrg() {
        DynamicObject org = save("bos_org", "name", "HQ");
        DynamicObject bill = save("srm_supplierreg", "name", "Acme", "createorg", org);
        rules("load", true, FOUND, null);
        assertEquals("pbd_business_info@tabrisk 9 VIEW ktrue", query(reg(bill), "tabrisk"));
        assertEquals(org.getPkValue() + " srm_supplierreg riskquery " + bill.getPkValue(), call(0));
        assertEquals("创建组织不能为空。", query(reg(save("srm_supplierreg", "name", "Bare")), "tabrisk"));
        rules("load", true, null, "nothing found");
        assertEquals("nothing found", query(reg(bill), "tabrisk"));
        rules("load", null, null, null);
        assertEquals("service down", query(reg(bill), "tabrisk"));
    }

    /** Submit clicked on a new registration of that org (a risk warning answered as given): the warnings and the bill's status. */
    private static String submit(DynamicObject org, boolean yes) {
        DynamicObject bill = save("srm_supplierreg", "org", org, "billstatus", "A");
        FormView v = open("srm_supplierreg", bill.getPkValue(), new SrmSupplierRiskWarnEdit());
        v.clickItem("bt_submit1", "submit");
        if (!v.confirms.isEmpty()) {
            assertEquals("经风险查询，该供应商存在风险项，请确认是否提交注册审批流程。", v.confirms.get(0));
            v.answer(yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        }
        return v.confirms.size() + MemoryStore.get("srm_supplierreg", bill.getPkValue()).getString("billstatus");
    }

    @Test
    void riskWarningAsksBeforeSubmittingARiskySupplier() {
        DynamicObject root = save("bos_org", "name", "HQ");
        DynamicObject org = save("bos_org", "name", "East", "parent", root);
        rules("query", true, map("courtregtotal", 2, "dishonesttotal", null, "name", "Acme"), null);
        assertEquals("1A", submit(org, false));
        assertEquals("1B", submit(org, true));
        assertTrue(call(0).startsWith(org.getPkValue() + " srm_supplierreg submit "));
        rules("query", true, Arrays.asList(map("courtregtotal", 0), map("taxtotal", 0, "x", 5)), null);
        assertEquals("0B", submit(null, true));
        assertEquals(root.getPkValue(), calls.get(2)[0]);
        rules("query", false, map("courtregtotal", 3), null);
        assertEquals("0B", submit(org, true));
        DispatchServiceHelper.clear();
        assertEquals("0B", submit(org, true));
    }

    @Test
    void warningConditionTakesTheWarningDaysParameterOr30() {
        save("bos_appparameter", "appid", "XV1IC150UR4", "warningdays", 15);
        SrmWarnCostomConditionPlugin plugin = new SrmWarnCostomConditionPlugin();
        assertEquals(15, open("srm_warncondition", null, plugin).getModel().getValue("warnday"));
        assertEquals(Collections.singletonMap("warnday", 15), plugin.getCustomParams());
        assertTrue(plugin.checkCustomParams().isSuccess());
        MemoryStore.clear();
        assertEquals(30, open("srm_warncondition", null, plugin).getModel().getValue("warnday"));
        save("bos_appparameter", "appid", "XV1IC150UR4", "warningdays", "x");
        assertEquals(Collections.singletonMap("warnday", 30), plugin.getCustomParams());
    }

    @Test
    void warningMessageListsTheAptitudesExpiringWithinTheWarningDays() {
        Date today = TimeServiceHelper.today();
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
        assertEquals("Acme\n\"L0\"到期日期\"" + dates[0] + "\"\n\"L1\"到期日期\"" + dates[1] + "\"",
                compiler.getSingleMessage("", Arrays.asList("name"), sup, ctx));
        assertEquals("", compiler.getSingleMessage("", Arrays.asList("name"), null, ctx));
    }

    @Test
    void warningGoesToTheEnabledUsersOfTheSuppliersPartners() {
        DynamicObject bp = save("bd_bizpartner", "name", "Acme");
        DynamicObject sup = save("srm_supplier", "supplier", save("bd_supplier", "bizpartner", bp));
        DynamicObject lone = save("srm_supplier", "supplier", save("bd_supplier", "bizpartner", save("bd_bizpartner", "name", "Lone")));
        save("bos_bizpartneruser", "bizpartner", bp, "user", 7L, "enable", "1");
        save("bos_bizpartneruser", "bizpartner", bp, "user", 8L, "enable", "0");
        SrmWarnCostomReceivePlugin plugin = new SrmWarnCostomReceivePlugin();
        EarlyWarnContext ctx = new EarlyWarnContext();
        assertEquals(Arrays.asList(7L), plugin.getReceiverIds(ctx, new DynamicObject[]{sup, lone}));
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()), Arrays.asList(
                plugin.getReceiverIds(ctx, new DynamicObject[]{lone}), plugin.getReceiverIds(ctx, new DynamicObject[0]), plugin.getReceiverIds(ctx, null)));
    }
}
