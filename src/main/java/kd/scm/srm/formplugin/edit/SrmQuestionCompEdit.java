/*
 * Fills a bill's component template entries before data binding. A PdsCompTplServiceImpl is set up
 * with a context built from this view, its model and the page cache. When a template is chosen but
 * the tplentry entries are empty, the service clears the components on the page, deletes and
 * recreates the entry data from the template, then loads the template's components.
 */
package kd.scm.srm.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceImpl;

public class SrmQuestionCompEdit extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        PdsCompTplServiceImpl pdsCompTplService = new PdsCompTplServiceImpl();
        // The service has to receive the context before any component call, since it works through
        // the view, model and cache held there.
        pdsCompTplService.initParam(createContext());

        DynamicObject template = this.getModel().getDataEntity().getDynamicObject("template");
        DynamicObjectCollection tplentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tplentry");
        // Regenerates only when a template is set and no entry rows exist, so rows already on the
        // bill are kept across later binds.
        if (Objects.nonNull(template) && CollectionUtils.isEmpty(tplentry)) {
            // Components are cleared and old entry data deleted before new rows are created, so
            // components are then loaded against freshly built entries.
            pdsCompTplService.clearComponents();
            pdsCompTplService.delTplentryData(template);
            pdsCompTplService.createTplentryData(template);
            pdsCompTplService.loadComponents(template);
        }
    }

    /**
     * The context shares this plugin's own view, model and page cache, so changes made by the
     * service show up on the current page.
     */
    public PdsCompTplContext createContext() {
        PdsCompTplContext context = new PdsCompTplContext();
        IFormView view = getView();
        context.setEntityKey(view.getEntityId());
        context.setView(view);
        context.setModel(view.getModel());
        context.setCache(getPageCache());
        return context;
    }
}
