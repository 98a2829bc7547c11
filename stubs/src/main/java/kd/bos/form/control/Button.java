/* Stand-in of the host platform: a button, keeping its item-click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private String operationKey;

    /** The operation the button runs, as the form's layout gives it. */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }
}
