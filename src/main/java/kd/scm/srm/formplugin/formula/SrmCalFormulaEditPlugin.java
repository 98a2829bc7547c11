/*
 * Edits an automatic-calculation formula record. Its calculation method selects one of three
 * setups: a formula built from up to five entry rows, a plugin name, or a condition-scoring table
 * keyed by the values of a field on a chosen business object. Clicks on the entry-row text fields
 * open a modal formula editor or field picker, seeded with a property tree of the row's linked
 * entity. closedCallBack writes the returned expression, translated text or field key back into
 * the row recorded when the dialog opened. Property changes keep dependent data in step: switching
 * method clears the other methods' data, changing a row's entity resets that row, and changing the
 * condition object or field rebuilds combo options and scoring rows, carrying saved scores over.
 */
package kd.scm.srm.formplugin.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.scm.srm.common.enums.SrmCalMethodEnum;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmAutoFormulaResp;
import kd.scm.srm.common.formula.model.CRFormulaModel;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.FormulaHelper;
import kd.scm.srm.service.autocal.SrmAutoCalServiceImpl;

/**
 * 自动计算单据公式编辑页面
 */
public class SrmCalFormulaEditPlugin extends AbstractFormPlugin {

	private static final String ORDERBYFIELD = "orderbyfield";
	private static final String CONDITIONORDERBYFIELD = "conditionorderbyfield";
	private static final String BD_SUPPLIER = "bd_supplier";
	private static final String CONDITIONSUPPLIERFIELD = "conditionsupplierfield";
	/**
	 * Logger used only when the test calculation in closedCallBack fails.
	 */
	private static final Log log = LogFactory.getLog(SrmCalFormulaEditPlugin.class);
	/**
	 * Callback action id that links the test parameter dialog opened in afterDoOperation to its
	 * branch in closedCallBack.
	 */
	private static final String SRM_PARAM_SELECT = "SRM_PARAM_SELECT";
	/**
	 * Upper bound on formula entry rows, enforced in beforeDoOperation; the cancel message there
	 * states the same number as text, so both must change together.
	 */
	private static final int ENTRYENTITYSIZE = 5;
	private static final String PLUGINNAME = "pluginname";

	// 子项公式
	private static final String ACTION_CHILDFORMULA = "ACTION_CHILDFORMULA";
	// 分组字段
	private static final String ACTION_GROUPBY = "ACTION_GROUPBY";
	// 过滤条件
	private static final String ACTION_FILTER = "ACTION_FILTER";
	// 前置过滤条件
	private static final String ACTION_BEFOREFILTER = "ACTION_BEFOREFILTER";
	// 组织字段
	private static final String ACTION_ORGFIELD = "ACTION_ORGFIELD";
	// 供应商字段
	private static final String ACTION_SUPPLIERFIELD = "ACTION_SUPPLIERFIELD";
	// 物料族字段
	private static final String ACTION_MATERIALFIELD = "ACTION_MATERIALFIELD";
	// 品类字段
	private static final String ACTION_CATEGORYFIELD = "ACTION_CATEGORYFIELD";
	// 评估周期字段
	private static final String ACTION_EVALPERIODFIELD = "ACTION_EVALPERIODFIELD";
	// 排序字段
	private static final String ACTION_ORDERBYFIELD = "ACTION_ORDERBYFIELD";
	// 单据主公式
	private static final String ACTION_FORMULA = "ACTION_FORMULA";

	/**
	 * Keys of this form's fields and entries; the same strings serve as control keys in click and
	 * as property names in propertyChanged.
	 */
	private static final String ENTRYENTITY = "entryentity";
	private static final String CHILDFORMULA = "childformula";
	private static final String METADATA = "metadata";
	private static final String GROUPBY = "groupby";
	private static final String FILTER = "filter";
	private static final String FILTERTRAN = "filtertran";
	private static final String ORGFIELD = "orgfield";
	private static final String SUPPLIERFIELD = "supplierfield";
	private static final String MATERIALFIELD = "materialfield";
	private static final String CATEGORYFIELD = "categoryfield";
	private static final String EVALPERIODFIELD = "evalperiodfield";
	private static final String FORMULAPREVIEW = "formulapreview";
	private static final String CHILDFORMULATRAN = "childformulatran";
	private static final String FORMULA = "formula";
	private static final String ENTITYCODE = "entitycode";
	private static final String BEFOREFILTER = "beforefilter";
	private static final String BEFOREFILTERTRAN = "beforefiltertran";
	private static final String CONDITIONBILLID = "conditionbillid";
	private static final String CONDITIONFIELD = "conditionfield";
	private static final String CONDITIONNAME = "conditionname";
	private static final String CONDITIONSCORE = "conditionscore";
	private static final String CONDITIONID = "conditionid";
	private static final String CONDITIONENTITY = "conditionentity";
	private static final String BILLHEAD = "billhead";
	private static final String CALMETHOD = "calmethod";

