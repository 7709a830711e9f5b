// Stand-in for the platform's operation event BeginOperationTransactionArgs.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationArgs {
    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /** Whether the operation was cancelled; a cancelled operation stops before its transaction here. */
    public boolean isCancelOperation() {
        return false;
    }
}
