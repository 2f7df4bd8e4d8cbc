/*
 * Runs an HTTPS server on the loopback address, limited to TLS 1.2, with an RSA key pair that
 * keytool writes to a PKCS12 file the first time it is needed, and sends every request to one
 * handler. start loads the seed JSON from the given file, the api.stub.seed property or the
 * /seed.json resource, makes sure the keystore exists, and binds. handle calls read to build a Req
 * and passes it to Api.dispatch. read drops a leading version segment such as V2.16.1 and fills
 * params with the query first, then with form, multipart or JSON-object body fields, so a body
 * field replaces a query field of the same name. A null reply becomes a 404 JSON error, a Raw
 * reply is sent unchanged, and any exception becomes a 500 JSON error.
 */
package com.brirotro.edu.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The API stand-in: an HTTPS server (TLS 1.2, self-signed certificate for localhost/127.0.0.1) on
 * 127.0.0.1 that answers the app's "/V2.16.1/..." calls from in-memory data (see {@link Api}).
 *
 * <pre>
 *   Server s = Server.start(0);          // any free port; s.port() tells which
 *   ... https://127.0.0.1:s.port()/V2.16.1/login?app=true ...
 *   s.stop();
 * </pre>
 *
 * The PKCS12 keystore (password {@link #KEYSTORE_PASSWORD}) is made with keytool when missing; the
 * same file is the client's trust store: -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=...
 */
public final class Server {

    public static final String KEYSTORE_PASSWORD = "edu-stub-pass";
    public static final String KEY_ALIAS = "api-stub";
    public static final int DEFAULT_PORT = 8443;

    private final HttpsServer http;
    private final ExecutorService pool;
    private final Api api;

    private Server(HttpsServer http, ExecutorService pool, Api api) {
        this.http = http;
        this.pool = pool;
        this.api = api;
    }

    /** Starts with the seed data on the class path (seed.json); port 0 takes any free port. */
    public static Server start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts with the seed data from the given file (null: the seed.json on the class path). */
    public static Server start(int port, Path seedFile) throws IOException {
        Api api = new Api(loadSeed(seedFile));
        Path ks = keystorePath();
        ensureKeystore(ks);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext(ks)) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        Server server = new Server(http, pool, api);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        log("listening on https://127.0.0.1:" + server.port() + "  (trust store " + ks + ", password " + KEYSTORE_PASSWORD + ")");
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "https://127.0.0.1:" + port(); }

    /** The in-memory data and the OTPs issued, for tests that want to look. */
    public Api api() { return api; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        log("stopped");
    }

    /**
     * Points this JVM's default trust store at the stand-in's keystore. Takes effect only if no
     * default SSLContext was made yet (so call it before the first HTTPS connection).
     */
    public static void trustInThisJvm() throws IOException {
        Path ks = keystorePath();
        ensureKeystore(ks);
        System.setProperty("javax.net.ssl.trustStore", ks.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Usage: java -jar api-server.jar [port] [seed.json]
     * or:    java -jar api-server.jar --make-keystore [path]
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--make-keystore")) {
            Path ks = args.length > 1 ? Paths.get(args[1]) : keystorePath();
            ensureKeystore(ks);
            System.out.println("[api-stub] keystore: " + ks.toAbsolutePath() + " (PKCS12, password " + KEYSTORE_PASSWORD + ")");
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : null;
        start(port, seed);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ keystore and TLS

    /**
     * -Dapi.stub.keystore=... if set; otherwise api-server-keystore.p12 in the build's target
     * directory (beside the jar, or the parent of target/classes); otherwise in java.io.tmpdir.
     */
    public static Path keystorePath() {
        String p = System.getProperty("api.stub.keystore");
        if (p != null && !p.isEmpty()) return Paths.get(p).toAbsolutePath();
        try {
            File src = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File dir = src.getParentFile();   // target/ for both target/classes and target/api-server.jar
            if (dir != null && dir.isDirectory() && dir.canWrite())
                return new File(dir, "api-server-keystore.p12").toPath().toAbsolutePath();
        } catch (Exception ignored) {
            // fall through
        }
        return Paths.get(System.getProperty("java.io.tmpdir"), "api-server-keystore.p12").toAbsolutePath();
    }

    /** Makes the keystore with the JDK's keytool unless the file is already there. */
    public static synchronized void ensureKeystore(Path ks) throws IOException {
        if (Files.exists(ks)) return;
        if (ks.getParent() != null) Files.createDirectories(ks.getParent());
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", KEY_ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost, OU=API stand-in, O=Brirotro Edu, C=IN",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.toString(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-noprompt");
        pb.redirectErrorStream(true);
        Process pr = pb.start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (pr.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        log("made keystore " + ks);
    }

    private static SSLContext sslContext(Path ks) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("cannot load keystore " + ks + ": " + e, e);
        }
    }

    private static Map<String, Object> loadSeed(Path file) throws IOException {
        String text;
        if (file == null && System.getProperty("api.stub.seed") != null) file = Paths.get(System.getProperty("api.stub.seed"));
        if (file != null) {
            text = Files.readString(file);
        } else {
            try (InputStream in = Server.class.getResourceAsStream("/seed.json")) {
                if (in == null) throw new IOException("seed.json not found on the class path");
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return Json.parseObject(text);
    }

    static void log(String msg) {
        System.out.println("[api-stub] " + msg);
    }

    // ------------------------------------------------------------------ requests

    /** One request: method, path below the version prefix, query, headers and decoded body. */
    public static final class Req {
        public String method, path, host, contentType;
        public List<String> segs = new ArrayList<>();
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        /** Query, then JSON object members / form fields / multipart text parts. */
        public Map<String, Object> params = new LinkedHashMap<>();
        public Object json;
        public List<Part> files = new ArrayList<>();
        public byte[] body;

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        public String p(String... keys) { return Json.first(params, keys); }
    }

    /** A multipart part that carries a file. */
    public static final class Part {
        public String name, fileName, contentType;
        public byte[] data;
    }

    /** A non-JSON answer (the ad pages). */
    public static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        public Raw(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = null;
        try {
            r = read(ex);
            Object reply = api.dispatch(r);
            if (reply == null) {
                status = 404;
                out = Json.write(Json.obj("status", "error", "messages", "Not served by the API stand-in: " + r.method + " " + ex.getRequestURI().getPath())).getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof Raw) {
                status = ((Raw) reply).status;
                type = ((Raw) reply).contentType;
                out = ((Raw) reply).body;
            } else {
                out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Json.write(Json.obj("status", "error", "messages", "Stand-in failure: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        String summary = type.startsWith("image/") ? "(" + out.length + " bytes, " + type + ")"
                : new String(out, 0, Math.min(out.length, 160), StandardCharsets.UTF_8).replace('\n', ' ') + (out.length > 160 ? "..." : "");
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + summary);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            if (h.getKey() != null && !h.getValue().isEmpty()) r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        r.host = r.header("host");
        // the raw path keeps %2F inside a segment apart from real separators
        String raw = ex.getRequestURI().getRawPath();
        List<String> segs = new ArrayList<>();
        for (String s : raw.split("/")) if (!s.isEmpty()) segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        if (!segs.isEmpty() && segs.get(0).matches("V\\d+(\\.\\d+)*")) segs.remove(0);
        r.segs = segs;
        r.path = String.join("/", segs);
        parseForm(ex.getRequestURI().getRawQuery(), r.query);
        r.params.putAll(r.query);
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        r.contentType = r.header("content-type") == null ? "" : r.header("content-type");
        String ct = r.contentType.toLowerCase(Locale.ROOT);
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        if (ct.startsWith("multipart/")) {
            parseMultipart(r);
        } else if (ct.contains("x-www-form-urlencoded")) {
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(text, f);
            r.params.putAll(f);
        } else if (!text.isEmpty() && (text.startsWith("{") || text.startsWith("["))) {
            try {
                r.json = Json.parse(text);
                if (r.json instanceof Map) r.params.putAll(Json.map(r.json));
            } catch (IllegalArgumentException e) {
                log("unreadable JSON body: " + e.getMessage());
            }
        }
        return r;
    }

    private static void parseForm(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static void parseMultipart(Req r) {
        String boundary = null;
        for (String p : r.contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] b = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;   // closing delimiter
            start += 2;                                                                 // CRLF after the delimiter
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(b, headEnd + 4, next);
            String name = null, fileName = null, type = null;
            for (String line : head.split("\r\n")) {
                String low = line.toLowerCase(Locale.ROOT);
                if (low.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (low.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (fileName != null) {
                Part part = new Part();
                part.name = name;
                part.fileName = fileName;
                part.contentType = type;
                part.data = data;
                r.files.add(part);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attr(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
