/*
 * Static helpers that MainActivity calls to normalize and classify order status text, wipe the
 * current account's stored data, build the security, settings and help screens, share an order and
 * read an order code from the clipboard. Most settings rows are a label and a Switch or dialog
 * that writes straight to a.prefs on each change. The help screen is put on screen first, and its
 * FAQ card is filled in afterwards from a fetched page. The relock arrays are shared between the
 * security rows and the saved "relock_s" value, and the account wipe clears both preference keys
 * and the in-memory maps of other screens.
 */
package online.zenvolix.app;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Small features bundled (status sorting, account wipe, security, settings,
 *  help, share, clipboard). */
public class Extras {
    /**
     * The WhatsApp contact link that the help screen's first button opens through open.
     */
    static final String WA = "https://wa.me/201000000000";
    /**
     * Parallel to RELOCK_LABELS: the dialog index picks from both arrays, so the two must keep the
     * same length and order.
     */
    static final int[] RELOCK_SECONDS = {-1, 0, 60, 300};
    static final String[] RELOCK_LABELS = {"لما أقفل التطبيق بس (زي دلوقتي)",
            "على طول لما أخرج منه", "بعد دقيقة", "بعد ٥ دقايق"};

    /* ---------- فرز مرن للحالة ---------- */
    public static String norm(String s) {
        // A null input gives an empty string, so bucket(null) still returns 0.
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Removing vowel marks and tatweel first lets marked text match the plain keywords in
            // bucket.
            if (c >= '\u064B' && c <= '\u065F' || c == '\u0640') continue; // تشكيل+تطويل
            // Alef forms become bare alef, ta marbuta becomes ha and alef maqsura becomes ya. For
            // example, "مُلغاة" normalizes to "ملغاه", which contains "ملغ".
            if (c == 'أ' || c == 'إ' || c == 'آ') c = 'ا';
            else if (c == 'ة') c = 'ه';
            else if (c == 'ى') c = 'ي';
            b.append(Character.toLowerCase(c));
        }
        // Lowercasing only changes Latin letters. Inner whitespace is kept, so the two-word
        // keyword "تم تنفيذ" must have a single space in the source text.
        return b.toString().trim();
    }

    /** 0 قيد التنفيذ، 1 مكتمل، 2 ملغي/مرفوض — فرز بكلمات جذرية. */
    public static int bucket(String status) {
        // Cancellation is tested before completion, so it wins when both appear. "إلغاء التسليم"
        // normalizes to "الغاء التسليم", which matches "الغ" and returns 2 even though it also
        // contains "تسليم". Text that matches neither list, including an empty string, gives 0.
        String n = norm(status);
        if (n.contains("ملغ") || n.contains("الغ") || n.contains("مرفوض")) return 2;
        if (n.contains("تسليم") || n.contains("اتسلم") || n.contains("تم تنفيذ") || n.contains("مكتمل")) return 1;
        return 0;
    }

    /** يمسح بيانات الحساب الحالي: مسودات + الدفع + الحالة المعروضة + طلبات الحساب
     *  + الرئيسية/الإشعارات/بيانات العميل. باقي الإعدادات بتفضل زي ما هي. */
    public static void wipeAccountData(MainActivity a) {
        SharedPreferences.Editor e = a.prefs.edit();
        // The keys are copied into a new list before the loop, so the removals queued on the
        // editor are not tied to the map returned by getAll.
        java.util.ArrayList<String> keys = new java.util.ArrayList<>(a.prefs.getAll().keySet());
        for (String k : keys)
            if (k.startsWith("draft_") || k.startsWith("pay_") || k.startsWith("last_state_")) e.remove(k);
        // The prefix removals and these fixed keys go through one editor and are committed by a
        // single apply. Keys not listed here, such as relock_s, hide_recents, saver_mode and the
        // notification switches, survive the wipe.
        e.remove("home_hide_latest").remove("acct_order").remove("acct_hidden").remove("codes")
                .remove("dash_v1").remove("notif_hist").remove("notif_last_id")
                .remove("cust_name").remove("cust_phone").remove("user_name")
                .remove("unread").remove("unread_seen").apply();
        // The in-memory copies are cleared as well, so open screens cannot keep showing the
        // previous account's orders or progress.
        a.orderInfo.clear();
        TrackScreen.lastStates.clear();
        Dash.shownProgress.clear();
    }

    /* ---------- أمان: إعدادات داخل شاشة الأمان ---------- */
    public static void addSecurityRows(MainActivity a, LinearLayout v) {
        // The relock timing rows appear only while BioLock reports the lock as enabled. The
        // hide-from-recents switch below is always added.
        if (BioLock.enabled(a)) {
            // The default -1 equals RELOCK_SECONDS[0]. An unsaved value, or one not in
            // RELOCK_SECONDS, shows the first label.
            int cur = a.prefs.getInt("relock_s", -1);
            int idx = 0;
            // The loop keeps the last match, and since the values are distinct, at most one index
            // can match.
            for (int i = 0; i < RELOCK_SECONDS.length; i++) if (RELOCK_SECONDS[i] == cur) idx = i;
            final TextView info = Ui.tv(a, "القفل بالبصمة مرة تانية: " + RELOCK_LABELS[idx], 14, Ui.TEXT, false);
            v.addView(info, Ui.lp(-1, -2, 0, Ui.dp(a, 10), 0, 0));
            Button bSet = Ui.btnOutline(a, "غيّر توقيت القفل");
            // The dialog's "which" index selects both the saved seconds and the label, so the text
            // updates in place without rebuilding the screen.
            bSet.setOnClickListener(x -> new AlertDialog.Builder(a).setTitle("يقفل التطبيق امتى؟")
                    .setItems(RELOCK_LABELS, (d, which) -> {
                        a.prefs.edit().putInt("relock_s", RELOCK_SECONDS[which]).apply();
                        info.setText("القفل بالبصمة مرة تانية: " + RELOCK_LABELS[which]);
                    }).show());
            v.addView(bSet, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        }
        LinearLayout rr = new LinearLayout(a);
        rr.setGravity(Gravity.CENTER_VERTICAL);
        rr.addView(Ui.tv(a, "إخفاء التطبيق في الشاشات الأخيرة", 14, Ui.TEXT, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        Switch sw = new Switch(a);
        // The switch starts off when the key is missing, and each toggle writes the new value at
        // once.
        sw.setChecked(a.prefs.getBoolean("hide_recents", false));
        sw.setOnCheckedChangeListener((b, c) -> a.prefs.edit().putBoolean("hide_recents", c).apply());
        rr.addView(sw);
        v.addView(rr, Ui.lp(-1, -2, 0, Ui.dp(a, 14), 0, 0));
        v.addView(Ui.tv(a, "لما تفعّلها، محتوى التطبيق مش بيظهر في قايمة التطبيقات الأخيرة ولا في لقطات الشاشة.",
                12, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
    }

    /** روابط عامة: التحديث (اختياري) + المساعدة والرسائل وتقرير المشاكل والشروط. */
    public static LinearLayout generalLinks(MainActivity a, boolean withUpdate) {
        // addSettings passes false because its own data section already has an update button. The
        // help and message buttons go through a.nav, while the report and terms buttons act
        // directly.
        LinearLayout s = new LinearLayout(a);
        s.setOrientation(LinearLayout.VERTICAL);
        if (withUpdate) {
            Button bUp = Ui.btnOutline(a, "دوّر على تحديث (النسخة " + Updater.installedName(a) + ")");
            bUp.setOnClickListener(x -> Updater.manual(a));
            s.addView(bUp, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        }
        Button bHelp = Ui.btnOutline(a, "المساعدة والتواصل");
        bHelp.setOnClickListener(x -> a.nav(() -> help(a)));
        s.addView(bHelp, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        Button bMsg = Ui.btnOutline(a, "ابعتلنا رسالة");
        bMsg.setOnClickListener(x -> a.nav(() -> ContactScreen.show(a)));
        s.addView(bMsg, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        Button bDiag = Ui.btnOutline(a, "تقرير المشاكل (للدعم)");
        bDiag.setOnClickListener(x -> Diag.run(a));
        s.addView(bDiag, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        Button bTerms = Ui.btnOutline(a, "الشروط والأحكام");
        bTerms.setOnClickListener(x -> open(a, "https://service.example/terms.php"));
        s.addView(bTerms, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 16)));
        return s;
    }

    /** تبويب الإعدادات: إشعارات + التطبيق والبيانات (توفير/كارت آخر طلب/تحديث)
     *  + الروابط العامة، بتتضاف في inner ابتداءً من مكان pos. */
    public static void addSettings(MainActivity a, LinearLayout inner, int pos) {
        // إشعارات حالة الطلب (التنبيهات عند تغيّر الحالة)
        LinearLayout nc = new LinearLayout(a);
        // One vertical container holds the notification rows so that they collapse together in a
        // single section.
        nc.setOrientation(LinearLayout.VERTICAL);
        String[] labs = {"تغيّر حالة الطلب", "طلب مستندات", "ردود على رسائلك", "تسليم الطلب"};
        // The loop runs exactly four times, pairing labs[i] with NotifReceiver.KEYS[i] by index.
        // KEYS must therefore hold at least four entries in the matching order.
        for (int i = 0; i < 4; i++) {
            // The key is copied into a final local for each pass, so every switch's listener
            // writes its own key.
            final String key = NotifReceiver.KEYS[i];
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.tv(a, labs[i], 14, Ui.TEXT, false), new LinearLayout.LayoutParams(0, -2, 1f));
            Switch sw = new Switch(a);
            // A missing key counts as on, so all alerts start enabled.
            sw.setChecked(a.prefs.getBoolean(key, true));
            sw.setOnCheckedChangeListener((b, c) -> a.prefs.edit().putBoolean(key, c).apply());
            row.addView(sw);
            nc.addView(row, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        }
        LinearLayout rp = new LinearLayout(a);
        rp.setGravity(Gravity.CENTER_VERTICAL);
        rp.addView(Ui.tv(a, "تذكير بإثبات الدفع", 14, Ui.TEXT, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        Switch swp = new Switch(a);
        swp.setChecked(a.prefs.getBoolean("nt_pay", true));
        swp.setOnCheckedChangeListener((b, c) -> a.prefs.edit().putBoolean("nt_pay", c).apply());
        rp.addView(swp);
        nc.addView(rp, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        // pos is advanced after each insert, so the three sections keep their order. For example,
        // pos 3 places notifications at 3, app and data at 4 and the links at 5.
        inner.addView(Ui.collapsible(a, "الإشعارات اللي توصلني",
                "اختار أنهي إشعارات توصلك", nc, false), pos++);

        LinearLayout acc = new LinearLayout(a);
        acc.setOrientation(LinearLayout.VERTICAL);
        acc.addView(Ui.tv(a, "توفير البيانات", 14, Ui.TEXT, true),
                Ui.lp(-1, -2, 0, Ui.dp(a, 16), 0, 0));
        // The current mode is used as an index into Net.LABELS. The dialog below saves the chosen
        // index under "saver_mode".
        final TextView modeTxt = Ui.tv(a, "الوضع الحالي: " + Net.LABELS[Net.mode(a.prefs)],
                13, Ui.MUTED, false);
        acc.addView(modeTxt, Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        acc.addView(Ui.tv(a, "لما يشتغل، التطبيق مش بيحمّل صور جديدة (الأيقونات والصور المصغرة) عشان النت الضعيف أو الباقة. اللي اتحمّل قبل كده بيفضل ظاهر.",
                12, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        // إظهار/إخفاء كارت آخر طلب في الرئيسية
        LinearLayout lc = new LinearLayout(a);
        lc.setGravity(Gravity.CENTER_VERTICAL);
        lc.addView(Ui.tv(a, "إظهار كارت آخر طلب في الرئيسية", 14, Ui.TEXT, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        Switch swl = new Switch(a);
        // The preference stores "hide" while the switch shows "show", so both the read and the
        // write are inverted. Turning the switch on stores false, and a missing key, for example
        // after wipeAccountData, shows the card.
        swl.setChecked(!a.prefs.getBoolean("home_hide_latest", false));
        swl.setOnCheckedChangeListener((b, c) -> a.prefs.edit().putBoolean("home_hide_latest", !c).apply());
        lc.addView(swl);
        acc.addView(lc, Ui.lp(-1, -2, 0, Ui.dp(a, 16), 0, 0));

        Button bMode = Ui.btnOutline(a, "غيّر وضع توفير البيانات");
        bMode.setOnClickListener(x -> new AlertDialog.Builder(a).setTitle("توفير البيانات")
                .setItems(Net.LABELS, (d, w) -> {
                    a.prefs.edit().putInt("saver_mode", w).apply();
                    modeTxt.setText("الوضع الحالي: " + Net.LABELS[w]);
                }).show());
        acc.addView(bMode, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        // تحديث التطبيق داخل نفس الإكورديون
        acc.addView(Ui.tv(a, "تحديث التطبيق", 14, Ui.TEXT, true),
                Ui.lp(-1, -2, 0, Ui.dp(a, 16), 0, 0));
        acc.addView(Ui.tv(a, "النسخة الحالية: " + Updater.installedName(a), 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        Button bUp = Ui.btnOutline(a, "دوّر على تحديث");
        bUp.setOnClickListener(x -> Updater.manual(a));
        acc.addView(bUp, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        inner.addView(Ui.collapsible(a, "التطبيق والبيانات",
                "النسخة " + Updater.installedName(a) + "، التحديث وتوفير البيانات", acc, false), pos++);
        // The links come last, without their own update button.
        inner.addView(generalLinks(a, false), pos);
    }

    static void open(MainActivity a, String url) {
        // Any exception from startActivity, such as no app able to handle the URI, is turned into
        // a toast instead of a crash.
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { a.toast("مفيش تطبيق يفتح اللينك ده"); }
    }
    /**
     * Appends an outlined button that opens the given URI and returns the button. help ignores the
     * returned value.
     */
    static Button contactBtn(MainActivity a, LinearLayout p, String label, String url) {
        Button b = Ui.btnOutline(a, label);
        b.setOnClickListener(x -> open(a, url));
        p.addView(b, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        return b;
    }
    public static void help(MainActivity a) {
        // Stores a lambda that calls help again, so the screen can be rebuilt from
        // a.currentBuilder.
        a.currentBuilder = () -> help(a);
        LinearLayout inner = new LinearLayout(a);
        inner.setOrientation(LinearLayout.VERTICAL);

        LinearLayout contact = Ui.card(a);
        contact.addView(Ui.tv(a, "محتاج مساعدة؟", 19, Ui.TEXT, true));
        contact.addView(Ui.tv(a, "كلمنا من أي طريقة تريحك.", 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        Button wa = Ui.btn(a, "واتساب");
        wa.setOnClickListener(x -> open(a, WA));
        contact.addView(wa, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        contactBtn(a, contact, "اتصال: 01000000000", "tel:01000000000");
        contactBtn(a, contact, "إيميل", "mailto:support@service.example");
        contactBtn(a, contact, "تيليجرام", "https://t.me/example_support");
        contactBtn(a, contact, "ديسكورد", "https://discord.gg/example");
        contactBtn(a, contact, "فيسبوك", "https://www.facebook.com/example.support");
        inner.addView(contact);

        LinearLayout about = Ui.card(a);
        about.addView(Ui.tv(a, "عن المنصة", 16, Ui.TEXT, true));
        // Each pair is a button title and a page path that is passed on to InfoScreens.page.
        String[][] pages = {{"من نحن", "about.php"},
                {"تعريف بالخدمات", "page.php?slug=how-it-works"},
                {"كيفية إنشاء حساب", "page.php?slug=newaccount"}};
        for (String[] kv : pages) {
            Button b = Ui.btnOutline(a, kv[0]);
            b.setOnClickListener(x -> a.nav(() -> InfoScreens.page(a, kv[0], kv[1])));
            about.addView(b, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        }
        Button bRev = Ui.btnOutline(a, "آراء العملاء");
        bRev.setOnClickListener(x -> a.nav(() -> InfoScreens.reviews(a)));
        about.addView(bRev, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        inner.addView(about);

        // الأسئلة الشائعة بتتحمّل من الموقع، ولو فشلت بتظهر رسالة بدالها
        LinearLayout faq = Ui.card(a);
        faq.addView(Ui.tv(a, "الأسئلة الشائعة", 16, Ui.TEXT, true));
        // This placeholder is either removed once questions arrive or rewritten into a fallback
        // message.
        final TextView faqStatus = Ui.tv(a, "بنحمّل الأسئلة...", 13, Ui.MUTED, false);
        faq.addView(faqStatus, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        inner.addView(faq);
        Button bTerms = Ui.btnOutline(a, "الشروط والأحكام");
        bTerms.setOnClickListener(x -> open(a, "https://service.example/terms.php"));
        inner.addView(bTerms, Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));

        // The screen is shown before the fetch starts, so the contact and about cards are usable
        // at once.
        LinearLayout v = a.shell("المساعدة");
        v.addView(a.wrap(inner), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.setScreenDirect(v);

        // Any exception while fetching or parsing is swallowed. Pairs found before the failure are
        // kept, and an empty list leads to the fallback text.
        a.bg(() -> {
            java.util.ArrayList<String[]> items = new java.util.ArrayList<>();
            try {
                String body = a.api.get("https://service.example/faq.php");
                // The pattern pulls question and answer pairs from schema.org-style FAQ markup. It
                // requires this exact key order and no spaces between keys. Each group accepts
                // backslash escapes, so an escaped quote does not end the match.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                        "\"name\":\"((?:[^\"\\\\]|\\\\.)*)\","
                        + "\"acceptedAnswer\":\\{\"@type\":\"Answer\",\"text\":\"((?:[^\"\\\\]|\\\\.)*)\"")
                        .matcher(body);
                // At most 30 questions are added.
                while (m.find() && items.size() < 30)
                    items.add(new String[]{unescapeJson(m.group(1)), unescapeJson(m.group(2))});
            } catch (Exception ignore) { }
            a.ui(() -> {
                // The placeholder is only removed when there is something to replace it with.
                if (items.isEmpty()) {
                    faqStatus.setText("الأسئلة مش متاحة دلوقتي. كلمنا على واتساب.");
                    return;
                }
                faq.removeView(faqStatus);
                for (String[] it : items)
                    faq.addView(faqItem(a, it[0], it[1]), Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
            });
        });
    }

    static String unescapeJson(String s) {
        // Wraps the still-escaped text in a JSON object literal and lets org.json decode it. For
        // example, the characters backslash and n become a real newline. If parsing fails, the raw
        // input is returned.
        try { return new org.json.JSONObject("{\"s\":\"" + s + "\"}").getString("s"); }
        catch (Exception e) { return s; }
    }
    /**
     * The answer starts hidden, and tapping anywhere on the card toggles it between GONE and
     * VISIBLE.
     */
    static View faqItem(MainActivity a, String q, String ans) {
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackground(Ui.round(Ui.BG, Ui.dp(a, 14)));
        v.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        final TextView ansTv = Ui.tv(a, ans, 13, Ui.MUTED, false);
        ansTv.setVisibility(View.GONE);
        ansTv.setPadding(0, Ui.dp(a, 8), 0, 0);
        v.addView(Ui.tv(a, q, 14, Ui.TEXT, true));
        v.addView(ansTv);
        v.setOnClickListener(x -> ansTv.setVisibility(
                ansTv.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        return v;
    }

    /* ---------- مشاركة حالة الطلب ---------- */
    public static void shareOrder(MainActivity a, String code) {
        // Sends plain text with the code and a tracking URL, and always shows the system chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                "تابع طلبي من خدمات سامي كمال\nرقم الطلب: " + code
                        + "\nhttps://service.example/track.php?code=" + code);
        a.startActivity(Intent.createChooser(share, "مشاركة الطلب"));
    }

    /* ---------- التطبيق يتوقع الكود اللي منسوخ ---------- */
    public static String clipCode(MainActivity a) {
        // Returns null when there is no clipboard service, no clip, an empty clip, or any
        // Throwable, so callers only need a null check.
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(
                    android.content.Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return null;
            if (cm.getPrimaryClip().getItemCount() == 0) return null;
            // coerceToText turns non-text clip items into text, so a copied link can also be
            // searched.
            CharSequence cs = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
            if (cs == null) return null;
            // Finds the first run of exactly eight digits, with no digit on either side. "طلب
            // 12345678." yields "12345678", while "123456789" yields null.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?<!\\d)(\\d{8})(?!\\d)").matcher(cs);
            return m.find() ? m.group(1) : null;
        } catch (Throwable t) { return null; }
    }

}
