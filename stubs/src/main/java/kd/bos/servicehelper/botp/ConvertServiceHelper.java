// Stand-in for the platform's document conversion (push) service.
package kd.bos.servicehelper.botp;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Links;
import kd.bos.host.Meta;
import kd.bos.host.Operations;
import kd.bos.host.Store;

/**
 * Each selected source record gives a new target record with the source's same-named fields
 * (entries row by row), saved through the target's save operation; the link between them is
 * remembered for the tracker.
 */
public class ConvertServiceHelper {
    /** Fields a push leaves to the target: its own id, number and status. */
    private static final Set<String> OWN = Set.of("id", "billno", "billstatus", "status");

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Set<Object> sourceIds = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            sourceIds.add(Store.key(row.getPrimaryKeyValue()));
        }
        for (Object sourceId : sourceIds) {
            SourceBillReport report = new SourceBillReport(sourceId);
            result.getBillReports().add(report);
            DynamicObject source = Store.load(args.getSourceEntityNumber(), sourceId);
            if (source == null) {
                report.getFailMessages().add("source bill " + sourceId + " not found");
                continue;
            }
            DynamicObject target = Store.create(args.getTargetEntityNumber());
            copy(source, target);
            // the source-bill fields that the contract's conversion rules fill, where the target has them
            Object[][] sourceFields = {{"srcbillentity", args.getSourceEntityNumber()}, {"srcbillid", source.getPkValue()},
                    {"srcbillnumber", source.containsProperty("billno") ? source.get("billno") : null}};
            for (Object[] field : sourceFields) {
                if (target.containsProperty((String) field[0])) {
                    target.set((String) field[0], field[1]);
                }
            }
            // Runs after the same-named copy and the source-bill fields, so the declared map wins
            // where both set a field.
            rule(args.getSourceEntityNumber(), source, target);
            OperationResult saved = Operations.execute("save", args.getTargetEntityNumber(), new DynamicObject[] {target}, OperateOption.create());
            if (!saved.isSuccess()) {
                if (saved.getMessage() != null) {
                    report.getFailMessages().add(saved.getMessage());
                }
                saved.getAllErrorInfo().forEach(info -> report.getFailMessages().add(info.getMessage()));
                // A failed save records no link and no target id, so the tracker never sees that
                // push.
                continue;
            }
            Links.add(args.getSourceEntityNumber(), sourceId, args.getTargetEntityNumber(), target.getPkValue());
            result.getTargetBillIds().add(target.getPkValue());
        }
        return result;
    }

    /**
     * The rule's own field map from the target's metadata ("convert": {source: {target field: source
     * field}}); "entry.field" maps entry rows in order.
     */
    private static void rule(String sourceEntity, DynamicObject source, DynamicObject target) {
        Map<?, ?> rules = (Map<?, ?>) Meta.get(target.getDataEntityType().getName()).attr("convert");
        Map<?, ?> fields = rules == null ? null : (Map<?, ?>) rules.get(sourceEntity);
        if (fields == null) {
            return;
        }
        fields.forEach((to, from) -> {
            String[] t = to.toString().split("\\."), f = from.toString().split("\\.");
            if (t.length == 1) {
                target.set(t[0], source.get(f[0]));
                return;
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(t[0]);
            DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(f[0]);
            // Only rows the same-named copy already made are filled, so a target entry whose name
            // the source lacks has no rows and the entry mapping sets nothing.
            for (int i = 0; i < targetRows.size() && i < sourceRows.size(); i++) {
                targetRows.get(i).set(t[1], sourceRows.get(i).get(f[1]));
            }
        });
    }

    private static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (OWN.contains(name) || !source.containsProperty(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                    DynamicObject row = rows.addNew();
                    copy(sourceRow, row);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
