/*
 * Checks a remote JSON manifest for a newer build, caches the result in prefs, offers it as a
 * home-screen card or dialog, then downloads, verifies and passes the APK to the system installer.
 * Checks start in auto or manual, go through newer and fetch, and store their result under
 * "upd_avail" with a timestamp under "upd_checked". fillCard and pending read that cached copy
 * back without network. prompt leads to download, which checks the SHA-256 hash and package name
 * before firing the install intent. Network work runs on a.bg, and every UI change goes back
 * through a.ui.
 */
package online.zenvolix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.function.Consumer;

import org.json.JSONObject;

/** فحص التحديثات + تحميل/تثبيت APK مع إذن مصادر خارجية */
public class Updater {
    static final String MANIFEST = "https://drive.google.com/uc?export=download&id=1RYSlBrA6_bch21h9GeIhh5SCFnJxl68p";
    /**
     * Throttle interval in milliseconds: 20 * 60,000 = 1,200,000, which is twenty minutes.
     */
    static final long EVERY = 20 * 60_000;

    static int installedCode(MainActivity a) {
        try {
            PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // On API 28+ the long version code is cast to int, which keeps only its low 32 bits.
            // On any failure the method returns 0, so any manifest versionCode above 0 counts as
            // newer.
            return (int) (Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode);
        } catch (Exception e) { return 0; }
    }

