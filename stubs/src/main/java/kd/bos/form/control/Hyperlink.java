/* Stand-in of the host platform: a hyperlink control. */
package kd.bos.form.control;

public class Hyperlink extends Control {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
