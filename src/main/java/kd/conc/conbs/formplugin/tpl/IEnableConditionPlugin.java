/*
 * Default methods for editing an "enable condition" kept in two fields of the form: a JSON formula
 * and its readable description. Implementers supply three field keys. The entity field picks which
 * entity the condition is written against, and the other two store the JSON and the description.
 * showEnableCondition opens a modal editor seeded with the stored JSON and that entity's property
 * tree. updateEnableCondition writes a returned JSON string and its description back. The clear
 * methods and cancelJsonChangeTips reset the fields or their change flag.
 */
package kd.conc.conbs.formplugin.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public interface IEnableConditionPlugin extends IConfirmCallBack {

    /**
     * Key of the field holding the selected entity record, whose "number" identifies the entity
     * metadata.
     */
    String getEntityField();

    String getConditionJsonField();

    String getConditionDescField();

    default void showEnableCondition(CloseCallBack closeCallBack) {
        IFormView view = getView();
        if (view == null) {
            return;
        }
        String entityField = getEntityField();
        if (StringUtils.isEmpty(entityField)) {
            return;
        }

        IDataModel model = view.getModel();
        // With no entity chosen, the user is told to pick the field by its display name and no
        // editor opens.
        DynamicObject conditionEntity = (DynamicObject) model.getValue(entityField);
        if (conditionEntity == null) {
            String message = String.format(ResManager.loadKDString("请先选择“%s”。", "IEnableConditionPlugin_0", "conc-conbs", new Object[0]),
                    model.getProperty(entityField).getDisplayName().getLocaleValue());
            view.showTipNotification(message);
            return;
        }

        String entityNumber = conditionEntity.getString("number");
        // The entity's property tree is built from cached metadata and passed to the editor
        // serialized as JSON, alongside the current formula.
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(EntityMetadataCache.getDataEntityType(entityNumber), null);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscon_enablecondition");
        showParameter.getCustomParams().put("formula", model.getValue(getConditionJsonField()));
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(node));
        // The caller's callback receives the editor's result when it closes.
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * A null result, such as a cancelled editor, leaves both fields unchanged.
     */
    default void updateEnableCondition(String returnData) {
        if (returnData == null) {
            return;
        }
        IFormView view = getView();
        if (view == null) {
            return;
        }

        IDataModel model = view.getModel();
        model.setValue(getConditionJsonField(), returnData);
        // The description is taken from the JSON parsed as a CRCondition, so both fields stay in
        // step.
        model.setValue(getConditionDescField(), SerializationUtils.fromJsonString(returnData, CRCondition.class).getExprDesc());
    }

    default void clearCondition() {
        IFormView view = getView();
        if (view == null) {
            return;
        }

        IDataModel model = view.getModel();
        model.setValue(getConditionJsonField(), null);
        model.setValue(getConditionDescField(), null);
    }

    /**
     * Clears only the JSON, leaving the description as it was.
     */
    default void clearConditionJson() {
        IFormView view = getView();
        if (view == null) {
            return;
        }

        IDataModel model = view.getModel();
        model.setValue(getConditionJsonField(), null);
    }

    default void cancelJsonChangeTips() {
        IFormView view = getView();
        if (view == null) {
            return;
        }

        DynamicObject dataEntity = view.getModel().getDataEntity();
        // Resets the business-changed flag of the JSON property by its ordinal, so setting it
        // programmatically is not reported as a user change.
        dataEntity.getDataEntityState().setBizChanged(
                dataEntity.getDynamicObjectType().getProperty(getConditionJsonField()).getOrdinal(),
                false);
    }
}
