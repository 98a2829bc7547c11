/* Replacement of another module's code: what the component-template service works through (the bill's entity, view, model, page cache). */
package kd.scm.pds.common.comptpl;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class PdsCompTplContext {
    private String entityKey;
    private IFormView view;
    private IDataModel model;
    private IPageCache cache;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IPageCache getCache() {
        return cache;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }
}
