// Stand-in for the platform API: the grid of an entry; selecting a row makes it the entry's current row.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid {

    private final String entryKey;

    private final IDataModel model;

    private int[] selectRows = new int[0];

    private final Map<Integer, String> rowBackcolors = new HashMap<>();

    public EntryGrid(String entryKey, IDataModel model) {
        this.entryKey = entryKey;
        this.model = model;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public String getRowBackcolor(int row) {
        return rowBackcolors.get(row);
    }
}
