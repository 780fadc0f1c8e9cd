// Stand-in for the shop's website (its server can't be had here).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the shop's website (the real server can't be had here). One HTTPS site answers
 * every host name the app calls; it keeps accounts, sessions and orders in memory and builds
 * each page from them, in the markup the app's parsers read. The app reaches it through a
 * CONNECT proxy named in https.proxyHost/https.proxyPort, trusting the site's own certificate.
 */
public class Site {
    static final String[] HOSTS = {"portal.example", "app.example", "shop.example", "service.example",
            "services.example", "store.example", "tracking.example", "drive.google.com", "updates-site.example"};

    /* ---------------- data ---------------- */

    public static class Account {
        public String phone, name, email, password;
        public byte[] avatar;
    }

    public static class Session {
        int num;
        public String id, csrf, phone, device;
        long created = System.currentTimeMillis();
        ArrayList<String> opened = new ArrayList<>();
        int wrongLast4;
    }

    static class Service {
        String slug, name, desc, rating;
        boolean disabled, loginOnly, afterReview, calc;
        Double price;
        int color;
        String[][] badges = {};
    }

    public static class Doc {
        public int id;
        public String title, note, fileName;
        public byte[] file;
    }

    public static class Msg {
        public boolean staff;
        public String text, time, image;
    }

    public static class Order {
        public String code, slug, owner, phone, name, payMethod, payRef;
        public LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        public double amount, fee;
        public boolean priced = true, cancelled;
        public int stage;
        public long created = System.currentTimeMillis();
        public Integer rating;
        public ArrayList<Doc> docs = new ArrayList<>();
        public ArrayList<Msg> msgs = new ArrayList<>();
        public ArrayList<String[]> stageImages = new ArrayList<>();
        public ArrayList<String> deliveryImages = new ArrayList<>();
        public ArrayList<byte[]> proofs = new ArrayList<>();
    }

    /** An event the account is told of (notifications). */
    public static class Event {
        public long id;
        public String phone, code, title, body, time;
        public boolean read;
    }

    static final String[] STAGES = {"استلام الطلب", "الدفع", "مراجعة الدفع", "التنفيذ", "التسليم"};
    static final String[] STATUS = {"تم استلام الطلب", "بانتظار الدفع", "بنراجع الدفع", "قيد التنفيذ", "تم التسليم"};
    static final String[] COLORS = {"#6d3fe2", "#d97706", "#1074cf", "#0ea5e9", "#16a34a"};

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    final List<Service> services = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<String[]> contactMessages = new ArrayList<>();
    final SecureRandom rnd = new SecureRandom();
    /** The update file: {versionCode, versionName, minVersionCode, url, sha256, notes}, or null. */
    public volatile String manifest;
    public volatile byte[] apk;

    HttpsServer https;
    ServerSocket proxy;
    Thread proxyThread;
    int proxyPort;
    final List<Socket> tunnels = new ArrayList<>();
    volatile boolean online = true;
    /** When set, ?go=ID answers a short page that links to the order instead of the order's page. */
    public volatile boolean notifLinks;

    public Site() {
        service("visa", "دفع فيزا أونلاين", "ادفع أي فاتورة أونلاين بالفيزا بتاعتنا.", "4.9", 0x6d3fe2,
                new String[][]{{"الأسرع", "#16a34a"}}).calc = true;
        Service gift = service("gift", "كروت هدايا", "كروت شحن وهدايا للمتاجر والألعاب.", "4.7", 0xf5a623,
                new String[][]{});
        gift.price = 150.0;
        Service design = service("design", "تصميم لوجو", "لوجو لمشروعك، السعر بعد ما نشوف طلبك.", "4.8", 0x1074cf,
                new String[][]{{"حسب الطلب", ""}});
        design.afterReview = true;
        design.badges = new String[][]{{"السعر بعد المراجعة", ""}};
        Service pro = service("pro", "حساب بريميوم", "اشتراك بريميوم على اسمك.", "4.6", 0x16a34a,
                new String[][]{});
        pro.loginOnly = true;
        pro.price = 300.0;
        service("old", "خدمة موقوفة", "الخدمة دي متوقفة مؤقتاً.", "4.0", 0x888888, new String[][]{}).disabled = true;
        Account demo = new Account();
        demo.phone = "01012345678"; demo.name = "أحمد علي"; demo.email = "ahmed@mail.example"; demo.password = "secret123";
        accounts.put(demo.phone, demo);
    }

    Service service(String slug, String name, String desc, String rating, int color, String[][] badges) {
        Service s = new Service();
        s.slug = slug; s.name = name; s.desc = desc; s.rating = rating; s.color = color; s.badges = badges;
        services.add(s);
        images.put("/icons/" + slug + ".png", png(color));
        return s;
    }

    Service serviceBySlug(String slug) {
        for (Service s : services) if (s.slug.equals(slug)) return s;
        return null;
    }

    /* ---------------- server, proxy and trust ---------------- */

