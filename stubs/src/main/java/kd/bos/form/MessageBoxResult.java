/* Stand-in of the host platform: the button a confirm was answered with. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None
}
