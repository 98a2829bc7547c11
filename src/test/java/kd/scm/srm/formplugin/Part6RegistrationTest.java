/*
 * Exercises the supplier registration form and its list, the audit pages that share its approve,
 * reject and return-for-changes dialogs, the workflow listeners that copy approval opinions, and
 * the registration help page and navigation wizard. Each test saves records through the Fixture
 * helpers and opens a form or list view on them. It then drives the view by setting values,
 * clicking toolbar items or closing child dialogs, and checks the view's recorded visibility,
 * notifications and shown forms, along with the stored field values. Shown forms and notifications
 * are read by position, so the order of clicks within a test matters. A bill is put into a
 * workflow by saving a wf_processinstance record whose businesskey is the bill's primary key as a
 * string.
 */
package kd.scm.srm.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.scm.srm.formplugin.list.SrmSupplierRegList;

class Part6RegistrationTest extends Fixture {
    private static final String REG = "srm_supplierreg";
    private static final String NAV = "srm_register_navigation";

    private static FormView regForm(Object pk) {
        return open(REG, pk);
    }

    /**
     * Reads the field from the stored record rather than from the open model, so assertions check
     * what an operation actually persisted and not only the form's in-memory values.
     */
    private static Object stored(String entity, Object pk, String field) {
        return MemoryStore.get(entity, pk).get(field);
    }

    /**
     * Builds a date in January 2020 from the day of the month; for example, day(2) is 2020-01-02,
     * the same text the register-mismatch tip shows in the opening test.
     */
    private static Date day(int d) {
        return java.sql.Date.valueOf(java.time.LocalDate.of(2020, 1, d));
    }

    @Test
    void supplierNameLoadsTheRegisteredCompanyAndAFailureIsShown() {
        save("cloud_companyinfo", "name", "ACME", "address", "Road 1", "societycreditcode", "91X", "legalperson", "Bob", "establishdate", day(2));
        // This second company's establish date is not a date, so loading it must fail rather than
        // fill the bill.
        save("cloud_companyinfo", "name", "BAD", "establishdate", "not a date");
        FormView v = regForm(null);
        // Setting the supplier name looks the company up in the register by name and copies its
        // credit code, address, legal person and establish date into the bill's fields.
        v.getModel().setValue("name", new OrmLocaleValue("ACME"));
        assertEquals("91X", v.getModel().getValue("societycreditcode"));
        assertEquals("Road 1", ((OrmLocaleValue) v.getModel().getValue("regaddress")).getLocaleValue_zh_CN());
        assertEquals("Bob", v.getModel().getValue("artificialperson").toString());
        assertEquals(day(2), v.getModel().getValue("regdate"));
        // Loading the BAD company raises exactly one notification, and the credit code loaded from
        // ACME stays in place, so a failed load does not clear earlier values.
        v.getModel().setValue("name", new OrmLocaleValue("BAD"));
        assertEquals(1, v.notifications.size());
        assertEquals("91X", v.getModel().getValue("societycreditcode"));
    }

    @Test
    void openingChecksAgainstTheRegisterAndShowsTheStatusTab() {
        save("cloud_companyinfo", "name", "ACME", "address", "Road 1", "societycreditcode", "91X", "legalperson", "Bob", "establishdate", day(2));
        // The bill matches the register on credit code and legal person but differs on address
        // (Road 9 against Road 1) and registration date (day 3 against day 2).
        DynamicObject bill = save(REG, "name", new OrmLocaleValue("ACME"), "auditstatus", "C", "societycreditcode", "91X",
                "regaddress", new OrmLocaleValue("Road 9"), "artificialperson", new OrmLocaleValue("Bob"), "regdate", day(3));
        FormView v = regForm(bill.getPkValue());
        // Only the two differing fields get their mismatch marker; matching fields keep theirs
        // hidden.
        assertEquals(true, v.visible.get("fail_regaddress"));
        assertEquals(true, v.visible.get("fail_regdate"));
        assertEquals(false, v.visible.get("fail_societycreditcode"));
        assertEquals(false, v.visible.get("fail_artificialperson"));
        // With audit status C, the unsubmit and back-reject buttons are hidden.
        assertEquals(false, v.visible.get("bar_unsubmit"));
        assertEquals(false, v.visible.get("bar_backreject"));
        Vector tip = v.getControl("fail_regdate");
        assertEquals("所填信息与大数据验证不相符，大数据信息为：2020-01-02", tip.getTips().get(0).getContent().getLocaleValue());
        // Status C opens on the ctab tab, and closing reports no data-change check, so values set
        // while opening are not treated as user edits.
        assertEquals("ctab", ((kd.bos.form.container.Tab) v.getControl("status_tabap")).getCurrentTab());
        assertFalse(v.closeByUser().isCheckDataChange());
        // A name missing from the register shows no mismatch markers, and with status A the
        // unsubmit button's visibility is never set, so it reads null rather than false.
        FormView unknown = regForm(save(REG, "name", new OrmLocaleValue("NOBODY"), "auditstatus", "A").getPkValue());
        assertEquals(false, unknown.visible.get("fail_regaddress"));
        assertNull(unknown.visible.get("bar_unsubmit"));
    }

