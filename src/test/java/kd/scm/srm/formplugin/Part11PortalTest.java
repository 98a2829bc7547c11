/*
 * Tests the supplier portal forms: home cards, login and register links, help articles and their
 * query view, row caps on save, the component list and config, attachment popups, and the
 * announcement field setup. Each test seeds MemoryStore through the fixture, opens a FormView or
 * list, performs clicks, operations or child-form closes, and asserts on the shown forms, the
 * notifications and the stored data. Permission-dependent steps are run once before grant inserts
 * a perm_orgperm row and once after, so both outcomes are checked in the same test.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;

class Part11PortalTest extends Fixture {
    private static String titles(FormView v) {
        // Joins the "title" of every entryentity row with commas, in row order, so a card's whole
        // contents can be compared as one string.
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("title")).collect(Collectors.joining(","));
    }

    @Test
    void cardsListTheirRecordsAndOpenOneInANewWindow() {
        // Audited ("C") notices with supscope 1 and biztype 1, 2 or 3 feed the bid, win and
        // evaluate cards; the draft row ("A") must not appear on any card.
        save("sou_notice", "noticetitle", "bid", "billstatus", "C", "supscope", "1", "biztype", "1");
        save("sou_notice", "noticetitle", "win", "billstatus", "C", "supscope", "1", "biztype", "2");
        save("sou_notice", "noticetitle", "eva", "billstatus", "C", "supscope", "1", "biztype", "3");
        save("sou_notice", "noticetitle", "draft", "billstatus", "A", "supscope", "1", "biztype", "1");
        // This notice has biztype 6 and no supscope, and it is what the new-recruit card lists.
        save("sou_notice", "noticetitle", "recruit", "billstatus", "C", "biztype", "6");
        save("adm_recruit", "name", "r1", "billstatus", "C");
        // The recruit card lists only the audited r1, not the draft r0.
        save("adm_recruit", "name", "r0", "billstatus", "A");
        // These cards select notices whose showcard equals their own key, so each should list
        // exactly the one notice named after it.
        for (String card : new String[]{"card_compete", "card_query", "card_system"}) {
            save("sou_notice", "noticetitle", card, "billstatus", "C", "showcard", card);
        }
        save("srm_srmhelp", "name", "help", "billstatus", "C", "showcard", "card_help");
        // Each row gives the card key, the form that a row click must open, and the expected
        // titles. The new-recruit card opens sou_notice itself, while the other cards open query
        // forms.
        String[][] cards = {{"card_bid", "sou_notice_query", "bid"}, {"card_win", "sou_notice_query", "win"},
                {"card_evaluate", "sou_notice_query", "eva"}, {"card_newrecruit", "sou_notice", "recruit"},
                {"card_recruit", "adm_recruit", "r1"}, {"card_compete", "sou_notice_query", "card_compete"},
                {"card_query", "sou_notice_query", "card_query"}, {"card_system", "sou_notice_query", "card_system"},
                {"card_help", "srm_srmhelp_query", "help"}};
        for (String[] card : cards) {
            FormView v = open(card[0], null);
            assertEquals(card[2], titles(v));
            // Clicking row 0 with no field key must show a BillShowParameter whose show type is
            // NewWindow.
            v.clickRow("entryentity", 0, null);
            BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
            assertEquals(card[1], shown.getFormId());
            assertEquals(ShowType.NewWindow, shown.getOpenStyle().getShowType());
        }
    }

    @Test
    void portalLinksLoginAndRegistersThroughTheNoticesToRead() {
        FormView v = open("srm_portal", null);
        assertTrue(((Hyperlink) v.getControl("login")).getUrl().endsWith("/login.html"));
        v.click("login_tmp");
        v.click("regist");
        // With no help record present, login_tmp and regist open the login and register forms
        // directly, in that order.
        assertEquals(Arrays.asList("adm_login", "adm_register"), v.shownForms.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        // An audited, enabled help of biztype 2 that is marked necessaryreg makes regist show the
        // read form first; its noticeId is the id list with a trailing comma.
        DynamicObject help = save("srm_srmhelp", "biztype", "2", "status", "1", "billstatus", "C", "necessaryreg", true);
        v.click("regist");
        FormShowParameter read = v.shownForms.get(2);
        assertEquals("srm_srmhelp_query_reg", read.getFormId());
        assertEquals(help.getPkValue() + ",", read.getCustomParam("noticeId").toString());
        // Closing the read form with "agree" opens the register form, which carries agree as the
        // string "true".
        v.closeChild(read, "agree");
        assertEquals("true", v.shownForms.get(3).getCustomParam("agree"));
    }

    @Test
    void helpContentGoesThroughTheRichTextEditor() {
        FormView v = open("srm_srmhelp", null);
        RichTextEditor editor = v.getControl("richtexteditorap");
        // A new help starts with an empty editor and an empty content field.
        assertEquals("", editor.getText());
        assertEquals("", v.getModel().getValue("content"));
        editor.setText("<p>hi</p>");
        // Saving copies the editor's HTML into the content field, and reopening the form loads it
        // back into the editor.
        v.invokeOperation("save");
        DynamicObject saved = MemoryStore.get("srm_srmhelp", v.getModel().getDataEntity().getPkValue());
        assertEquals("<p>hi</p>", saved.getString("content"));
        FormView reopened = open("srm_srmhelp", saved.getPkValue());
        assertEquals("<p>hi</p>", ((RichTextEditor) reopened.getControl("richtexteditorap")).getText());
    }

    @Test
    void helpQueryShowsTheArticleOrSaysItIsGone() {
        DynamicObject help = save("srm_srmhelp", "name", "Guide", "billno", "H1", "biztype", "1", "billstatus", "C", "content", "<b>x</b>");
        // The attachment is linked by form id, the help's pk as a string, and the panel key, which
        // is how the query view finds it.
        save("bos_attachment", "formid", "srm_srmhelp", "interid", String.valueOf(help.getPkValue()), "attachkey", "attachmentpanel", "name", "a.pdf");
        FormView v = view("srm_srmhelp_query");
        // The query view takes the article id from the noticeId custom param, so the param must be
        // set before open.
        v.getFormShowParameter().setCustomParam("noticeId", String.valueOf(help.getPkValue()));
        v.open(null);
        assertEquals("Guide", v.getModel().getValue("name"));
        assertEquals("1", v.getModel().getValue("biztype1"));
        assertEquals("<b>x</b>", ((Html) v.getControl("htmlap")).getConent());
        assertEquals("a.pdf", ((kd.bos.form.control.AttachmentPanel) v.getControl("attachmentpanel")).getAttachmentData().get(0).get("name"));
        // The article is shown read-only, and loading it leaves the model unchanged.
        assertEquals(kd.bos.bill.OperationStatus.VIEW, v.getStatus());
        assertFalse(v.getModel().isDataChanged());
        FormView gone = view("srm_srmhelp_query");
        // A non-numeric noticeId produces exactly one notification instead of opening an article.
        gone.getFormShowParameter().setCustomParam("noticeId", "abc");
        gone.open(null);
        assertEquals(1, gone.notifications.size());
        // Opening the view with a pk instead of noticeId shows the same content.
        FormView own = open("srm_srmhelp_query", help.getPkValue());
        assertEquals("<b>x</b>", ((Html) own.getControl("htmlap")).getConent());
    }

    @Test
    void helpQueryListShowsEnabledSupplierHelp() {
        // The list keeps rows with status "1" and biztype1 of "1" or "2"; the "3" row and the
        // disabled row are left out.
        save("srm_srmhelp", "name", "s", "biztype1", "1", "status", "1");
        save("srm_srmhelp", "name", "both", "biztype1", "2", "status", "1");
        save("srm_srmhelp", "name", "pur", "biztype1", "3", "status", "1");
        save("srm_srmhelp", "name", "off", "biztype1", "1", "status", "0");
        FormView list = view("srm_srmhelp_query");
        list.openList();
        assertEquals("s,both", list.listRows.stream().map(r -> r.getString("name")).collect(Collectors.joining(",")));
    }

    /** A new form of that id with that many entry rows, saved: whether the save ran. */
    private static boolean saveWithRows(String form, int rows) {
        FormView v = open(form, null);
        ((kd.bos.entity.datamodel.AbstractFormDataModel) v.getModel()).batchCreateNewEntryRow("entryentity", rows);
        // A save counts as run only if the operation succeeded and showed no message.
        return v.invokeOperation("save").isSuccess() && v.messages.isEmpty();
    }

    @Test
    void linksCarouselsAndThemesAreCappedOnSave() {
        // Links allow at most 9 rows and carousels at most 6; one row more blocks the save.
        assertTrue(saveWithRows("srm_link", 9));
        assertFalse(saveWithRows("srm_link", 10));
        assertTrue(saveWithRows("srm_compcarousel", 6));
        assertFalse(saveWithRows("srm_compcarousel", 7));
        FormView theme = open("srm_theme", null);
        // Saving a theme fails with no row, with two rows, and with one row that has no theme; it
        // passes only when one row has a theme, and the three notifications appear in that order.
        assertFalse(theme.clickItem("bar_save", "save"));
        theme.getModel().createNewEntryRow("entryentity");
        theme.getModel().createNewEntryRow("entryentity");
        assertFalse(theme.clickItem("bar_save", "save"));
        theme.getModel().deleteEntryRow("entryentity", 1);
        assertFalse(theme.clickItem("bar_save", "save"));
        theme.getModel().setValue("theme", "blue", 0);
        assertTrue(theme.clickItem("bar_save", "save"));
        assertEquals(Arrays.asList("请添加主题", "只能新增一条主题。", "请选择主题"), theme.notifications);
    }

    private static void grant(String entity, String permItem) {
        // Inserts an org permission for user 1 on org 1 for that entity and permission item.
        save("perm_orgperm", "user", 1L, "entity", entity, "permitem", permItem, "org", 1L);
    }

    @Test
    void componentListAddsModifiesAndDeletesUnderLeafGroups() {
        DynamicObject form = save("bos_entityobject", "number", "srm_logo");
        // The leaf group's compobject names the srm_logo entity, which decides the form that "new"
        // opens.
        DynamicObject leaf = save("srm_portal_compgroup", "name", "leaf", "isleaf", "1", "compobject", form);
        DynamicObject inner = save("srm_portal_compgroup", "name", "inner", "isleaf", "0");
        DynamicObject comp = save("srm_logo", "group", leaf);
        save("srm_portal_component", "id", comp.getPkValue(), "group", leaf);
        FormView list = view("srm_portal_component");
        list.openList();
        // Without the permission, "new" throws instead of returning false.
        assertThrows(KDBizException.class, () -> list.clickItem("tblnew", "new"));
        grant("srm_portal_component", "47150e89000000ac");
        // After the grant, "new" still fails when no group is selected or when the selected group
        // is not a leaf; by then two notifications have been shown.
        assertFalse(list.clickItem("tblnew", "new"));
        list.clickNode(String.valueOf(inner.getPkValue()));
        list.clickItem("tblnew", "new");
        assertEquals(2, list.notifications.size());
        list.clickNode(String.valueOf(leaf.getPkValue()));
        list.clickItem("tblnew", "new");
        BillShowParameter added = (BillShowParameter) list.shownForms.get(0);
        assertEquals("srm_logo", added.getFormId());
        assertEquals(BillOperationStatus.ADDNEW, added.getBillStatus());
        // The new component form receives the selected leaf group's pk as group_id.
        assertEquals(leaf.getPkValue(), added.getCustomParam("group_id"));
        // A second component is saved before the child closes, so the refresh on close lists two
        // rows.
        save("srm_portal_component", "group", leaf);
        list.closeChild(added, null);
        assertEquals(2, list.listRows.size());
        grant("srm_portal_component", "4715a0df000000ac");
        // With the second permission item granted, a hyperlink click opens the component's own pk
        // as the third shown form.
        list.select(comp.getPkValue()).clickItem("tblmodify", "modify");
        list.clickListHyperLink("number", comp.getPkValue());
        assertEquals(comp.getPkValue(), ((BillShowParameter) list.shownForms.get(2)).getPkId());
        // Modifying a pk that does not exist shows the no-matching-record notification.
        list.select(12345L).clickItem("tblmodify", "modify");
        assertEquals("没有符合条件的记录，不能处理。", list.notifications.get(2));
        // Delete asks once; answering Yes removes the srm_logo record and runs srm_logo's delete
        // operation, which OperationServiceHelper.RUNS records.
        list.select(comp.getPkValue()).clickItem("tbldel", "delete");
        assertEquals(1, list.confirms.size());
        list.answer(MessageBoxResult.Yes, null);
        assertNull(MemoryStore.get("srm_logo", comp.getPkValue()));
        assertTrue(kd.bos.servicehelper.operation.OperationServiceHelper.RUNS.contains("srm_logo:delete"));
    }

    @Test
    void portalConfigPrefillsComponentsAndOpensOneWhileNoneIsOpen() {
        save("bos_org", "id", 1L, "name", "HQ");
        save("srm_compconfig", "number", "C1", "name", "old", "enable", "1");
        // Both configs are enabled, and the one saved last, C2, is the one the new form loads.
        save("srm_compconfig", "number", "C2", "name", "newest", "enable", "1");
        String[] forms = {"srm_logo", "srm_compcarousel", "srm_tender"};
        for (String f : forms) {
            save("srm_component", "number", f);
        }
        FormView v = open("srm_compconfig", null);
        assertEquals("newest", v.getModel().getValue("name"));
        // One entry row is prefilled per srm_component record, in save order.
        assertEquals("srm_logo,srm_compcarousel,srm_tender", v.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("component.number")).collect(Collectors.joining(",")));
        // The operation column throws until the config permission is granted.
        assertThrows(KDBizException.class, () -> v.clickRow("entryentity", 1, "operation"));
        grant("srm_compconfig", "4715a0df000000ac");
        v.clickRow("entryentity", 1, "operation");
        // A second operation click while a component form is still open shows nothing; after the
        // child closes, the same click opens srm_tender.
        v.clickRow("entryentity", 2, "operation");
        assertEquals(1, v.shownForms.size());
        assertEquals("srm_compcarousel", v.shownForms.get(0).getFormId());
        v.closeChild(v.shownForms.get(0), null);
        v.clickRow("entryentity", 2, "operation");
        assertEquals("srm_tender", v.shownForms.get(1).getFormId());
    }

    @Test
    void rowAttachmentsOpenInAPopUpAndComeBack() {
        save("srm_compconfig", "number", "C1");
        FormView v = open("srm_compconfig", null);
        v.getModel().createNewEntryRow("entryentity");
        // Row 0's multi-value attachment field holds ids 7 and 8, which the popup must receive.
        v.getModel().setValue("attachment", new Object[]{7L, 8L}, 0);
        v.clickHyperLink("entryentity", "attachment", 0);
        FormShowParameter shown = v.shownForms.get(0);
        assertEquals("srm_compconfig_attachment", shown.getFormId());
        // The popup gets the current ids as "v", a cap of 5 files, and the parent entry key.
        assertEquals(Arrays.asList(7L, 8L), shown.getCustomParam("v"));
        assertEquals(5, (int) shown.getCustomParam("maxAtmCount"));
        assertEquals("entryentity", shown.getCustomParam("parent"));
        // The return map must carry isChanged, the new ids as data, and the row index r; closing
        // with it replaces row 0's attachments with id 9.
        Map<String, Object> back = new java.util.HashMap<>();
        back.put("isChanged", true);
        back.put("data", Collections.singletonList(9L));
        back.put("r", 0);
        v.closeChild(shown, back);
        assertEquals(9L, v.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("attachment").get(0).get("fbasedataid_id"));
    }

    @Test
    void configAttachmentsAndFieldsNeedModifyPermission() {
        FormView v = open("srm_compconfig_attachment", null);
        AttachmentEdit edit = v.getControl("attachmentfield");
        BeforeAttachmentUploadEvent upload = new BeforeAttachmentUploadEvent(edit);
        // Without the permission, the upload listener throws and also marks the event cancelled,
        // and editing a field throws.
        assertThrows(KDBizException.class, () -> edit.getBeforeUploadListeners().get(0).beforeAttachmentUpload(upload));
        assertTrue(upload.isCancel());
        assertThrows(KDBizException.class, () -> v.getModel().setValue("name", "x"));
        grant("srm_compconfig", "4715a0df000000ac");
        BeforeAttachmentUploadEvent allowed = new BeforeAttachmentUploadEvent(edit);
        edit.getBeforeUploadListeners().get(0).beforeAttachmentUpload(allowed);
        assertFalse(allowed.isCancel());
        v.getModel().setValue("name", "y");
        assertEquals("y", v.getModel().getValue("name"));
    }

    @Test
    void announcementFieldsArePresetProtectedAndCheckedOnSave() {
        // Both forms are registered as bos_entityobject rows so that the noticeform field can
        // refer to them.
        save("bos_entityobject", "id", "sou_notice", "number", "sou_notice");
        save("bos_entityobject", "id", "bid_announcement", "number", "bid_announcement");
        save("sou_notice", "noticetitle", "n", "org", 1L, "billdate", "2026-01-01");
        save("bid_announcement", "annotitle", "a", "org", 1L, "publishdate", "2026-01-01");
        FormView v = open("srm_biganno", null);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = v.getModel().getEntryEntity("showfiledentry");
        // Four preset field rows are created, and row 2's second sub-row points at sou_notice.
        assertEquals("noticename,status,orgname,publishtime", rows.stream().map(r -> r.getString("fieldnumber")).collect(Collectors.joining(",")));
        assertEquals("sou_notice", rows.get(2).getDynamicObjectCollection("subentryentity").get(1).getString("noticeform.number"));
        // The fieldnumber of preset row 1 is locked.
        assertFalse(v.enabled.get("fieldnumber#1"));
        // Deleting an entry fails with no row selected and again on preset row 1, giving two
        // messages.
        assertFalse(v.clickItem("del", "deleteentry"));
        v.clickRow("showfiledentry", 1, null);
        assertFalse(v.clickItem("del", "deleteentry"));
        assertEquals(2, v.messages.size());
        v.clickRow("showfiledentry", 0, null);
        // Sub-rows stay editable and deletable on row 0.
        assertTrue(v.enabled.get("noticeform#1"));
        assertTrue(v.clickItem("del", "deletesubentry"));
        // The F7 on noticeform carries a filter whose values are the two registered form numbers.
        kd.bos.orm.query.QFilter notIn = v.selectF7("noticeform", 0).getCustomQFilters().get(0);
        assertEquals(Arrays.asList("bid_announcement", "sou_notice"), notIn.getValue());
        assertTrue(v.invokeOperation("save").isSuccess());
        // A noticefield that the referenced form lacks makes save fail with a notification naming
        // the form and the field.
        rows.get(0).getDynamicObjectCollection("subentryentity").get(0).set("noticefield", "nosuch");
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("“bid_announcement”表单不存在字段：nosuch。", v.notifications.get(0));
    }
}
