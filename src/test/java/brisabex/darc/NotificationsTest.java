/*
 * Covers deposit notifications from entry to acknowledgement. notifyDeposit waits for
 * NotificacionPagoActivity to load its bank accounts and payment methods, then fills the form,
 * submits it and confirms in a popup. Results are read from the server's notifications list and
 * from the latest alert dialog through shown(). The stored notification is then listed by
 * QryNotificacionesPagoActivity and accepted in AceptarTyCCompraActivity, which credits the
 * account. button() also serves other tests to find a control by its label.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import brisabex.saldopag0.R;
import server.PlatformServer;

public class NotificationsTest extends AppTest {
    /**
     * Depth-first search for the first Button whose text equals text exactly; returns null when
     * none matches, including for a single non-matching view.
     */
    static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    void notifyDeposit(String reference) throws Exception {
        NotificacionPagoActivity activity = Robolectric.buildActivity(NotificacionPagoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ListCuentas);
        // Waits until the list is filled, its first item id is 0 and its account object has a
        // non-zero id, so the click lands on a loaded account.
        waitFor(() -> list.getCount() > 0 && list.getAdapter().getItemId(0) == 0
                && ((NotificacionPagoActivity.BankAccount) list.getAdapter().getItem(0)).id != 0);
        list.getAdapter().getView(0, null, list).performClick();
        Spinner payment = activity.findViewById(R.id.SpinnerFormaPago);
        // Choosing an account loads two payment methods into the spinner, and the form is filled
        // only after that.
        waitFor(() -> payment.getAdapter() != null && payment.getAdapter().getCount() == 2);
        ((EditText) activity.findViewById(R.id.amount)).setText("150");
        ((EditText) activity.findViewById(R.id.reference)).setText(reference);
        ((EditText) activity.findViewById(R.id.fechaDepositoET)).setText("20/12/2026");
        ((EditText) activity.findViewById(R.id.horaDeposito)).setText("10:30");
        // Submitting opens a PopupWindow, and its Aceptar button sends the notification.
        activity.OnClickBtnAceptar(activity.findViewById(R.id.AceptBtn));
        PopupWindow confirm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        button(confirm.getContentView(), "Aceptar").performClick();
    }

    /**
     * Gives an empty string when no alert dialog exists yet, so startsWith can be polled before
     * one appears.
     */
    static String shown() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void depositNotificationIsCheckedAndSent() throws Exception {
        PlatformServer.Account a = login(0);
        notifyDeposit("REF-777");
        // Waits for a notification from this user, then takes the newest one as the one just sent.
        waitFor(() -> server.notifications.stream().anyMatch(n -> n.user.equals(a.user)));
        PlatformServer.Notification n = server.notifications.get(server.notifications.size() - 1);
        assertEquals("REF-777", n.reference);
        assertEquals(150, n.amount, 0.001);

        waitFor(() -> shown().startsWith("La notificacion ha sido registrada"));
        // The success message ends with the server-assigned id as "Folio <id>".
        assertTrue(shown(), shown().endsWith("Folio " + n.id));

        // Sending the same reference again is answered with "Ya existe la notificacion <id>",
        // naming the first notification.
        notifyDeposit("REF-777");
        waitFor(() -> shown().startsWith("Ya existe"));
        assertTrue(shown(), shown().startsWith("Ya existe la notificacion " + n.id));
    }

    @Test
    public void invalidDepositShowsItsErrorsOnce() throws Exception {
        login(0);
        NotificacionPagoActivity activity = Robolectric.buildActivity(NotificacionPagoActivity.class).setup().get();
        // Submitting the empty form lists the missing fields, the account first.
        activity.OnClickBtnAceptar(activity.findViewById(R.id.AceptBtn));
        AlertDialog errors = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shown(), shown().startsWith(">Falta indicar cuenta"));
        // Closing the error dialog must not open another, so the latest dialog stays the same
        // object.
        errors.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(errors, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void storedNotificationsAreListedAndAcknowledged() throws Exception {
        PlatformServer.Account a = login(0);
        notifyDeposit("REF-900");
        waitFor(() -> server.notifications.stream().anyMatch(n -> n.user.equals(a.user)));
        long id = server.notifications.get(server.notifications.size() - 1).id;

        QryNotificacionesPagoActivity query = Robolectric.buildActivity(QryNotificacionesPagoActivity.class).setup().get();
        query.OnClick_ConsultaTransacciones(null);
        // The result table is the first child of selectOption; two children are expected, with the
        // notification row at index 1 and its id in the first cell.
        ViewGroup rows = (ViewGroup) query.selectOption.getChildAt(0);
        waitFor(() -> rows.getChildCount() == 2);
        ViewGroup row = (ViewGroup) rows.getChildAt(1);
        assertEquals(String.valueOf(id), ((TextView) row.getChildAt(0)).getText().toString());
        row.performClick();
        Intent ack = shadowOf(query).getNextStartedActivity();
        assertEquals(AceptarTyCCompraActivity.class.getName(), ack.getComponent().getClassName());

        AceptarTyCCompraActivity accept = Robolectric.buildActivity(AceptarTyCCompraActivity.class, ack).setup().get();
        // The terms box is ticked before accepting; acceptance credits 150 to the account and
        // marks the notification AUTORIZADA.
        accept.findViewById(R.id.aceptaTyC_checkbox).performClick();
        accept.findViewById(R.id.aceptaTyC_button).performClick();
        // Also waits for the progress bar to hide, so the screen has finished handling the answer.
        waitFor(() -> a.balance == 150 && accept.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals("AUTORIZADA", server.notifications.get(server.notifications.size() - 1).status);

        // A second screen is taken through pause, stop and destroy. Its handler then gets a
        // success message with arg1 1 and an AcknowledgeResponse, and no new alert dialog may
        // appear.
        ActivityController<AceptarTyCCompraActivity> gone = Robolectric.buildActivity(AceptarTyCCompraActivity.class, ack).setup();
        gone.pause().stop().destroy();
        Message late = gone.get().handler.obtainMessage();
        late.arg1 = 1;
        late.obj = new SoapClient.AcknowledgeResponse();
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        late.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown(), before, ShadowAlertDialog.getLatestDialog());
    }
}