    @Test
    void submitTidiesTheContactAndMovesTheStatusTab() {
        // The contact name carries surrounding spaces and the phone carries inner spaces, so
        // submit has something to tidy.
        DynamicObject bill = save(REG, "auditstatus", "A", "linkman", "  Tom ", "phone", "138 0000 1");
        FormView v = regForm(bill.getPkValue());
        v.getModel().setValue("auditstatus", "B");
        // Submit trims the contact to "Tom" and strips every space from the phone, giving
        // "13800001", both in the model and in the store, and moves the status tab to btab.
        v.invokeOperation("submit");
        assertEquals("Tom", v.getModel().getValue("linkman"));
        assertEquals("13800001", v.getModel().getValue("phone"));
        assertEquals(asList("Tom", "13800001"), asList(stored(REG, bill.getPkValue(), "linkman"), stored(REG, bill.getPkValue(), "phone")));
        assertEquals("btab", ((kd.bos.form.container.Tab) v.getControl("status_tabap")).getCurrentTab());
    }

    @Test
    void registrationListIsRefusedWithoutLicenceAndGuardsExecutedTasks() {
        FormView list = view(REG);
        // Without a licence, opening the list is refused with a single message.
        assertFalse(list.openList());
        assertEquals(1, list.messages.size());
        List<ValueMapItem> items = new ArrayList<>();
        // Nine audit-status values are offered to the list plugin; after the event, only A, B and
        // C remain as compare choices for the auditstatus column.
        for (String s : "A,B,C,G,H,I,J,K,L".split(",")) {
            items.add(new ValueMapItem(null, s, new LocaleString(s)));
        }
        list.plugin(SrmSupplierRegList.class).listColumnCompareTypesSet(new ListColumnCompareTypesSetEvent(list, "auditstatus", items));
        assertEquals(asList("A", "B", "C"), items.stream().map(ValueMapItem::getValue).collect(Collectors.toList()));
        // Auditing with no rows selected is refused with a "select the data to run" notification.
        assertFalse(list.clickItem("tblaudit", "audit"));
        assertEquals("请选择要执行的数据。", list.notifications.get(0));
        // executeresult 3 marks a failed task, 2 a running one and 1 a ready one; the list guards
        // by these codes.
        Object failed = save(REG, "executeresult", "3", "auditstatus", "C", "enable", "1").getPkValue();
        Object running = save(REG, "executeresult", "2").getPkValue();
        // A selection that includes a failed task refuses reject with the failed-task message
        // telling the user to check the execution result.
        assertFalse(list.select(failed, running).clickItem("tblreject", "reject"));
        assertEquals("任务执行失败，无法执行。驳回终止操作，请点击列表执行结果查看执行详情，解决异常后重试。", list.notifications.get(1));
        Object ready = save(REG, "executeresult", "1", "auditstatus", "C", "enable", "1").getPkValue();
        // Unsubmit is refused while a failed bill is in the selection, but the ready bill on its
        // own passes and opens the return-for-changes dialog.
        assertFalse(list.select(failed, ready).clickItem("tblunsubmit", "unsubmit"));
        assertTrue(list.select(ready).clickItem("tblunsubmit", "unsubmit"));
        assertEquals("退回修改", list.shownForms.get(0).getCaption());
    }

