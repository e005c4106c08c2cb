// Stand-in for the account SDK's HTTPS server (sign-in pages, token check, sign-out, user info,
// account transfer, story upload), used by the tests and the README's start. It is not a real
// sign-in service: it keeps in memory the users, tokens and files it was given or issued.
package example.sdkhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** In-memory stand-in for the SDK's server on 127.0.0.1:443. */
public final class SdkServer {
    private static final long HOUR = 3_600_000L;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern UPLOAD = Pattern.compile("/([^/]+)/([^/]+)/([^/]+)/api/v1/board/app/fileupload");
    private static final Pattern CALL = Pattern.compile("App\\.(\\w+)\\(");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILENAME = Pattern.compile("(?im)^content-disposition:.*?filename=\\\\?\"([^\"\\\\]*)");
    private static final String INVALID_TOKEN = error("invalid_token", "invalid access token.");

    private static final AtomicInteger userCount = new AtomicInteger(1000);
    private static final AtomicInteger fileCount = new AtomicInteger();
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Transfer> transfers = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private record User(String provider, String id, String nickname, String email) {}

    /** An access token's user and expiry. */
    private static final class Session {
        final User user;
        volatile long expiresAt;
        Session(User user, long expiresAt) { this.user = user; this.expiresAt = expiresAt; }
    }

    /** A transfer token's user and guest; it completes at most once. */
    private record Transfer(User user, String guestId, AtomicBoolean completed) {}

    private SdkServer() {}

