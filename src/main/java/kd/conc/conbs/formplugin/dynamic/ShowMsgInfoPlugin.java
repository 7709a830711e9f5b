/*
 * Lists the strings passed in the contnoinfo custom parameter as rows of the listresults grid, and
 * closes the form when the OK button is clicked. afterCreateNewData fills the grid once, when the
 * form's data is created. click reacts only to the btnok control that initialize registers.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShowMsgInfoPlugin extends AbstractFormPlugin {
	@Override
	public void initialize() {
		// 添加确定按钮点击事件
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		FormShowParameter param = this.getView().getFormShowParameter();
		Object opt = param.getCustomParam("contnoinfo");
		// A parameter that is missing or not a List leaves the grid empty. Otherwise each string
		// becomes one row whose number field holds it, and all rows are added in a single batch
		// call.
		if(opt instanceof List) {
			TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
			tableValueSetter.addField("number", new Object[0]);
			List<String> list = (List<String>)opt;
			for(String extractInfo:list){
				tableValueSetter.addRow(new Object[] { extractInfo });
			}
			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("listresults", tableValueSetter);
		}
	}

	@Override
	public void click(EventObject evt) {
		// 获取控件标识
		String controlKey = ((Control)evt.getSource()).getKey();
		if ("btnok".equals(controlKey)) { // 确定
			IFormView view = this.getView();
			view.close();

		}
	}
}
