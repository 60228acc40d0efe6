/*
 * Stand-in for the entitlement and sign-in servers, on 127.0.0.1, answering every call
 * EntitlementService and DirectEntitlementService make, in the formats their parsers read:
 *
 *   GET  /ticket?deviceId=..[&ticket=..]          a session ticket for the device
 *   POST /SignInWithCredentials (XML credentials)  an auth token for a listed account
 *   POST /integrators/{i}/accounts/{a}/tickets    signs the ticket in with an auth token
 *   POST /accounts/{a}?ticket=..                  the ticket's entitlements: its products (source
 *                                                 receipt) and each paid folio whose date lies in
 *                                                 one of its subscriptions' periods (source
 *                                                 subscription)
 *   POST /accounts/{a}/issues/{folio}/receipt, /accounts/{a}/receipt
 *                                                 records a receipt and grants its product
 *                                                 (an Amazon receipt's, as the store verifies it,
 *                                                 with a subscription's period)
 *   POST /user/logout?ticket=..                   signs the ticket out
 *
 * Accounts (user=password) come from stubs/accounts.properties. Nobody is entitled to anything
 * until a receipt is registered or a test's own call grants a product.
 */
package stubs.servers;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps in memory, behind one lock, the tickets, signed-in users, auth tokens, granted products
 * and subscription periods that the routes read and change; every request runs through route under
 * that lock, and any exception becomes a 500 carrying the exception text. A ticket must come from
 * GET /ticket before any route past sign-in accepts it; signing it in with a token from
 * SignInWithCredentials ties it to a user, and logout unties it but keeps the ticket. Grants and
 * subscriptions are keyed by user, or by "ticket:" plus the ticket when anonymous, so anonymous
 * purchases are not seen once that ticket is signed in. Subscription entitlements are worked out
 * on each query from the paid folio dates of the library given to setLibrary.
 */
public class LocalEntitlementServer implements LocalDistributionServer.Entitlements {

    public static final File ACCOUNTS = new File("stubs/accounts.properties");

    private static final Pattern CREDENTIALS = Pattern.compile(
            "<emailAddress>(.*)</emailAddress><password>(.*)</password>", Pattern.DOTALL);
    /** The product id inside a receipt, whose purchase data may be a JSON string within JSON. */
    private static final Pattern RECEIPT_PRODUCT = Pattern.compile("\\\\?\"productId\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\]+)");
    private static final Pattern AMAZON_TOKEN = Pattern.compile("\"purchaseToken\"\\s*:\\s*\"([^\"]+)");
    private static final Pattern AMAZON_USER = Pattern.compile("\"userId\"\\s*:\\s*\"([^\"]+)");

    private final HttpServer _server;
    private final Properties _accounts;
    /** The user each ticket is signed in as; absent for an anonymous ticket. */
    private final Map<String, String> _ticketUsers = new HashMap<String, String>();
    private final Set<String> _tickets = new HashSet<String>();
    private final Map<String, String> _tokenUsers = new HashMap<String, String>();
    /** Products granted to a user, or to an anonymous ticket (device purchases). */
    private final Map<String, Set<String>> _grants = new HashMap<String, Set<String>>();
    private final List<String> _receipts = new ArrayList<String>();
    /** The subscription periods of a user, or of an anonymous ticket. */
    private final Map<String, List<SubscriptionPeriod>> _subscriptions = new HashMap<String, List<SubscriptionPeriod>>();
    private LocalDistributionServer _library;
    private boolean _unavailable = false;

