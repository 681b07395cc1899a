/*
 * Abstract base for handlers that turn an HttpRequest plus an extra object into an HttpResponse;
 * subclasses construct through the marker overload.
 */
package app.handler;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.apache.http.HttpRequest;

import org.apache.http.HttpResponse;

public abstract class RequestHandler {
    private RequestHandler() {
    }

    // Lets subclasses reach the private constructor; the marker only selects this overload.
    public RequestHandler(DefaultConstructorMarker marker) {
        this();
    }

    public abstract HttpResponse resolve(HttpRequest httpRequest, Object obj);
}
