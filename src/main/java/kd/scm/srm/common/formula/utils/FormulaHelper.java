/*
 * The formula editor's work: it loads a formula into the editor ("fexpression", "ftranexpr"),
 * fills its field tree, inserts text at the cursor and deletes before it (the cursor is kept in
 * the page cache), and translates an expression into the names of the tree's nodes, checking its
 * syntax and that every name it reads is a node of the tree.
 */
package kd.scm.srm.common.formula.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.formula.excel.FormulaException;
import kd.scm.srm.common.formula.model.CRFormulaModel;

public class FormulaHelper {
    private static final String EXPRESSION = "fexpression";
    private static final String TRANSLATION = "ftranexpr";
    private static final String TREE = "tv_fields";
    private static final String CURSOR = "_cursor";

    public static CRFormulaModel deserialize(String json) {
        if (StringUtils.isBlank(json)) {
            return new CRFormulaModel();
        }
        CRFormulaModel formula = SerializationUtils.fromJsonString(json, CRFormulaModel.class);
        formula.setLocaleExprTran(formula.getLocaleExprTran());
        return formula;
    }

    /** Puts the formula's expression and its text in the editor. */
    public static void initData(IDataModel model, String formulaJson) {
        CRFormulaModel formula = deserialize(formulaJson);
        model.beginInit();
        model.setValue(EXPRESSION, formula.getExpression());
        model.setValue(TRANSLATION, formula.getLocaleExprTran().getLocaleValue());
        model.endInit();
    }

    /** Takes the edited expression into the formula. */
    public static void getFormulaObj(IDataModel model, CRFormulaModel formula) {
        formula.setExpression((String) model.getValue(EXPRESSION));
    }

    /** Shows the nodes of the tree given as JSON. */
    public static void fillTreeNodes(IFormView view, String nodesJson) {
        TreeView tree = view.getControl(TREE);
        tree.deleteAllNodes();
        tree.addNode(toNode(JSON.parseObject(nodesJson)));
    }

    private static TreeNode toNode(JSONObject json) {
        TreeNode node = new TreeNode(json.getString("parentid"), json.getString("id"), json.getString("text"));
        JSONArray children = json.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            node.addChild(toNode(children.getJSONObject(i)));
        }
        return node;
    }

    /** Shows a tree with its root only (no fields to offer). */
    public static void addTreeRootNode(IFormView view) {
        TreeView tree = view.getControl(TREE);
        tree.deleteAllNodes();
        tree.addNode(new TreeNode("", "0", ResManager.loadKDString("字段", "FormulaHelper_0", "scm-srm-common")));
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(fieldKey + CURSOR, String.valueOf(index));
    }

    private static int getCursorIndex(IFormView view, String fieldKey, String text) {
        String kept = view.getPageCache().get(fieldKey + CURSOR);
        int index = kept == null ? text.length() : Integer.parseInt(kept);
        return Math.max(0, Math.min(index, text.length()));
    }

    /** Inserts the text at the cursor; after a function the cursor stands inside its brackets. */
    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String text) {
        String old = StringUtils.isBlank((String) view.getModel().getValue(fieldKey)) ? "" : (String) view.getModel().getValue(fieldKey);
        int cursor = getCursorIndex(view, fieldKey, old);
        int open = text.indexOf('(');
        setCursorIndex(view, fieldKey, open > 0 && text.endsWith(")") ? cursor + open + 1 : cursor + text.length());
        view.getModel().setValue(fieldKey, old.substring(0, cursor) + text + old.substring(cursor));
    }

    /** Deletes before the cursor the name or number, the two-sign comparison, or the sign that stands there. */
    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String old = (String) view.getModel().getValue(fieldKey);
        if (StringUtils.isBlank(old)) {
            return;
        }
        int cursor = getCursorIndex(view, fieldKey, old);
        String before = old.substring(0, cursor).replaceAll("\\s+$", "");
        String cut = before.replaceAll("([A-Za-z0-9_.]+|<=|>=|<>|!=|.)$", "");
        setCursorIndex(view, fieldKey, cut.length());
        view.getModel().setValue(fieldKey, cut + old.substring(cursor));
    }

    /**
     * The expression with each name replaced by its node's text. FormulaException (its cause
     * saying what is wrong) when the syntax is wrong or a name is not a node of the tree.
     */
    public static String tranExpression(String expression, String nodesJson) {
        Map<String, String> nodes = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(nodesJson)) {
            collectNodes(JSON.parseObject(nodesJson), nodes);
        }
        List<Object[]> names;
        try {
            names = FormulaExpr.parse(expression).names();
            for (Object[] name : names) {
                if (!nodes.containsKey(name[0])) {
                    throw new IllegalArgumentException(ResManager.loadKDString("未知的字段：{0}。", "FormulaHelper_1", "scm-srm-common", name[0]));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new FormulaException(e.getMessage(), e);
        }
        names.sort((a, b) -> (Integer) a[1] - (Integer) b[1]);
        StringBuilder text = new StringBuilder(expression);
        for (int i = names.size() - 1; i >= 0; i--) {
            Object[] name = names.get(i);
            text.replace((Integer) name[1], (Integer) name[2], nodes.get(name[0]));
        }
        return text.toString();
    }

    private static void collectNodes(JSONObject node, Map<String, String> nodes) {
        nodes.put(node.getString("id"), node.getString("text"));
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            collectNodes(children.getJSONObject(i), nodes);
        }
    }
}
