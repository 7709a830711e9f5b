/*
 * Runs bookmark extraction synchronously through ExtractServiceHelper, logs the raw result, merges
 * it with the inherited mergeExtractResult and logs the merged map; nothing is cached or returned.
 */
package kd.conc.conbs.business.service.extract.executor;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractParam;

public class BExtractor extends AbstractExtractor {

    private static Log log = LogFactory.getLog(BNLExtractor.class);

    @Override
    public void extract(ExtractParam param) {
        String taskId = param.getTaskId();
        List<ExtractItem> extractElements = param.getExtractElements();
        // Entity may be null when ExtractEventService had no entity or bill id to set.
        Map<String, Object> markExtractResult = ExtractServiceHelper.bookMarkExtract(param.getEntity(), param.getUrl(), extractElements);
        log(markExtractResult, "bookmark", taskId);
        Map<String, Object> data = this.mergeExtractResult(markExtractResult);
        log(data, "fill", taskId);
    }

}
