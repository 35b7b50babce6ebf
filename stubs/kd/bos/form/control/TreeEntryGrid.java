// Stand-in for the platform API: the grid of a tree entry.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public TreeEntryGrid(String entryKey, IDataModel model) {
        super(entryKey, model);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
