/*
 * Prepares the JVM's HTTP connections before a SOAP call: the application's keepAlive setting
 * decides whether connections are reused.
 */
package util;

import brisabex.darc.ATRecargaApp;

public class ConnectionSetup {
    public static void prepare() {
        System.setProperty("http.keepAlive", String.valueOf(ATRecargaApp.getInstance().keepAlive));
    }
}
