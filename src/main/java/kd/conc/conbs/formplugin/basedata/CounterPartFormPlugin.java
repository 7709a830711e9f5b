/*
 * Edit plugin for counterpart base data. The operation, click and close overrides delegate to the
 * base class. propertyChanged keeps the isdefault flags exclusive within whichever entry the
 * changed row belongs to, then refreshes the address, linkman and bank grids. It also copies
 * addadmindivision into admindivisiondata on the changed row.
 */
package kd.conc.conbs.formplugin.basedata;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 对方单位基础资料编辑页面插件
 */   
public class CounterPartFormPlugin extends AbstractBasePlugIn {

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();//变更字段
		DynamicObject currentDyn = e.getChangeSet()[0].getDataEntity();//变更行数据
		// Only the first change is read. A change with no row entity, such as a header field, is
		// ignored.
		if(currentDyn==null) {
			return;
		}
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propName) {
			// The three flags share one handler, and changeDefaultValue finds the entry from the
			// changed row's own type.
			case "isdefault_addresss" :
			case "isdefault_linkman" :
			case "isdefault_bank" :
				changeDefaultValue(this.getModel(),this.getView(),currentDyn,propName);
				this.getView().updateView("entry_address");
				break;
			case "addadmindivision":
				Object seq = currentDyn.get("seq");
				if(seq==null) {
					return;
				}
				// seq starts at 1, so row index is seq minus 1; for example, seq 3 writes row 2.
				int index = (int)seq -1;
				this.getModel().setValue("admindivisiondata", this.getModel().getValue("addadmindivision"),index);
				break;
		}
	}


	/**
	 * 地址、联系人信息、开户行信息默认值互斥
	 * 当某一分录行某字段勾选时，同一分录内其他分录行的同一字段置反（未勾选）
	 * @param model 模型
	 * @param view 视图
	 * @param currentDyn 当前所在分录行
	 * @param property 字段维度
	 */
	public static void changeDefaultValue(IDataModel model,IFormView view,DynamicObject currentDyn,String property ) {

		// The entry is found by the changed row's entity type name, so the same code serves the
		// address, linkman and bank entries.
		DynamicObjectCollection entryList = model.getEntryEntity(currentDyn.getDataEntityType().getName());
		int curSeq = (Integer) currentDyn.get("seq");
		DynamicObject entry = null;
		for (int i = 0; i < entryList.size(); i++) {
			entry = entryList.get(i);
			//设置为当前值
			if (curSeq == i + 1){
				entry.set(property, currentDyn.getBoolean(property));

			} else {//其他的赋为false
				entry.set(property, false);
			}
		}
		updateEntryView(view);

	}

	/**
	 * All three grids are refreshed whichever entry changed, because values were set on the data
	 * objects directly.
	 */
	public static void updateEntryView(IFormView view) {

		view.updateView("entry_bank");
		view.updateView("entry_linkman");
		view.updateView("entry_address");

	}

}
