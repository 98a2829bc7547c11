/* Stand-in of the host platform: a base-data field's edit control, keeping its lookup listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    private final List<kd.bos.form.field.events.BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(kd.bos.form.field.events.BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    public List<kd.bos.form.field.events.BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return viewDetailListeners;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<kd.bos.form.field.events.AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }
}
