/*
 * Replacement of another module's code: builds a bill from a component template (pds_tplconfig).
 * The template's "compentry" rows name its components, each with the entity (bizobject) that
 * holds its data; a component's data rows refer to the bill by "parentid" and "entitykey". The
 * bill keeps the template's components in its "tplentry"; the components loaded on the page are
 * shown in it and listed in the page cache.
 */
package kd.scm.pds.common.comptpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class PdsCompTplServiceImpl {
    /** The page-cache key listing the components loaded on the page. */
    private static final String LOADED_COMPONENTS = "pds_loadedcomponents";
    private PdsCompTplContext context;

    public void initParam(PdsCompTplContext context) {
        this.context = context;
    }

    /** Forgets the components loaded on the page. */
    public void clearComponents() {
        context.getCache().remove(LOADED_COMPONENTS);
    }

    /** Deletes the bill's stored data of the template's components and its template rows. */
    public void delTplentryData(DynamicObject template) {
        Object billId = context.getModel().getDataEntity().getPkValue();
        for (DynamicObject component : components(template)) {
            DeleteServiceHelper.delete(component.getString("bizobject"), new QFilter[]{
                    new QFilter("parentid", "=", String.valueOf(billId)), new QFilter("entitykey", "=", context.getEntityKey())});
        }
        context.getModel().deleteEntryData("tplentry");
    }

    /** A template row for each of the template's components, in the template's order. */
    public void createTplentryData(DynamicObject template) {
        for (DynamicObject component : components(template)) {
            int row = context.getModel().createNewEntryRow("tplentry");
            context.getModel().setValue("component", component, row);
        }
    }

    /** Shows each of the template's components in the page, on this bill's data. */
    public void loadComponents(DynamicObject template) {
        List<String> loaded = new ArrayList<>();
        for (DynamicObject component : components(template)) {
            String bizobject = component.getString("bizobject");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(bizobject);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(bizobject);
            parameter.setCustomParam("parentid", String.valueOf(context.getModel().getDataEntity().getPkValue()));
            parameter.setCustomParam("entitykey", context.getEntityKey());
            context.getView().showForm(parameter);
            loaded.add(bizobject);
        }
        context.getCache().put(LOADED_COMPONENTS, String.join(",", loaded));
    }

    private List<DynamicObject> components(DynamicObject template) {
        List<DynamicObject> components = new ArrayList<>();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(template.getPkValue(), "pds_tplconfig");
        if (stored != null) {
            for (DynamicObject row : stored.getDynamicObjectCollection("compentry")) {
                if (row.getDynamicObject("component") != null) {
                    components.add(row.getDynamicObject("component"));
                }
            }
        }
        return components;
    }
}
