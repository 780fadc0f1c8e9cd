/*
 * Runs the account flow: login and registration forms that post to the hosted account pages, a
 * guest settings tab, and a logged-in account tab whose sections the user can reorder and hide.
 * Each network step shows a loading screen, does its fetch inside h.bg, then passes results to
 * h.ui to build views. Login and registration share one success path: set the "logged" preference,
 * store profile values, schedule notifications, then run the pending afterLogin continuation or go
 * to the home root. Section order and the hidden set live in the acct_order and acct_hidden
 * preferences. The static editMode, lastName and lastCodes let renderAccount redraw itself without
 * refetching.
 */
package online.zenvolix.app;

import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registration / login / account home. The register form is dynamic: we parse
 * the hosted page's own field list, then submit those same names.
 */
public class AuthScreens {

    /** Run-once continuation consumed after a successful login or registration,
     *  in place of the showHomeFirst() fallback. */
    public static Runnable afterLogin;

    /**
     * Section keys, parallel to SEC_NAMES by index; secName returns the name at the same position,
     * so both arrays must keep the same length and order. These keys are also the values
     * acct_order and acct_hidden store.
     */
    static final String[] SEC_KEYS = {"orders", "security", "notif", "app", "help"};
    static final String[] SEC_NAMES = {
            "طلباتي", "الأمان والخصوصية", "الإشعارات", "التطبيق والبيانات", "المساعدة والتواصل"};

    /** Local section edit mode (reorder + hide) — renderAccount reads it. */
    static boolean editMode = false;
    /**
     * The last greeting name and order codes passed to renderAccount; the edit-mode buttons redraw
     * from these instead of fetching again. Both are null until renderAccount first runs.
     */
    static String lastName = null;
    static ArrayList<String> lastCodes = null;

    // ------------------------------------------------------------- login

    public static void login(final MainActivity h) {
        // Shows a loading screen and fetches the login page to get a fresh csrf value, then builds
        // the form; on any failure the error screen's retry calls login again from the start.
        h.setScreenDirect(h.loading("بنجهّز الدخول..."));
        h.bg(() -> {
            try {
                String page = h.api.get("https://shop.example/account-login.php");
                final String csrf = Parser.csrf(page);
                h.ui(() -> renderLogin(h, csrf));
            } catch (Exception e) {
                h.showError("صفحة الدخول مش راضية تفتح", h.errText(e), () -> login(h));
            }
        });
    }

