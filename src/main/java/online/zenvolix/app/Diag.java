/*
 * Builds a plain-text diagnostics report that the user can read, share or copy. err records recent
 * request failures in a small shared list. On a background thread, run gathers the app version,
 * device, connection state from net, data saver mode and the maintenance flag. It adds timed
 * probes of three public pages, the update file check and the recorded errors, then passes the
 * text to show on the UI thread. show displays it in a scrollable dialog with buttons to share it
 * through the system chooser, copy it, or close.
 */
package online.zenvolix.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * "Report a problem": gathers app, device and network details, live checks of
 * a few public pages and the update file, plus the last read errors of this
 * session, into one report.
 *
 * The report leaves the phone only when the user taps Send themselves.
 */
public class Diag {
    /**
     * Shared between err and run, which may run on different threads, so every access locks on the
     * list. It holds at most 8 lines, oldest first.
     */
    private static final ArrayList<String> ERRS = new ArrayList<>();

    /** remembers a failed request in memory, keeping only the last 8 */
    static void err(String url, Exception e) {
        try {
            // Only the URL path is kept, so the host and query string stay out of the report;
            // ".../orders.php?id=5" is stored as "/orders.php". A malformed URL throws here and is
            // swallowed, so err never throws to its caller.
            String path = new URL(url).getPath();
            String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                    + " " + e.getClass().getSimpleName() + " " + path;
            synchronized (ERRS) {
                // Trimming from the front after each add means the ninth entry pushes out the
                // oldest one.
                ERRS.add(line);
                while (ERRS.size() > 8) ERRS.remove(0);
            }
        } catch (Exception ignored) {}
    }

    /** what the network stack reports about the current connection */
    static String net(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            // getActiveNetwork returns null when no network is connected.
            if (n == null) return "no active network";
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc == null) return "unknown";
            StringBuilder s = new StringBuilder();
            // Wi-Fi wins when both transports are present; anything else is reported as "other".
            s.append(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other");
            s.append(", validated=").append(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            // Metered is the negation of NOT_METERED.
            s.append(", metered=").append(!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            s.append(", down=").append(nc.getLinkDownstreamBandwidthKbps()).append("kbps");
            return s.toString();
        } catch (Exception e) { return "error " + e.getClass().getSimpleName(); }
    }

    /** one line per URL: what the client actually got back */
    static String probe(MainActivity m, String path) {
        // The start time is taken before the request, so failures also report how long they took.
        long t = System.currentTimeMillis();
        try {
            Api.Res r = m.api.probe("https://shop.example" + path);
            // A null body counts as empty: length 0, and the missing closing tag adds "page cut
            // short".
            String b = r.body == null ? "" : r.body;
            // Each marker is added only when the body contains that string. A 200 reply without
            // "</html>" reads like "/ -> HTTP 200, 1234 chars, 310ms, page cut short".
            return path + " -> HTTP " + r.code + ", " + b.length() + " chars, "
                    + (System.currentTimeMillis() - t) + "ms"
                    + (b.contains("maint-card") ? ", MAINTENANCE page" : "")
                    + (b.contains("slowAES.decrypt") ? ", anti-bot challenge" : "")
                    + (!b.contains("</html>") ? ", page cut short" : "");
        } catch (Exception e) {
            return path + " -> FAILED " + e.getClass().getSimpleName()
                    + " (" + (System.currentTimeMillis() - t) + "ms)";
        }
    }

    /** is the update manifest itself reading OK from this phone */
    static String manifest(MainActivity m) {
        long t = System.currentTimeMillis();
        try {
            byte[] b = Updater.fetch(Updater.MANIFEST, 65536);
            String s = new String(b, "UTF-8").trim();
            // The first character is checked before parsing, so an HTML error page reads as "not
            // readable" rather than as a JSON exception.
            if (!s.startsWith("{")) return "update file -> not readable (not JSON), " + (System.currentTimeMillis() - t) + "ms";
            JSONObject j = new JSONObject(s);
            // optInt gives 0 when versionCode is missing; min also defaults to 0.
            return "update file -> OK, latest=" + j.optInt("versionCode") + ", min=" + j.optInt("minVersionCode", 0)
                    + ", " + (System.currentTimeMillis() - t) + "ms";
        } catch (Exception e) {
            // String.valueOf turns a null message into "null". The regex keeps only ASCII letters,
            // digits and spaces, so "Unable to resolve host: a.b" becomes "Unable to resolve host
            // ab".
            return "update file -> FAILED " + e.getClass().getSimpleName() + " "
                    + String.valueOf(e.getMessage()).replaceAll("[^A-Za-z0-9 ]", "")
                    + " (" + (System.currentTimeMillis() - t) + "ms)";
        }
    }

    public static void run(MainActivity m) {
        // The toast comes first because the network probes below can take several seconds.
        m.toast("بجهز التقرير، ثواني...");
        m.bg(() -> {
            StringBuilder r = new StringBuilder();
            r.append("Sample Shop app report\n");
            r.append("app: ").append(Updater.installedName(m)).append(" (code ").append(Updater.installedCode(m)).append(")\n");
            r.append("android: ").append(Build.VERSION.RELEASE).append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n");
            r.append("device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            r.append("network: ").append(net(m)).append("\n");
            r.append("data saver mode: ").append(Net.mode(m.prefs))
                    .append(" (saver active=").append(Net.saver(m, m.prefs)).append(")\n");
            // true whenever Api.maint holds any value.
            r.append("site maintenance flag: ").append(Api.maint != null).append("\n");
            r.append("--- live checks (public pages only) ---\n");
            r.append(probe(m, "/")).append("\n");
            r.append(probe(m, "/services.php")).append("\n");
            r.append(probe(m, "/account-login.php")).append("\n");
            r.append(manifest(m)).append("\n");
            r.append("--- last read errors in this session ---\n");
            // Locks while reading so a concurrent err cannot change the list during the loop.
            synchronized (ERRS) {
                if (ERRS.isEmpty()) r.append("none\n");
                else for (String e : ERRS) r.append(e).append("\n");
            }
            String report = r.toString();
            m.ui(() -> show(m, report));
        });
    }

    static void show(MainActivity m, String report) {
        TextView tv = new TextView(m);
        tv.setText(report);
        tv.setTextSize(13);
        // Forced left-to-right so the English report lays out correctly inside a right-to-left
        // interface.
        tv.setTextDirection(View.TEXT_DIRECTION_LTR);
        tv.setTextIsSelectable(true);
        int pad = Ui.dp(m, 20);
        tv.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(m);
        sv.addView(tv);
        new AlertDialog.Builder(m)
                .setTitle("تقرير المشاكل")
                .setView(sv)
                .setPositiveButton("ابعته", (d, w) -> {
                    // ACTION_SEND with plain text goes through a chooser so the user picks the
                    // app. The catch shows a toast when nothing can handle it.
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, report);
                    try { m.startActivity(Intent.createChooser(send, "ابعت التقرير")); }
                    catch (Exception e) { m.toast("مفيش تطبيق للإرسال"); }
                })
                .setNeutralButton("انسخه", (d, w) -> {
                    ((ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("report", report));
                    // Confirms the copy to the clipboard.
                    m.toast("اتنسخ");
                })
                .setNegativeButton("قفل", null)
                .show();
    }
}
