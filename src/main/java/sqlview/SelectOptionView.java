/*
 * Shows the result of a query on the app's local SQLite file as a table: a header row with the
 * column names, then one row per record; tapping a record hands its values to the listener.
 */
package sqlview;

import android.content.Context;
import android.database.Cursor;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import storage.Storage;

public class SelectOptionView extends HorizontalScrollView {
    private final LinearLayout rows;

    public SelectOptionView(Context context) {
        super(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    private LinearLayout addRow(String[] cells) {
        LinearLayout row = new LinearLayout(getContext());
        for (String cell : cells) {
            TextView text = new TextView(getContext());
            text.setText(cell);
            text.setPadding(8, 8, 8, 8);
            row.addView(text);
        }
        rows.addView(row);
        return row;
    }

    public void showQuery(String sql, final RowSelectedListener listener) {
        rows.removeAllViews();
        Cursor c = Storage.getDatabase().rawQuery(sql, null);
        try {
            addRow(c.getColumnNames());
            while (c.moveToNext()) {
                final String[] values = new String[c.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = c.getString(i);
                }
                addRow(values).setOnClickListener(v -> listener.onRowSelected(values));
            }
        } finally {
            c.close();
        }
    }
}
