/*
 * Runs the whole app inside one activity whose content is a single FrameLayout, root, laid out
 * right to left. Screens are drawn by builder Runnables: nav pushes the current builder onto
 * history and runs the new one, and the back key pops and reruns, so every screen is rebuilt from
 * scratch rather than restored. Network work runs on bgPool through bg and returns to the main
 * thread through ui; both sides share the concurrent maps orderInfo and imgCache. The biometric
 * lock, a required-update check and intent "go" keys can take over navigation from onCreate,
 * onStart and onNewIntent.
 */
package online.zenvolix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** The app's one activity: screens are views swapped inside root, with a history of builders. */
public class MainActivity extends Activity {
    /**
     * The "app" preferences: favourites, saved order codes, the logged flag, unread counts and
     * screen settings. The cookie jar lives in Api's own prefs.
     */
    public SharedPreferences prefs;
    public Api api;
    public FrameLayout root;
    /** Rebuilds the screen on show; nav() keeps the previous ones for the back key. */
    public Runnable currentBuilder;
    /**
     * One fixed instance, so openTab can push it as the entry under a tab and also run it as tab
     * 0.
     */
    public final Runnable HOME = this::showHomeFirst;
    /**
     * Empty means not fetched yet; showServices fills it once, and every later call filters this
     * list.
     */
    public ArrayList<Models.Service> allServices = new ArrayList<>();
    /**
     * Track pages by order code. They are written from background threads and read on the UI
     * thread, so the map is concurrent. Only pages that parsed with a status are stored.
     */
    public final Map<String, Models.TrackPage> orderInfo = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Decoded icons keyed by the URL as given, not by its absolute form.
     */
    public final Map<String, Bitmap> imgCache = new java.util.concurrent.ConcurrentHashMap<>();
    /** Gets the files a chooser started with request 41 returns. */
    public Consumer<List<Uri>> pickCallback;
    /**
     * A "go" key held while the lock screen is up, instead of being run at once.
     */
    public String pendingGo;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed;

