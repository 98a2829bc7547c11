/*
 * Shared rules of the supplier-management bills. deleteRowRule re-links a band table after rows
 * are deleted: the rows run from the highest band to the lowest, the first row's upper bound is
 * open (999999999), and each other row's upper bound is the lower bound of the row above it.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SrmCommUtil {
    private static final BigDecimal MAX_VALUETO = new BigDecimal(999999999);

    public static void deleteRowRule(DynamicObjectCollection rows, String fromField, String toField) {
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set(toField, i == 0 ? MAX_VALUETO : rows.get(i - 1).getBigDecimal(fromField));
        }
    }

    /**
     * The lookup of fieldKey opens only once preFieldKey holds a value (the supplier after the
     * org, for instance); else a tip asks for it first and the lookup stays shut.
     */
    public static void addValidatePreValueBeforeF7Listener(AbstractFormPlugin plugin, String fieldKey, String preFieldKey) {
        BasedataEdit edit = plugin.getView().getControl(fieldKey);
        edit.addBeforeF7SelectListener(e -> {
            Object pre = plugin.getModel().getValue(preFieldKey);
            if (pre == null || "".equals(pre)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先填写{0}。", "SrmCommUtil_0", "scm-srm-common", preFieldKey));
                e.setCancel(true);
            }
        });
    }

    /**
     * The lookup of "aptitudeno" shows the approved qualification reviews (auditstatus C) of the
     * bill's supplier and org.
     */
    public static void addAptitudeNoBeforeF7Listener(AbstractFormPlugin plugin) {
        BasedataEdit edit = plugin.getView().getControl("aptitudeno");
        edit.addBeforeF7SelectListener(e -> {
            DynamicObject bill = plugin.getModel().getDataEntity();
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(
                    new QFilter("supplier.id", "=", bill.get("supplier.id")).and("org.id", "=", bill.get("org.id"))
                            .and("auditstatus", "=", "C"));
        });
    }

    /** The categories of the rows of the submitted or approved bills of the entity that refer to the review. */
    public static Set<Long> getEntryCategory(String entity, Long aptitudeId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "entryentity.category.id as category", new QFilter[]{
                new QFilter("aptitudeno.id", "=", aptitudeId), new QFilter("auditstatus", "in", new String[]{"B", "C"})})) {
            if (row.getLong("category") != 0L) {
                ids.add(row.getLong("category"));
            }
        }
        return ids;
    }

    /** Checks that the current user may add portal components (an org or all orgs granted); else stops with an error. */
    public static boolean isNewPermission() {
        return checkComponentPermission("47150e89000000ac",
                ResManager.loadKDString("用户没有“门户组件”新增权限，请确认。", "SrmCommUtil_1", "scm-srm-common", new Object[0]));
    }

    /** Checks that the current user may modify portal components; else stops with an error. */
    public static boolean isModifyPermission() {
        return checkComponentPermission("4715a0df000000ac",
                ResManager.loadKDString("用户没有“门户组件”修改权限，请确认。", "SrmCommUtil_2", "scm-srm-common", new Object[0]));
    }

    private static boolean checkComponentPermission(String permItemId, String message) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null,
                "srm_portal_component", permItemId);
        if (result.getHasPermOrgs().isEmpty() && !result.hasAllOrgPerm()) {
            throw new KDBizException(message);
        }
        return true;
    }
}
