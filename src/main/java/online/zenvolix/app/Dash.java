/*
 * Builds the home screen in two passes that share a snapshot type. show() first draws the snapshot
 * cached in prefs, or a pulsing skeleton when none can be read. A background task then fetches the
 * services page, collects order codes from the account page and the device, and parses up to six
 * tracking pages into a fresh Snap. The static gen counter lets a newer show() call silence an
 * older one at every checkpoint. On success the fresh snapshot is saved as JSON and rendered; on
 * failure the cached one is re-rendered with an offline banner, or an error screen appears.
 * renderInner builds the whole view tree each time and hands it to a pull-to-refresh wrapper.
 */
package online.zenvolix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الشاشة الرئيسية: بتعرض آخر لقطة محفوظة فوراً، وبعدين بتحدّث الخدمات والطلبات في الخلفية.
 * لو التحديث فشل، بتفضل اللقطة المحفوظة ظاهرة مع شارة «آخر تحديث».
 */
public class Dash {

    /* =========================================================
       اللقطة: خدمات + ملخص طلبات (اللي بيتحفظ في الكاش)
       ========================================================= */
    static class Snap {
        /**
         * An empty list after a refresh counts as a failed load in show(), so an empty services
         * page is never saved over a good cache.
         */
        ArrayList<Models.Service> services = new ArrayList<>();
        ArrayList<Ord> orders = new ArrayList<>();
        boolean logged;
        /**
         * Milliseconds since the epoch, set only on a successful refresh; 0 means unknown, and
         * both timestamp labels are then hidden.
         */
        long ts;
        /**
         * save() does not write this flag, so load() always returns it as false; show() sets it
         * only on the cached object it re-renders after a failure.
         */
        boolean offline; // true = معروضة من الكاش بعد فشل الشبكة
    }

    /**
     * Summary of one tracked order, built from a parsed tracking page or read back from the cache.
     */
    static class Ord {
        /**
         * color is a colour string that latestCard resolves with Ui.color, falling back to purple;
         * status is also searched for the awaiting-payment phrase when building the attention
         * card.
         */
        String code, status, color, service;
        /**
         * Creation time in milliseconds, used to sort orders newest first; load() yields 0 when
         * the key is missing.
         */
        long created;
        /**
         * latestCard reads element 1 and compares it with "done" and "current"; any other value
         * counts as a pending step.
         */
        ArrayList<String[]> steps = new ArrayList<>();   // [label, state]
        /**
         * Titles of only those documents the tracking page marks as uploadable.
         */
        ArrayList<String> docs = new ArrayList<>();      // مستندات مطلوب رفعها
    }

    /**
     * Each show() call takes the next value and keeps its own copy; the background task and every
     * posted UI action compare that copy with the current value and stop once a newer call has
     * started.
     */
    static int gen = 0; // جيل التحديث: لو جه طلب أحدث، العرض السابق يسكت
    static final HashMap<String, int[]> shownProgress = new HashMap<>();

