/*
 * Picks an executor for a review tool type by comparing the tool's value with the clause, subject,
 * sensitive and custom values. A fresh instance is returned on each call.
 */
package kd.conc.conbs.business.service.inspect.executor;

import kd.conc.conbs.common.pojo.inspect.InspectTool;

public class InspectItemExecutorFactory {

    public static InspectItemExecutor getGeneralInspectItemExecutor(InspectTool inspectItemType){
        if(inspectItemType != null){
            if (InspectTool.CLAUSE.getValue().equals(inspectItemType.getValue())) {
                return new ClauseInspectItemExecutor();
            } else if (InspectTool.SUBJECT.getValue().equals(inspectItemType.getValue())) {
                return new SubjectInspectItemExecutor();
            } else if (InspectTool.SENSITIVE.getValue().equals(inspectItemType.getValue())) {
                return new SensitiveInspectItemExecutor();
            }else if (InspectTool.CUSTOM.getValue().equals(inspectItemType.getValue())){
                return new CustomInspectItemExecutor();
            }
        }

        // Callers must handle null, which comes back both for a null argument and for any value
        // without a branch above.
        return null;
    }
}
