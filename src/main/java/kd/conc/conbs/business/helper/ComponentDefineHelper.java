/*
 * Reads the entity number configured on a component definition.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ComponentDefineHelper {

    /**
     * 获取组件模型渲染-> 参数配置->基础配置->数据中心实体
     * @param componentDefine
     * @return
     */
    public static String getComponentEntityNumber(DynamicObject componentDefine){
        // Returns null when either the definition or its componententity reference is absent.
        if(componentDefine == null){
            return null;
        }
        DynamicObject componentEntity = componentDefine.getDynamicObject("componententity");
        return componentEntity == null
                ? null
                : componentEntity.getString("number");
    }
}