    /**
     * Returns right after scheduling the background refresh; everything after the first render
     * happens on a.bg and is posted back through a.ui.
     */
    public static void show(MainActivity a) {
        a.currentBuilder = a.HOME;
        // Pre-increment, so the first call gets 1 and each later call a strictly larger value that
        // outdated work can be told apart by.
        final int myGen = ++gen;

        // 1) الكاش أولاً → عرض فوري
        Snap cached = load(a);
        if (cached != null) {
            // An empty cached list does not replace whatever services the activity already holds.
            if (!cached.services.isEmpty()) a.allServices = cached.services;
            // fromCache = true adds the "refreshing" note to the timestamp line while the network
            // pass runs.
            render(a, cached, myGen, true);
        } else {
            // Nothing usable is cached, so a skeleton shaped like the home screen stands in until
            // the refresh finishes.
            a.setScreenDirect(skeleton(a));
        }

        // 2) التحديث الفعلي في الخلفية
        a.bg(() -> {
            Snap fresh = new Snap();
            // Seeded from prefs so that, if the services request throws, logged keeps the last
            // known value instead of false.
            fresh.logged = a.prefs.getBoolean("logged", false);
            boolean ok = true;
            try {
                // صفحة الخدمات: الخدمات + حالة الدخول + اسم المستخدم
                String hp = a.api.get("https://portal.example/services.php");
                fresh.services = Parser.services(hp);
                fresh.logged = Parser.loggedIn(hp);
                // Stored state says logged in but the live page says not: the session ended on the
                // server, so local account data is wiped before the new state is stored.
                if (a.prefs.getBoolean("logged", false) && !fresh.logged) {
                    // الجلسة انتهت: امسح بيانات الحساب المحفوظة
                    Extras.wipeAccountData(a);
                }
                a.prefs.edit().putBoolean("logged", fresh.logged).apply();
                if (fresh.logged) {
                    String nm = Parser.userName(hp);
                    // Only a non-empty parsed name overwrites the stored one, so a page without a
                    // name keeps the previous greeting.
                    if (!nm.isEmpty()) a.prefs.edit().putString("user_name", nm).apply();
                }
            } catch (Exception e) {
                // The failure is only recorded here; the fallback to the cache or to an error
                // screen happens further down, after the generation check.
                ok = false;
            }
            // A newer show() has started during the request, so this pass drops its results
            // without rendering or saving.
            if (myGen != gen) return; // أحدث محاولة غلبت

            // مصادر رقم الطلب: طلباتي في حسابي (بس للمسجّل) + الأكواد المحفوظة على الجهاز.
            ArrayList<String> cids = new ArrayList<>();
            // The account orders page is requested only when the services request succeeded and
            // the page reported a logged-in user.
            if (ok && fresh.logged) {
                try {
                    String acc = a.api.get("https://portal.example/my-orders.php");
                    // Pulls the digit run from each tracking link; a link whose query is code=4821
                    // adds "4821".
                    java.util.regex.Matcher un = java.util.regex.Pattern
                            .compile("track\\.php\\?code=(\\d+)").matcher(acc);
                    while (un.find()) if (!cids.contains(un.group(1))) cids.add(un.group(1));
                } catch (Exception ignored) {}
            }
            // Order within the stored set is unspecified, so with many device codes the ones that
            // fall within the six-request cap are not fixed.
            for (String c : a.prefs.getStringSet("codes", new HashSet<>()))
                if (!cids.contains(c)) cids.add(c);
            if (ok) {
                // n counts attempts, including codes that turn out to be missing; with eight codes
                // the seventh iteration sees n == 6 and breaks, so at most six tracking requests
                // are made.
                int n = 0;
                for (String c : cids) {
                    if (n++ >= 6) break;
                    // Checked before each request so a superseded pass stops issuing network
                    // calls.
                    if (myGen != gen) return;
                    try {
                        Models.TrackPage tp = Parser.trackPage(a.api.get("https://portal.example/track.php?code=" + c), c);
                        // An unknown code or a page without a status is skipped quietly and does
                        // not count as a network failure.
                        if (tp.notFound || tp.status == null) continue;
                        // The parsed page is also stored in a.orderInfo under its code.
                        a.orderInfo.put(c, tp);
                        Ord o = new Ord();
                        o.code = c; o.status = tp.status; o.color = tp.stageColor;
                        o.steps = tp.steps; o.created = tp.createdMs;
                        // The service name comes from the details row whose label is the service
                        // label; if several rows match, the last one wins.
                        for (String[] d : tp.details) if ("الخدمة".equals(d[0])) o.service = d[1];
                        for (Models.Doc dc : tp.docs) if (dc.canUpload) o.docs.add(dc.title);
                        fresh.orders.add(o);
                    } catch (Exception e) {
                        // فشل الشبكة أثناء التتبّع = التحديث كله فشل
                        ok = false;
                        break;
                    }
                }
                // y before x sorts descending: created 200 comes ahead of created 100, so
                // orders.get(0) is the newest order for the latest-order card.
                Collections.sort(fresh.orders, (x, y) -> Long.compare(y.created, x.created));
            }

            if (!ok) {
                if (cached != null) {
                    // Marks the cached snapshot so the re-render shows the offline banner with its
                    // last update time.
                    cached.offline = true;
                    // Checked both before posting and again on the UI thread, because a newer
                    // show() can start between the two.
                    if (myGen == gen) a.ui(() -> {
                        if (myGen == gen) render(a, cached, myGen, false);
                    });
                } else {
                    // With no cache there is nothing to fall back on, so an error screen offers a
                    // retry through showHomeFirst.
                    a.showError("مفيش اتصال",
                            "مش قادر أوصل للموقع. اتأكد من النت وجرب تاني.",
                            a::showHomeFirst);
                }
                return;
            }
            // A reachable site that yields no services is handled like a network failure: cache
            // plus banner, or an error screen.
            if (fresh.services.isEmpty()) {
                if (cached != null) {
                    cached.offline = true;
                    if (myGen == gen) a.ui(() -> {
                        if (myGen == gen) render(a, cached, myGen, false);
                    });
                } else {
                    a.showError("الخدمات مش راضية تتحمل",
                            "مش قادر أقرا الخدمات من الموقع.", a::showHomeFirst);
                }
                return;
            }
            // Stamped only here, so the timestamp always marks the last successful refresh.
            fresh.ts = System.currentTimeMillis();
            // Saved before rendering so the next launch can start from this snapshot even if
            // rendering then fails.
            save(a, fresh);
            a.allServices = fresh.services;
            if (myGen == gen) a.ui(() -> {
                if (myGen == gen) render(a, fresh, myGen, false);
            });
        });
    }

