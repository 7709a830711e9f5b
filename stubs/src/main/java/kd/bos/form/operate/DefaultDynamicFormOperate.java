// Stand-in for the platform's operation of an entity (one its metadata lists) run from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class DefaultDynamicFormOperate extends FormOperate {
    public DefaultDynamicFormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
