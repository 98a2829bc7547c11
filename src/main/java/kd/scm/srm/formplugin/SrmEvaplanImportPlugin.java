/*
 * Checks imported evaluation-plan rows before they are saved. A row with no "org" is checked
 * against the user's current organization: it is dropped, with a logged failure, when that
 * organization lacks the purchasing function or lacks add permission on evaluation plans. The
 * permitted-organization list and the current organization are each read once, before the rows are
 * scanned.
 */
package kd.scm.srm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmOrgUtil;

public class SrmEvaplanImportPlugin extends BatchImportPlugin {
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, final ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // 有评估计划的新增权限的组织
        List<Long> srm_evaplanOrgs = SrmOrgUtil.getAllPurPermissionOrgs("srm_evaplan", "47156aff000000ac");
        // 用户当前组织
        DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id", "=", RequestContext.get().getOrgId())});
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            if (Objects.isNull(data)) {
                continue;
            }
            long orgId = 0L;
            JSONObject org = data.getObject("org", JSONObject.class);
            // Rows that already name an org skip these checks and are saved as imported.
            if (Objects.isNull(org)) {
                orgId = RequestContext.get().getOrgId();
                boolean orgValidSuccess = true;
                // If the current organization's record is not found, rows without an org are kept
                // without any check.
                if (Objects.nonNull(bosOrg)) {
                    boolean fispurchase = bosOrg.getBoolean("fispurchase");
                    Integer rowNum = data.getInteger("rowNum");
                    if (!fispurchase) {
                        // 当前组织没有采购组织职能权限，不允许引入。
                        logger.log(rowNum, ResManager.loadKDString("当前组织没有采购组织职能权限，不允许引入。", "SrmEvaplanImportPlugin_3", "scm-srm-formplugin", new Object[0]));
                        orgValidSuccess = false;
                    }
                    // The permission check runs only when the purchasing function is present, so
                    // each rejected row gets exactly one message.
                    if (fispurchase && !srm_evaplanOrgs.contains(orgId)) {
                        // 当前组织没有评估计划的新增权限，不允许引入。
                        logger.log(rowNum, ResManager.loadKDString("当前组织没有评估计划的新增权限，不允许引入。", "SrmEvaplanImportPlugin_2", "scm-srm-formplugin", new Object[0]));
                        orgValidSuccess = false;
                    }
                    if (!orgValidSuccess) {
                        // The failure is counted on the logger, and the row is removed from
                        // billdatas so it is not saved.
                        logger.fail();
                        iterator.remove();
                    }
                }
            }
        }
    }

}
