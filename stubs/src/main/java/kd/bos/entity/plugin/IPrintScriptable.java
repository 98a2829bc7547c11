/* Stand-in of the host platform: a printed element whose value a print plug-in may change. */
package kd.bos.entity.plugin;

public interface IPrintScriptable {
    Object getValue();

    void setValue(Object value);
}
