/*
 * A date picker limited to a range; the picked date is written to the target field as dd/MM/yyyy.
 */
package dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment {
    private EditText target;
    private Calendar from;
    private Calendar to;

    public void setTargetView(EditText view) {
        target = view;
    }

    /**
     * Both ends must be set before the dialog is created, since onCreateDialog reads them without
     * a null check.
     */
    public void setDateRange(Calendar from, Calendar to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        // Opens on today; the picker's month is zero-based, so month index 0 is written as 01, and
        // the day comes first.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (view, year, month, day) ->
                target.setText(String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year)),
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // The limits are the calendars' full instants in milliseconds, time of day included.
        dialog.getDatePicker().setMinDate(from.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(to.getTimeInMillis());
        return dialog;
    }
}
