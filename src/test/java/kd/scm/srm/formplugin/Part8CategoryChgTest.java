/*
 * Tests the category change bill form srm_categorychg against the in-memory store, using the save
 * and open helpers inherited from Fixture. Before each test, library() seeds one supplier with
 * four library rows in org and one row in a second org. Each test then opens a bill through
 * bill(), drives it by setting values, invoking operations and opening or picking F7 lookups. It
 * checks the entry rows, flattened by rows(), along with control states, notifications and the
 * page cache.
 */
package kd.scm.srm.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.TimeServiceHelper;

class Part8CategoryChgTest extends Fixture {
    /**
     * Every library row is valid from d1 to d2, with d1 earlier than d2, so the tests can tell
     * copied dates apart from defaults and from edited dates.
     */
    private final Date d1 = new Date(1000000L), d2 = new Date(2000000L);
    /**
     * These are reassigned before each test, so no test sees rows left by another one.
     */
    private DynamicObject org, sup, bp, c1, c2, m1, m2;

    /** A supplier whose library in the org holds category c1 (valid), material m1 of c1 (ongoing), quitted c2 and m2. */
    @BeforeEach
    void library() {
        org = save("bos_org", "name", "O");
        bp = save("bd_bizpartner", "name", "BP");
        sup = save("srm_supplier", "name", "S", "bizpartner", bp);
        c1 = save("bd_materialgroup", "name", "c1");
        c2 = save("bd_materialgroup", "name", "c2");
        m1 = save("bd_material", "name", "m1", "group", c1);
        m2 = save("bd_material", "name", "m2", "group", c2);
        lib(sup, org, "B", c1, null, "2");
        lib(sup, org, "A", c1, m1, "1");
        lib(sup, org, "B", c2, null, "3");
        lib(sup, org, "A", c2, m2, "3");
        // This row lives in a second org, so it never appears in bills for org. It is still the
        // category that addmaterialgroup's lookup offers later.
        lib(sup, save("bos_org", "name", "other"), "B", save("bd_materialgroup", "name", "c3"), null, "2");
    }

    /**
     * A null mat gives a category-level row. Every row shares the d1 to d2 validity.
     */
    private DynamicObject lib(DynamicObject s, DynamicObject o, String type, DynamicObject cat, DynamicObject mat, String status) {
        return save("srm_supcategory", "supplier", s, "org", o, "categorytype", type, "category", cat, "material", mat,
                "auditstatus", status, "effectdate", d1, "expirydate", d2);
    }

    /** A new change bill of the supplier (or another one) in the org. */
    private FormView bill(DynamicObject supplier) {
        // A null primary key opens a new, unsaved bill. Setting the supplier afterwards triggers
        // the library refill.
        FormView v = open("srm_categorychg", null);
        v.getModel().setValue("org", org);
        v.getModel().setValue("supplier", supplier);
        return v;
    }

    /**
     * Each row becomes type:category:material:oldStatus>status, and rows are joined by commas, so
     * the library row for c1 reads "B:c1:null:2>2". A null reference prints as "null", and an
     * empty entry gives "".
     */
    private static String rows(IDataModel m) {
        return m.getEntryEntity("entryentity").stream().map(r -> r.getString("categorytype") + ":" + r.getString("category.name") + ":"
                + r.getString("material.name") + ":" + r.getString("categorystatus_old") + ">" + r.getString("categorystatus"))
                .collect(Collectors.joining(","));
    }

    @Test
    void defaultsOnNewAndOnLoad() {
        // The parameter row is stored before the bill opens, and with it the test expects the
        // orgstatus control to be hidden.
        save("bos_appparameter", "appid", "XV1IC150UR4", "iscategory", true);
        FormView v = bill(sup);
        // A new bill starts with auditstatus "A" and initiator "0".
        assertEquals("A/0", v.getModel().getValue("auditstatus") + "/" + v.getModel().getValue("initiator"));
        assertEquals(false, v.visible.get("orgstatus"));
        v.invokeOperation("addmaterialgroup");
        v.invokeOperation("save");
        // The saved bill is reopened from the store by its primary key, so the enabled states
        // below come from loading it, not from editing it.
        FormView loaded = open("srm_categorychg", v.getModel().getDataEntity().getPkValue());
        // Row 0 is the type B library row for c1, row 1 is the type A row for m1, and row 2 was
        // added by addmaterialgroup. The type B row keeps its category editable and its material
        // locked, the type A row the reverse, and the added row has its status locked.
        assertEquals("true/false/false/true/false", loaded.enabled.get("category#0") + "/" + loaded.enabled.get("material#0") + "/"
                + loaded.enabled.get("category#1") + "/" + loaded.enabled.get("material#1") + "/" + loaded.enabled.get("categorystatus#2"));
        // A null here means the form never set the lock for that cell, which differs from an
        // explicit true or false.
        assertNull(loaded.enabled.get("categorystatus#0"));
    }

