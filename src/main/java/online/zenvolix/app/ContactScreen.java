/*
 * Shows the contact form and submits it. show loads the page on a background thread, reads its
 * CSRF token and hands it to render, which builds the fields and a send button. The send handler
 * checks the input, posts the five fields with the token in the background, and sorts the reply
 * into sent, rejected with listed errors, or unconfirmed. The static keep fields carry typed text
 * across form reloads, and busy blocks a second submit while one is running.
 */
package online.zenvolix.app;

import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Contact-us form: fetch the form, read its CSRF token, then submit and only
 * report success if the reply shows the site's success box.
 */
public class ContactScreen {
    /**
     * Set while a submit is running so repeated taps return early; render resets it to false each
     * time the form is rebuilt, including after a network failure.
     */
    static boolean busy;
    // text typed before a failed submit, so it survives the form reload
    static String keepName = "", keepPhone = "", keepEmail = "", keepMsg = "";

    public static void show(MainActivity m) {
        // Records show(m) as the activity's current screen builder.
        m.currentBuilder = () -> show(m);
        m.setScreenDirect(m.loading("بنجهّز الفورم..."));
        m.bg(() -> {
            try {
                String html = m.api.get("https://shop.example/contact.php");
                String csrf = Parser.csrf(html);
                // A missing or empty token stops here, before the form is drawn, so the user gets
                // the error screen with a retry that calls show again.
                if (csrf == null || csrf.isEmpty()) throw new Exception("csrf");
                // render creates views, so it is posted to the UI thread.
                m.ui(() -> render(m, csrf));
            } catch (Exception e) {
                m.showError("فورم التواصل مش راضي يفتح", m.errText(e), () -> show(m));
            }
        });
    }

    static void render(MainActivity m, String csrf) {
        m.secure(false);
        busy = false;
        boolean logged = m.prefs.getBoolean("logged", false);
        // Prefill from saved account data only when nothing is kept and the user is logged in.
        // Text kept from an earlier attempt wins, but a field the user left empty is refilled from
        // prefs on the next render.
        if (keepName.isEmpty() && logged) keepName = m.prefs.getString("user_name", "");
        if (keepPhone.isEmpty() && logged) keepPhone = m.prefs.getString("cust_phone", "");

        LinearLayout padded = new LinearLayout(m);
        padded.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card = Ui.card(m);
        card.addView(Ui.tv(m, "تواصل معنا", 19, Ui.TEXT, true));
        card.addView(Ui.tv(m, "محتاج تسأل حاجة أو عندك اقتراح؟ ابعتلنا وهنرد عليك في أقرب وقت.",
                13, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(m, 4), 0, 0));

        card.addView(Ui.label(m, "الاسم", true));
        EditText name = Ui.input(m, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.setText(keepName);
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));

        card.addView(Ui.label(m, "البريد الإلكتروني (اختياري)", false));
        EditText email = Ui.input(m, "name@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(keepEmail);
        card.addView(email, new LinearLayout.LayoutParams(-1, -2));

        card.addView(Ui.label(m, "رقم الهاتف (اختياري)", false));
        EditText phone = Ui.input(m, "01xxxxxxxxx", InputType.TYPE_CLASS_PHONE);
        phone.setText(keepPhone);
        card.addView(phone, new LinearLayout.LayoutParams(-1, -2));

        card.addView(Ui.label(m, "الرسالة", true));
        EditText msg = Ui.input(m, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The message box shows at least five lines, with text starting at the top.
        msg.setMinLines(5);
        msg.setGravity(Gravity.TOP | Gravity.START);
        msg.setText(keepMsg);
        card.addView(msg, new LinearLayout.LayoutParams(-1, -2));

        Button send = Ui.btn(m, "إرسال");
        card.addView(send, Ui.lp(-1, -2, 0, Ui.dp(m, 12), 0, 0));
        padded.addView(card);

        send.setOnClickListener(v -> {
            if (busy) return;
            String n = name.getText().toString().trim();
            String em = email.getText().toString().trim();
            String ph = phone.getText().toString().trim();
            String mm = msg.getText().toString().trim();
            // Values are saved before validation, so a validation dialog or a later reload through
            // show keeps what was typed.
            keepName = n; keepEmail = em; keepPhone = ph; keepMsg = mm;
            if (n.isEmpty()) { m.dialog("بيانات ناقصة", "اكتب اسمك."); return; }
            if (mm.isEmpty()) { m.dialog("بيانات ناقصة", "اكتب رسالتك."); return; }
            // Email is optional: only a non-empty value is checked against Android's email address
            // pattern.
            if (!em.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
                m.dialog("البريد غير صحيح", "راجع البريد الإلكتروني أو سيبه فاضي."); return;
            }
            // busy and the disabled button block a double submit while the loading screen replaces
            // the form.
            busy = true;
            send.setEnabled(false);
            m.setScreenDirect(m.loading("بنبعت رسالتك..."));
            m.bg(() -> {
                // All five fields are always sent; the optional email and phone go as empty
                // strings when left blank.
                ArrayList<String[]> form = new ArrayList<>();
                form.add(new String[]{"csrf_token", csrf});
                form.add(new String[]{"name", n});
                form.add(new String[]{"email", em});
                form.add(new String[]{"phone", ph});
                form.add(new String[]{"message", mm});
                String result;
                try {
                    result = m.api.post("https://shop.example/contact.php", form);
                } catch (Exception e) {
                    m.ui(() -> {
                        m.dialog("مش متأكدين إن الرسالة وصلت",
                                "حصل خطأ في النت أثناء الإرسال. ممكن تكون وصلت. "
                                        + "اتأكد من واتساب قبل ما تبعتها تاني.");
                        render(m, csrf == null ? "" : csrf);
                    });
                    return;
                }
                // Success needs the success marker and neither error marker; a reply containing
                // both alert-success and field-error counts as not sent.
                boolean sent = result != null && result.contains("alert-success")
                        && !result.contains("alert-error") && !result.contains("field-error");
                // Errors are parsed only from a non-null reply that is not a success. A null reply
                // or one with no parsed errors falls through to the unconfirmed dialog.
                ArrayList<String> errs = (sent || result == null) ? new ArrayList<>() : Parser.errors(result);
                m.ui(() -> {
                    if (sent) {
                        // Only message and email are cleared, so name and phone stay for the next
                        // form.
                        keepMsg = ""; keepEmail = "";
                        m.dialog("اتبعتت رسالتك", "شكرًا ليك. هنرد عليك في أقرب وقت.");
                        m.navRoot(m::showHomeFirst);
                    } else if (!errs.isEmpty()) {
                        m.dialog("الرسالة متبعتتش", OrderScreen.join(errs));
                        // show fetches the page again, which gives a fresh token; the kept text
                        // refills the fields.
                        show(m);
                    } else {
                        m.dialog("مش متأكدين إن الرسالة وصلت",
                                "الموقع ما أكدش الاستلام. اتأكد من واتساب قبل ما تبعتها تاني.");
                        show(m);
                    }
                });
            });
        });

        LinearLayout page = m.shell("تواصل معنا");
        // Height 0 with weight 1 makes the wrapped form take the space left below the shell's
        // header.
        page.addView(m.wrap(padded), new LinearLayout.LayoutParams(-1, 0, 1));
        m.setScreenDirect(page);
    }
}
