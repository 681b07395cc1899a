/*
 * A confirmation popup: a title, one row per item in the order given, and two buttons.
 */
package dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;

public class ConfirmDialog {
    private final Context context;
    private final LinearLayout content;
    /**
     * The row of buttons is added under the items only when show runs, so it ends up last whatever
     * order the setters were called in.
     */
    private final LinearLayout buttons;
    private final TextView title;
    /**
     * Set by show; until then dismiss does nothing.
     */
    private PopupWindow window;

    private ConfirmDialog(Context context) {
        this.context = context;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(24, 24, 24, 24);
        title = new TextView(context);
        content.addView(title);
        buttons = new LinearLayout(context);
    }

    public static ConfirmDialog create(Context context) {
        return new ConfirmDialog(context);
    }

    /**
     * Each entry adds one "key: value" row after the rows already there, in the map's iteration
     * order, so an insertion-ordered map keeps the caller's order; a second call appends its rows
     * too.
     */
    public ConfirmDialog setItems(Map<Object, Object> items) {
        for (Map.Entry<Object, Object> e : items.entrySet()) {
            TextView row = new TextView(context);
            row.setText(e.getKey() + ": " + e.getValue());
            content.addView(row);
        }
        return this;
    }

    public ConfirmDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    private ConfirmDialog addButton(String text, View.OnClickListener listener) {
        Button b = new Button(context);
        b.setText(text);
        b.setOnClickListener(listener);
        buttons.addView(b);
        return this;
    }

    /**
     * The positive and negative buttons differ only by call order: each is appended after the
     * previous one in the horizontal row.
     */
    public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
        return addButton(text, listener);
    }

    public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
        return addButton(text, listener);
    }

    /**
     * Call at most once: a second call adds the same buttons view again, and addView throws
     * because that view already has a parent.
     */
    public void show(View parent) {
        content.addView(buttons);
        // Focusable popup, as wide as the parent and as tall as its content, centred in the
        // window.
        window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }
}
