package kd.conc.conbs.business.service.inspect.builder;

import java.util.Map;

import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;

/**
 *  检查方案构建服务
 */
public interface InspectSchemaBuilder {
    /**
     *
     * @param content 待检查的文本内容
     * @param entity 单据的实体
     * @param billId 单据的主键id
     * @param schemaId 检查方案id
     * @return {@link InspectSchema}
     */
    InspectSchema build(String content, String entity, Object billId, Object schemaId, Map<String, String> privacyInfo);

    /**
     *
     * @param bulidSchemaParam 构建检查Schema的入参对象
     * @return {@link InspectSchema}
     */
    InspectSchema build(BulidSchemaParam bulidSchemaParam);
}