    /**
     * Approve and reject with an opinion on the form's audit page: each opinion stays stored after its operation, a
     * reject that fails is told; a bill in a workflow refuses both. The form is left open on the approved and rejected bill.
     */
    private static FormView auditDialogs(String form, String auditItem) {
        // The old opinion is set so that the test can see each dialog replace it.
        Object pk = save(form, "number", "R1", "auditopinion", "old").getPkValue();
        FormView v = open(form, pk);
        // Clicking the audit item opens the modal operation-confirmation form, with the operation
        // name passed in its "param" custom parameter.
        v.clickItem(auditItem, "audit");
        FormShowParameter shown = v.shownForms.get(0);
        assertEquals(asList("srm_operationcmf", "操作确认", ShowType.Modal, "audit"),
                asList(shown.getFormId(), shown.getCaption(), shown.getOpenStyle().getShowType(), shown.getCustomParam("param")));
        // Closing the dialog with text "agreed" runs the audit, stores the text as the opinion and
        // leaves billstatus C.
        v.closeChild(shown, "agreed");
        assertEquals(asList("agreed", "C"), asList(stored(form, pk, "auditopinion"), stored(form, pk, "billstatus")));
        v.clickItem("bar_reject", "reject");
        assertEquals("操作驳回", v.shownForms.get(1).getCaption());
        // The reject dialog's text "no" replaces the opinion, and no notification is raised on
        // success.
        v.closeChild(v.shownForms.get(1), "no");
        assertEquals(asList("no", "C"), asList(stored(form, pk, "auditopinion"), stored(form, pk, "billstatus")));
        assertTrue(v.notifications.isEmpty());
        // Holding the reject mutex for the bill makes the next reject fail with a "reject failed"
        // notification; the mutex is released straight after so later steps are not blocked.
        MutexHelper.require(form, pk, "reject", true, new StringBuilder()); // another user holds the bill's reject
        v.closeChild(v.shownForms.get(1), "no");
        MutexHelper.release(form, "reject", String.valueOf(pk));
        assertEquals(asList("驳回失败。"), v.notifications);
        // A fresh bill with a workflow instance keyed by its pk disables both buttons, and clicks
        // give the two in-workflow notices without opening any dialog.
        Object flowing = save(form).getPkValue();
        save("wf_processinstance", "businesskey", flowing.toString());
        FormView wf = open(form, flowing);
        assertEquals(asList(false, false), asList(wf.enabled.get(auditItem), wf.enabled.get("bar_reject")));
        wf.clickItem(auditItem, null);
        wf.clickItem("bar_reject", null);
        assertEquals(asList("单据处于流程中，不能审核。", "单据处于流程中，不能驳回。"), wf.notifications);
        assertTrue(wf.shownForms.isEmpty());
        // The first bill's view is returned still open, so callers can go on to test further
        // dialogs on it.
        return v;
    }

    @Test
    void auditReasonDialogsOfTheRegistrationAndTheOtherAuditPages() {
        // The registration form uses bar_audit as its audit item.
        FormView reg = auditDialogs(REG, "bar_audit");
        Object pk = reg.getModel().getDataEntity().getPkValue();
        reg.clickItem("bar_unsubmit", "unsubmit");
        // Closing the return-for-changes dialog with "redo" stores that opinion and sets
        // billstatus back to A.
        reg.closeChild(last(reg), "redo");
        assertEquals(asList("redo", "A"), asList(stored(REG, pk, "auditopinion"), stored(REG, pk, "billstatus")));
        // RUNS records each executed operation as "entity:operation", so this proves that all
        // three dialog operations reached the operation service.
        assertTrue(OperationServiceHelper.RUNS.containsAll(asList(REG + ":audit", REG + ":reject", REG + ":unsubmit")));
        Object flowing = save(REG).getPkValue();
        save("wf_processinstance", "businesskey", flowing.toString());
        FormView wf = open(REG, flowing);
        // A registration bill in a workflow also refuses return-for-changes with its own
        // in-workflow notice.
        wf.clickItem("bar_unsubmit", null);
        assertEquals(asList("单据处于流程中，不能退回修改。"), wf.notifications);
        auditDialogs("srm_blackperson", "bar_audit");
        // The category-change page audits through bar_check; its bar_audit and bar_unsubmit clicks
        // open nothing, so only the two dialogs from auditDialogs remain.
        FormView other = auditDialogs("srm_categorychg", "bar_check");
        other.clickItem("bar_audit", null);
        other.clickItem("bar_unsubmit", null);
        assertEquals(2, other.shownForms.size());
    }

    @Test
    void runningOrFailedTasksBlockTheRegistrationAudit() {
        // A running task (result 2) blocks the audit, and a failed one (result 3) blocks
        // return-for-changes with the failed-task message and no dialog.
        FormView v = open(REG, save(REG, "executeresult", "2").getPkValue());
        assertFalse(v.clickItem("bar_audit", null));
        v = open(REG, save(REG, "executeresult", "3").getPkValue());
        assertFalse(v.clickItem("bar_unsubmit", null));
        assertEquals("任务执行失败，无法执行。退回修改操作，请点击列表执行结果查看执行详情，解决异常后重试。", v.notifications.get(0));
        assertTrue(v.shownForms.isEmpty());
    }

