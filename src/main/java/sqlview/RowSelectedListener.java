/*
 * Told the column values of the row that the user taps in a SelectOptionView.
 */
package sqlview;

public interface RowSelectedListener {
    void onRowSelected(String[] args);
}
