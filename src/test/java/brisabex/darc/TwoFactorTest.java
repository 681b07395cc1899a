/*
 * Drives LoginSendTokenActivity through two-factor login against the PlatformServer account that
 * login(0) returns. sendToken turns on twoFactor, waits for the accept button and checks that
 * email is the selected via. It then presses accept and waits until the server has stored a token
 * and the token field is shown. The tests check three outcomes: the right token starts
 * MainActivity, a wrong one shows the platform's message, and a changed app password ends the
 * screen with a configuration error.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import brisabex.saldopag0.R;
import server.PlatformServer;

public class TwoFactorTest extends AppTest {
    LoginSendTokenActivity sendToken(PlatformServer.Account a) throws Exception {
        a.twoFactor = true;
        LoginSendTokenActivity activity = Robolectric.buildActivity(LoginSendTokenActivity.class).setup().get();
        Button accept = activity.findViewById(R.id.AcceptBtn);
        waitFor(() -> accept.getVisibility() == View.VISIBLE);
        // The server's getvias2fa answer lists email as its only via, so it has to be the selected
        // item.
        assertEquals("email", ((Spinner) activity.findViewById(R.id.ViasSpinner)).getSelectedItem());
        activity.OnClickAcceptButton(accept);
        // The same click that loaded nothing now requests the token, and the wait ends only after
        // the server's sendToken2fa handler has stored a new token on the account and the token
        // field is visible.
        waitFor(() -> !a.token.isEmpty() && activity.findViewById(R.id.TokenDiv).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void tokenSentByTheChosenViaLogsIn() throws Exception {
        PlatformServer.Account a = login(0);
        LoginSendTokenActivity activity = sendToken(a);
        ((EditText) activity.findViewById(R.id.Token)).setText(a.token);
        // The second press of the same button submits the typed token instead of requesting one.
        activity.OnClickAcceptButton(activity.findViewById(R.id.AcceptBtn));
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viasThatCannotBeHadCloseTheScreen() throws Exception {
        login(0);
        // Changing the app's stored password after login means the vias request no longer matches
        // the account, so the server answers rc 1 with no vias.
        ATRecargaApp.getInstance().password = "otra";
        LoginSendTokenActivity activity = Robolectric.buildActivity(LoginSendTokenActivity.class).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error de configuración, favor notificar problema", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongTokenShowsThePlatformMessage() throws Exception {
        PlatformServer.Account a = login(0);
        LoginSendTokenActivity activity = sendToken(a);
        ((EditText) activity.findViewById(R.id.Token)).setText("000000");
        activity.OnClickAcceptButton(activity.findViewById(R.id.AcceptBtn));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Token incorrecto", ShadowToast.getTextOfLatestToast());
    }
}