    private static String tab(FormView v) {
        // Reads the current tab of tabap1, which stays null when the form never selects one.
        return ((Tab) v.getControl("tabap1")).getCurrentTab();
    }

    /** Where the smart-approval tab opens, on the registration and on the other forms of the new audit page. */
    private void smartTab(String form) {
        // A new form and a saved bill without a workflow both open on the smart-approval tab with
        // the opinion field shown.
        assertEquals("tabsmart", tab(open(form, null)));
        Object pk = save(form).getPkValue();
        FormView noFlow = open(form, pk);
        assertEquals("tabsmart", tab(noFlow));
        assertEquals(true, noFlow.visible.get("auditopinion"));
        save("wf_processinstance", "businesskey", pk.toString());
        FormView inFlow = open(form, pk);
        // Once a workflow instance exists, no tab is selected and the audit button is disabled.
        assertNull(tab(inFlow));
        assertEquals(false, inFlow.enabled.get("bar_audit"));
        FormShowParameter own = new FormShowParameter();
        own.setFormId(form);
        // Opening the same bill with a workflow approval page as parent view brings the
        // smart-approval tab back despite the workflow.
        FormView fromWf = view(form).showParameter(own, new FormView("wf_approvalpage_bac"));
        fromWf.open(pk);
        assertEquals("tabsmart", tab(fromWf));
    }

    @Test
    void auditPagesOpenOnTheRightTabOrPanel() {
        smartTab(REG);
        smartTab("srm_blackenterprise");
        // The category-change page uses a split container instead of a tab: the right panel is
        // hidden for a new form and for a bill without a workflow.
        SplitContainer split = open("srm_categorychg", null).getControl("splitcontainerap");
        assertTrue(split.isHidden(SplitDirection.right));
        Object pk = save("srm_categorychg").getPkValue();
        FormView noFlow = open("srm_categorychg", pk);
        assertTrue(((SplitContainer) noFlow.getControl("splitcontainerap")).isHidden(SplitDirection.right));
        assertEquals(true, noFlow.visible.get("auditopinion"));
        // After an ended workflow, the right panel shows, the opinion field is hidden and no
        // control's enabled state is set.
        save("wf_processinstance", "businesskey", pk.toString(), "ended", true);
        FormView flowed = open("srm_categorychg", pk);
        assertFalse(((SplitContainer) flowed.getControl("splitcontainerap")).isHidden(SplitDirection.right));
        assertEquals(false, flowed.visible.get("auditopinion"));
        assertTrue(flowed.enabled.isEmpty());
    }

    @Test
    void auditListAsksForAnOpinionAndSavesIt() {
        FormView list = view(REG).listBehindLicence();
        // r1 is submitted and enabled, r2 is still status A, and r3 is approved but disabled; each
        // is built to pass or fail a different check.
        Object r1 = save(REG, "number", "R1", "auditstatus", "B", "enable", "1", "auditopinion", "old").getPkValue();
        Object r2 = save(REG, "number", "R2", "auditstatus", "A", "enable", "1").getPkValue();
        Object r3 = save(REG, "number", "R3", "auditstatus", "C", "enable", "0").getPkValue();
        list.select(r1).clickItem("tblaudit", null);
        assertEquals("操作确认", list.shownForms.get(0).getCaption());
        list.closeChild(list.shownForms.get(0), "fine");
        assertEquals(asList("fine", "C"), asList(stored(REG, r1, "auditopinion"), stored(REG, r1, "billstatus")));
        list.select(r1).clickItem("tblreject", null);
        assertEquals("操作驳回", list.shownForms.get(1).getCaption());
        // While another holder has the reject mutex, the reject fails and the opinion reverts to
        // the one stored before the dialog ("fine").
        MutexHelper.require(REG, r1, "reject", true, new StringBuilder()); // another user holds the bill's reject: the old opinion comes back
        list.closeChild(list.shownForms.get(1), "stop");
        MutexHelper.release(REG, "reject", String.valueOf(r1));
        assertEquals("fine", stored(REG, r1, "auditopinion"));
        list.closeChild(list.shownForms.get(1), "stop");
        assertEquals("stop", stored(REG, r1, "auditopinion"));
        list.select(r1).clickItem("tblunsubmit", null);
        assertEquals("退回修改", list.shownForms.get(2).getCaption());
        list.closeChild(list.shownForms.get(2), "again");
        assertEquals(asList("again", "A"), asList(stored(REG, r1, "auditopinion"), stored(REG, r1, "billstatus")));
        list.select(r2).clickItem("tblaudit", null);
        // Single-bill failures are prefixed with the bill number and a full-width colon and end
        // with a newline.
        assertEquals("R2：只有审批状态为提交审批的资料才能进行审核操作,请先提交。\n", list.notifications.get(0));
        list.select(r2, r3).clickItem("tblunsubmit", null);
        // A batch failure is gathered into one message: a header line, then R2's status reason,
        // then r3's disabled reason, which carries no number prefix.
        assertEquals("操作失败。\nR2：审批状态为提交审批或注册通过的才允许退回修改。\n数据已经禁用，不能撤回修改。\n", list.messages.get(0));
        save("wf_processinstance", "businesskey", r3.toString());
        list.select(r3).clickItem("tblreject", null);
        assertEquals("操作失败。\nR3：单据处于流程中，不能驳回。\n", list.messages.get(1));
        // Only the three dialogs that passed their checks were shown; the refused clicks opened
        // nothing.
        assertEquals(3, list.shownForms.size());
    }

