/*
 * Extends SocketFactory with a method that builds a socket on top of an existing socket.
 */
package net.valroza;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.protocol.HttpContext;

public interface LayeredSocketFactory extends SocketFactory, org.apache.http.conn.socket.LayeredConnectionSocketFactory {
    Socket createLayeredSocket(Socket socket, String str, int i, HttpContext httpContext) throws IOException;
}