	@Override
	public void registerListener(EventObject e) {
		// Only controls registered here reach click; a new picker field must be added both to this
		// list and to the bool test in click.
		super.registerListener(e);
		// 添加点击事件
		addClickListeners(FORMULAPREVIEW, CHILDFORMULATRAN, FILTERTRAN, GROUPBY, ORGFIELD, SUPPLIERFIELD, MATERIALFIELD,
				EVALPERIODFIELD, BEFOREFILTERTRAN,ORDERBYFIELD,CATEGORYFIELD);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// The row limit applies both to appending and to inserting a row; any other operation
		// passes through untouched.
		switch (operate.getOperateKey()) {
		case "newentry":
		case "insertentry":
			// 控制分录行数量，最多5个
			DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);
			// With five rows already present, a sixth newentry or insertentry is cancelled; the
			// exception after setCancel also aborts the current request with the same message.
			if (entryEntitys.size() >= ENTRYENTITYSIZE) {
				args.setCancelMessage(ResManager.loadResFormat("分录行数最多为5行，请优化您的计算公式。", "SrmCalFormulaEditPlugin_2",
						"scm-srm-formplugin"));
				args.setCancel(true);
				throw new KDBizException(args.getCancelMessage());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 将公共默认值设置为空
		DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		// Rows whose saved defaultresult equals AutoFormulaUtils.DEFALULT_VALUE_VAL are shown
		// blank; compareTo is used rather than equals, so a stored value that differs only in
		// scale still counts as the default.
		for (DynamicObject entry : entrys) {
			BigDecimal value = entry.getBigDecimal("defaultresult");
			// A null default is left as it is.
			if (Objects.nonNull(value)) {
				if (value.compareTo(AutoFormulaUtils.DEFALULT_VALUE_VAL) == 0) {
					entry.set("defaultresult", null);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
			// "test" opens the parameter selection dialog for the current record; its result comes
			// back through the SRM_PARAM_SELECT branch of closedCallBack.
			case "test":
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setFormId("srm_param_select");
				// The primary key is cast to Long, so the record must have a Long key when the
				// test runs.
				formShowParameter.setCustomParam("formulaId",
						(Long) getModel().getDataEntity().getPkValue());
				formShowParameter.setCloseCallBack(new CloseCallBack(this, SRM_PARAM_SELECT));
				getView().showForm(formShowParameter);
				break;

			default:
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		String fieldKey = ctlSource.getKey();
		// 单据主公式预览
		if (FORMULAPREVIEW.equalsIgnoreCase(fieldKey)) {
			String nodesJson = buildFormulaNode();
			CRFormulaModel formulaObj = new CRFormulaModel();
			String formula = this.getModel().getDataEntity().getString(FORMULA);
			formulaObj.setExpression(formula);
			// The current preview text is passed as the default-language translation, so the
			// editor opens showing it.
			String childformulatran = this.getModel().getDataEntity().getString(FORMULAPREVIEW);
			// 子项公式转换后的文本
			formulaObj.getLocaleExprTran().setItem(Lang.defaultLang().toString(), childformulatran);
			// The serialized model is what the editor parses; its reply is deserialized again in
			// the ACTION_FORMULA branch.
			String formulaStr = SerializationUtils.toJsonString(formulaObj);
			showFormulaForm(formulaStr, null, nodesJson, ACTION_FORMULA, 1);
		}
		// Each of these per-row controls needs the current row's linked metadata;
		// getMainEntityType throws a business exception if the row has none configured.
		Boolean bool = CHILDFORMULATRAN.equals(fieldKey) || FILTERTRAN.equals(fieldKey) || GROUPBY.equals(fieldKey)
				|| ORGFIELD.equals(fieldKey) || SUPPLIERFIELD.equals(fieldKey) || MATERIALFIELD.equals(fieldKey)
				|| CATEGORYFIELD.equals(fieldKey)
				|| EVALPERIODFIELD.equals(fieldKey)
				|| BEFOREFILTERTRAN.equals(fieldKey)
				|| ORDERBYFIELD.equals(fieldKey);
		if (bool) {
			// The row index comes from the grid's current row and travels into the dialog, so the
			// callback writes to that row even if focus moves while the dialog is open.
			int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
			DynamicObject entryentity = this.getModel().getEntryEntity(ENTRYENTITY).get(row);
			MainEntityType billEntity = getMainEntityType(entryentity, METADATA);
			// Defaults shared by every branch: fields inside entries are keyed with the entry name
			// as prefix and the primary key is hidden; individual cases narrow or widen this.
			PropTreeBuildOption ops = new PropTreeBuildOption();
			ops.setIncludeEntryEntityAsKeyPrefix(true);
			ops.setIncludePKField(false);
			CRFormulaModel formulaObj = new CRFormulaModel();
			switch (fieldKey) {
			// No matched class types are added for the before-filter, unlike the filter case
			// below.
			case BEFOREFILTERTRAN:
				String beforefilter = entryentity.getString(BEFOREFILTER);
				formulaObj.setExpression(beforefilter);
				formulaObj.setRow(row);
				String beforefiltertran = entryentity.getString(BEFOREFILTERTRAN);
				formulaObj.getLocaleExprTran().setItem(Lang.defaultLang().toString(), beforefiltertran);
				String formulaBeforefilter = SerializationUtils.toJsonString(formulaObj);
				String beforeFilterNodesJson = bulidNodesJson(billEntity, ops);
				showFormulaForm(formulaBeforefilter, billEntity.getName(), beforeFilterNodesJson, ACTION_BEFOREFILTER,
						3);
				break;
			case ORDERBYFIELD:
				// 排序字段
				showSelectFieldForm(billEntity, ops, ACTION_ORDERBYFIELD, row, null, null);
				break;
			// 子项公式
			case CHILDFORMULATRAN:
				// Child formulas may use only decimal, date-time, time and long properties, and
				// the primary key is included again so it can be an operand.
				ops.addMatchedClassTypes(DecimalProp.class);
				ops.addMatchedClassTypes(DateTimeProp.class);
				ops.addMatchedClassTypes(TimeProp.class);
				ops.addMatchedClassTypes(LongProp.class);
				ops.setIncludePKField(true);
				String nodesJson = bulidNodesJson(billEntity, ops);
				String childformula = entryentity.getString(CHILDFORMULA);
				formulaObj.setRow(row);
				formulaObj.setExpression(childformula);
				String childformulatran = entryentity.getString(CHILDFORMULATRAN);
				// 子项公式转换后的文本
				formulaObj.getLocaleExprTran().setItem(Lang.defaultLang().toString(), childformulatran);
				String formulaStr = SerializationUtils.toJsonString(formulaObj);
				showFormulaForm(formulaStr, billEntity.getName(), nodesJson, ACTION_CHILDFORMULA, 2);
				break;
			// 分组字段
			case GROUPBY:
				// The current group-by value is passed as the preselected node ids, and "true" as
				// the multi-select flag, so the picker can return several fields.
				String groupby = entryentity.getString(GROUPBY);
				showSelectFieldForm(billEntity, ops, ACTION_GROUPBY, row, groupby, "true");
				break;
			// 过滤条件
			case FILTERTRAN:
				// 参与过滤条件的字段类型
				ops.addMatchedClassTypes(DecimalProp.class);
				// The filter editor's tree is restricted to decimal properties; the existing
				// filter and its translation are packed with the row number into the formula
				// object.
				String filter = entryentity.getString(FILTER);
				formulaObj.setExpression(filter);
				formulaObj.setRow(row);
				String filtertran = entryentity.getString(FILTERTRAN);
				formulaObj.getLocaleExprTran().setItem(Lang.defaultLang().toString(), filtertran);
				String filterFormulaStr = SerializationUtils.toJsonString(formulaObj);
				String filterNodesJson = bulidNodesJson(billEntity, ops);
				showFormulaForm(filterFormulaStr, billEntity.getName(), filterNodesJson, ACTION_FILTER, 4);
				break;
			// 组织字段
			case ORGFIELD:
				// The organisation picker lists only organisation properties.
				ops.addMatchedClassTypes(OrgProp.class);
				showSelectFieldForm(billEntity, ops, ACTION_ORGFIELD, row, null, null);
				break;
			// 供应商字段
			case SUPPLIERFIELD:
				// The supplier, material and category pickers match against this form's own
				// property of the same name when the model defines one; if it does not, no matched
				// property is set.
				IDataEntityProperty property = this.getModel().getProperty("supplier");
				if (property != null) {
					ops.setMatchedProperty(property);
				}
				showSelectFieldForm(billEntity, ops, ACTION_SUPPLIERFIELD, row, null, null);
				break;
			// 物料族字段
			case MATERIALFIELD:
				IDataEntityProperty materialProperty = this.getModel().getProperty("material");
				if (materialProperty != null) {
					ops.setMatchedProperty(materialProperty);
				}
				showSelectFieldForm(billEntity, ops, ACTION_MATERIALFIELD, row, null, null);
				break;
			case CATEGORYFIELD:
				IDataEntityProperty propertyCategory = this.getModel().getProperty("category");
				if (propertyCategory != null) {
					ops.setMatchedProperty(propertyCategory);
				}
				showSelectFieldForm(billEntity, ops, ACTION_CATEGORYFIELD, row, null, null);
				break;
				// 评估周期字段
			case EVALPERIODFIELD:
				// The evaluation period picker lists only date-time properties.
				ops.addMatchedClassTypes(DateTimeProp.class);
				showSelectFieldForm(billEntity, ops, ACTION_EVALPERIODFIELD, row, null, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 构建单据主公式的节点信息
	 *
	 * @return 节点的json
	 */
	private String buildFormulaNode() {
		// The root node carries the localized "单据行" label; each entry row becomes a child under
		// it.
		String loadRes = ResManager.loadResFormat("单据行", "SrmCalFormulaEditPlugin_4", "scm-srm-formplugin");
		TreeNode root = new TreeNode("", BILLHEAD, loadRes);
		root.setIsOpened(true);
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRYENTITY);

		for (DynamicObject dy : entryEntitys) {
			// The child id is the row's entitycode (for example result2) and its label is the
			// row's translated child formula in parentheses: a row text a+b becomes (a+b), which
			// keeps precedence when the label is substituted into the main formula text.
			String childformulatran = dy.getString(CHILDFORMULATRAN);
			String formulatranbrackets = "(" + childformulatran + ")";
			String entitycode = dy.getString(ENTITYCODE);
			TreeNode child = new TreeNode(BILLHEAD, entitycode, formulatranbrackets);
			child.setIsOpened(true);
			root.addChild(child);
		}
		return SerializationUtils.toJsonString(root);
	}

	/**
	 * 新建时触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Required flags depend on the calculation method, so they are set for new records as well
		// as when existing data is bound.
		super.afterCreateNewData(e);
		setMustInput();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Order matters: setConditionbillid runs after setMustInput and may hide the condition
		// supplier field again when the condition object is the supplier entity itself.
		setMustInput();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		setConditionbillid(view, model);
	}

	private void setMustInput() {
		// Each known method makes only its own inputs required: the formula preview for Formula,
		// the plugin name for Plugin, and the condition object, field and supplier field for
		// Condition. Any other value leaves the flags as they were.
		String calmethod = this.getModel().getDataEntity().getString(CALMETHOD);
		TextEdit textEdit = this.getControl(FORMULAPREVIEW);
		TextEdit pluginEdit = this.getControl(PLUGINNAME);
		BasedataEdit conditionbillid = this.getControl(CONDITIONBILLID);
		ComboEdit conditionfield = this.getControl(CONDITIONFIELD);
		if (SrmCalMethodEnum.Formula.getVal().equals(calmethod)) {
			textEdit.setMustInput(true);
			pluginEdit.setMustInput(false);
			conditionfield.setMustInput(false);
			conditionbillid.setMustInput(false);
			setSupplierFieldMustInput(false);
		} else if (SrmCalMethodEnum.Plugin.getVal().equals(calmethod)) {
			pluginEdit.setMustInput(true);
			textEdit.setMustInput(false);
			conditionbillid.setMustInput(false);
			conditionfield.setMustInput(false);
			setSupplierFieldMustInput(false);
		} else if (SrmCalMethodEnum.Condition.getVal().equals(calmethod)) {
			textEdit.setMustInput(false);
			pluginEdit.setMustInput(false);
			conditionbillid.setMustInput(true);
			conditionfield.setMustInput(true);
			setSupplierFieldMustInput(true);
		}
	}

	private void setSupplierFieldMustInput(Boolean bool) {
		// The same flag drives both required and visible, so the supplier field is never hidden
		// while it is required.
		ComboEdit conditionSupplierField = this.getControl(CONDITIONSUPPLIERFIELD);
		//是否必填项
		conditionSupplierField.setMustInput(bool);
		//是否可见
		this.getView().setVisible(bool, CONDITIONSUPPLIERFIELD);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 从模型中获取取到模型数据
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		ChangeData[] changeSets = e.getChangeSet();
		IFormView view = this.getView();
		// All model writes below happen between beginInit and endInit; endInit must run before the
		// change flag is set and the whole view is refreshed at the end.
		model.beginInit();
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		// 计算方式
		case CALMETHOD:
			// setMustInput and clearData both read the new calculation method; clearData then
			// drops the data that belongs to the other methods.
			setMustInput();
			clearData(model);
			break;
		// 关联单据
		case METADATA:
			// Changing a row's linked entity renumbers every row's entitycode, then empties that
			// row's field choices and expressions and also the main formula, because they named
			// fields of the previous entity.
			changeEntityCode();
			if (changeSets != null && changeSets.length > 0) {
				// Only the first change entry is used to find the affected row.
				int rowIndex = changeSets[0].getRowIndex();
				DynamicObject entryentity = this.getModel().getEntryEntity(ENTRYENTITY).get(rowIndex);
				entryentity.set(SUPPLIERFIELD, "");
				entryentity.set(MATERIALFIELD, "");
				entryentity.set(CATEGORYFIELD, "");
				entryentity.set(EVALPERIODFIELD, "");
				entryentity.set(ORGFIELD, "");
				entryentity.set(GROUPBY, "");
				entryentity.set(BEFOREFILTER, "");
				entryentity.set(BEFOREFILTERTRAN, "");
				entryentity.set(FILTER, "");
				entryentity.set(FILTERTRAN, "");
				entryentity.set(CHILDFORMULA, "");
				entryentity.set(CHILDFORMULATRAN, "");
				model.setValue(FORMULA, "");
				model.setValue(FORMULAPREVIEW, "");
			}
			break;
		case CHILDFORMULATRAN:
			// When a translated text is cleared, doClearFieldValue also clears the matching
			// expression, so the text and the expression never disagree.
			doClearFieldValue(CHILDFORMULA, changeSets);
			break;
		case BEFOREFILTERTRAN:
			doClearFieldValue(BEFOREFILTER, changeSets);
			break;
		case FILTERTRAN:
			doClearFieldValue(FILTER, changeSets);
			break;
		case FORMULAPREVIEW:
			doClearFieldValue(FORMULA, changeSets);
			break;
			case CONDITIONBILLID:
				// A new condition object invalidates the chosen fields and the scoring rows; the
				// combo options are then rebuilt for the new object and the affected controls
				// refreshed.
				view.getModel().setValue(CONDITIONFIELD, "");
				view.getModel().setValue(CONDITIONSUPPLIERFIELD, "");
				view.getModel().setValue(CONDITIONORDERBYFIELD, "");
				model.deleteEntryData(CONDITIONENTITY);
				// 给参数对象设置下拉选项
				setConditionbillid(view, model);
				//刷新控件
				view.updateView(CONDITIONFIELD);
				view.updateView(CONDITIONSUPPLIERFIELD);
				view.updateView(CONDITIONORDERBYFIELD);
				view.updateView(CONDITIONENTITY);
				break;
			case CONDITIONFIELD:
				// Choosing a condition field rebuilds the scoring rows from that field's possible
				// values.
				createConditionEntity(view, model, true);
				break;
			default:
				break;
		}
		model.endInit();
		// Every property change, including unhandled ones, marks the record as changed and
		// refreshes the whole view.
		this.getModel().getDataEntity().getDataEntityState().setBizChanged(true);
		this.getView().updateView();
	}

	/**
	 * 根据字段创建条件评分分录
	 * @param view 当前view对象
	 * @param dataModel 当前dataModel对象
	 * @param isupdate 是否更新控件与分录
	 */
	private void createConditionEntity(IFormView view, IDataModel dataModel, Boolean isupdate) {
            AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
            // With no condition field, the grid header falls back to the localized "名称" label and
            // no rows are touched.
            String conditionfield = view.getModel().getDataEntity().getString(CONDITIONFIELD);
            if (StringUtils.isEmpty(conditionfield)) {
                // 默认为名称
                String loadKDString = ResManager.loadKDString("名称", "SrmCalFormulaEditPlugin_7",
                    "scm-srm-formplugin");
                LocaleString displayName = new LocaleString(loadKDString);
                EntryGrid entryGrid = this.getControl(CONDITIONENTITY);
                entryGrid.setColumnProperty(CONDITIONNAME, "header", displayName);
                return;
            }
            // 关联系统单据编码
            DynamicObject conditionbillid = model.getDataEntity().getDynamicObject(CONDITIONBILLID);
            String entityKey = conditionbillid.getString("number");
            // 获取字段关联的基础资料
            Map<String, IDataEntityProperty> items = getDataEntityProps(entityKey);
            if (items == null || items.isEmpty()) {
                return;
            }
            // The grid's name column takes the chosen field's display name as its header.
            IDataEntityProperty basedataEntityType = items.get(conditionfield);
            if (basedataEntityType != null) {
                LocaleString displayName = basedataEntityType.getDisplayName();
                EntryGrid entryGrid = this.getControl(CONDITIONENTITY);
                entryGrid.setColumnProperty(CONDITIONNAME, "header", displayName);
            }
            // 获取原始评分项
            Map<String, BigDecimal> originScore = getDataBaseScore();
            // 先清除之前的值
            if (basedataEntityType != null && isupdate) {
                TableValueSetter tv = new TableValueSetter();
                model.deleteEntryData(CONDITIONENTITY);
                setBaseDataConditionEntity(basedataEntityType, originScore, tv);
                setComboConditionEntity(basedataEntityType, originScore, tv);
                setBooleanConditionEntity(basedataEntityType, originScore, tv);
                // 批量分录行
                model.batchCreateNewEntryRow(CONDITIONENTITY, tv);
                // 刷新分录
                view.updateView(CONDITIONENTITY);
            }
    }

	/**
	 * 按基础资料数据设置分录的值
	 * @return 设置的行数
	 */
	private int setBaseDataConditionEntity(IDataEntityProperty basedataEntityType, Map<String, BigDecimal> originScore, TableValueSetter tv) {
		// Each base data record with status "C" becomes a row: its key is the condition id, its
		// name (or number, if it has no name) is the label, and a saved score is added when one
		// matches.
		int rowIndex = 0;
		if (basedataEntityType instanceof BasedataProp) {
			String baseEntityId = ((BasedataProp) basedataEntityType).getBaseEntityId();
			QFilter qf = new QFilter("status", "=", "C");
			Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(baseEntityId,
					new QFilter[]{qf});
			Set<Map.Entry<Object, DynamicObject>> sets = baseDatas.entrySet();
			for (Map.Entry<Object, DynamicObject> entry : sets) {
				String conditionid = entry.getKey().toString();
				//设置评分项
				if (originScore.containsKey(conditionid)) {
					BigDecimal score = originScore.get(conditionid);
					tv.set(CONDITIONSCORE, score, rowIndex);
				}
				tv.set(CONDITIONID, conditionid, rowIndex);
				DynamicObject value = entry.getValue();
				if (value.containsProperty("name")) {
					tv.set(CONDITIONNAME, value.getString("name"), rowIndex);
					rowIndex++;
				} else if (value.containsProperty("number")) {
					tv.set(CONDITIONNAME, value.getString("number"), rowIndex);
					rowIndex++;
				}
			}
		}
		return rowIndex;
	}

	/**
	 * 设置下拉值
	 * @return 设置的行数
	 */
	private int setComboConditionEntity(IDataEntityProperty basedataEntityType, Map<String, BigDecimal> originScore, TableValueSetter tv) {
		int rowIndex = 0;
		// Each combo item becomes one row, with its value as the condition id and its localized
		// name as the label.
		if (basedataEntityType instanceof ComboProp) {
			ComboProp comboProp = (ComboProp) basedataEntityType;
			List<ValueMapItem> comboItems = comboProp.getComboItems();
			for (ValueMapItem valueMapItem : comboItems) {
				String conditionid = valueMapItem.getValue();
				if (originScore.containsKey(conditionid)) {
					BigDecimal score = originScore.get(conditionid);
					tv.set(CONDITIONSCORE, score, rowIndex);
				}
				tv.set(CONDITIONID, conditionid, rowIndex);
				String name = valueMapItem.getName().getLocaleValue();
				tv.set(CONDITIONNAME, name, rowIndex);
				rowIndex++;
			}
		}
		return rowIndex;
	}

	/**
	 * 针对于Boolean，设置项，默认为 true false两个名称
	 */
	private void setBooleanConditionEntity(IDataEntityProperty basedataEntityType, Map<String, BigDecimal> originScore, TableValueSetter tv) {
		int rowIndex = 0;
		if (basedataEntityType instanceof BooleanProp) {
			// Always produces two rows, "true" then "false", labelled with the localized yes and
			// no texts; saved scores are applied by those ids.
			String trueConditionId = "true";
			if (originScore.containsKey(trueConditionId)) {
				BigDecimal score = originScore.get(trueConditionId);
				tv.set(CONDITIONSCORE, score, rowIndex);
			}
			tv.set(CONDITIONID, trueConditionId, rowIndex);
			tv.set(CONDITIONNAME, ResManager.loadKDString("是", "SrmCalFormulaEditPlugin_5",
					"scm-srm-formplugin"), rowIndex);
			rowIndex++;
			String falseConditionId = "false";
			if (originScore.containsKey(falseConditionId)) {
				BigDecimal score = originScore.get(falseConditionId);
				tv.set(CONDITIONSCORE, score, rowIndex);
			}
			tv.set(CONDITIONID, falseConditionId, rowIndex);
			tv.set(CONDITIONNAME, ResManager.loadKDString("否", "SrmCalFormulaEditPlugin_6",
					"scm-srm-formplugin"), rowIndex);
			rowIndex++;
		}
	}

	/**
	 * 获取数据库中条件评分项
	 */
	private Map<String, BigDecimal> getDataBaseScore() {
                // Returns an empty map when the record is not in the cache, has no saved scoring
                // rows, or was saved with a different condition field, so switching fields starts
                // with blank scores. Expects a non-null condition field, which
                // createConditionEntity checks first.
                String conditionfield = this.getModel().getDataEntity().getString(CONDITIONFIELD);
                DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache(
                    this.getModel().getDataEntity().getPkValue(),
                    this.getModel().getDataEntityType().getName());
		Map<String, BigDecimal> originScore = new HashMap<>(8);
		if (loadSingleFromCache != null) {
			String originconditionfield = loadSingleFromCache.getString(CONDITIONFIELD);
			DynamicObjectCollection dys = loadSingleFromCache.getDynamicObjectCollection(CONDITIONENTITY);
			if (!CollectionUtils.isEmpty(dys) && conditionfield.equals(originconditionfield)) {
				// 获取原始的评估项
				for (DynamicObject dy : dys) {
					String conditionid = dy.getString(CONDITIONID);
					BigDecimal score = dy.getBigDecimal(CONDITIONSCORE);
					originScore.put(conditionid, score);
				}
			}
		}
		return originScore;
	}

	/**
	 * 给供应商信息下拉款赋值
	 */
    private void setConditionSupplierbillid(IFormView view, Map<String, IDataEntityProperty> basedatas) {
        // Builds supplier combo options from basedata fields whose base entity is bd_supplier;
        // each label is the display name followed by the key in parentheses.
        Map<String, IDataEntityProperty> items = new HashMap<>(8);
        List<ComboItem> list = new ArrayList<>(8);
        ComboEdit comboEdit = view.getControl(CONDITIONSUPPLIERFIELD);
        for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : basedatas.entrySet()) {
            String fieldKey = fieldPropEntry.getKey();
            IDataEntityProperty property = fieldPropEntry.getValue();
            if (property instanceof BasedataProp && !items.containsKey(fieldKey)) {
                BasedataProp fieldProp = (BasedataProp)property;
                String baseEntityId = fieldProp.getBaseEntityId();
                if (BD_SUPPLIER.equals(baseEntityId)) {
                    LocaleString value = fieldProp.getDisplayName();
                    String localeValue = value.getLocaleValue() + "(" + fieldKey + ")";
                    LocaleString newValue = new LocaleString(localeValue);
                    ComboItem comboItem = new ComboItem(newValue, fieldKey);
                    list.add(comboItem);
                    items.put(fieldKey, property);
                }
            }
        }
        comboEdit.setComboItems(list);
    }

    /**
     * 设置条件单据对象同时创建分录
     * @param view 当前view对象
     * @param model 当前model
     */
    private void setConditionbillid(IFormView view, IDataModel model) {
        // Without a condition object nothing is built, and the combos keep whatever options they
        // had.
        DynamicObject conditionbillid = model.getDataEntity().getDynamicObject(CONDITIONBILLID);
        if (conditionbillid == null) {
            return;
        }
        // 系统单据编码
        String entityKey = conditionbillid.getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        // The condition field combo gets only basedata, combo and boolean fields, with
        // entry-prefixed keys; the order-by combo gets every field under its raw key.
        Map<String, IDataEntityProperty> allFieldProp = dataEntityType.getAllFields();
        if (allFieldProp == null) {
            return;
        }
        // 添加字段值
        Map<String, IDataEntityProperty> items = getDataEntityProps(allFieldProp);
        // 条件字段下拉
        setComboItems(view, items, CONDITIONFIELD);
        // 排序字段
        setComboItems(view, allFieldProp, CONDITIONORDERBYFIELD);
        // When the condition object is the supplier entity itself, no separate supplier field is
        // needed, so it is hidden and made optional.
        if (BD_SUPPLIER.equals(entityKey)) {
            setSupplierFieldMustInput(false);
        } else {
            // 条件供应商信息
            setConditionSupplierbillid(view, items);
        }
        // false means only the grid header is refreshed here; the rows are rebuilt only when the
        // condition field changes.
        this.createConditionEntity(view, model,false);
    }

	/**
	 * 设置下拉框的下拉项
	 */
	private void setComboItems(IFormView view, Map<String, IDataEntityProperty> items, String comboField) {
            // Each option label is the field's display name followed by its key, so key "supplier"
            // with name Supplier gives "Supplier(supplier)"; the option value is the bare key.
            List<ComboItem> list = new ArrayList<ComboItem>(8);
        ComboEdit comboEdit = view.getControl(comboField);
		for (Map.Entry<String, IDataEntityProperty> item : items.entrySet()) {
			IDataEntityProperty basedataProp = item.getValue();
			String key = item.getKey();
			LocaleString value = basedataProp.getDisplayName();
			String localeValue = value.getLocaleValue() + "(" + key + ")";
			LocaleString newValue = new LocaleString(localeValue);
			ComboItem comboItem = new ComboItem(newValue, key);
			list.add(comboItem);
		}
		comboEdit.setComboItems(list);
	}

	/**
	 * 根据系统单据编码，获取下拉对象
	 * @param entityKey 系统单据编码
	 * @return 用于构建combox
	 */
	private Map<String, IDataEntityProperty> getDataEntityProps(String entityKey) {
		// Returns null when the entity has no field map; createConditionEntity treats null like an
		// empty result.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		Map<String, IDataEntityProperty> allFieldProp = dataEntityType.getAllFields();
		if (allFieldProp == null) {
			return null;
		}
		return getDataEntityProps(allFieldProp);
	}

	/**
	 * 筛选字段
	 */
	private Map<String, IDataEntityProperty> getDataEntityProps(Map<String, IDataEntityProperty> allFieldProp) {
		// Keeps only basedata, combo and boolean fields. A field inside an entry is keyed as
		// entryName.fieldKey, so material in entry billentry becomes billentry.material and
		// same-named fields in different entries stay apart.
		Map<String, IDataEntityProperty> baseDataFieldMap = new HashMap<>(8);
		for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : allFieldProp.entrySet()) {
			IDataEntityProperty fieldProp = fieldPropEntry.getValue();
			String fieldKey = fieldPropEntry.getKey();
			IDataEntityType parent = fieldProp.getParent();
			if (parent instanceof EntryType) {
				fieldKey = ((EntryType)parent).getName() + "." + fieldKey;
			}
			//基础资料字段类型为  基础资料字段bd
            if (fieldProp instanceof BasedataProp && !baseDataFieldMap.containsKey(fieldKey)) {
                BasedataProp bdProp = (BasedataProp) fieldProp;
                baseDataFieldMap.put(fieldKey, bdProp);
            }
			//下拉字段类型 存在下拉框字段
            if (fieldProp instanceof ComboProp && !baseDataFieldMap.containsKey(fieldKey)) {
                baseDataFieldMap.put(fieldKey, fieldProp);
            }
			// true or false字段
			if (fieldProp instanceof BooleanProp && !baseDataFieldMap.containsKey(fieldKey)) {
				baseDataFieldMap.put(fieldKey, fieldProp);
			}
		}
		return baseDataFieldMap;
	}

	/**
	 * 根据不同的计算方式清除
	 */
	private void clearData(AbstractFormDataModel model) {
		// Reads the already changed calculation method and clears whatever belongs to the other
		// methods.
		DynamicObjectCollection entryentitys = model.getEntryEntity(ENTRYENTITY);
		String calmethod = model.getDataEntity().getString(CALMETHOD);
		if (SrmCalMethodEnum.Formula.getVal().equals(calmethod)) {
			model.setValue(PLUGINNAME, "");
			model.setValue(CONDITIONBILLID, "");
			model.setValue(CONDITIONFIELD, "");
			model.setValue(CONDITIONSUPPLIERFIELD, "");
			model.deleteEntryData(CONDITIONENTITY);
			// Formula mode needs at least one entry row, so an empty entry gets a row inserted at
			// index 0.
			if (entryentitys.isEmpty()) {
				model.insertEntryRow("entryentity", 0);
			}
		} else if (SrmCalMethodEnum.Plugin.getVal().equals(calmethod)) {
			model.setValue(CONDITIONBILLID, "");
			model.setValue(CONDITIONFIELD, "");
			model.setValue(CONDITIONSUPPLIERFIELD, "");
			model.deleteEntryData(CONDITIONENTITY);
			model.deleteEntryData(ENTRYENTITY);
			model.setValue(FORMULA, "");
			model.setValue(FORMULAPREVIEW, "");
		} else if (SrmCalMethodEnum.Condition.getVal().equals(calmethod)) {
			model.setValue(PLUGINNAME, "");
			model.deleteEntryData(ENTRYENTITY);
			model.setValue(FORMULA, "");
			model.setValue(FORMULAPREVIEW, "");
		}
	}

	/**
	 * 监听清除字段值
	 */
	private void doClearFieldValue(String key, ChangeData[] changeDatas) {
		// For each changed row whose new value is null or empty text, the paired field in that
		// same row is set to null; non-empty changes leave it alone.
		for (ChangeData changeData : changeDatas) {
			Object newValue = changeData.getNewValue();
			if (newValue == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
				this.getModel().setValue(key, null, changeData.getRowIndex());
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// 接收返回值
		Object returnData = e.getReturnData();
		// A null return writes nothing.
		if (returnData != null) {
			// 返回值文本
			String returnDataStr = returnData.toString();
			String actionId = e.getActionId();
			switch (actionId) {
			case ACTION_BEFOREFILTER:
				// The row that click stored in the formula object comes back here, so the
				// before-filter and its translation land in the row that opened the editor.
				CRFormulaModel formulaObj = FormulaHelper.deserialize(returnDataStr);
				String expression = formulaObj.getExpression();
				LocaleString localeExprTran = formulaObj.getLocaleExprTran();
				Integer row = formulaObj.getRow();
				DynamicObject entryentity = this.getModel().getEntryEntity(ENTRYENTITY).get(row);
				entryentity.set(BEFOREFILTER, expression);
				if (localeExprTran != null) {
					entryentity.set(BEFOREFILTERTRAN, localeExprTran.getLocaleValue());
				}
				this.getView().updateView();
				break;
			case ACTION_CHILDFORMULA:
			case ACTION_FILTER:
				CRFormulaModel formulaObj1 = FormulaHelper.deserialize(returnDataStr);
				String expression1 = formulaObj1.getExpression();
				LocaleString localeExprTran1 = formulaObj1.getLocaleExprTran();
				Integer row1 = formulaObj1.getRow();
				DynamicObject entryentity1 = this.getModel().getEntryEntity(ENTRYENTITY).get(row1);
				// After a child formula changes, the main preview is translated again against the
				// new row labels from buildFormulaNode, but only if a main formula exists.
				if (ACTION_CHILDFORMULA.equals(actionId)) {
					entryentity1.set(CHILDFORMULA, expression1);
					if (localeExprTran1 != null) {
						entryentity1.set(CHILDFORMULATRAN, localeExprTran1.getLocaleValue());
					}
					// 刷新主公式预览文本
					String formula = this.getModel().getDataEntity().getString(FORMULA);
					if (StringUtils.isNotEmpty(formula)) {
						String nodesJson = buildFormulaNode();
						String tranExpression = FormulaHelper.tranExpression(formula, nodesJson);
						this.getModel().setValue(FORMULAPREVIEW, tranExpression);
					}
				} else if (ACTION_FILTER.equals(actionId)) {
					entryentity1.set(FILTER, expression1);
					if (localeExprTran1 != null) {
						entryentity1.set(FILTERTRAN, localeExprTran1.getLocaleValue());
					}
				}
				this.getView().updateView();
				break;
			case ACTION_SUPPLIERFIELD:
			case ACTION_GROUPBY:
			case ACTION_ORGFIELD:
			case ACTION_MATERIALFIELD:
			case ACTION_EVALPERIODFIELD:
			case ACTION_ORDERBYFIELD:
			case ACTION_CATEGORYFIELD:
				// The picker returns a map. "$row" falls back to row 0 when absent, and "key" is
				// written unchanged into the field that matches the action; for example, "$row" 2
				// updates the third row.
				if (StringUtils.isNotEmpty(returnDataStr)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> data = (Map<String, Object>) returnData;
					Integer entryRow = (Integer) Optional.ofNullable(data.get("$row")).orElse(0);
					Object key = data.get("key");
					DynamicObject entryEntity = this.getModel().getEntryEntity(ENTRYENTITY).get(entryRow);
					// 组织字段
					if (ACTION_ORGFIELD.equals(actionId)) {
						entryEntity.set(ORGFIELD, key);
					}
					// 供应商字段
					else if (ACTION_SUPPLIERFIELD.equals(actionId)) {
						entryEntity.set(SUPPLIERFIELD, key);
					}
					// 物料族字段
					else if (ACTION_MATERIALFIELD.equals(actionId)) {
						entryEntity.set(MATERIALFIELD, key);
					}
					// 品类字段
					else if (ACTION_CATEGORYFIELD.equals(actionId)) {
						entryEntity.set(CATEGORYFIELD, key);
					}
					// 评估周期字段
					else if (ACTION_EVALPERIODFIELD.equals(actionId)) {
						entryEntity.set(EVALPERIODFIELD, key);
					}
					// 分组字段
					else if (ACTION_GROUPBY.equals(actionId)) {
						entryEntity.set(GROUPBY, key);
					}
					// 排序字段
					else if (ACTION_ORDERBYFIELD.equals(actionId)) {
						entryEntity.set(ORDERBYFIELD, key);
					}
				}
				this.getView().updateView();
				break;
			case ACTION_FORMULA:
				// The main formula carries no row, so the expression and its translation go to
				// header fields.
				CRFormulaModel formulaObj2 = FormulaHelper.deserialize(returnDataStr);
				String expression2 = formulaObj2.getExpression();
				LocaleString localeExprTran2 = formulaObj2.getLocaleExprTran();
				this.getModel().setValue("formula", expression2);
				this.getModel().setValue("formulapreview", localeExprTran2);
				this.getView().updateView();
				break;
			case SRM_PARAM_SELECT:
				// Runs the calculation within this request using the chosen parameters and shows
				// the response as JSON. Any Throwable is logged and shown as a notification;
				// String.valueOf turns a null message into "null".
				if (StringUtils.isNotEmpty(returnDataStr)) {
					try {
						SrmAutoFormulaReq srmAutoFormulaReq = SerializationUtils.fromJsonString(returnDataStr,
								SrmAutoFormulaReq.class);
						SrmAutoCalServiceImpl iSrmAutoCalService = new SrmAutoCalServiceImpl();
						SrmAutoFormulaResp doAutoCal = iSrmAutoCalService.doAutoCal(srmAutoFormulaReq);
						this.getView().showMessage("result:" + JSONUtils.toString(doAutoCal));
					} catch (Throwable ex) {
						log.error(ex);
						this.getView().showErrorNotification(String.valueOf(ex.getMessage()));
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 关联单据切换时，按行号重置分录的实体编码
	 */
	private void changeEntityCode() {
		// Entity codes follow row order: with three rows they become result1, result2 and result3,
		// the node ids that buildFormulaNode offers to the main formula.
		DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRYENTITY);

		for (int i = 0; i < entryentitys.size(); i++) {
			DynamicObject entity = entryentitys.get(i);
			entity.set(ENTITYCODE, "result" + (i + 1));
		}
	}

	/**
	 * 弹出计算公式编辑表单
	 *
	 * @param formulaJson   公式对象的json
	 * @param entitynumber  单据标识
	 * @param fieldNodes    字段树节点的json
	 * @param sourceCtrlKey 回调标识
	 * @param type          公式来源标识1：主公式，2：子项公式，3：前置过滤条件，4：过滤条件
	 */
	private void showFormulaForm(String formulaJson, String entitynumber, String fieldNodes, String sourceCtrlKey,
			Integer type) {
		// The editor receives the formula JSON, entity number, tree JSON and source type as custom
		// parameters; the CloseCallBack action id routes its result to the matching closedCallBack
		// branch.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("srm_formula");
		showParameter.getCustomParams().put("formula", formulaJson);
		showParameter.getCustomParams().put("entitynumber", entitynumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.getCustomParams().put("type", type);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 弹出字段选择的对话框
	 *
	 * @param billEntity  关联单据
	 * @param ops         筛选字段
	 * @param callback    回调关键字
	 * @param row         分录所在行
	 * @param nodeids     字段编号
	 * @param ismulti     是否多选
	 */
	private void showSelectFieldForm(MainEntityType billEntity, PropTreeBuildOption ops, String callback, Integer row,
			String nodeids, String ismulti) {
		// "$row" is sent along so the picker can hand it back, and closedCallBack can then find
		// the entry row.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("srm_select_properties");
		String nodesJson = bulidNodesJson(billEntity, ops);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		showParameter.getCustomParams().put("$row", row);
		showParameter.getCustomParams().put("nodeids", nodeids);
		showParameter.getCustomParams().put("ismulti", ismulti);
		showParameter.setCloseCallBack(new CloseCallBack(this, callback));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 构建动态属性树节点
	 */
	public static String bulidNodesJson(MainEntityType billEntity, PropTreeBuildOption ops) {
		// A null entity yields null JSON instead of a tree.
		if (billEntity != null) {
			TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
			return SerializationUtils.toJsonString(srcBillNode);
		}
		return null;
	}

	/**
	 * 从元数据项获取目标单据元数据对象
	 *
	 * @param entryentity   关联单据分录集合
	 * @param metadataKey   元数据标识
	 */
	public static MainEntityType getMainEntityType(DynamicObject entryentity, String metadataKey) {
		// The "id" value of the metadata basedata is used as the entity number for the metadata
		// cache lookup.
		DynamicObject entity = entryentity.getDynamicObject(metadataKey);
		if (entity == null) {
			throw new KDBizException(
					ResManager.loadKDString("请配置元数据。", "SrmCalFormulaEditPlugin_0", "scm-srm-formplugin"));
		}
		String number = entity.getString("id");
		MainEntityType type = EntityMetadataCache.getDataEntityType(number);
		// An unknown entity number raises a localized business exception that names the number.
		if (type == null) {
			throw new KDBizException(ResManager.loadResFormat("元数据%1实体不存在。", "SrmCalFormulaEditPlugin_3",
					"scm-srm-formplugin", number));
		}
		return type;
	}
}
