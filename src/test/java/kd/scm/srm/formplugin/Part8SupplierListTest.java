/*
 * Tests of the supplier list, the supplier user list and SrmSupplierAssignPlugin. The lists are
 * opened past the licence check, then rows are selected and items or operations run. Results are
 * read from the list rows, notifications, confirms, shown forms and the MemoryStore. rule saves
 * the bd_supplier-to-srm_supplier conversion rule; syncAllNewMasterDataSuppliers shows that
 * without it a sync posts nothing. bd saves an enabled, audited master-data supplier whose number
 * is its name plus "1".
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.srm.formplugin.list.SrmSupplierAssignPlugin;
import kd.sdk.scm.common.extpoint.ISupChgFilterService;

class Part8SupplierListTest extends Fixture {
    /** The supplier list behind its licence check. */
    private static FormView list() {
        return view("srm_supplier").listBehindLicence();
    }

    private static void rule() {
        // The id goes to supplier; name, number, credit code and create org are copied under the
        // same names.
        save("botp_convertrule", "source", "bd_supplier", "target", "srm_supplier",
                "fieldmap", "id=supplier,name=name,number=number,societycreditcode=societycreditcode,createorg=createorg");
    }

    private static DynamicObject bd(String name, String code, DynamicObject org, String type) {
        return save("bd_supplier", "name", name, "number", name + "1", "societycreditcode", code, "createorg", org, "enable", "1",
                "status", "C", "type", type);
    }

    @Test
    void licenceRefusesTheSupplierAndUserLists() {
        // Opened without the licence step, both lists refuse to open, and the supplier list gives
        // the no-licence message.
        FormView v = view("srm_supplier");
        assertFalse(v.openList());
        assertEquals("没有该功能的许可，无法打开。", v.messages.get(0));
        assertFalse(view("srm_user").openList());
    }

    @Test
    void listShowsAuditedSuppliersOfEnabledStatusesButRegister() {
        DynamicObject ok = save("bd_supplierstatus", "enable", "1"), off = save("bd_supplierstatus", "enable", "0");
        DynamicObject reg = save("bd_supplierstatus", "id", SupplierLifeCycleConstant.SUPSTATUS_REGISTER, "enable", "1");
        // Only "a" is listed: b has the register status, c has a disabled status and d is not
        // audited.
        save("srm_supplier", "name", "a", "status", "C", "supplier_status", ok);
        save("srm_supplier", "name", "b", "status", "C", "supplier_status", reg);
        save("srm_supplier", "name", "c", "status", "C", "supplier_status", off);
        save("srm_supplier", "name", "d", "status", "A", "supplier_status", ok);
        FormView v = list();
        v.refresh();
        assertEquals("a", names(v.listRows));
    }

    @Test
    void lifeCycleButtonsPushABillForOneSupplierAndOpenIt() {
        DynamicObject sup = save("srm_supplier", "name", "s", "createorg", save("bos_org", "name", "HQ"));
        // An older audited quit bill exists, so the bill pushed next is found at index 1.
        save("srm_supquit", "supplier", sup, "auditstatus", "C", "createtime", new Date(0));
        FormView v = list().select(sup.getPkValue());
        // With one supplier selected, the quit item pushes a bill, copies the supplier's org HQ
        // into it and opens it for edit.
        assertTrue(v.clickItem("tbl_change_quit", null));
        DynamicObject quit = MemoryStore.find("srm_supquit").get(1);
        assertEquals("HQ", quit.getString("org.name"));
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        assertEquals(quit.getPkValue(), shown.getPkId());
        assertEquals(BillOperationStatus.EDIT, shown.getBillStatus());
        // The new quit bill is still unfinished, so a second push is refused.
        v.clickItem("tbl_change_quit", null);
        assertEquals("该供应商存在未完成的同类单据，请先处理。", v.notifications.get(0));
        // With two rows selected, the black-list item only posts the one-row message. The total of
        // 2 is the two quit bills, with no black-list bill.
        assertTrue(v.select(sup.getPkValue(), 5L).clickItem("tbl_change_black", null));
        assertEquals("只能选择一条数据。", v.notifications.get(1));
        assertEquals(2, MemoryStore.find("srm_supquit").size() + MemoryStore.find("srm_blackenterprise").size());
    }

    @Test
    void changeDataChecksOrgStatusAndExtensionsThenOpensTheChangeForm() {
        DynamicObject org = save("bos_org", "name", "A");
        DynamicObject sup = save("srm_supplier", "auditstatus", "C", "name", "s", "createorg", org);
        DynamicObject rejected = save("srm_supplier", "auditstatus", "A", "name", "r");
        FormView v = list();
        // With nothing selected, the operation fails and posts no notification.
        assertFalse(v.invokeOperation("tblchange").isSuccess());
        assertTrue(v.notifications.isEmpty());
        v.select(rejected.getPkValue()).invokeOperation("tblchange");
        // The app parameter changebyorg "B" together with a verifyOrg list that lacks the
        // supplier's org gives the org refusal.
        save("bos_appparameter", "appid", "XV1IC150UR4", "changebyorg", "B");
        v.getPageCache().put("verifyOrg", "999");
        v.select(sup.getPkValue()).invokeOperation("tblchange");
        v.getPageCache().put("verifyOrg", "999," + org.getPkValue());
        // The registered extension refuses the audited supplier in the right org, and its message
        // includes the supplier id.
        PluginProxy.register("SCM_SRM_SRMSUPCHGFILTERSERVICE_EXT", (ISupChgFilterService) id -> {
            Map<String, Object> refused = new HashMap<>();
            refused.put("success", false);
            refused.put("message", "locked " + id);
            return refused;
        });
        v.invokeOperation("tblchange");
        // Once the extension is cleared, the next run passes every check and opens srm_supplierchg
        // on the supplier.
        PluginProxy.clear();
        assertEquals(Arrays.asList("注册驳回状态的供应商不能进行资料变更。", "当前业务组织不是该供应商的创建组织，无法发起变更。",
                "locked " + sup.getPkValue()), v.notifications);
        assertTrue(v.shownForms.isEmpty());
        assertTrue(v.invokeOperation("tblchange").isSuccess());
        BillShowParameter shown = (BillShowParameter) v.shownForms.get(0);
        assertEquals("srm_supplierchg/" + sup.getPkValue(), shown.getFormId() + "/" + shown.getPkId());
    }

    @Test
    void syncChosenMasterDataSuppliersAfterAConfirm() {
        rule();
        DynamicObject org = save("bos_org", "name", "HQ");
        DynamicObject a = bd("A", "CA", org, "3"), b = bd("B", "CB", org, "2"), old = save("bd_supplier", "name", "Old", "number", "O1",
                "societycreditcode", "CO", "createorg", org);
        save("srm_supplier", "supplier", old, "societycreditcode", "CO", "createorg", org);
        FormView v = list();
        v.invokeOperation("syncbdsupplier");
        ListShowParameter lookup = (ListShowParameter) v.shownForms.get(0);
        assertEquals(Long.valueOf(1L), lookup.getUseOrgId());
        // The lookup uses org 1 and lists only A and B. Old is not listed.
        assertEquals("A,B", names(FormView.listRows("bd_supplier", lookup)));
        // A null close, meaning no choice, shows no confirm.
        v.closeChild(lookup, null);
        assertTrue(v.confirms.isEmpty());
        // When the only chosen supplier already has an srm_supplier, the confirm says there is
        // nothing to sync.
        v.closeChild(lookup, chosen(old));
        assertEquals("所选的供应商都已存在于供应商库中，无需同步。", v.confirms.get(0));
        v.closeChild(lookup, chosen(a, b, old));
        assertTrue(v.confirms.get(1).contains("Old(O1)"));
        // Answering Yes syncs A and B. Type "3" becomes "5", "2" becomes "8", and auditor 1 is
        // set. Old's existing row keeps a null type and auditor 0.
        v.answer(MessageBoxResult.Yes);
        assertEquals("共2条数据，同步成功2条。", v.confirms.get(2));
        assertEquals("CA/5/1;CB/8/1;CO/null/0;", MemoryStore.find("srm_supplier").stream().map(s -> s.getString("societycreditcode") + "/"
                + s.getString("type") + "/" + s.getLong("auditor_id") + ";").sorted().collect(Collectors.joining()));
    }

    private static ListSelectedRowCollection chosen(DynamicObject... rows) {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (DynamicObject r : rows) {
            // Only the primary key goes into each selected row.
            c.add(new ListSelectedRow(r.getPkValue()));
        }
        return c;
    }

    @Test
    void syncAllNewMasterDataSuppliers() {
        DynamicObject org = save("bos_org", "name", "HQ");
        bd("A", "CA", org, "4");
        // NoCode has an empty credit code. Twin's code CT already exists in srm_supplier.
        bd("NoCode", "", org, "1");
        bd("Twin", "CT", org, "1");
        save("srm_supplier", "societycreditcode", "CT", "createorg", org);
        FormView v = list();
        v.invokeOperation("syncsupplier");
        assertTrue(v.notifications.isEmpty());
        rule();
        v.invokeOperation("syncsupplier");
        // Only A is synced, and its type "4" is stored as "7" in the new row that follows the
        // existing CT row.
        assertEquals("已完成 1 条供应商主数据同步。", v.notifications.get(0));
        assertEquals("7", MemoryStore.find("srm_supplier").get(1).getString("type"));
        v.invokeOperation("syncsupplier");
        assertEquals("暂无可同步供应商主数据。", v.notifications.get(1));
    }

    @Test
    void viewPortraitOfTheChosenSupplier() {
        DynamicObject sup = save("srm_supplier", "name", "s");
        FormView v = list();
        // Without a selection nothing opens; with one row, srm_portrait opens with the supplier's
        // pk as billid.
        v.invokeOperation("viewportrait");
        assertTrue(v.shownForms.isEmpty());
        v.select(sup.getPkValue()).invokeOperation("viewportrait");
        assertEquals("srm_portrait", v.shownForms.get(0).getFormId());
        assertEquals(sup.getPkValue(), v.shownForms.get(0).getCustomParam("billid"));
    }

    @Test
    void userListDeletesOneUserAtATime() {
        DynamicObject x = save("srm_user", "name", "x"), y = save("srm_user", "name", "y");
        FormView v = view("srm_user").listBehindLicence();
        v.invokeOperation("delete");
        // Both an empty selection and a selection of two rows are refused with the same message.
        v.select(x.getPkValue(), y.getPkValue()).invokeOperation("delete");
        assertEquals(Arrays.asList("只能选择一条数据操作。", "只能选择一条数据操作。"), v.notifications);
        v.select(x.getPkValue()).invokeOperation("delete");
        assertEquals("y", names(MemoryStore.find("srm_user")));
    }

    @Test
    void masterDataSuppliersFollowRightsAssignmentAndStrategyOfSrmSuppliers() {
        DynamicObject orgA = save("bos_org", "name", "A"), orgB = save("bos_org", "name", "B");
        DynamicObject bd = save("bd_supplier", "number", "S1", "createorg", orgB, "ctrlstrategy", "1");
        DynamicObject other = save("bd_supplier", "number", "S1", "createorg", orgB, "ctrlstrategy", "2");
        DynamicObject s1 = save("srm_supplier", "supplier", bd, "createorg", orgA, "ctrlstrategy", "1");
        DynamicObject s2 = save("srm_supplier", "createorg", orgB);
        SrmSupplierAssignPlugin p = new SrmSupplierAssignPlugin();
        // s1 is linked to bd and s2 is linked to nothing. The check returns no errors and moves
        // bd's create org to s1's org A.
        assertTrue(p.afterPermChangeCheck(Arrays.asList((Long) s1.getPkValue(), (Long) s2.getPkValue())).isEmpty());
        assertEquals("A", MemoryStore.get("bd_supplier", bd.getPkValue()).getString("createorg.name"));
        Long org2 = 2L, org3 = 3L, s1Id = (Long) s1.getPkValue();
        // Assigning s1 to orgs 2 and 3 writes two bos_assign rows whose dataid is the linked
        // bd_supplier.
        assertTrue(p.assignCheckWithDetail(Arrays.asList(s1Id), Arrays.asList(org2, org3)).isEmpty());
        assertEquals("[2, 3]", MemoryStore.find("bos_assign").stream().map(r -> r.getLong("orgid")).collect(Collectors.toList()).toString());
        assertEquals(bd.getPkValue(), MemoryStore.find("bos_assign").get(0).get("dataid"));
        // Unassigning the pair (s1, org 2) leaves only the row for org 3.
        assertTrue(p.unAssignCheckWitchDetail(Arrays.<Long[]>asList(new Long[]{s1Id, org2})).isEmpty());
        assertEquals(1, MemoryStore.find("bos_assign").size());
        // The new strategy reaches only the linked bd_supplier. other shares the number S1 but
        // keeps "2".
        p.afterChangeCtrlStrategy("srm_supplier", Arrays.asList(s1Id), "5");
        assertEquals("5", MemoryStore.get("bd_supplier", bd.getPkValue()).getString("ctrlstrategy"));
        assertEquals("2", MemoryStore.get("bd_supplier", other.getPkValue()).getString("ctrlstrategy"));
    }
}
