/*
 * Stand-in for tests: one small JDK-only server that plays the app market's servers (lists,
 * categories, search, app details, install checks, apk downloads, icons, accounts, statistics) and
 * the weibo OAuth 1.0 sign-in and status-post services (Tencent and Sina). Every answer is computed
 * from stubs/server/catalog.xml and the request. It answers by path, whatever the host; the hosts
 * file stubs/hosts points every host name the app uses at 127.0.0.1.
 *
 * Run alone: java -Djdk.net.hosts.file=stubs/hosts [-Dstub.keystore=KS -Dstub.keystore.password=PW] stub.MarketServer
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class MarketServer {
    /** Base of every address this server hands out (author, apk, icon, check, detail). */
    public static final String BASE = "http://market.vendor.example";
    public static final String PKG = "com.altero.market.enduser";
    public static final String ACTION_DOWNLOAD = PKG + ".DOWNLOAD";
    public static final String ACTION_CHECK = PKG + ".CHECK";
    public static final String ACTION_APP_INFO = PKG + ".APP_INFO";
    public static final String ACTION_AUTHOR = PKG + ".AUTHOR";
    public static final String ACTION_CHECKIN = PKG + ".CHECKIN";
    /** The login name LoginActivity uses for its trial mode: login always refuses it. */
    public static final String TRIAL_USER = "trial";

    static final class App {
        int id, versionCode, rank;
        String pkg, name, author, cost, versionName, published, description, apkMode, color;
        long downloads, size;
        String rating;
        boolean needsAccount;
        List<Integer> cats = new ArrayList<>();
        List<String> perms = new ArrayList<>();
        List<String[]> comments = new ArrayList<>(); // author, date, rating, text
    }

    record Category(int id, int root, String name, String line2) { }

    // ---- state shared by every copy of this class in the JVM (Robolectric loads test classes once
    // per sandbox); only JDK types live here, kept in the system properties.
    private static final Map<String, Object> SHARED = shared();
    private static final List<Map<String, String>> PINGS = box("pings", () -> Collections.synchronizedList(new ArrayList<>()));
    private static final List<String> QQ_POSTS = box("qq", () -> Collections.synchronizedList(new ArrayList<>()));
    private static final List<String> SINA_POSTS = box("sina", () -> Collections.synchronizedList(new ArrayList<>()));
    private static final List<String> REQUESTS = box("requests", () -> Collections.synchronizedList(new ArrayList<>()));
    /** user name -> {password, account id, nickname} */
    private static final Map<String, String[]> USERS = box("users", ConcurrentHashMap::new);
    private static final Set<String> SESSIONS = box("sessions", ConcurrentHashMap::newKeySet);
    /** market account token -> user name */
    private static final Map<String, String> TOKENS = box("tokens", ConcurrentHashMap::new);
    /** oauth token -> {provider qq|sina, kind request|access, secret, callback, verifier, user} */
    private static final Map<String, String[]> OAUTH = box("oauth", ConcurrentHashMap::new);
    private static final AtomicLong IDS = box("ids", () -> new AtomicLong(1000));

    private static final SecureRandom RANDOM = new SecureRandom();
    private static int pageSize = 10;
    private static final List<App> APPS = new ArrayList<>();
    private static final List<Category> CATEGORIES = new ArrayList<>();
    private static final List<String[]> SEED_USERS = new ArrayList<>();
    private static final Map<String, byte[]> BYTES = new ConcurrentHashMap<>();

    static {
        try {
            loadCatalog();
        } catch (Exception e) {
            throw new IllegalStateException("stub catalog: " + e, e);
        }
        synchronized (SHARED) {
            if (SHARED.putIfAbsent("seeded", Boolean.TRUE) == null) {
                seedUsers();
            }
        }
    }

    private MarketServer() { }

    // ------------------------------------------------------------------ public API for tests

    /** Starts both servers once per JVM (127.0.0.1:80 http, :443 https); later calls do nothing. */
    public static void start() {
        synchronized (SHARED) {
            if (SHARED.containsKey("started")) {
                return;
            }
            Exception[] failure = new Exception[1];
            // Started from a daemon thread, so the servers' threads are daemons and never keep a JVM alive.
            Thread t = new Thread(() -> {
                try {
                    startServers();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }, "stub-server-start");
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null) {
                throw new IllegalStateException("stub server did not start: " + failure[0], failure[0]);
            }
            SHARED.put("started", Boolean.TRUE);
        }
    }

    /** Decoded statistics pings (oemid, pcid, version, softid, os, action), oldest first. */
    public static List<Map<String, String>> pings() { return snapshot(PINGS); }

    /** Texts posted to the Tencent weibo stand-in (POST /api/t/add, field content). */
    public static List<String> qqPosts() { return snapshot(QQ_POSTS); }

    /** Texts posted to the Sina weibo stand-in (POST /statuses/update.json, field status). */
    public static List<String> sinaPosts() { return snapshot(SINA_POSTS); }

    /** Every request seen: "METHOD /path?query" plus " body" when a body came. */
    public static List<String> requests() { return snapshot(REQUESTS); }

    /** Approves an issued OAuth request token (as the authorize page does) and returns its verifier. */
    public static String authorize(String requestToken) {
        String[] rec = OAUTH.get(requestToken);
        if (rec == null || !"request".equals(rec[1])) {
            return null;
        }
        synchronized (rec) {
            if (rec[4] == null) {
                rec[4] = String.valueOf(100000 + RANDOM.nextInt(900000));
            }
            return rec[4];
        }
    }

    /** Forgets pings, posts, requests, sessions, tokens and registered users (seed users stay). */
    public static void reset() {
        PINGS.clear();
        QQ_POSTS.clear();
        SINA_POSTS.clear();
        REQUESTS.clear();
        SESSIONS.clear();
        TOKENS.clear();
        OAUTH.clear();
        USERS.clear();
        seedUsers();
    }

    public static int pageSize() { return pageSize; }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub market server on 127.0.0.1:" + port("stub.http.port", 80)
                + " (http) and :" + port("stub.https.port", 443) + " (https); " + APPS.size() + " apps");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ start-up

    @SuppressWarnings("unchecked")
    private static Map<String, Object> shared() {
        Properties p = System.getProperties();
        synchronized (p) {
            Object o = p.get("stub.MarketServer.state");
            if (o == null) {
                o = new ConcurrentHashMap<String, Object>();
                p.put("stub.MarketServer.state", o);
            }
            return (Map<String, Object>) o;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T box(String name, Supplier<T> make) {
        return (T) SHARED.computeIfAbsent(name, k -> make.get());
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static int port(String prop, int dflt) {
        return Integer.getInteger(prop, dflt);
    }

    private static void startServers() throws Exception {
        System.setProperty("java.awt.headless", "true");
        InetSocketAddress http = new InetSocketAddress("127.0.0.1", port("stub.http.port", 80));
        InetSocketAddress https = new InetSocketAddress("127.0.0.1", port("stub.https.port", 443));
        HttpServer plain = HttpServer.create(http, 50);
        HttpsServer secure = HttpsServer.create(https, 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[] {plain, secure}) {
            s.createContext("/", MarketServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread th = new Thread(r, "stub-server");
                th.setDaemon(true);
                return th;
            }));
            s.start();
        }
    }

    /** Keystore from -Dstub.keystore / -Dstub.keystore.password (PKCS12); without one, keytool makes a throw-away one. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore");
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        if (path == null) {
            File ks = Files.createTempDirectory("stub-tls").resolve("stub.p12").toFile();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=open.t.qq.com", "-ext", "SAN=dns:open.t.qq.com,dns:api.t.sina.com.cn",
                    "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
            path = ks.getPath();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Under Robolectric Conscrypt becomes the first provider, and it refuses the binary EC curves the
        // JDK's TLS reads once, when its first engine is made: make that engine now, Conscrypt aside.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, at);
            }
        }
        return ctx;
    }

    /** Catalog from -Dstub.catalog, else stubs/server/catalog.xml under the working directory, else the class path. */
    private static void loadCatalog() throws Exception {
        String prop = System.getProperty("stub.catalog");
        File file = new File(prop != null ? prop : "stubs/server/catalog.xml");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root;
        if (file.isFile()) {
            root = f.newDocumentBuilder().parse(file).getDocumentElement();
        } else {
            try (InputStream in = MarketServer.class.getResourceAsStream("/stub/catalog.xml")) {
                if (in == null) {
                    throw new IOException("no catalog at " + file.getAbsolutePath() + " nor on the class path");
                }
                root = f.newDocumentBuilder().parse(in).getDocumentElement();
            }
        }
        pageSize = Integer.parseInt(root.getAttribute("pageSize"));
        for (Element c : children(root, "category")) {
            CATEGORIES.add(new Category(num(c, "id"), num(c, "root"), c.getAttribute("name"), c.getAttribute("line2")));
        }
        for (Element u : children(root, "user")) {
            SEED_USERS.add(new String[] {u.getAttribute("name"), u.getAttribute("password"), u.getAttribute("nickname")});
        }
        for (Element e : children(root, "app")) {
            App a = new App();
            a.id = num(e, "id");
            a.pkg = e.getAttribute("package");
            a.name = e.getAttribute("name");
            a.author = e.getAttribute("author");
            a.rating = halfStars(e.getAttribute("rating"));
            a.cost = e.getAttribute("cost");
            a.versionName = e.getAttribute("versionName");
            a.versionCode = num(e, "versionCode");
            a.downloads = Long.parseLong(e.getAttribute("downloads"));
            a.published = e.getAttribute("published");
            a.rank = num(e, "rank");
            a.size = Long.parseLong(e.getAttribute("size"));
            a.color = e.getAttribute("color");
            a.needsAccount = "check".equals(e.getAttribute("auth"));
            a.apkMode = e.getAttribute("apk").isEmpty() ? "ok" : e.getAttribute("apk");
            for (String c : e.getAttribute("cats").split(",")) {
                if (!c.isBlank()) {
                    a.cats.add(Integer.parseInt(c.trim()));
                }
            }
            a.description = children(e, "description").get(0).getTextContent().trim();
            for (Element p : children(e, "permission")) {
                a.perms.add(p.getAttribute("name"));
            }
            for (Element c : children(e, "comment")) {
                a.comments.add(new String[] {c.getAttribute("author"), c.getAttribute("date"),
                        halfStars(c.getAttribute("rating")), c.getTextContent().trim()});
            }
            APPS.add(a);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            out.add((Element) nl.item(i));
        }
        return out;
    }

    private static int num(Element e, String attr) {
        return Integer.parseInt(e.getAttribute(attr).trim());
    }

    /** The catalog's 0..5 stars in the app's units: half stars, 0..10. */
    private static String halfStars(String stars) {
        return String.valueOf(Float.parseFloat(stars.trim()) * 2);
    }

    private static void seedUsers() {
        for (String[] u : SEED_USERS) {
            USERS.put(u[0].toLowerCase(Locale.ROOT), new String[] {u[1], String.valueOf(IDS.incrementAndGet()), u[2]});
        }
    }

    // ------------------------------------------------------------------ dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] bodyBytes = ex.getRequestBody().readAllBytes();
            String body = new String(bodyBytes, StandardCharsets.UTF_8);
            REQUESTS.add(ex.getRequestMethod() + " " + rawPath + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body));
            Map<String, String> q = form(query);
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(form(body));
            }
            String p = rawPath.toLowerCase(Locale.ROOT);
            if (p.length() > 1 && p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            route(ex, p, rawPath, q);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", e.toString());
            } catch (IOException | RuntimeException ignored) {
                // the response had already begun
            }
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String p, String rawPath, Map<String, String> q) throws Exception {
        int page = Math.max(1, intOr(q.get("page"), 1));
        switch (p) {
            case "/mk/sdk/oem/index" -> appList(ex, featured(APPS.stream().filter(a -> a.rank > 0).toList()), page);
            case "/mk/sdk/oem/categorys" -> categoryList(ex, intOr(q.get("root"), 0), page);
            case "/mk/sdk/oem/categorylist" -> appList(ex, categoryApps(q), page);
            case "/mk/sdk/oem/action/q/search" -> appList(ex, search(q.get("keyword")), page);
            case "/mk/sdk/oem/action/q/history" -> appList(ex, history(q.get("packageid")), page);
            case "/mk/sdk/oem/soft" -> detail(ex, q.get("packageid"));
            case "/mk/sdk/oem/check" -> check(ex, q);
            case "/mk/sdk/user/action/q/fetch_secret" -> fetchSecret(ex);
            case "/mk/sdk/user/action/q/login" -> login(ex, q);
            case "/mk/sdk/user/action/q/register" -> register(ex, q);
            case "/" -> {
                if ("seSoft3".equals(q.get("action"))) {
                    stats(ex, q);
                } else {
                    html(ex, 200, "Forum", "<p>The forum stand-in.</p>");
                }
            }
            case "/m-about.php" -> html(ex, 200, "About", "<p>Market version " + esc(q.getOrDefault("version", "")) + "</p>");
            case "/cgi-bin/request_token" -> requestToken(ex, q, "qq");
            case "/oauth/request_token" -> requestToken(ex, q, "sina");
            case "/cgi-bin/authorize" -> authorizePage(ex, q, "qq");
            case "/oauth/authorize" -> authorizePage(ex, q, "sina");
            case "/cgi-bin/access_token" -> accessToken(ex, q, "qq");
            case "/oauth/access_token" -> accessToken(ex, q, "sina");
            case "/oauth_html/mobile.php" ->
                    html(ex, 200, "Authorized", "<p>Verifier: " + esc(q.getOrDefault("v", "")) + "</p>");
            case "/api/t/add" -> post(ex, q, "qq", q.get("content"));
            case "/statuses/update.json" -> post(ex, q, "sina", q.get("status"));
            default -> {
                if (p.startsWith("/mk/sdk/oem/author/")) {
                    String author = URLDecoder.decode(rawPath.substring(rawPath.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
                    appList(ex, featured(APPS.stream().filter(a -> a.author.equalsIgnoreCase(author)).toList()), page);
                } else if (p.startsWith("/mk/sdk/oem/apk/") && p.endsWith(".apk")) {
                    apk(ex, byId(p.substring(16, p.length() - 4)));
                } else if (p.startsWith("/mk/sdk/oem/moved/")) {
                    // a download moved nowhere: "loop" moves to itself, anything else to an address with a space
                    ex.getResponseHeaders().set("Location", p.endsWith("/loop") ? rawPath : "/mk/sdk/oem/apk/1 .apk");
                    send(ex, 302, "text/plain", "moved");
                } else if (p.startsWith("/mk/sdk/oem/icon/") && p.endsWith(".png")) {
                    String key = p.substring(17, p.length() - 4);
                    image(ex, key, 48, 48, 0);
                } else if (p.startsWith("/mk/sdk/oem/shot/") && p.endsWith(".png")) {
                    String[] key = p.substring(17, p.length() - 4).split("_");
                    image(ex, key[0], 320, 480, key.length > 1 ? intOr(key[1], 1) : 1);
                } else {
                    send(ex, 404, "text/plain", "not found: " + rawPath);
                }
            }
        }
    }

    // ------------------------------------------------------------------ lists

    private static List<App> featured(List<App> apps) {
        return apps.stream().sorted(Comparator.comparingInt((App a) -> a.rank == 0 ? Integer.MAX_VALUE : a.rank)
                .thenComparingInt(a -> a.id)).toList();
    }

    private static List<App> categoryApps(Map<String, String> q) {
        int id = intOr(q.get("id"), -1);
        int root = intOr(q.get("root"), 0);
        Category cat = CATEGORIES.stream().filter(c -> c.id() == id).findFirst().orElse(null);
        if (cat == null || (root != 0 && cat.root() != root)) {
            return List.of();
        }
        List<App> in = APPS.stream().filter(a -> a.cats.contains(id)).toList();
        return switch (intOr(q.get("flag"), 0)) {
            case 1 -> in.stream().sorted(Comparator.comparingLong((App a) -> -a.downloads).thenComparingInt(a -> a.id)).toList();
            case 2 -> in.stream().sorted(Comparator.comparing((App a) -> a.published).reversed().thenComparingInt(a -> a.id)).toList();
            default -> featured(in);
        };
    }

    private static List<App> search(String keyword) {
        if (keyword == null || keyword.isBlank()) {
            return List.of();
        }
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        return featured(APPS.stream().filter(a -> a.name.toLowerCase(Locale.ROOT).contains(k)
                || a.author.toLowerCase(Locale.ROOT).contains(k) || a.pkg.toLowerCase(Locale.ROOT).contains(k)).toList());
    }

    private static List<App> history(String packages) {
        List<App> out = new ArrayList<>();
        for (String name : (packages == null ? "" : packages).split(",")) {
            App a = byPkg(name.trim());
            if (a != null && !out.contains(a)) {
                out.add(a);
            }
        }
        return out;
    }

    private static void appList(HttpExchange ex, List<App> apps, int page) throws IOException {
        pagedList(ex, apps.stream().map(a -> "<application" + attr("id", a.id) + attr("appname", a.name)
                + attr("manufacturer", a.author) + attr("icon", iconUrl(String.valueOf(a.id))) + attr("rating", a.rating)
                + attr("cost", a.cost) + attr("version", a.versionName) + attr("package", a.pkg)
                + attr("versioncode", a.versionCode) + "/>").toList(), page);
    }

    private static void categoryList(HttpExchange ex, int root, int page) throws IOException {
        pagedList(ex, CATEGORIES.stream().filter(c -> c.root() == root).map(c -> "<application" + attr("id", c.id())
                + attr("appname", c.name()) + attr("manufacturer", c.line2()) + attr("icon", iconUrl("c" + c.id()))
                + attr("rating", "0") + attr("cost", count(APPS.stream().filter(a -> a.cats.contains(c.id())).count()))
                + attr("version", "") + attr("package", "") + attr("versioncode", 0) + "/>").toList(), page);
    }

    /** pageinfo pageCount = the page returned, pageSize = the number of pages (at least 1). */
    private static void pagedList(HttpExchange ex, List<String> rows, int page) throws IOException {
        int pages = Math.max(1, (rows.size() + pageSize - 1) / pageSize);
        App market = byPkg(PKG);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<applist>\n");
        sb.append("<pageinfo").append(attr("pageCount", page)).append(attr("pageSize", pages)).append("/>\n");
        if (market != null) {
            sb.append("<versioninfo").append(attr("versioncode", market.versionCode)).append("/>\n");
            sb.append(guidepost(ACTION_APP_INFO, detailUrl(PKG), 1)).append('\n');
        }
        for (int i = (page - 1) * pageSize; i < Math.min(rows.size(), page * pageSize); i++) {
            sb.append(rows.get(i)).append('\n');
        }
        xml(ex, sb.append("</applist>\n").toString());
    }

    // ------------------------------------------------------------------ detail, check, apk, images

    private static void detail(HttpExchange ex, String pkg) throws IOException {
        App a = byPkg(pkg);
        if (a == null) {
            error(ex, 404, "No application with package " + pkg);
            return;
        }
        long byAuthor = APPS.stream().filter(o -> o.author.equals(a.author)).count();
        StringBuilder sb = new StringBuilder("<application").append(attr("action", ACTION_APP_INFO))
                .append(attr("uri", detailUrl(a.pkg))).append(attr("authLevel", 1)).append(attr("icon", iconUrl(String.valueOf(a.id))))
                .append(attr("package", a.pkg)).append(attr("name", a.name)).append(attr("versionCode", a.versionCode))
                .append(attr("author", a.author)).append(attr("rating", a.rating)).append(attr("price", a.cost)).append("/>\n");
        sb.append("<applicationDetail").append(attr("downloadNum", a.downloads)).append(attr("ratingNum", a.comments.size()))
                .append(attr("versionName", a.versionName)).append(attr("size", a.size)).append(">\n");
        for (int n = 1; n <= 2; n++) {
            String shot = BASE + "/mk/sdk/oem/shot/" + a.id + "_" + n + ".png";
            sb.append("<preview").append(attr("action", "android.intent.action.VIEW")).append(attr("uri", shot))
                    .append(attr("icon", shot)).append("/>\n");
        }
        sb.append("<description>").append(esc(a.description)).append("</description>\n</applicationDetail>\n");
        sb.append("<subject").append(attr("label", "More from " + a.author)).append("/>\n");
        sb.append("<item").append(attr("action", ACTION_AUTHOR)).append(attr("uri", authorUrl(a.author))).append(attr("icon", ""))
                .append(attr("label", a.author)).append(attr("description", count(byAuthor))).append("/>\n");
        if (!a.comments.isEmpty()) {
            sb.append("<subject").append(attr("label", "Comments")).append("/>\n");
        }
        for (String[] c : a.comments) {
            sb.append("<comment").append(attr("icon", "")).append(attr("author", c[0])).append(attr("date", c[1]))
                    .append(attr("rating", c[2])).append(attr("uri", "")).append(">").append(esc(c[3])).append("</comment>\n");
        }
        for (String perm : a.perms) {
            sb.append("<permission").append(attr("name", perm)).append("/>\n");
        }
        sb.append(a.needsAccount ? guidepost(ACTION_CHECK, BASE + "/mk/sdk/oem/check?packageid=" + enc(a.pkg), 2)
                : guidepost(ACTION_DOWNLOAD, apkUrl(a), 1)).append('\n');
        ok(ex, sb.toString());
    }

    /** CHECK: the guidepost uri plus token and pcid; a token the server issued gets the DOWNLOAD guidepost. */
    private static void check(HttpExchange ex, Map<String, String> q) throws IOException {
        App a = byPkg(q.get("packageid"));
        String token = q.get("token");
        if (a == null) {
            error(ex, 404, "No application with package " + q.get("packageid"));
        } else if (token == null || !TOKENS.containsKey(token)) {
            error(ex, 401, "Please log in with a market account first");
        } else {
            ok(ex, guidepost(ACTION_DOWNLOAD, apkUrl(a), 2));
        }
    }

    private static void apk(HttpExchange ex, App a) throws Exception {
        if (a == null || "error".equals(a.apkMode)) {
            send(ex, a == null ? 404 : 500, "text/plain", a == null ? "no such apk" : "stand-in download failure");
            return;
        }
        byte[] apk = buildApk(a);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, apk.length);
        OutputStream out = ex.getResponseBody();
        if ("truncated".equals(a.apkMode)) {
            out.write(apk, 0, apk.length / 2);
            out.flush();
            ex.close(); // fewer bytes than Content-Length: the connection is dropped mid-body
            return;
        }
        out.write(apk);
        out.close();
    }

    /** A minimal apk from the catalog entry, built by aapt once per app (-Dstub.aapt, -Dstub.framework). */
    private static synchronized byte[] buildApk(App a) throws Exception {
        byte[] cached = BYTES.get("apk:" + a.id);
        if (cached != null) {
            return cached;
        }
        Path dir = Files.createTempDirectory("stub-apk-" + a.id);
        StringBuilder m = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"")
                .append(attr("package", a.pkg)).append(attr("android:versionCode", a.versionCode))
                .append(attr("android:versionName", a.versionName)).append(">\n")
                .append("  <uses-sdk android:minSdkVersion=\"8\" android:targetSdkVersion=\"23\"/>\n");
        for (String perm : a.perms) {
            m.append("  <uses-permission").append(attr("android:name", perm)).append("/>\n");
        }
        m.append("  <application").append(attr("android:label", a.name)).append(attr("android:name", ".App"))
                .append(attr("android:hasCode", "false")).append("/>\n</manifest>\n");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"), m);
        Path out = dir.resolve(a.id + ".apk");
        Process p = new ProcessBuilder(System.getProperty("stub.aapt", "aapt"), "package", "-f", "-M", manifest.toString(),
                "-I", System.getProperty("stub.framework", "/usr/share/android-framework-res/framework-res.apk"),
                "-F", out.toString()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        if (!Files.isRegularFile(out)) { // aapt exits 0 even when it wrote nothing
            throw new IOException("aapt wrote no apk for " + a.pkg + ": " + log);
        }
        byte[] bytes = Files.readAllBytes(out);
        BYTES.put("apk:" + a.id, bytes);
        return bytes;
    }

    /** A solid-colour PNG: key is an app id or "c" + category id; screenshots get a darker shade per number. */
    private static void image(HttpExchange ex, String key, int w, int h, int shade) throws IOException {
        App a = byId(key);
        if (a == null && !(key.startsWith("c") && CATEGORIES.stream().anyMatch(c -> ("c" + c.id()).equals(key)))) {
            send(ex, 404, "text/plain", "no such image");
            return;
        }
        String cacheKey = "png:" + key + ":" + w + "x" + h + ":" + shade;
        byte[] png = BYTES.computeIfAbsent(cacheKey, k -> {
            Color c = a != null && a.color.startsWith("#") ? Color.decode(a.color) : new Color(key.hashCode() & 0xffffff);
            for (int i = 1; i < shade; i++) {
                c = c.darker();
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = c.getRGB();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", bos);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bos.toByteArray();
        });
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
    }

    // ------------------------------------------------------------------ accounts

    private static void fetchSecret(HttpExchange ex) throws IOException {
        String session = random(16);
        SESSIONS.add(session);
        ok(ex, "<key" + attr("sessionId", session) + attr("codeFmt", "MD5") + attr("additional", "") + ">" + random(16) + "</key>");
    }

    private static void login(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!SESSIONS.remove(q.getOrDefault("sessionId", ""))) {
            error(ex, 403, "The session has expired, please try again");
            return;
        }
        String name = q.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        String[] user = USERS.get(name);
        if (name.equals(TRIAL_USER) || user == null || !user[0].equals(q.get("password"))) {
            error(ex, 401, "Wrong user name or password");
            return;
        }
        account(ex, name, user);
    }

    private static void register(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!SESSIONS.remove(q.getOrDefault("sessionId", ""))) {
            error(ex, 403, "The session has expired, please try again");
            return;
        }
        String name = q.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        String password = q.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) {
            error(ex, 400, "User name and password are required");
            return;
        }
        String[] user = new String[] {password, String.valueOf(IDS.incrementAndGet()), q.getOrDefault("nickname", name)};
        if (name.equals(TRIAL_USER) || USERS.putIfAbsent(name, user) != null) {
            error(ex, 409, "The user name " + name + " is already taken");
            return;
        }
        account(ex, name, user);
    }

    private static void account(HttpExchange ex, String name, String[] user) throws IOException {
        String token = random(20);
        TOKENS.put(token, name);
        ok(ex, "<account" + attr("id", user[1]) + attr("token", token) + "/>");
    }

    // ------------------------------------------------------------------ statistics

    /** data = "0" + R (8 chars) + hex(AES/ECB/PKCS5(params)), key = MD5(R); the decoded params are kept. */
    private static void stats(HttpExchange ex, Map<String, String> q) throws IOException {
        String data = q.getOrDefault("data", "");
        Map<String, String> params = new LinkedHashMap<>();
        try {
            if (data.length() < 10 || data.charAt(0) != '0') {
                throw new IllegalArgumentException("bad data");
            }
            byte[] key = MessageDigest.getInstance("MD5").digest(data.substring(1, 9).getBytes(StandardCharsets.UTF_8));
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String plain = new String(c.doFinal(HexFormat.of().parseHex(data.substring(9))), StandardCharsets.UTF_8);
            for (String pair : plain.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        } catch (Exception e) {
            error(ex, 400, "Statistics data could not be read");
            return;
        }
        PINGS.add(params);
        ok(ex, guidepost(ACTION_CHECKIN, "", 1));
    }

    // ------------------------------------------------------------------ OAuth 1.0 and weibo

    private static void requestToken(HttpExchange ex, Map<String, String> q, String provider) throws IOException {
        Map<String, String> o = oauth(ex, q);
        // Only the presence of oauth_consumer_key is checked here. Unlike an OAuth 1.0 provider,
        // this stub never verifies oauth_signature, the timestamp or the nonce, and it does not
        // require oauth_callback.
        if (!o.containsKey("oauth_consumer_key")) {
            send(ex, 401, "text/plain", "oauth_problem=parameter_absent&oauth_parameters_absent=oauth_consumer_key");
            return;
        }
        String token = "rt" + random(12);
        String secret = random(16);
        OAUTH.put(token, new String[] {provider, "request", secret, o.get("oauth_callback"), null, null});
        send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /** Showing the page approves the token; its Allow link goes to the callback with the verifier. */
    private static void authorizePage(HttpExchange ex, Map<String, String> q, String provider) throws IOException {
        String token = q.getOrDefault("oauth_token", "");
        String[] rec = OAUTH.get(token);
        if (q.containsKey("oauth_verifier")) { // Sina's Allow comes back to this page with the verifier
            html(ex, 200, "Authorized", "<p>Verifier: " + esc(q.get("oauth_verifier")) + "</p>");
            return;
        }
        if (rec == null || !provider.equals(rec[0]) || !"request".equals(rec[1])) {
            html(ex, 400, "Sign-in", "<p>Unknown or used request token.</p>");
            return;
        }
        // Showing the page is enough to approve the token in this stub, whereas the Tencent and
        // Sina pages first make the user sign in and press Allow.
        String verifier = authorize(token);
        String cb = q.containsKey("oauth_callback") ? q.get("oauth_callback") : rec[3];
        String target;
        if (cb == null || cb.isEmpty() || cb.equals("null") || cb.equals("oob")) {
            target = provider.equals("qq") ? "http://open.t.qq.com/oauth_html/mobile.php?type=1&v=" + verifier
                    : "http://api.t.sina.com.cn/oauth/authorize?oauth_token=" + token + "&oauth_verifier=" + verifier;
        } else {
            target = cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
        }
        html(ex, 200, "Sign-in", "<p>Allow the market to use your account?</p><a id=\"allow\"" + attr("href", target)
                + ">Allow</a><p>Verifier: " + verifier + "</p>");
    }

    private static void accessToken(HttpExchange ex, Map<String, String> q, String provider) throws IOException {
        Map<String, String> o = oauth(ex, q);
        String token = o.getOrDefault("oauth_token", "");
        String[] rec = OAUTH.get(token);
        String verifier = o.get("oauth_verifier");
        // This stub accepts a missing oauth_verifier as long as the token was approved, although
        // the OAuth 1.0 protocol requires the verifier for this exchange. The request's signature
        // also goes unchecked here.
        if (rec == null || !provider.equals(rec[0]) || !"request".equals(rec[1]) || rec[4] == null
                || (verifier != null && !verifier.equals(rec[4])) || OAUTH.remove(token) == null) {
            send(ex, 401, "text/plain", "oauth_problem=token_rejected");
            return;
        }
        String access = "at" + random(12);
        String secret = random(16);
        long uid = IDS.incrementAndGet();
        // Every exchange makes a new user name from a fresh id, so signing in twice gives two
        // different accounts, while a real provider returns the same user for the same person.
        String user = provider + "_user_" + uid;
        OAUTH.put(access, new String[] {provider, "access", secret, null, null, user});
        String extra = provider.equals("qq") ? "&name=" + user + "&nick=" + user : "&user_id=" + uid + "&screen_name=" + user;
        send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + secret + extra);
    }

    private static void post(HttpExchange ex, Map<String, String> q, String provider, String text) throws IOException {
        String[] rec = OAUTH.get(oauth(ex, q).getOrDefault("oauth_token", ""));
        boolean qq = provider.equals("qq");
        // Any request naming a live access token of the provider is accepted here, without the
        // signature check that the Tencent and Sina APIs make.
        if (rec == null || !provider.equals(rec[0]) || !"access".equals(rec[1])) {
            send(ex, 401, "application/json", qq ? "{\"ret\":3,\"errcode\":1,\"msg\":\"check sign error\",\"data\":null}"
                    : "{\"error_code\":401,\"error\":\"40109:token rejected\",\"request\":\"/statuses/update.json\"}");
            return;
        }
        if (text == null || text.isBlank()) {
            send(ex, 400, "application/json", qq ? "{\"ret\":1,\"errcode\":4,\"msg\":\"empty content\",\"data\":null}"
                    : "{\"error_code\":400,\"error\":\"40012:content is empty\",\"request\":\"/statuses/update.json\"}");
            return;
        }
        (qq ? QQ_POSTS : SINA_POSTS).add(text);
        long id = IDS.incrementAndGet();
        long now = System.currentTimeMillis() / 1000;
        send(ex, 200, "application/json", qq ? "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + id + "\",\"time\":" + now + "}}"
                : "{\"id\":" + id + ",\"text\":\"" + json(text) + "\",\"created_at\":" + now + ",\"user\":{\"screen_name\":\"" + json(rec[5]) + "\"}}");
    }

    /** oauth_* values from the Authorization: OAuth header, the query and the form. */
    private static Map<String, String> oauth(HttpExchange ex, Map<String, String> q) {
        Map<String, String> o = new HashMap<>();
        q.forEach((k, v) -> {
            if (k.startsWith("oauth_")) {
                o.put(k, v);
            }
        });
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"").matcher(h);
            while (m.find()) {
                o.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return o;
    }

    // ------------------------------------------------------------------ helpers

    private static App byPkg(String pkg) {
        return pkg == null ? null : APPS.stream().filter(a -> a.pkg.equals(pkg)).findFirst().orElse(null);
    }

    private static App byId(String id) {
        int n = intOr(id, Integer.MIN_VALUE);
        return APPS.stream().filter(a -> a.id == n).findFirst().orElse(null);
    }

    private static String detailUrl(String pkg) {
        return BASE + "/mk/sdk/oem/soft?oem=11111&packageid=" + enc(pkg);
    }

    private static String authorUrl(String author) {
        return BASE + "/mk/sdk/oem/author/" + enc(author);
    }

    private static String apkUrl(App a) {
        return BASE + "/mk/sdk/oem/apk/" + a.id + ".apk";
    }

    private static String iconUrl(String key) {
        return BASE + "/mk/sdk/oem/icon/" + key + ".png";
    }

    private static String count(long apps) {
        return apps + (apps == 1 ? " app" : " apps");
    }

    private static String guidepost(String action, String uri, int authLevel) {
        return "<guidepost" + attr("action", action) + attr("uri", uri) + attr("authLevel", authLevel) + "/>";
    }

    private static void ok(HttpExchange ex, String inner) throws IOException {
        xml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result status=\"true\" expires=\"0\" background=\"false\">\n"
                + inner + "\n</result>\n");
    }

    /** Errors go out with HTTP 200 so the app reads the msg; code is the msg code. */
    private static void error(HttpExchange ex, int code, String msg) throws IOException {
        xml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result status=\"false\" expires=\"0\" background=\"false\"><msg"
                + attr("code", code) + ">" + esc(msg) + "</msg></result>\n");
    }

    private static void xml(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", text);
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type.contains("charset") || type.startsWith("image") ? type : type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (!k.isEmpty()) {
                    m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static int intOr(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String attr(String name, Object value) {
        return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
