/* Stand-in of the host platform: the client side of a view: states the client keeps, and values posted back to it. */
package kd.bos.form;

public interface IClientViewProxy {
    Object getViewState(String key);

    void postBack(String key, Object value);
}
