// Stands in for the platform's AI privacy agreement (form gai_privacy_agreement): the user agrees or declines.
package kd.bos.host;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PrivacyAgreement extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnagree", "btncancel");
    }

    /** Agreeing signs the agreement for the current user (gai_privacy_sign) and returns "userAgree"; either button closes. */
    @Override
    public void click(EventObject e) {
        if ("btnagree".equals(((Control) e.getSource()).getKey())) {
            DynamicObject sign = Store.create("gai_privacy_sign");
            sign.set("user", userId());
            Store.save(sign);
            getView().returnDataToParent("userAgree");
        }
        getView().close();
    }

    /** The current user's id, 0 while no user is stored. */
    static Object userId() {
        DynamicObject user = Who.user();
        return user == null ? 0L : user.getPkValue();
    }
}
