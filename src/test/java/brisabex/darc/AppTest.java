/*
 * Base of the job tests: one platform stand-in for the whole run, reached through the JVM's proxy
 * settings as the README says, and a wait that keeps the main looper running.
 */
package brisabex.darc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static PlatformServer server;
    static int accounts = 0;

    static synchronized PlatformServer server() throws Exception {
        if (server == null) {
            server = new PlatformServer();
            int port = server.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("http.nonProxyHosts", "");
        }
        return server;
    }

    /** a new account on the platform, bound to the app's licence, and logged in on the app */
    PlatformServer.Account login(double balance) throws Exception {
        PlatformServer.Account a = server().addAccount("user" + (++accounts), "pw" + accounts, balance);
        server.bindLicence(ATRecargaApp.getInstance().appId, a.user);
        ATRecargaApp.getInstance().username = a.user;
        ATRecargaApp.getInstance().password = a.password;
        return a;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
