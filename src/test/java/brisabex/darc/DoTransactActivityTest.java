/*
 * Runs the sale screen end to end against PlatformServer. sell() logs in with a given balance and
 * selects a 50-unit product whose rule accepts exactly ten digits. It then types the account and
 * taps send. The outcome is read from resultText, the account balance on the server and the
 * receipt PrinterDevice holds under the app's printerName.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.util.PrinterDevice;
import brisabex.saldopag0.R;
import server.PlatformServer;

public class DoTransactActivityTest extends AppTest {
    DoTransactActivity sell(double balance, String account) throws Exception {
        login(balance);
        ATRecargaApp app = ATRecargaApp.getInstance();
        app.selectedSku = new Product("Telcel 50", "T50", "50", "", 1, "^[0-9]{10}$", 50, 0);
        DoTransactActivity activity = Robolectric.buildActivity(DoTransactActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.opAccountEdit)).setText(account);
        activity.findViewById(R.id.sendButton).performClick();
        return activity;
    }

    /**
     * Returns an empty string until the sale reports back, which is what the waitFor calls poll
     * on.
     */
    static String result(DoTransactActivity activity) {
        return ((TextView) activity.findViewById(R.id.resultText)).getText().toString();
    }

    @Test
    public void saleDebitsBalanceAndPrintsReceipt() throws Exception {
        DoTransactActivity activity = sell(80, "5512345678");
        waitFor(() -> result(activity).length() > 0);
        assertTrue(result(activity), result(activity).startsWith("Transacción exitosa"));
        PlatformServer.Account a = server.accounts.get(ATRecargaApp.getInstance().username);
        // 80 minus the 50 price leaves 30 on the server account.
        assertEquals(30, a.balance, 0.001);
        String receipt = PrinterDevice.received(ATRecargaApp.getInstance().printerName);
        assertTrue(receipt, receipt.contains("Producto: T50") && receipt.contains("Cuenta: 5512345678"));
        // The receipt must have exactly three lines, product and account among them.
        assertEquals(receipt, 3, receipt.split("\n").length);
    }

    @Test
    public void saleWithoutBalanceFails() throws Exception {
        DoTransactActivity activity = sell(10, "5512345678");
        waitFor(() -> result(activity).length() > 0);
        assertTrue(result(activity), result(activity).startsWith("FRACASO"));
        // A balance of 10 cannot cover 50, so it stays at 10.
        assertEquals(10, server.accounts.get(ATRecargaApp.getInstance().username).balance, 0.001);
    }

    @Test
    public void accountNotMatchingTheProductRuleIsNotSent() throws Exception {
        // Counted before sell(), so an unchanged count shows that account "123" was rejected
        // locally; the message is read without waiting because that check answers at once.
        int before = server().transactions.size();
        DoTransactActivity activity = sell(100, "123");
        assertEquals("Número de cuenta no válido", result(activity));
        assertEquals(before, server.transactions.size());
    }
}
