/*
 * Contract for creating unconnected sockets and for connecting a socket to a remote address, with
 * an optional local address, a timeout and a context: HttpClient's ConnectionSocketFactory.
 */
package net.valroza;

import org.apache.http.HttpHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.protocol.HttpContext;

public interface SocketFactory extends org.apache.http.conn.socket.ConnectionSocketFactory {
    Socket connectSocket(int i, Socket socket, HttpHost httpHost, InetSocketAddress inetSocketAddress, InetSocketAddress inetSocketAddress2, HttpContext httpContext) throws IOException;

    Socket createSocket(HttpContext httpContext) throws IOException;
}