    @Test
    void workflowCopiesTheNodeOpinionsOrTheRejections() {
        Object pk = save(REG, "auditopinion", "none").getPkValue();
        String key = pk.toString();
        // Two approval records in the same process: node n1 approved with "good", node n2 rejected
        // with "other".
        save("wf_approvalrecord", "businesskey", key, "processinstanceid", "p1", "activityid", "n1", "message", "good", "decisiontype", "approve");
        save("wf_approvalrecord", "businesskey", key, "processinstanceid", "p1", "activityid", "n2", "message", "other", "decisiontype", "reject");
        // The update listener copies the messages of the node named by auditopinionNode, each
        // followed by ";", wrapped in double quotes.
        new kd.scm.srm.formplugin.SrmSupplierRegUpDateWorkFlowData().notify(new AgentExecution(key, Collections.singletonMap("auditopinionNode", "n1")));
        assertEquals("\"good;\"", stored(REG, pk, "auditopinion"));
        kd.scm.srm.formplugin.SrmSupplierRerectUpWorkFlowData rejected = new kd.scm.srm.formplugin.SrmSupplierRerectUpWorkFlowData();
        // The reject listener takes the message of the reject decision instead, giving
        // "\"other;\"".
        rejected.notify(new AgentExecution(key, Collections.emptyMap()));
        assertEquals("\"other;\"", stored(REG, pk, "auditopinion"));
        String longText = String.join("", Collections.nCopies(300, "x"));
        // A second process adds a 300-character rejection; the stored opinion then holds only this
        // text, cut to 253 characters with no semicolon and quoted, 255 characters in all.
        save("wf_approvalrecord", "businesskey", key, "processinstanceid", "p2", "activityid", "n1", "message", longText, "decisiontype", "reject");
        rejected.notify(new AgentExecution(key, Collections.emptyMap()));
        assertEquals("\"" + longText.substring(0, 253) + "\"", stored(REG, pk, "auditopinion"));
        Object quiet = save(REG, "auditopinion", "none").getPkValue();
        // A bill with no approval records keeps its opinion unchanged.
        rejected.notify(new AgentExecution(quiet.toString(), Collections.emptyMap()));
        assertEquals("none", stored(REG, quiet, "auditopinion"));
    }

    /**
     * Takes custom parameters as alternating name and value; an odd count would fail on the
     * missing value.
     */
    private static FormView withParams(String form, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(form);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView v = view(form).showParameter(p, null);
        v.open(null);
        return v;
    }

