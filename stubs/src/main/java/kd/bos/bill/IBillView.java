/* Stand-in of the host platform: a bill's view. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    /** Shows each field's enabling anew. */
    default void updateViewStatus() {
    }
}
