/*
 * Builds two account screens by reading server HTML: a password-change form, and a list of
 * signed-in devices that can each be signed out. Each public entry point registers itself as
 * a.currentBuilder and shows a loading screen. It then fetches the page inside a.bg, sends the
 * user to login when Parser.loggedIn fails, and pulls out the CSRF token. Results go to a render
 * method through a.ui, which builds views and wires buttons that POST the form with that token.
 * The static busy flag is shared by both flows and blocks repeat submissions until a screen is
 * rendered again.
 */
package online.zenvolix.app;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Change password + logged-in devices (sign out of devices). */
public class AccountTools {
    /**
     * Set true when a POST starts, so further taps on save or sign-out return early. Either render
     * method clears it, and revoke clears it when its request ends.
     */
    static boolean busy;

    // ---- Change password ----
    public static void changePassword(MainActivity a) {
        // The rebuild lambda lets the activity rerun the whole fetch. The same call is also passed
        // to showError as the retry action.
        a.currentBuilder = () -> changePassword(a);
        a.setScreenDirect(a.loading("بنجهّز الشاشة..."));
        a.bg(() -> {
            try {
                String html = a.api.get("https://app.example/change-password.php");
                if (!Parser.loggedIn(html)) { a.ui(() -> AuthScreens.login(a)); return; }
                String csrf = Parser.csrf(html);
                // A page without a token goes to the error screen, since the POST below could not
                // be built without it.
                if (csrf == null || csrf.isEmpty()) throw new Exception("csrf");
                a.ui(() -> renderChange(a, csrf));
            } catch (Exception e) {
                a.showError("الشاشة مش راضية تفتح", a.errText(e), () -> changePassword(a));
            }
        });
    }

