/* Stand-in of the host platform: a form's view, as the plug-ins call it. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * The view that plug-ins call for the model, controls, page cache, messages, confirms, operations
 * and child forms. Implementations supply every method except two defaults, sendFormAction and
 * updateView of a row, which do nothing unless overridden.
 */
public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    String getEntityId();

    String getPageId();

    IFormView getParentView();

    <T extends FormShowParameter> T getFormShowParameter();

    void showMessage(String message);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showOperationResult(OperationResult result);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showTipNotification(String message, Integer millis);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> btnNames, String customValue);

    void showMessage(String message, String detail, MessageTypes type);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    void download(String url);

    /** Sends the actions pending for that view to the client (the stand-in draws nothing). */
    default void sendFormAction(IFormView view) {
    }

    void updateView();

    void updateView(String key);

    default void updateView(String key, int row) {
    }

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void returnDataToParent(Object data);

    void close();

    Control getRootControl();

    void addCustomControls(String... keys);

    void addClientCallBack(String name);

    /** Asks the client to run a command (a script to load, ...). */
    void executeClientCommand(String methodName, Object... args);

    /** Changes the layout of a control (its style) on the client. */
    void updateControlMetadata(String key, java.util.Map<String, Object> config);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();
}