    /** Starts the server once per JVM (the guard is a system property, shared by all class loaders). */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (Boolean.getBoolean("sdkhost.started")) {
                return;
            }
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.createContext("/", SdkServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "sdkhost");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread inherits daemon status from the thread that starts it.
                Thread starter = new Thread(server::start, "sdkhost-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (Exception e) {
                throw new IllegalStateException("sdkhost server did not start", e);
            }
            System.setProperty("sdkhost.started", "true");
        }
    }

    /** Fetches the page at url and returns the call its script makes: method name, then the arguments. */
    public static String[] pageCall(String url) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            c.setSSLSocketFactory(sslContext().getSocketFactory());
            String page;
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = CALL.matcher(page);
            if (!m.find()) {
                throw new IllegalStateException("no App call in page: " + page);
            }
            List<String> call = new ArrayList<>();
            call.add(m.group(1));
            for (int i = m.end(); page.charAt(i) != ')'; i++) {
                if (page.charAt(i) != '"') {
                    continue;
                }
                StringBuilder s = new StringBuilder();
                for (i++; page.charAt(i) != '"'; i++) {
                    char ch = page.charAt(i);
                    if (ch == '\\') {
                        ch = page.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(page.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("btnfr".indexOf(ch) >= 0) {
                            ch = "\b\t\n\f\r".charAt("btnfr".indexOf(ch));
                        }
                    }
                    s.append(ch);
                }
                call.add(s.toString());
            }
            return call.toArray(new String[0]);
        } catch (IOException e) {
            throw new IllegalStateException("page not fetched: " + url, e);
        }
    }

    /** TLS context from the keystore, as key and trust material; Conscrypt's when it is installed. */
    private static SSLContext sslContext() {
        try (InputStream in = new FileInputStream(System.getProperty("sdkhost.keystore", "stubs/sdkhost.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException("sdkhost keystore not usable", e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            Matcher up = UPLOAD.matcher(path);
            if (path.matches("/oauth2/v1/sdk/signin(/facebook|/google)?")) {
                send(ex, 200, "text/html", signIn(provider(path), q));
            } else if (path.matches("/oauth2/v1/sdk/transfer/token(/facebook|/google)?")) {
                send(ex, 200, "text/html", transferPage(provider(path), q));
            } else if (path.equals("/oauth2/v1/sdk/check")) {
                String token = q.get("access_token");
                Session s = blank(token) ? null : live(token);
                if (blank(token)) {
                    json(ex, error("parameter_is_not_present", "required parameter is not present [ access_token ]"));
                } else if (s == null) {
                    json(ex, INVALID_TOKEN);
                } else {
                    s.expiresAt = Math.max(System.currentTimeMillis() + HOUR, s.expiresAt + 1);
                    json(ex, tokenJson(token, s, "3600", ""));
                }
            } else if (path.equals("/oauth2/v1/sdk/signout")) {
                String token = q.get("access_token");
                boolean ended = token != null && live(token) != null && sessions.remove(token) != null;
                json(ex, ended ? "{\"access_token\":" + str(token) + "}" : INVALID_TOKEN);
            } else if (path.equals("/oauth2/v1/sdk/transfer/complete")) {
                json(ex, complete(q.get("transfer_token")));
            } else if (path.equals("/account/v1/oauth2/sdk/info")) {
                String token = q.get("access_token");
                Session s = token == null ? null : live(token);
                json(ex, s == null ? INVALID_TOKEN : tokenJson(token, s, null,
                        ",\"user_id\":" + str(s.user.id()) + ",\"nickname\":" + str(s.user.nickname())
                        + ",\"email\":" + str(s.user.email()) + ",\"provider_type\":" + str(s.user.provider())));
            } else if (up.matches()) {
                json(ex, "POST".equals(ex.getRequestMethod()) ? upload(ex, up.group(1), up.group(2), up.group(3))
                        : error("invalid_request", "invalid request"));
            } else {
                send(ex, 404, "application/json", error("service_not_found", "service not found."));
            }
        } catch (RuntimeException e) {
            json(ex, error("invalid_request", "invalid request"));
        }
    }

    private static String provider(String path) {
        return path.endsWith("/facebook") ? "facebook" : path.endsWith("/google") ? "google" : "zenmetro";
    }

    private static User newUser(String provider) {
        int n = userCount.incrementAndGet();
        String name = Character.toUpperCase(provider.charAt(0)) + provider.substring(1);
        return new User(provider, provider + "_" + n, name + " User " + n, "user" + n + "@" + provider + ".sdkhost.example");
    }

    /** The session of a token that was issued, not signed out and not expired; else null. */
    private static Session live(String token) {
        Session s = sessions.get(token);
        return s != null && s.expiresAt > System.currentTimeMillis() ? s : null;
    }

    private static String issue(User user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, System.currentTimeMillis() + HOUR));
        return token;
    }

    /**
     * Any nonblank client_id passes and each call mints a new user and token without asking for
     * credentials, so a repeat sign-in never returns the same account, unlike an OAuth sign-in,
     * which checks the client and the user.
     */
    private static String signIn(String provider, Map<String, String> q) {
        if (blank(q.get("client_id"))) {
            return page("getErrorToken", "invalid_client", "invalid client.");
        }
        User u = newUser(provider);
        String token = issue(u);
        return page("getToken", provider, token, String.valueOf(sessions.get(token).expiresAt), u.id(), u.nickname(), u.email());
    }

    private static String transferPage(String provider, Map<String, String> q) {
        if (blank(q.get("client_id"))) {
            return page("transferTokenError", "invalid_client", "invalid client.");
        }
        if (blank(q.get("guest_id"))) {
            return page("transferTokenError", "require_guest_id", "require guest id.");
        }
        User u = newUser(provider);
        String token = UUID.randomUUID().toString();
        transfers.put(token, new Transfer(u, q.get("guest_id"), new AtomicBoolean()));
        return page("getTransferToken", provider, token, u.id(), u.nickname());
    }

    private static String complete(String transferToken) {
        Transfer t = transferToken == null ? null : transfers.get(transferToken);
        if (t == null || !t.completed().compareAndSet(false, true)) {
            return INVALID_TOKEN;
        }
        String token = issue(t.user());
        return tokenJson(token, sessions.get(token), "3600", "");
    }

    /** Keeps every file part of the multipart body; answers the first file's stored path. */
    private static String upload(HttpExchange ex, String nation, String lang, String alias) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = BOUNDARY.matcher(type);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String first = null;
        if (type.startsWith("multipart/") && b.find()) {
            String[] parts = body.split(Pattern.quote("--" + b.group(1)));
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i];
                int end = part.indexOf("\r\n\r\n");
                if (part.startsWith("--") || end < 0) {
                    continue;
                }
                Matcher f = FILENAME.matcher(part.substring(0, end));
                if (f.find()) {
                    String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                    String name = new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    String stored = "/" + nation + "/" + lang + "/" + alias + "/" + fileCount.incrementAndGet() + "_"
                            + name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    files.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
                    first = first == null ? stored : first;
                }
            }
        }
        return first == null ? error("file_uploading_failed", "file uploading failed.")
                : "{\"result\":{\"cafeUploadPathFileName\":" + str(first) + "}}";
    }

    /** A token answer; expiresIn null means the seconds the token has left. */
    private static String tokenJson(String token, Session s, String expiresIn, String extra) {
        long left = Math.max(0, (s.expiresAt - System.currentTimeMillis() + 500) / 1000);
        return "{\"access_token\":" + str(token) + ",\"expires_at_millis\":" + str(String.valueOf(s.expiresAt))
                + ",\"expires_in\":" + str(expiresIn != null ? expiresIn : String.valueOf(left)) + extra + "}";
    }

    private static String error(String code, String description) {
        return "{\"error\":" + str(code) + ",\"error_description\":" + str(description) + "}";
    }

    /** An HTML page whose script makes one App call with string arguments. */
    private static String page(String method, String... args) {
        StringBuilder call = new StringBuilder("App." + method + "(");
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(str(args[i]));
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>sdkhost</title></head><body>\n"
                + "<script>\n" + call + ");\n</script>\n</body></html>\n";
    }

    /** A JSON (and JavaScript) string literal; also safe inside an HTML script. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
