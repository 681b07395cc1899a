/*
 * Makes one T50 sale, waits until the server records a transaction for this user, then queries
 * today's transactions. The list shows one row per sale followed by a TOTAL row. In that TOTAL
 * row, cel holds the number of sales, here 1.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import brisabex.saldopag0.R;

public class TransactionsActivityTest extends AppTest {
    @Test
    public void todaysSalesAreListedWithTheirTotal() throws Exception {
        login(100);
        ATRecargaApp.getInstance().selectedSku = new Product("Telcel 50", "T50", "50", "", 1, "^[0-9]{10}$", 50, 0);
        DoTransactActivity sale = Robolectric.buildActivity(DoTransactActivity.class).setup().get();
        ((EditText) sale.findViewById(R.id.opAccountEdit)).setText("5512345678");
        sale.findViewById(R.id.sendButton).performClick();
        waitFor(() -> server.transactions.stream().anyMatch(t -> t.user.equals(ATRecargaApp.getInstance().username)));

        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        activity.OnClickDoQueryHoy(null);
        ListView list = activity.findViewById(R.id.TransactionsListView);
        // The adapter is only set once the query answers, so both its presence and the two rows
        // are awaited.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ListAdapter rows = list.getAdapter();
        TransactionsActivity.Transaction sold = (TransactionsActivity.Transaction) rows.getItem(0);
        assertEquals("5512345678", sold.cel);
        assertEquals("EXITO", sold.res);
        TransactionsActivity.Transaction total = (TransactionsActivity.Transaction) rows.getItem(1);
        assertEquals("TOTAL", total.cia);
        assertEquals("1", total.cel);
    }
}
