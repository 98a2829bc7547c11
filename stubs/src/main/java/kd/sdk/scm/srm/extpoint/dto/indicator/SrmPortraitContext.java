/* Replacement of another module's code: what a supplier portrait is computed for (suppliers, orgs, period, currency). */
package kd.sdk.scm.srm.extpoint.dto.indicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SrmPortraitContext {
    private List<Long> supplierIds = new ArrayList<>();
    private List<Long> bdSupplierIds = new ArrayList<>();
    private List<Long> orgIds = new ArrayList<>();
    private long currId;
    private Date dateFrom;
    private Date dateTo;
    private Map<String, Object> customParam = new HashMap<>();

    public List<Long> getSupplierIds() {
        return supplierIds;
    }

    public void setSupplierIds(List<Long> supplierIds) {
        this.supplierIds = supplierIds;
    }

    public List<Long> getBdSupplierIds() {
        return bdSupplierIds;
    }

    public void setBdSupplierIds(List<Long> bdSupplierIds) {
        this.bdSupplierIds = bdSupplierIds;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getCurrId() {
        return currId;
    }

    public void setCurrId(long currId) {
        this.currId = currId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
