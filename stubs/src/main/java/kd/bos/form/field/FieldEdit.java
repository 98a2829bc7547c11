/* Stand-in of the host platform: the edit control of a field. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }
}
