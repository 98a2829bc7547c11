/*
 * Configures a card that opens srm_srmhelp_query in a new window, passing this view's entity id to
 * setNoticeFilter to build its filter.
 */
package kd.scm.srm.formplugin;

import kd.bos.form.ShowType;
import kd.scm.common.parent.ScmCardTplPlugin;

/**
 * @description 帮助卡片
 */
public class SrmCardHelpPlugin extends ScmCardTplPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.pageKey = "srm_srmhelp_query";
        this.showType = ShowType.NewWindow;
        this.setNoticeFilter(getView().getEntityId());
    }
}
