/*
 * Sets up the inherited card template to list sou_notice bills that are both audited and of
 * biztype 6, opening each in a new window.
 */
package kd.scm.srm.formplugin;

import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;

/**
 *@Description 招募公告新卡片模版
 */
public class SrmNewCardRecruitPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "sou_notice";
        this.showType = ShowType.NewWindow;
        this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        this.qFilter.and(new QFilter("biztype", "=", "6"));
    }
}
