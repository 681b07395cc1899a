/*
 * Shared factory for plain sockets. createSocket returns a new unconnected Socket, and
 * connectSocket reuses the given socket or creates one, optionally binds it locally, then connects
 * with a timeout.
 */
package net.valroza;

import org.apache.http.HttpHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.protocol.HttpContext;

public class PlainSocketFactory implements SocketFactory {
    public static final PlainSocketFactory INSTANCE = new PlainSocketFactory();

    public static PlainSocketFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Socket createSocket(HttpContext httpContext) {
        return new Socket();
    }

    @Override
    public Socket connectSocket(int i, Socket socket, HttpHost httpHost, InetSocketAddress inetSocketAddress, InetSocketAddress inetSocketAddress2, HttpContext httpContext) throws IOException {
        Socket socket2 = socket != null ? socket : createSocket(httpContext);
        // The second address is the local bind address; null leaves local binding to connect.
        if (inetSocketAddress2 != null) {
            socket2.bind(inetSocketAddress2);
        }
        // On connect failure the socket is closed, including one the caller passed in, and the
        // original exception is rethrown; any error from close is dropped.
        try {
            // The int argument is the connect timeout in milliseconds; zero means wait without
            // limit.
            socket2.connect(inetSocketAddress, i);
            return socket2;
        } catch (IOException e) {
            try {
                socket2.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }
}
