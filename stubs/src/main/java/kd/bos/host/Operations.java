// Part of the stand-in platform.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;

/**
 * Runs an operation on records the way the platform does: the operation plug-ins and validators
 * from metadata, in the platform's order, then the save, status change or delete of the standard
 * operation keys.
 */
public final class Operations {
    private Operations() {
    }

    /** True where the key changes stored data without a plug-in: save, submit, audit, delete... */
    public static boolean isStandard(String operateKey) {
        return status(operateKey) != null || "save".equals(operateKey) || "delete".equals(operateKey);
    }

    /** What a standard status key does: {status it sets, enable it sets, status the record must be in}, or null. */
    private static String[] status(String operateKey) {
        switch (operateKey) {
            case "submit": return new String[] {"B", null, "A"};
            case "audit": return new String[] {"C", null, "B"};
            case "unsubmit": return new String[] {"A", null, "B"};
            case "unaudit": return new String[] {"A", null, "C"};
            case "enable": return new String[] {null, "1", null};
            case "disable": return new String[] {null, "0", null};
            default: return null;
        }
    }

    /** Whether an entity's metadata names this operation, or the key is a standard one. */
    public static boolean isOperation(String entity, String operateKey) {
        Meta meta = Meta.get(entity);
        return isStandard(operateKey) || meta != null && meta.operation(operateKey) != null;
    }

    public static OperationResult execute(String operateKey, String entity, DynamicObject[] data, OperateOption option) {
        return execute(operateKey, entity, data, option, null);
    }

    /** The operation, with the validators that the metadata names for another operation added (an import's save: importdata's). */
    public static OperationResult execute(String operateKey, String entity, DynamicObject[] data, OperateOption option, String checksOf) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Meta meta = Meta.get(entity);
        OperationResult result = new OperationResult();
        OperateOption opOption = option == null ? OperateOption.create() : option;
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operateKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        List<String> names = new ArrayList<>(meta == null || meta.operation(operateKey) == null ? List.of() : meta.operation(operateKey));
        int own = names.size();
        // of the other operation (checksOf), only the validators are added
        names.addAll(meta == null || checksOf == null || meta.operation(checksOf) == null ? List.of() : meta.operation(checksOf));
        for (int i = 0; i < names.size(); i++) {
            Object instance = Plugins.create(names.get(i));
            if (instance instanceof AbstractValidator) {
                validatorArgs.addValidator((AbstractValidator) instance);
            } else if (i < own) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) instance;
                plugin.setContext(type, operateMeta, opOption, result);
                plugins.add(plugin);
            }
        }
        InitOperationArgs init = new InitOperationArgs();
        plugins.forEach(p -> p.initialize(init));
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validatorArgs));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            // Every record gets data entity index 0 and row index 0 here, where the platform
            // numbers records by their position, so validator messages that refer to an index all
            // point at the first record.
            extended[i] = new ExtendedDataEntity(data[i], 0, 0);
        }
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        String[] change = status(operateKey);
        String from = change == null ? null : change[2];
        for (ExtendedDataEntity e : extended) {
            // the platform's own check of a status operation: the record must be in the status it starts from
            String field = e.getDataEntity().containsProperty("billstatus") ? "billstatus" : "status";
            if (from != null && e.getDataEntity().containsProperty(field) && !from.equals(e.getDataEntity().getString(field))) {
                result.getAllErrorInfo().add(new OperateInfo(null, "数据状态为“" + e.getDataEntity().getString(field)
                        + "”，不能执行" + operateKey + "（须为“" + from + "”）。", ErrorLevel.Error));
                failed.add(e);
            }
        }
        ValidateContext context = new ValidateContext(type);
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(context, operateKey, opOption, extended);
            validator.preparePropertys();
            validator.validate();
            result.getAllErrorInfo().addAll(validator.getMessages());
            failed.addAll(validator.getFailed());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity e : extended) {
            if (!failed.contains(e)) {
                passed.add(e.getDataEntity());
            }
        }
        if (passed.isEmpty() && data.length > 0) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operateKey, rows);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    String message = before.getCancelMessage();
                    if (message != null) {
                        result.setMessage(message);
                        result.getAllErrorInfo().add(new OperateInfo(null, message, ErrorLevel.Error));
                    }
                    return result;
                }
            }
            // the transaction: what it saved is rolled back when it throws
            Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, rows);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                apply(meta == null ? operateKey : meta.opType(operateKey), entity, rows);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, rows);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                // Rolling back here restores the in-memory Store snapshot taken before
                // beginOperationTransaction, where the platform rolls back a database transaction;
                // only a RuntimeException triggers it.
                Store.rollback(snapshot);
                throw e;
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getAllErrorInfo().add(new OperateInfo(null, e.getMessage(), ErrorLevel.Error));
            return result;
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        result.setSuccess(failed.isEmpty());
        AfterOperationArgs after = new AfterOperationArgs(operateKey, rows);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void apply(String operateKey, String entity, DynamicObject[] rows) {
        if ("delete".equals(operateKey)) {
            for (DynamicObject row : rows) {
                Store.delete(entity, row.getPkValue());
            }
            return;
        }
        String[] status = status(operateKey);
        if (status == null && !"save".equals(operateKey)) {
            return;
        }
        for (DynamicObject row : rows) {
            if (status != null && status[0] != null) {
                String field = row.containsProperty("billstatus") ? "billstatus" : "status";
                if (row.containsProperty(field)) {
                    row.set(field, status[0]);
                }
            }
            if (status != null && status[1] != null && row.containsProperty("enable")) {
                row.set("enable", status[1]);
            }
        }
        Store.save(rows);
    }
}
