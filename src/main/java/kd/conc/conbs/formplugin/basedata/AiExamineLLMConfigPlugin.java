/*
 * Form plugin for the large-model parsing configuration, which keeps its settings as one JSON text
 * in the llmconfig_tag field. After binding, it sets panel visibility from the generation method
 * and loads model choices from the vision recognition service for the current extraction way. It
 * then hides the expand label and unpacks the stored JSON into the individual fields. Changing the
 * method or extraction way adjusts visibility and reloads the combo items, and two labels collapse
 * and expand the advanced panel. On save the fields are packed back into JSON, or the field is
 * emptied for methods other than A and D, and the save is cancelled when a required value is
 * missing.
 */
package kd.conc.conbs.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 大模型解析配置
 */
public class AiExamineLLMConfigPlugin extends AbstractBasePlugIn {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(AiExamineLLMConfigPlugin.class);

    /**
     * Collapse label for the advanced panel; a click on it hides the panel and itself and shows
     * the expand label.
     */
    private static final String CONTROL_ADV_SETTING_CLOSE_LABEL = "labelcloseap";

    /**
     * Expand label; a click on it shows the panel and the collapse label and hides itself.
     */
    private static final String CONTROL_ADV_SETTING_EXPAND_LABEL = "labelexpandap";

    /**
     * 数据内容生成方式
     */
    private static final String CONTROL_SCHEMA_METHOD = "method";

    /**
     * 大模型提取方式
     */
    private static final String CONTROL_EXTRACT_WAY = "llmextractway";

    /**
     * Panel holding the model settings, shown for methods A and D and hidden for B and C.
     */
    private static final String CONTROL_LLM_CONFIG_AP = "advconap";

    /**
     * 文档解析大模型
     */
    private static final String CONTROL_DOC_EXTRACT_MODEL = "docextractmodel";

    /**
     * 大模型
     */
    private static final String CONTROL_LLM_MODEL = "llmmodel";

    /**
     * 多模态大模型
     */
    private static final String CONTROL_MULTI_MODEL = "multimodel";

    /**
     * 是否提取标题
     */
    private static final String CONTROL_IS_EXTRACT_TITLE = "extractcontracttitle";

    /**
     * 是否利用大模型智能分割、合并规则单元格
     */
    private static final String CONTROL_IS_SPLIT_COMBINE_BY_LLM = "splitcombinebyllm";

    /**
     * Advanced panel that the two labels collapse and expand.
     */
    private static final String CONTROL_ADV_LLM_CONFIG_AP = "advllmconfigap";


    /**
     * 文件描述
     */
    private static final String CONTROL_DOC_DESCRIPTION = "docdescrip";

    /**
     * 大模型配置
     */
    private static final String CONTROL_LLM_CONFIG_FIELD = "llmconfig_tag";

    /**
     * Value of the single fallback item put into the multimodal combo when the service lists no
     * multimodal model.
     */
    private static final String DEFAULT_MULTI_MODEL = "kingdee_multi_llm";

    /**
     * 预留Token
     */
    private static final String CONTROL_RESERVE_TOKENS = "reservetokens";

    /**
     * 默认提取方式：大模型提取
     */
    private static final String DEFAULT_EXTRACT_WAY = "llm_extract";

