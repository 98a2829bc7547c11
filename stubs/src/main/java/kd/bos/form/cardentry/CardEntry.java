/* Stand-in of the host platform: an entry shown as cards; it keeps the child controls hidden per row ("row.key"). */
package kd.bos.form.cardentry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Set<String> hiddenChildren = new HashSet<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            if (visible) {
                hiddenChildren.remove(row + "." + key);
            } else {
                hiddenChildren.add(row + "." + key);
            }
        }
    }

    public boolean isChildVisible(int row, String key) {
        return !hiddenChildren.contains(row + "." + key);
    }
}
