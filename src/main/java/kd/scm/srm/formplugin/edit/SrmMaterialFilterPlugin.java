/*
 * Base-data form plugin that implements the F7 selection listener and overrides the
 * property-change, listener-registration, F7 and close-callback events, with a protected
 * setMaterialEntry hook that takes material primary keys; each of these bodies is empty.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class SrmMaterialFilterPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

	}

	@Override
	public void registerListener(EventObject e) {

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

	}

	protected void setMaterialEntry(Object[] materialPks) {

	}
}
