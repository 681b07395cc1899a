/*
 * The transaction screen for the product stored in the app's selectedSku: the user types the
 * account, and a worker asks for a TRequestID, reads the operation's form, sends DoT and checks
 * the transaction while it is pending. The result is shown, and its print data are sent to the
 * app's printer as the receipt.
 */
package brisabex.darc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import brisabex.saldopag0.R;
import java.io.IOException;

public class DoTransactActivity extends AppCompatActivity {
    /**
     * This is the largest number of status checks made after DoT while the result stays PENDIENTE
     * or EN_PROCESO; with one second between checks, the wait is about five seconds at most.
     */
    static final int CHECK_ATTEMPTS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_transact);
        // Read once when the screen is created; the listener and the worker use this same product.
        final Product sku = ATRecargaApp.getInstance().selectedSku;
        ((TextView) findViewById(R.id.productText)).setText(sku.name + " $" + sku.amount);
        final Button send = (Button) findViewById(R.id.sendButton);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = ((EditText) findViewById(R.id.opAccountEdit)).getText().toString();
                // String.matches anchors the pattern at both ends, so the whole account must
                // match; otherwise no request is made.
                if (!account.matches(sku.accountRegex)) {
                    showResult(getString(R.string.cuenta_invalida));
                    return;
                }
                // Stays disabled until the worker posts its result, so a second transaction can't
                // start in the meantime.
                send.setEnabled(false);
                findViewById(R.id.progressBar1).setVisibility(ProgressBar.VISIBLE);
                transact(sku, account);
            }
        });
    }

    void transact(final Product sku, final String account) {
        // Bound to the main looper, so the view updates at the end run on the UI thread and not on
        // the worker.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String message;
                ATRecargaApp app = ATRecargaApp.getInstance();
                try {
                    BrisabexSoapClient client = new BrisabexSoapClient();
                    // The TRequestID is fetched first because DoT and every later check name the
                    // transaction by it.
                    String id = client.getTRequestId(app.username, app.password, app.appId);
                    BrisabexSoapClient.Form form = client.getInfo(app.username, app.password, app.appId, sku.sku, account, "");
                    BrisabexSoapClient.TransactionResult result = client.doTransaction(id, app.username, sku.sku, account, sku.amount, form);
                    // Stops at the first result that is neither PENDIENTE nor EN_PROCESO, or after
                    // CHECK_ATTEMPTS checks; the last result is shown as it is.
                    for (int i = 0; i < CHECK_ATTEMPTS && (result.code == BrisabexSoapClient.TransactionResult.ResultCode.PENDIENTE
                            || result.code == BrisabexSoapClient.TransactionResult.ResultCode.EN_PROCESO); i++) {
                        Thread.sleep(1000);
                        result = client.checkTransaction(id, app.username);
                    }
                    message = result.description + "\n" + result.detail;
                    // Only EXITO swaps the description and detail for the success text and prints;
                    // an IOException from printing lands in the catch below, which replaces this
                    // message with the error text.
                    if (result.code == BrisabexSoapClient.TransactionResult.ResultCode.EXITO) {
                        message = getString(R.string.transaccion_exitosa) + "\nAutorizaci\u00f3n: " + result.authorization;
                        printReceipt(result);
                    }
                } catch (Exception ex) {
                    // SOAP, interruption and printing errors all end here; only the exception's
                    // message is shown.
                    message = "Error realizando la transacci\u00f3n: " + ex.getMessage();
                }
                final String text = message;
                handler.post(new Runnable() {
                    public void run() {
                        findViewById(R.id.progressBar1).setVisibility(ProgressBar.GONE);
                        findViewById(R.id.sendButton).setEnabled(true);
                        showResult(text);
                    }
                });
            }
        }).start();
    }

    void printReceipt(BrisabexSoapClient.TransactionResult result) throws IOException {
        ATRecargaApp app = ATRecargaApp.getInstance();
        // Nothing is printed when printing is switched off or no printer was chosen.
        if (!app.printEnabled || app.printer == null) {
            return;
        }
        StringBuilder receipt = new StringBuilder();
        // Writes one "label: data" line per item, in printData's order.
        for (Object o : result.printData) {
            BrisabexSoapClient.PrintData line = (BrisabexSoapClient.PrintData) o;
            receipt.append(line.label).append(": ").append(line.data).append('\n');
        }
        app.printer.print(receipt.toString());
    }

    void showResult(String text) {
        ((TextView) findViewById(R.id.resultText)).setText(text);
    }
}
