/*
 * Checks helpers directly on the application object, without logging in. It covers a CryptoUtils
 * round trip, saving and loading ATRecargaApp settings, the NotifycationPays table, XML tag
 * extraction and the order kept by Utils.OrderedMap.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.Utils;
import brisabex.darc.modelo.NotifycationPays;
import crypto.CryptoUtils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void encryptionRoundTripNeedsTheSameKey() throws Exception {
        byte[] enc = CryptoUtils.encrypt("userSALT", "clave ñ 123");
        assertEquals("clave ñ 123", new String(CryptoUtils.decrypt("userSALT", enc), "UTF-8"));
        // Decrypting with a different salt must either throw or yield text other than the
        // original; both count as a failed decryption.
        boolean other;
        try {
            other = !new String(CryptoUtils.decrypt("otherSALT", enc), "UTF-8").equals("clave ñ 123");
        } catch (Exception ex) {
            other = true;
        }
        assertTrue(other);
    }

    @Test
    public void savedSettingsComeBackAtStart() {
        ATRecargaApp app = (ATRecargaApp) RuntimeEnvironment.getApplication();
        app.username = "ana";
        // A password with < & and > must come back unchanged after saveConfig and loadConfig.
        app.password = "p<&>w";
        app.printerName = "Caja 2";
        app.saveConfig();
        app.username = "";
        app.password = "";
        app.loadConfig();
        assertEquals("ana", app.username);
        assertEquals("p<&>w", app.password);
        assertEquals("Caja 2", app.printerName);
        // After loading, the account store finds the saved user with its password and returns null
        // for an unknown one.
        assertEquals("p<&>w", app.getAccountStore().find("ana").password);
        assertNull(app.getAccountStore().find("luis"));
    }

    @Test
    public void notificationRowsAreStoredAndReadBack() {
        ATRecargaApp app = (ATRecargaApp) RuntimeEnvironment.getApplication();
        // initStorage runs before any row is inserted or read.
        app.initStorage();
        NotifycationPays np = new NotifycationPays();
        np.id = 7;
        np.Banco = "Banco Uno";
        np.Monto = 150.5;
        np.toack = "1";
        assertTrue(np.Insert());
        // A second Insert with id 7 returns false because the id is the primary key.
        assertFalse("same primary key", np.Insert());
        NotifycationPays read = new NotifycationPays();
        read.id = 7;
        assertTrue(read.Read());
        assertEquals("Banco Uno", read.Banco);
        assertEquals(150.5, read.Monto, 0.0001);
        read.id = 8;
        // Reading an id with no stored row returns false.
        assertFalse(read.Read());
    }

    @Test
    public void tagValuesAreUnescapedAndMissingTagsEmpty() {
        String xml = "<r><a>" + Utils.escapeXml("x<y & 'z'") + "</a></r>";
        assertEquals("x<y & 'z'", Utils.extractTagValue(xml, "a"));
        // A missing tag or a null document gives an empty string, not null.
        assertEquals("", Utils.extractTagValue(xml, "b"));
        assertEquals("", Utils.extractTagValue(null, "a"));
    }

    @Test
    public void orderedMapKeepsInsertionOrder() {
        Utils.OrderedMap map = new Utils.OrderedMap();
        map.put("Cuenta", 1);
        map.put("Banco", 2);
        map.put("Monto", 3);
        // Keys come back in insertion order, not sorted.
        assertEquals("[Cuenta, Banco, Monto]", map.keySet().toString());
    }
}
