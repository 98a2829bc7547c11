/* Stand-in of the host platform: a grid showing an entry's rows, keeping its listeners and selection. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    /**
     * focusRow is ignored in this stub, which only keeps rows as the selection; the platform's
     * grid also puts the focus on that row.
     */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
    }

    private List<CellStyle> cellStyles = new ArrayList<>();

    /** The cells' colours; the last ones set are kept. */
    public void setCellStyle(List<CellStyle> styles) {
        cellStyles = styles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** The client's state of the grid: its selected rows. */
    public EntryState getEntryState() {
        return new EntryState(selectRows);
    }

    /** The state of an entry grid on the client. */
    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
