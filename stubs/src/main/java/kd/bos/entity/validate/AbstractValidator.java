// Stand-in for the platform's validator of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;

/**
 * It checks the records and adds messages; a record with an error is left out of the operation.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected ValidateContext validateContext;
    private String operateKey;
    protected String entityKey;
    private OperateOption option;
    private final List<OperateInfo> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = new HashSet<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(ValidateContext context, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.entityKey = context.getEntityNumber();
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        context.getExtendedDataEntitySet().getExtDataEntityMap().put(entityKey, new ArrayList<>(Arrays.asList(dataEntities)));
    }

    /** The fields this validator needs loaded on the records. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<OperateInfo> getMessages() {
        return messages;
    }

    /** The records that got an error (not a warning): the operation leaves them out. */
    public Set<ExtendedDataEntity> getFailed() {
        return failed;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperateInfo(dataEntity.getBillPkId(), message, level));
        if (level != ErrorLevel.Warning) {
            failed.add(dataEntity);
        }
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