    /**
     * Stack of earlier builders; push and pop both work at its head.
     */
    final ArrayDeque<Runnable> history = new ArrayDeque<>();
    /**
     * A cached pool with no upper bound: each bg task gets an idle thread or a new one.
     */
    public final ThreadPoolExecutor bgPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * elapsedRealtime at the last stop; 0 before the first stop and again after every start.
     */
    long leftAt;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.initFonts(this);
        prefs = getSharedPreferences("app", MODE_PRIVATE);
        api = new Api(this);
        root = new FrameLayout(this);
        // Both root and the decor view are set, so the whole window is laid out right to left, not
        // only root.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setContentView(root);
        // Applies the hide_recents setting before the first screen is drawn.
        secure(false);
        pendingGo = getIntent().getStringExtra("go");
        // While unlock is needed, no screen is built under the lock and the key stays in
        // pendingGo.
        if (BioLock.needsUnlock(this)) {
            BioLock.showLock(this);
        } else {
            showHomeFirst();
            // pendingGo is cleared before running, so each key is used once.
            if (pendingGo != null) { String go = pendingGo; pendingGo = null; runGo(go); }
        }
        // The update check runs off the main thread. Any exception is swallowed, and only a
        // non-null result replaces the screen.
        bg(() -> {
            try {
                JSONObject m = Updater.required(this);
                if (m != null) ui(() -> mandatoryUpdate(m));
            } catch (Exception ignored) {}
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for code that reads it later.
        setIntent(intent);
        String go = intent.getStringExtra("go");
        if (go == null) return;
        // While locked, a newer key replaces an older one that has not run yet.
        if (BioLock.locked) pendingGo = go; else runGo(go);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Seconds away before the lock returns; the default is the first entry of
        // Extras.RELOCK_SECONDS, and a negative value never relocks.
        int relock = prefs.getInt("relock_s", Extras.RELOCK_SECONDS[0]);
        // Example: relock 30 and 45 s away gives 45000 >= 30000, so the overlay appears. The
        // leftAt > 0 test keeps the first start from counting.
        if (leftAt > 0 && relock >= 0 && BioLock.needsUnlock(this)
                && SystemClock.elapsedRealtime() - leftAt >= relock * 1000L) BioLock.showOverlay(this);
        leftAt = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        TrackScreen.onLifecycle(this, true);
    }

    @Override
    protected void onPause() {
        resumed = false;
        TrackScreen.onLifecycle(this, false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        leftAt = SystemClock.elapsedRealtime();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only successful results for request 41 that carry data reach the callback; a cancelled
        // pick is dropped.
        if (req != 41 || res != RESULT_OK || data == null || pickCallback == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select answer arrives as ClipData items, a single pick as getData.
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        if (!uris.isEmpty()) pickCallback.accept(uris);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == QrScan.REQ) QrScan.onPermission(this, res);
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default back, which leaves the activity, when locked or when there is
        // nothing to go back to.
        if (BioLock.locked || history.isEmpty()) { super.onBackPressed(); return; }
        // The popped builder becomes current and is rebuilt but not pushed again, so each back
        // press steps one screen.
        currentBuilder = history.pop();
        // Resets FLAG_SECURE to the setting, so a flag set by the screen being left does not carry
        // over.
        secure(false);
        currentBuilder.run();
    }

    /* ---------------- navigation ---------------- */

    public void nav(Runnable builder) {
        // After navRoot, or whenever no builder is current, nothing is pushed.
        if (currentBuilder != null) history.push(currentBuilder);
        currentBuilder = builder;
        secure(false);
        builder.run();
    }

    /**
     * Starts a fresh stack: with currentBuilder null, nav pushes nothing and back leaves the app.
     */
    public void navRoot(Runnable builder) {
        history.clear();
        currentBuilder = null;
        nav(builder);
    }

    /** A tab keeps home under it, so back from a tab comes home. */
    void openTab(int tab) {
        // Tabs 0 to 3: home, services, track with no code, and account.
        Runnable[] b = {HOME, () -> showServices(false), () -> TrackScreen.show(this, null), this::showAccount};
        history.clear();
        // For tabs 1 to 3, HOME is made current so that nav pushes it and back returns home; tab 0
        // leaves history empty.
        currentBuilder = tab == 0 ? null : HOME;
        nav(b[tab]);
    }

    public void runGo(String key) {
        // "track:123" opens the track screen for "123". "nid:" needs a number after it, else the
        // key is ignored, as is any other prefix.
        if (key.startsWith("track:")) nav(() -> showTrack(key.substring(6)));
        else if (key.startsWith("nid:")) {
            try { NotifsScreen.open(this, Long.parseLong(key.substring(4))); }
            catch (NumberFormatException ignored) {}
        }
    }

    public void showHome(boolean clearHistory) {
        // Does not set currentBuilder; callers going through nav or openTab do.
        if (clearHistory) history.clear();
        Dash.show(this);
    }

    public void showHomeFirst() { showHome(true); }

    public void showTrack(String code) { TrackScreen.show(this, code); }

    public void showAccount() { AuthScreens.account(this); }

    public void showNotifs() {
        currentBuilder = this::showNotifs;
        // Opening the list marks the current unread count as seen by copying "unread" into
        // "unread_seen".
        prefs.edit().putInt("unread_seen", prefs.getInt("unread", 0)).apply();
        NotifsScreen.show(this);
    }

    public void showOrderForm(Models.Service service) { OrderScreen.show(this, service); }

    /* ---------------- services ---------------- */

    public void showServices(boolean search) {
        // Set before loading, so back and retry rebuild with the same search flag.
        currentBuilder = () -> showServices(search);
        if (allServices.isEmpty()) {
            setScreenDirect(loading("بنجيب الخدمات..."));
            bg(() -> {
                try {
                    // Fetched only while the list is empty; a failure shows an error screen whose
                    // retry calls this method again.
                    ArrayList<Models.Service> list = Parser.services(api.get("https://portal.example/services.php"));
                    // The list is swapped on the UI thread, where renderServices reads it.
                    ui(() -> { allServices = list; renderServices(search); });
                } catch (Exception e) {
                    showError("الخدمات مش راضية تتحمل", errText(e), () -> showServices(search));
                }
            });
            return;
        }
        renderServices(search);
    }

    void renderServices(boolean search) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        EditText q = Ui.input(this, "ابحث عن خدمة...", InputType.TYPE_CLASS_TEXT);
        body.addView(q, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(this, 12)));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        // Case-insensitive substring match over the name plus the description, and an empty query
        // keeps every service. Example: typing "Net " becomes "net" and matches "Internet".
        Runnable fill = () -> {
            list.removeAllViews();
            String t = q.getText().toString().trim().toLowerCase();
            for (Models.Service sv : allServices) {
                String hay = (sv.name + " " + (sv.desc == null ? "" : sv.desc)).toLowerCase();
                if (hay.contains(t)) list.addView(serviceCard(sv));
            }
            if (list.getChildCount() == 0) list.addView(Ui.empty(this, "search", "مفيش خدمة بالاسم ده."));
            Ui.polish(list);
        };
        // Refilters on each edit of the search box.
        q.addTextChangedListener(OrderScreen.watcher(fill));
        fill.run();
        tabbedScreen(1, wrap(body));
        // Focus is requested after the screen is set, once the box is attached.
        if (search) q.requestFocus();
    }

