/* Stand-in of the host platform: a container split in panels, keeping which panels are hidden. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> hidden = new HashMap<>();

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    public boolean isHidden(SplitDirection direction) {
        return Boolean.TRUE.equals(hidden.get(direction));
    }
}
