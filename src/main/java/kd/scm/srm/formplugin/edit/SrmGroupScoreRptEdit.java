/*
 * Changes how the scorerptno field shows its record. The default detail view is cancelled and
 * replaced by a form that BaseDataViewDetailUtil builds for srm_scorerpt from the clicked pk.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.scm.common.util.BaseDataViewDetailUtil;

public class SrmGroupScoreRptEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scorerptno = (BasedataEdit) getControl("scorerptno");
        scorerptno.addBeforeF7SelectListener(this);
        scorerptno.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Cancelling stops the default detail view, so only the srm_scorerpt form opens.
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(), "srm_scorerpt", "srm_scorerpt"));
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

}
