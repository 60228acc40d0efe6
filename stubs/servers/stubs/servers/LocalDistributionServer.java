/*
 * Local replacement for the distribution (fulfilment) server, on 127.0.0.1. It serves the
 * library from a folder of folios, in the wire format DistributionService reads:
 *
 *   <folder>/<folioId>/folio.properties   the folio's metadata (FolioDescriptor field names)
 *   <folder>/<folioId>/preview-portrait.png, preview-landscape.png
 *   <folder>/<folioId>/v<N>/parts.properties   parts=a,b,... and <part>.index / <part>.section
 *   <folder>/<folioId>/v<N>/<partId>/...       the part's files; an article's Folio.xml at its root
 *
 * The folio list is built from each folio's metadata and its highest version folder (a test may
 * serve a lower one, or drop a folio), with the version's sections and parts, as in the manifest; each part is served as a zip archive made from its folder,
 * with its size and md5 in the manifest, honouring Range requests. A download is accepted when it
 * quotes the nonce its entitlement check handed out. Paid folios are entitled only to users the
 * entitlement server says own them.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Answers library, entitlement and download calls over HTTP from a folder of folios. It rereads
 * metadata on each request but caches each part's zip in memory by folio, version and part.
 * Entitlement checks hand out single-use nonces that downloadComplete must quote. A change
 * counter, bumped by setServedVersion and dropFolio, serves as the folio list's Last-Modified
 * token. Test hooks can corrupt a served archive, cut off or delay part responses, and record
 * ranges and completed downloads. Any handler failure becomes a 500 carrying the exception text.
 */
public class LocalDistributionServer {

    /** Who may download a paid folio: the entitlement server answers for a ticket. */
    public interface Entitlements {
        boolean isEntitled(String ticket, String productId);
    }

    private static final Pattern ARTICLE_ATTRIBUTES = Pattern.compile("title|kicker|author|description|tocThumbnail");

    private final File _folder;
    private final HttpServer _server;
    private final Entitlements _entitlements;
    private final Map<String, Integer> _servedVersions = new ConcurrentHashMap<String, Integer>();
    private final Set<String> _droppedFolios = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> _archives = new ConcurrentHashMap<String, byte[]>();
    private final Set<String> _nonces = ConcurrentHashMap.newKeySet();
    private final List<String> _completedDownloads = new ArrayList<String>();
    private final List<String> _rangeRequests = new ArrayList<String>();
    private int _changeCount = 0;
    private int _notModifiedAnswers = 0;
    private int _breakNextPartAfter = -1;
    private long _partDelayMillis = 0;

    public LocalDistributionServer(File folder, int port, Entitlements entitlements) throws IOException {
        _folder = folder;
        _entitlements = entitlements;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
    }

