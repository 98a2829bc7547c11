/* Replacement of another module's code: the supplier portrait's extension point and helpers. */
package kd.sdk.scm.srm.extpoint.portait;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OpenFormUtil;
import kd.sdk.scm.srm.extpoint.dto.indicator.SrmPortraitContext;

public interface ISrmPortraitStatistic {
    /** Opens the portrait page ("srm_portrait") of the supplier in a new tab; its id goes as custom param "billid". */
    static void viewSrmPortraitInfo(DynamicObject supplier, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("srm_portrait");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billid", Long.parseLong(String.valueOf(supplier.getPkValue())));
        view.showForm(parameter);
    }

    /** The portrait's context kept in the page cache, or null. */
    static SrmPortraitContext getContextFromCache(IPageCache pageCache) {
        String json = pageCache.get(CONTEXT_KEY);
        return json == null ? null : SerializationUtils.fromJsonString(json, SrmPortraitContext.class);
    }

    static void putContextToCache(IPageCache pageCache, SrmPortraitContext context) {
        pageCache.put(CONTEXT_KEY, SerializationUtils.toJsonString(context));
    }

    /** Opens the list of the entity's records of the portrait's suppliers and orgs, with the filter and parameters given. */
    static void viewPortraitIndicatorDetail(String entity, IFormView view, QFilter filter, Map<String, Object> params) {
        QFilter detail = AbstractSrmPortraitDataSetStatistic.wrapCommonFilter("supplier", "org", null, getContextFromCache(view.getPageCache()));
        OpenFormUtil.openListPage(view, entity, ShowType.MainNewTabPage, params, filter == null ? detail : detail.and(filter), null);
    }

    String CONTEXT_KEY = "srmportraitcontext";
}