    View serviceCard(Models.Service sv) {
        LinearLayout card = Ui.card(this);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = new ImageView(this);
        Ui.svcTile(ic, 14, 4);
        top.addView(ic, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        if (sv.icon != null) loadIcon(sv.icon, ic);
        LinearLayout tx = new LinearLayout(this);
        tx.setOrientation(LinearLayout.VERTICAL);
        tx.setPaddingRelative(Ui.dp(this, 12), 0, 0, 0);
        tx.addView(Ui.tv(this, sv.name, 16, Ui.TEXT, true));
        if (sv.rating != null && !sv.rating.isEmpty()) tx.addView(Ui.tv(this, "★ " + sv.rating, 12, Ui.STAR, true));
        top.addView(tx, new LinearLayout.LayoutParams(0, -2, 1));
        // Copied because the set returned by getStringSet must not be changed in place; favourites
        // are keyed by service name.
        HashSet<String> favs = new HashSet<>(prefs.getStringSet("favs", new HashSet<>()));
        TextView fav = Ui.tv(this, favs.contains(sv.name) ? "♥" : "♡", 22, Ui.RED, false);
        fav.setContentDescription(favs.contains(sv.name) ? "شيل من المفضلة" : "ضيف للمفضلة");
        fav.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        fav.setOnClickListener(x -> {
            HashSet<String> f = new HashSet<>(prefs.getStringSet("favs", new HashSet<>()));
            // remove returns true for a current favourite, so on is false and the name stays
            // removed; otherwise it is added. The prefs are reread on each tap, so changes made
            // from other cards are kept.
            boolean on = !f.remove(sv.name);
            if (on) f.add(sv.name);
            prefs.edit().putStringSet("favs", f).apply();
            fav.setText(on ? "♥" : "♡");
            fav.setContentDescription(on ? "شيل من المفضلة" : "ضيف للمفضلة");
        });
        top.addView(fav, new LinearLayout.LayoutParams(-2, -2));
        card.addView(top);
        if (sv.desc != null && !sv.desc.isEmpty())
            card.addView(Ui.tv(this, sv.desc, 13, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(this, 8), 0, 0));
        if (!sv.badges.isEmpty()) {
            LinearLayout br = new LinearLayout(this);
            for (String[] b : sv.badges) {
                TextView bt = Ui.tv(this, b[0], 11, Color.WHITE, true);
                // Each badge is {text, colour}, with Ui.PURPLE passed to Ui.color as the fallback.
                bt.setBackground(Ui.round(Ui.color(b[1], Ui.PURPLE), Ui.dp(this, 10)));
                bt.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
                br.addView(bt, Ui.lp(-2, -2, 0, 0, Ui.dp(this, 6), 0));
            }
            card.addView(br, Ui.lp(-1, -2, 0, Ui.dp(this, 8), 0, 0));
        }
        // A disabled service still gets a card, with a button that can't be pressed.
        Button order = Ui.btn(this, sv.disabled ? "مش متاحة دلوقتي" : "اطلب");
        order.setEnabled(!sv.disabled);
        order.setOnClickListener(x -> nav(() -> showOrderForm(sv)));
        card.addView(order, Ui.lp(-1, -2, 0, Ui.dp(this, 12), 0, 0));
        return card;
    }

    /* ---------------- orders ---------------- */

    public void showOrders() {
        // Codes come from the site's orders page when logged in, then from the locally saved set,
        // without duplicates and with the site's order first. If the site fails, only the local
        // codes are shown.
        currentBuilder = this::showOrders;
        setScreenDirect(loading("بنجيب طلباتك..."));
        bg(() -> {
            ArrayList<String> codes = new ArrayList<>();
            if (prefs.getBoolean("logged", false)) {
                try {
                    Matcher m = Pattern.compile("track\\.php\\?code=(\\d+)").matcher(api.get("https://portal.example/my-orders.php"));
                    while (m.find()) if (!codes.contains(m.group(1))) codes.add(m.group(1));
                } catch (Exception ignored) {}
            }
            for (String c : prefs.getStringSet("codes", new HashSet<>())) if (!codes.contains(c)) codes.add(c);
            // Statuses first, so each row lands in its group.
            for (String c : codes) orderInfo(c);
            ui(() -> renderOrders(codes));
        });
    }

    void renderOrders(ArrayList<String> codes) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        Button other = Ui.btnOutline(this, "تتبّع رقم تاني");
        other.setOnClickListener(x -> nav(() -> TrackScreen.show(this, null)));
        body.addView(other, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(this, 12)));
        if (codes.isEmpty()) body.addView(Ui.empty(this, "receipt", "مفيش طلبات لسه."));
        // Groups 0, 1 and 2 in this order. A code shows in the group whose index Extras.bucket
        // returns for its status, and a group holding only its title is left out.
        String[] titles = {"قيد التنفيذ", "مكتملة", "ملغية"};
        ArrayList<Object[]> rows = new ArrayList<>();
        for (int b = 0; b < 3; b++) {
            LinearLayout group = Ui.card(this);
            group.addView(Ui.tv(this, titles[b], 16, Ui.TEXT, true));
            for (String c : codes) {
                Models.TrackPage tp = orderInfo.get(c);
                if (Extras.bucket(tp == null ? null : tp.status) != b) continue;
                // A row click opens that code's track screen through nav, so back returns to this
                // list.
                Object[] r = orderRow(c, () -> nav(() -> showTrack(c)));
                group.addView((View) r[3], Ui.lp(-1, -2, 0, Ui.dp(this, 10), 0, 0));
                rows.add(r);
            }
            if (group.getChildCount() > 1) body.addView(group);
        }
        tabbedScreen(2, wrap(body));
        // Runs after the screen is shown; by then most pages are already in orderInfo.
        loadOrderInfos(rows);
    }

    /** {code, status view, details view, row}; loadOrderInfos fills the views. */
    public Object[] orderRow(String code, Runnable onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout tx = new LinearLayout(this);
        tx.setOrientation(LinearLayout.VERTICAL);
        tx.addView(Ui.tv(this, "طلب " + code, 15, Ui.TEXT, true));
        TextView info = Ui.tv(this, "", 12, Ui.MUTED, false);
        tx.addView(info);
        row.addView(tx, new LinearLayout.LayoutParams(0, -2, 1));
        // Placeholder until loadOrderInfos finds the page; a code with no readable page keeps it.
        TextView status = Ui.tv(this, "...", 12, Ui.MUTED, true);
        row.addView(status, new LinearLayout.LayoutParams(-2, -2));
        row.setOnClickListener(x -> onClick.run());
        return new Object[]{code, status, info, row};
    }

    public void loadOrderInfos(ArrayList<Object[]> rows) {
        bg(() -> {
            for (Object[] r : rows) {
                // Fetched on the background thread; the views are touched only inside the posted
                // ui block.
                Models.TrackPage tp = orderInfo((String) r[0]);
                if (tp == null) continue;
                ui(() -> {
                    int col = Ui.color(tp.stageColor, Ui.PURPLE);
                    ((TextView) r[1]).setText(tp.status);
                    ((TextView) r[1]).setTextColor(col);
                    String service = "", amount = "";
                    // Details are label/value pairs, and the last matching label wins. Example:
                    // service X and amount 50 give "X • 50"; with no amount, just "X".
                    for (String[] d : tp.details) {
                        if ("الخدمة".equals(d[0])) service = d[1];
                        if ("المبلغ المطلوب".equals(d[0])) amount = d[1];
                    }
                    ((TextView) r[2]).setText(service + (amount.isEmpty() ? "" : " • " + amount));
                });
            }
        });
    }

    /** The order's track page, from orderInfo or else the site; null when it can't be read. */
    Models.TrackPage orderInfo(String code) {
        // Cache first. A null or failed page is not stored, so the next call asks the site again.
        Models.TrackPage tp = orderInfo.get(code);
        if (tp != null) return tp;
        try {
            tp = Parser.trackPage(api.get("https://portal.example/track.php?code=" + code), code);
            // A page marked not found, or one with no status, counts as unreadable.
            if (tp.notFound || tp.status == null) return null;
            orderInfo.put(code, tp);
            return tp;
        } catch (Exception e) { return null; }
    }

    /* ---------------- screen plumbing ---------------- */

    public void setScreenDirect(View v) {
        Ui.polish(v);
        root.removeAllViews();
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
        // The lock overlay, when present, is put back on top after each swap, so no screen is
        // drawn over it.
        if (BioLock.overlay != null) root.addView(BioLock.overlay, new FrameLayout.LayoutParams(-1, -1));
    }

    public View loading(String text) {
        LinearLayout v = Ui.screen(this);
        v.setGravity(Gravity.CENTER);
        v.addView(new ProgressBar(this));
        TextView t = Ui.tv(this, text, 14, Ui.MUTED, false);
        t.setGravity(Gravity.CENTER);
        v.addView(t, Ui.lp(-1, -2, 0, Ui.dp(this, 12), 0, 0));
        return v;
    }

    /** A screen with a header (back and title); callers add content with weight 1. */
    public LinearLayout shell(String title) {
        LinearLayout v = Ui.screen(this);
        v.setGravity(Gravity.NO_GRAVITY);
        LinearLayout head = brandHeadContainer();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The header's back button acts like the system back key.
        row.addView(headerBtn("arrow_back", "رجوع", x -> onBackPressed()));
        TextView t = Ui.tv(this, title, 20, Color.WHITE, true);
        t.setPaddingRelative(Ui.dp(this, 12), 0, 0, 0);
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(row);
        v.addView(head, new LinearLayout.LayoutParams(-1, -2));
        return v;
    }

    public ScrollView wrap(View content) {
        ScrollView sv = new ScrollView(this);
        // Padding goes on the content: 16dp at the sides and top, 24dp at the bottom.
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return sv;
    }

    public SwipeRefreshLayout refreshable(View v, Runnable onRefresh) {
        SwipeRefreshLayout ptr = new SwipeRefreshLayout(this);
        ptr.setColorSchemeColors(Ui.PURPLE);
        ptr.addView(v, new android.view.ViewGroup.LayoutParams(-1, -1));
        ptr.setOnRefreshListener(onRefresh::run);
        return ptr;
    }

    public View tabs(int selected) {
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setElevation(Ui.dp(this, 8));
        String[] icons = {"home", "bag", "receipt", "person"};
        // Four tabs; tab i calls openTab(i), matching the builder array there.
        for (int i = 0; i < 4; i++) {
            final int tab = i;
            int col = i == selected ? Ui.PURPLE : Ui.MUTED;
            LinearLayout t = new LinearLayout(this);
            t.setOrientation(LinearLayout.VERTICAL);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            t.setClickable(true);
            // The selected state marks the current tab besides its colour.
            t.setSelected(i == selected);
            t.addView(Icons.view(this, icons[i], col, 24));
            TextView l = Ui.tv(this, Ui.iconLabel(icons[i]), 12, col, i == selected);
            l.setGravity(Gravity.CENTER);
            t.addView(l);
            t.setOnClickListener(x -> openTab(tab));
            bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return bar;
    }

    public void tabbedScreen(int tab, View content) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackgroundColor(Ui.BG);
        // Height 0 with weight 1 lets the content fill all the space above the tab bar.
        v.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        v.addView(tabs(tab), new LinearLayout.LayoutParams(-1, -2));
        setScreenDirect(v);
    }

    public LinearLayout brandHeadContainer() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.VERTICAL);
        h.setBackground(new Ui.HeaderBg(new int[]{Ui.DARK, Ui.PURPLE, Ui.VIOLET}, Ui.dp(this, 28)));
        h.setPadding(Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20));
        return h;
    }

    /** Placeholder logo: a plain white tile. */
    public View brandLogo() {
        View v = new View(this);
        v.setBackground(Ui.round(Color.WHITE, Ui.dp(this, 14)));
        return v;
    }

    public LinearLayout.LayoutParams brandLogoLp() {
        return new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
    }

    public View headerBtn(String icon, String label, View.OnClickListener onClick) {
        FrameLayout b = new FrameLayout(this);
        // A translucent white tile, alpha 40 of 255.
        b.setBackground(Ui.round(Color.argb(40, 255, 255, 255), Ui.dp(this, 14)));
        b.addView(Icons.view(this, icon, Color.WHITE, 24), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        b.setContentDescription(label);
        b.setClickable(true);
        b.setOnClickListener(onClick);
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        return b;
    }

    void mandatoryUpdate(JSONObject m) {
        Dash.gen++; // a home refresh still under way must not draw over this screen
        // With history gone and this screen as its own builder, back ends the activity and any
        // rebuild shows this screen again.
        history.clear();
        currentBuilder = () -> mandatoryUpdate(m);
        LinearLayout v = Ui.screen(this);
        v.setGravity(Gravity.CENTER);
        v.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        v.addView(Ui.tv(this, "لازم تحدّث التطبيق", 22, Ui.TEXT, true));
        // Missing notes add nothing to the message.
        String notes = m.optString("notes", "");
        v.addView(Ui.tv(this, "النسخة " + m.optString("versionName") + " مطلوبة عشان تكمل."
                + (notes.isEmpty() ? "" : "\n" + notes), 14, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(this, 8), 0, 0));
        TextView fail = Ui.tv(this, "", 13, Ui.RED, false);
        Button go = Ui.btn(this, "حدّث الآن");
        // Download failures appear as text under the button, posted to the UI thread.
        go.setOnClickListener(x -> Updater.download(this, m, msg -> ui(() -> fail.setText(msg))));
        v.addView(go, Ui.lp(-1, -2, 0, Ui.dp(this, 20), 0, 0));
        v.addView(fail, Ui.lp(-1, -2, 0, Ui.dp(this, 12), 0, 0));
        setScreenDirect(v);
    }

    /* ---------------- threads and messages ---------------- */

    public void bg(Runnable r) { bgPool.execute(r); }

    /**
     * Always posts, even from the main thread, so r runs after the current work finishes.
     */
    public void ui(Runnable r) { main.post(r); }

    public void toast(String msg) { ui(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show()); }

    public void dialog(String title, String msg) {
        ui(() -> {
            // Shows no dialog once the activity is finishing.
            if (isFinishing()) return;
            new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("تمام", null).show();
        });
    }

    /**
     * Can be called from a background thread, because the screen is built inside the posted block.
     */
    public void showError(String title, String msg, Runnable retry) {
        ui(() -> {
            LinearLayout v = Ui.screen(this);
            v.setGravity(Gravity.CENTER);
            v.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
            v.addView(Ui.empty(this, "refresh", title));
            TextView m = Ui.tv(this, msg, 14, Ui.MUTED, false);
            m.setGravity(Gravity.CENTER);
            v.addView(m);
            Button b = Ui.btn(this, "حاول تاني");
            b.setOnClickListener(x -> retry.run());
            v.addView(b, Ui.lp(-1, -2, 0, Ui.dp(this, 20), 0, 0));
            setScreenDirect(v);
        });
    }

    public String errText(Exception e) {
        // Connection faults get a check-your-network message; anything else names the exception's
        // class.
        if (Net.isNetError(e)) return "مفيش اتصال بالموقع. اتأكد من النت وجرب تاني.";
        return "حصلت مشكلة (" + e.getClass().getSimpleName() + "). جرب تاني كمان شوية.";
    }

    public void secure(boolean on) {
        // The flag is on when asked for or when hide_recents is set; otherwise it is cleared.
        if (on || prefs.getBoolean("hide_recents", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public void copy(String label, String text) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
        toast("اتنسخ: " + label);
    }

    public void loadIcon(String url, ImageView iv) {
        Bitmap c = imgCache.get(url);
        // A cached icon is shown even when Net.saver is true; only new downloads are skipped.
        if (c != null) { iv.setImageBitmap(c); return; }
        if (Net.saver(this, prefs)) return;
        // The download uses the resolved absolute URL, while the cache keeps the original key.
        String abs = Parser.absUrl(url);
        bg(() -> {
            try {
                byte[] b = api.getBytes(abs);
                Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                // Bytes that don't decode leave the tile unchanged; thrown errors are ignored too.
                if (bmp == null) return;
                // The cache write and the image update both happen on the UI thread.
                ui(() -> { imgCache.put(url, bmp); iv.setImageBitmap(bmp); });
            } catch (Exception ignored) {}
        });
    }
}