    /**
     * Builds the login form around the given csrf value, which is posted back unchanged as
     * csrf_token; every tap reuses that same value until login rebuilds the screen.
     */
    static void renderLogin(final MainActivity h, final String csrf) {
        h.secure(true); // credentials typed here — no screenshots / recents preview
        final LinearLayout c = new LinearLayout(h);
        c.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout form = Ui.card(h);
        form.addView(Ui.tv(h, "تسجيل الدخول", 19, Ui.TEXT, true));

        form.addView(Ui.label(h, "رقم الموبايل", true));
        final EditText user = Ui.input(h, "01xxxxxxxxx", InputType.TYPE_CLASS_PHONE);
        form.addView(user, new LinearLayout.LayoutParams(-1, -2));

        form.addView(Ui.label(h, "كلمة المرور", true));
        final EditText pass = Ui.input(h, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(pass, new LinearLayout.LayoutParams(-1, -2));

        final Button go = Ui.btn(h, "دخول");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.setMargins(0, Ui.dp(h, 8), 0, 0);
        form.addView(go, gp);

        Button reg = Ui.btnOutline(h, "لسه معندكش حساب؟ سجّل دلوقتي");
        reg.setOnClickListener(v -> h.nav(() -> register(h)));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.setMargins(0, Ui.dp(h, 10), 0, 0);
        form.addView(reg, rp);

        c.addView(form);
        addGeneralLinks(h, c);

        // Validation runs before the loading screen replaces the form, so an empty phone or
        // password leaves the typed values on screen. The phone is trimmed but the password is
        // sent exactly as typed.
        go.setOnClickListener(v -> {
            String u = user.getText().toString().trim();
            String p = pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) {
                h.dialog("بيانات ناقصة", "اكتب رقم الموبايل وكلمة المرور.");
                return;
            }
            h.setScreenDirect(h.loading("بنسجّل دخولك..."));
            h.bg(() -> {
                try {
                    ArrayList<String[]> post = new ArrayList<>();
                    post.add(new String[]{"csrf_token", csrf});
                    post.add(new String[]{"login", u});
                    post.add(new String[]{"password", p});
                    String html = h.api.post("https://shop.example/account-login.php", post);
                    // Success is judged by Parser.loggedIn on the response page, not by a status
                    // code; any other page is treated as a rejected login.
                    if (Parser.loggedIn(html)) {
                        String prev = h.prefs.getString("cust_phone", "");
                        // Local account data is wiped only when a different phone was stored
                        // before: a stored number A followed by a login as B wipes, while the same
                        // number or a first login keeps the data. This must run before the new
                        // values are written below.
                        if (!prev.isEmpty() && !prev.equals(u)) {
                            Extras.wipeAccountData(h); // different account logging in
                        }
                        h.prefs.edit().putBoolean("logged", true).apply();
                        // Greeting name from the success page
                        String name = Parser.userName(html);
                        if (!name.isEmpty()) h.prefs.edit().putString("user_name", name).apply();
                        if (!u.isEmpty()) h.prefs.edit().putString("cust_phone", u).apply();
                        NotifReceiver.schedule(h);
                        h.ui(() -> {
                            h.toast("تم تسجيل الدخول");
                            // Return to the stashed destination, if any,
                            // instead of Home.
                            Runnable k = afterLogin;
                            // afterLogin is cleared before the continuation runs, so it fires only
                            // once, and a continuation that sets a new afterLogin keeps it.
                            if (k != null) {
                                afterLogin = null;
                                k.run();
                            } else {
                                h.navRoot(() -> h.showHomeFirst());
                            }
                            BioLock.maybeOffer(h);
                        });
                    } else {
                        // Error messages come from the response page, with a generic hint when
                        // none are found. login(h) then reloads the page, so the retry posts with
                        // a newly fetched csrf value.
                        final ArrayList<String> er = Parser.errors(html);
                        h.ui(() -> {
                            h.dialog("الدخول متمش", er.isEmpty()
                                    ? "اتأكد من الرقم وكلمة المرور." : OrderScreen.join(er));
                            login(h);
                        });
                    }
                } catch (Exception e) {
                    // Network or parsing exceptions go to the error screen, whose retry restarts
                    // from the login page fetch.
                    h.showError("الدخول متمش", h.errText(e), () -> login(h));
                }
            });
        });

        LinearLayout shell = h.shell("تسجيل الدخول");
        // MATCH_PARENT width with height 0 and weight 1 lets the wrapped content take the
        // remaining height of the shell.
        shell.addView(h.wrap(c), new LinearLayout.LayoutParams(-1, 0, 1f));
        h.setScreenDirect(shell);
    }

    // ---------------------------------------------------------- register

    public static void register(final MainActivity h) {
        // Fetches the register page, reads its csrf value and field list, and renders the form; a
        // failure shows the error screen with register as the retry.
        h.setScreenDirect(h.loading("بنجهّز التسجيل..."));
        h.bg(() -> {
            try {
                String page = h.api.get("https://shop.example/account-register.php");
                String csrf = Parser.csrf(page);
                ArrayList<Models.Field> fields = Parser.registerFields(page);
                // Guard against a form variant the parser can't read (no password
                // field) — fall back to the default set so the screen still
                // works instead of silently losing the credential inputs.
                boolean hasPass = false;
                // Only a field named password counts. When none is found the whole parsed list is
                // replaced by the default set, so any parsed extra fields are dropped in that
                // case.
                for (Models.Field f : fields) if ("password".equals(f.name)) hasPass = true;
                final ArrayList<Models.Field> use = hasPass ? fields : defaultRegisterFields();
                h.ui(() -> renderRegister(h, csrf, use));
            } catch (Exception e) {
                h.showError("صفحة التسجيل مش راضية تفتح", h.errText(e),
                        () -> register(h));
            }
        });
    }

