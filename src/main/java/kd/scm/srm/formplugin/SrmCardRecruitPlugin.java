/*
 * Configures a card that opens adm_recruit in a new window and lists only records whose billstatus
 * equals the audited value.
 */
package kd.scm.srm.formplugin;

import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;

/**
 * @description 招募卡片
 */
public class SrmCardRecruitPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "adm_recruit";
        this.showType = ShowType.NewWindow;
        // The filter has a single condition, with no supscope or business-type restriction.
        this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
    }
}
