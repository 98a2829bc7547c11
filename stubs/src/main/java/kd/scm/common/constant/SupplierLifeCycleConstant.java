/* Replacement of another module's code: constants of the supplier life cycle. */
package kd.scm.common.constant;

public class SupplierLifeCycleConstant {
    /** The id of the "register" supplier status (bd_supplierstatus). */
    public static final long SUPSTATUS_REGISTER = 1L;
}
