/* Stand-in of the host platform: a control showing HTML content. */
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
