/*
 * Edit form for a blacklist bill with a supplier entry and a person entry. It marks each entry's
 * number and name fields as required only while that entry has rows, recomputing on load and after
 * save, submit, and row add or delete. When a supplier is picked in a row of entryentity_e, it
 * fills that row's ename and enumber. The values come from the selected object itself, with no
 * extra query.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;

public class SrmBlackPersonEdit extends AbstractBillPlugIn {

	public void afterCreateNewData(EventObject eventobject) {
		super.afterCreateNewData(eventobject);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Save and submit recompute both entries, while row add and delete recompute only the
		// entry they touched.
		if (operateKey.equals("save") || operateKey.equals("submit")) {
			setMetaEntryFieldEditIsMustInput("entryentity_e", "enumber", "ename");
			setMetaEntryFieldEditIsMustInput("entryentity_p", "pnumber", "pname");
		} else if (operateKey.equals("newentry_e") || operateKey.equals("deleteentry_e")) {
			setMetaEntryFieldEditIsMustInput("entryentity_e", "enumber", "ename");
		} else if (operateKey.equals("newentry_p") || operateKey.equals("deleteentry_p")) {
			setMetaEntryFieldEditIsMustInput("entryentity_p", "pnumber", "pname");
		}
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setMetaEntryFieldEditIsMustInput("entryentity_e", "enumber", "ename");
		setMetaEntryFieldEditIsMustInput("entryentity_p", "pnumber", "pname");
	}

	/**
	 * The flag is true for any non-empty entry and false for an empty one, so an entry with no
	 * rows never blocks saving on these fields.
	 */
	private void setMetaEntryFieldEditIsMustInput(String entryName, String... FieldName) {
		if (FieldName == null)
			return;
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
		int size = entry.getRowCount();
		boolean flag = false;
		if (size != 0)
			flag = true;
		for (int i = 0; i < FieldName.length; i++) {
			FieldEdit fieldEdit = this.getControl(FieldName[i]);
			fieldEdit.setMustInput(flag);
		}
	}

	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		String propertyName = propertyChangedArgs.getProperty().getName();
		switch (propertyName) {
		case "bdsupplier_e":
			for (int i = 0; i < propertyChangedArgs.getChangeSet().length; i++) {
				int rowIndex = propertyChangedArgs.getChangeSet()[i].getRowIndex();
				// A negative row index has no row to write to, so the change is dropped.
				if (rowIndex >= 0){
					DynamicObject bdsupplier_e = (DynamicObject)propertyChangedArgs.getChangeSet()[i].getNewValue();
					// Empty defaults clear ename and enumber when the supplier is removed from the
					// row.
					String ename = "";
					String enumber = "";
					if(bdsupplier_e != null){
						// Name and societycreditcode are read straight from the selected supplier, so
						// enumber holds the social credit code.
						ename = bdsupplier_e.getString("name");
						enumber = bdsupplier_e.getString("societycreditcode");
					}
					this.getModel().setValue("ename", ename,rowIndex);
					this.getModel().setValue("enumber", enumber,rowIndex);
					// entryentity_e is refreshed so the values written by code appear in the grid.
					this.getView().updateView("entryentity_e");
				}
			}
			break;
		default: break;
		}

	}
}
