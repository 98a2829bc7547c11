/*
 * A formula as the formula editor passes it (as JSON) to and from the form that opened it: the
 * expression, the entry row it belongs to (null for the main formula) and its readable text.
 */
package kd.scm.srm.common.formula.model;

import kd.bos.dataentity.entity.LocaleString;

public class CRFormulaModel {
    private String expression;
    private Integer row;
    private LocaleString localeExprTran = new LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public LocaleString getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(LocaleString localeExprTran) {
        this.localeExprTran = localeExprTran == null ? new LocaleString() : localeExprTran;
    }
}
