/*
 * Node-progress form for an aptitude exam bill whose id arrives as the custom parameter "billId".
 * After data binding, it loads that bill's node entries and copies each node's access node into a
 * row of the local grid, plus the node status when it is "1". A hyperlink click on a grid row
 * reads the access node's bizobject_id and uses it as the form key for that row's related bills. A
 * single related bill opens in view mode in a new tab; more than one opens a list filtered to
 * their ids.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.srm.common.SrmBillListUtil;
import kd.scm.srm.common.constant.SrmConstant;

/**
 *
 * @ClassName: SrmNodeProgressEdit
 * @Descrption: 业务节点进展控件插件类
 */
public class SrmNodeProgressEdit extends AbstractFormPlugin implements HyperLinkClickListener {


	@Override
	public void registerListener(final EventObject e) {

		// Hyperlink clicks on this grid are routed to hyperLinkClick below.
		final EntryGrid nodeEntryGrid = this.getView().getControl("entryentity");
		nodeEntryGrid.addHyperClickListener(this);

	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);

		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final Object billId = customParams.get("billId");

		// Without a billId the grid is left as bound.
		if (billId != null) {
			final QFilter qFilter = new QFilter("id", "=", billId);
			final String selectProperties = "id,entry_node,entry_node.id,entry_node.nodestatus,entry_node.nodebilldate,entry_node.accessnode";
			// Loads only the id and node-entry fields needed to rebuild the grid.
			final DynamicObject aptitude = BusinessDataServiceHelper.loadSingle("srm_aptitudeexam", selectProperties, qFilter.toArray());
			final DynamicObjectCollection entryEntity = aptitude.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
			final DynamicObjectCollection curEntryEntity = this.getModel().getEntryEntity("entryentity");

			final DynamicObjectType dynamicObjectType = curEntryEntity.getDynamicObjectType();
			// The local access-node property supplies the base-data type, so the objects loaded
			// from cache match what the grid field expects.
			final DynamicProperty property = dynamicObjectType.getProperty(SrmConstant.ACCESS_NODE);

			// All rows are added first, then the values are written by index. Example: 3 nodes add
			// 3 rows, and node i goes to row i for i = 0..2.
			final int rownum = entryEntity.size();
			for (int i = 0; i < rownum; i ++) {
				curEntryEntity.addNew();
			}

			for (int i = 0; i < rownum; i++) {
				final DynamicObject entryRow = entryEntity.get(i);
				final DynamicObject node = entryRow.getDynamicObject(SrmConstant.ACCESS_NODE);
				final String nodestatus = entryRow.getString("nodestatus");

				final Long baseId = node.getLong("id");
				// The cache result is a map keyed by id, so the node object is read back with the
				// same baseId.
				final Map<Object, DynamicObject> baseData = BusinessDataServiceHelper
						.loadFromCache(((BasedataProp) property).getDynamicComplexPropertyType(), new QFilter[] {new QFilter("id", "=", baseId)});
				this.getModel().setValue("accessnode", baseData.get(baseId), i);
				if ("1".equals(nodestatus)) {
//					节点状态为1时带到当前分录
					this.getModel().setValue("nodestatus", nodestatus, i);
				}

			}

			// The rows were changed through the model, so the grid is refreshed to show them.
			this.getView().updateView("entryentity");

		}

	}

	@Override
	public void hyperLinkClick(final HyperLinkClickEvent args) {

		final EntryGrid grid = (EntryGrid) args.getSource();
		// Without a row index, getValue reads the grid's current row, which is the row whose link
		// was clicked.
		final DynamicObject accesscode = (DynamicObject) grid.getModel().getValue("accessnode");
		// The access node's bizobject_id serves as the form key (pageKey) for openBill.
		final String number = accesscode.getString("bizobject_id");

		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final Object billId = customParams.get("billId");

		this.openBill(String.valueOf(billId), number);

	}

	/***
	 * 打开关联单据：
	 *
	 * 1.只有一张时，在新页签以查看状态打开单据。
	 *
	 * 2.存在多张时，在新页签打开按ID过滤的列表。
	 *
	 */
	private void openBill(final String billId, final String pageKey) {

		// Fetches only the ids of the bills of form pageKey that are related to billId.
		final DynamicObjectCollection dyn = SrmBillListUtil.getAllRelatedBill(pageKey, billId, "id");

		// A null result opens nothing. An empty collection falls into the multi-bill branch and
		// opens a list filtered by an empty id list.
		if (dyn != null) {
			if (dyn.size() == 1) {
//				只有一张关联单据，以查看状态打开。
				final Long id = dyn.get(0).getLong("id");
				OpenFormUtil.openBillPage(this.getView(), pageKey, id, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);

			} else {
//				存在多张关联单据，打开过滤后的列表。
				final List<Long> idList = new ArrayList<>(16);
				for (final DynamicObject billData : dyn) {
					// The ids are read as strings and parsed into longs for the "in" filter.
					idList.add(Long.parseLong(billData.getString("id")));
				}
				final QFilter qf = new QFilter("id", "in", idList);
				OpenFormUtil.openListPage(this.getView(), pageKey, ShowType.MainNewTabPage,null ,qf, null
						);

			}

		}

	}


}
