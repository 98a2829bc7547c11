/* Stand-in of the host platform: an element of a print template after its value is output. */
package kd.bos.entity.plugin.args;

import kd.bos.entity.plugin.IPrintScriptable;

public class OutputElementArgs {
    private final String key;
    private final IPrintScriptable output;

    /** The element of that key, printed with that value. */
    public OutputElementArgs(String key, Object value) {
        this.key = key;
        this.output = new IPrintScriptable() {
            private Object v = value;

            @Override
            public Object getValue() {
                return v;
            }

            @Override
            public void setValue(Object value) {
                v = value;
            }
        };
    }

    public String getKey() {
        return key;
    }

    public IPrintScriptable getOutput() {
        return output;
    }
}
