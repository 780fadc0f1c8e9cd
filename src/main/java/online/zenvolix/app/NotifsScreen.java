package online.zenvolix.app;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الإشعارات داخل التطبيق — نفس مصدر صفحة المتصفح (account-notifications.php).
 */
public class NotifsScreen {

    public static void show(final MainActivity a) {
        a.setScreenDirect(a.loading("بنجيب الإشعارات..."));
        a.bg(() -> {
            try {
                // بنلم اللي رجع من السيرفر مع السجل المحفوظ على الجهاز (merge())
                // عشان الإشعارات الأقدم ما تختفيش من الشاشة.
                String body = a.api.get("https://services.example/account-notifications.php?ajax=1");
                JSONObject j = new JSONObject(body);
                // Server items keep their own read flag. Items recovered only from history come
                // back marked read and old.
                j.put("items", merge(a.prefs, j.optJSONArray("items")));
                a.ui(() -> render(a, j));
            } catch (Exception e) {
                // نرجع آخر سجل محفوظ على الجهاز لو فيه، أفضل من شاشة
                // فشل فاضية تماماً.
                JSONArray cached = merge(a.prefs, null);
                if (cached.length() > 0) {
                    try {
                        JSONObject fallback = new JSONObject();
                        fallback.put("items", cached);
                        a.ui(() -> render(a, fallback, true));
                        return;
                    } catch (Exception ignored) {}
                }
                a.showError("الإشعارات مش راضية تتحمل", a.errText(e), () -> show(a));
            }
        });
    }

    /**
     * The cap applies both to the returned list and to what is written back to notif_hist.
     */
    static final int MAX_HIST = 150;

    /**
     * بيلم إشعارات السيرفر مع اللي كنا حافظينها قبل كده على الجهاز ده — عشان
     * مش تختفيش إشعارات كنت قريتها. بيرجع الدمج مرتب من الأحدث (id أكبر = أحدث
     * عند السيرفر) ويسجلّه.
     */
    public static synchronized JSONArray merge(SharedPreferences prefs, JSONArray server) {
        JSONArray out = new JSONArray();
        try {
            LinkedHashMap<Long, JSONObject> byId = new LinkedHashMap<>();
            if (server != null) for (int i = 0; i < server.length(); i++) {
                JSONObject it = server.optJSONObject(i);
                if (it == null || it.optLong("id", -1) < 0) continue;
                byId.put(it.optLong("id"), it);
            }
            String hist = prefs.getString("notif_hist", null);
            if (hist != null) {
                JSONArray h = new JSONArray(hist);
                for (int i = 0; i < h.length(); i++) {
                    JSONObject it = h.optJSONObject(i);
                    if (it == null) continue;
                    long id = it.optLong("id", -1);
                    if (id < 0 || byId.containsKey(id)) continue; // موجود في رد السيرفر، نسخة السيرفر أولى
                    it.put("read", true); // لو بيظهر تاني من السجل، نعرضه مقروء
                    it.put("old", true);  // وسم "سابق" عشان يتميز عن الإشعارات الجديدة في الشاشة
                    byId.put(id, it);
                }
            }
            ArrayList<JSONObject> all = new ArrayList<>(byId.values());
            // Sorted newest first by id. Keys in the map are unique, so ties cannot occur.
            Collections.sort(all, (x, y) -> Long.compare(y.optLong("id"), x.optLong("id")));
            for (int i = 0; i < all.size() && i < MAX_HIST; i++) out.put(all.get(i));

            // بنسجل الحقول الأساسية بس، من غير read/old.
            JSONArray saved = new JSONArray();
            for (int i = 0; i < out.length(); i++) {
                JSONObject it = out.getJSONObject(i);
                JSONObject clean = new JSONObject();
                clean.put("id", it.optLong("id"));
                clean.put("title", it.optString("title"));
                clean.put("body", it.optString("body"));
                clean.put("time", it.optString("time"));
                saved.put(clean);
            }
            prefs.edit().putString("notif_hist", saved.toString()).apply();
        } catch (Exception ignored) {}
        return out;
    }

    static void render(MainActivity a, JSONObject j) { render(a, j, false); }

