/*
 * Local replacement for the configuration service (endpoint router), on 127.0.0.1. For
 * GET /1/accounts/{account}?role=viewer it answers the endpoints of stubs/endpoints.properties
 * (name=URL; the names are those SettingsService maps, and external_signin with
 * external_signin_version give the sign-in API) in the XML that ConfigXmlParser reads.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers any /1/... path whose query has role=viewer with one XML document, rereading the
 * endpoints file on each request and counting the answered requests. Every other request gets an
 * empty 404, which is not counted.
 */
public class LocalConfigurationServer {

    public static final File ENDPOINTS = new File("stubs/endpoints.properties");

    private final HttpServer _server;
    private final AtomicInteger _requests = new AtomicInteger();

    public LocalConfigurationServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public int getRequestCount() {
        return _requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (path.length < 1 || !path[0].equals("1")
                || !"viewer".equals(LocalDistributionServer.query(exchange.getRequestURI().getRawQuery()).get("role"))) {
            LocalDistributionServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        _requests.incrementAndGet();
        Properties endpoints = LocalDistributionServer.properties(ENDPOINTS);
        StringBuilder xml = new StringBuilder("<result><endpoints>");
        for (String name : new TreeSet<String>(endpoints.stringPropertyNames())) {
            if (!name.startsWith("external_signin")) {
                xml.append('<').append(name).append('>').append(LocalDistributionServer.escape(endpoints.getProperty(name)))
                        .append("</").append(name).append('>');
            }
        }
        // Names starting with external_signin are kept out of the endpoints list and fill the api
        // element instead, whose version defaults to 2.
        xml.append("</endpoints><apis><api version=\"").append(endpoints.getProperty("external_signin_version", "2"))
                .append("\"><serviceAuthURL>").append(LocalDistributionServer.escape(endpoints.getProperty("external_signin", "")))
                .append("</serviceAuthURL></api></apis></result>");
        LocalDistributionServer.send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }
}
