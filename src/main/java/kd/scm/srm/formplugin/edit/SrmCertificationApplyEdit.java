/*
 * Drives an edit form for certification requests: it narrows the pick lists of the category and
 * material fields by a level configured for the request's organization, and keeps entry rows
 * consistent as fields change. registerListener routes F7 events from member, category and
 * material to beforeF7Select, which adds filters only for category and material. propertyChanged
 * keeps a single leader in the member entry, clears the field that does not fit a row's category
 * type, and fills category from the group of a chosen material.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

public class SrmCertificationApplyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Each control is null-checked, so the form may lack any of the three fields; member is
	 * registered here, but beforeF7Select adds no filter for it.
	 */
	@Override
	public void registerListener( EventObject e) {
		super.registerListener(e);
		BasedataEdit member = this.getControl("member");
		if(member != null){
			member.addBeforeF7SelectListener(this::beforeF7Select);
		}
		BasedataEdit categoryEdit = this.getControl("category");
		if (categoryEdit != null) {
			categoryEdit.addBeforeF7SelectListener(this::beforeF7Select);
		}
		BasedataEdit material = this.getControl("material");
		if(material != null){
			material.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}



	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		if("category".equals(name)){//弹出框过滤品类
			//添加商品分类的基础库
			GroupStandardUtil.getMaterialGroupStandard(listShowParameter,"srm");
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			String categoryConfigLevel  = SrmCategoryConfigUtil.getCategoryLeve(org);
			// A null or empty level adds no level filter, so categories of every level remain
			// selectable.
			if (categoryConfigLevel != null && !categoryConfigLevel.isEmpty()) {
				QFilter qFilter = new QFilter("level", "=",Integer.valueOf(categoryConfigLevel));

				listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			}

		}else if ("material".equals(name)){//更改物料组根据设置层级显示
			GroupStandardUtil.getMaterialGroupStandard(listShowParameter, "srm");
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			String level = SrmCategoryConfigUtil.getCategoryLeve(org);
			// Materials carry a group, not a level, so the level is first resolved to the ids of
			// all material groups at that level; a non-numeric level, or no group at that level,
			// leaves the list without this filter.
			if (StringUtils.isNotEmpty(level) && StringUtils.isNumeric(level)) {
				//如果层级不为空，则获取指定层级所有物料组进行过滤
				DynamicObjectCollection groups = QueryServiceHelper.query("bd_materialgroup", "id",new QFilter[]{new QFilter("level", "=", Integer.valueOf(level))});
				if (!CollectionUtils.isEmpty(groups)) {
					List<Long> ids = (List)groups.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
					QFilter filter = new QFilter("group.id", "in",ids);
					listShowParameter.getListFilterParameter().getQFilters().add(filter);
				}
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		// Only the first change in the set is read, so its row index is the row that every branch
		// below acts on.
		ChangeData change = e.getChangeSet()[0];
		int rowIndex = change.getRowIndex();
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
			case "isleader"://只保留一个负责人，取消其他行的勾选
				Object data = this.getModel().getValue("isleader",rowIndex);
				String value = data.toString();
				// Example: with three member rows and row 1 ticked, rows 0 and 2 are set to false;
				// unticking a row changes no other row.
				if (value.equals("true")) {
					String entry = "memberentity";
					int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry).size();
					for (int i = 0; i < size; i++) {
						if (i != rowIndex) {
							this.getModel().setValue("isleader", Boolean.valueOf(false), i);
						}
					}
				}
				break;

			case "categorytype"://处理特殊情况的显示
				DynamicObjectCollection dynamicObjects =this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("categoryentity");
				if (!CollectionUtils.isEmpty(dynamicObjects)) {
					DynamicObject dynamicObject = dynamicObjects.get(rowIndex);
					String type = dynamicObject.getString("categorytype");
					// Type B drops material and type A drops category, so each row keeps only the
					// field its type uses.
					if ("B".equals(type)) {
						this.getModel().setValue("material", null, rowIndex);
					}else if ("A".equals(type)) {
						this.getModel().setValue("category", null, rowIndex);
					}
				}
				break;
			case "material":
				Object material = this.getModel().getValue("material", rowIndex);
				if (Objects.nonNull(material) && material instanceof DynamicObject) {
					DynamicObjectCollection entryentity =this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("categoryentity");
					DynamicObject dynamicObject = entryentity.get(rowIndex);
					if(Objects.nonNull(dynamicObject)){
						if(!"A".equals(dynamicObject.getString("categorytype"))){   //如果不是按物料认证，
							// categorytype is written before category, so if that change runs the
							// categorytype branch, which clears category for type A, the group id
							// set below is not wiped.
							this.getModel().setValue("categorytype", "A", rowIndex);
						}
					}
					DynamicObject material1 = (DynamicObject) material;
					Object groupid = material1.get("group.id");  //获取物料所在的物料组
					this.getModel().setValue("category",groupid, rowIndex);
					break;
				}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	private void setEntryEntityEnable() {
	}
}
