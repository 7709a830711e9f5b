/*
 * Contract for starting an extraction task on a bill's file, with a matched or given schema, and
 * querying it by task ID.
 */
package kd.conc.conbs.business.service.extract;

import java.util.Map;

public interface ExtractService {

    Map createExtractTask(String url, String entity, Object pkId, Map<String, Object> params);

    Map createExtractTask(String url, Object schemaId, String entity, Object pkId, Map<String, Object> params);

    Map<String, Object> queryExtractTask(String taskId);

}
