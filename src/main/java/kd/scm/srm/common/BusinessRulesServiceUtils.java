/*
 * Calls of the business-rules service (the "pbd" application's IBusinessRulesService), which
 * looks a supplier up in a third-party business register.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.cloudkingdee.CloudDataUtils;
import kd.scm.common.cloudkingdee.CompanyInfo;

public class BusinessRulesServiceUtils {
    /**
     * Loads the register's data of the bill for the operation: the service's answer, a map with
     * "success", "data" and "message".
     */
    public static Object load(IDataModel model, Long orgId, String operateKey) {
        return DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService", "load",
                new Object[]{orgId, model.getDataEntityType().getName(), operateKey, model.getDataEntity()});
    }

    /**
     * The supplier's name changed: the business register's entry of the company of the new name
     * fills the credit code, registered address, legal person and establish date of the form.
     * Nothing changes when the name is the same or the register has no such company.
     */
    public static void input(IFormView view, IDataModel model, String nameField, Object oldValue) {
        String name = text(model.getValue(nameField));
        if (name == null || name.equals(text(oldValue))) {
            return;
        }
        CompanyInfo info = CloudDataUtils.getCompanyInfo(name);
        if (info == null) {
            return;
        }
        model.setValue("societycreditcode", info.getSocialCreditCode());
        model.setValue("regaddress", info.getAddress() == null ? null : new OrmLocaleValue(info.getAddress()));
        model.setValue("artificialperson", info.getLegalPerson() == null ? null : new OrmLocaleValue(info.getLegalPerson()));
        model.setValue("regdate", info.getEstablisDate());
        view.updateView();
    }

    /** The business register's entry of the registration's company (by its name), or null. */
    public static CompanyInfo loadBusinessInfos(DynamicObject bill) {
        return CloudDataUtils.getCompanyInfo(text(bill.get("name")));
    }

    private static String text(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
