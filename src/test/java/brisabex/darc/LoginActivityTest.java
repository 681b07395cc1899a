/*
 * Tests the login screen against PlatformServer. open() builds LoginActivity, types user and
 * password and taps login, and each test then waits for the asynchronous answer. Success shows as
 * a started MainActivity plus entityId and catalogs stored in ATRecargaApp. Refusal shows as the
 * toast "Cuenta no válida".
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import brisabex.saldopag0.R;
import server.PlatformServer;

public class LoginActivityTest extends AppTest {
    LoginActivity open(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.accountACText)).setText(user);
        ((EditText) activity.findViewById(R.id.claveDeAcceso)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void loginLoadsCatalogsAndOpensMainMenu() throws Exception {
        PlatformServer.Account a = login(100);
        LoginActivity activity = open(a.user, a.password);
        // peekNextStartedActivity leaves the intent in place for the getNextStartedActivity call
        // below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ATRecargaApp app = ATRecargaApp.getInstance();
        assertEquals(a.entityId, app.entityId);
        // The loaded catalog holds five SKUs and two carriers, and carriersPacks is filled too.
        assertEquals(5, app.getSkus().size());
        assertEquals(2, app.getCarriers().size());
        assertNotNull(app.carriersPacks);
    }

    @Test
    public void wrongPasswordShowsTheAppMessage() throws Exception {
        PlatformServer.Account a = login(100);
        LoginActivity activity = open(a.user, "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cuenta no válida", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unboundLicenceIsRefused() throws Exception {
        PlatformServer.Account a = login(100);
        // Binding the app's licence to another owner makes valid credentials fail with the same
        // message as a wrong password.
        server.bindLicence(ATRecargaApp.getInstance().appId, "someone else");
        open(a.user, a.password);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Cuenta no válida", ShadowToast.getTextOfLatestToast());
    }
}
