/* Replacement of another module's code: constants shared by the bills. */
package kd.scm.common.constant;

public class BillAssistConstant {
    /** The id of the supplier group classification standard, passed to supplier lookups. */
    public static final Long GROUP_STANDARD_ID = 716529547008326656L;
    /** The id of the latent status among the suppliers' statuses (bd_supplier supplier_status). */
    public static final Long SUPPLIER_STATUS_LATENT = 2L;
}
