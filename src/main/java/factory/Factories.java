/*
 * Builds the HTTP clients that the shared request handler spreads its requests over; each takes
 * its proxy from the system properties, like the app's shared client.
 */
package factory;

import org.apache.http.client.HttpClient;
import app.util.ServiceHolder;

public class Factories {
    public static HttpClient create() {
        return ServiceHolder.newClient();
    }
}
