/*
 * Resolves each request on the next of its clients in turn; the extra object, when it is an
 * HttpHost, is the target that a request with a relative URI is sent to.
 */
package app.handler;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class DefaultRequestHandler extends RequestHandler {
    private final HttpClient[] clients;
    private int next = 0;

    public DefaultRequestHandler(HttpClient c1, HttpClient c2, HttpClient c3, HttpClient c4, HttpClient c5) {
        super(null);
        clients = new HttpClient[] {c1, c2, c3, c4, c5};
    }

    @Override
    public HttpResponse resolve(HttpRequest httpRequest, Object obj) {
        HttpClient client;
        synchronized (this) {
            client = clients[next];
            next = (next + 1) % clients.length;
        }
        try {
            if (obj instanceof HttpHost) {
                return client.execute((HttpHost) obj, httpRequest);
            }
            return client.execute((HttpUriRequest) httpRequest);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
