/*
 * Configures a card that opens sou_notice_query in a new window, passing this view's entity id to
 * setNoticeFilter to build its filter.
 */
package kd.scm.srm.formplugin;

import kd.bos.form.ShowType;
import kd.scm.common.parent.ScmCardTplPlugin;

/**
 * @description 系统卡片
 */
public class SrmCardSystemPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "sou_notice_query";
        this.showType = ShowType.NewWindow;
        this.setNoticeFilter(getView().getEntityId());
    }
}
