/*
 * Lookup filters of the supplier-management bills. Each returns a map: "succed" true with the
 * QFilter in "message", or false with the text to show in "message". Also the values that a bill
 * takes from its supplier, its qualification review and its sample notification.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.util.SrmCommonUtil;

public class SrmBillEditUtil {
    /** Grades of the bill's evaluation type (the grade's group); the type must be chosen first. */
    public static Map<String, Object> getEvaGradeFilter(IDataModel model) {
        DynamicObject evatype = (DynamicObject) model.getValue("evatype");
        if (evatype == null) {
            return result(false, ResManager.loadKDString("请先选择评估类型。", "SrmBillEditUtil_0", "scm-srm-common", new Object[0]));
        }
        return result(true, new QFilter("group", "=", evatype.getPkValue()));
    }

    /**
     * Links the master-data supplier ("bdsupplier") that the typed "name" and "number" (its social
     * credit code) name together. When they name none, the link is cleared quietly so that the
     * typed values stay.
     */
    public static void setSupplier(IDataModel model) {
        String number = (String) model.getValue("number");
        String name = (String) model.getValue("name");
        DynamicObject found = StringUtils.isBlank(number) || StringUtils.isBlank(name) ? null
                : BusinessDataServiceHelper.loadSingle("bd_supplier", "id", new QFilter[]{
                        new QFilter("societycreditcode", "=", number), new QFilter("name", "=", name)});
        if (found != null) {
            model.setValue("bdsupplier", found);
        } else {
            model.beginInit();
            model.setValue("bdsupplier", null);
            model.endInit();
        }
    }

    /**
     * Sets the bill's qualification review: the approved one (auditstatus C) of the bill's supplier
     * and org that asks for this kind of bill (flagField on) and has none yet (hasField off); none
     * when there is no such review.
     */
    public static void setAptitudeNo(IDataModel model, String flagField, String hasField) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject found = null;
        if (bill.getDynamicObject("supplier") != null && bill.getDynamicObject("org") != null) {
            found = BusinessDataServiceHelper.loadSingle("srm_aptitudeexam", "id", new QFilter[]{
                    new QFilter("supplier.id", "=", bill.get("supplier.id")), new QFilter("org.id", "=", bill.get("org.id")),
                    new QFilter("auditstatus", "=", "C"), new QFilter(flagField, "=", true), new QFilter(hasField, "!=", true)});
        }
        model.setValue("aptitudeno", found);
    }

    /** Fills the bill's category rows (category, categorytype, material) from its qualification review; none without one. */
    public static void setCategory(AbstractFormDataModel model) {
        model.deleteEntryData("entryentity");
        DynamicObject aptitude = model.getDataEntity().getDynamicObject("aptitudeno");
        if (aptitude == null) {
            return;
        }
        aptitude = BusinessDataServiceHelper.loadSingle(aptitude.getPkValue(), "srm_aptitudeexam");
        TableValueSetter setter = new TableValueSetter();
        int i = 0;
        for (DynamicObject row : aptitude.getDynamicObjectCollection("entryentity")) {
            setter.set("category", row.getDynamicObject("category"), i);
            setter.set("categorytype", row.getString("categorytype"), i);
            setter.set("material", row.getDynamicObject("material"), i++);
        }
        model.batchCreateNewEntryRow("entryentity", setter);
    }

    /** Sets the sample notification of the bill's qualification review (approved, cfmstatus A, D or E), when there is one. */
    public static void setSampleNotifyNo(IDataModel model) {
        DynamicObject aptitude = model.getDataEntity().getDynamicObject("aptitudeno");
        if (aptitude == null) {
            return;
        }
        DynamicObject notify = BusinessDataServiceHelper.loadSingle("srm_samplenotify", "id", new QFilter[]{
                new QFilter("aptitudeno.id", "=", aptitude.getPkValue()), new QFilter("auditstatus", "=", "C"),
                new QFilter("cfmstatus", "in", new String[]{"A", "D", "E"})});
        if (notify != null) {
            model.setValue("notifyno", notify);
        }
    }

    /** Takes the remark and the sample rows (category, material, unit, qty, senddate) of the bill's sample notification. */
    public static void setSampleInfo(IDataModel model) {
        DynamicObject notify = model.getDataEntity().getDynamicObject("notifyno");
        if (notify == null) {
            return;
        }
        notify = BusinessDataServiceHelper.loadSingle(notify.getPkValue(), "srm_samplenotify");
        model.getDataEntity().set("remark", notify.getString("remark"));
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        rows.clear();
        for (DynamicObject from : notify.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = rows.addNew();
            for (String field : new String[]{"category", "material", "unit", "qty", "senddate"}) {
                row.set(field, from.get(field));
            }
        }
    }

    /** The categories on the rows of the bill's qualification review; fails when it has none. */
    public static Map<String, Object> getAptitudeCategoryFilter(IDataModel model) {
        DynamicObject aptitude = model.getDataEntity().getDynamicObject("aptitudeno");
        Set<Object> ids = new HashSet<>();
        if (aptitude != null) {
            for (DynamicObject row : BusinessDataServiceHelper.loadSingle(aptitude.getPkValue(), "srm_aptitudeexam")
                    .getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("category") != null) {
                    ids.add(row.getDynamicObject("category").getPkValue());
                }
            }
        }
        if (ids.isEmpty()) {
            return result(false, ResManager.loadKDString("所选资质审查单没有品类。", "SrmBillEditUtil_1", "scm-srm-common"));
        }
        return result(true, new QFilter("id", "in", ids));
    }

    /** The materials of the category (its material group). */
    public static QFilter getMaterialFilter(DynamicObject category) {
        return new QFilter("id", "in", materialsOf(category.getPkValue()));
    }

    /** The materials the qualification review admits that no submitted or approved bill of the entity on it holds yet. */
    public static QFilter getMaterialFilter(String entity, Long aptitudeId) {
        return getMaterialFilter(entity, null, aptitudeId);
    }

    /**
     * The same, of one category: a review row with a material admits that material, a row with a
     * category only admits the category's materials.
     */
    public static QFilter getMaterialFilter(String entity, DynamicObject category, Long aptitudeId) {
        Set<Object> ids = new HashSet<>();
        DynamicObject aptitude = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
        for (DynamicObject row : aptitude == null ? new DynamicObjectCollection() : aptitude.getDynamicObjectCollection("entryentity")) {
            DynamicObject rowCategory = row.getDynamicObject("category");
            if (category != null && (rowCategory == null || !rowCategory.getPkValue().equals(category.getPkValue()))) {
                continue;
            }
            if (row.getDynamicObject("material") != null) {
                ids.add(row.getDynamicObject("material").getPkValue());
            } else if (rowCategory != null) {
                ids.addAll(materialsOf(rowCategory.getPkValue()));
            }
        }
        for (DynamicObject used : QueryServiceHelper.query(entity, "entryentity.material.id as material", new QFilter[]{
                new QFilter("aptitudeno.id", "=", aptitudeId), new QFilter("auditstatus", "in", new String[]{"B", "C"})})) {
            ids.remove(used.get("material"));
        }
        return new QFilter("id", "in", ids);
    }

    private static List<Object> materialsOf(Object categoryId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material.id",
                new QFilter[]{new QFilter("group.id", "=", categoryId)})) {
            ids.add(detail.get("material.id"));
        }
        return ids;
    }

    /**
     * Fills the category change rows with the supplier's category library in the org: a row for
     * each category (type "B") or material (type "A") record not quitted or invalid, with its
     * status as both old and new status and its dates. No rows without supplier or org.
     */
    public static void setCategoryChg(AbstractFormDataModel model) {
        model.deleteEntryData("entryentity");
        DynamicObject bill = model.getDataEntity();
        if (bill.getDynamicObject("supplier") == null || bill.getDynamicObject("org") == null) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("srm_supcategory",
                "id,categorytype,category,material,auditstatus,effectdate,expirydate,issourcelist", new QFilter[]{
                        new QFilter("supplier.id", "=", bill.get("supplier.id")), new QFilter("org.id", "=", bill.get("org.id")),
                        new QFilter("categorytype", "in", new String[]{"A", "B"}),
                        new QFilter("auditstatus", "not in", new String[]{SrmCategoryEnum.QUITED.getVal(), SrmCategoryEnum.INVALID.getVal()})});
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < records.length; i++) {
            DynamicObject r = records[i];
            setter.set("categorytype", r.getString("categorytype"), i);
            setter.set("category", r.getDynamicObject("category"), i);
            setter.set("material", r.getDynamicObject("material"), i);
            setter.set("supcategory", r, i);
            setter.set("categorystatus_old", r.getString("auditstatus"), i);
            setter.set("categorystatus", r.getString("auditstatus"), i);
            setter.set("effectdate", r.getDate("effectdate"), i);
            setter.set("expirydate", r.getDate("expirydate"), i);
            setter.set("issourcelist", r.get("issourcelist"), i);
        }
        model.batchCreateNewEntryRow("entryentity", setter);
    }

    /** The categories of the supplier's library in the bill's org that a change may take (all but invalid ones). */
    public static Map<String, Object> getSupOrgCategoryId(IDataModel model) {
        return getSupOrgLibIds(model, "B", "category");
    }

    /** The materials of the supplier's library in the bill's org that a change may take (all but invalid ones). */
    public static Map<String, Object> getSupOrgMaterialId(IDataModel model) {
        return getSupOrgLibIds(model, "A", "material");
    }

    private static Map<String, Object> getSupOrgLibIds(IDataModel model, String type, String field) {
        DynamicObject bill = model.getDataEntity();
        if (bill.getDynamicObject("supplier") == null || bill.getDynamicObject("org") == null) {
            return result(false, ResManager.loadKDString("请先选择供应商和组织。", "SrmBillEditUtil_2", "scm-srm-common"));
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query("srm_supcategory", field + ".id", new QFilter[]{
                new QFilter("supplier.id", "=", bill.get("supplier.id")), new QFilter("org.id", "=", bill.get("org.id")),
                new QFilter("categorytype", "=", type), new QFilter("auditstatus", "!=", SrmCategoryEnum.INVALID.getVal())})) {
            if (r.getLong(field + ".id") != 0L) {
                ids.add(r.getLong(field + ".id"));
            }
        }
        return result(true, ids);
    }

    /** Schemes for the bill's evaluation type, org and category (header fields "evatype", "org", "category"). */
    public static Map<String, Object> getSchemeFilter(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        return getSchemeFilter(SrmCommonUtil.getPkValue(bill.getDynamicObject("evatype")),
                SrmCommonUtil.getPkValue(bill.getDynamicObject("org")), SrmCommonUtil.getPkValue(bill.getDynamicObject("category")));
    }

    /**
     * Audited schemes of the evaluation type that the org and the category may use: a scheme
     * limited to orgs (isorg) or to categories (iscategory) must name them in its scope.
     */
    public static Map<String, Object> getSchemeFilter(long evatypeId, long orgId, long categoryId) {
        if (evatypeId == 0L) {
            return result(false, ResManager.loadKDString("请先选择评估类型。", "SrmBillEditUtil_0", "scm-srm-common", new Object[0]));
        }
        QFilter filter = new QFilter("evatype", "=", evatypeId).and("status", "=", BillStatusEnum.AUDIT.getVal())
                .and(new QFilter("isorg", "!=", true).or("orgscope.fbasedataid.id", "=", orgId))
                .and(new QFilter("iscategory", "!=", true).or("categoryscope.fbasedataid.id", "=", categoryId));
        return result(true, filter);
    }

    /** Index classes of the indexes of the bill's scheme (header field "scheme"). */
    public static Map<String, Object> getIndexClassFilterFromScheme(IDataModel model) {
        return getIndexClassFilterFromScheme(SrmCommonUtil.getPkValue(model.getDataEntity().getDynamicObject("scheme")));
    }

    /** Index classes of the indexes of the scheme ("index.indexclass" of its rows); the scheme must be chosen first. */
    public static Map<String, Object> getIndexClassFilterFromScheme(long schemeId) {
        DynamicObject scheme = schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
        if (scheme == null) {
            return result(false, ResManager.loadKDString("请先选择评估方案。", "SrmBillEditUtil_10", "scm-srm-common", new Object[0]));
        }
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            if (row.get("index.indexclass.id") != null) {
                ids.add(row.get("index.indexclass.id"));
            }
        }
        return result(true, new QFilter("id", "in", ids));
    }

    /**
     * The indexes a scheme may take: enabled ones that are not limited to other evaluation types
     * or orgs than the scheme's ("isevatype"/"evatypescope", "isorg"/"orgscope"); the evaluation
     * type must be chosen first.
     */
    public static Map<String, Object> getIndexFilter(IDataModel model) {
        DynamicObject evatype = (DynamicObject) model.getValue("evatype");
        if (evatype == null) {
            return result(false, ResManager.loadKDString("请先选择评估类型。", "SrmBillEditUtil_0", "scm-srm-common"));
        }
        QFilter filter = new QFilter("enable", "=", "1")
                .and(new QFilter("isevatype", "!=", true).or("evatypescope.fbasedataid.id", "=", evatype.getPkValue()));
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            filter.and(new QFilter("isorg", "!=", true).or("orgscope.fbasedataid.id", "=", org.getPkValue()));
        }
        return result(true, filter);
    }

    /** The index classes ("indexclass") of the indexes on the scheme's rows; there must be one. */
    public static Map<String, Object> getIndexClassFilter(IDataModel model) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            if (row.get("index.indexclass.id") != null) {
                ids.add(row.get("index.indexclass.id"));
            }
        }
        if (ids.isEmpty()) {
            return result(false, ResManager.loadKDString("请先录入评估指标。", "SrmBillEditUtil_6", "scm-srm-common"));
        }
        return result(true, new QFilter("id", "in", ids));
    }

    private static Map<String, Object> result(boolean succed, Object message) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("succed", succed);
        map.put("message", message);
        return map;
    }

    /** The scene inspection ("sceneno") must be given when the bill's qualification review asks for one ("isscene"). */
    public static void setScenenoMustinput(IDataModel model, kd.bos.form.IFormView view) {
        DynamicObject aptitude = model.getDataEntity().getDynamicObject("aptitudeno");
        kd.bos.form.field.FieldEdit sceneno = view.getControl("sceneno");
        sceneno.setMustInput(aptitude != null && aptitude.getBoolean("isscene"));
    }
}