    public void start() throws Exception {
        File ks = new File("target/stub-site.p12");
        if (!ks.exists()) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("DNS:").append(h);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub site", "-ext", san.toString(), "-keystore", ks.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        Certificate cert = store.getCertificate("site");
        trust.setCertificateEntry("site", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Every HttpsURLConnection in this JVM now trusts only this one certificate, so real hosts
        // such as drive.google.com are reached only as this site and never with their own
        // certificates.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        openProxy(0);
        publish(1, "1.0", 1, false);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
    }

    public void stop() {
        setOnline(false);
        https.stop(0);
    }

    /** Off line: the proxy stops listening and open tunnels drop, as a lost network would. */
    public synchronized void setOnline(boolean on) {
        if (on == online) return;
        online = on;
        try {
            if (on) openProxy(proxyPort);
            else {
                proxy.close();
                proxyThread.join();
                synchronized (tunnels) { for (Socket s : tunnels) try { s.close(); } catch (Exception ignored) {} tunnels.clear(); }
            }
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    void openProxy(int port) throws Exception {
        proxy = new ServerSocket();
        proxy.setReuseAddress(true);
        proxy.bind(new InetSocketAddress("127.0.0.1", port));
        proxyPort = proxy.getLocalPort();
        ServerSocket ss = proxy;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    if (ss.isClosed()) { c.close(); return; }
                    new Thread(() -> tunnel(c)).start();
                } catch (Exception e) { return; }
            }
        }, "stub-proxy");
        proxyThread = t;
        t.setDaemon(true);
        t.start();
    }

    /** Reads "CONNECT host:443 ..." and its headers, then pipes both ways to the site. */
    void tunnel(Socket c) {
        try {
            InputStream in = c.getInputStream();
            int n = 0, b;
            while ((b = in.read()) >= 0) { n = (b == '\n' || b == '\r') ? n + 1 : 0; if (n == 4) break; }
            Socket s = new Socket("127.0.0.1", https.getAddress().getPort());
            synchronized (tunnels) { tunnels.add(c); tunnels.add(s); }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            Thread up = new Thread(() -> pipe(in, s));
            up.setDaemon(true);
            up.start();
            pipe(s.getInputStream(), c);
        } catch (Exception ignored) {
            try { c.close(); } catch (Exception e) { /* gone */ }
        }
    }

    static void pipe(InputStream in, Socket to) {
        try {
            OutputStream o = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); o.flush(); }
        } catch (Exception ignored) {
        } finally {
            try { to.close(); } catch (Exception ignored) {}
        }
    }

    /* ---------------- requests ---------------- */

    static class Req {
        HttpExchange ex;
        String host, path, method;
        Map<String, String> q = new LinkedHashMap<>(), f = new LinkedHashMap<>();
        Map<String, String[]> files = new LinkedHashMap<>();
        Map<String, byte[]> fileBytes = new LinkedHashMap<>();
        Session s;
        Account me;
        String redirect;
        int status = 200;
        String type = "text/html; charset=utf-8";

        String q(String k) { String v = q.get(k); return v == null ? "" : v; }
        String f(String k) { String v = f.get(k); return v == null ? "" : v.trim(); }
        boolean post() { return "POST".equals(method); }
    }

    void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            r.host = h == null ? "" : h.replaceAll(":\\d+$", "");
            parseQuery(ex.getRequestURI().getRawQuery(), r.q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) multipart(body, ct.replaceAll(".*boundary=", ""), r);
            else if (body.length > 0) parseQuery(new String(body, StandardCharsets.UTF_8), r.f);
            session(r);
            byte[] out;
            synchronized (this) { out = route(r); }
            if (r.redirect != null) {
                ex.getResponseHeaders().add("Location", r.redirect);
                ex.sendResponseHeaders(302, -1);
            } else {
                ex.getResponseHeaders().add("Content-Type", r.type);
                ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
                if (out.length > 0) ex.getResponseBody().write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    static void multipart(byte[] body, String boundary, Req r) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = new String(part.substring(0, sep).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String data = part.substring(sep + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = match("name=\"([^\"]*)\"", head), file = match("filename=\"([^\"]*)\"", head);
            if (name == null) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (file != null) {
                String type = match("Content-Type: *([^\r\n]+)", head);
                if (r.files.containsKey(name)) name = name + "#" + r.files.size();
                r.files.put(name, new String[]{file, type == null ? "" : type});
                r.fileBytes.put(name, bytes);
            } else {
                r.f.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    void session(Req r) {
        String cookie = r.ex.getRequestHeaders().getFirst("Cookie");
        String sid = cookie == null ? null : match("(?:^|;\\s*)sid=([0-9a-f]+)", cookie);
        r.s = sid == null ? null : sessions.get(sid);
        if (r.s == null) {
            r.s = new Session();
            r.s.id = hex(16);
            r.s.csrf = hex(16);
            r.s.device = "Android app";
            r.s.num = sessions.size() + 1;
            sessions.put(r.s.id, r.s);
            r.ex.getResponseHeaders().add("Set-Cookie", "sid=" + r.s.id + "; Path=/; HttpOnly; Secure");
        }
        r.me = r.s.phone == null ? null : accounts.get(r.s.phone);
    }

    boolean csrfOk(Req r) { return r.s.csrf.equals(r.f("csrf_token")); }

    byte[] route(Req r) {
        if (r.host.equals("drive.google.com") || r.host.endsWith("updates-site.example")) return updates(r);
        String p = r.path;
        if (images.containsKey(p)) { r.type = "image/png"; return images.get(p); }
        String html;
        switch (p) {
            case "/": case "/index.php": html = home(r); break;
            case "/services.php": html = servicesPage(r); break;
            case "/my-orders.php": html = myOrders(r); break;
            case "/track.php": html = track(r); break;
            case "/submit-order.php": html = submitOrder(r); break;
            case "/account-login.php": html = login(r); break;
            case "/account-register.php": html = register(r); break;
            case "/account-home.php": html = accountHome(r); break;
            case "/account-logout.php": r.s.phone = null; r.redirect = "/"; html = ""; break;
            case "/my-account.php": html = myAccount(r); break;
            case "/account-avatar.php": html = avatar(r); break;
            case "/change-password.php": html = changePassword(r); break;
            case "/account-devices.php": html = devices(r); break;
            case "/contact.php": html = contact(r); break;
            case "/faq.php": html = faq(r); break;
            case "/about.php": html = page("من نحن", "<h1>من نحن</h1><p>متجر خدمات أونلاين بيخلص لك مشاويرك من البيت.</p><p>شغالين من 2020.</p>", r); break;
            case "/page.php": html = infoPage(r); break;
            case "/account-notifications.php": html = notifications(r); break;
            case "/upload-doc.php": html = uploadDoc(r); break;
            case "/send-message.php": html = sendMessage(r); break;
            case "/submit-rating.php": html = rate(r); break;
            case "/pay.php": html = pay(r); break;
            case "/submit-payment.php": html = submitPayment(r); break;
            default: html = p.startsWith("/service/") ? servicePage(r, serviceBySlug(p.substring(9))) : null;
        }
        if (html == null) { r.status = 404; html = page("مش موجود", "<div class=\"alert alert-error\">الصفحة مش موجودة</div>", r); }
        return html.getBytes(StandardCharsets.UTF_8);
    }

    byte[] updates(Req r) {
        // Any id other than apk on /uc?export=download gets the update file, and id=apk gets the
        // APK on any path, while Google Drive serves whichever file the id names.
        if (r.path.equals("/uc") && "download".equals(r.q("export")) && !"apk".equals(r.q("id"))) {
            r.type = "application/json";
            return manifest.getBytes(StandardCharsets.UTF_8);
        }
        if ("apk".equals(r.q("id"))) { r.type = "application/vnd.android.package-archive"; return apk; }
        r.status = 404;
        return "<html>Not Found</html>".getBytes(StandardCharsets.UTF_8);
    }

    /* ---------------- pages ---------------- */

    String page(String title, String main, Req r) {
        StringBuilder b = new StringBuilder("<!doctype html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><header class=\"site-header\">");
        if (r.me != null)
            b.append("<a class=\"v18-avatar-link\" href=\"/account-home.php\" title=\"").append(esc(r.me.name))
                    .append("\"></a><a class=\"account-logout\" href=\"/account-logout.php\">تسجيل الخروج</a>");
        else b.append("<a href=\"/account-login.php\">دخول</a>");
        return b.append("</header><main>").append(main).append("</main><footer class=\"site-footer\">© المتجر</footer></body></html>").toString();
    }

    String csrfInput(Req r) { return "<input type=\"hidden\" name=\"csrf_token\" value=\"" + r.s.csrf + "\">"; }

    String home(Req r) {
        int done = 0;
        for (Order o : orders.values()) if (o.stage == 4) done++;
        StringBuilder m = new StringBuilder("<section class=\"v18-stats\">");
        m.append("<div><b data-count=\"").append(orders.size() + 1200).append("\">0</b><span>طلب اتنفذ</span></div>");
        m.append("<div><b data-count=\"").append(accounts.size() + 800).append("\">0</b><span>عميل</span></div>");
        m.append("<div><b data-count=\"").append(services.size()).append("\">0</b><span>خدمة</span></div>");
        m.append("<div><b data-count=\"").append(done).append("\">0</b><span>اتسلم النهارده</span></div>");
        m.append("</section><section class=\"v18-trust\">");
        m.append("<span class=\"v18-trust-txt\"><b>دفع آمن</b><small>كل التحويلات بإيصال</small></span>");
        m.append("<span class=\"v18-trust-txt\"><b>دعم سريع</b><small>بنرد في أقل من ساعة</small></span>");
        m.append("</section><section class=\"testimonials\">");
        for (Order o : orders.values()) {
            if (o.rating == null) continue;
            Account a = o.owner == null ? null : accounts.get(o.owner);
            m.append("<div class=\"testimonial-card\"><span class=\"stars\">").append("★".repeat(o.rating))
                    .append("</span><p>").append(esc(o.fields.getOrDefault("rating_comment", "خدمة ممتازة")))
                    .append("</p><b>").append(esc(a != null ? a.name : o.name == null ? "عميل" : o.name))
                    .append("</b><span class=\"service-tag\">— ").append(esc(serviceBySlug(o.slug).name)).append("</span></div>");
        }
        m.append("<div class=\"testimonial-card\"><span class=\"stars\">★★★★★</span><p>أول مرة أتعامل وكانت تجربة حلوة.</p>")
                .append("<b>منى</b><span class=\"service-tag\">— كروت هدايا</span></div>");
        return page("الرئيسية", m.append("</section>").toString(), r);
    }

    String servicesPage(Req r) {
        StringBuilder m = new StringBuilder();
        if (r.me != null)
            m.append("<div class=\"v18-home-hello\"><h2>أهلاً <span>").append(esc(r.me.name)).append("</span></h2></div>");
        m.append("<div class=\"services-grid\">");
        for (Service s : services) {
            m.append("<div class=\"service-card").append(s.disabled ? " is-disabled" : "").append("\" data-name=\"")
                    .append(esc(s.name)).append("\"><img src=\"/icons/").append(s.slug).append(".png\" alt=\"\"><h3>")
                    .append(esc(s.name)).append("</h3><p>").append(esc(s.desc)).append("</p><span class=\"rating-num\">")
                    .append(s.rating).append("</span>");
            if (s.loginOnly) m.append("<span class=\"service-card-badge badge-account\">تتطلب حساب</span>");
            for (String[] b : s.badges)
                m.append("<span class=\"service-card-badge extra\"").append(b[1].isEmpty() ? "" : " style=\"background: " + b[1] + "\"")
                        .append(">").append(esc(b[0])).append("</span>");
            if (!s.disabled) m.append("<a class=\"btn\" href=\"/service/").append(s.slug).append("\">اطلب</a>");
            m.append("<div class=\"service-card-foot\"></div></div>");
        }
        return page("الخدمات", m.append("</div>").toString(), r);
    }

    String myOrders(Req r) {
        if (r.me == null) { r.redirect = "/account-login.php"; return ""; }
        StringBuilder m = new StringBuilder("<h1>طلباتي</h1><ul class=\"my-orders\">");
        ArrayList<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) if (r.me.phone.equals(o.owner)) mine.add(o);
        mine.sort((x, y) -> Long.compare(y.created, x.created));
        for (Order o : mine)
            m.append("<li><a href=\"track.php?code=").append(o.code).append("\">").append(o.code).append("</a> ")
                    .append(esc(status(o))).append("</li>");
        if (mine.isEmpty()) m.append("<li>مفيش طلبات</li>");
        return page("طلباتي", m.append("</ul>").toString(), r);
    }

    String status(Order o) {
        if (o.cancelled) return "ملغي";
        if (!o.priced) return "بنراجع الطلب";
        return STATUS[o.stage];
    }

    /** Who may see an order: its account, or a session that placed it or confirmed its phone. */
    String gate(Req r, Order o, String page) {
        if (o.owner != null) {
            if (r.me != null && r.me.phone.equals(o.owner)) return null;
            return page("تتبع الطلب", "<div class=\"gate\"><h2>الطلب ده تابع لحساب</h2><p>سجّل دخول بالحساب اللي عمل الطلب.</p></div>", r);
        }
        if (r.s.opened.contains(o.code)) return null;
        String err = "";
        if (r.post() && r.f.containsKey("og_last4")) {
            if (r.s.wrongLast4 >= 5)
                return page("تتبع الطلب", "<div class=\"alert alert-error\">محاولات كتير غلط. استنى شوية وحاول تاني.</div>", r);
            if (csrfOk(r) && o.phone.endsWith(r.f("og_last4"))) { r.s.opened.add(o.code); return null; }
            r.s.wrongLast4++;
            err = "<div class=\"alert alert-error\">الأرقام مش مطابقة</div>";
        }
        return page("تتبع الطلب", err + "<form method=\"post\" action=\"" + page + "?code=" + o.code + "\">" + csrfInput(r)
                + "<label for=\"og_last4\">آخر 4 أرقام من الموبايل</label><input name=\"og_last4\" id=\"og_last4\" maxlength=\"4\">"
                + "<button>فتح الطلب</button></form>", r);
    }

    /** The ?code= order's page behind its gate, or the not-found page. */
    String gated(Req r, String page, String title, java.util.function.Function<Order, String> show) {
        Order o = orders.get(r.q("code"));
        if (o == null) return page(title, "<div class=\"alert alert-error\">مفيش طلب بالكود ده</div>", r);
        String g = gate(r, o, page);
        return g != null ? g : show.apply(o);
    }

    String track(Req r) { return gated(r, "track.php", "تتبع الطلب", o -> trackPage(r, o)); }

    String trackPage(Req r, Order o) {
        String color = o.cancelled ? "#dc2626" : COLORS[o.stage];
        Service sv = serviceBySlug(o.slug);
        StringBuilder m = new StringBuilder("<div class=\"order-head\" style=\"--stage-color: ").append(color).append("\">")
                .append("<span class=\"code\">").append(o.code).append("</span> <span class=\"status-pill\">● ")
                .append(esc(status(o))).append("</span></div>");
        if (o.priced && o.stage == 1 && !o.cancelled) m.append("<a class=\"btn\" href=\"pay.php?code=").append(o.code).append("\">ادفع دلوقتي</a>");
        m.append("<div class=\"info\">");
        info(m, "الخدمة", sv.name);
        info(m, "الاسم", o.name);
        if (o.priced) info(m, "المبلغ المطلوب", money(o.amount + o.fee));
        if (sv.calc) { info(m, "الصافي اللي هيوصل", money(o.amount)); info(m, "تفاصيل الرسوم", "رسوم " + money(o.fee)); }
        info(m, "وسيلة الدفع", o.payMethod);
        info(m, "رقم العملية", o.payRef);
        m.append("</div><ul class=\"stage-ledger\">");
        for (int i = 0; i < STAGES.length; i++) {
            String cls = i < o.stage || o.stage == 4 ? "is-done" : i == o.stage && !o.cancelled ? "is-current" : "todo";
            m.append("<li class=\"").append(cls).append("\"><span class=\"ts-dot\">").append(i + 1)
                    .append("</span><span class=\"ts-txt\">").append(STAGES[i]).append("</span></li>");
        }
        m.append("</ul><div class=\"stages\">");
        for (int i = 0; i <= Math.min(o.stage, 4); i++) {
            m.append("<div class=\"stage-item\"><div class=\"stage-body\"><h4>").append(STAGES[i]).append("</h4>");
            for (String[] im : o.stageImages)
                if (im[0].equals(String.valueOf(i))) m.append("<img src=\"").append(im[1]).append("\" alt=\"").append(esc(im[2])).append("\">");
            if (i == 0) m.append("<span class=\"stage-time\">")
                    .append(new SimpleDateFormat("yyyy/MM/dd — hh:mm a", Locale.US).format(new Date(o.created))).append("</span>");
            m.append("</div></div>");
        }
        m.append("</div>");
        for (String img : o.deliveryImages)
            m.append("<div class=\"delivery\"><p>ملف التسليم</p><img class=\"zoomable\" src=\"").append(img).append("\" alt=\"صورة التسليم\"></div>");
        docs(m, r, o);
        m.append("<div class=\"order-panel\"><h3>رسائل الطلب</h3><div style=\"display:flex;flex-direction:column\">");
        for (Msg g : o.msgs) {
            m.append("<div style=\"align-self:").append(g.staff ? "flex-start" : "flex-end").append(";background:#eee\"><div>")
                    .append(esc(g.text)).append("</div><div>").append(esc(g.time)).append("</div>");
            if (g.image != null) m.append("<img src=\"").append(g.image).append("\" alt=\"\">");
            m.append("</div>");
        }
        m.append("</div><form method=\"post\" action=\"send-message.php\" enctype=\"multipart/form-data\">").append(csrfInput(r))
                .append("<input type=\"hidden\" name=\"order_code\" value=\"").append(o.code).append("\">")
                .append("<textarea name=\"message_body\"></textarea><input type=\"file\" name=\"message_image\"><button>ابعت</button></form>");
        if (o.stage == 4 && o.rating == null)
            m.append("<form method=\"post\" action=\"submit-rating.php\">").append(csrfInput(r))
                    .append("<input type=\"hidden\" name=\"order_code\" value=\"").append(o.code).append("\"><button>قيّم</button></form>");
        m.append("</div>");
        return page("تتبع الطلب " + o.code, m.toString(), r);
    }

    /* ---------------- account ---------------- */

    String errors(List<String> errs) {
        StringBuilder m = new StringBuilder();
        for (String e : errs) m.append("<span class=\"field-error\">").append(esc(e)).append("</span>");
        return m.toString();
    }

    String loginForm(Req r, String err) {
        return page("تسجيل الدخول", err + "<form method=\"post\" action=\"account-login.php\">" + csrfInput(r)
                + "<label for=\"login\">رقم الموبايل</label><input name=\"login\" id=\"login\" required>"
                + "<label for=\"password\">كلمة المرور</label><input type=\"password\" name=\"password\" id=\"password\" required>"
                + "<button>دخول</button></form>", r);
    }

    String login(Req r) {
        if (!r.post()) return loginForm(r, "");
        Account a = accounts.get(r.f("login"));
        if (!csrfOk(r)) return loginForm(r, "<div class=\"alert alert-error\">الصفحة قديمة، جرب تاني</div>");
        if (a == null || !a.password.equals(r.f.get("password")))
            return loginForm(r, "<div class=\"alert alert-error\">رقم الموبايل أو كلمة المرور غلط</div>");
        r.s.phone = a.phone;
        r.redirect = "/account-home.php";
        return "";
    }

    static final String[][] REGISTER = {
            {"text", "name", "الاسم", "1", "", ""}, {"tel", "phone", "رقم الموبايل", "1", "", "هنبعتلك عليه تحديثات طلباتك"},
            {"email", "email", "البريد الإلكتروني", "", "", ""},
            {"select", "ef_city", "المحافظة", "1", "=اختار|cairo=القاهرة|giza=الجيزة|alex=الإسكندرية", ""},
            {"password", "password", "كلمة المرور", "1", "8", "٨ حروف على الأقل"},
            {"password", "password_confirm", "تأكيد كلمة المرور", "1", "", ""}};

    String register(Req r) {
        ArrayList<String> errs = new ArrayList<>();
        if (r.post()) {
            if (!csrfOk(r)) errs.add("الصفحة قديمة، جرب تاني");
            for (String[] f : REGISTER) if (!f[3].isEmpty() && r.f(f[1]).isEmpty()) errs.add("الخانة دي مطلوبة: " + f[2]);
            if (!r.f("phone").matches("01[0-9]{9}")) errs.add("رقم الموبايل لازم يكون 11 رقم ويبدأ بـ 01");
            else if (accounts.containsKey(r.f("phone"))) errs.add("الرقم ده عليه حساب قبل كده");
            if (r.f.getOrDefault("password", "").length() < 8) errs.add("كلمة المرور لازم تكون 8 حروف على الأقل");
            if (!r.f.getOrDefault("password", "").equals(r.f.get("password_confirm"))) errs.add("كلمتا المرور مختلفتان");
            if (errs.isEmpty()) {
                Account a = new Account();
                a.phone = r.f("phone"); a.name = r.f("name"); a.email = r.f("email"); a.password = r.f.get("password");
                accounts.put(a.phone, a);
                r.s.phone = a.phone;
                r.redirect = "/account-home.php";
                return "";
            }
        }
        StringBuilder m = new StringBuilder(errors(errs)).append("<form method=\"post\" action=\"account-register.php\">").append(csrfInput(r));
        for (String[] f : REGISTER) {
            m.append("<label for=\"r_").append(f[1]).append("\">").append(f[2]).append(f[3].isEmpty() ? "" : " *").append("</label>");
            if (!f[5].isEmpty()) m.append("<div class=\"notice-body\">").append(f[5]).append("</div>");
            if (f[0].equals("select")) {
                m.append("<select name=\"").append(f[1]).append("\" id=\"r_").append(f[1]).append("\" required>");
                for (String o : f[4].split("\\|"))
                    m.append("<option value=\"").append(o.split("=")[0]).append("\">").append(o.split("=")[1]).append("</option>");
                m.append("</select>");
            } else {
                m.append("<input type=\"").append(f[0]).append("\" name=\"").append(f[1]).append("\" id=\"r_").append(f[1]).append("\"")
                        .append(f[4].isEmpty() ? "" : " minlength=\"" + f[4] + "\"").append(f[3].isEmpty() ? "" : " required").append(">");
            }
        }
        return page("حساب جديد", m.append("<button>إنشاء الحساب</button></form>").toString(), r);
    }

    /** A page that needs a signed-in account: null when signed in, else the login page. */
    String needLogin(Req r) { return r.me != null ? null : loginForm(r, ""); }

    String accountHome(Req r) {
        String g = needLogin(r);
        if (g != null) return g;
        return page("حسابي", "<div class=\"v18-home-hello\"><h2>أهلاً " + esc(r.me.name) + "</h2></div>\n<a href=\"my-orders.php\">طلباتي</a>", r);
    }

    String myAccount(Req r) {
        String g = needLogin(r);
        if (g != null) return g;
        String msg = "";
        if (r.post() && "update_contact".equals(r.f("action"))) {
            ArrayList<String> errs = new ArrayList<>();
            if (!csrfOk(r)) errs.add("الصفحة قديمة، جرب تاني");
            if (!r.me.password.equals(r.f.get("current_password"))) errs.add("كلمة المرور الحالية غلط");
            if (!r.f("phone").matches("01[0-9]{9}")) errs.add("رقم الموبايل غلط");
            else if (!r.f("phone").equals(r.me.phone) && accounts.containsKey(r.f("phone"))) errs.add("الرقم ده عليه حساب تاني");
            if (errs.isEmpty()) {
                accounts.remove(r.me.phone);
                for (Order o : orders.values()) if (r.me.phone.equals(o.owner)) o.owner = r.f("phone");
                for (Session x : sessions.values()) if (r.me.phone.equals(x.phone)) x.phone = r.f("phone");
                r.me.phone = r.f("phone");
                r.me.email = r.f("email");
                accounts.put(r.me.phone, r.me);
                msg = "<div class=\"flash\" id=\"alert-success\">اتحفظت بياناتك</div>";
            } else msg = errors(errs);
        }
        return page("بياناتي", msg + "<form method=\"post\" action=\"my-account.php\">" + csrfInput(r)
                + "<input type=\"tel\" name=\"phone\" value=\"" + esc(r.me.phone) + "\"><input type=\"email\" name=\"email\" value=\""
                + esc(r.me.email) + "\"><input type=\"password\" name=\"current_password\"></form>"
                + "<a href=\"https://portal.example/my-account.php?tab=manage\">إدارة بياناتي</a>", r);
    }

    String avatar(Req r) {
        String g = needLogin(r);
        if (g != null) return g;
        byte[] img = r.fileBytes.get("avatar");
        if (!r.post() || !csrfOk(r) || img == null || img.length == 0)
            return page("الصورة", errors(List.of("الصورة ماوصلتش")), r);
        r.me.avatar = img;
        return page("الصورة", "<div class=\"flash\" id=\"alert-success\">اتحدثت الصورة</div>", r);
    }

    String changePassword(Req r) {
        String g = needLogin(r);
        if (g != null) return g;
        String msg = "";
        if (r.post()) {
            ArrayList<String> errs = new ArrayList<>();
            if (!csrfOk(r)) errs.add("الصفحة قديمة، جرب تاني");
            if (!r.me.password.equals(r.f.get("current_password"))) errs.add("كلمة المرور الحالية غلط");
            if (r.f.getOrDefault("new_password", "").length() < 8) errs.add("كلمة المرور الجديدة لازم تكون 8 حروف على الأقل");
            if (!r.f.getOrDefault("new_password", "").equals(r.f.get("new_password_confirm"))) errs.add("كلمتا المرور مختلفتان");
            if (errs.isEmpty()) {
                r.me.password = r.f.get("new_password");
                for (Session x : sessions.values()) if (x != r.s && r.me.phone.equals(x.phone)) x.phone = null;
                msg = "<div class=\"flash\" id=\"alert-success\">اتغيرت كلمة المرور</div>";
            }
            else msg = errors(errs);
        }
        return page("كلمة المرور", msg + "<form method=\"post\">" + csrfInput(r) + "<input type=\"password\" name=\"current_password\"></form>", r);
    }

    String devices(Req r) {
        String g = needLogin(r);
        if (g != null) return g;
        if (r.post() && csrfOk(r)) {
            for (Session x : sessions.values()) {
                if (x == r.s || !r.me.phone.equals(x.phone)) continue;
                if ("revoke_others".equals(r.f("action")) || String.valueOf(x.num).equals(r.f("device_id"))) x.phone = null;
            }
        }
        StringBuilder m = new StringBuilder("<h1>أجهزتي</h1>");
        for (Session x : sessions.values()) {
            if (!r.me.phone.equals(x.phone)) continue;
            m.append("<div class=\"v18-device").append(x == r.s ? " is-current" : "").append("\"><b>").append(esc(x.device))
                    .append(x == r.s ? "<span> (الجهاز ده)</span>" : "").append("</b><small>من ")
                    .append(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(x.created))).append("</small>")
                    .append("<form method=\"post\">").append(csrfInput(r)).append("<input type=\"hidden\" name=\"device_id\" value=\"")
                    .append(x.num).append("\"><button>خروج</button></form></div>");
        }
        return page("أجهزتي", m.toString(), r);
    }

    /** Signs the account in from another device (a second session); that session's cookie jar. */
    public String otherDevice(String phone, String device) {
        Session x = new Session();
        x.id = hex(16); x.csrf = hex(16); x.device = device; x.phone = phone; x.num = sessions.size() + 1;
        sessions.put(x.id, x);
        return "sid=" + x.id;
    }

    String contact(Req r) {
        String msg = "";
        if (r.post()) {
            ArrayList<String> errs = new ArrayList<>();
            if (!csrfOk(r)) errs.add("الصفحة قديمة، جرب تاني");
            if (r.f("name").isEmpty()) errs.add("اكتب اسمك");
            if (r.f("message").length() < 10) errs.add("الرسالة قصيرة أوي");
            if (errs.isEmpty()) {
                contactMessages.add(new String[]{r.f("name"), r.f("email"), r.f("phone"), r.f("message")});
                msg = "<div class=\"flash\" id=\"alert-success\">وصلتنا رسالتك وهنرد عليك قريب</div>";
            } else msg = errors(errs);
        }
        return page("تواصل معانا", msg + "<form method=\"post\" action=\"contact.php\">" + csrfInput(r) + "</form>", r);
    }

    String faq(Req r) {
        String[][] qa = {{"إزاي أتابع طلبي؟", "من تتبع الطلب برقم الطلب اللي وصلك."},
                {"الدفع بيتم إزاي؟", "فودافون كاش أو إنستاباي، وبعدين ترفع الإثبات."},
                {"ممكن ألغي الطلب؟", "قبل ما يبدأ التنفيذ كلمنا على واتساب."}};
        StringBuilder j = new StringBuilder("{\"@context\":\"https://schema.org\",\"@type\":\"FAQPage\",\"mainEntity\":[");
        for (int i = 0; i < qa.length; i++)
            j.append(i > 0 ? "," : "").append("{\"@type\":\"Question\",\"name\":\"").append(qa[i][0])
                    .append("\",\"acceptedAnswer\":{\"@type\":\"Answer\",\"text\":\"").append(qa[i][1]).append("\"}}");
        return page("الأسئلة الشائعة", "<script type=\"application/ld+json\">" + j + "]}</script><h1>الأسئلة الشائعة</h1>", r);
    }

    String infoPage(Req r) {
        if (r.q("slug").equals("how-it-works"))
            return page("تعريف بالخدمات", "<h1>تعريف بالخدمات</h1><p>اختار الخدمة، املا الطلب، ادفع وارفع الإثبات.</p>"
                    + "<iframe src=\"https://www.youtube.com/embed/how2order_1\"></iframe><p>وبعدين تابع طلبك لحد التسليم.</p>", r);
        if (r.q("slug").equals("newaccount"))
            return page("كيفية إنشاء حساب", "<h1>كيفية إنشاء حساب</h1><ol><li>افتح حسابي</li><li>اختار إنشاء حساب</li><li>املا بياناتك</li></ol>", r);
        return null;
    }

    /** The account's events as {unread, items}; ?go=ID marks one read and answers its order. */
    String notifications(Req r) {
        if (r.me == null) { r.status = 401; return "{\"error\":\"login\"}"; }
        if (!r.q("go").isEmpty()) {
            for (Event e : events)
                if (String.valueOf(e.id).equals(r.q("go")) && e.phone.equals(r.me.phone)) {
                    e.read = true;
                    if (notifLinks)
                        return page("إشعار", "<p>" + esc(e.title) + "</p><a href=\"/track.php?code=" + e.code + "\">افتح الطلب</a>", r);
                    return trackPage(r, orders.get(e.code));
                }
            return null;
        }
        r.type = "application/json";
        StringBuilder j = new StringBuilder();
        int unread = 0;
        for (Event e : events) {
            if (!e.phone.equals(r.me.phone)) continue;
            if (!e.read) unread++;
            j.insert(0, "{\"id\":" + e.id + ",\"title\":" + json(e.title) + ",\"body\":" + json(e.body) + ",\"time\":"
                    + json(e.time) + ",\"read\":" + e.read + "},");
        }
        return "{\"unread\":" + unread + ",\"items\":[" + (j.length() > 0 ? j.substring(0, j.length() - 1) : "") + "]}";
    }

    static String json(String s) { return org.json.JSONObject.quote(s); }

    /* ---------------- the order page's forms ---------------- */

    /** The order a post names, if this session may see it; else null and r.status 403. */
    Order postedOrder(Req r) {
        Order o = orders.get(r.f("order_code"));
        if (o == null || !r.post() || !csrfOk(r) || gate(r, o, "track.php") != null) { r.status = 403; return null; }
        return o;
    }

    String uploadDoc(Req r) {
        Order o = postedOrder(r);
        if (o == null) return page("رفع", errors(List.of("مش مسموح")), r);
        Doc d = null;
        for (Doc x : o.docs) if (String.valueOf(x.id).equals(r.f("request_id"))) d = x;
        String[] f = r.files.get("doc_file");
        if (d == null || f == null || !(f[1].startsWith("image/") || f[1].equals("application/pdf")))
            return page("رفع", errors(List.of("نوع الملف مش مقبول")), r);
        d.file = r.fileBytes.get("doc_file");
        d.fileName = f[0];
        return page("رفع", "<div class=\"flash\" id=\"alert-success\">اترفع المستند</div>", r);
    }

    String sendMessage(Req r) {
        Order o = postedOrder(r);
        if (o == null) return page("رسالة", errors(List.of("مش مسموح")), r);
        Msg g = new Msg();
        g.text = r.f("message_body"); g.time = now();
        if (r.fileBytes.containsKey("message_image")) {
            g.image = "/img/msg-" + o.code + "-" + o.msgs.size() + ".png";
            images.put(g.image, r.fileBytes.get("message_image"));
        }
        if (g.text.isEmpty() && g.image == null) return page("رسالة", errors(List.of("الرسالة فاضية")), r);
        o.msgs.add(g);
        return trackPage(r, o);
    }

    String rate(Req r) {
        Order o = postedOrder(r);
        int stars = 0;
        try { stars = Integer.parseInt(r.f("rating")); } catch (Exception ignored) {}
        if (o == null || o.stage != 4 || stars < 1 || stars > 5) return page("تقييم", errors(List.of("التقييم ماتقبلش")), r);
        o.rating = stars;
        o.fields.put("rating_comment", r.f("rating_comment").isEmpty() ? "خدمة ممتازة" : r.f("rating_comment"));
        return trackPage(r, o);
    }

    /* ---------------- ordering ---------------- */

    /** One form field: {type, name, label, required, extra (options "v=label|..." or accept), notice, showIf}. */
    static String[][] fields(Service s) {
        switch (s.slug) {
            case "visa": return new String[][]{
                    {"text", "name", "الاسم", "1", "", "", ""},
                    {"tel", "phone", "رقم الموبايل", "1", "", "هنكلمك عليه لو احتجنا", ""},
                    {"text", "recipient_info", "بيانات المستلم", "1", "", "", ""}};
            case "gift": return new String[][]{
                    {"text", "name", "الاسم", "1", "", "", ""},
                    {"tel", "phone", "رقم الموبايل", "1", "", "", ""},
                    {"email", "email", "الإيميل", "", "", "", ""},
                    {"select", "customfields[store]", "المتجر", "1", "google=جوجل بلاي|apple=آبل|steam=ستيم", "", ""},
                    {"select", "customfields[kind]", "نوع الكارت", "1", "digital=إلكتروني|printed=مطبوع", "", ""},
                    {"textarea", "customfields[address]", "عنوان التوصيل", "1", "", "", "kind=printed"},
                    {"number", "customfields[qty]", "العدد", "1", "", "", ""},
                    {"checkbox", "customfields[wrap]", "تغليف هدية", "", "", "", ""}};
            case "design": return new String[][]{
                    {"text", "name", "الاسم", "1", "", "", ""},
                    {"tel", "phone", "رقم الموبايل", "1", "", "", ""},
                    {"textarea", "customfields[brief]", "وصف اللوجو", "1", "", "", ""},
                    {"file", "ref_file", "صورة أو ملف مرجعي", "1", "image/*,application/pdf", "", ""}};
            default: return new String[][]{
                    {"text", "name", "الاسم", "1", "", "", ""},
                    {"email", "email", "الإيميل", "1", "", "", ""}};
        }
    }

    String servicePage(Req r, Service s) {
        if (s == null || s.disabled) return null;
        StringBuilder m = new StringBuilder("<h1>").append(esc(s.name)).append("</h1>");
        if (s.loginOnly && r.me == null) m.append("<div class=\"alert\">الخدمة دي تتطلب حساب. سجل دخول الأول.</div>");
        if (s.afterReview) m.append("<p class=\"price-note\">السعر بيتحدد بعد المراجعة</p>");
        m.append("<div class=\"notice-yellow notice-service\"><div class=\"notice-title\">تنبيه</div><div class=\"notice-body\">")
                .append("اكتب البيانات مظبوط، الطلب بيتنفذ زي ما هي.</div></div>");
        if (s.slug.equals("visa"))
            m.append("<iframe src=\"https://www.youtube-nocookie.com/embed/vid_visa001\"></iframe>")
                    .append("<script id=\"servicesFeeData\" type=\"application/json\">[{\"calc\":true,\"percent\":2.5,\"fixed\":5,")
                    .append("\"min\":10,\"max\":200,\"price\":null,\"label\":\"المبلغ اللي عايز تحوله (ج.م)\",")
                    .append("\"recipient_label\":\"رقم الكارت أو الحساب اللي هيستلم\"}]</script>");
        else if (s.price != null)
            m.append("<script id=\"servicesFeeData\" type=\"application/json\">[{\"calc\":false,\"price\":").append(s.price).append("}]</script>");
        if (s.loginOnly && r.me == null) return page("اطلب: " + s.name, m.toString(), r);
        m.append("<form id=\"orderForm\" method=\"post\" action=\"submit-order.php\" enctype=\"multipart/form-data\">")
                .append(csrfInput(r)).append("<input type=\"hidden\" name=\"service_id\" value=\"")
                .append(services.indexOf(s) + 1).append("\">");
        for (String[] f : fields(s)) {
            String id = "f_" + f[1].replaceAll("[^a-z_]", "");
            String key = f[1].startsWith("customfields[") ? f[1].substring(13, f[1].length() - 1) : null;
            m.append("<div class=\"fg\"").append(key != null ? " data-cf-key=\"" + key + "\"" : "");
            if (!f[6].isEmpty()) {
                String[] kv = f[6].split("=");
                m.append(" data-v18-showif=\"").append(esc("{\"key\":\"" + kv[0] + "\",\"values\":[\"" + kv[1] + "\"]}")).append("\"");
            }
            m.append("><label for=\"").append(id).append("\">").append(esc(f[2])).append(f[3].isEmpty() ? "" : " *").append("</label>");
            if (!f[5].isEmpty())
                m.append("<div class=\"notice-yellow notice-field\"><div class=\"notice-body\">").append(esc(f[5])).append("</div></div>");
            String req = f[3].isEmpty() ? "" : " required";
            if (f[0].equals("select")) {
                m.append("<select name=\"").append(f[1]).append("\" id=\"").append(id).append("\"").append(req).append(">");
                for (String o : f[4].split("\\|"))
                    m.append("<option value=\"").append(o.split("=")[0]).append("\">").append(esc(o.split("=")[1])).append("</option>");
                m.append("</select>");
            } else if (f[0].equals("textarea")) {
                m.append("<textarea name=\"").append(f[1]).append("\" id=\"").append(id).append("\"").append(req).append("></textarea>");
            } else {
                m.append("<input type=\"").append(f[0]).append("\" name=\"").append(f[1]).append("\" id=\"").append(id).append("\"")
                        .append(f[0].equals("file") ? " accept=\"" + f[4] + "\"" : "")
                        .append(f[0].equals("checkbox") ? " value=\"yes\"" : "")
                        .append(f[0].equals("tel") ? " placeholder=\"01xxxxxxxxx\"" : "").append(req).append(">");
            }
            m.append("</div>");
        }
        if (s.calc) m.append("<label for=\"transfer_amount\">المبلغ</label><input type=\"number\" name=\"transfer_amount\" id=\"transfer_amount\" required>");
        m.append("<label><input type=\"checkbox\" name=\"terms_agreed\" value=\"1\" required> موافق على الشروط</label>")
                .append("<button type=\"submit\">ابعت الطلب</button></form>");
        return page("اطلب: " + s.name, m.toString(), r);
    }

    static double fee(double amount) {
        return Math.min(200, Math.max(10, amount * 2.5 / 100 + 5));
    }

    String submitOrder(Req r) {
        Service s = null;
        try { s = services.get(Integer.parseInt(r.f("service_id")) - 1); } catch (Exception ignored) {}
        if (!r.post() || s == null || s.disabled) return null;
        ArrayList<String> errs = new ArrayList<>();
        if (!csrfOk(r)) errs.add("الصفحة قديمة، افتحها تاني");
        if (s.loginOnly && r.me == null) errs.add("الخدمة دي تتطلب حساب");
        if (!"1".equals(r.f("terms_agreed"))) errs.add("لازم توافق على الشروط");
        for (String[] f : fields(s)) {
            boolean shown = f[6].isEmpty() || r.f("customfields[" + f[6].split("=")[0] + "]").equals(f[6].split("=")[1]);
            boolean empty = f[0].equals("file") ? !r.files.containsKey(f[1]) : r.f(f[1]).isEmpty();
            if (shown && !f[3].isEmpty() && empty) errs.add("الخانة دي مطلوبة: " + f[2]);
        }
        double amount = 0;
        if (s.calc) {
            try { amount = Double.parseDouble(r.f("transfer_amount")); } catch (Exception e) { errs.add("اكتب المبلغ"); }
        }
        if (!errs.isEmpty()) {
            StringBuilder m = new StringBuilder();
            for (String e : errs) m.append("<span class=\"field-error\">").append(esc(e)).append("</span>");
            return page("اطلب: " + s.name, m.toString(), r);
        }
        Order o = newOrder(s, r.me == null ? null : r.me.phone, r.me != null && r.f("phone").isEmpty() ? r.me.phone : r.f("phone"),
                r.f("name").isEmpty() && r.me != null ? r.me.name : r.f("name"));
        for (Map.Entry<String, String> e : r.f.entrySet())
            if (!e.getKey().equals("csrf_token")) o.fields.put(e.getKey(), e.getValue());
        if (s.calc) { o.amount = amount; o.fee = fee(amount); }
        for (String k : r.files.keySet()) o.fields.put(k, r.files.get(k)[0] + " (" + r.fileBytes.get(k).length + " bytes)");
        r.s.opened.add(o.code);
        return o.priced ? payPage(r, o) : trackPage(r, o);
    }

    static final String[][] METHODS = {{"vodafone_cash", "فودافون كاش", "01011112222"}, {"instapay", "إنستاباي", "01033334444"}};

    String pay(Req r) { return gated(r, "pay.php", "الدفع", o -> payPage(r, o)); }

    String payPage(Req r, Order o) {
        StringBuilder m = new StringBuilder("<h1>ادفع طلبك</h1><p>رقم الطلب <span class=\"code\">").append(o.code).append("</span></p>");
        for (String[] t : METHODS) m.append("<div class=\"pay-target\"><div>").append(t[1]).append("</div><div>").append(t[2]).append("</div></div>");
        m.append("<form method=\"post\" action=\"submit-payment.php\" enctype=\"multipart/form-data\">").append(csrfInput(r))
                .append("<input type=\"hidden\" name=\"order_code\" value=\"").append(o.code).append("\">")
                .append("<input type=\"hidden\" name=\"amount\" value=\"").append(money(o.amount + o.fee).replace(" ج.م", "")).append("\">")
                .append("<select name=\"method\">");
        for (String[] t : METHODS) m.append("<option value=\"").append(t[0]).append("\">").append(t[1]).append("</option>");
        m.append("</select><input type=\"file\" name=\"proof[]\" multiple><input name=\"reference_no\"><textarea name=\"note\"></textarea>")
                .append("<button>ابعت</button></form>");
        return page("الدفع للطلب " + o.code, m.toString(), r);
    }

    String submitPayment(Req r) {
        Order o = orders.get(r.f("order_code"));
        if (!r.post() || o == null) return null;
        String g = gate(r, o, "pay.php");
        if (g != null) return g;
        String method = null;
        for (String[] t : METHODS) if (t[0].equals(r.f("method"))) method = t[1];
        if (!csrfOk(r) || method == null || r.files.isEmpty() || o.stage != 1)
            return page("الدفع", "<div class=\"alert alert-error\">الإثبات ماتقبلش، راجع البيانات</div>", r);
        for (byte[] b : r.fileBytes.values()) o.proofs.add(b);
        o.payMethod = method;
        o.payRef = r.f("reference_no");
        o.stage = 2;
        event(o, "وصلنا إثبات الدفع لطلب " + o.code, "بنراجع الدفع دلوقتي");
        return trackPage(r, o);
    }

    static void info(StringBuilder m, String label, String value) {
        if (value == null || value.isEmpty()) return;
        m.append("<div class=\"info-row\"><div>").append(label).append("</div><div>").append(esc(value)).append("</div></div>");
    }

    void docs(StringBuilder m, Req r, Order o) {
        if (o.docs.isEmpty()) return;
        m.append("<section id=\"v18-docs\">");
        for (Doc d : o.docs) {
            m.append("<div class=\"v18-doc\"><h4>📎 محتاجين منك مستند: ").append(esc(d.title)).append("</h4>")
                    .append("<div class=\"v18-doc-state\">").append(d.file == null ? "مستني الرفع" : "اترفع: " + esc(d.fileName)).append("</div>");
            if (d.note != null) m.append("<p>").append(esc(d.note)).append("</p>");
            if (d.file == null)
                m.append("<form method=\"post\" action=\"upload-doc.php\" enctype=\"multipart/form-data\">").append(csrfInput(r))
                        .append("<input type=\"hidden\" name=\"order_code\" value=\"").append(o.code).append("\">")
                        .append("<input type=\"hidden\" name=\"request_id\" value=\"").append(d.id).append("\">")
                        .append("<input type=\"file\" name=\"doc_file\" accept=\"image/*,application/pdf\"><button>ارفع</button></form>");
            m.append("</div>");
        }
        m.append("</section>");
    }

    /* ---------------- orders and sessions ---------------- */

    /** A new order under a fresh 8-digit code. */
    public synchronized Order newOrder(Service s, String owner, String phone, String name) {
        Order o = new Order();
        do o.code = String.valueOf(10_000_000 + rnd.nextInt(90_000_000)); while (orders.containsKey(o.code));
        o.slug = s.slug; o.owner = owner; o.phone = phone; o.name = name;
        o.priced = !s.afterReview;
        o.stage = o.priced ? 1 : 0;
        if (s.price != null) o.amount = s.price;
        orders.put(o.code, o);
        return o;
    }

    /** Places an order of service slug for an account (owner) or a guest (owner null); its code. */
    public String placeOrder(String slug, String owner, String phone) {
        Account a = owner == null ? null : accounts.get(owner);
        return newOrder(serviceBySlug(slug), owner, phone, a != null ? a.name : "ضيف").code;
    }

    /** Lets the session whose cookie jar is given see a guest order, as its phone's last digits do. */
    public void confirm(String cookieJar, String code) {
        sessions.get(match("sid=([0-9a-f]+)", cookieJar)).opened.add(code);
    }

    /** Signs in the session whose cookie jar is given, as the site's login does. */
    public void signIn(String cookieJar, String phone) {
        sessions.get(match("sid=([0-9a-f]+)", cookieJar)).phone = phone;
    }

    /* ---------------- the staff's actions ---------------- */

    /**
     * Publishes an app version: its APK (this app's package, built by aapt) and the update file
     * naming it; a wrong hash makes the file's sha256 not match the APK.
     */
    public synchronized void publish(int code, String name, int min, boolean wrongHash) throws Exception {
        byte[] bytes = new byte[0];
        if (code > 1) {
            File dir = new File("target/stub-update");
            dir.mkdirs();
            File man = new File(dir, "AndroidManifest.xml"), out = new File(dir, "app-" + code + ".apk");
            java.nio.file.Files.writeString(man.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                    + "package=\"online.zenvolix.app\" android:versionCode=\"" + code + "\" android:versionName=\"" + name + "\"/>");
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", man.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
            bytes = java.nio.file.Files.readAllBytes(out.toPath());
        }
        apk = bytes;
        StringBuilder sha = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        if (wrongHash) sha.replace(0, 4, sha.charAt(0) == '0' ? "1111" : "0000");
        manifest = "{\"versionCode\":" + code + ",\"versionName\":" + json(name) + ",\"minVersionCode\":" + min
                + ",\"url\":\"https://drive.google.com/uc?export=download&id=apk\",\"sha256\":\"" + sha
                + "\",\"notes\":\"تحسينات في التتبع وسرعة أكبر\"}";
    }

    public synchronized String lastCode() {
        Order last = null;
        for (Order o : orders.values()) if (last == null || o.created >= last.created) last = o;
        return last == null ? null : last.code;
    }

    public synchronized void staffStatus(String code, int stage) {
        Order o = orders.get(code);
        o.stage = stage;
        o.priced = true;
        event(o, "طلبك " + code + " اتغيرت حالته", "الحالة دلوقتي: " + status(o));
    }

    public synchronized void staffCancel(String code) {
        Order o = orders.get(code);
        o.cancelled = true;
        event(o, "طلبك " + code + " اتلغى", "كلمنا لو عندك سؤال");
    }

    public synchronized void staffPrice(String code, double price) {
        Order o = orders.get(code);
        o.amount = price;
        o.priced = true;
        o.stage = 1;
        event(o, "طلبك " + code + " اتسعّر", "المبلغ " + money(price) + " — بانتظار الدفع");
    }

    public synchronized void staffDoc(String code, String title) {
        Order o = orders.get(code);
        Doc d = new Doc();
        d.id = o.docs.size() + 1;
        d.title = title;
        d.note = "صورة واضحة من غير قص";
        o.docs.add(d);
        event(o, "مطلوب مستند لطلب " + code, "ارفع " + title + " من صفحة الطلب");
    }

    public synchronized void staffReply(String code, String text) {
        Order o = orders.get(code);
        Msg g = new Msg();
        g.staff = true; g.text = text; g.time = now();
        o.msgs.add(g);
        event(o, "رد جديد على طلب " + code, text);
    }

    public synchronized void staffDeliver(String code) {
        Order o = orders.get(code);
        o.stage = 4;
        String url = "/img/delivery-" + code + ".png";
        images.put(url, png(0x16a34a));
        o.deliveryImages.add(url);
        o.stageImages.add(new String[]{"4", url, "صورة التسليم"});
        event(o, "تم تسليم طلبك " + code, "افتح الطلب وشوف ملف التسليم");
    }

    void event(Order o, String title, String body) {
        if (o.owner == null) return;
        Event e = new Event();
        e.id = events.size() + 1;
        e.phone = o.owner; e.code = o.code; e.title = title; e.body = body; e.time = now();
        events.add(e);
    }

    /* ---------------- helpers ---------------- */

    static String now() { return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date()); }

    static String money(double v) {
        return (v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v)) + " ج.م";
    }

    String hex(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String match(String regex, String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.DOTALL).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 24x24 PNG of one solid colour (service icons and delivery files). */
    static byte[] png(int rgb) {
        try {
            int w = 24;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < w; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) { raw.write(rgb >> 16 & 255); raw.write(rgb >> 8 & 255); raw.write(rgb & 255); }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            byte[] buf = new byte[8192];
            int n = d.deflate(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) c.getValue()).array());
    }
}