    public void start() {
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Serves this version of the folio from now on. */
    public synchronized void setServedVersion(String folioId, int version) {
        _servedVersions.put(folioId, version);
        _changeCount++;
    }

    /** The folio disappears from the library. */
    public synchronized void dropFolio(String folioId) {
        _droppedFolios.add(folioId);
        _changeCount++;
    }

    /** Changes one byte of a part's archive as served, so its md5 no longer matches. */
    public void corruptPart(String folioId, String partId) throws IOException {
        // Cloning keeps the cached original intact. The corrupted copy goes under its own #served
        // key, which only part() reads, so manifests still give the original's size and md5.
        byte[] archive = archive(folioId, servedVersion(folioId), partId).clone();
        archive[archive.length / 2] ^= 0x55;
        _archives.put(folioId + "/" + servedVersion(folioId) + "/" + partId + "#served", archive);
    }

    /** The next part response breaks off after this many bytes, as a dropped connection would. */
    public synchronized void breakNextPartAfter(int bytes) {
        _breakNextPartAfter = bytes;
    }

    /** Each part response waits this long before it starts, as a slow network would. */
    public synchronized void setPartDelayMillis(long millis) {
        _partDelayMillis = millis;
    }

    /** How many folio list requests were answered "not modified". */
    public synchronized int getNotModifiedAnswers() {
        return _notModifiedAnswers;
    }

    public synchronized List<String> getCompletedDownloads() {
        return new ArrayList<String>(_completedDownloads);
    }

    /** The Range headers of part requests, in order. */
    public synchronized List<String> getRangeRequests() {
        return new ArrayList<String>(_rangeRequests);
    }

    /**
     * Last-Modified carries this change-N token rather than an HTTP date. A list request gets 304
     * only when its If-Modified-Since repeats the token exactly, e.g. change-2 after two changes.
     */
    private synchronized String lastModified() {
        return "change-" + _changeCount;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] p = path.substring(1).split("/");
            if (p.length == 3 && p[0].equals("accounts") && p[2].equals("folios")) {
                folioList(exchange, query);
            } else if (p.length == 3 && p[0].equals("accounts") && p[2].equals("downloadAllowed")) {
                send(exchange, 200, "application/xml", "<downloadAllowed>true</downloadAllowed>".getBytes(StandardCharsets.UTF_8));
            } else if (p.length == 5 && p[0].equals("accounts") && p[4].equals("entitlement")) {
                entitlement(exchange, p[3], query.get("ticket"));
            } else if (p.length == 5 && p[0].equals("accounts") && p[4].equals("downloadComplete")) {
                downloadComplete(exchange, p[3], query.get("nonce"));
            } else if (p.length == 3 && p[0].equals("folios") && p[2].equals("metadata")) {
                sendXml(exchange, folioXml(p[1], false));
            } else if (p.length == 4 && p[0].equals("folios") && p[3].equals("manifest")) {
                sendXml(exchange, manifestXml(p[1], Integer.parseInt(p[2])));
            } else if (p.length == 5 && p[0].equals("folios") && p[3].equals("parts")) {
                part(exchange, p[1], Integer.parseInt(p[2]), p[4]);
            } else if (p.length == 4 && p[0].equals("folios") && p[2].equals("preview")) {
                File preview = new File(new File(_folder, p[1]), "preview-" + p[3] + ".png");
                if (preview.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(preview.toPath()));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void folioList(HttpExchange exchange, Map<String, String> query) throws IOException {
        String lastModified = lastModified();
        String productId = query.get("productId");
        // A list filtered by productId is always sent in full.
        if (productId == null && lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
            synchronized (this) {
                _notModifiedAnswers++;
            }
            send(exchange, 304, "application/xml", null);
            return;
        }
        StringBuilder xml = new StringBuilder("<folios>");
        for (String folioId : folioIds()) {
            if (productId == null || productId.equals(metadata(folioId).getProperty("productId"))) {
                xml.append(folioXml(folioId, true));
            }
        }
        xml.append("</folios>");
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        sendXml(exchange, xml.toString());
    }

    private void entitlement(HttpExchange exchange, String folioId, String ticket) throws IOException {
        Properties metadata = metadata(folioId);
        boolean free = Boolean.parseBoolean(metadata.getProperty("isFree"));
        if (!free && !_entitlements.isEntitled(ticket, metadata.getProperty("productId"))) {
            send(exchange, 403, "application/xml", "<error>NOT_ENTITLED</error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String nonce = UUID.randomUUID().toString();
        _nonces.add(nonce);
        exchange.getResponseHeaders().set("X-Download-Nonce", nonce);
        sendXml(exchange, folioXml(folioId, false));
    }

    private void downloadComplete(HttpExchange exchange, String folioId, String nonce) throws IOException {
        // Each nonce is accepted once, because remove succeeds only for a nonce still held. A
        // repeated or unknown nonce answers false and records nothing.
        boolean accepted = nonce != null && _nonces.remove(nonce);
        if (accepted) {
            synchronized (this) {
                _completedDownloads.add(folioId);
            }
        }
        sendXml(exchange, "<accepted>" + accepted + "</accepted>");
    }

    private void part(HttpExchange exchange, String folioId, int version, String partId) throws IOException {
        byte[] archive = _archives.get(folioId + "/" + version + "/" + partId + "#served");
        if (archive == null) {
            archive = archive(folioId, version, partId);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int breakAfter;
        long delay;
        synchronized (this) {
            _rangeRequests.add(range);
            // The break is read and cleared together under the lock, so it affects one response
            // only; the delay stays until changed.
            breakAfter = _breakNextPartAfter;
            _breakNextPartAfter = -1;
            delay = _partDelayMillis;
        }
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Declares the archive's full length, writes fewer bytes and closes, so the client sees a
        // body that is cut short.
        if (breakAfter >= 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, archive.length);
            exchange.getResponseBody().write(archive, 0, Math.min(breakAfter, archive.length));
            exchange.getResponseBody().flush();
            exchange.close();
            return;
        }
        // Only an open-ended range of the form bytes=N- is honoured; any other Range form gets the
        // whole archive with 200.
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (matcher != null && matcher.matches()) {
            int start = Integer.parseInt(matcher.group(1));
            if (start >= archive.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + archive.length);
                send(exchange, 416, "application/zip", null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (archive.length - 1) + "/" + archive.length);
            send(exchange, 206, "application/zip", Arrays.copyOfRange(archive, start, archive.length));
        } else {
            send(exchange, 200, "application/zip", archive);
        }
    }

    /** The paid folios in the library: each one's product id with the folio's date. */
    public Map<String, java.util.Date> paidFolioDates() throws IOException {
        Map<String, java.util.Date> dates = new HashMap<String, java.util.Date>();
        for (String folioId : folioIds()) {
            Properties metadata = metadata(folioId);
            if (!Boolean.parseBoolean(metadata.getProperty("isFree"))) {
                try {
                    dates.put(metadata.getProperty("productId"),
                            new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(metadata.getProperty("date")));
                } catch (java.text.ParseException e) {
                    throw new IOException("Unreadable date of " + folioId, e);
                }
            }
        }
        return dates;
    }

    private List<String> folioIds() {
        List<String> ids = new ArrayList<String>();
        File[] folders = _folder.listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (new File(folder, "folio.properties").isFile() && !_droppedFolios.contains(folder.getName())) {
                    ids.add(folder.getName());
                }
            }
        }
        return ids;
    }

    private Properties metadata(String folioId) throws IOException {
        return properties(new File(new File(_folder, folioId), "folio.properties"));
    }

    int servedVersion(String folioId) {
        Integer version = _servedVersions.get(folioId);
        if (version != null) {
            return version;
        }
        // With no version set, the highest vN folder wins: v2 and v10 give 10, and a folio without
        // version folders gives 0.
        int highest = 0;
        File[] folders = new File(_folder, folioId).listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            if (folder.isDirectory() && folder.getName().matches("v\\d+")) {
                highest = Math.max(highest, Integer.parseInt(folder.getName().substring(1)));
            }
        }
        return highest;
    }

    private String folioXml(String folioId, boolean withParts) throws IOException {
        return folioXml(folioId, servedVersion(folioId), withParts);
    }

    /** The folio element: its metadata, current version and size, and for a manifest its parts. */
    private String folioXml(String folioId, int version, boolean withParts) throws IOException {
        Properties metadata = metadata(folioId);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("id", folioId);
        for (String name : new java.util.TreeSet<String>(metadata.stringPropertyNames())) {
            fields.put(name, metadata.getProperty(name));
        }
        fields.put("serverVersion", String.valueOf(version));
        long size = 0;
        for (String partId : parts(folioId, version).keySet()) {
            size += archive(folioId, version, partId).length;
        }
        fields.put("downloadSize", String.valueOf(size));
        StringBuilder xml = new StringBuilder("<folio>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            element(xml, field.getKey(), field.getValue());
        }
        if (withParts) {
            Map<String, Properties> parts = parts(folioId, version);
            Set<String> sections = new java.util.TreeSet<String>();
            for (Properties part : parts.values()) {
                sections.add(part.getProperty("section", ""));
            }
            for (String section : sections) {
                xml.append("<section>");
                element(xml, "name", section);
                element(xml, "serverVersion", String.valueOf(version));
                xml.append("</section>");
            }
            for (Map.Entry<String, Properties> part : parts.entrySet()) {
                byte[] archive = archive(folioId, version, part.getKey());
                xml.append("<article>");
                element(xml, "id", part.getKey());
                element(xml, "serverVersion", String.valueOf(version));
                element(xml, "downloadSize", String.valueOf(archive.length));
                element(xml, "uncompressedSize", String.valueOf(archive.length));
                element(xml, "md5", md5(archive));
                element(xml, "section", part.getValue().getProperty("section", ""));
                for (String name : part.getValue().stringPropertyNames()) {
                    if (!name.equals("section")) {
                        element(xml, name, part.getValue().getProperty(name));
                    }
                }
                xml.append("</article>");
            }
        }
        return xml.append("</folio>").toString();
    }

    private String manifestXml(String folioId, int version) throws IOException {
        return folioXml(folioId, version, true);
    }

    /**
     * The version's parts in order, each with its index and section, and an article's title,
     * kicker, author, description and table-of-contents thumbnail from its Folio.xml.
     */
    private Map<String, Properties> parts(String folioId, int version) throws IOException {
        File versionFolder = new File(new File(_folder, folioId), "v" + version);
        Properties list = properties(new File(versionFolder, "parts.properties"));
        Map<String, Properties> parts = new LinkedHashMap<String, Properties>();
        for (String partId : list.getProperty("parts", "").split(",")) {
            if (partId.trim().isEmpty()) {
                continue;
            }
            Properties part = new Properties();
            for (String name : new String[] { "index", "section" }) {
                String value = list.getProperty(partId + "." + name);
                if (value != null) {
                    part.setProperty(name, value);
                }
            }
            File folioXml = new File(new File(versionFolder, partId), "Folio.xml");
            if (folioXml.isFile()) {
                try {
                    Element stack = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(folioXml)
                            .getElementsByTagName("contentStack").item(0);
                    for (int i = 0; stack != null && i < stack.getAttributes().getLength(); i++) {
                        String name = stack.getAttributes().item(i).getNodeName();
                        if (ARTICLE_ATTRIBUTES.matcher(name).matches()) {
                            part.setProperty(name, stack.getAttribute(name));
                        }
                    }
                } catch (Exception e) {
                    throw new IOException("Unreadable " + folioXml, e);
                }
            }
            parts.put(partId, part);
        }
        return parts;
    }

    /** The part's folder as a zip archive, built the same way every time. */
    byte[] archive(String folioId, int version, String partId) throws IOException {
        String key = folioId + "/" + version + "/" + partId;
        byte[] archive = _archives.get(key);
        if (archive == null) {
            File root = new File(new File(new File(_folder, folioId), "v" + version), partId);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            List<File> files = new ArrayList<File>();
            collect(root, files);
            for (File file : files) {
                ZipEntry entry = new ZipEntry(root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                // A fixed entry time, together with files added in sorted order, gives the same
                // bytes and md5 on every build.
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            zip.close();
            archive = bytes.toByteArray();
            _archives.put(key, archive);
        }
        return archive;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        }
        return properties;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    if (equals > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                    }
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value == null ? "" : value)).append("</").append(name).append('>');
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A 304 or a null body is sent with no body at all. An empty array also gets length -1,
        // which HttpServer takes as no body.
        if (body == null || status == 304) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
