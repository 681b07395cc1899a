/*
 * Holds one shared RequestHandler, a DefaultRequestHandler built once during class initialization
 * from five Factories.create() results, and returns that same instance from the static getter.
 */
package app.handler;

import factory.Factories;

public abstract class HandlerHolder {

    public static final RequestHandler getHandler() {
        return handler;
    }

    public HandlerHolder() {
    }

    private static final RequestHandler handler = new DefaultRequestHandler(
            Factories.create(),
            Factories.create(),
            Factories.create(),
            Factories.create(),
            Factories.create()
    );


}
