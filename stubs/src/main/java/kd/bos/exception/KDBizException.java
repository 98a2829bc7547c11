/* Stand-in of the host platform: a business error that a plug-in throws to stop the user's action. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