    static void renderChange(MainActivity a, String csrf) {
        a.secure(true);
        // Every rendered form starts unlocked. A flag left true by an earlier save stays set until
        // this or the devices screen renders again.
        busy = false;
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout card = Ui.card(a);
        card.addView(Ui.tv(a, "تغيير كلمة المرور", 19, Ui.TEXT, true));
        card.addView(Ui.tv(a, "اختار كلمة مرور قوية متستخدمهاش في مكان تاني.", 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        card.addView(Ui.label(a, "كلمة المرور الحالية", true));
        EditText cur = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(cur, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.label(a, "كلمة المرور الجديدة", true));
        EditText neu = Ui.input(a, "٦ حروف على الأقل", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(neu, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.label(a, "تأكيد كلمة المرور الجديدة", true));
        EditText conf = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(conf, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.tv(a, "بعد التغيير هيتسجّل خروجك من أي جهاز أو متصفح تاني.", 12, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        Button save = Ui.btn(a, "تغيير كلمة المرور");
        card.addView(save, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        root.addView(card);

        save.setOnClickListener(v -> {
            // Checks run in order: all fields filled, then length, then match. Each failing check
            // shows a dialog and returns with busy still false, so the user can correct and tap
            // again. Example: a new password "abc12" passes the empty check but fails at length 5
            // < 6.
            if (busy) return;
            String c = cur.getText().toString(), n = neu.getText().toString(), cf = conf.getText().toString();
            if (c.isEmpty() || n.isEmpty() || cf.isEmpty()) {
                a.dialog("بيانات ناقصة", "املا الخانات التلاتة."); return; }
            if (n.length() < 6) { a.dialog("كلمة المرور قصيرة", "كلمة المرور الجديدة لازم تكون ٦ حروف على الأقل."); return; }
            if (!n.equals(cf)) { a.dialog("كلمتا المرور مختلفتان", "اكتب نفس كلمة المرور الجديدة في الخانتين."); return; }
            // Set only after every check passes, so a second tap during the request is ignored.
            busy = true;
            a.setScreenDirect(a.loading("بنغيّر كلمة المرور..."));
            a.bg(() -> {
                // The request uses c, n and cf as read at tap time; edits made after tapping do
                // not reach the form.
                java.util.ArrayList<String[]> f = new java.util.ArrayList<>();
                f.add(new String[]{"csrf_token", csrf});
                f.add(new String[]{"current_password", c});
                f.add(new String[]{"new_password", n});
                f.add(new String[]{"new_password_confirm", cf});
                try {
                    String html = a.api.post("https://app.example/change-password.php", f);
                    java.util.ArrayList<String> errs = Parser.errors(html);
                    // Success needs both the alert-success marker and an empty error list. A page
                    // with both the marker and errors is treated as a failure and shows the
                    // errors.
                    boolean success = html.contains("alert-success") && errs.isEmpty();
                    a.ui(() -> {
                        if (success) {
                            a.dialog("تم تغيير كلمة المرور", "استخدم الكلمة الجديدة من دلوقتي.");
                            a.navRoot(a::showAccount);
                        } else if (!errs.isEmpty()) {
                            a.dialog("التغيير متمش", OrderScreen.join(errs));
                            // Refetches the page rather than re-rendering, so the retry form gets
                            // a newly parsed CSRF token.
                            changePassword(a);
                        } else {
                            // Neither a success alert nor errors: the outcome is unknown.
                            a.dialog("مش متأكدين", "الموقع ما أكدش التغيير. جرب تسجّل خروج وتدخل بالكلمة الجديدة، ولو ما اشتغلتش بالقديمة هي اللي لسه شغالة.");
                            a.navRoot(a::showAccount);
                        }
                    });
                } catch (Exception e) {
                    // The exception may come after the server already applied the change, so the
                    // user is sent to the account screen with a warning instead of the form.
                    a.ui(() -> {
                        // Request failed mid-way — the change may or may not have gone through.
                        a.dialog("مش متأكدين", "حصل خطأ في النت أثناء الإرسال. ممكن يكون التغيير حصل. جرب تدخل بالكلمة الجديدة قبل ما تعيد.");
                        a.navRoot(a::showAccount);
                    });
                }
            });
        });

        LinearLayout screen = a.shell("تغيير كلمة المرور");
        screen.addView(a.wrap(root), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.setScreenDirect(screen);
    }

    // ---- Logged-in devices ----
    public static void devices(MainActivity a) {
        a.currentBuilder = () -> devices(a);
        a.setScreenDirect(a.loading("بنجيب الأجهزة..."));
        a.bg(() -> {
            try {
                String html = a.api.get("https://app.example/account-devices.php");
                if (!Parser.loggedIn(html)) { a.ui(() -> AuthScreens.login(a)); return; }
                String csrf = Parser.csrf(html);
                java.util.ArrayList<String[]> devs = new java.util.ArrayList<>();
                // A device block spans from a div of class v18-device to the next closing form
                // tag. Group 1 matches only when the class also carries is-current; group 2 is the
                // block body.
                java.util.regex.Matcher blk = java.util.regex.Pattern.compile(
                        "(?s)<div class=\"v18-device( is-current)?\">(.*?)</form>").matcher(html);
                while (blk.find()) {
                    String b = blk.group(2);
                    // The name is the text after the bold tag, up to the next span or closing bold
                    // tag, so a span nested in the bold is excluded.
                    java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?s)<b>(.*?)<(?:span|/b)").matcher(b);
                    java.util.regex.Matcher small = java.util.regex.Pattern.compile("(?s)<small>(.*?)</small>").matcher(b);
                    java.util.regex.Matcher id = java.util.regex.Pattern.compile("name=\"device_id\" value=\"(\\d+)\"").matcher(b);
                    // Blocks without a numeric device_id are skipped, since no sign-out could be
                    // posted for them.
                    if (!id.find()) continue;
                    // Each entry is {id, name, detail, current flag "1" or "0"}, and renderDevices
                    // reads these indexes. A missing name falls back to a generic label, and
                    // missing details become an empty string.
                    devs.add(new String[]{ id.group(1),
                            name.find() ? Html.strip(name.group(1)) : "جهاز",
                            small.find() ? Html.strip(small.group(1)) : "",
                            blk.group(1) != null ? "1" : "0" });
                }
                // A missing token becomes an empty string, so the list still renders and revoke
                // posts an empty csrf_token.
                String c = csrf == null ? "" : csrf;
                a.ui(() -> renderDevices(a, c, devs));
            } catch (Exception e) {
                a.showError("الأجهزة مش راضية تفتح", a.errText(e), () -> devices(a));
            }
        });
    }

    static void renderDevices(MainActivity a, String csrf, java.util.ArrayList<String[]> devs) {
        a.secure(true);
        busy = false;
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = Ui.card(a);
        head.addView(Ui.tv(a, "أجهزتي", 19, Ui.TEXT, true));
        head.addView(Ui.tv(a, "الأجهزة اللي مسجّل منها حسابك. لو شفت جهاز مش بتاعك اخرج منه فورًا وغيّر كلمة المرور.",
                13, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        root.addView(head);

        // The empty-list note goes in the header card, so the screen keeps its title and
        // explanation.
        if (devs.isEmpty()) {
            head.addView(Ui.tv(a, "مفيش أجهزة ظاهرة.", 13, Ui.MUTED, false),
                    Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        }
        // Counts devices other than this one. Example: three devices with one marked current give
        // two per-device buttons, signable 2, and the sign-out-all button is shown. With only the
        // current device, neither kind of button appears.
        int signable = 0;
        for (String[] d : devs) {
            LinearLayout r = Ui.card(a);
            boolean current = "1".equals(d[3]);
            r.addView(Ui.tv(a, d[1] + (current ? "  (الجهاز ده)" : ""), 15, Ui.TEXT, true));
            r.addView(Ui.tv(a, d[2], 12, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
            if (!current) {
                signable++;
                Button out = Ui.btnOutline(a, "اخرج من هنا");
                // Each listener captures its own d, so confirming posts that row's id.
                out.setOnClickListener(v -> new android.app.AlertDialog.Builder(a)
                        .setTitle("تسجيل الخروج من الجهاز")
                        .setMessage("هيتسجّل خروج الجهاز ده من حسابك.")
                        .setPositiveButton("اخرج منه", (dd, w) -> revoke(a, csrf, "revoke", d[0]))
                        .setNegativeButton("إلغاء", null).show());
                r.addView(out, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
            }
            root.addView(r);
        }
        if (signable > 0) {
            Button all = Ui.btnOutline(a, "اخرج من كل الأجهزة التانية");
            all.setOnClickListener(v -> new android.app.AlertDialog.Builder(a)
                    .setTitle("الخروج من كل الأجهزة التانية")
                    .setMessage("هتفضل أنت داخل هنا وباقي الأجهزة هتتسجّل خروجها.")
                    .setPositiveButton("اخرج منها", (dd, w) -> revoke(a, csrf, "revoke_others", null))
                    .setNegativeButton("إلغاء", null).show());
            root.addView(all, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        }

        LinearLayout screen = a.shell("أجهزتي");
        screen.addView(a.wrap(root), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.setScreenDirect(screen);
    }

    static void revoke(MainActivity a, String csrf, String action, String deviceId) {
        // Ignores a second confirmation while a sign-out request is in flight.
        if (busy) return;
        busy = true;
        a.setScreenDirect(a.loading("بننفّذ..."));
        a.bg(() -> {
            try {
                java.util.ArrayList<String[]> f = new java.util.ArrayList<>();
                f.add(new String[]{"csrf_token", csrf});
                f.add(new String[]{"action", action});
                if (deviceId != null) f.add(new String[]{"device_id", deviceId});
                // The response body is not read. The result is shown by reloading the list
                // afterwards.
                a.api.post("https://app.example/account-devices.php", f);
            } catch (Exception e) {
                a.dialog("مش متأكدين", "حصل خطأ في النت. افتح أجهزتي تاني وراجع القايمة قبل ما تعيد.");
            }
            // Reached after both success and failure. busy is cleared and the device page is
            // fetched and rendered again, so the user sees the list as the server now reports it.
            busy = false;
            a.ui(() -> devices(a));
        });
    }
}
