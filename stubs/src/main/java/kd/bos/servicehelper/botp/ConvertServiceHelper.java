/*
 * Stand-in of the host platform: bill conversion (push) over the store. A conversion rule is a
 * stored "botp_convertrule" (source, target, fieldmap): fieldmap lists "sourcefield=targetfield"
 * pairs, comma separated; "id=field" links the target to its source object.
 */
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    /** Converts each chosen source bill by the rule and saves the targets; a source without rule or record fails. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("botp_convertrule", "fieldmap", new QFilter[]{
                new QFilter("source", "=", args.getSourceEntityNumber()), new QFilter("target", "=", args.getTargetEntityNumber())});
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = MemoryStore.get(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (rule == null || source == null) {
                result.getBillReports().add(new SourceBillReport(rule == null
                        ? ResManager.loadKDString("没有可用的转换规则。", "ConvertServiceHelper_0", "bos-botp")
                        : ResManager.loadKDString("源单不存在。", "ConvertServiceHelper_1", "bos-botp")));
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (String pair : rule.getString("fieldmap").split(",")) {
                String[] names = pair.split("=");
                String from = names[0].trim();
                target.set(names[1].trim(), "id".equals(from) ? source : source.get(from));
            }
            result.getTargetBillIds().add(MemoryStore.save(target));
        }
        result.setSuccess(result.getBillReports().isEmpty());
        return result;
    }
}
