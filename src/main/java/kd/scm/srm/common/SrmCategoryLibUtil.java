/*
 * The supplier's category library (srm_supcategory): one record per supplier and org for the
 * business scope (no category, no material), and one per category (categorytype "B") or material
 * (categorytype "A") admitted, each with its status in "auditstatus".
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SrmCategoryLibUtil {
    private static final String FIELDS = "id,categorytype,supplier,org,category,material,auditstatus";

    /** The supplier's business-scope record in the org (categoryId 0), or its record of that category; null for none. */
    public static DynamicObject querySupplierCategory(long supplierId, long orgId, long categoryId) {
        if (categoryId != 0L) {
            return querySupplierCategoryOrMaterial(supplierId, orgId, categoryId, "B");
        }
        QFilter filter = new QFilter("supplier.id", "=", supplierId).and("org.id", "=", orgId)
                .and("category", "is null", null).and("material", "is null", null);
        return BusinessDataServiceHelper.loadSingle("srm_supcategory", FIELDS, new QFilter[]{filter});
    }

    /** The supplier's record in the org of the material (type "A") or category (other types); null for none. */
    public static DynamicObject getSupplierCategory(long supplierId, long orgId, long categoryId, long materialId, String categorytype) {
        String type = "A".equals(categorytype) ? "A" : "B";
        return querySupplierCategoryOrMaterial(supplierId, orgId, "A".equals(type) ? materialId : categoryId, type);
    }

    /** Each row of the entry: a material row (type "A") picks its material, a category row its category. */
    public static void setEnableByType(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            boolean material = "A".equals(rows.get(i).getString("categorytype"));
            view.setEnable(material, i, "material");
            view.setEnable(!material, i, "category");
        }
    }

    /** The supplier's record in the org of that material (type "A") or category (type "B"); null for none. */
    public static DynamicObject querySupplierCategoryOrMaterial(long supplierId, long orgId, long id, String type) {
        QFilter filter = new QFilter("supplier.id", "=", supplierId).and("org.id", "=", orgId)
                .and("categorytype", "=", type).and("A".equals(type) ? "material.id" : "category.id", "=", id);
        return BusinessDataServiceHelper.loadSingle("srm_supcategory", FIELDS, new QFilter[]{filter});
    }
}