    @Override
    public void registerListener(EventObject e) {
        // Both labels must be registered here, or click is never called for them.
        Label close = this.getControl(CONTROL_ADV_SETTING_CLOSE_LABEL);
        close.addClickListener(this);
        Label expand = this.getControl(CONTROL_ADV_SETTING_EXPAND_LABEL);
        expand.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equalsIgnoreCase(key, CONTROL_ADV_SETTING_CLOSE_LABEL)) {
            this.getView().setVisible(Boolean.FALSE, CONTROL_ADV_LLM_CONFIG_AP,CONTROL_ADV_SETTING_CLOSE_LABEL);
            this.getView().setVisible(Boolean.TRUE,CONTROL_ADV_SETTING_EXPAND_LABEL);

        } else if (StringUtils.equalsIgnoreCase(key, CONTROL_ADV_SETTING_EXPAND_LABEL)) {
            this.getView().setVisible(Boolean.TRUE, CONTROL_ADV_LLM_CONFIG_AP,CONTROL_ADV_SETTING_CLOSE_LABEL);
            this.getView().setVisible(Boolean.FALSE,CONTROL_ADV_SETTING_EXPAND_LABEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The method is handled first because for A or D it may fill in the default extraction
        // way, which the next read then picks up for loading the model lists.
        String method = (String) this.getModel().getValue(CONTROL_SCHEMA_METHOD);
        this.handleSchemaMethodChanged(method);
        String extractWay = (String) this.getModel().getValue(CONTROL_EXTRACT_WAY);
        initLLMSelected(extractWay);
        // At first only the collapse label is offered, because the expand label is hidden here.
        this.getView().setVisible(Boolean.FALSE,CONTROL_ADV_SETTING_EXPAND_LABEL);
        DynamicObject bill = this.getModel().getDataEntity(true);
        // The stored JSON is applied last so its values override what the earlier steps set.
        showLLMConfig(bill);
    }

    /**
     * Asks the OcrService for the model lists of the given extraction way and fills the three
     * model combos; an empty way does nothing.
     */
    private void initLLMSelected(String extractWay) {
        if (StringUtils.isNotEmpty(extractWay)) {
            logger.info("获取信息提取方案模型列表：{}", extractWay);
            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                    "queryIePlanModelList", new Object[]{extractWay});
            logger.info("获取信息提取方案模型列表返回信息：{}", resultStr);
            // An empty reply shows an error and leaves the combos as they were, while a parsed
            // reply with a non-zero errorCode is only logged.
            if (StringUtils.isEmpty(resultStr)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                String.format("通过视觉识别服务获取获取信息提取方案模型列表失败，提取方式'%s'。",extractWay),"AiExamineLLMConfigPlugin_0", "mpscmm-mscon-mscont"));
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(resultStr);
            // A successful reply has errorCode 0 and a data object holding the LLMModel,
            // docExtractModel and mutilModel arrays of name and value pairs.
            if (jsonObject != null && jsonObject.getIntValue("errorCode") == 0) {
                JSONObject data = jsonObject.getJSONObject("data");
                // 大模型
                JSONArray llmModels = data.getJSONArray("LLMModel");
                // A missing array is replaced by an empty one, which clears the combo's items
                // instead of keeping the old ones.
                this.handleModelSelected(CONTROL_LLM_MODEL, llmModels == null ? new JSONArray() : llmModels);
                // 文档解析大模型
                JSONArray docModels = data.getJSONArray("docExtractModel");
                this.handleModelSelected(CONTROL_DOC_EXTRACT_MODEL, docModels == null ? new JSONArray() : docModels);
                // 多模态大模型（视觉大模型）
                JSONArray multiModel = data.getJSONArray("mutilModel");
                multiModel = multiModel == null ?  new JSONArray(0) : multiModel;
                // The multimodal combo gets one item even when the service lists none: the
                // captioned fallback whose value is DEFAULT_MULTI_MODEL.
                if (multiModel.isEmpty()) {
                    JSONObject defaultModel = new JSONObject();
                    defaultModel.put("name", ResManager.loadKDString("金蝶自研多模态模型","AiExamineLLMConfigPlugin_5", "mpscmm-mscon-mscont"));
                    defaultModel.put("value", DEFAULT_MULTI_MODEL);
                    multiModel.add(defaultModel);
                }
                this.handleModelSelected(CONTROL_MULTI_MODEL, multiModel);
            } else {
                logger.error("获取信息提取方案模型列表失败：{}", jsonObject != null ? jsonObject.getString("errorMsg") : "");
            }
        }

    }

    /**
     * Replaces the combo's items with one item per array entry, using name as the caption and
     * value as the value, e.g. [{"name":"M1","value":"m1"}] gives the single item M1 with value
     * m1; every caller passes a non-null array.
     */
    private void handleModelSelected(String comboKey, JSONArray models) {
        List<ComboItem> list = new ArrayList<>(models.size());
        if (models != null && !models.isEmpty()) {
            for (int i = 0; i < models.size(); i++) {
                JSONObject model = models.getJSONObject(i);
                String name = model.getString("name");
                String value = model.getString("value");
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(name));
                comboItem.setValue(value);
                list.add(comboItem);
            }
        }
        ComboEdit comboEdit  = this.getControl(comboKey);
        comboEdit.setComboItems(list);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = property.getName();
        switch (name) {
            case CONTROL_SCHEMA_METHOD:
                this.handleSchemaMethodChanged((String) newValue);
                break;
            case CONTROL_EXTRACT_WAY:
                this.handleExtractMethodChanged((String) newValue);
                break;
            default:
                break;
        }
    }

    private void handleSchemaMethodChanged(String method) {
        // A null method is treated as an empty string and, like any value other than A, B, C or D,
        // changes nothing.
        switch (StringUtils.defaultString(method)) {
            case "A":
            case "D":
                String extractWay = (String) this.getModel().getValue(CONTROL_EXTRACT_WAY);
                // 提取方式默认选一下
                if (StringUtils.isEmpty(extractWay)) {
                    this.getModel().setValue(CONTROL_EXTRACT_WAY, DEFAULT_EXTRACT_WAY);
                }
                this.getView().setVisible(Boolean.TRUE, CONTROL_LLM_CONFIG_AP);
                break;
            case "B":
            case "C":
                // 隐藏大模型配置
                this.getView().setVisible(Boolean.FALSE, CONTROL_LLM_CONFIG_AP);
                break;
            default:
                break;
        }

    }

    private void handleExtractMethodChanged(String method) {
        // Shows the combos that apply to the chosen way, hides the others and reloads that way's
        // model list; any other way leaves visibility and items unchanged.
        switch (method) {
            case "llm_extract":
                // 大模型提取
                // 大模型配置项可见
                this.getView().setVisible(Boolean.TRUE, CONTROL_DOC_EXTRACT_MODEL, CONTROL_LLM_MODEL);
                this.getView().setVisible(Boolean.FALSE,CONTROL_MULTI_MODEL);
                this.initLLMSelected(method);
                break;
            case "multi_model_extract":
                // 多模态大模型提取（视觉大模型）
                this.getView().setVisible(Boolean.FALSE, CONTROL_DOC_EXTRACT_MODEL, CONTROL_LLM_MODEL);
                this.getView().setVisible(Boolean.TRUE, CONTROL_MULTI_MODEL);
                this.initLLMSelected(method);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only save is checked; other operations pass through untouched.
        if (StringUtils.equalsIgnoreCase(key, "save")) {
            this.handleAndCheckLLMConfig(args);
        }
    }

    /**
     * Builds the JSON and stores it in the config field before saving, e.g.
     * {"extractWay":"llm_extract","docExtractModel":…,"llmModel":…,"isExtractTitle":…,"isSplitCombineByLLM":…,"docDescription":…}.
     * A cancel returns before the field is written, so it keeps its earlier value.
     */
    private void handleAndCheckLLMConfig(BeforeDoOperationEventArgs args) {
        String method = (String) this.getModel().getValue(CONTROL_SCHEMA_METHOD);
        String llmConfig = "";
        if (StringUtils.equalsIgnoreCase(method, "A") || StringUtils.equalsIgnoreCase(method, "D")) {
            JSONObject config = new JSONObject();

            // 提取方式
            String extractWay = (String) this.getModel().getValue(CONTROL_EXTRACT_WAY);
            if (StringUtils.isEmpty(extractWay)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("大模型提取配置的提取方式不能为空。","AiExamineLLMConfigPlugin_1", "mpscmm-mscon-mscont")
                );
                return;
            }
            config.put("extractWay", extractWay);

            if (StringUtils.equalsIgnoreCase(extractWay, "llm_extract")) {
                // For llm_extract the two model values are stored without an emptiness check,
                // unlike the multimodal model.
                String docExtractModel = (String) this.getModel().getValue(CONTROL_DOC_EXTRACT_MODEL);
                config.put("docExtractModel", docExtractModel);
                String llmModel = (String) this.getModel().getValue(CONTROL_LLM_MODEL);
                config.put("llmModel", llmModel);
            } else if (StringUtils.equalsIgnoreCase(extractWay, "multi_model_extract")) {
                String multiModel = (String) this.getModel().getValue(CONTROL_MULTI_MODEL);
                // The multimodal value is put into the JSON before the check, but a cancel
                // discards the JSON.
                config.put("multiModel", multiModel);
                if (StringUtils.isEmpty(multiModel)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("大模型提取配置的多模态大模型不能为空。","AiExamineLLMConfigPlugin_4", "mpscmm-mscon-mscont")
                    );
                    return;
                }
            }

            // 是否提取标题
            config.put("isExtractTitle", this.getModel().getValue(CONTROL_IS_EXTRACT_TITLE));
            // 是否利用大模型智能分割、合并规则单元格
            config.put("isSplitCombineByLLM", this.getModel().getValue(CONTROL_IS_SPLIT_COMBINE_BY_LLM));
            // 文档描述
            config.put("docDescription", this.getModel().getValue(CONTROL_DOC_DESCRIPTION));

            // WriteMapNullValue keeps keys whose value is null, so each key written above appears
            // in the stored text.
            llmConfig = JSONObject.toJSONString(config, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty);
        }
        // For methods other than A and D this writes an empty string, discarding any earlier
        // configuration.
        this.getModel().setValue(CONTROL_LLM_CONFIG_FIELD, llmConfig);
    }

    private void showLLMConfig(DynamicObject bill) {
        // The config is read from the bound entity, and a blank value leaves the fields as binding
        // left them.
        String llmConfig = (String) bill.get(CONTROL_LLM_CONFIG_FIELD);
        if (StringUtils.isNotBlank(llmConfig)) {
            this.getModel().setValue(CONTROL_LLM_CONFIG_FIELD, llmConfig);
            JSONObject config = JSONObject.parseObject(llmConfig);
            String extractWay = config.getString("extractWay");
            this.getModel().setValue(CONTROL_EXTRACT_WAY, config.getString("extractWay"));
            // The extraction way is applied and its model list loaded before the chosen models are
            // set, so the combos hold their items when the values arrive.
            this.handleExtractMethodChanged(extractWay);
            this.initLLMSelected(extractWay);
            if (StringUtils.equalsIgnoreCase(extractWay, "llm_extract")) {
                this.getModel().setValue(CONTROL_DOC_EXTRACT_MODEL, config.getString("docExtractModel"));
                this.getModel().setValue(CONTROL_LLM_MODEL, config.getString("llmModel"));
            } else if (StringUtils.equalsIgnoreCase(extractWay, "multi_model_extract")) {
                this.getModel().setValue(CONTROL_MULTI_MODEL, config.getString("multiModel"));
            }
            // getBoolean gives null when the key is absent, and that null is written to the
            // checkbox as it is.
            this.getModel().setValue(CONTROL_IS_EXTRACT_TITLE, config.getBoolean(("isExtractTitle")));
            this.getModel().setValue(CONTROL_IS_SPLIT_COMBINE_BY_LLM, config.getBoolean(("isSplitCombineByLLM")));
            this.getModel().setValue(CONTROL_DOC_DESCRIPTION, config.getString("docDescription"));
        }
    }

}
