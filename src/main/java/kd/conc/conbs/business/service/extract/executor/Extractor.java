package kd.conc.conbs.business.service.extract.executor;

import kd.conc.conbs.common.pojo.extract.ExtractParam;

/**
 * 提取逻辑执行接口
 *
 **/
public interface Extractor {

    /**
     * 按提取模型执行提取
     */
    void extract(ExtractParam param);
}