    @Test
    void supplierAndOrgRefillTheLibraryRows() {
        // With no supplier, the bill has no rows.
        FormView v = bill(null);
        IDataModel m = v.getModel();
        assertEquals("", rows(m));
        m.setValue("supplier", sup);
        // Only org's rows with status 2 and 1 are loaded, while the c2 rows with status 3 and the
        // other org's row stay out. Each loaded row starts with equal old and new status, and the
        // supplier's business partner is copied into the header.
        assertEquals("B:c1:null:2>2,A:c1:m1:1>1", rows(m));
        assertEquals(bp.getPkValue(), ((DynamicObject) m.getValue("bizpartner")).getPkValue());
        // An org with no library rows empties the entry, and so does clearing the supplier.
        m.setValue("org", save("bos_org", "name", "empty"));
        assertEquals("", rows(m));
        m.setValue("org", org);
        m.setValue("supplier", null);
        assertEquals("", rows(m));
    }

    @Test
    void pickACategoryToChange() {
        // Without a supplier, the category lookup on a row added by changematerialgroup is
        // cancelled with a prompt to choose a supplier and an org first.
        FormView none = bill(null);
        none.invokeOperation("changematerialgroup");
        assertTrue(none.selectF7("category", 0).isCancel());
        assertEquals("请先选择供应商和组织。", none.notifications.get(0));
        // A supplier with no library rows gets a cancelled lookup and a message that its library
        // has no category to change.
        FormView empty = bill(save("srm_supplier", "name", "new"));
        empty.invokeOperation("changematerialgroup");
        assertTrue(empty.selectF7("category", 0).isCancel());
        assertEquals("供应商品类库没有可变更的品类。", empty.notifications.get(0));
        FormView v = bill(sup);
        IDataModel m = v.getModel();
        // Deleting row 0 leaves only the m1 row. The two changematerialgroup calls then add rows 1
        // and 2.
        m.deleteEntryRow("entryentity", 0);
        v.invokeOperation("changematerialgroup");
        v.invokeOperation("changematerialgroup");
        // The lookup offers both library categories of this org, including c2 with status 3, but
        // not the other org's c3.
        assertEquals("c1;c2;", names("bd_materialgroup", v.selectF7("category", 1)));
        // Picking c1 fills row 1 from the library row: type B, old and new status 2, expiry d2,
        // and a supcategory link to that library row. Picking c2 for row 2 copies old status 3 and
        // leaves the new status empty.
        v.pickF7("category", 1, c1);
        v.selectF7("category", 2);
        v.pickF7("category", 2, c2);
        assertEquals("A:c1:m1:1>1,B:c1:null:2>2,B:c2:null:3>null", rows(m));
        assertEquals(d2, m.getValue("expirydate", 1));
        assertEquals("c1", m.getEntryEntity("entryentity").get(1).getString("supcategory.category.name"));
        // Picks on rows added by changematerialgroup leave no addCate entry in the page cache.
        assertNull(v.getPageCache().get("addCate"));
        // A row added by addmaterialgroup offers only c3, which is not in this org's library. The
        // store's third group is c3, because setup saves c1, c2 and then c3.
        v.invokeOperation("addmaterialgroup");
        assertEquals("c3;", names("bd_materialgroup", v.selectF7("category", 3)));
        v.pickF7("category", 3, MemoryStore.find("bd_materialgroup").get(2));
        // The added row shows old status 5 and new status 2, and its status is locked.
        assertEquals("B:c3:null:5>2", rows(m).split(",")[3]);
        assertEquals(false, v.enabled.get("categorystatus#3"));
    }

