// Stand-in for the platform's confirm call-back: a plug-in that hears the answer to a confirm box.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    IFormView getView();

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
