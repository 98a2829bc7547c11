/*
 * Bill plugin that normalizes text fields just before the save or submit operation runs. It trims
 * number and name, and it removes every space from serviceclass.
 */
package kd.scm.srm.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class SrmAccessNodeEdit extends AbstractBillPlugIn {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		// Other operation keys pass through untouched.
		if("save".equals(operateKey) || "submit".equals(operateKey)) {
			IDataModel model = this.getModel();
			
			// 编码去除首尾空格
			Object billno = model.getValue("number");
			// Blank values are skipped, so an empty field is not rewritten.
			if(StringUtils.isNotBlank(billno)) {
				model.setValue("number",  StringUtils.trim(billno.toString()));
			}	
			
			// 组件名称去除首尾空格
			Object name = model.getValue("name");
			if(StringUtils.isNotBlank(name)) {
				model.setValue("name",  StringUtils.trim(name.toString()));
			}
			
			// 去除类名中的空格
			Object serviceclass = model.getValue("serviceclass");
			if(StringUtils.isNotBlank(serviceclass)) {
				String classname=StringUtils.trim(serviceclass.toString());
				// After trimming, each ordinary space inside the text is removed as well. For
				// example, " com.a. B " becomes "com.a.B". Tabs inside the text are not touched by
				// this replace.
				classname =classname.replaceAll(" ", "");
				model.setValue("serviceclass",  classname);
			}
		}
	}
}
