/*
 * Checks password change and recovery. change() fills ChangePassword's current, new and
 * confirmation fields and calls the accept handler directly. Local checks answer with a toast,
 * while a change that passes them updates the server account asynchronously. Recovery sends user
 * and email, confirms a dialog and expects the server to hold a new password.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brisabex.saldopag0.R;
import server.PlatformServer;

public class PasswordTest extends AppTest {
    ChangePassword change(String current, String next, String confirm) {
        ChangePassword activity = Robolectric.buildActivity(ChangePassword.class).setup().get();
        ((EditText) activity.findViewById(R.id.nip)).setText(current);
        ((EditText) activity.findViewById(R.id.nip_nuevo1)).setText(next);
        ((EditText) activity.findViewById(R.id.nip_nuevo2)).setText(confirm);
        activity.OnClickAceptar(activity.findViewById(R.id.AceptarCambioPassBtn));
        return activity;
    }

    @Test
    public void changePasswordOnThePlatform() throws Exception {
        PlatformServer.Account a = login(0);
        change(a.password, "nueva123", "nueva123");
        waitFor(() -> a.password.equals("nueva123"));
    }

    @Test
    public void changePasswordChecksFieldsFirst() throws Exception {
        PlatformServer.Account a = login(0);
        change("otra", "nueva123", "nueva123");
        // Each rule is tried with one field wrong: a current password that differs from the login,
        // a new one shorter than 6, and a confirmation that does not match.
        assertEquals("Clave actual no es la misma con que se entro", ShadowToast.getTextOfLatestToast());
        change(a.password, "corta", "corta");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La clave nueva debe de al menos 6"));
        change(a.password, "nueva123", "nueva124");
        assertEquals("La confirmacion de la clave nueva, no es igual", ShadowToast.getTextOfLatestToast());
        // The password still equals "pw" plus the accounts counter, so none of the rejected
        // attempts changed it on the server.
        assertEquals("pw" + accounts, a.password);
    }

    @Test
    public void recoverySendsANewPassword() throws Exception {
        PlatformServer.Account a = login(0);
        PassRecoveryActivity activity = Robolectric.buildActivity(PassRecoveryActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.accountEditText)).setText(a.user);
        ((EditText) activity.findViewById(R.id.emailET)).setText(a.email);
        activity.OnClickLogin(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Se envio una clave nueva a " + a.email, ShadowToast.getTextOfLatestToast());
        assertTrue(!a.password.equals("pw" + accounts));
    }
}
