/*
 * Tests the srm_issuerfi bill: how its content rows are filled and ordered, how the supplier name
 * is trimmed on save, how invitation emails are resent from the bill and from the list, and how
 * the list presets its filters when opened from the access panel. rows() renders the entry as one
 * string, so each test compares a single value. The resend tests share invitation(),
 * assertResent() and assertToldWithoutRegistration(). These answer the confirm question and then
 * read the stored validity date, the email record and the last notice.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part9RfiTest extends Fixture {
    private static final String RFI = "srm_issuerfi";

    /**
     * An enabled content with status C and a text sequence number, which the ordering tests rely
     * on.
     */
    private static DynamicObject content(String name, String seq) {
        return save("pbd_rficontent", "name", name, "seqnumber", seq, "enable", "1", "status", "C");
    }

    /**
     * Renders each row as the content name, then ! when the row is required, then its description,
     * joined by commas. For example, b!d means content b, required, with description d.
     */
    private static String rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("rficontent.name") + (r.getBoolean("required") ? "!" : "") + (r.get("rfidesc") == null ? "" : r.get("rfidesc")))
                .collect(Collectors.joining(","));
    }

    @Test
    void newQuestionnaireTakesEnabledContentsInNumberOrder() {
        // Numbers compare as integers, so 9 comes before 10; the disabled content is left out.
        content("c10", "10");
        content("c9", "9");
        save("pbd_rficontent", "name", "off", "seqnumber", "1", "enable", "0", "status", "C");
        assertEquals("c9,c10", rows(open(RFI, null)));
    }

    @Test
    void applicationBringsItsBizTypeContentsOrTheDefaults() {
        DynamicObject a = content("a", "1"), b = content("b", "2"), org = save("bos_org", "name", "o");
        DynamicObject type = save("srm_biztype", "name", "t"), other = save("srm_biztype", "name", "u");
        // An enabled visibility setup for type t and org o that lists only b, as required with
        // description d.
        DynamicObject setup = save("srm_rfivisible", "biztype", type, "org", org, "enable", "1");
        setup.getDynamicObjectCollection("entryentity").addNew().set("rficontent", b);
        setup.getDynamicObjectCollection("entryentity").get(0).set("required", true);
        setup.getDynamicObjectCollection("entryentity").get(0).set("rfidesc", "d");
        MemoryStore.save(setup);
        FormView v = open(RFI, null);
        // With the org set, an application of type t replaces the rows with the setup's b!d and
        // copies t into biztype.
        v.getModel().setValue("org", org);
        v.getModel().setValue("certifiapply", save("srm_certificationapply", "biztype", type));
        assertEquals("b!d", rows(v));
        assertEquals(type.getPkValue(), v.getModel().getDataEntity().getLong("biztype"));
        // A type with no setup falls back to all enabled contents, and so does clearing the
        // application.
        v.getModel().setValue("certifiapply", save("srm_certificationapply", "biztype", other));
        assertEquals("a,b", rows(v));
        v.getModel().setValue("certifiapply", null);
        assertEquals("a,b", rows(v));
    }

    @Test
    void storedContentsShowInNumberOrderUnlessANumberIsNotAnInteger() {
        DynamicObject bill = save(RFI, "name", "q");
        for (DynamicObject c : new DynamicObject[]{content("c10", "10"), content("c9", "9")}) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("rficontent", c);
        }
        MemoryStore.save(bill);
        // Stored rows c10 and c9 are shown sorted as c9, c10.
        assertEquals("c9,c10", rows(open(RFI, bill.getPkValue())));
        // Once a number (x) is not an integer, the stored order is kept.
        bill.getDynamicObjectCollection("entryentity").addNew().set("rficontent", content("cx", "x"));
        MemoryStore.save(bill);
        assertEquals("c10,c9,cx", rows(open(RFI, bill.getPkValue())));
    }

    @Test
    void saveTrimsTheSupplierName() {
        FormView v = open(RFI, null);
        // Save trims the surrounding spaces. A name made of a single space is still a single space
        // after submit.
        v.getModel().setValue("suppliername", "  Acme ");
        v.clickItem("bar_save", "save");
        assertEquals("Acme", v.getModel().getValue("suppliername"));
        v.getModel().setValue("suppliername", " ");
        v.clickItem("bar_submit", "submit");
        assertEquals(" ", v.getModel().getValue("suppliername"));
    }

    /**
     * With registered set, a user and a registration matched on the email are added. The
     * adm_supplierreg record is always created, and the bill holds the email and the supplier
     * name.
     */
    private static DynamicObject invitation(String billstatus, boolean registered) {
        if (registered) {
            save("srm_user", "number", "a@b.c");
            save("srm_supplierreg", "phone", "a@b.c");
        }
        save("adm_supplierreg", "name", "Acme");
        return save(RFI, "billstatus", billstatus, "haveconfirm", "N", "email", "a@b.c", "suppliername", "Acme");
    }

    /**
     * Expected validity: seven days from today at 23:59:59.000.
     */
    private static Date inAWeek() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 7);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Answering Yes to the resend question stores that validity and writes an email to the bill's
     * address whose body links to the registration record by pkId. A success notice comes last.
     */
    private static void assertResent(DynamicObject bill, FormView v) {
        assertEquals("将重新发送邀约邮件，邮件有效期为7天，是否确认？", v.confirms.get(0));
        v.answer(MessageBoxResult.Yes);
        assertEquals(inAWeek(), MemoryStore.get(RFI, bill.getPkValue()).getDate("mailvalidity"));
        DynamicObject mail = MemoryStore.find("bos_email").get(0);
        assertEquals("a@b.c", mail.getString("receiver"));
        assertTrue(mail.getString("content").contains("pkId=" + MemoryStore.find("adm_supplierreg").get(0).getPkValue()));
        assertEquals("重发成功。", v.notifications.get(v.notifications.size() - 1));
    }

    /**
     * Deletes the registration record and answers Yes again, so the resend is refused with a
     * notice that the registration is gone.
     */
    private static void assertToldWithoutRegistration(FormView v) {
        MemoryStore.delete("adm_supplierreg", MemoryStore.find("adm_supplierreg").get(0).getPkValue());
        v.answer(MessageBoxResult.Yes);
        assertEquals("注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", v.notifications.get(v.notifications.size() - 1));
    }

    @Test
    void billResendsTheInvitationAfterConfirmAndRefreshesTheList() {
        DynamicObject bill = invitation("C", true);
        FormView list = view(RFI);
        list.openList();
        // The bill is opened with the list as its parent, so the resend also refreshes the
        // validity in the list row.
        FormView v = view(RFI).showParameter(new kd.bos.bill.BillShowParameter(), list);
        v.open(bill.getPkValue());
        v.invokeOperation("resendemail");
        assertResent(bill, v);
        assertEquals(inAWeek(), list.listRows.get(0).getDate("mailvalidity"));
        assertToldWithoutRegistration(v);
    }

    @Test
    void resendIsRefusedWhenTheCheckFailsOrRegistrationIsGone() {
        // An unaudited bill (B) is refused before any question is shown.
        FormView v = open(RFI, invitation("B", true).getPkValue());
        v.invokeOperation("resendemail");
        assertEquals("只有已审核的邀约单才能重发邮件。", v.notifications.get(0));
        assertTrue(v.confirms.isEmpty());
        // The store is emptied so the unregistered invitation starts without the earlier records.
        MemoryStore.clear();
        FormView gone = open(RFI, invitation("C", false).getPkValue());
        gone.invokeOperation("resendemail");
        // With neither a user nor a registration, both are reported. Once the registration exists,
        // only the missing user is reported, and no email is written.
        gone.answer(MessageBoxResult.Yes);
        save("srm_supplierreg", "phone", "a@b.c");
        gone.answer(MessageBoxResult.Yes);
        assertEquals("注册用户和注册资料不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", gone.notifications.get(0));
        assertEquals("注册用户不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", gone.notifications.get(1));
        assertTrue(MemoryStore.find("bos_email").isEmpty());
    }

    @Test
    void listResendsTheChosenBillsInvitation() {
        DynamicObject bill = invitation("C", true);
        FormView v = view(RFI);
        v.openList();
        // Without a selection, the list asks nothing.
        v.invokeOperation("resendemail");
        assertTrue(v.confirms.isEmpty());
        v.select(bill.getPkValue()).invokeOperation("resendemail");
        assertResent(bill, v);
        // Deleting the user makes the next Yes fail with the missing-user notice, which follows
        // the earlier success notice.
        MemoryStore.delete("srm_user", MemoryStore.find("srm_user").get(0).getPkValue());
        v.answer(MessageBoxResult.Yes);
        assertEquals("注册用户不存在或已被删除，无法重发邮件，请重新对供应商进行注册邀约。", v.notifications.get(1));
        // Restoring the user leaves only the registration check to fail.
        save("srm_user", "number", "a@b.c");
        assertToldWithoutRegistration(v);
    }

    @Test
    void listFromTheAccessPanelPresetsItsFilters() {
        FormView plain = view(RFI);
        plain.openList();
        // When the list is opened normally, no filter has a default.
        plain.filterContainer.getCommonFilterColumns().forEach(c -> assertNull(c.getDefaultValue()));
        assertNull(plain.filterContainer.getCommonFilterColumns().get(3).getDefaultValues());
        assertNull(plain.filterContainer.getFastFilterColumns().get(0).getDefaultValue());
        // Opened from the access panel with a search text, the first two common filters default to
        // empty, the third to C, the fourth to the single value N, and the fast filter to the
        // search text.
        ListShowParameter p = new ListShowParameter();
        p.setCustomParam("fromAdmitancePanelFlag", true);
        p.setCustomParam("searchText", "Acme");
        FormView v = view(RFI).showParameter(p, null);
        v.openList();
        assertEquals("", v.filterContainer.getCommonFilterColumns().get(0).getDefaultValue());
        assertEquals("", v.filterContainer.getCommonFilterColumns().get(1).getDefaultValue());
        assertEquals("C", v.filterContainer.getCommonFilterColumns().get(2).getDefaultValue());
        assertArrayEquals(new Object[]{"N"}, v.filterContainer.getCommonFilterColumns().get(3).getDefaultValues());
        assertEquals("Acme", v.filterContainer.getFastFilterColumns().get(0).getDefaultValue());
        // A default changed after opening survives reopening the list.
        v.filterContainer.getCommonFilterColumns().get(2).setDefaultValue("A");
        v.openList();
        assertEquals("A", v.filterContainer.getCommonFilterColumns().get(2).getDefaultValue());
    }
}
