/*
 * Backs a dialog for editing a formula expression held in the fexpression field. The caller passes
 * the formula JSON, optional tree-node JSON and a numeric type as custom parameters.
 * afterCreateNewData loads the formula and hides buttons by type, and afterBindData fills the
 * field tree. Operator buttons and tree-node clicks insert text into fexpression through
 * FormulaHelper.insertExpression, and each change to fexpression is translated again into
 * ftranexpr. OK rebuilds a CRFormulaModel from the original JSON and the model, stores its
 * translation under the default language and returns it to the parent as JSON.
 */
package kd.scm.srm.formplugin.formula;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scm.srm.common.formula.model.CRFormulaModel;
import kd.scm.srm.common.formula.utils.FormulaHelper;

/**
 * srm自定义表达式以及公式的插件
 */
public class SrmFormulaEditPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	/**
	 * Used by propertyChanged to record translation failures before their message is shown in
	 * ftranexpr.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * 变量常量
	 */
	private static final String POINT = ".";
	/**
	 * Key of the expression field that the buttons, tree clicks and translation all read or write.
	 */
	private static final String FEXPRESSION = "fexpression";
	private static final String TREENODES = "treenodes";
	private static final String FORMULA = "formula";
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String CLR = "clr";
	private static final String BACKSPACE = "backspace";

	private static final String RIGHT_BRACKETS = ")";
	private static final String LEFT_BRACKETS = "(";

	/**
	 * Id of the tree root node; treeNodeClick inserts an empty string instead of this id.
	 */
	private static final String HEADNODEID = "0";
	private static final String BILLHEAD = "billhead";
	private static final String TV_FIELDS = "tv_fields";
	private static final String FTRANEXPR = "ftranexpr";
	private static final String TYPE = "type";

	@Override
	public void registerListener(EventObject e) {

		// Each key registered here reaches click; keys other than OK, cancel, clear and backspace
		// fall through to clickCompareButton.
		super.registerListener(e);
		addClickListeners(BTNOK, BTNCANCEL);
		addClickListeners("btnfunction", CLR, BACKSPACE);

		addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnequal", "btnnotequal",
				"btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor", "btnsum", "btnavg",
				"btnmin", "btnmax", "btnleft", "btnright", "btnif", "btncount");

		// Registers this plugin so that clicks on the field tree reach treeNodeClick.
		TreeView tv = (TreeView) this.getView().getControl(TV_FIELDS);
		tv.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Loads the formula passed by the caller into the model; click reads the same JSON again
		// when OK is pressed.
		String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
		FormulaHelper.initData(this.getModel(), conditonJson);

		// 初始化按钮
		Integer type = (Integer) this.getView().getFormShowParameter().getCustomParam(TYPE);

		// type picks the buttons to hide: 1 hides the aggregates and and/or, keeping comparisons
		// and if; 2 hides comparisons, if and and/or, keeping arithmetic and aggregates; 3 and 4
		// hide the aggregates and if, keeping comparisons and and/or; any other value hides
		// nothing.
		switch (type) {
		case 1:
			this.getView().setVisible(false, new String[] { "btnsum" });
			this.getView().setVisible(false, new String[] { "btnavg" });
			this.getView().setVisible(false, new String[] { "btnmin" });
			this.getView().setVisible(false, new String[] { "btnmax" });
			this.getView().setVisible(false, new String[] { "btncount" });
			this.getView().setVisible(false, new String[] { "btnand" });
			this.getView().setVisible(false, new String[] { "btnor" });
			break;
		case 2:
			this.getView().setVisible(false, new String[] { "btnequal" });
			this.getView().setVisible(false, new String[] { "btnnotequal" });
			this.getView().setVisible(false, new String[] { "btnlessthen" });
			this.getView().setVisible(false, new String[] { "btnmorethen" });
			this.getView().setVisible(false, new String[] { "btnlessequal" });
			this.getView().setVisible(false, new String[] { "btnmoreequal" });
			this.getView().setVisible(false, new String[] { "btnif" });
			this.getView().setVisible(false, new String[] { "btnand" });
			this.getView().setVisible(false, new String[] { "btnor" });
			break;
		case 3:
		case 4:
			this.getView().setVisible(false, new String[] { "btnsum" });
			this.getView().setVisible(false, new String[] { "btnavg" });
			this.getView().setVisible(false, new String[] { "btnmin" });
			this.getView().setVisible(false, new String[] { "btnmax" });
			this.getView().setVisible(false, new String[] { "btnif" });
			this.getView().setVisible(false, new String[] { "btncount" });
			break;
		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 填充树节点数据
		String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
		// Tree-node JSON from the caller builds the field tree; without it only the root node is
		// added.
		if (StringUtils.isNotEmpty(json)) {
			FormulaHelper.fillTreeNodes(this.getView(), json);
		} else {
			FormulaHelper.addTreeRootNode(this.getView());
		}
	}

	/**
	 * 点击按钮处理
	 * @param compareKey 标签
	 */
	private void clickCompareButton(String compareKey) {

		// Maps a button key to the literal text it inserts; aggregate and if buttons insert a
		// template with blanks, e.g. btnsum inserts "sum( )" and btnif inserts "if( , , )".
		String compareValue = "";
		switch (compareKey) {
		case "btnadd":
			compareValue = "+";
			break;
		case "btnsubtraction":
			compareValue = "-";
			break;
		case "btnmultiplication":
			compareValue = "*";
			break;
		case "btndivison":
			compareValue = "/";
			break;
		case "btnequal":
			compareValue = "=";
			break;
		case "btnnotequal":
			compareValue = "<>";
			break;
		case "btnlessthen":
			compareValue = "<";
			break;
		case "btnmorethen":
			compareValue = ">";
			break;
		case "btnlessequal":
			compareValue = "<=";
			break;
		case "btnmoreequal":
			compareValue = ">=";
			break;
		case "btnand":
			compareValue = "and";
			break;
		case "btnor":
			compareValue = "or";
			break;
		// 括号按钮
		case "btnleft":
			compareValue = LEFT_BRACKETS;
			break;
		case "btnright":
			compareValue = RIGHT_BRACKETS;
			break;
		// 聚合函数
		case "btnsum":
			compareValue = "sum( )";
			break;
		case "btnavg":
			compareValue = "avg( )";
			break;
		case "btnmin":
			compareValue = "min( )";
			break;
		case "btnmax":
			compareValue = "max( )";
			break;
		case "btnif":
			compareValue = "if( , , )";
			break;
		case "btncount":
			compareValue = "count( )";
			break;
		default:
			break;
		}

		// Keys with no mapping leave compareValue empty, so nothing is inserted.
		if (!StringUtils.isBlank(compareValue)) {
			FormulaHelper.insertExpression(this.getView(), compareKey, FEXPRESSION, compareValue);
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String currNodeId = (String) e.getNodeId();
		// Clicking the root inserts an empty string; any other node inserts its own id as the
		// field reference.
		if (HEADNODEID.equals(currNodeId)) {
			currNodeId = "";
		}
		FormulaHelper.insertExpression(this.getView(), TV_FIELDS, FEXPRESSION, currNodeId);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e) {

	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);

		Control ctlSource = (Control) evt.getSource();

		if (BTNOK.equalsIgnoreCase(ctlSource.getKey())) {
			String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam(FORMULA);
			// Starts from a fresh copy of the formula JSON the dialog was opened with, then fills
			// it from the current model values.
			CRFormulaModel formulaObj = FormulaHelper.deserialize(conditonJson);
			FormulaHelper.getFormulaObj(this.getModel(), formulaObj);

			try {
				// An empty expression is returned as is and skips translation, so no syntax check
				// can stop the dialog from closing.
				if (StringUtils.isEmpty(formulaObj.getExpression())) {
					// 直接返回
					this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
					this.getView().close();
					return;
				}
				String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
				String tranExpr = FormulaHelper.tranExpression(formulaObj.getExpression(), json);
				// The translation is stored under the default language key, whatever language the
				// user works in.
				formulaObj.getLocaleExprTran().setItem(Lang.defaultLang().toString(), tranExpr);
			} catch (Exception ex) {
				// 提示错误
				String errorMsg = ResManager.loadResFormat(
						ResManager.loadKDString("表达式有语法错误：%1。", "SrmFormulaEditPlugin_2", "scm-srm-formplugin")
						, "SrmFormulaEditPlugin_0"
						, "scm-srm-formplugin"
						, new Object[] { ex.getMessage() });
				// Any failure while translating keeps the dialog open and shows the exception
				// message inside a localized syntax-error text; nothing is returned to the parent.
				this.getView().showErrorNotification(errorMsg);
				return;
			}

			this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
			this.getView().close();

		} else if (BTNCANCEL.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		} else if (CLR.equalsIgnoreCase(ctlSource.getKey())) {
			// Clearing also moves the cursor back to 0, so the next insert starts at the
			// beginning.
			this.getModel().setValue(FEXPRESSION, "");
			FormulaHelper.setCursorIndex(this.getView(), FEXPRESSION, 0);

		} else if (BACKSPACE.equalsIgnoreCase(ctlSource.getKey())) {
			FormulaHelper.backSpaceExpression(this.getView(), BACKSPACE, FEXPRESSION);
		} else {
			// Every other registered key, operators and brackets included, is resolved by
			// clickCompareButton.
			clickCompareButton(ctlSource.getKey());
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Each edit of fexpression is translated again into ftranexpr, giving a live preview of
		// the expression.
		if (e.getProperty().getName().equalsIgnoreCase(FEXPRESSION)) {
			String expression = (String) this.getModel().getValue(FEXPRESSION);
			// An empty expression clears the translation without calling tranExpression.
			if (StringUtils.isEmpty(expression)) {
				this.getModel().setValue(FTRANEXPR, "");
				return;
			}

			String json = (String) this.getView().getFormShowParameter().getCustomParam(TREENODES);
			String tranExpr = "";
			try {
				tranExpr = FormulaHelper.tranExpression(expression, json);
			} catch (FormulaException fe) {
				log.error(fe.getMessage());
				// A FormulaException shows its cause's message when it has one, else its own, as
				// the translation text.
				tranExpr = fe.getCause() != null ? fe.getCause().getMessage() : fe.getMessage();
			} catch (Exception ex) {
				log.error(ex.getMessage());
				// Any other error shows a fixed localized message; unlike OK, errors here only
				// change the preview text and do not block editing.
				tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "SrmFormulaEditPlugin_1", "scm-srm-formplugin");
			}
			this.getModel().setValue(FTRANEXPR, tranExpr);

		}
	}

}