    static String installedName(MainActivity a) {
        // The empty string on failure only ever ends up in the "already up to date" message.
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /** المصدر لازم يكون https ومن نطاقنا أو نطاقات تحميل جوجل */
    static boolean allowedHost(String u) {
        try {
            URL url = new URL(u);
            if (!"https".equals(url.getProtocol())) return false;
            String h = url.getHost();
            // Hosts must match exactly or end with a dot-prefixed suffix, so only true subdomains
            // pass the endsWith checks.
            return h.equals("drive.google.com") || h.equals("drive.usercontent.google.com")
                || h.equals("docs.google.com") || h.endsWith(".googleusercontent.com")
                || h.equals("updates-site.example") || h.endsWith(".updates-site.example");
        } catch (Exception e) { return false; }
    }

    /** تحميل بمتابعة التوجيهات يدويًا عشان كل عنوان في السلسلة يتفحص بـ allowedHost */
    static byte[] fetch(String u, int cap) throws Exception {
        // Makes at most six requests, which is the first URL plus five redirects. A sixth redirect
        // ends the loop with "redirects".
        for (int hop = 0; hop < 6; hop++) {
            if (!allowedHost(u)) throw new Exception("host");
            HttpURLConnection hc = (HttpURLConnection) new URL(u).openConnection();
            hc.setConnectTimeout(20000); hc.setReadTimeout(30000);
            // Redirects are followed by hand so that each Location target is checked by
            // allowedHost at the top of the next hop.
            hc.setInstanceFollowRedirects(false);
            hc.setRequestProperty("User-Agent", "SampleApp-updater");
            int code = hc.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = hc.getHeaderField("Location");
                hc.disconnect();
                if (loc == null) throw new Exception("redirect");
                // A relative Location is resolved against the current URL, so "/file" stays on the
                // same host.
                u = new URL(new URL(u), loc).toString();
                continue;
            }
            // Any status that is neither 3xx nor 200 fails, including other 2xx codes.
            if (code != 200) { hc.disconnect(); throw new Exception("http " + code); }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = hc.getInputStream();
            byte[] b = new byte[16384]; int n;
            // A failed read or the size cap still disconnects, which closes the socket.
            try {
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                    // The cap is checked after each chunk is written, so the buffer can pass cap by
                    // up to 16383 bytes before the method throws.
                    if (buf.size() > cap) throw new Exception("size");
                }
            } finally { hc.disconnect(); }
            return buf.toByteArray();
        }
        throw new Exception("redirects");
    }

    /** ابحث عن نسخة أحدث؛ ترجّع المانيفست أو null لو مفيش جديد */
    static JSONObject newer(MainActivity a) throws Exception {
        // Manifest bodies larger than 64 KiB are refused.
        byte[] raw = fetch(MANIFEST, 65536);
        String body = new String(raw, "UTF-8").trim();
        if (!body.startsWith("{")) throw new Exception("not json");
        JSONObject j = new JSONObject(body);
        // A manifest that is not newer returns null before url and sha256 are checked, so an old
        // but malformed manifest counts as no update rather than an error.
        if (j.optInt("versionCode", 0) <= installedCode(a)) return null;
        // 64 is the length of a SHA-256 digest written as hex.
        if (j.optString("url").isEmpty() || j.optString("sha256").length() != 64)
            throw new Exception("manifest");
        return j;
    }

    /**
     * true لو فيه نسخة أحدث **لازم تنزيلها** (إلزامي): minVersionCode أعلى من الإصدار المثبّت،
     * والمانيفست صالح (url موجود و sha256 من 64 حرف).
     */
    static boolean mustUpdate(JSONObject j, int installed) {
        // Example with installed = 10: minVersionCode 12 and versionCode 13 give true.
        // minVersionCode 10 gives false because it must be strictly higher.
        return j.optInt("minVersionCode", 0) > installed
            && j.optInt("versionCode", 0) > installed
            && !j.optString("url").isEmpty()
            && j.optString("sha256").length() == 64;
    }

    /**
     * يجلب المانيفست ويرجّعه بس لو التحديث **إلزامي** (minVersionCode أعلى من المُثبّت)؛
     * غير كده null.
     */
    static JSONObject required(MainActivity a) throws Exception {
        byte[] raw = fetch(MANIFEST, 65536);
        String body = new String(raw, "UTF-8").trim();
        if (!body.startsWith("{")) throw new Exception("not json");
        JSONObject j = new JSONObject(body);
        // Unlike newer, a malformed manifest here yields null instead of an exception.
        return mustUpdate(j, installedCode(a)) ? j : null;
    }

    /** فحص في الخلفية مرة على الأكثر كل ٢٠ دقيقة — بيحفظ اللي وُجد وبعدين يشغّل onAvail */
    public static void auto(MainActivity a, Runnable onAvail) {
        // upd_checked is only written after a successful check, so a failed check is retried on
        // the next call instead of waiting twenty minutes.
        if (System.currentTimeMillis() - a.prefs.getLong("upd_checked", 0) < EVERY) return;
        a.bg(() -> {
            try {
                JSONObject j = newer(a);
                a.prefs.edit().putLong("upd_checked", System.currentTimeMillis())
                    .putString("upd_avail", j == null ? null : j.toString()).apply();
                // onAvail runs after every successful check, even when nothing newer was found.
                if (onAvail != null) a.ui(onAvail);
            } catch (Exception ignored) {}
        });
    }

    /** كارت "فيه تحديث" في الصفحة الرئيسية لو فيه نسخة جاية */
    public static void fillCard(MainActivity a, LinearLayout wrap) {
        // Clearing the container first keeps repeated calls from stacking cards.
        wrap.removeAllViews();
        JSONObject u = pending(a);
        if (u == null) return;
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 18)));
        c.setPadding(Ui.dp(a, 16), Ui.dp(a, 14), Ui.dp(a, 16), Ui.dp(a, 14));
        c.addView(Ui.tv(a, "فيه نسخة جديدة من التطبيق (" + u.optString("versionName") + ")", 14, Ui.TEXT, true));
        c.addView(Ui.tv(a, "اضغط عشان تحدّث.", 12, Ui.MUTED, false),
            Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        c.setOnClickListener(vv -> prompt(a, u));
        wrap.addView(c, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
    }

    public static void manual(MainActivity a) {
        a.toast("بندوّر على تحديث...");
        a.bg(() -> {
            try {
                JSONObject j = newer(a);
                // This records the same prefs as auto, so a manual check also resets the throttle
                // and refreshes the card.
                a.prefs.edit().putLong("upd_checked", System.currentTimeMillis())
                    .putString("upd_avail", j == null ? null : j.toString()).apply();
                if (j == null) a.ui(() -> a.dialog("التطبيق محدّث",
                    "أنت على آخر نسخة (" + installedName(a) + ")."));
                else a.ui(() -> prompt(a, j));
            } catch (Exception e) {
                // Every failure gets this one message, whether it is a host, size, HTTP or parse
                // error.
                a.ui(() -> a.dialog("مقدرناش نتأكد من التحديث",
                    "مفيش مصدر تحديثات متاح دلوقتي أو النت ضعيف. جرب بعدين."));
            }
        });
    }

    public static JSONObject pending(MainActivity a) {
        try {
            String s = a.prefs.getString("upd_avail", null);
            if (s == null) return null;
            JSONObject j = new JSONObject(s);
            // Comparing against the installed code again means a cached entry becomes invisible
            // once that version is installed. Corrupt JSON yields null.
            return j.optInt("versionCode", 0) > installedCode(a) ? j : null;
        } catch (Exception e) { return null; }
    }

    public static void prompt(MainActivity a, JSONObject u) {
        String notes = u.optString("notes", "");
        new AlertDialog.Builder(a)
            .setTitle("فيه نسخة جديدة " + u.optString("versionName"))
            .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                + "هنحمّلها ونتأكد منها قبل التثبيت.")
            .setPositiveButton("حمّل وثبّت", (d, w) -> download(a, u))
            .setNegativeButton("بعدين", null).show();
    }

    /** تحميل + تحقق hash + فتح المثبّت. إذن التثبيت من مصادر خارجية لازم يكون متفعّل للتطبيق */
    static void download(MainActivity a, JSONObject u) { download(a, u, null); }

    /** النسخة الكاملة: لو onFail != null الرسائل بتترجع للمستدعي بدل شاشة التحميل */
    static void download(MainActivity a, JSONObject u, Consumer<String> onFail) {
        // On API 26+ the app needs its per-app install permission. Without it, the code opens that
        // settings screen and returns, and the user has to start the download again.
        if (Build.VERSION.SDK_INT >= 26
                && !a.getPackageManager().canRequestPackageInstalls()) {
            if (onFail != null) onFail.accept("فعّل إذن التثبيت من الإعدادات وارجع اضغط حدّث الآن.");
            a.dialog("محتاجين إذن التثبيت",
                "هنفتحلك الإعدادات. فعّل \"السماح من هذا المصدر\" لتطبيقنا وارجع واضغط تحديث تاني.");
            try { a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + a.getPackageName()))); } catch (Exception ignored) {}
            return;
        }
        // The loading screen is shown only when no onFail callback takes over the messaging.
        if (onFail == null) a.setScreenDirect(a.loading("بنحمّل التحديث..."));
        a.bg(() -> {
            try {
                String loc = u.getString("url");
                File dir = new File(a.getCacheDir(), "updates"); dir.mkdirs();
                // The fixed file name means each download overwrites the previous one.
                File apk = new File(dir, "update.apk");
                // The APK size cap is 60 * 1024 * 1024 = 62,914,560 bytes.
                byte[] data = fetch(loc, 60 * 1024 * 1024);
                // Hashing the bytes held in memory means a file that fails the check is never
                // written to disk.
                String got = hex(MessageDigest.getInstance("SHA-256").digest(data));
                // equalsIgnoreCase is needed because hex emits lowercase while the manifest value
                // may be uppercase.
                if (!got.equalsIgnoreCase(u.getString("sha256"))) throw new Exception("sha");
                try (FileOutputStream fo = new FileOutputStream(apk)) { fo.write(data); }
                PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                // The archive must parse and carry this app's own package name. Otherwise it is
                // rejected before the installer opens.
                if (pi == null || !a.getPackageName().equals(pi.packageName))
                    throw new Exception("pkg");
                a.ui(() -> {
                    // The app navigates home before launching the installer, so it is on home once
                    // the user leaves the installer.
                    if (onFail == null) a.navRoot(a::showHomeFirst);
                    else onFail.accept("لو شاشة التثبيت ما ظهرتش اضغط حدّث الآن تاني.");
                    Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".updates", apk);
                    Intent i = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { a.startActivity(i); }
                    catch (Exception e) { a.dialog("التثبيت مش شغال", "مقدرناش نفتح المثبّت."); }
                });
            } catch (Exception e) {
                // Only a hash mismatch gets its own explanation. Network, size, package and I/O
                // failures share the generic text.
                String why = "sha".equals(e.getMessage())
                    ? "الملف اللي نزل مش مطابق للنسخة المتوقعة، فمش هنثبّته."
                    : "التحميل فشل. اتأكد من النت وجرب تاني.";
                a.ui(() -> {
                    if (onFail == null) a.navRoot(a::showHomeFirst);
                    else onFail.accept("التحديث ما تمش. اتأكد من النت واضغط تاني.");
                    a.dialog("التحديث ما تمش", why);
                });
            }
        });
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x formats a negative byte as its unsigned value, so -1 becomes "ff", and a 32-byte
        // digest gives 64 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
