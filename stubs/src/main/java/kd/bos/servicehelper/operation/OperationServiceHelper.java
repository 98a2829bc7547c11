/*
 * Stand-in of the host platform: runs an operation on the in-memory store. Its type, as the
 * entity's metadata declares it (else its key), says what it does: save, submit, audit, unsubmit
 * and unaudit save the bills with their status ("billstatus" A, B or C), as they stand after its
 * plug-ins' beginOperationTransaction; delete removes them; any other type succeeds with no
 * change. The operation plug-ins that the entity's metadata binds to the operation run around it,
 * in the host's order.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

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
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    private static final Map<String, List<Supplier<AbstractOperationServicePlugIn>>> PLUGINS = new HashMap<>();
    /** Every operation run, as "entity:key", in order. */
    public static final List<String> RUNS = new ArrayList<>();
    /** The options each run of RUNS was given, in the same order (their variables are what the host hands the operation). */
    public static final List<OperateOption> RUN_OPTIONS = new ArrayList<>();

    /** Names an operation plug-in of the entity's operation, as the host's metadata would. */
    public static void register(String entity, String operateKey, Supplier<AbstractOperationServicePlugIn> plugin) {
        PLUGINS.computeIfAbsent(entity + ":" + operateKey, k -> new ArrayList<>()).add(plugin);
    }

    private static final Set<String> SAVING = new HashSet<>();

    /** Names an operation of the entity that saves its bills (a status change, ...), as the host's metadata gives its type. */
    public static void declareSaving(String entity, String operateKey) {
        SAVING.add(entity + ":" + operateKey);
    }

    public static void clear() {
        PLUGINS.clear();
        SAVING.clear();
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
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        RUN_OPTIONS.add(opt);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<Supplier<AbstractOperationServicePlugIn>> bound = new ArrayList<>(PLUGINS.getOrDefault(entity + ":" + operateKey, new ArrayList<>()));
        for (String[] line : EntityMetadataCache.getFormLines(entity, "plugin")) {
            if (line.length > 1 && line[1].equals(operateKey)) {
                bound.add(() -> newPlugin(line[0]));
            }
        }
        for (Supplier<AbstractOperationServicePlugIn> s : bound) {
            AbstractOperationServicePlugIn p = s.get();
            p.initialize(opt, result);
            plugins.add(p);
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
            } else if (status != null || "save".equals(type) || SAVING.contains(entity + ":" + operateKey)) {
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
