// Stand-in for the platform API: a link in an entry row was clicked.
package kd.bos.form.events;

public class HyperLinkClickEvent {

    private final int rowIndex;

    public HyperLinkClickEvent(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
