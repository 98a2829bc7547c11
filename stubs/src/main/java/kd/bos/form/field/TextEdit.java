/* Stand-in of the host platform: a text field's edit control. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** Listens to the clicks of the field's button: the view's click on this key reaches the listener. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
