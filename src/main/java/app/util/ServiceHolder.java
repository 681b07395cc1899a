package app.util;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/* Cliente HTTP compartido por los servicios; toma el proxy de las propiedades del sistema */
public class ServiceHolder {
	private static HttpClient client;

	public static synchronized HttpClient getService() {
		if (client == null) {
			client = newClient();
		}
		return client;
	}

	/* Android's own org.apache.http.conn.ssl clashes with HttpClient's TLS factory, so the
	 * connections are plain HTTP, the scheme of the platform's URLs, on HttpClient's PlainConnectionSocketFactory */
	public static HttpClient newClient() {
		return HttpClientBuilder.create().useSystemProperties().setConnectionManager(new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}

	public static HttpClient getClient() {
		return getService();
	}

	/* descarta el cliente actual; el siguiente getService crea uno nuevo */
	public static synchronized void reset() {
		client = null;
	}
}