    /* =========================================================
       كاش prefs ("dash_v1")
       ========================================================= */
    static void save(MainActivity a, Snap s) {
        try {
            JSONObject root = new JSONObject();
            root.put("ts", s.ts);
            root.put("logged", s.logged);
            JSONArray svcs = new JSONArray();
            for (Models.Service sv : s.services) {
                JSONObject o = new JSONObject();
                o.put("n", sv.name);
                o.put("d", sv.desc);
                o.put("i", sv.icon);
                o.put("l", sv.link);
                o.put("r", sv.rating);
                o.put("b", sv.badge);
                // x holds the disabled flag; load() defaults it to false when missing.
                o.put("x", sv.disabled);
                JSONArray bs = new JSONArray();
                for (String[] b : sv.badges)
                    bs.put(new JSONArray().put(b[0]).put(b[1]));
                o.put("bs", bs);
                svcs.put(o);
            }
            root.put("services", svcs);
            JSONArray os = new JSONArray();
            for (Ord o : s.orders) {
                JSONObject j = new JSONObject();
                j.put("c", o.code);
                j.put("s", o.status);
                j.put("v", o.service);
                j.put("k", o.color);
                j.put("t", o.created);
                JSONArray st = new JSONArray();
                for (String[] b : o.steps)
                    st.put(new JSONArray().put(b[0]).put(b[1]));
                j.put("steps", st);
                JSONArray dc = new JSONArray();
                for (String s2 : o.docs) dc.put(s2);
                j.put("docs", dc);
                os.put(j);
            }
            root.put("orders", os);
            // apply() writes asynchronously, so save() does not block the background task on disk.
            a.prefs.edit().putString("dash_v1", root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds a Snap from the "dash_v1" string. It returns null when the key is absent or when
     * parsing throws, including when either top-level array is missing, since getJSONArray throws
     * in that case.
     */
    static Snap load(MainActivity a) {
        String raw = a.prefs.getString("dash_v1", null);
        if (raw == null) return null;
        try {
            JSONObject root = new JSONObject(raw);
            Snap s = new Snap();
            // optLong gives 0 when "ts" is missing, which hides the timestamp labels.
            s.ts = root.optLong("ts");
            // حالة الدخول الحية من prefs تغلب اللي في اللقطة المحفوظة
            s.logged = a.prefs.getBoolean("logged", false);
            JSONArray svcs = root.getJSONArray("services");
            for (int i = 0; i < svcs.length(); i++) {
                JSONObject o = svcs.getJSONObject(i);
                Models.Service sv = new Models.Service();
                sv.name = o.optString("n"); sv.desc = o.optString("d", null);
                sv.icon = o.optString("i", null); sv.link = o.optString("l");
                sv.rating = o.optString("r", null); sv.badge = o.optString("b", null);
                // A field that reads back as the text "null" is turned into a real null, so the
                // desc, icon, rating and badge checks elsewhere keep working.
                if ("null".equals(sv.desc)) sv.desc = null;
                if ("null".equals(sv.icon)) sv.icon = null;
                if ("null".equals(sv.rating)) sv.rating = null;
                if ("null".equals(sv.badge)) sv.badge = null;
                sv.disabled = o.optBoolean("x", false);
                JSONArray bs = o.optJSONArray("bs");
                if (bs != null) for (int k = 0; k < bs.length(); k++) {
                    JSONArray b = bs.optJSONArray(k);
                    // Badge entries that are not arrays are skipped instead of aborting the load.
                    if (b != null) sv.badges.add(new String[]{b.optString(0), b.optString(1)});
                }
                s.services.add(sv);
            }
            JSONArray os = root.getJSONArray("orders");
            for (int i = 0; i < os.length(); i++) {
                JSONObject j = os.getJSONObject(i);
                Ord o = new Ord();
                // optString without a fallback gives "" for a missing code or status.
                o.code = j.optString("c"); o.status = j.optString("s");
                o.service = j.optString("v", null); o.color = j.optString("k", null);
                o.created = j.optLong("t");
                JSONArray st = j.optJSONArray("steps");
                if (st != null) for (int k = 0; k < st.length(); k++)
                    o.steps.add(new String[]{st.getJSONArray(k).getString(0), st.getJSONArray(k).getString(1)});
                JSONArray dc = j.optJSONArray("docs");
                if (dc != null) for (int k = 0; k < dc.length(); k++) o.docs.add(dc.getString(k));
                s.orders.add(o);
            }
            return s;
        } catch (Exception e) {
            // A corrupt cache is treated exactly like no cache: show() draws the skeleton instead.
            return null;
        }
    }

    /* =========================================================
       التحية + المفضلة
       ========================================================= */
    static String greeting() {
        // Device-local hour, 0 to 23.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 5 to 11 get the morning greeting and 12 to 17 the daytime one.
        if (h >= 5 && h < 12) return "صباح الخير";
        if (h >= 12 && h < 18) return "نهارك سعيد";
        // Only hours 1 to 4 reach this test and pass it; hours 0 and 18 to 23 fall through to the
        // evening greeting.
        if (h < 18 && h >= 1) return "سهران؟ أهلاً";
        return "مساء الخير";
    }

    static Set<String> favs(MainActivity a) {
        // Returns a new set built from the stored one, so callers never change the instance
        // SharedPreferences hands out.
        return new HashSet<>(a.prefs.getStringSet("favs", new HashSet<>()));
    }

    /* =========================================================
       العرض: لو حصل أي استثناء بنعرض شاشة الخدمات
       ========================================================= */
    static void render(MainActivity a, Snap s, int myGen, boolean fromCache) {
        try {
            renderInner(a, s, myGen, fromCache);
        } catch (Throwable t) {
            a.toast("تعذر عرض الرئيسية (" + t.getClass().getSimpleName() + ")");
            a.showServices(false);
        }
    }

    /**
     * Rebuilds the entire view tree from the snapshot and current prefs every time it is called,
     * then swaps it in through tabbedScreen; the hide action on the latest card calls it again
     * with the same arguments.
     */
    static void renderInner(MainActivity a, Snap s, int myGen, boolean fromCache) {
        ScrollView scroll = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, a convention used for every layout size
        // below.
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));

        // الرأس: الشعار + التحية + الإشعارات
        LinearLayout head = a.brandHeadContainer();
        LinearLayout hr = new LinearLayout(a);
        hr.setGravity(Gravity.CENTER_VERTICAL);
        hr.addView(a.brandLogo(), a.brandLogoLp());
        LinearLayout htx = new LinearLayout(a);
        htx.setOrientation(LinearLayout.VERTICAL);
        htx.setPaddingRelative(Ui.dp(a, 14), 0, Ui.dp(a, 12), 0);
        String nm = a.prefs.getString("user_name", "");
        // First whitespace-separated word of the trimmed stored name; "  A B " gives "A", and a
        // blank name gives "".
        String first = nm.trim().isEmpty() ? "" : nm.trim().split("\\s+")[0];
        // The name is appended only when the snapshot says logged in and a first name exists.
        TextView hi = Ui.tv(a, greeting() + (s.logged && !first.isEmpty() ? " يا " + first : ""), 18, Color.WHITE, true);
        hi.setMaxLines(1); hi.setEllipsize(android.text.TextUtils.TruncateAt.END);
        htx.addView(hi, new LinearLayout.LayoutParams(-1, -2));
        TextView sub = Ui.tv(a, "تحب تعمل إيه النهارده؟", 13, Color.argb(255, 221, 214, 254), false);
        sub.setPadding(0, Ui.dp(a, 4), 0, 0);
        htx.addView(sub, new LinearLayout.LayoutParams(-1, -2));
        hr.addView(htx, new LinearLayout.LayoutParams(0, -2, 1f));
        if (s.logged) {
            // Unread count is total minus seen, clamped at zero; 12 minus 3 shows "9", while 13
            // minus 3 shows "9+".
            int unread = a.prefs.getInt("unread", 0) - a.prefs.getInt("unread_seen", 0);
            if (unread < 0) unread = 0;
            FrameLayout bw = new FrameLayout(a);
            bw.addView(a.headerBtn("bell", "الإشعارات", v -> a.nav(a::showNotifs)));
            if (unread > 0) {
                TextView dot = Ui.tv(a, unread > 9 ? "9+" : String.valueOf(unread), 10, Color.WHITE, true);
                dot.setGravity(Gravity.CENTER);
                dot.setBackground(Ui.round(Ui.RED, Ui.dp(a, 9)));
                dot.setMinimumWidth(Ui.dp(a, 17));
                dot.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
                bw.addView(dot, new FrameLayout.LayoutParams(-2, Ui.dp(a, 17),
                        Gravity.TOP | Gravity.END));
            }
            hr.addView(bw, new LinearLayout.LayoutParams(-2, -2));
        }
        head.addView(hr);
        // خانة البحث داخل الرأس
        TextView search = Ui.tv(a, "ابحث عن خدمة...", 14, Ui.MUTED, false);
        search.setBackground(Ui.round(Color.WHITE, Ui.dp(a, 18)));
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(Ui.dp(a, 18), 0, Ui.dp(a, 18), 0);
        search.setOnClickListener(v -> a.nav(() -> a.showServices(true)));
        head.addView(search, Ui.lp(-1, Ui.dp(a, 48), 0, Ui.dp(a, 18), 0, 0));
        col.addView(head);

        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18), Ui.dp(a, 28));
        col.addView(content);