    /** If the page can't be parsed, this still yields a working form. */
    static ArrayList<Models.Field> defaultRegisterFields() {
        // The fourth column marks required: any nonempty string means required, so email, with an
        // empty marker, is the only optional field. The names match the ones the submit step looks
        // for: name, phone, password and password_confirm.
        ArrayList<Models.Field> fs = new ArrayList<>();
        String[][] base = {
                {"name", "الاسم", "text", "1"},
                {"phone", "رقم الموبايل", "text", "1"},
                {"email", "البريد الإلكتروني (اختياري)", "email", ""},
                {"password", "كلمة المرور", "password", "1"},
                {"password_confirm", "تأكيد كلمة المرور", "password", "1"},
        };
        for (String[] b : base) {
            Models.Field f = new Models.Field();
            f.name = b[0]; f.label = b[1]; f.type = b[2]; f.required = !b[3].isEmpty();
            fs.add(f);
        }
        return fs;
    }

    /**
     * Renders one label plus input per field in list order, and the submit step posts every field
     * back under its own name, so the server receives the same names its page declared.
     */
    static void renderRegister(final MainActivity h, final String csrf, final ArrayList<Models.Field> fields) {
        h.secure(true); // credentials + personal data — no screenshots / recents preview
        final LinearLayout c = new LinearLayout(h);
        c.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout form = Ui.card(h);
        form.addView(Ui.tv(h, "إنشاء حساب", 19, Ui.TEXT, true));

        // field → input view (LinkedHashMap preserves render order for submit)
        final LinkedHashMap<Models.Field, View> views = new LinkedHashMap<>();
        for (Models.Field f : fields) {
            form.addView(Ui.label(h, f.label, f.required));
            // The notice box is added only when the notice is non-null and nonempty.
            if (f.notice != null && !f.notice.isEmpty()) {
                form.addView(OrderScreen.noticeBox(h, f.notice),
                        Ui.lp(-1, -2, 0, 0, 0, Ui.dp(h, 6)));
            }
            final View field;
            // Each select option is a pair matched by position: index 1 is the label shown in the
            // spinner and index 0 is the value submitted.
            if ("select".equals(f.type)) {
                Spinner sp = new Spinner(h);
                ArrayList<String> labels = new ArrayList<>();
                for (String[] o : f.options) labels.add(o[1]);
                sp.setAdapter(new ArrayAdapter<>(h, android.R.layout.simple_spinner_dropdown_item, labels));
                field = sp;
            } else {
                int input;
                // The first matching rule wins and the type is checked before the name. A field
                // named phone with type email gets the email keyboard, while one with type text
                // falls through to the phone keyboard. A null type is treated as text.
                String t = f.type == null ? "text" : f.type;
                if (t.equals("password")) input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                else if (t.equals("email")) input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                else if (t.equals("number")) input = InputType.TYPE_CLASS_NUMBER;
                else if (t.equals("tel") || "phone".equals(f.name)) input = InputType.TYPE_CLASS_PHONE;
                else if (t.equals("textarea")) input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                else if ("name".equals(f.name)) input = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                else input = InputType.TYPE_CLASS_TEXT;
                // A placeholder supplied by the page always wins; otherwise phone and password
                // fields get built-in hints and all other fields get none.
                String hint = f.placeholder != null ? f.placeholder
                        : ("phone".equals(f.name) ? "01xxxxxxxxx"
                        : "password".equals(f.name) ? "٦ حروف على الأقل" : "");
                EditText et = Ui.input(h, hint, input);
                // Custom ef_ fields: no suggestions and no autofill, so a saved
                // password isn't filled into them.
                if (f.name != null && f.name.startsWith("ef_")) {
                    // setInputType replaces the type set earlier, so the computed class and
                    // variation are passed again with the no-suggestions flag added.
                    et.setInputType(input | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    et.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                }
                field = et;
            }
            form.addView(field, new LinearLayout.LayoutParams(-1, -2));
            // Insertion order here is the order in which the submit loop reads values and appends
            // them to the post list.
            views.put(f, field);
        }

        Button go = Ui.btn(h, "إنشاء الحساب");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.setMargins(0, Ui.dp(h, 8), 0, 0);
        form.addView(go, gp);
        c.addView(form);
        addGeneralLinks(h, c);

        // Reads fields in render order and stops at the first problem with a dialog, leaving the
        // form and its values in place; nothing is sent until every field passes.
        go.setOnClickListener(v -> {
            ArrayList<String[]> post = new ArrayList<>();
            post.add(new String[]{"csrf_token", csrf});
            String pass = null, passConfirm = null, name = "", phone = "";
            for (Map.Entry<Models.Field, View> en : views.entrySet()) {
                Models.Field f = en.getKey(); String val;
                if (en.getValue() instanceof Spinner) {
                    int idx = ((Spinner) en.getValue()).getSelectedItemPosition();
                    // An out-of-range position, such as -1 when nothing is selected, gives an
                    // empty string, which then fails the required check if the field is required.
                    val = (idx >= 0 && idx < f.options.size()) ? f.options.get(idx)[0] : "";
                } else {
                    val = ((EditText) en.getValue()).getText().toString();
                }
                boolean isPass = "password".equals(f.type);
                if (!isPass) val = val.trim();           // passwords verbatim, text trimmed
                // The required check runs after trimming, so a text value of only spaces counts as
                // empty, while a password of spaces does not.
                if (f.required && val.isEmpty()) {
                    h.dialog("بيانات ناقصة", "املا الخانة دي: " + f.label);
                    return;
                }
                // Require the site's stated minimum; the main password needs at least 6.
                if (isPass && !val.isEmpty()) {
                    // f.hint holds the minimum length as a number; a null or non-numeric hint
                    // gives 0. Example: hint "8" on password needs 8 characters, no hint on
                    // password needs 6, and a confirm field with no hint has no length limit here.
                    int minL = 0; try { minL = f.hint != null ? Integer.parseInt(f.hint) : 0; } catch (Exception ignored) {}
                    int floor = "password".equals(f.name) ? 6 : 0;
                    if (val.length() < Math.max(minL, floor)) {
                        h.dialog("كلمة المرور قصيرة",
                                "كلمة المرور لازم تكون " + Math.max(minL, 6) + " حروف على الأقل.");
                        return;
                    }
                }
                // Only these four names are remembered for the match check and the preferences;
                // every field, these included, is still added to the post list.
                if ("password".equals(f.name)) pass = val;
                if ("password_confirm".equals(f.name)) passConfirm = val;
                if ("name".equals(f.name)) name = val;
                if ("phone".equals(f.name)) phone = val;
                post.add(new String[]{f.name, val});
            }
            // The match check applies only when both password fields exist on the form. It runs
            // after the whole loop, so per-field errors are reported first.
            if (pass != null && passConfirm != null && !pass.equals(passConfirm)) {
                h.dialog("كلمتا المرور مختلفتان", "اكتب نفس كلمة المرور في الخانتين.");
                return;
            }
            h.setScreenDirect(h.loading("بنعمل حسابك..."));
            // Copied into effectively final locals because the lambda below cannot capture
            // variables that the loop reassigns.
            final String nm = name, ph = phone;
            h.bg(() -> {
                try {
                    String html = h.api.post("https://shop.example/account-register.php", post);
                    if (Parser.loggedIn(html)) {
                        // A freshly registered account starts without any
                        // previous account's local data.
                        Extras.wipeAccountData(h);
                        h.prefs.edit().putBoolean("logged", true).apply();
                        // user_name comes from the response page, while cust_name comes from what
                        // was typed into the name field; each is written only when nonempty.
                        final String nm2 = Parser.userName(html);
                        if (!nm2.isEmpty()) h.prefs.edit().putString("user_name", nm2).apply();
                        if (!nm.isEmpty()) h.prefs.edit().putString("cust_name", nm).apply();
                        if (!ph.isEmpty()) h.prefs.edit().putString("cust_phone", ph).apply();
                        NotifReceiver.schedule(h);
                        h.ui(() -> {
                            h.toast("اتعمل حسابك وسجلت دخولك");
                            Runnable k = afterLogin;
                            if (k != null) {
                                afterLogin = null;
                                k.run();
                            } else {
                                h.navRoot(() -> h.showHomeFirst());
                            }
                            BioLock.maybeOffer(h);
                        });
                    } else {
                        // On rejection register(h) rebuilds the form with a refetched page and
                        // csrf value, so the typed values are not kept.
                        final ArrayList<String> er = Parser.errors(html);
                        h.ui(() -> {
                            h.dialog("التسجيل متمش", er.isEmpty()
                                    ? "جرب رقم موبايل تاني أو راجع البيانات." : OrderScreen.join(er));
                            register(h);
                        });
                    }
                } catch (Exception e) {
                    h.showError("التسجيل متمش", h.errText(e), () -> register(h));
                }
            });
        });

        LinearLayout shell = h.shell("إنشاء حساب");
        shell.addView(h.wrap(c), new LinearLayout.LayoutParams(-1, 0, 1f));
        h.setScreenDirect(shell);
    }

    /** Guest (not logged in) state of the "حسابك" tab. No network needed. */
    static void renderGuest(final MainActivity h) {
        // Undoes the secure(true) that the credential and account screens set, once the user is
        // back on this tab.
        h.secure(false);
        final LinearLayout c = new LinearLayout(h);
        c.setOrientation(LinearLayout.VERTICAL);

        LinearLayout g = Ui.card(h);
        g.addView(Ui.tv(h, "الإعدادات", 19, Ui.TEXT, true));
        g.addView(Ui.tv(h,
                "سجّل دخولك علشان تشوف طلباتك والأمان والإشعارات.", 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(h, 4), 0, 0));
        Button in = Ui.btn(h, "تسجيل الدخول");
        in.setOnClickListener(v -> h.nav(() -> login(h)));
        g.addView(in, Ui.lp(-1, -2, 0, Ui.dp(h, 12), 0, 0));
        Button reg = Ui.btnOutline(h, "إنشاء حساب");
        reg.setOnClickListener(v -> h.nav(() -> register(h)));
        g.addView(reg, Ui.lp(-1, -2, 0, Ui.dp(h, 12), 0, 0));
        c.addView(g);
        // Settings sections are available even while logged out.
        LinearLayout st = new LinearLayout(h);
        st.setOrientation(LinearLayout.VERTICAL);
        // The settings builder fills st. Only the views at positions 1 and 2 are kept here;
        // position 0, taken as the notification section in renderAccount, is left out for guests.
        Extras.addSettings(h, st, 0);
        View appSec = st.getChildAt(1);  // التطبيق والبيانات
        View helpSec = st.getChildAt(2); // المساعدة والتواصل
        // The kept views must be detached before they are added to c, because an Android view that
        // still has a parent cannot be added to another. getChildAt has to run first, since
        // removal empties the children.
        st.removeAllViews();
        c.addView(appSec);
        c.addView(helpSec);

        h.tabbedScreen(3, h.wrap(c));
    }

    /**
     * Appends the shared links block below a form with 16dp of top spacing; both the login and
     * register screens use it.
     */
    static void addGeneralLinks(final MainActivity h, LinearLayout c) {
        c.addView(Extras.generalLinks(h, true), Ui.lp(-1, -2, 0, Ui.dp(h, 16), 0, 0));
    }

    // --------------------------------------------------- account (الإعدادات)

    public static void account(final MainActivity h) {
        editMode = false; // fresh entry = normal mode
        // The stored logged flag picks the path without a network call; a stale true is caught
        // below when the home page no longer shows a logged-in state.
        if (!h.prefs.getBoolean("logged", false)) { renderGuest(h); return; }
        h.setScreenDirect(h.loading("بنجيب حسابك..."));
        h.bg(() -> {
            try {
                String home = h.api.get("https://shop.example/account-home.php");
                // When the server no longer sees the session, all local account state is cleared
                // before the login screen is shown.
                if (!Parser.loggedIn(home)) {
                    BioLock.clear(h); // server session gone → locking is moot
                    Extras.wipeAccountData(h);
                    h.prefs.edit().putBoolean("logged", false).remove("dash_v1").remove("notif_hist")
                            .remove("user_name").remove("cust_name").remove("cust_phone")
                            .remove("unread").remove("unread_seen").apply(); // session died
                    h.ui(() -> login(h));
                    return;
                }
                // The name from Parser.userName is stored as user_name, while the greeting on
                // screen comes from the separate pattern below, whose capture stops at '<', a
                // newline or an Arabic comma.
                String name = Parser.userName(home);
                if (!name.isEmpty()) h.prefs.edit().putString("user_name", name).apply();
                // Greeting name: text after "أهلاً" on the stripped page.
                final String who = Html.match("أهلاً\\s*([^<\\n،]*)", Html.strip(home));
                String ordersHtml = h.api.get("https://shop.example/my-orders.php");
                final ArrayList<String> codes = new ArrayList<>();
                // Codes are the digits of each track.php?code= link, each kept once in first-seen
                // order; links for 12, 7 and 12 give [12, 7].
                Matcher tr = Pattern.compile("track\\.php\\?code=(\\d+)").matcher(ordersHtml);
                while (tr.find()) if (!codes.contains(tr.group(1))) codes.add(tr.group(1));
                h.ui(() -> renderAccount(h, who, codes));
            } catch (Exception e) {
                h.showError("حسابك مش راضي يفتح", h.errText(e), () -> account(h));
            }
        });
    }

    // ---------------- Section customization (order + show/hide, local) ----------------

    static ArrayList<String> secOrder(MainActivity h) {
        // Rebuilds the saved order: known keys are kept once in their saved order, unknown or
        // repeated ones are dropped, and any key missing from the save is appended in SEC_KEYS
        // order. Example: "help,orders,x,help" gives help, orders, security, notif, app. An empty
        // preference splits into a single empty string and yields the default order.
        ArrayList<String> out = new ArrayList<>();
        for (String k : h.prefs.getString("acct_order", "").split(","))
            if (java.util.Arrays.asList(SEC_KEYS).contains(k) && !out.contains(k)) out.add(k);
        for (String k : SEC_KEYS) if (!out.contains(k)) out.add(k); // new sections appear
        return out;
    }

    static HashSet<String> secHidden(MainActivity h) {
        // Parses acct_hidden into a set, skipping the empty string that an empty preference splits
        // into; keys are taken as stored.
        HashSet<String> out = new HashSet<>();
        for (String k : h.prefs.getString("acct_hidden", "").split(","))
            if (!k.isEmpty()) out.add(k);
        return out;
    }

    static String secName(String key) {
        // Falls back to the key itself when it is not in SEC_KEYS.
        for (int i = 0; i < SEC_KEYS.length; i++) if (SEC_KEYS[i].equals(key)) return SEC_NAMES[i];
        return key;
    }

    /** Small outlined quick-action button with a full-size tap target. */
    public static TextView miniBtn(MainActivity h, String text, View.OnClickListener go) {
        // Layout params are set on the view itself so a caller can add it without params;
        // renderAccount passes its own params for the down and visibility buttons, and those
        // replace these.
        final TextView b = Ui.tv(h, text, 12, Ui.PURPLE, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.outline(Ui.PURPLE, Ui.dp(h, 1), Ui.dp(h, 12)));
        b.setMinimumHeight(Ui.dp(h, 48));      // ≥48dp touch target
        b.setMinimumWidth(Ui.dp(h, 56));
        b.setPadding(Ui.dp(h, 12), 0, Ui.dp(h, 12), 0);
        b.setClickable(true);
        b.setOnClickListener(go);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    static void saveOrder(MainActivity h, ArrayList<String> order) {
        // Stores the order as a comma-joined string, the format that secOrder parses back.
        h.prefs.edit().putString("acct_order", TextUtils.join(",", order)).apply();
    }

    /**
     * Rebuilds the whole account tab on every call, with new section views each time. Edit-mode
     * taps call it again with lastName and lastCodes instead of refetching.
     */
    static void renderAccount(final MainActivity h, String name, final ArrayList<String> codes) {
        lastName = name; lastCodes = codes; // edit-mode toggles re-render without refetch
        final LinearLayout c = new LinearLayout(h);
        c.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = Ui.card(h);
        // Null-safe greeting.
        String greet = (name == null || name.trim().isEmpty()) ? "حسابك" : ("أهلاً " + name.trim());
        head.addView(Ui.tv(h, greet, 19, Ui.TEXT, true));
        c.addView(head);

        // Account and security controls below — shield them the same way
        // the auth screens are shielded.
        h.secure(true);

        // Each section once; order + visibility then select from it.
        HashMap<String, View> secViews = new HashMap<>();
        // Every section is built once into secViews, then the loop below picks them by saved order
        // and hidden set; in normal mode a hidden section is built but never added.
        LinearLayout ordSection = Ui.card(h);
        final ArrayList<Object[]> orderPriceViews = new ArrayList<>();
        ordSection.addView(Ui.tv(h, "طلباتي", 16, Ui.TEXT, true));
        if (codes.isEmpty()) {
            ordSection.addView(Ui.tv(h, "مفيش طلبات مرتبطة بالحساب لسه.", 13, Ui.MUTED, false),
                    Ui.lp(-1, -2, 0, Ui.dp(h, 4), 0, 0));
        } else {
            for (String code : codes) {
                // orderRow returns an array whose index 3 is the row view added here; the whole
                // array is also collected for loadOrderInfos once the screen is shown.
                Object[] oc = h.orderRow(code, () -> h.nav(() -> TrackScreen.show(h, code)));
                ((View) oc[3]).setBackground(Ui.round(Ui.BG, Ui.dp(h, 16)));
                ordSection.addView((View) oc[3], Ui.lp(-1, -2, 0, Ui.dp(h, 10), 0, 0));
                orderPriceViews.add(oc);
            }
        }
        secViews.put("orders", ordSection);

        LinearLayout secSection = new LinearLayout(h);
        secSection.setOrientation(LinearLayout.VERTICAL);
        secSection.addView(Ui.section(h, "الأمان والخصوصية"));
        LinearLayout secCard = Ui.card(h);
        BioLock.addRows(h, secCard);
        Extras.addSecurityRows(h, secCard);
        Button viewData = Ui.btnOutline(h, "بياناتي (الموبايل والإيميل والصورة)");
        viewData.setOnClickListener(v -> h.nav(() -> AccountData.show(h)));
        secCard.addView(viewData, Ui.lp(-1, -2, 0, Ui.dp(h, 14), 0, 0));
        Button pass = Ui.btnOutline(h, "تغيير كلمة المرور");
        pass.setOnClickListener(v -> h.nav(() -> AccountTools.changePassword(h)));
        secCard.addView(pass, Ui.lp(-1, -2, 0, Ui.dp(h, 12), 0, 0));
        Button devs = Ui.btnOutline(h, "أجهزتي");
        devs.setOnClickListener(v -> h.nav(() -> AccountTools.devices(h)));
        secCard.addView(devs, Ui.lp(-1, -2, 0, Ui.dp(h, 12), 0, 0));
        secSection.addView(secCard);
        secViews.put("security", secSection);

        // Notification, app and help sections from the shared settings builder.
        LinearLayout tmp = new LinearLayout(h);
        tmp.setOrientation(LinearLayout.VERTICAL);
        Extras.addSettings(h, tmp, 0);
        // Positions 0, 1 and 2 are taken as the notification, app and help sections. They are read
        // before removeAllViews detaches them, so they can then be placed into c.
        View notifSec = tmp.getChildAt(0);
        View appSec = tmp.getChildAt(1);
        View helpSec = tmp.getChildAt(2);
        tmp.removeAllViews();
        secViews.put("notif", notifSec);
        secViews.put("app", appSec);
        secViews.put("help", helpSec);

        // ---- render in saved order ----
        ArrayList<String> order = secOrder(h);
        HashSet<String> hidden = secHidden(h);
        for (int idx = 0; idx < order.size(); idx++) {
            final String key = order.get(idx);
            View sec = secViews.get(key);
            final boolean isHidden = hidden.contains(key);

            // In edit mode every section, hidden or not, gets a control row. Hidden ones get no
            // move buttons and show a 12dp spacer instead of their content.
            if (editMode) {
                // Showing actual content while editing: one label + reorder + hide.
                final int pos = idx;
                LinearLayout row = new LinearLayout(h);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(Ui.tv(h, secName(key), 14, Ui.TEXT, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                if (!isHidden) {
                    if (pos > 0) row.addView(miniBtn(h, "لفوق", v -> {
                        // Removing at pos and inserting at pos - 1 swaps the section with its
                        // upper neighbour: orders, security, notif with up tapped on notif becomes
                        // orders, notif, security. The new order is saved before the redraw reads
                        // it back through secOrder.
                        order.add(pos - 1, order.remove(pos)); saveOrder(h, order);
                        renderAccount(h, lastName, lastCodes);
                    }));
                    // The last position gets no down button, just as position 0 gets no up button.
                    if (pos < order.size() - 1) {
                        TextView down = miniBtn(h, "لتحت", v -> {
                            order.add(pos + 1, order.remove(pos)); saveOrder(h, order);
                            renderAccount(h, lastName, lastCodes);
                        });
                        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        dlp.setMarginStart(Ui.dp(h, 12));
                        row.addView(down, dlp);
                    }
                }
                TextView vis = miniBtn(h, isHidden ? "إظهار" : "إخفاء", v -> {
                    // Toggles the key in the set read for this render, writes the whole set back,
                    // then redraws.
                    if (isHidden) hidden.remove(key); else hidden.add(key);
                    h.prefs.edit().putString("acct_hidden",
                            TextUtils.join(",", hidden)).apply();
                    renderAccount(h, lastName, lastCodes);
                });
                LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                vlp.setMarginStart(Ui.dp(h, 12));
                row.addView(vis, vlp);
                c.addView(row, Ui.lp(-1, -2, Ui.dp(h, 4), Ui.dp(h, 4), Ui.dp(h, 4), Ui.dp(h, 8)));
                if (!isHidden) c.addView(sec);
                else c.addView(new View(h), new LinearLayout.LayoutParams(-1, Ui.dp(h, 12)));
            } else if (!isHidden) {
                c.addView(sec); // normal mode: section + its own heading
            }
        }
        // The count includes every entry stored in acct_hidden.
        int hc = hidden.size();
        Button edit = Ui.btnOutline(h, editMode ? "تمام، خلصت التخصيص"
                : hc > 0 ? "تخصيص الشاشة (" + hc + " مخفي)" : "تخصيص الشاشة");
        // Flips the static editMode and redraws; account() resets it to false on each fresh entry.
        edit.setOnClickListener(v -> { editMode = !editMode; renderAccount(h, lastName, lastCodes); });
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, -2);
        elp.bottomMargin = Ui.dp(h, 16);
        c.addView(edit, elp);

        Button out = Ui.btnOutline(h, "تسجيل الخروج");
        out.setOnClickListener(v -> {
            h.setScreenDirect(h.loading("بنسجّل خروجك..."));
            // A failed logout request is ignored, so local cleanup always runs in this order: lock
            // cleared, session dropped, account data wiped and profile preferences removed, then
            // the app returns to the home root.
            h.bg(() -> {
                try { h.api.get("https://shop.example/account-logout.php"); } catch (Exception ignored) {}
                BioLock.clear(h);
                h.api.clearSession();
                Extras.wipeAccountData(h);
                h.prefs.edit().putBoolean("logged", false).remove("user_name").remove("cust_name").remove("cust_phone").remove("unread").remove("unread_seen").apply();
                h.ui(() -> { h.toast("تم تسجيل الخروج"); h.navRoot(() -> h.showHomeFirst()); });
            });
        });
        c.addView(out, new LinearLayout.LayoutParams(-1, -2));

        h.tabbedScreen(3, h.wrap(c));
        // Order details load only after the screen is set, and only when there is at least one
        // order row.
        if (!orderPriceViews.isEmpty()) {
            h.loadOrderInfos(orderPriceViews);
        }
    }

}
