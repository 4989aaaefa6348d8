/*
 * Stand-in for Firebase Storage (not served by any package registry): keeps uploaded bytes in
 * memory and serves them from a small HTTP server on the loopback address, so that a download
 * address opens with HttpURLConnection.
 */
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    /** The http address of path, starting the server on first use. */
    synchronized String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] bytes = files.get(exchange.getRequestURI().getPath().substring(1));
                    exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    if (bytes != null) {
                        out.write(bytes);
                    }
                    out.close();
                }
            });
            server.start();
        }
        // The address has no access token and works only while this process runs, unlike a
        // Firebase download address.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + path;
    }
}
