/*
 * Abstract base for handlers that turn an HttpRequest plus an extra object into an HttpResponse;
 * subclasses construct through the marker overload.
 */
package app.handler;

import runtime.ConstructorMarker;

import request.HttpRequest;

import response.HttpResponse;

public abstract class RequestHandler {
    private RequestHandler() {
    }

    // Lets subclasses reach the private constructor; the marker only selects this overload.
    public RequestHandler(ConstructorMarker marker) {
        this();
    }

    public abstract HttpResponse resolve(HttpRequest httpRequest, Object obj);
}