        // شريط أوفلاين لو العرض من الكاش بعد فشل الشبكة
        if (s.offline) {
            // Locale.US keeps Western digits in the day/month and time; the date part appears only
            // when ts is set.
            TextView off = Ui.tv(a, "مفيش اتصال. بنعرض آخر حالة محفوظة"
                    + (s.ts > 0 ? " (آخر تحديث "
                    + new java.text.SimpleDateFormat("d/M HH:mm", Locale.US).format(new Date(s.ts)) + ")" : ""),
                    12, Ui.AMBER, true);
            off.setBackground(Ui.round(Color.rgb(255, 247, 230), Ui.dp(a, 12)));
            off.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            content.addView(off, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        }

        // كرت التحديث، وبيتعاد رسمه لما Updater.auto يخلص
        LinearLayout upHost = new LinearLayout(a);
        upHost.setOrientation(LinearLayout.VERTICAL);
        content.addView(upHost, new LinearLayout.LayoutParams(-1, -2));
        Updater.fillCard(a, upHost);
        Updater.auto(a, () ->
                Updater.fillCard(a, upHost));

        // تنبيه وضع توفير البيانات
        if (Net.saver(a, a.prefs)) {
            TextView ds = Ui.tv(a,
                    "وضع توفير البيانات شغال: الصور الجديدة مش بتتحمّل.",
                    12, Ui.MUTED, true);
            ds.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 12)));
            ds.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            content.addView(ds, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        }

        // طلبات محتاجة تدخّل (مستندات ناقصة + بانتظار الدفع)، بيظهر أول اتنين بس
        ArrayList<Object[]> attn = new ArrayList<>(); // {title, sub, code}
        // Requires both the snapshot and the live prefs to say logged in, so a snapshot cached
        // before a logout shows no account items.
        boolean loggedNow = s.logged && a.prefs.getBoolean("logged", false);
        for (Ord o : s.orders) {
            // Breaks on the first order when not logged in, which skips every order.
            if (!loggedNow) break;
            // One entry per missing document, plus one more when the status mentions awaiting
            // payment.
            for (String dc : o.docs)
                attn.add(new Object[]{"مطلوب منك مستند: " + dc, "طلب " + o.code, o.code});
            if (o.status != null && o.status.contains("بانتظار الدفع"))
                attn.add(new Object[]{"طلب " + o.code + " بانتظار إثبات الدفع",
                        "اضغط وكمّل الدفع", o.code});
        }
        if (!attn.isEmpty()) {
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.rgb(255, 247, 230));
            gd.setCornerRadius(Ui.dp(a, 22));
            gd.setStroke(Ui.dp(a, 2), Color.rgb(202, 138, 4));
            card.setBackground(gd);
            card.setPadding(Ui.dp(a, 16), Ui.dp(a, 14), Ui.dp(a, 16), Ui.dp(a, 8));
            card.addView(Ui.tv(a, "محتاجين منك حاجة", 16, Ui.TEXT, true));
            int shown = 0;
            for (Object[] it : attn) {
                // Only the first two entries get rows; with five entries, two rows appear and the
                // footer says three more.
                if (shown++ >= 2) break;
                LinearLayout r = new LinearLayout(a);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(0, Ui.dp(a, 10), 0, Ui.dp(a, 10));
                LinearLayout tx = new LinearLayout(a);
                tx.setOrientation(LinearLayout.VERTICAL);
                tx.addView(Ui.tv(a, (String) it[0], 14, Ui.TEXT, true));
                tx.addView(Ui.tv(a, (String) it[1], 12, Ui.MUTED, false));
                r.addView(tx, new LinearLayout.LayoutParams(0, -2, 1f));
                r.addView(Icons.view(a, "chevron", Ui.AMBER, 20), new LinearLayout.LayoutParams(
                        Ui.dp(a, 20), Ui.dp(a, 20)));
                // The code is read into a local per row so each click listener opens its own
                // order.
                String code = (String) it[2];
                r.setOnClickListener(v -> a.nav(() -> a.showTrack(code)));
                card.addView(r, new LinearLayout.LayoutParams(-1, -2));
            }
            if (attn.size() > 2) {
                TextView more = Ui.tv(a, "و " + (attn.size() - 2) + " كمان في طلباتي",
                        12, Ui.AMBER, true);
                more.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 8));
                more.setOnClickListener(v -> a.nav(a::showOrders));
                card.addView(more, new LinearLayout.LayoutParams(-1, -2));
            }
            content.addView(card, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 16)));
        }

        // orders.get(0) is the newest order, because show() sorts before saving and load() keeps
        // the saved order.
        if (loggedNow && !s.orders.isEmpty()) {
            // كارت آخر طلب؛ زرار الإخفاء بيخبّيه ويعيد رسم الرئيسية
            boolean hideLatest = a.prefs.getBoolean("home_hide_latest", false);
            // Hiding stores the flag, shows a toast and rebuilds with the same snapshot; the flag
            // read just above then leaves the card out.
            if (!hideLatest) content.addView(latestCard(a, s.orders.get(0), () -> {
                a.prefs.edit().putBoolean("home_hide_latest", true).apply();
                a.toast("اتخفى. ترجّعه من الحساب > التطبيق والبيانات");
                renderInner(a, s, myGen, fromCache);
            }), Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 16)));
        } else if (s.logged) {
            LinearLayout ec = Ui.card(a);
            ec.addView(Ui.tv(a, "لسه معملتش أي طلب", 15, Ui.TEXT, true));
            ec.addView(Ui.tv(a, "اختار خدمة من تحت وابدأ.", 13, Ui.MUTED, false));
            content.addView(ec, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 16)));
        }

        // الأقسام السريعة
        content.addView(Ui.heading(a, "الأقسام"), Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        LinearLayout quick = new LinearLayout(a);
        // ql, qi and qa are parallel arrays read by the same index i, so all three must have four
        // entries for the loop below.
        String[] ql = {"الخدمات", "تتبّع", "طلباتي", "حسابي"};
        String[] qi = {"bag", "search", "receipt", "person"};
        Runnable[] qa = {
                () -> a.nav(() -> a.showServices(false)),
                () -> a.nav(() -> a.showTrack(null)),
                () -> a.nav(a::showOrders),
                () -> a.nav(a::showAccount),
        };
        for (int i = 0; i < 4; i++) {
            LinearLayout t = new LinearLayout(a);
            t.setOrientation(LinearLayout.VERTICAL);
            t.setGravity(Gravity.CENTER);
            GradientDrawable gd = Ui.round(Color.WHITE, Ui.dp(a, 24));
            gd.setStroke(Ui.dp(a, 1), Color.rgb(236, 237, 246));
            t.setBackground(gd);
            t.setElevation(Ui.dp(a, 1));
            t.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 14));
            View ic = Icons.view(a, qi[i], Ui.PURPLE, 28);
            FrameLayout ibox = new FrameLayout(a);
            ibox.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 22)));
            ibox.addView(ic, new FrameLayout.LayoutParams(Ui.dp(a, 28), Ui.dp(a, 28),
                    Gravity.CENTER));
            t.addView(ibox, new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
            TextView ttv = Ui.tv(a, ql[i], 13, Ui.TEXT, true);
            ttv.setGravity(Gravity.CENTER);
            t.addView(ttv, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
            // A final copy of i so each tile's click listener runs its own action.
            final int idx = i;
            t.setOnClickListener(v -> {
                // tap feedback scale-down 0.94
                v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(70).withEndAction(()
                        -> v.animate().scaleX(1f).scaleY(1f).setDuration(90).start()).start();
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                qa[idx].run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.setMarginEnd(0);
            // Every tile except the first gets a 12dp start margin, which spaces the four
            // equal-weight tiles evenly.
            lp.setMarginStart(i == 0 ? 0 : Ui.dp(a, 12));
            quick.addView(t, lp);
        }
        content.addView(quick, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 16)));

        // مسودات فاتت (كمّل طلبك)
        for (View dv : draftCards(a))
            content.addView(dv, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));

        // الأقسام الديناميكية
        Set<String> favs = favs(a);
        ArrayList<Models.Service> favList = new ArrayList<>();
        // Favourites are matched by exact service name and listed in service-list order.
        for (Models.Service v : s.services) if (favs.contains(v.name)) favList.add(v);
        if (!favList.isEmpty()) {
            content.addView(serviceRow(a, "المفضلة", favList),
                    Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 4)));
        }
        // طلبتها قبل كده (من طلباتي الأخيرة)
        HashMap<String, Integer> cnt = new HashMap<>();
        // Keeps each service name at its first appearance; since orders run newest first, the most
        // recently ordered service leads the row.
        ArrayList<String> order = new ArrayList<>();
        for (Ord o : s.orders) {
            if (o.service == null || o.service.isEmpty()) continue;
            if (!cnt.containsKey(o.service)) order.add(o.service);
            cnt.put(o.service, cnt.containsKey(o.service) ? cnt.get(o.service) + 1 : 1);
        }
        ArrayList<Models.Service> before = new ArrayList<>();
        // Names are compared after trimming, and contains() stops a service that matches more than
        // one order from being added twice.
        for (String nm2 : order)
            for (Models.Service v : s.services)
                if (v.name != null && v.name.trim().equals(nm2.trim()) && !before.contains(v))
                    before.add(v);
        if (!before.isEmpty()) {
            // Copied from subList so the capped list of three does not depend on the original
            // list.
            if (before.size() > 3) before = new ArrayList<>(before.subList(0, 3));
            content.addView(serviceRow(a, "طلبتها قبل كده", before),
                    Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 4)));
        }
        // الأكثر طلبًا (أول 4 من القايمة) + toggle لو فيه أقسام فوقيها
        ArrayList<Models.Service> first4 = new ArrayList<>();
        // Takes the first four services in list order, or all of them when there are fewer.
        for (Models.Service v : s.services) {
            if (first4.size() >= 4) break;
            first4.add(v);
        }
        if (!first4.isEmpty()) {
            LinearLayout topCol = new LinearLayout(a);
            topCol.setOrientation(LinearLayout.VERTICAL);
            // With no favourites and no past-orders row, the popular row is shown directly;
            // otherwise a toggle stands in and, when tapped, replaces itself with that row.
            if (favList.isEmpty() && before.isEmpty()) {
                topCol.addView(serviceRow(a, "الخدمات الأكثر طلبًا", first4));
            } else {
                TextView toggle = Ui.tv(a, "عرض الخدمات الأكثر طلبًا", 14, Ui.PURPLE, true);
                toggle.setGravity(Gravity.CENTER);
                GradientDrawable gd = Ui.round(Color.WHITE, Ui.dp(a, 20));
                gd.setStroke(Ui.dp(a, 1), Color.rgb(221, 211, 248));
                toggle.setBackground(gd);
                toggle.setPadding(Ui.dp(a, 16), Ui.dp(a, 14), Ui.dp(a, 16), Ui.dp(a, 14));
                toggle.setOnClickListener(v -> {
                    topCol.removeAllViews();
                    topCol.addView(serviceRow(a, "الخدمات الأكثر طلبًا", first4));
                });
                topCol.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
            }
            content.addView(topCol, Ui.lp(-1, -2, 0, 0, 0, 0));
        }

        content.addView(HomeExtras.view(a),
                Ui.lp(-1, -2, 0, Ui.dp(a, 16), 0, 0));

        // آخر تحديث
        if (s.ts > 0) {
            TextView stamp = Ui.tv(a, "آخر تحديث "
                    + new java.text.SimpleDateFormat("HH:mm", Locale.US).format(new Date(s.ts))
                    + (fromCache ? " • بنحدّث..." : ""), 11, Ui.MUTED, false);
            stamp.setGravity(Gravity.CENTER);
            content.addView(stamp, Ui.lp(-1, -2, 0, Ui.dp(a, 16), 0, 0));
        }

        // سحب لتحت = تحديث الرئيسية
        SwipeRefreshLayout ptr = new SwipeRefreshLayout(a);
        ptr.setColorSchemeColors(Ui.PURPLE);
        ptr.addView(scroll, new android.view.ViewGroup.LayoutParams(-1, -1));
        // Pull-to-refresh goes through showHomeFirst, the same entry point the error screens use
        // for retry.
        ptr.setOnRefreshListener(a::showHomeFirst);
        a.tabbedScreen(0, ptr);
    }

    /** كارت «آخر طلب ليك». onHide اختياري: لو موجود بيظهر زرار إخفاء. */
    static View latestCard(MainActivity a, Ord o) { return latestCard(a, o, null); }

    /**
     * Builds the latest-order card. A non-null onHide adds a hide button; the card itself and its
     * button both open tracking for the order's code.
     */
    static View latestCard(MainActivity a, Ord o, final Runnable onHide) {
        int col = Ui.color(o.color, Ui.PURPLE);
        LinearLayout w = new LinearLayout(a);
        w.setOrientation(LinearLayout.VERTICAL);
        // Keeps the status colour's RGB and sets alpha to 0x26, 38 of 255 (about 15%), for a faint
        // tint that fades to white; the border uses 0x40, 64 of 255 (about 25%).
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{(col & 0x00FFFFFF) | 0x26000000, Color.WHITE});
        gd.setCornerRadius(Ui.dp(a, 24));
        gd.setStroke(Ui.dp(a, 1), (col & 0x00FFFFFF) | 0x40000000);
        w.setBackground(gd);
        w.setPadding(Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18), Ui.dp(a, 16));

        LinearLayout hr = new LinearLayout(a);
        hr.setGravity(Gravity.CENTER_VERTICAL);
        hr.addView(Ui.tv(a, "آخر طلب ليك", 12, Ui.MUTED, false), new LinearLayout.LayoutParams(0, -2, 1f));
        if (onHide != null) {
            TextView hb = Ui.tv(a, "إخفاء", 12, Ui.MUTED, false);
            hb.setGravity(Gravity.CENTER);
            hb.setPadding(Ui.dp(a, 10), 0, Ui.dp(a, 10), 0);
            // 44dp minimum height gives the small text a large enough touch target.
            hb.setMinimumHeight(Ui.dp(a, 44)); // مساحة لمس كفاية
            hb.setContentDescription("إخفاء كارت آخر طلب");
            hb.setClickable(true);
            hb.setOnClickListener(v -> onHide.run());
            hr.addView(hb, Ui.lp(-2, -2, 0, -Ui.dp(a, 14), -Ui.dp(a, 8), -Ui.dp(a, 14)));
        }
        w.addView(hr);
        LinearLayout tr = new LinearLayout(a);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tx = new LinearLayout(a);
        tx.setOrientation(LinearLayout.VERTICAL);
        tx.addView(Ui.tv(a, "طلب " + o.code, 20, Ui.TEXT, true));
        tr.addView(tx, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView pill = Ui.tv(a, o.status, 13, col, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
        pill.setBackground(Ui.round((col & 0x00FFFFFF) | 0x26000000, Ui.dp(a, 16)));
        tr.addView(pill, new LinearLayout.LayoutParams(-2, -2));
        w.addView(tr);

        if (o.service != null && !o.service.isEmpty()) {
            TextView sv = Ui.tv(a, o.service, 14, Ui.TEXT, true);
            sv.setMaxLines(1); sv.setEllipsize(android.text.TextUtils.TruncateAt.END);
            w.addView(sv, Ui.lp(-1, -2, 0, Ui.dp(a, 6), 0, 0));
        }
        // شريط المراحل + المرحلة الحالية
        if (!o.steps.isEmpty()) {
            // done counts finished steps; cur keeps the index of the last "current" step, or -1
            // when there is none.
            int done = 0, cur = -1;
            for (int i = 0; i < o.steps.size(); i++) {
                if ("done".equals(o.steps.get(i)[1])) done++;
                if ("current".equals(o.steps.get(i)[1])) cur = i;
            }
            w.addView(new SegBar(a, o.steps.size(), done, cur, col),
                    Ui.lp(-1, Ui.dp(a, 10), 0, Ui.dp(a, 14), 0, 0));
            // Label choice: the current step if there is one, else the last finished step, else
            // the first; for [done, done, pending] it picks step 1.
            String curLabel = cur >= 0 ? o.steps.get(cur)[0] : (done > 0
                    ? o.steps.get(Math.min(done, o.steps.size()) - 1)[0] : o.steps.get(0)[0]);
            w.addView(Ui.tv(a, "المرحلة: " + curLabel + "  (" + done + " من "
                    + o.steps.size() + ")", 12, Ui.MUTED, false),
                    Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        }

        Button btn = Ui.btnOutline(a, "تتبّع الحالة");
        btn.setOnClickListener(v -> a.nav(() -> a.showTrack(o.code)));
        w.addView(btn, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        // The whole card is clickable too, so a tap outside the button also opens tracking.
        w.setOnClickListener(v -> a.nav(() -> a.showTrack(o.code)));
        return w;
    }

    /** بار شرائح للمراحل: المكتملة مليانة، والحالية نصها ونابضة. */
    static class SegBar extends View {
        /**
         * n is at least 1 so the segment width in onDraw never divides by zero; col is the fill
         * colour.
         */
        final int n, done, cur, col;
        /**
         * prog runs from 0 to 1 for the fill animation, and pulse from 0 to 1 and back for the
         * highlighted segment's alpha.
         */
        float prog = 0f, pulse = 0f;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        SegBar(Context c, int n, int done, int cur, int col) {
            super(c);
            this.n = Math.max(1, n); this.done = done; this.cur = cur; this.col = col;
            // A 650ms decelerating animation drives prog and redraws on every frame.
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(650);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(an -> { prog = (float) an.getAnimatedValue(); invalidate(); });
            // Both animators start when the view is attached and are cancelled when it is
            // detached, so a bar rebuilt by a new render starts its animation again.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                ValueAnimator pa;
                @Override
                public void onViewAttachedToWindow(View v) {
                    va.start();
                    // النبض للشريحة الحالية (أو آخر شريحة لو الطلب كله مكتمل)
                    if (cur >= 0 || done >= SegBar.this.n) {
                        pa = ValueAnimator.ofFloat(0f, 1f);
                        pa.setDuration(900);
                        pa.setRepeatMode(ValueAnimator.REVERSE);
                        pa.setRepeatCount(ValueAnimator.INFINITE);
                        pa.addUpdateListener(an -> {
                            pulse = (float) an.getAnimatedValue(); invalidate(); });
                        pa.start();
                    }
                }
                @Override public void onViewDetachedFromWindow(View v) {
                    va.cancel();
                    if (pa != null) pa.cancel();
                } // ماينفعش يفضل يلف أنيميشنات لما الشاشة تتقفل
            });
        }

        @Override protected void onDraw(Canvas cv) {
            // The gap between segments is 0.6 times the height; a 300px by 10px bar with four
            // steps gets 6px gaps and segments (300 − 18) / 4 = 70.5px wide.
            float h = getHeight(), gap = h * 0.6f;
            float segW = (getWidth() - gap * (n - 1)) / n;
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int i = 0; i < n; i++) {
                // In right-to-left layouts segment 0 starts at the right edge; with the numbers
                // above, x = 300 − 70.5 = 229.5.
                float x = rtl ? getWidth() - (i + 1) * segW - i * gap : i * (segW + gap);
                p.setColor(Color.rgb(220, 221, 234));
                cv.drawRoundRect(new RectF(x, 0, x + segW, h), h / 2, h / 2, p);
                // Finished segments fill completely, the current one halfway, and later ones stay
                // empty.
                float targ = (i < done) ? 1f : (i == cur ? 0.5f : 0f);
                // كل شريحة بتتملي بدورها مع تقدّم الأنيميشن
                float part = Math.max(0f, Math.min(1f, prog * n - i));
                float fill = targ * part;
                if (fill > 0f) {
                    p.setColor(col);
                    // The current segment, or the last one when all are done and none is current,
                    // gets an alpha swinging between 255 and about 114 (255 × 0.45).
                    if (i == cur || (cur < 0 && done >= n && i == n - 1))
                        p.setAlpha((int) (255 * (1f - pulse * 0.55f)));
                    float fw = segW * fill;
                    // In right-to-left layouts the fill grows from the segment's right edge.
                    float fx = rtl ? x + segW - fw : x;
                    cv.drawRoundRect(new RectF(fx, 0, fx + fw, h), h / 2, h / 2, p);
                }
            }
        }
    }

    /** صف خدمات رأسي (عنوان + كروت). */
    static View serviceRow(MainActivity a, String title, ArrayList<Models.Service> list) {
        LinearLayout w = new LinearLayout(a);
        w.setOrientation(LinearLayout.VERTICAL);
        w.addView(Ui.heading(a, title), Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        for (Models.Service sv : list) {
            LinearLayout r = new LinearLayout(a);
            r.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable gd = Ui.round(Color.WHITE, Ui.dp(a, 22));
            gd.setStroke(Ui.dp(a, 1), Color.rgb(236, 237, 246));
            r.setBackground(gd);
            r.setElevation(Ui.dp(a, 1));
            r.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
            ImageView ic = new ImageView(a);
            Ui.svcTile(ic, 14, 4);
            r.addView(ic, new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
            // The icon is loaded only when the service has one; otherwise the styled empty tile
            // stays.
            if (sv.icon != null) a.loadIcon(sv.icon, ic);
            TextView nm = Ui.tv(a, sv.name, 14, Ui.TEXT, true);
            nm.setMaxLines(2);
            nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            nm.setPaddingRelative(Ui.dp(a, 12), 0, Ui.dp(a, 8), 0);
            r.addView(nm, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView ob = Ui.tv(a, "اطلب", 13, Color.WHITE, true);
            ob.setGravity(Gravity.CENTER);
            ob.setBackground(Ui.round(Ui.PURPLE, Ui.dp(a, 14)));
            ob.setPadding(Ui.dp(a, 16), Ui.dp(a, 7), Ui.dp(a, 16), Ui.dp(a, 7));
            // sv is the loop variable captured per card, so each button opens its own service.
            ob.setOnClickListener(v -> a.nav(() -> a.showOrderForm(sv)));
            r.addView(ob, new LinearLayout.LayoutParams(-2, -2));
            w.addView(r, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        }
        return w;
    }

    /** كروت المسودات المحفوظة في prefs. */
    static ArrayList<View> draftCards(MainActivity a) {
        ArrayList<View> out = new ArrayList<>();
        Map<String, ?> all = a.prefs.getAll();
        for (String k : all.keySet()) {
            if (!k.startsWith("draft_meta_")) continue;
            try {
                // A value that is not a String, or is not valid JSON, throws and is skipped by the
                // catch below.
                JSONObject meta = new JSONObject((String) all.get(k));
                String id = k.substring("draft_meta_".length());
                String link = a.prefs.getString("svc_link_" + id, "");
                if (link.isEmpty()) continue;
                if (a.prefs.getBoolean("draft_resumed_" + id, false)) continue;
                Models.Service sv = new Models.Service();
                sv.name = meta.optString("name");
                sv.link = link;
                LinearLayout r = new LinearLayout(a);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 18)));
                r.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12));
                LinearLayout tx = new LinearLayout(a);
                tx.setOrientation(LinearLayout.VERTICAL);
                tx.addView(Ui.tv(a, "كمّل طلبك", 12, Ui.MUTED, false));
                tx.addView(Ui.tv(a, meta.optString("name"), 14, Ui.PURPLE, true));
                r.addView(tx, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView cont = Ui.tv(a, "أكمل", 14, Color.WHITE, true);
                cont.setGravity(Gravity.CENTER);
                cont.setBackground(Ui.round(Ui.PURPLE, Ui.dp(a, 12)));
                cont.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8));
                cont.setOnClickListener(v -> {
                    // Marking the draft resumed keeps it off later renders, and the row is hidden
                    // at once because the screen is not rebuilt before navigating.
                    a.prefs.edit().putBoolean("draft_resumed_" + id, true).apply();
                    r.setVisibility(View.GONE);
                    a.nav(() -> a.showOrderForm(sv));
                });
                r.addView(cont, Ui.lp(-2, -2, Ui.dp(a, 8), 0, 0, 0));
                TextView del = Ui.tv(a, "حذف", 14, Ui.MUTED, false);
                del.setGravity(Gravity.CENTER);
                del.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
                del.setOnClickListener(v -> {
                    // Delete clears the draft through OrderScreen and hides the row right away.
                    OrderScreen.clearDraft(a, id);
                    r.setVisibility(View.GONE);
                });
                r.addView(del, new LinearLayout.LayoutParams(-2, -2));
                out.add(r);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** هيكل تحميل متحرك بشكل الرئيسية (هيدر + كروت + تابات سفلية). */
    static View skeleton(MainActivity a) {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        FrameLayout sk = new FrameLayout(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL); col.setBackgroundColor(Ui.BG);
        View head = new View(a);
        GradientDrawable hg = Ui.gradient(Ui.DARK, Ui.PURPLE, 0);
        // Corner radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the bottom corners are rounded, by 28dp.
        hg.setCornerRadii(new float[]{0, 0, 0, 0, Ui.dp(a, 28), Ui.dp(a, 28), Ui.dp(a, 28), Ui.dp(a, 28)});
        head.setBackground(hg);
        col.addView(head, new LinearLayout.LayoutParams(-1, Ui.dp(a, 150)));
        // ٤ كروت رمادية بارتفاعات مختلفة (dp)
        int[] ch = {150, 90, 130, 70};
        ArrayList<View> blocks = new ArrayList<>();
        for (int h : ch) {
            View c = new View(a);
            c.setBackground(Ui.round(Ui.LINE, Ui.dp(a, 22)));
            col.addView(c, Ui.lp(-1, Ui.dp(a, h), Ui.dp(a, 18), Ui.dp(a, 16), Ui.dp(a, 18), 0));
            blocks.add(c);
        }
        // Block alpha swings between 0.45 and 1 every 800ms, reversing without end until detached.
        ValueAnimator sh = ValueAnimator.ofFloat(0.45f, 1f);
        sh.setDuration(800);
        sh.setRepeatMode(ValueAnimator.REVERSE);
        sh.setRepeatCount(ValueAnimator.INFINITE);
        sh.addUpdateListener(an -> {
            float al = (float) an.getAnimatedValue();
            for (View b : blocks) b.setAlpha(al);
        });
        // The pulse runs only while the column is attached, so a replaced skeleton stops
        // animating.
        col.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { sh.start(); }
            @Override public void onViewDetachedFromWindow(View v) { sh.cancel(); } // مايفضلش يلف بعد ما تروح
        });
        sk.addView(col, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 lets the skeleton fill whatever space the tab bar leaves.
        wrap.addView(sk, new LinearLayout.LayoutParams(-1, 0, 1));
        wrap.addView(a.tabs(0));
        return wrap;
    }
}
