/* Stand-in of the host platform: the root panel of a form, holding its controls. */
package kd.bos.form.container;

public class FormRoot extends Container {
}
