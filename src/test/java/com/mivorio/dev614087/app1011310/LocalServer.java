package com.mivorio.dev614087.app1011310;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A web server on 127.0.0.1 for the tests: the handler answers every path, each request on a
 * thread of its own. The sample hosts (*.example.invalid) do not exist; with proxy() every URL the
 * app opens reaches this server. close() stops it and puts the default proxy selector back.
 */
final class LocalServer implements AutoCloseable {
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;
    private ProxySelector defaultProxy;
    private boolean proxied;

    LocalServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", handler);
        server.start();
    }

    /** Sends every URL, whatever its host, to this server until close(). */
    LocalServer proxy() {
        defaultProxy = ProxySelector.getDefault();
        proxied = true;
        // The proxy address is the server's own bound address, including the port picked at
        // creation.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return this;
    }

    /** The server's URL without a path, as http://127.0.0.1:port. */
    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the request with the status and the body; an empty body is sent as none. */
    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body; closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // Without the check, a server that never proxied would install its null defaultProxy as
        // the default.
        if (proxied) {
            ProxySelector.setDefault(defaultProxy);
        }
        // A delay of 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
        threads.shutdown();
    }
}