    static void render(MainActivity a, JSONObject j, boolean offline) {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        TextView title = Ui.tv(a, "الإشعارات", 20, Ui.TEXT, true);
        title.setPadding(0, 0, 0, Ui.dp(a, 4));
        root.addView(title);
        if (offline) {
            TextView note = Ui.tv(a, "مفيش اتصال. ده آخر سجل محفوظ على جهازك.", 12, Ui.AMBER, true);
            note.setBackground(Ui.round(0xFFFFF7E6, Ui.dp(a, 12)));
            note.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            root.addView(note, Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, Ui.dp(a, 12)));
        }

        JSONArray items = j.optJSONArray("items");
        if (items == null || items.length() == 0) {
            LinearLayout empty = Ui.card(a);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            View bellIcon = Icons.view(a, "bell", Ui.MUTED, 44);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            plp.setMargins(0, Ui.dp(a, 6), 0, Ui.dp(a, 10));
            empty.addView(bellIcon, plp);
            empty.addView(Ui.tv(a, "مفيش إشعارات لسه. أول ما حالة أي طلب تتغير أو الرد عليك هيظهر هنا.", 14, Ui.MUTED, false));
            root.addView(empty);
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                long id = it.optLong("id", -1);
                // A missing read flag renders as read, with no outline.
                boolean isRead = it.optBoolean("read", true);
                LinearLayout card = Ui.card(a);
                // حد بنفسجي رفيع حوالين اللي لسه مقروش هو كل الفرق بين الجديد والسابق.
                if (!isRead) card.setBackground(Ui.outline(Ui.PURPLE, Ui.dp(a, 1), Ui.dp(a, 16)));
                card.addView(Ui.tv(a, it.optString("title"), 15, Ui.TEXT, true));
                String body = it.optString("body", "");
                if (!body.isEmpty()) {
                    TextView tb = Ui.tv(a, body, 13, Ui.MUTED, false);
                    card.addView(tb, Ui.lp(-1, -2, 0, Ui.dp(a, 3), 0, 0));
                }
                String time = it.optString("time", "");
                if (!time.isEmpty()) {
                    TextView tm = Ui.tv(a, time, 11, Ui.MUTED, false);
                    card.addView(tm, Ui.lp(-1, -2, 0, Ui.dp(a, 6), 0, 0));
                }
                // open() ignores negative ids, so a card whose item has no id does nothing when
                // tapped.
                card.setOnClickListener(x -> open(a, id));
                root.addView(card);
            }
        }

        Button refresh = Ui.btnOutline(a, "تحديث");
        refresh.setOnClickListener(x -> show(a));
        root.addView(refresh, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout shell = a.shell("الإشعارات");
        // Height 0 with weight 1 makes the scroll area fill the space the shell leaves.
        shell.addView(a.refreshable(a.wrap(root), () -> show(a)), new LinearLayout.LayoutParams(-1, 0, 1));
        a.setScreenDirect(shell);
    }

    /** بينقل المستخدم لصفحة الإشعار المعني ويطلّع حالة الطلب. */
    static void open(final MainActivity a, long id) {
        if (id < 0) return;
        a.setScreenDirect(a.loading("..."));
        a.bg(() -> {
            try {
                // The go= response itself is parsed as the tracking page when it holds the order's
                // code element.
                String body = a.api.get("https://services.example/account-notifications.php?go=" + id);
                String code = Html.match("class=\"code\">\\s*(\\d+)\\s*<", body);
                // Tries the code element first, then any tracking link, whose order is then loaded
                // from the tracking page. With neither, it returns to the list.
                final boolean isPage = code != null;
                if (code == null) code = Html.match("track\\.php\\?code=(\\d+)", body);
                if (code == null) { a.ui(() -> show(a)); return; }
                final String c = code;
                if (!isPage) { a.ui(() -> TrackScreen.load(a, c)); return; }
                Models.TrackPage tp = Parser.trackPage(body, c);
                a.ui(() -> TrackScreen.render(a, tp));
            } catch (Exception e) { a.ui(() -> show(a)); }
        });
    }
}
