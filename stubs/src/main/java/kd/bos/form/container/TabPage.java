/* Stand-in of the host platform: a page of a tab control, holding the controls laid out in it. */
package kd.bos.form.container;

public class TabPage extends Container {
}
