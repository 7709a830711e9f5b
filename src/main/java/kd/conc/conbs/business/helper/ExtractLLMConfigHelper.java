/*
 * Turns the JSON text stored on an extraction scheme record into an LLMExtractConfig, and turns
 * such a config into a flat parameter map with the "f..." keys defined below.
 * parseLLMExtractConfig returns null when the tag is empty, when it parses to null, or when
 * parsing fails. buildLLMConfigParams returns an empty map for a null config, so the result of the
 * first method can be passed straight to the second.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.common.pojo.extract.LLMExtractConfig;

import org.apache.commons.lang3.StringUtils;

public class ExtractLLMConfigHelper {
    private static Log logger = LogFactory.getLog(ExtractLLMConfigHelper.class);

    private static final String OCR_PARAM_EXTRACT_WAY = "fextract_way";
    private static final String OCR_PARAM_MULTI_MODEL = "fmulti_model";
    private static final String OCR_PARAM_LLM_MODEL = "fllm";

    private static final String OCR_PARAM_DOC_EXTRACT_MODEL = "fdoc_extract_model";
    private static final String OCR_PARAM_DOC_DESCRIPTION = "fdocdescrip";

    private static final String OCR_PARAM_IS_SPLIT_COMBINE_BY_LLM = "fsplitcombinebyllm";
    private static final String OCR_PARAM_IS_EXTRACT_TITLE = "fextractcontracttitle";

    /**
     * Reads the "llmconfig_tag" field. A missing boolean key becomes false through
     * getBooleanValue, and a missing string key becomes null. Any exception is logged with only
     * its message and then swallowed, so the caller sees null instead of an error.
     */
    public static LLMExtractConfig parseLLMExtractConfig(DynamicObject extractScheme){
        final String llmConfigTag = extractScheme.getString("llmconfig_tag");

        LLMExtractConfig config = null;
        try {
            if (StringUtils.isNotEmpty(llmConfigTag)) {
                JSONObject llmConfig = JSONObject.parseObject(llmConfigTag);
                if (null != llmConfig) {
                    String extractWay = llmConfig.getString("extractWay");
                    String docExtractModel = llmConfig.getString("docExtractModel");
                    String llmModel = llmConfig.getString("llmModel");
                    String multiModel = llmConfig.getString("multiModel");
                    boolean isSplitCombineByLLM = llmConfig.getBooleanValue("isSplitCombineByLLM");
                    boolean isExtractTitle = llmConfig.getBooleanValue("isExtractTitle");
                    String docDescription = llmConfig.getString("docDescription");
                    // The argument order differs from the read order: LLM model comes before doc
                    // extract model, and the title flag comes before the split flag. Keep this
                    // aligned with the constructor when adding fields.
                    config = new LLMExtractConfig(extractWay, llmModel, docExtractModel, multiModel,
                            isExtractTitle, isSplitCombineByLLM, docDescription);
                }
            }
        }catch (Exception e){
            logger.error("parseLLMExtractConfig error info :{}", e.getMessage());
        }

        return config;
    }

    public static Map<String, Object> buildLLMConfigParams(LLMExtractConfig config){
        Map<String, Object> data = new HashMap<>();
        if (config == null) {
            return data;
        }

        final String extractWay = config.getExtractWay();
        data.put(OCR_PARAM_EXTRACT_WAY, extractWay);
        // The way is compared ignoring case. "llm_extract" adds the LLM and doc-extract models,
        // and "multi_model_extract" adds the multi model. Any other way, null included, adds
        // neither, while the description and both flags are always written.
        if (StringUtils.equalsIgnoreCase(extractWay, "llm_extract")) {
            data.put(OCR_PARAM_LLM_MODEL, config.getLlmModel());
            data.put(OCR_PARAM_DOC_EXTRACT_MODEL, config.getDocExtractModel());
        }else if(StringUtils.equalsIgnoreCase(extractWay, "multi_model_extract")){
            data.put(OCR_PARAM_MULTI_MODEL, config.getMultiModel());
        }
        data.put(OCR_PARAM_DOC_DESCRIPTION, config.getDocDescription());
        data.put(OCR_PARAM_IS_SPLIT_COMBINE_BY_LLM, config.isSplitCombineByLLM());
        data.put(OCR_PARAM_IS_EXTRACT_TITLE, config.isExtractTitle());

        return data;
    }
}
