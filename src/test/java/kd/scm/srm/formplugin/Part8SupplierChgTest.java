/*
 * Tests of the supplier change form. Each test opens a FormView on a saved supplier, runs the
 * change operation and then checks what it left in the MemoryStore, the notifications and the
 * forms it showed. The helpers chg and changeBill build the form and the draft change bills that
 * each test inspects. Because changeBill first saves an older draft, a test can see which draft
 * the operation keeps and which it opens. The attachment tests bind or remove files, then read the
 * page cache, the client states and the stored attachments.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.attachment.util.CacheKey;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part8SupplierChgTest extends Fixture {
    /** The supplier change form on the supplier, with the custom parameters given. */
    private static FormView chg(DynamicObject sup, Object... params) {
        FormView v = view("srm_supplierchg");
        // Params are read as key/value pairs, so an odd-length array throws
        // ArrayIndexOutOfBoundsException at params[i + 1]. They are set before open so that they
        // are in place when the form opens.
        for (int i = 0; i < params.length; i += 2) {
            v.getFormShowParameter().setCustomParam((String) params[i], params[i + 1]);
        }
        v.open(sup.getPkValue());
        return v;
    }

    /** The change bill that the change operation made for the supplier, with a changed field row or none, after an older draft of the user's. */
    private static DynamicObject changeBill(DynamicObject sup, boolean withRow) {
        // The older draft carries the epoch time and a changed row. The bill that is returned
        // carries the current time, so it is always the newer of the two drafts by creator 1.
        changeBill(sup, new Date(0), true);
        return changeBill(sup, new Date(), withRow);
    }

    private static DynamicObject changeBill(DynamicObject sup, Date time, boolean withRow) {
        DynamicObject c = save("srm_supchange", "supplier", sup, "creator", 1L, "billstatus", "A", "createtime", time, "billdate", time);
        if (withRow) {
            // A row whose field is "name" is what marks the bill as having a change. The second
            // test passes true and gets the bill opened; the first passes false and gets the "no
            // change" message.
            c.getDynamicObjectCollection("entryentity").addNew().set("field", "name");
            MemoryStore.save(c);
        }
        return c;
    }

    private static Map<String, Object> file(String uid, String url) {
        Map<String, Object> m = new HashMap<>();
        m.put("uid", uid);
        m.put("url", url);
        // The name is derived from the uid, so uid "q" gives "q.pdf", which the first test's
        // failure message quotes.
        m.put("name", uid + ".pdf");
        return m;
    }

    @Test
    void changeNeedsSavedUploadsAndSomethingChanged() {
        DynamicObject sup = save("srm_supplier", "linkman", "Li", "phone", "1");
        DynamicObject audited = save("srm_supchange", "supplier", sup, "billstatus", "C", "billdate", new Date(0));
        DynamicObject later = save("srm_supchange", "supplier", sup, "creator", 2L, "billstatus", "A", "billdate", new Date(Long.MAX_VALUE));
        // Only the audited bill and another creator's draft exist here, so change shows no
        // notification and opens no form.
        FormView v = chg(sup);
        v.invokeOperation("change");
        assertTrue(v.notifications.isEmpty() && v.shownForms.isEmpty());
        DynamicObject c = changeBill(sup, false);
        ((AttachmentPanel) v.getControl("attachmentpanel")).bindData(Arrays.asList(file("q", "tempfile/download.do?configKey=gone")));
        assertFalse(v.invokeOperation("change").isSuccess());
        assertEquals("资质信息附件 q.pdf 保存失败，请重新上传。", v.notifications.get(0));
        ((AttachmentPanel) v.getControl("attachmentpanel")).bindData(Arrays.asList());
        // With an empty panel, the change reaches the rowless bill c and reports that nothing
        // changed. Only c is deleted; the audited bill and creator 2's draft remain.
        v.invokeOperation("change");
        assertEquals("没有修改项，无法生成变更单。", v.notifications.get(1));
        assertNull(MemoryStore.get("srm_supchange", c.getPkValue()));
        assertNotNull(MemoryStore.get("srm_supchange", audited.getPkValue()));
        assertNotNull(MemoryStore.get("srm_supchange", later.getPkValue()));
    }

    @Test
    void unchangedContactOpensTheChangeBillAndDropsTheEarlierDraft() {
        DynamicObject sup = save("srm_supplier", "linkman", "Li", "phone", "1");
        DynamicObject draft = save("srm_supchange", "billno", "D", "supplier", sup, "creator", 2L, "billstatus", "A");
        DynamicObject c = changeBill(sup, true);
        // Draft D is handed over through the supchange_id and supchange_billno params. Change
        // opens the newest bill c, deletes D and closes the form.
        FormView v = chg(sup, "supchange_id", draft.getPkValue(), "supchange_billno", "D");
        v.invokeOperation("change");
        assertEquals("srm_supchange", v.shownForms.get(0).getFormId());
        assertEquals(c.getPkValue(), ((BillShowParameter) v.shownForms.get(0)).getPkId());
        assertNull(MemoryStore.get("srm_supchange", draft.getPkValue()));
        assertTrue(v.closed);
    }

    @Test
    void changedContactAsksFirstUnlessThePhoneIsTheAdmins() {
        DynamicObject bp = save("bd_bizpartner", "name", "BP");
        // The partner's admin user has phone 139, which the last part of this test types in to
        // skip the tip.
        save("pur_supuser", "bizpartner", bp, "isadmin", "1", "user", save("bos_user", "name", "Admin", "phone", "139", "email", "a@x"));
        DynamicObject sup = save("srm_supplier", "linkman", "Li", "phone", "1", "bizpartner", bp);
        DynamicObject c = changeBill(sup, true);
        FormView v = chg(sup);
        // Changing the contact from Li to Wang makes change show pbd_chguserinfotips instead of
        // the bill. The tip carries the new and old contact, the old phone and the partner name.
        v.getModel().setValue("linkman", "Wang");
        v.invokeOperation("change");
        FormShowParameter tips = v.shownForms.get(0);
        assertEquals("pbd_chguserinfotips/Wang/Li/1/BP", tips.getFormId() + "/" + tips.getCustomParam("linkman") + "/"
                + tips.getCustomParam("tlinkman") + "/" + tips.getCustomParam("tphone") + "/" + tips.getCustomParam("bizpartnerName"));
        assertEquals("系统管理员姓名：【Admin】手机号：【139】邮箱：【a@x】", tips.getCustomParam("adminmsg"));
        assertFalse(v.closed);
        // The JSON returned by the tip is stored on bill c as paramchguser. Only then is the bill
        // opened and the form closed.
        v.closeChild(tips, "{\"linkman\":\"Wang\"}");
        assertEquals("{\"linkman\":\"Wang\"}", MemoryStore.get("srm_supchange", c.getPkValue()).getString("paramchguser"));
        assertEquals("srm_supchange", v.shownForms.get(1).getFormId());
        assertTrue(v.closed);
        v = chg(sup);
        // Setting the phone to the admin's 139 makes change open the change bill directly, with no
        // tip.
        v.getModel().setValue("phone", "139");
        v.invokeOperation("change");
        assertEquals("srm_supchange", v.shownForms.get(0).getFormId());
    }

    @Test
    void changeCopiesPanelFilesAndKeepsRemovedSavedFilesAsTheOldOnes() {
        // This config row tells the change to file removed attachments of field newatt under
        // oldatt.
        save("srm_chgfieldconfig", "fieldtype", "attachment", "fieldkey", "newatt", "oldfieldkey", "oldatt");
        DynamicObject sup = save("srm_supplier", "linkman", "Li", "phone", "1");
        save("bos_attachment", "formid", "srm_supplier", "interid", String.valueOf(sup.getPkValue()), "attachkey", "newatt", "uid", "u1",
                "url", "http://f/1");
        DynamicObject c = changeBill(sup, false);
        FormView v = chg(sup);
        AttachmentPanel panel = v.getControl("newatt");
        // Saving this temp-file row makes the u2 upload count as saved.
        save("bos_tempfile", "url", "tempfile/download.do?configKey=2");
        panel.getAttachmentData().add(file("u2", "tempfile/download.do?configKey=2"));
        // u3 was never saved, so its removal goes ahead and the panel still holds u1 and u2.
        assertFalse(v.removeFile("newatt", file("u3", "tempfile/download.do?configKey=3")).isCancel());
        assertEquals(2, panel.getAttachmentData().size());
        // The saved file u1 cannot be removed, but the page cache marks it and its field with "1",
        // and u2 moves to the front of the panel.
        assertTrue(v.removeFile("newatt", file("u1", "http://f/1")).isCancel());
        assertEquals("1/1", v.getPageCache().get("u1") + "/" + v.getPageCache().get("newatt"));
        assertEquals("u2", panel.getAttachmentData().get(0).get("uid"));
        v.invokeOperation("change");
        // Expected "newatt:u2;oldatt:u1;": the panel upload is copied under its own key and the
        // removed saved file under the old key.
        assertEquals("newatt:u2;oldatt:u1;", MemoryStore.find("bos_attachment").stream()
                .filter(a -> String.valueOf(c.getPkValue()).equals(a.getString("interid")))
                .map(a -> a.getString("attachkey") + ":" + a.getString("uid") + ";").collect(Collectors.joining()));
        assertEquals("srm_supchange", v.shownForms.get(0).getFormId());
    }

    @Test
    void removingASavedAttachmentOfAFieldIsOnlyTemporary() {
        Object a1 = save("bd_attachment", "uid", "u1", "url", "http://f/1").getPkValue(),
                a2 = save("bd_attachment", "uid", "u2", "url", "http://f/2").getPkValue(),
                t = save("bd_attachment", "uid", "t", "url", "up?configKey=1").getPkValue();
        FormView v = chg(save("srm_supplier", "name", "s"));
        v.getModel().setValue("attfield", new Object[]{a1, a2, t});
        // The client-state key is the serialized CacheKey of the field, the page and
        // "SuccessAttIds". It holds a map from uid to id.
        String key = SerializationUtils.toJsonString(new CacheKey(-1, -1, "attfield", v.getPageId(), "SuccessAttIds"));
        v.clientStates.put(key, "{\"u1\":1,\"u2\":2}");
        // Removing u1, which is in the map, is cancelled with a message. Even so, u1 is taken out
        // of the field value (a2 and t remain) and out of the map.
        BeforeAttachmentRemoveEvent e = v.removeAttachment("attfield", file("u1", null));
        assertTrue(e.isCancel());
        assertEquals("该附件已临时删除，若要永久删除，请生成变更单并且变更生效。", e.getMsg());
        assertEquals(Arrays.asList(a2, t), ((DynamicObjectCollection) v.getModel().getValue("attfield"))
                .stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
        assertEquals("{\"u2\":2}", v.clientStates.get(key));
        // t is not in the map, so its removal goes ahead.
        assertFalse(v.removeAttachment("attfield", file("t", null)).isCancel());
    }

    @Test
    void groupLookupFollowsTheOrg() {
        DynamicObject org = save("bos_org", "name", "HQ");
        FormView v = chg(save("srm_supplier", "org", org));
        ListShowParameter lookup = (ListShowParameter) v.selectF7("group", -1).getFormShowParameter();
        // The group lookup is filtered by the supplier's org, for example "createorg.id = <org
        // pk>".
        assertEquals("createorg.id = " + org.getPkValue(), lookup.getListFilterParameter().getQFilters().get(0).toString());
    }

    @Test
    void entryAttachmentsOpenInADialogAndComeBackChanged() {
        Object a1 = save("bd_attachment", "uid", "u1").getPkValue(), a2 = save("bd_attachment", "uid", "u2").getPkValue();
        FormView v = chg(save("srm_supplier", "number", "S1"));
        IDataModel m = v.getModel();
        m.createNewEntryRow("qualientry");
        m.setValue("qualiatt", new Object[]{a1}, 0);
        v.clickHyperLink("qualientry", "qualiatt", 0);
        FormShowParameter dialog = v.shownForms.get(0);
        // The dialog receives the row's ids, a maximum of 3 files, the supplier number as billno
        // and the entry name, and it calls back under the field key.
        assertEquals("pbd_attachment/[" + a1 + "]/3/S1/qualientry/qualiatt", dialog.getFormId() + "/" + dialog.getCustomParam("v") + "/"
                + dialog.getCustomParam("maxAtmCount") + "/" + dialog.getCustomParam("billno") + "/" + dialog.getCustomParam("parent")
                + "/" + dialog.getCloseCallBack().getActionId());
        Map<String, Object> back = new HashMap<>();
        back.put("isChanged", true);
        back.put("data", Arrays.asList(a2));
        // Because isChanged is true, data replaces the attachments of row r = 0, so the row now
        // reads uid u2.
        back.put("r", 0);
        v.closeChild(dialog, back);
        assertEquals("u2", m.getEntryEntity("qualientry").get(0).getString("qualiatt.fbasedataid.uid"));
    }
}
