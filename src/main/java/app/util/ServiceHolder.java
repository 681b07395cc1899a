package app.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/* Cliente HTTP compartido por los servicios; toma el proxy de las propiedades del sistema */
public class ServiceHolder {
	private static HttpClient client;

	public static synchronized HttpClient getService() {
		if (client == null) {
			client = HttpClientBuilder.create().useSystemProperties().build();
		}
		return client;
	}

	public static HttpClient getClient() {
		return getService();
	}

	/* descarta el cliente actual; el siguiente getService crea uno nuevo */
	public static synchronized void reset() {
		client = null;
	}
}
