/*
 * Stand-in of the host platform: runs an operation on the in-memory store. Its type, as the
 * entity's metadata declares it (else its key), says what it does: save, submit, audit, unsubmit
 * and unaudit save the bills with their status ("billstatus" A, B or C), as they stand after its
 * plug-ins' beginOperationTransaction; delete removes them; any other type succeeds with no
 * change. The operation plug-ins that the entity's metadata binds to the operation run around it,
 * in the host's order. An operation on a bill whose lock of that operation another user holds
 * (MutexHelper) fails.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    /** Every operation run, as "entity:key", in order. */
    public static final List<String> RUNS = new ArrayList<>();
    /** The options each run of RUNS was given, in the same order (their variables are what the host hands the operation). */
    public static final List<OperateOption> RUN_OPTIONS = new ArrayList<>();

    public static void clear() {
        RUNS.clear();
        RUN_OPTIONS.clear();
    }

    private static AbstractOperationServicePlugIn newPlugin(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = MemoryStore.get(entity, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operateKey, entity, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        RUNS.add(entity + ":" + operateKey);
        OperateOption opt = option == null ? OperateOption.create() : option;
        RUN_OPTIONS.add(opt);
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            if (MutexHelper.LOCKS.contains(entity + "/" + bill.getPkValue() + "/" + operateKey)) {
                result.setSuccess(false); // another user holds the bill's lock of this operation
                result.setMessage("locked");
                return result;
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String[] line : EntityMetadataCache.getFormLines(entity, "plugin")) {
            if (line.length > 1 && line[1].equals(operateKey)) {
                AbstractOperationServicePlugIn p = newPlugin(line[0]);
                p.initialize(opt, result);
                plugins.add(p);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        BeforeOperationArgs before = new BeforeOperationArgs(operateKey, bills);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, bills)));
        Map<String, Object> declared = EntityMetadataCache.getOperation(entity, operateKey);
        String type = declared == null ? operateKey : (String) declared.get("type");
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C"
                : "unsubmit".equals(type) || "unaudit".equals(type) ? "A" : null;
        for (DynamicObject bill : bills) {
            if ("delete".equals(type)) {
                MemoryStore.delete(bill.getDataEntityType().getName(), bill.getPkValue());
            } else if (status != null || "save".equals(type)) {
                if (status != null) {
                    bill.set("billstatus", status);
                }
                MemoryStore.save(bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operateKey, bills)));
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, bills)));
        return result;
    }
}
