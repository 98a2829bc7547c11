/* Stand-in of the host platform: a multi-select base-data field's edit control. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