    /** The names that the lookup opened lists. */
    private static String names(String entity, BeforeF7SelectEvent e) {
        return FormView.listRows(entity, (ListShowParameter) e.getFormShowParameter()).stream().map(r -> r.getString("name") + ";")
                .collect(Collectors.joining());
    }

    @Test
    void pickAMaterialToChange() {
        // With an empty library, the material lookup is cancelled with a message that the library
        // has no material to change.
        FormView empty = bill(save("srm_supplier", "name", "new"));
        empty.invokeOperation("changematerialgroup");
        assertTrue(empty.selectF7("material", 0).isCancel());
        assertEquals("供应商品类库没有可变更的物料。", empty.notifications.get(0));
        FormView v = bill(sup);
        v.invokeOperation("changematerialgroup");
        // The row added after the two library rows offers only m2, while m1 already sits in row 1.
        assertEquals("m2;", names("bd_material", v.selectF7("material", 2)));
        v.pickF7("material", 2, m2);
        // Picking m2 makes the row type A, fills c2 as its category and copies old status 3, while
        // the material stays editable.
        assertEquals("A:c2:m2:3>null", rows(v.getModel()).split(",")[2]);
        assertEquals(true, v.enabled.get("material#2"));
    }

    @Test
    void typeStatusAndDatesStayConsistent() {
        FormView v = bill(sup);
        IDataModel m = v.getModel();
        // Switching row 0 from type B to A clears its category and its note, but keeps status 2>2.
        m.setValue("note", "x", 0);
        m.setValue("categorytype", "A", 0);
        assertEquals("A:null:null:2>2", rows(m).split(",")[0]);
        assertNull(m.getValue("note", 0));
        // After an effect date edit followed by a status change, row 1 still holds d1.
        m.setValue("effectdate", new Date(1500000L), 1);
        m.setValue("categorystatus", "3", 1);
        assertEquals(d1, m.getValue("effectdate", 1));
        // An expiry earlier than the effect date is cleared, and the user is told the expiry date
        // must be later than the effect date.
        m.setValue("expirydate", new Date(500000L), 1);
        assertNull(m.getValue("expirydate", 1));
        assertEquals("“失效日期”必须大于“生效日期”,请重新选择。", v.notifications.get(0));
    }

    @Test
    void unchangedAndIncompleteRowsAreDroppedBeforeSaving() {
        FormView v = bill(sup);
        IDataModel m = v.getModel();
        // Only row 1 is changed (status 1 to 4). Row 0 stays unchanged, and changematerialgroup
        // adds an empty row 2.
        m.setValue("categorystatus", "4", 1);
        v.invokeOperation("changematerialgroup");
        // The toolbar save proceeds, and beforehand the unchanged row 0 and the empty row 2 are
        // removed, so one row remains.
        assertTrue(v.clickItem("bar_save", "save"));
        assertEquals("A:c1:m1:1>4", rows(m));
        v.invokeOperation("save");
        // With initiator "1", unsubmit is refused with a message forbidding revocation of data
        // whose initiator is the supplier. The entry keeps its single row.
        m.setValue("initiator", "1");
        v.invokeOperation("save");
        assertFalse(v.clickItem("bar_unsubmit", "unsubmit"));
        assertEquals("不允许撤销发起方为“供应商”的数据，请调整。", v.notifications.get(0));
        assertEquals(1, m.getEntryRowCount("entryentity"));
    }

    @Test
    void operationsAddRows() {
        FormView v = bill(sup);
        v.invokeOperation("addmaterialgroup");
        IDataModel m = v.getModel();
        // A row from addmaterialgroup gets type B, old status 5 and new status 2, and is valid
        // from today to 2099-12-31.
        assertEquals("B:null:null:5>2", rows(m).split(",")[2]);
        assertEquals(TimeServiceHelper.today(), m.getValue("effectdate", 2));
        assertEquals("2099-12-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(m.getValue("expirydate", 2)));
        v.invokeOperation("changematerialgroup");
        // A row from changematerialgroup is type B with both statuses empty, and the grid
        // selection moves to it at index 3.
        assertEquals("B:null:null:null>null", rows(m).split(",")[3]);
        assertEquals(3, ((EntryGrid) v.getControl("entryentity")).getSelectRows()[0]);
    }
}
