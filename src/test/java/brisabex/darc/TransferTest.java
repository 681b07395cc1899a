/*
 * Tests balance transfers between accounts. The recipient is added to the server as "tienda" plus
 * the incremented accounts counter. SelectClientActivity finds it by name and passes its entityId
 * to TraspasoActivity as the string extra id. transfer() builds that screen with name and id
 * extras, enters amount and reference and calls the handler. The outcome appears in errorMessage,
 * which reads "Procesando..." while waiting.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import brisabex.saldopag0.R;
import server.PlatformServer;

public class TransferTest extends AppTest {
    @Test
    public void searchClientAndOpenTransfer() throws Exception {
        PlatformServer.Account to = server().addAccount("tienda" + (++accounts), "x", 0);
        login(0);
        SelectClientActivity activity = Robolectric.buildActivity(SelectClientActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputSearch)).setText(to.user);
        activity.OnClickSearchCLiente(null);
        ListView list = (ListView) activity.findViewById(R.id.client_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TraspasoActivity.class.getName(), next.getComponent().getClassName());
        // The recipient's entityId travels as a string extra named id.
        assertEquals(String.valueOf(to.entityId), next.getStringExtra("id"));
    }

    @Test
    public void clientWithoutIdShowsTheParseError() {
        SelectClientActivity activity = Robolectric.buildActivity(SelectClientActivity.class).setup().get();
        // A reply with an empty ID is built by hand and delivered to the handler as message 0,
        // with no server call.
        SelectClientActivity.ClientListFetcher reply = activity.new ClientListFetcher(activity);
        reply.responseBody = "<lista><Client><ID></ID><nombre>Tienda</nombre></Client></lista>";
        activity.handler.obtainMessage(0, reply).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The empty ID reaches number parsing, and the parse exception's message is shown as the
        // toast.
        assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
    }

    TraspasoActivity transfer(PlatformServer.Account to, String amount) {
        Intent intent = new Intent().putExtra("name", to.name).putExtra("id", String.valueOf(to.entityId));
        TraspasoActivity activity = Robolectric.buildActivity(TraspasoActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.traspaso_monto)).setText(amount);
        ((EditText) activity.findViewById(R.id.traspaso_referencia)).setText("ref 1");
        activity.OnClickTraspasar(null);
        return activity;
    }

    static String message(TraspasoActivity activity) {
        return ((TextView) activity.findViewById(R.id.errorMessage)).getText().toString();
    }

    @Test
    public void transferMovesBalance() throws Exception {
        PlatformServer.Account to = server().addAccount("tienda" + (++accounts), "x", 5);
        PlatformServer.Account from = login(100);
        TraspasoActivity activity = transfer(to, "40");
        waitFor(() -> !message(activity).equals("Procesando..."));
        assertEquals("Traspaso Exitoso.", message(activity));
        // 100 minus 40 leaves 60 for the sender, and the recipient goes from 5 to 45.
        assertEquals(60, from.balance, 0.001);
        assertEquals(45, to.balance, 0.001);
    }

    @Test
    public void transferRulesShowTheirMessages() throws Exception {
        PlatformServer.Account to = server().addAccount("tienda" + (++accounts), "x", 0);
        login(10);
        // A non-numeric amount is refused at once without waiting; 40 against a balance of 10
        // reaches the server and comes back as "Saldo insuficiente".
        assertEquals("Revise monto ingresado", message(transfer(to, "diez")));
        TraspasoActivity activity = transfer(to, "40");
        waitFor(() -> !message(activity).equals("Procesando..."));
        assertEquals("Saldo insuficiente", message(activity));
    }
}
