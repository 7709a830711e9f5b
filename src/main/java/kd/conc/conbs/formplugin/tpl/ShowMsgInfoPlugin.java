/*
 * Fills the listresults entry grid of a message popup with the strings passed in the contnoinfo
 * custom parameter, one row per string in the number field, and closes the popup when btnok is
 * clicked.
 */
package kd.conc.conbs.formplugin.tpl;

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
		// 监听确定按钮点击事件
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter param = this.getView().getFormShowParameter();
		Object contNoList = param.getCustomParam("contnoinfo");
		// If the parameter is missing or not a List, no rows are created and the grid stays empty.
		if (contNoList instanceof List) {
			TableValueSetter tableValueSetter = new TableValueSetter();
			tableValueSetter.addField("number");
			List<String> list = (List<String>) contNoList;
			for (String extractInfo : list) {
				// Rows keep the list's order, and all of them are added to the grid in a single
				// batch call.
				tableValueSetter.addRow(new Object[]{extractInfo});
			}

			((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("listresults", tableValueSetter);
		}
	}

	// 按钮点击事件
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {

			// close
			IFormView view = this.getView();
			view.close();

		}
	}
}
