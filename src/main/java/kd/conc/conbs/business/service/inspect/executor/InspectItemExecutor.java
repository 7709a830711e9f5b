package kd.conc.conbs.business.service.inspect.executor;

import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.param.InspectParam;

/**
 * 审查项实际执行器 (一个执行器执行某种类型的审查项)
 **/
public interface InspectItemExecutor<Item extends InspectItem, T extends InspectParam> {
    /**
     * 执行审查项的具体方法. <br/>
     *
     * @param item      审查项信息
     * @param inputData 输入数据
     */
    Result execute(Item item, T inputData);
}
