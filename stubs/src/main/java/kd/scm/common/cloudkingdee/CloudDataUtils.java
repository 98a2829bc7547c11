/*
 * Replacement of another module's code: looks a company up in the business register, an outside
 * service. Here the register is the store's "cloud_companyinfo" (name, address,
 * societycreditcode, legalperson, establishdate).
 */
package kd.scm.common.cloudkingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CloudDataUtils {
    /** The register's entry of the company of that name, or null when it has none. */
    public static CompanyInfo getCompanyInfo(String companyName) {
        if (companyName == null) {
            return null;
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingle("cloud_companyinfo",
                "name,address,societycreditcode,legalperson,establishdate", new QFilter[]{new QFilter("name", "=", companyName)});
        if (found == null) {
            return null;
        }
        CompanyInfo info = new CompanyInfo();
        info.setAddress(found.getString("address"));
        info.setSocialCreditCode(found.getString("societycreditcode"));
        info.setLegalPerson(found.getString("legalperson"));
        info.setEstablisDate(found.getDate("establishdate"));
        return info;
    }
}
