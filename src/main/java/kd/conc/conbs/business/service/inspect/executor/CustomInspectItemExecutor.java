/*
 * Executor for custom inspection items that performs no check: execute ignores its arguments and
 * always returns null instead of a result.
 */
package kd.conc.conbs.business.service.inspect.executor;

import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.param.InspectParam;

/**
 * 自定义审查项元素检查执行器
 */
public class CustomInspectItemExecutor implements InspectItemExecutor {

    @Override
    public Result execute(InspectItem item, InspectParam inputData) {
        // 暂无检查逻辑，不返回结果
        return null;
    }
}
