/*
 * Sends the app's HTTP requests with one shared cookie jar and keeps that jar in preferences. Each
 * public request method builds a body, if any, and hands it to send, which follows redirects by
 * hand, sends the jar as a Cookie header on every hop and passes every Set-Cookie answer to keep.
 * keep updates the in-memory jar and then writes it back, either plain or through BioLock.encrypt,
 * but only while loaded is true. reload and loadBlob decide which of those states holds. Every
 * request that returns text also passes through text, which records a maintenance page into the
 * static maint.
 */
package online.zenvolix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the site. Every host the app names is one site, so one cookie jar serves all of
 * them. The jar is kept in the "api" prefs under "cookies", or encrypted under "bio_cookies"
 * while the biometric lock is armed.
 */
public class Api {
    /** Text of the last maintenance page the site answered, else null. */
    public static volatile String maint;

    /**
     * Answer of probe: the status code and the body decoded as UTF-8, error bodies included.
     */
    public static class Res {
        public int code;
        public String body;
    }

    public static class FilePart {
        final String field, fileName, mime;
        final byte[] bytes;

        public FilePart(String field, String fileName, String mime, byte[] bytes) {
            this.field = field; this.fileName = fileName; this.mime = mime; this.bytes = bytes;
        }
    }

    private final SharedPreferences prefs;
    /**
     * Cookie name to value. LinkedHashMap keeps first-insertion order, so the Cookie header lists
     * names in the order they first arrived and an updated value keeps its place.
     */
    private final Map<String, String> jar = new LinkedHashMap<>();
    /** False while the lock keeps the jar encrypted and out of reach: this client then stores nothing. */
    private boolean loaded;

    public Api(Context c) {
        prefs = BioLock.apiPrefs(c);
        reload();
    }

    /** Re-reads the plain jar from the prefs (an armed lock keeps it out of reach). */
    public synchronized void reload() {
        jar.clear();
        // The stored plain string is still parsed when the lock is armed, so the jar works in
        // memory, but keep will not write it back until loadBlob sets loaded.
        loaded = !BioLock.isArmed(prefs);
        parse(prefs.getString("cookies", ""));
    }

    /** Loads a jar decrypted from the armed lock's blob. */
    public synchronized void loadBlob(String plain) {
        jar.clear();
        loaded = true;
        parse(plain);
    }

    public synchronized void clearSession() {
        jar.clear();
        // Only the plain copy in prefs is removed; loaded keeps its current value.
        prefs.edit().remove("cookies").apply();
    }