    public LocalEntitlementServer(int port) throws IOException {
        _accounts = LocalDistributionServer.properties(ACCOUNTS);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** The library whose paid folios a subscription covers. */
    public synchronized void setLibrary(LocalDistributionServer library) {
        _library = library;
    }

    /** Test use only: the user owns this product. */
    public synchronized void grant(String user, String productId) {
        grants(user).add(productId);
    }

    /** Test use only: every request is answered "service unavailable", as during an outage. */
    public synchronized void setUnavailable(boolean unavailable) {
        _unavailable = unavailable;
    }

    public synchronized List<String> getReceipts() {
        return new ArrayList<String>(_receipts);
    }

    @Override
    public synchronized boolean isEntitled(String ticket, String productId) {
        return ticket != null && owner(ticket) != null
                && (grants(owner(ticket)).contains(productId) || subscribed(owner(ticket)).contains(productId));
    }

    /** The paid folios' product ids whose date lies in one of the owner's subscription periods. */
    private Set<String> subscribed(String owner) {
        Set<String> covered = new HashSet<String>();
        if (!_subscriptions.containsKey(owner)) {
            return covered;
        }
        try {
            for (Map.Entry<String, Date> folio : _library.paidFolioDates().entrySet()) {
                for (SubscriptionPeriod period : _subscriptions.get(owner)) {
                    if (!folio.getValue().before(period.getStartDate())
                            && (period.getEndDate() == null || !folio.getValue().after(period.getEndDate()))) {
                        covered.add(folio.getKey());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return covered;
    }

    private String owner(String ticket) {
        if (!_tickets.contains(ticket)) {
            return null;
        }
        String user = _ticketUsers.get(ticket);
        return user != null ? user : "ticket:" + ticket;
    }

    private Set<String> grants(String owner) {
        Set<String> products = _grants.get(owner);
        if (products == null) {
            products = new HashSet<String>();
            _grants.put(owner, products);
        }
        return products;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LocalDistributionServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = LocalDistributionServer.query(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        Map<String, String> form = LocalDistributionServer.query(body);
        String ticket = query.get("ticket");
        String[] p = path.substring(1).split("/");

        if (_unavailable) {
            error(exchange, 503, "SERVICE_UNAVAILABLE");
        } else if (path.equals("/ticket")) {
            if (ticket == null || !_tickets.contains(ticket)) {
                ticket = UUID.randomUUID().toString();
                _tickets.add(ticket);
            }
            ticketResponse(exchange, "response", ticket);
        } else if (path.endsWith("/SignInWithCredentials")) {
            Matcher credentials = CREDENTIALS.matcher(body);
            boolean xmlBody = credentials.find();
            String user = xmlBody ? unescape(credentials.group(1)) : query.get("emailAddress");
            String password = xmlBody ? unescape(credentials.group(2)) : query.get("password");
            if (user == null || password == null || !password.equals(_accounts.getProperty(user))) {
                LocalDistributionServer.send(exchange, 401, "application/xml",
                        "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            _tokenUsers.put(token, user);
            xml(exchange, 200, "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + token + "</authToken></result>");
        } else if (!_tickets.contains(ticket)) {
            error(exchange, 401, "INVALID_TICKET");
        } else if (p.length == 5 && p[0].equals("integrators") && p[4].equals("tickets")) {
            String user = _tokenUsers.get(form.get("authToken"));
            if (user == null) {
                error(exchange, 401, "INVALID_TICKET");
                return;
            }
            _ticketUsers.put(ticket, user);
            ticketResponse(exchange, "response", ticket);
        } else if (path.equals("/user/logout")) {
            _ticketUsers.remove(ticket);
            ticketResponse(exchange, "response", ticket);
        } else if (p.length >= 3 && p[0].equals("accounts") && path.endsWith("/receipt")) {
            String receipt = form.get("receipt") == null ? "" : form.get("receipt");
            Matcher product = RECEIPT_PRODUCT.matcher(receipt);
            boolean google = product.find();
            com.amazon.inapp.purchasing.Receipt amazon = google ? null : amazonReceipt(receipt);
            String productId = google ? product.group(1) : amazon == null ? null : amazon.getSku();
            if (productId == null) {
                error(exchange, 400, "INVALID_PURCHASE");
                return;
            }
            _receipts.add(receipt);
            grants(owner(ticket)).add(productId);
            if (amazon != null && amazon.getSubscriptionPeriod() != null) {
                if (!_subscriptions.containsKey(owner(ticket))) {
                    _subscriptions.put(owner(ticket), new ArrayList<SubscriptionPeriod>());
                }
                _subscriptions.get(owner(ticket)).add(amazon.getSubscriptionPeriod());
            }
            ticketResponse(exchange, "response", ticket);
        } else if (p.length == 2 && p[0].equals("accounts")) {
            StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse><ticket>").append(ticket)
                    .append("</ticket><isLoggedIn>").append(_ticketUsers.containsKey(ticket)).append("</isLoggedIn><entitlements>");
            for (String productId : grants(owner(ticket))) {
                xml.append("<entitlement><productId>").append(LocalDistributionServer.escape(productId))
                        .append("</productId><source>receipt</source></entitlement>");
            }
            for (String productId : subscribed(owner(ticket))) {
                xml.append("<entitlement><productId>").append(LocalDistributionServer.escape(productId))
                        .append("</productId><source>subscription</source></entitlement>");
            }
            xml(exchange, 200, xml.append("</entitlements></entitlementsDetailsResponse>").toString());
        } else {
            LocalDistributionServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * An Amazon receipt names no product, only the store user and a purchase token, so the store's
     * verification service is asked what the token bought.
     */
    private static com.amazon.inapp.purchasing.Receipt amazonReceipt(String receipt) {
        Matcher token = AMAZON_TOKEN.matcher(receipt);
        Matcher user = AMAZON_USER.matcher(receipt);
        return token.find() && user.find() ? PurchasingManager.verify(user.group(1), token.group(1)) : null;
    }

    private void ticketResponse(HttpExchange exchange, String root, String ticket) throws IOException {
        xml(exchange, 200, "<" + root + "><ticket>" + ticket + "</ticket><isLoggedIn>" + _ticketUsers.containsKey(ticket)
                + "</isLoggedIn></" + root + ">");
    }

    private static void error(HttpExchange exchange, int status, String code) throws IOException {
        xml(exchange, status, "<error><httpStatus>" + status + "</httpStatus><errorCode>" + code + "</errorCode><errorMessage>"
                + code + "</errorMessage></error>");
    }

    private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
        LocalDistributionServer.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
