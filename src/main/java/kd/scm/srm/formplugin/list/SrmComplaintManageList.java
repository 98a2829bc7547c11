/*
 * Drives the complaint management list. It shows only records with status B and refreshes after
 * the push and unpush handling operations. The msgconfig button opens the complaint management
 * configuration record in a modal edit form, first creating and saving an empty one if none
 * exists.
 */
package kd.scm.srm.formplugin.list;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 投诉处理管理单列表
 *
 */
public class SrmComplaintManageList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		qFilterList.add(new QFilter("status", "=", "B"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		if ("pushhandle".equals(key) || "unpushhandle".equals(key)) {
			// updateView reloads the rows so status changes made by push or unpush appear at once.
			this.getView().updateView();
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if ("msgconfig".equals(itemKey)) {
			QFilter qf = QFilter.of("1=1");
			// The 1=1 filter matches every row and queryOne returns one, so the configuration is
			// treated as a single shared record.
			DynamicObject srm_complaintmanageconfig = QueryServiceHelper.queryOne("srm_complaintmanageconfig", "id", new QFilter[] { qf });
			if (srm_complaintmanageconfig == null) {
				// The new empty record is saved before the form opens so that the form has an id
				// to load in edit mode.
				srm_complaintmanageconfig = BusinessDataServiceHelper.newDynamicObject("srm_complaintmanageconfig");
				SaveServiceHelper.save(new DynamicObject[] { srm_complaintmanageconfig });
			}
			if (srm_complaintmanageconfig != null) {
				long configId = srm_complaintmanageconfig.getLong("id");
				BillShowParameter param = new BillShowParameter();
				param.setPkId(configId);
				param.setFormId("srm_complaintmanageconfig");
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setStatus(OperationStatus.EDIT);
				this.getView().showForm(param);
			}
		}
	}
}
