/* Stand-in of the host platform: an org field's edit control. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
