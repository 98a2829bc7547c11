/*
 * Configures a card that opens sou_notice_query in a new window. The card is limited to audited
 * notices with supscope 1 and the win-bid business type.
 */
package kd.scm.srm.formplugin;

import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.NoticeTypeEnum;
import kd.scm.common.parent.ScmCardTplPlugin;

/**
 * @description 中标卡片
 */
public class SrmCardWinPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "sou_notice_query";// 页面唯一标识
        this.showType = ShowType.NewWindow;// 打开页面显示类型
        // These values are assigned after super.initialize(), so they override the parent. The
        // three conditions are joined with AND.
        this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and("supscope", "=", "1").and("biztype", "=", NoticeTypeEnum.WINBID.getVal());
    }
}
