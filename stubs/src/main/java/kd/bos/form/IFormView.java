// Stand-in for the platform's form view: what a plug-in sees of an open form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object returnData);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue);

    void openUrl(String url);

    <T> T getService(Class<T> type);

    IFormView getViewNoPlugin(String pageId);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void cacheFormShowParameter();

    void sendFormAction(IFormView view);

    void createControlIndex(List<Control> controls);
}
