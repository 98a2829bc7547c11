/*
 * Tests the supplier portrait form and its sub-forms (access, contract, kpi, purchases, source)
 * against the in-memory store. world saves one supplier with orders, contracts, sourcing wins,
 * grades and portrait configuration, all dated as offsets from NOW. portrait opens the main form
 * on that supplier, with an optional serialized context, and sub opens a sub-form under it or
 * under a bare portrait page. The fixture empties the store before each test, so every test calls
 * world, directly or through portrait(), before it reads the static objects. Assertions compare
 * strings that texts, values and rows join with spaces and commas.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.formplugin.edit.portrait.*;
import kd.scm.srm.formplugin.edit.portrait.statistic.*;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticContainer;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitStatisticInfo;
import kd.sdk.scm.srm.extpoint.portait.ISrmPortraitStatistic;

class Part10PortraitTest extends Fixture {
    /**
     * NOW lies one second before class initialisation, so day(0) is never later than a clock
     * reading taken during a test.
     */
    static final long NOW = System.currentTimeMillis() - 1000;
    /**
     * Set by world; they keep the previous test's objects until world runs again.
     */
    static DynamicObject cny, usd, org, org2, bd, sup;

    static Date day(int n) {
        // The long literal makes the product long: for n = -800 it is -69,120,000,000 ms, far
        // outside int range.
        return new Date(NOW + n * 86400000L);
    }

    static String month(int days) {
        // Month label in yyyy-MM form; the chart test finds a bar by looking this label up in the
        // x-axis categories.
        return new SimpleDateFormat("yyyy-MM").format(day(days));
    }

    static long id(DynamicObject o) {
        // Primary keys of saved objects are Long here; the cast throws for any other type.
        return (Long) o.getPkValue();
    }

    /** A supplier (enable, audit status) with its trade of the last months, and the portrait's statistics configured. */
    static void world(String enable, String status) {
        // HQ is the parent and East its child; figures for all orgs include East's order, figures
        // for HQ alone do not.
        org = save("bos_org", "name", "HQ");
        org2 = save("bos_org", "name", "East", "parent", org);
        cny = save("bd_currency", "name", "CNY");
        usd = save("bd_currency", "name", "USD");
        // The base supplier carries the trade; sup, the srm_supplier record, points to it through
        // its supplier field.
        bd = save("bd_supplier", "name", "Acme", "paymentcurrency", cny, "picturefield", "p.png");
        sup = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        // Aptitude rows as {type number, aptitudetype, days ahead}; the portrait is expected to
        // show day(200), the date of the row whose aptitudetype is 2.
        for (Object[] a : new Object[][]{{"ZZLX000001", "1", 100}, {"X", "2", 200}, {"X", "1", 300}}) {
            DynamicObject row = sup.getDynamicObjectCollection("entry_aptitude").addNew();
            row.set("aptitudetype1", save("srm_aptitudetype", "number", a[0]));
            row.set("aptitudetype", a[1]);
            row.set("dateto", day((Integer) a[2]));
        }
        // Flattened name/value pairs: created 400 and audited 390 days ago, the dates the access
        // steps show.
        Object[] values = {"name", "Acme Ltd", "supplier", bd, "auditstatus", status, "enable", enable, "curr", cny,
                "createtime", day(-400), "auditdate", day(-390), "societycreditcode", "91X"};
        for (int i = 0; i < values.length; i += 2) {
            sup.set((String) values[i], values[i + 1]);
        }
        MemoryStore.save(sup);
        // Five configured statistics, each written as Prefix:subform; Order:purchases gives
        // subform srm_portrait_purchases and plugin SrmPortraitOrderStatistic in the order
        // statistic's package.
        for (String c : "Order:purchases,Contract:contract,BidAndWin:source,Examine:kpi,NoSuch:x".split(",")) {
            save("srm_portrait_config", "status", "C", "enable", "1", "subform", "srm_portrait_" + c.split(":")[1],
                    "indicatorplugin", SrmPortraitOrderStatistic.class.getPackage().getName() + ".SrmPortrait" + c.split(":")[0] + "Statistic");
        }
        // Orders as {sumtaxamount, days ago, cfmstatus, currency, billstatus, org}. Over all orgs,
        // twelve months, CNY and billstatus C this leaves 100 + 50 + 30 = 180 in three orders: the
        // 999 order has status A, the 5 order is 800 days old and the 70 order is in USD.
        for (Object[] o : new Object[][]{{100, -20, "A", cny, "C", org}, {50, -80, "B", cny, "C", org}, {30, -20, "B", cny, "C", org2},
                {70, -80, "B", usd, "C", org}, {999, -10, "A", cny, "A", org}, {5, -800, "B", cny, "C", org}}) {
            save("pur_order", "supplier", bd, "sumtaxamount", o[0], "billdate", day((Integer) o[1]), "cfmstatus", o[2], "curr", o[3],
                    "billstatus", o[4], "org", o[5]);
        }
        for (int days : new int[]{30, 60}) {
            // Two contracts, 30 and 60 days old and valid until day(0), with totals 30000/30 =
            // 1000 and 30000/60 = 500, each paid 300 and prepaid 100.
            save("conm_purcontract", "supplier", bd, "org", org, "auditdate", day(-days), "createtime", day(-days), "validdate", day(0),
                    "biztime", day(-days), "validstatus", "C", "billstatus", "C", "billname", "K" + days, "settlecurrency", cny,
                    "totalallamount", 30000 / days, "paidallamount", 300, "paidpreallamount", 100, "contparties", save("bd_customer", "name", "Co" + days));
        }
        DynamicObject p1 = save("src_projectf7", "billdate", day(-10), "createtime", day(-10), "org", org, "billno", "P1");
        DynamicObject p2 = save("src_projectf7", "billdate", day(-40), "createtime", day(-40), "org", org, "billno", "P2");
        // Win rows as {project, loctaxamount, loctaxprice, maxtaxprice}, with locamount 10 less.
        // P1 sums to 100 + 50 = 150 taxed and 90 + 40 = 130 untaxed; P2 sums to 70 and 60.
        for (Object[] w : new Object[][]{{p2, 70, 12, 0}, {p1, 100, 12, 10}, {p1, 50, 8, 10}}) {
            save("src_contractentry", "project", w[0], "supplier", bd, "entry_org", org, "loccurr", cny, "loctaxamount", w[1],
                    "locamount", (Integer) w[1] - 10, "loctaxprice", w[2], "maxtaxprice", w[3], "cfmqty", 5);
        }
        // Two grades, 5 and 50 days old; the newer one, Quality A, is what the header and
        // gradedate show.
        for (Object[] g : new Object[][]{{-5, "A", "Quality"}, {-50, "B", "Cost"}}) {
            save("bd_suppliergrade", "bdsupplier", bd, "createorg", org, "modifytime", day((Integer) g[0]),
                    "evagrade", save("bd_evagrade", "name", g[1]), "category", save("bd_gradecategory", "name", g[2]));
        }
    }

    static FormView portrait(String context) {
        FormView v = view("srm_portrait");
        // billid and context reach the form as custom parameters; after opening, the pending
        // client callbacks are run before the view is returned.
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("billid", sup.getPkValue());
        p.setCustomParam("context", context);
        v.showParameter(p, null);
        v.open(null);
        v.runClientCallBacks();
        return v;
    }

    static FormView portrait() {
        // An enabled supplier with audit status C and no context.
        world("1", "C");
        return portrait(null);
    }

    /** A sub-form opened in the portrait (or in a page without its context). */
    static FormView sub(FormView parent, String form) {
        FormView v = view("srm_portrait_" + form);
        // With no parent, a new srm_portrait view that was never opened becomes the parent, so no
        // context is cached and the tests expect empty results.
        v.showParameter(new FormShowParameter(), parent == null ? new FormView("srm_portrait") : parent);
        v.open(null);
        return v;
    }

    static String texts(FormView v, String labels) {
        // Label texts joined by spaces; a label whose text was never set prints as null.
        return Arrays.stream(labels.split(",")).map(l -> ((Label) v.getControl(l)).getText()).collect(Collectors.joining(" "));
    }

    /** The values of the fields of each object, numbers plain. */
    static String values(List<DynamicObject> objs, String fields) {
        // Numbers go through BigDecimal with trailing zeros stripped, so 130.0000 prints as 130;
        // fields are joined by spaces, objects by commas.
        return objs.stream().map(r -> Arrays.stream(fields.split(",")).map(f -> r.get(f) instanceof Number
                ? new BigDecimal(r.get(f).toString()).stripTrailingZeros().toPlainString() : String.valueOf(r.get(f)))
                .collect(Collectors.joining(" "))).collect(Collectors.joining(","));
    }

    static String values(FormView v, String fields) {
        return values(Arrays.asList(v.getModel().getDataEntity()), fields);
    }

    static String rows(FormView v, String entry, String fields) {
        return values(v.getModel().getEntryEntity(entry), fields);
    }

    static DataEntityState state(FormView v) {
        // The entry's total row count and the start index of the loaded page are read from here,
        // and these can differ from the rows held in the model.
        return v.getModel().getDataEntity().getDataEntityState();
    }

    @Test
    void portraitShowsTheSuppliersInfoAndStatisticsThenItsFirstTab() {
        FormView v = portrait();
        DynamicObject m = v.getModel().getDataEntity();
        // The query period defaults to the twelve months up to queryto.
        assertEquals(DateUtil.addMonth(m.getDate("queryto"), -12), m.getDate("queryfrom"));
        assertEquals(day(200), m.getDate("dateto"));
        assertEquals(day(-5), m.getDate("gradedate"));
        // 180 is the year's CNY order total over all orgs, 1500 is the contracts' 1000 + 500, and
        // the currency is CNY.
        assertEquals("91X p.png " + id(cny) + " 180 1500", values(v, "societycreditcode,picture,currency_id,orderamount,contractamount"));
        // Three orders, two contracts, two projects won and the newest grade, Quality A.
        assertEquals("认证成功 Acme Ltd 3 2 2 Quality A 2", texts(v, "auditstatustag,suppliername,ordernum,contractnum,win,gradelabel,gradevalue,yearlab"));
        assertEquals("true false", v.visible.get("flexorderap") + " " + v.visible.get("srm_portrait_compare"));
        // The first tab's sub-form, access, is shown inside its container.
        assertEquals("srm_portrait_access InContainer", last(v).getFormId() + " " + last(v).getOpenStyle().getShowType());
        SrmPortraitContext ctx = ISrmPortraitStatistic.getContextFromCache(v.getPageCache());
        assertEquals("[" + id(bd) + "] 1", ctx.getBdSupplierIds() + " " + ctx.getCustomParam().get("unconfirm"));
        // An extra type 2 aptitude row with no dateto leaves dateto at day(200).
        sup.getDynamicObjectCollection("entry_aptitude").addNew().set("aptitudetype", "2");
        MemoryStore.save(sup);
        assertEquals(day(200), portrait(null).getModel().getValue("dateto"));
        // A context whose period ends before it starts gives one notification, no supplier name
        // and no sub-form.
        SrmPortraitContext wrong = new SrmPortraitContext();
        wrong.setDateFrom(day(0));
        wrong.setDateTo(day(-10));
        v = portrait(SerializationUtils.toJsonString(wrong));
        assertEquals("1 null 0", v.notifications.size() + " " + texts(v, "suppliername") + " " + v.shownForms.size());
    }

    @Test
    void queryRerunsThePortraitForTheOrgsAndPeriodChosen() {
        FormView v = portrait();
        // A successful query is expected to clear this kpi flag from the page cache.
        v.getPageCache().put("srm_portrait_kpi", "1");
        // Without queryfrom the query fails and leaves no callbacks or notifications.
        v.getModel().setValue("queryfrom", null);
        assertFalse(v.invokeOperation("query").isSuccess());
        assertTrue(v.clientCallBacks.isEmpty() && v.notifications.isEmpty());
        // Narrowed to HQ and the last 45 days, only the 100 order at day -20 and the 30-day
        // contract remain; the 30 order is East's and the 50 order is 80 days old.
        v.getModel().setValue("queryorg", new Object[]{org.getPkValue()});
        v.getModel().setValue("queryfrom", day(-45));
        v.invokeOperation("query");
        assertNull(v.getPageCache().get("srm_portrait_kpi"));
        v.runClientCallBacks();
        assertEquals("1 1 100", texts(v, "ordernum,contractnum") + " " + values(v, "orderamount"));
        SrmPortraitContext ctx = ISrmPortraitStatistic.getContextFromCache(v.getPageCache());
        // The cached context now holds the chosen org, the srm_supplier id and CNY.
        assertEquals("[" + id(org) + "] [" + id(sup) + "] " + id(cny), ctx.getOrgIds() + " " + ctx.getSupplierIds() + " " + ctx.getCurrId());
    }

    @Test
    void tabsOpenTheirSubFormOncePerPage() {
        FormView v = portrait();
        Tab tab = v.getControl("tabap");
        // Selecting the same tab twice opens kpi only once: two forms in all, access and kpi, with
        // kpi opened in its tab in edit status.
        tab.select("srm_portrait_kpi");
        tab.select("srm_portrait_kpi");
        assertEquals(2, v.shownForms.size());
        assertEquals("srm_portrait_kpi", last(v).getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.EDIT, last(v).getStatus());
    }

    static String names(String entity, List<QFilter> filters) {
        // Names of the stored objects that the filters match, used to check what a lookup offers.
        return values(MemoryStore.find(entity, filters.toArray(new QFilter[0])), "name");
    }

    @Test
    void currencyLookupOffersTheTradedCurrenciesAndAChangeShowsItsContracts() {
        FormView v = portrait();
        // The currency lookup is filtered to the two currencies traded.
        assertEquals("CNY,USD", names("bd_currency", v.selectF7("currency", -1).getCustomQFilters()));
        // A cached count:amount entry for each currency feeds the contract figures: 3:700 shows 3
        // contracts worth 700 and opens tabcontract.
        v.getPageCache().put("currency" + usd.getPkValue(), "3:700");
        v.getModel().setValue("currency", usd.getPkValue());
        assertEquals("3 700 tabcontract", texts(v, "contractnum") + " " + values(v, "contractamount") + " " + last(v).getFormId());
        // A value with no colon shows 0 and 0.
        v.getPageCache().put("currency" + cny.getPkValue(), "5");
        v.getModel().setValue("currency", cny.getPkValue());
        assertEquals("0 0", texts(v, "contractnum") + " " + values(v, "contractamount"));
        int shown = v.shownForms.size();
        // Clearing the currency opens no form.
        v.getModel().setValue("currency", null);
        assertEquals(shown, v.shownForms.size());
        // Without the cached curr entry the lookup offers no currency.
        v.getPageCache().remove("curr");
        assertEquals("", names("bd_currency", v.selectF7("currency", -1).getCustomQFilters()));
    }

    @Test
    void queryOrgsAreThePermittedOnesAndAtMostFive() {
        world("1", "C");
        // Permission rows for user 1 on srm_supplier; with East alone permitted, the lookup offers
        // only East.
        save("perm_orgperm", "user", 1L, "app", "XV1IC150UR4", "entity", "srm_supplier", "permitem", "3+IT7E0G9GO=", "org", org2.getPkValue());
        FormView v = portrait(null);
        ListShowParameter lookup = (ListShowParameter) v.selectF7("queryorg", -1).getFormShowParameter();
        assertTrue(lookup.isMultiSelect());
        assertEquals("East", names("bos_org", lookup.getListFilterParameter().getQFilters()));
        // Once HQ is permitted as well, the lookup carries no filters.
        save("perm_orgperm", "user", 1L, "app", "XV1IC150UR4", "entity", "srm_supplier", "permitem", "3+IT7E0G9GO=", "org", org.getPkValue());
        lookup = (ListShowParameter) v.selectF7("queryorg", -1).getFormShowParameter();
        assertTrue(lookup.getListFilterParameter().getQFilters().isEmpty());
        v.getModel().setValue("queryorg", new Object[]{org.getPkValue(), org2.getPkValue()});
        // Six orgs exceed the limit of five, so a notification is raised and queryorg keeps HQ and
        // East.
        Object[] six = new Object[6];
        for (int i = 0; i < 6; i++) {
            six[i] = save("bos_org", "name", "O" + i).getPkValue();
        }
        v.getModel().setValue("queryorg", six);
        assertEquals(Arrays.asList("一次只能查询5个组织数据。"), v.notifications);
        assertEquals("HQ,East", values(v.getModel().getDataEntity().getDynamicObjectCollection("queryorg"), "fbasedataid.name"));
    }

    @Test
    void indicatorLabelsOpenTheirDetailLists() {
        FormView v = portrait();
        String shown = "";
        // bid opens no list; each of the other labels opens a list whose bill form is collected.
        for (String label : new String[]{"ordernum", "win", "contractnum", "bid"}) {
            int before = v.shownForms.size();
            v.click(label);
            shown += v.shownForms.size() > before ? ((ListShowParameter) last(v)).getBillFormId() + "," : "";
        }
        assertEquals("pur_order,src_contract,conm_purcontract,", shown);
        // The order list at index 1, after access, finds all six stored orders.
        assertEquals(6, FormView.listRows("pur_order", (ListShowParameter) v.shownForms.get(1)).size());
    }

    @Test
    void statisticsGatherTheTradeOfTheSuppliersOrgsAndPeriod() {
        world("1", "C");
        // HQ only, over the last 100 days.
        SrmPortraitContext ctx = new SrmPortraitContext();
        ctx.getBdSupplierIds().add(id(bd));
        ctx.getOrgIds().add(id(org));
        ctx.setDateFrom(day(-100));
        ctx.setDateTo(day(0));
        SrmPortraitStatisticContainer c = new SrmPortraitStatisticContainer();
        new SrmPortraitOrderStatistic().startStatistic(ctx, c);
        new SrmPortraitContractStatistic().startStatistic(ctx, c);
        new SrmPortraitBidAndWinStatistic().startStatistic(ctx, c);
        new SrmPortraitExamineStatistic().startStatistic(ctx, c);
        // Keyed by base supplier id and currency id. In CNY: orders 100 and 50, with 50
        // unconfirmed (B); contracts 1000 + 500; prepaid 2 × 100; paid 2 × 300; two projects won;
        // no bid count.
        SrmPortraitStatisticInfo i = c.getStatisticInfoMap().get(id(bd) + "-" + id(cny));
        assertEquals("2 1 150 2 1500 200 600 2 null", i.getOrderNum() + " " + i.getUnConFirmOrderNum() + " " + i.getAmount().intValue() + " "
                + i.getContractNum() + " " + i.getContractAmount().intValue() + " " + i.getPaidPreAllAmount().intValue() + " "
                + i.getPaidAllAmount().intValue() + " " + i.getWinNum() + " " + i.getBidNum());
        // In USD: the single 70 order and no contracts.
        i = c.getStatisticInfoMap().get(id(bd) + "-" + id(usd));
        assertEquals("1 70 null", i.getOrderNum() + " " + i.getAmount().intValue() + " " + i.getContractNum());
        // Real-time figures keyed by base supplier id alone: copTime is the oldest order's date,
        // 800 days ago, and the grade fields come from the newest grade.
        Map<String, Object> real = c.getRealTimeStatisticInfoMap().get(String.valueOf(id(bd)));
        assertEquals(Arrays.asList(day(-800), day(-5), "Quality", "A"), Arrays.asList(real.get("copTime"), real.get("modifytime"),
                real.get("categoryname"), real.get("evagradename")));
    }

    static String steps(FormView v) {
        // Step titles and descriptions joined by commas, then @ and the current step, which is
        // empty when there is none.
        Wizard w = v.getControl("wizardap");
        return w.getStepsOptions().stream().map(o -> o.getTitle() + " " + o.getDescription()).collect(Collectors.joining(","))
                + "@" + (w.getWizardCurrentStep() == null ? "" : w.getWizardCurrentStep().get("currentStep"));
    }

    @Test
    void accessShowsTheSuppliersSteps() {
        // A disabled supplier ('0') has four steps ending in an undated exit step, with step 3
        // current; the formal date is the earlier approval, day -300.
        world("0", "C");
        save("srm_supapprove", "supplier", sup.getPkValue(), "auditdate", day(-200));
        save("srm_supapprove", "supplier", sup.getPkValue(), "auditdate", day(-300));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        FormView v = sub(portrait(null), "access");
        assertEquals("注册 " + f.format(day(-400)) + ",资料审核通过 " + f.format(day(-390)) + ",正式供应商 " + f.format(day(-300)) + ",退出  @3", steps(v));
        // Enabled but with status A and no createtime, the supplier has three undated steps with
        // step 2 current.
        world("1", "A");
        sup.set("createtime", null);
        MemoryStore.save(sup);
        assertEquals("注册  ,未审核  ,正式供应商  @2", steps(sub(portrait(null), "access")));
        // Without a portrait context there are no steps and no rows.
        v = sub(null, "access");
        assertEquals("@", steps(v));
        assertEquals(0, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void accessShowsTheLastTwoSceneExamsAndPagesTheApprovedCategories() {
        world("1", "C");
        // Exams as {days ago, auditstatus, score}: the two newest audited exams score 90 (day -3)
        // and 80 (day -30), and the day -1 exam is unaudited.
        for (Object[] e : new Object[][]{{-30, "C", 80}, {-3, "C", 90}, {-1, "A", 10}, {-60, "C", 70}}) {
            save("srm_sceneexam", "supplier", sup, "org", org, "billdate", day((Integer) e[0]), "auditstatus", e[1], "scenescore", e[2],
                    "sceneresult", "r" + e[2]);
        }
        // 22 categories modified 0 to 21 days ago; number 5 is not approved, which leaves 21.
        Object[] cats = new Object[22];
        for (int i = 0; i < 22; i++) {
            cats[i] = save("bd_materialgroup", "name", "C" + i).getPkValue();
            save("srm_supcategory", "supplier", sup, "org", org, "modifytime", day(-i), "auditstatus", i == 5 ? "0" : "1", "category", cats[i]);
        }
        FormView v = sub(portrait(null), "access");
        assertEquals("90 r90 80 r80 " + id(org), values(v, "score1,sceneresult1,score2,sceneresult2,org2"));
        assertEquals(day(-3), v.getModel().getValue("date1"));
        EntryGrid grid = v.getControl("entryentity");
        assertTrue(grid instanceof EntryGridCustomControl);
        IDataModel m = v.getModel();
        // A page holds 20 of the 21 rows, newest first, so cats[0] comes first.
        assertEquals("20 21 " + cats[0], m.getEntryRowCount("entryentity") + " " + state(v).getEntryRowCount("entryentity") + " " + m.getValue("category", 0));
        // Page 2 starts at row 20 and holds only the oldest row, cats[21].
        grid.fetchPage(2);
        assertEquals(cats[21] + " 20", rows(v, "entryentity", "category") + " " + state(v).getEntryStartRowIndex("entryentity"));
        // The reset flag sends the fetch back to the first page and is then removed from the
        // cache.
        v.getPageCache().put("resetCurrentPageIndex", "true");
        grid.fetchPage(2);
        assertEquals("20 0 null", m.getEntryRowCount("entryentity") + " " + state(v).getEntryStartRowIndex("entryentity") + " "
                + v.getPageCache().get("resetCurrentPageIndex"));
    }

    @Test
    void contractsShowTheAverageTermTheAmountsAndAPagedList() {
        FormView v = sub(portrait(), "contract");
        // Matches the average of the contracts' 30 and 60 days up to day(0): (30 + 60) / 2 =
        // 45.00.
        assertEquals("45.00", texts(v, "intimevalue"));
        // Prepaid 2 × 100, total 1500, paid 2 × 300.
        assertEquals("200 1500 600 " + id(cny), values(v, "prepay,amount,pay,curr"));
        assertEquals("K30 Co30 1000,K60 Co60 500", rows(v, "entryentity", "billname,contpartiesname,totalamount"));
        assertEquals(2, state(v).getEntryRowCount("entryentity"));
        v = sub(null, "contract");
        assertEquals("null 0", texts(v, "intimevalue") + " " + v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void kpiShowsTheScoreReportsAndTheGradeHistory() {
        world("1", "C");
        DynamicObject b = save("bd_evagrade", "name", "B");
        // Reports 10, 40 and 500 days old; R0 falls outside the twelve months, and R2's grade is
        // 0.
        save("srm_scorerpt", "supplier", bd, "org", org, "billdate", day(-10), "name", "R2", "sumscore", 88, "auditgrade", 0L);
        save("srm_scorerpt", "supplier", bd, "org", org, "billdate", day(-40), "name", "R1", "sumscore", 70, "auditgrade", b);
        save("srm_scorerpt", "supplier", bd, "org", org, "billdate", day(-500), "name", "R0", "sumscore", 60, "auditgrade", b);
        FormView v = sub(portrait(null), "kpi");
        assertEquals("R2 88,R1 70", rows(v, "flexentryentity", "name,sumscore"));
        DynamicObject a = MemoryStore.find("bd_evagrade", new QFilter("name", "=", "A")).get(0);
        // headscore is the newest report's 88; headauditgrade is B, since R2's grade is 0;
        // newauditgrade is A, the newest supplier grade.
        assertEquals("88 " + id(b) + " " + id(a), values(v, "headscore,headauditgrade,newauditgrade"));
        assertEquals("Quality,Cost", rows(v, "greadeentryentity", "category.name"));
        v = sub(null, "kpi");
        // Without a context there are no reports, yet both grade history rows are still expected.
        assertEquals("0 2", v.getModel().getEntryRowCount("flexentryentity") + " " + v.getModel().getEntryRowCount("greadeentryentity"));
    }

    @Test
    void ordersAreChartedByMonthInTheUnitChosen() {
        FormView v = sub(portrait(), "purchases");
        assertEquals("3 1", texts(v, "confirm,unconfirm"));
        HistogramChart chart = v.getControl("histogramchartap");
        List<String> months = Arrays.asList(chart.getXAxis().getCategorys());
        // Twelve month categories, ending with the current month.
        assertEquals("12 " + month(0) + " 年月", months.size() + " " + months.get(11) + " " + chart.getXAxis().getName());
        Number[] data = chart.getSeries().get(0).getData();
        // The day -20 month holds 100 + 30 = 130 and the day -80 month holds 50; the USD 70 is
        // left out.
        assertEquals("130.0000 50.0000 订单金额(元)", data[months.indexOf(month(-20))] + " " + data[months.indexOf(month(-80))] + " " + chart.getYAxis().getName());
        // Each unit change adds a series: per 10000, 130 becomes 0.0130, and ten of the twelve
        // months are 0.
        v.getModel().setValue("unit", "10000");
        data = chart.getSeries().get(1).getData();
        assertEquals("0.0130 订单金额(万元) 10", data[months.indexOf(month(-20))] + " " + chart.getYAxis().getName() + " "
                + Arrays.stream(data).filter(n -> n.equals(0)).count());
        // An unknown unit falls back to yuan.
        v.getModel().setValue("unit", "abc");
        assertEquals("130.0000 订单金额(元)", chart.getSeries().get(2).getData()[months.indexOf(month(-20))] + " " + chart.getYAxis().getName());
        v = sub(null, "purchases");
        assertTrue(((HistogramChart) v.getControl("histogramchartap")).getSeries().isEmpty());
    }

    @Test
    void sourcingShowsTheWinsAndPagesTheProjectsWon() {
        FormView v = sub(portrait(), "source");
        // winamount is 100 + 50 + 70 = 220, and two projects were won.
        assertEquals("220 10 " + id(cny) + " 2", values(v, "winamount,overamount,curr") + " " + texts(v, "winvalue"));
        // For each project, the untaxed and taxed sums with the project's bill date: P1 130/150,
        // P2 60/70.
        assertEquals("P1 130 150 " + day(-10) + ",P2 60 70 " + day(-40), rows(v, "entryentity", "billno,amount,taxamount,biddate"));
        assertEquals(2, state(v).getEntryRowCount("entryentity"));
        // Twenty more rows of 1 on P2 raise its taxed sum to 70 + 20 = 90.
        for (int k = 0; k < 20; k++) {
            save("src_contractentry", "project", MemoryStore.find("src_projectf7", new QFilter("billno", "=", "P2")).get(0), "supplier", bd,
                    "entry_org", org, "loccurr", cny, "loctaxamount", 1, "locamount", 1);
        }
        assertEquals("P1 150,P2 90", rows(sub(portrait(null), "source"), "entryentity", "billno,taxamount"));
        v = sub(null, "source");
        assertEquals("null 0", texts(v, "winvalue") + " " + v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void customGridTakesTheColumnsOfTheGridInTheLayoutAndSavesChangesBeforePaging() {
        List<String> calls = new ArrayList<>();
        // The owner's default onCustomGetControl is exercised with an implementation that logs
        // each call it receives.
        IEntryGridControl owner = new IEntryGridControl() {
            public void createEntryEntity(int start, int rows, boolean first) {
                calls.add(start + "/" + rows + "/" + first);
            }

            public void save() {
                calls.add("save");
            }
        };
        FormView v = view("srm_x");
        EntryGrid old = v.getControl("entryentity");
        // An extra item in the layout's grid must carry over to the replacement grid.
        old.getItems().add(new Label());
        OnGetControlArgs e = new OnGetControlArgs("entryentity", null);
        // The control is replaced by a paged EntryGridCustomControl with the same items.
        owner.onCustomGetControl(e, "entryentity", v);
        EntryGridCustomControl grid = (EntryGridCustomControl) e.getControl();
        assertTrue(grid.isSplitPage() && grid.getItems().equals(old.getItems()));
        // A changed model makes fetchPage save before loading; page 3 of 20 rows starts at (3 − 1)
        // × 20 = 40.
        v.getModel().getEntryEntity("entryentity").addNew();
        v.getModel().setValue("name", "x");
        assertTrue(grid.fetchPage(3));
        assertEquals("save,40/20/false 0 40", String.join(",", calls) + " " + v.getModel().getEntryRowCount("entryentity") + " "
                + state(v).getEntryStartRowIndex("entryentity"));
        // Without an owner, fetchPage still returns true.
        assertTrue(new EntryGridCustomControl(null).fetchPage(1));
    }
}
