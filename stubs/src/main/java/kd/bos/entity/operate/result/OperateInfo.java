// Stand-in for the platform's operation message about one record.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;

    /**
     * The error level is dropped in this stub, while the platform's OperateInfo keeps it and
     * returns it from getLevel.
     */
    public OperateInfo(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }
}
