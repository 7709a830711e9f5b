/*
 * Chooses the inspection implementation from the inspection parameter settings.
 */
package kd.conc.conbs.business.service.inspect;

import java.util.Map;

import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;

/**
 *  检查服务的工厂方法：
 */
public class InspectServiceFactory {

    /**
     * With no settings, LLM search is used. Otherwise searchmethod "A", or a missing key (which
     * defaults to "A"), selects embedding search; any other value, including an explicit null,
     * selects LLM search.
     */
    public static InspectService getInspectService() {
        String searchMethod = "llm";
        Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
        if (inspectParams != null) {
            String method = (String) inspectParams.getOrDefault("searchmethod", "A");
            searchMethod = "A".equals(method) ? "embedding"
                    : "llm";
        }

        if (searchMethod.equals("llm")) {
            return new LLMSearchInspectServiceImpl();
        } else if (searchMethod.equals("embedding")) {
            return new EmbeddingSearchInspectServiceImpl();
        }
        return null;
    }

}