    @Test
    void registrationHelpListsTheNoticesAndReturnsWhenAccepted() {
        // One published notice has biztype 2 and one has biztype A; only the first matches
        // registerType 2.
        Object help = save("srm_srmhelp", "biztype", "2", "status", "1", "billstatus", "C").getPkValue();
        save("srm_srmhelp", "biztype", "A", "status", "1", "billstatus", "C");
        FormView v = withParams("srm_srmreg_query_layout", "registerType", "2");
        // noticeId lists the matching notice ids, each followed by a comma.
        assertEquals(help + ",", v.getFormShowParameter().getCustomParam("noticeId"));
        assertEquals(true, v.enabled.get("bar_disable_display"));
        // Client callbacks load the registration help script as a third-party script command.
        v.runClientCallBacks();
        assertEquals("loadThirdPartyJS", v.clientCommands.get(0)[0]);
        assertTrue(((Object[]) v.clientCommands.get(0)[1])[0].toString().endsWith("/kingdee/pur/srmportal/js/srmreghelp.js"));
        // Accepting returns a parameter object with isfinish true and close unset, then closes the
        // form.
        toolbar(v).clickItem("bar_disable_display", null);
        FormShowParameter back = (FormShowParameter) v.returnData;
        assertEquals(asList(true, null), asList(back.getCustomParam("isfinish"), back.getCustomParam("close")));
        assertTrue(v.closed);
        // The close item returns close true instead.
        toolbar(v).clickItem("bar_close", null);
        assertEquals(true, ((FormShowParameter) v.returnData).getCustomParam("close"));
    }

    /** The form's toolbar, as the user clicks its items: its listeners hear of them. */
    private static Toolbar toolbar(FormView v) {
        return v.getControl("tbmain");
    }

    private static List<String> steps(FormView v) {
        // Lists the wizard's step titles in the current locale, in order.
        return ((Wizard) v.getControl("wizardap")).getStepsOptions().stream().map(s -> s.getTitle().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void registrationWizardWalksItsStepsAndClosesWhenDone() {
        // A published type-2 notice makes the first wizard step show the help page.
        save("srm_srmhelp", "biztype", "2", "status", "1", "billstatus", "C");
        FormView v = withParams(NAV, "registerType", "2");
        assertEquals(asList("注册协议", "用户创建", "注册信息填写", "注册审批"), steps(v));
        // The first step opens the help page inside the "content" container, passes registerType
        // on and asks for a closeCallback.
        FormShowParameter first = v.shownForms.get(0);
        assertEquals(asList("srm_srmreg_query_layout", ShowType.InContainer, "content", "2", "closeCallback"), asList(first.getFormId(),
                first.getOpenStyle().getShowType(), first.getOpenStyle().getTargetKey(), first.getCustomParam("registerType"),
                first.getCloseCallBack().getActionId()));
        FormShowParameter done = new FormShowParameter();
        done.setCustomParam("isfinish", true);
        // A finished return moves the wizard to step index 1 and opens the access-registration
        // form.
        v.closeChild(first, done);
        assertEquals("adm_accessregister", v.shownForms.get(1).getFormId());
        assertEquals(1, ((Wizard) v.getControl("wizardap")).getWizardCurrentStep().get("currentStep"));
        FormShowParameter other = new FormShowParameter();
        other.setFormId("adm_companyinfo_register");
        // A return naming another form id opens that form in the wizard.
        v.closeChild(first, other);
        assertEquals("adm_companyinfo_register", v.shownForms.get(2).getFormId());
        done.setCustomParam("close", true);
        // Returning close true closes the wizard itself.
        v.closeChild(first, done);
        assertTrue(v.closed);
        FormView closing = withParams(NAV, "registerType", "2");
        // A return that is not a parameter object, here the string "x", also closes the wizard.
        closing.closeChild(closing.shownForms.get(0), "x");
        assertTrue(closing.closed);

        // Clears the stored records before the expert-registration checks.
        MemoryStore.clear();
        FormView expert = withParams(NAV, "registerType", "A");
        // Registration type A gets three steps and opens the expert registration form first.
        assertEquals(asList("用户创建", "资料填写", "注册完成"), steps(expert));
        assertEquals("tnd_expertreg", expert.shownForms.get(0).getFormId());
        // An unknown registration type opens no step form.
        assertTrue(withParams(NAV, "registerType", "X").shownForms.isEmpty());
        // A "page" parameter opens that page directly, hides the navigation bar and still sets up
        // the content container.
        FormView page = withParams(NAV, "registerType", "2", "page", "adm_regfinish");
        assertEquals("adm_regfinish", page.shownForms.get(0).getFormId());
        assertEquals(false, page.visible.get("navbar"));
        assertTrue(page.controlMetadata.containsKey("content"));
        toolbar(page).clickItem("regviewdetail", null);
        // The view-detail item returns "1111" and closes, while regclose closes with no return
        // data.
        assertEquals("1111", page.returnData);
        assertTrue(page.closed);
        FormView leaving = withParams(NAV, "registerType", "2", "page", "adm_regfinish");
        toolbar(leaving).clickItem("regclose", null);
        assertEquals(asList(true, null), asList(leaving.closed, leaving.returnData));
    }
}