    private void parse(String header) {
        // Splits a Cookie-style string, so "a=1; b=2" gives a→1 and b→2. Pieces with no '=' or
        // with '=' first are skipped, and a repeated name keeps its last value.
        for (String c : header.split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0) jar.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
        }
    }

    private synchronized String cookieHeader() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            if (b.length() > 0) b.append("; ");
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    private synchronized void keep(List<String> setCookies) {
        for (String sc : setCookies) {
            // Only the name=value before the first ';' is stored; attributes such as Path or
            // Expires matter only through the max-age check below.
            String pair = sc.split(";", 2)[0];
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String name = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
            // An empty value or "max-age=0" anywhere in the header deletes the cookie, so both
            // "sid=; Path=/" and "sid=x; Max-Age=0" remove sid.
            boolean gone = value.isEmpty() || sc.toLowerCase().contains("max-age=0");
            if (gone) jar.remove(name); else jar.put(name, value);
        }
        // The jar has already changed in memory; only persisting is skipped.
        if (!loaded) return;
        String all = cookieHeader();
        if (BioLock.isArmed(prefs)) {
            String enc = BioLock.encrypt(all);
            // When encryption gives null, the stored blob keeps its old value.
            if (enc != null) prefs.edit().putString("bio_cookies", enc).apply();
        } else {
            prefs.edit().putString("cookies", all).apply();
        }
    }

    public String get(String url) throws IOException {
        return text(send(url, null, null, true));
    }

    public String post(String url, List<String[]> fields) throws IOException {
        // Fields are encoded by form; if the answer redirects, send repeats the request as a GET.
        byte[] body = form(fields).getBytes(StandardCharsets.UTF_8);
        return text(send(url, "application/x-www-form-urlencoded; charset=UTF-8", body, true));
    }

    public String postFiles(String url, List<String[]> fields, List<FilePart> files) throws IOException {
        // The boundary is a fixed prefix plus the hex nanoTime, for example "----app1f3a9c";
        // names, file names and values are written as given.
        String boundary = "----app" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String[] f : fields) {
            b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n"
                    + (f[1] == null ? "" : f[1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (FilePart p : files) {
            b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.field
                    + "\"; filename=\"" + p.fileName + "\"\r\nContent-Type: " + p.mime + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            b.write(p.bytes);
            b.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter ends the body; with no fields and no files the body is this line
        // alone.
        b.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return text(send(url, "multipart/form-data; boundary=" + boundary, b.toByteArray(), true));
    }

    public byte[] getBytes(String url) throws IOException {
        // Raw bytes for images and other binary bodies; maint is not touched here.
        return send(url, null, null, true).body;
    }

    /** Like get, but an HTTP error is answered, not thrown. */
    public Res probe(String url) throws IOException {
        // With throwOnError false, 4xx and 5xx answers are returned; network failures still throw.
        Raw r = send(url, null, null, false);
        Res res = new Res();
        res.code = r.code;
        res.body = new String(r.body, StandardCharsets.UTF_8);
        return res;
    }

    static String form(List<String[]> fields) {
        StringBuilder s = new StringBuilder();
        for (String[] f : fields) {
            if (s.length() > 0) s.append('&');
            // Example: {"q","a b"} and {"n",null} give "q=a+b&n="; a null value is sent as empty.
            s.append(URLEncoder.encode(f[0], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(f[1] == null ? "" : f[1], StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    private static class Raw {
        int code;
        byte[] body;
    }

    private static String text(Raw r) {
        String s = new String(r.body, StandardCharsets.UTF_8);
        // Set on every text answer: a page containing "maint-card" stores its visible text, and
        // any other answer resets maint to null. Script, style and head blocks are removed first
        // so their contents are left out.
        maint = s.contains("maint-card") ? Html.strip(s.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", "")) : null;
        return s;
    }

    /** One request, following redirects by hand so that every answer's cookies are kept. */
    private Raw send(String url, String type, byte[] body, boolean throwOnError) throws IOException {
        try {
            String at = url;
            // At most 8 redirects are followed; a ninth 3xx falls through the check below and is
            // returned as the answer itself.
            for (int hops = 0; ; hops++) {
                HttpURLConnection c = (HttpURLConnection) new URL(at).openConnection();
                // Automatic redirects are off so that each hop's Set-Cookie headers reach keep.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Rebuilt on every hop, so a cookie set by a redirect answer is sent with the next
                // request.
                String ck = cookieHeader();
                if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
                if (body != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", type);
                    // A fixed length streams the body without buffering and sets Content-Length
                    // from body.length.
                    c.setFixedLengthStreamingMode(body.length);
                    try (OutputStream o = c.getOutputStream()) { o.write(body); }
                }
                Raw r = new Raw();
                r.code = c.getResponseCode();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                    if ("Set-Cookie".equalsIgnoreCase(h.getKey())) keep(h.getValue());
                String loc = c.getHeaderField("Location");
                if (r.code >= 300 && r.code < 400 && loc != null && hops < 8) {
                    c.disconnect();
                    // Location is resolved against the current URL, so relative paths work.
                    at = new URL(new URL(at), loc).toString();
                    // A redirect after a post is followed with a get, as browsers do.
                    body = null;
                    continue;
                }
                // getErrorStream can be null, and then the body stays empty.
                InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) try (InputStream i = in) { i.transferTo(out); }
                r.body = out.toByteArray();
                // Thrown only after cookies were kept and the body read; the message names the
                // last URL in the redirect chain.
                if (r.code >= 400 && throwOnError) throw new IOException("HTTP " + r.code + " " + at);
                return r;
            }
        } catch (IOException e) {
            // Logged with the URL first asked for, then the same exception is rethrown, HTTP
            // errors included.
            Diag.err(url, e);
            throw e;
        }
    }
}
