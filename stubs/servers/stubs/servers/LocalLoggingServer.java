/*
 * Local replacement for the logging service, on 127.0.0.1: it keeps each client event that
 * reaches GET /loggingservice/logClientEvent, with its parameters.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records the decoded query parameters of each request whose path ends in /logClientEvent, under a
 * lock, and answers every other path with 404.
 */
public class LocalLoggingServer {

    private final HttpServer _server;
    private final List<Map<String, String>> _events = new ArrayList<Map<String, String>>();

    public LocalLoggingServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The client events received so far, oldest first. */
    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<Map<String, String>>(_events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/logClientEvent")) {
            LocalDistributionServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            _events.add(LocalDistributionServer.query(exchange.getRequestURI().getRawQuery()));
        }
        LocalDistributionServer.send(exchange, 200, "text/plain", null);
    }
}
