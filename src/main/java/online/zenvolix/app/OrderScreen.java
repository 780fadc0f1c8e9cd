/*
 * Builds the order form for one service from its fetched page, keeps what the user types as a
 * per-service draft in preferences, and submits the form with any picked files. show fetches and
 * parses the page off the UI thread. render then builds one input per field and wires every change
 * to a single callback that re-evaluates conditional visibility, recomputes the fee and saves the
 * draft. On send, check and values turn the inputs into posted pairs, and the reply decides
 * between the payment screen, the tracking screen or an error dialog over the same form.
 */
package online.zenvolix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** The order form of one service, its drafts, and the file and code helpers other screens share. */
public class OrderScreen {

    /**
     * Holds one picked file: uri, name and mime are filled when the user picks, while bytes stay
     * null until readFile runs at send time.
     */
    public static class FilePick {
        public Uri uri;
        public String name, mime;
        public byte[] bytes;
    }

    /**
     * Puts each error on its own line; an empty list gives an empty string.
     */
    public static String join(ArrayList<String> errors) {
        return String.join("\n", errors);
    }

    /**
     * Returns padded amber text on a light rounded background, used both for the page notice and
     * for per-field notices in render.
     */
    public static View noticeBox(MainActivity a, String text) {
        TextView t = Ui.tv(a, text, 13, Ui.AMBER, false);
        t.setBackground(Ui.round(android.graphics.Color.rgb(255, 247, 230), Ui.dp(a, 12)));
        t.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        return t;
    }

    /** Plays the video inside the app, in a web view over the screen. */
    public static void playInApp(MainActivity a, String videoId) {
        // JavaScript is switched on because the embedded player page needs it to play; the
        // dialog's only button closes it without a handler.
        WebView w = new WebView(a);
        w.getSettings().setJavaScriptEnabled(true);
        w.loadUrl("https://www.youtube-nocookie.com/embed/" + videoId);
        new AlertDialog.Builder(a).setView(w).setPositiveButton("قفل", null).show();
    }

    /** Reads the picked file's bytes into pick; false when it can't be read. */
    public static boolean readFile(MainActivity a, FilePick pick) {
        // Reads the whole stream into memory; a null stream or any exception gives false and
        // leaves bytes as they were.
        try (InputStream in = a.getContentResolver().openInputStream(pick.uri)) {
            if (in == null) return false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            pick.bytes = out.toByteArray();
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Asks the content provider for the display name first; when the query fails, returns no row
     * or a null name, it falls back to the uri's last path segment, and to the literal "file" when
     * even that is null.
     */
    public static String fileName(MainActivity a, Uri uri) {
        try (Cursor c = a.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last != null ? last : "file";
    }

    /** Keeps the order code on the device ("codes"), for home, tracking and the orders list. */
    public static void saveCode(MainActivity a, String code) {
        // Null or empty codes are ignored; a code already stored is not duplicated, since the
        // codes form a set.
        if (code == null || code.isEmpty()) return;
        // Copies the stored set before adding, because the set SharedPreferences returns must not
        // be modified in place.
        Set<String> codes = new HashSet<>(a.prefs.getStringSet("codes", new HashSet<>()));
        codes.add(code);
        a.prefs.edit().putStringSet("codes", codes).apply();
    }

    /**
     * Removes every key kept for the draft of service id: the three that saveDraft writes plus the
     * resumed flag; render calls it once the site accepts the order.
     */
    public static void clearDraft(MainActivity a, String id) {
        a.prefs.edit().remove("draft_meta_" + id).remove("draft_vals_" + id).remove("svc_link_" + id)
                .remove("draft_resumed_" + id).apply();
    }

    /** Opens the service's form filled from an old order's details, matched by label. */
    public static void reorder(MainActivity a, Models.Service service, ArrayList<String[]> details) {
        // Each detail is read as label at index 0 and value at index 1. Labels are trimmed here
        // and again at lookup in render, so stray spaces don't block a match; with duplicate
        // labels the last detail wins.
        HashMap<String, String> byLabel = new HashMap<>();
        for (String[] d : details) byLabel.put(d[0].trim(), d[1]);
        // nav is handed a builder rather than a finished screen, so the form is built through
        // show's usual fetch.
        a.nav(() -> show(a, service, byLabel));
    }

    /**
     * Opens the form with no prefill, so the values come from a saved draft or from the fields'
     * defaults.
     */
    public static void show(MainActivity a, Models.Service s) { show(a, s, null); }

    static void show(MainActivity a, Models.Service s, HashMap<String, String> prefill) {
        // Set before loading so that rebuilding the current screen repeats this whole fetch with
        // the same prefill.
        a.currentBuilder = () -> show(a, s, prefill);
        a.setScreenDirect(a.loading("بنجيب الخدمة..."));
        // The page is fetched and parsed off the UI thread; every view change goes back through
        // a.ui.
        a.bg(() -> {
            try {
                String html = a.api.get(Parser.absUrl(s.link));
                Models.OrderPage p = Parser.orderPage(html);
                if (p.needsLogin) {
                    a.ui(() -> {
                        // After sign-in the user is brought back to this same form, prefill
                        // included, as the root of navigation.
                        AuthScreens.afterLogin = () -> a.navRoot(() -> show(a, s, prefill));
                        a.toast("الخدمة دي محتاجة تسجيل دخول");
                        AuthScreens.login(a);
                    });
                    return;
                }
                // Takes the form's action only when it starts with submit-order; when the pattern
                // finds nothing, render falls back to submit-order.php.
                String action = Html.match("<form[^>]*action=\"(submit-order[^\"]*)\"", html);
                // terms stays null when the page has no terms_agreed input, so no terms checkbox
                // is shown. When the input exists but no value follows its name in the tag, "1" is
                // sent instead: value="yes" posts yes, a bare input posts 1.
                String terms = html.contains("name=\"terms_agreed\"")
                        ? Html.match("name=\"terms_agreed\"[^>]*value=\"([^\"]*)\"", html) : null;
                if (terms == null && html.contains("name=\"terms_agreed\"")) terms = "1";
                final String termsValue = terms;
                a.ui(() -> render(a, s, p, action == null ? "submit-order.php" : action, termsValue, prefill));
            } catch (Exception e) {
                // A failed fetch or parse shows an error whose retry runs this same show again.
                a.showError("الخدمة مش راضية تفتح", a.errText(e), () -> show(a, s, prefill));
            }
        });
    }

    /** Fee of a typed amount: percent plus fixed, kept within min and max where set. */
    static double fee(Models.Fee f, double amount) {
        // A NaN percent or fixed part counts as zero; min and max are nullable and applied only
        // when set. Example: 2 percent plus 5 on 1000 gives 25, raised to 30 by a minimum of 30 or
        // cut to 20 by a maximum of 20.
        double pct = Double.isNaN(f.percent) ? 0 : f.percent, fixed = Double.isNaN(f.fixed) ? 0 : f.fixed;
        double v = amount * pct / 100 + fixed;
        if (f.min != null && v < f.min) v = f.min;
        if (f.max != null && v > f.max) v = f.max;
        return v;
    }

    static String money(double v) {
        // Whole values print without decimals and others with two, using Locale.US so the
        // separator is always a dot: 25.0 gives 25 and 25.5 gives 25.50, each followed by the
        // currency suffix.
        return (v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.2f", v)) + " ج.م";
    }

    /** A field with a show condition shows only while the custom field it names holds one of its values. */
    static boolean visible(Models.Field f, Map<String, String> values) {
        // Fields without a show key always show. Values are keyed by posted field name, so the
        // condition reads the custom field's posted name: showKey 7 looks up customfields[7], and
        // a missing value hides the field.
        if (f.showKey == null || f.showKey.isEmpty()) return true;
        String v = values.get("customfields[" + f.showKey + "]");
        return v != null && f.showValues.contains(v);
    }

    /** The first field that fails its check, as a message naming it, or null when all pass. */
    static String check(ArrayList<Models.Field> fields, Map<String, String> values, Map<String, FilePick> files) {
        // Fields are checked in form order and hidden ones are skipped, so a required field that
        // its condition hides never blocks sending.
        for (Models.Field f : fields) {
            if (!visible(f, values)) continue;
            String v = values.get(f.name);
            // A file field counts as empty when nothing was picked for it; any other field counts
            // as empty when its value is null or empty.
            boolean empty = "file".equals(f.type) ? files.get(f.name) == null : v == null || v.isEmpty();
            if (f.required && empty) return "املا الخانة دي: " + f.label;
            // Empty optional fields skip the format checks below.
            if (empty || v == null) continue;
            if ("email".equals(f.type) && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return "الإيميل مش صحيح: " + f.label;
            // Phone means 7 to 15 digits with an optional leading plus and no spaces, so
            // +201234567 passes and 012 345 6789 fails.
            if ("tel".equals(f.type) && !v.matches("\\+?[0-9]{7,15}"))
                return "رقم الموبايل مش صحيح: " + f.label;
            // Number means digits with an optional fraction, so 12 and 12.5 pass while .5, 12. and
            // -3 fail.
            if ("number".equals(f.type) && !v.matches("[0-9]+(\\.[0-9]+)?"))
                return "اكتب رقم بس: " + f.label;
        }
        return null;
    }

    static void render(MainActivity a, Models.Service s, Models.OrderPage p, String action, String terms,
                       HashMap<String, String> prefill) {
        // The page's own service name is preferred for the title over the one in the service list.
        LinearLayout shell = a.shell(p.serviceName != null ? p.serviceName : s.name);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        // Width fills the parent and height is 0 with weight 1, so the body takes the height that
        // shell leaves.
        shell.addView(a.wrap(body), new LinearLayout.LayoutParams(-1, 0, 1));
        if (p.notice != null && !p.notice.isEmpty())
            body.addView(noticeBox(a, p.notice), Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        if (p.videoId != null) {
            Button v = Ui.btnOutline(a, "شوف فيديو الشرح");
            v.setOnClickListener(x -> playInApp(a, p.videoId));
            body.addView(v, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        }
        if (p.priceAfterReview)
            body.addView(Ui.tv(a, "السعر بيتحدد بعد المراجعة", 14, Ui.AMBER, true), Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 12)));
        // With no form on the page, only the empty state is shown, and no draft is read or saved.
        if (!p.hasForm) {
            body.addView(Ui.empty(a, "bag", "الخدمة دي مش متاحة للطلب دلوقتي."));
            a.setScreenDirect(shell);
            return;
        }
        // Drafts are keyed by the page's service id, or by the service name when the page has
        // none.
        String id = p.serviceId != null ? p.serviceId : s.name;
        JSONObject draft = null;
        // A missing draft parses as an empty object, so every field then starts from its default
        // value.
        try { draft = new JSONObject(a.prefs.getString("draft_vals_" + id, "{}")); } catch (Exception ignored) {}
        final JSONObject saved = draft;

        LinearLayout form = Ui.card(a);
        body.addView(form);
        if (p.fee != null && p.fee.price != null)
            form.addView(Ui.tv(a, "السعر: " + money(p.fee.price), 16, Ui.PURPLE, true));

        // inputs keeps field order, which values and the posted pairs follow. boxes holds each
        // field's whole block, so visibility can hide the label, notice and input together.
        LinkedHashMap<Models.Field, View> inputs = new LinkedHashMap<>();
        HashMap<Models.Field, View> boxes = new HashMap<>();
        // Picks are stored per field name; a new pick replaces the old one.
        HashMap<String, FilePick> files = new HashMap<>();
        // A one-element array lets the listeners created in the loop call the change callback,
        // which is only assigned after every view exists.
        Runnable[] changed = {null};
        for (Models.Field f : p.fields) {
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            // The recipient field takes its label from the fee data before the label is used for
            // display and for the prefill lookup.
            if ("recipient_info".equals(f.name)) f.label = p.fee.recipientLabel;
            String label = f.label;
            // A reorder prefill, matched by trimmed label, wins over the saved draft, and the
            // draft wins over the field's default value.
            String start = prefill != null && prefill.containsKey(label.trim()) ? prefill.get(label.trim())
                    : saved.optString(f.name, f.value);
            // Checkboxes carry their label in their own text, so no separate label is added.
            if (!"checkbox".equals(f.type)) box.addView(Ui.label(a, label, f.required));
            if (f.notice != null) box.addView(noticeBox(a, f.notice), Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 6)));
            View in;
            if ("select".equals(f.type)) {
                Spinner sp = new Spinner(a);
                ArrayList<String> labels = new ArrayList<>();
                // The spinner shows option labels (index 1), while values posts option values
                // (index 0).
                for (String[] o : f.options) labels.add(o[1]);
                sp.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
                // A start value that matches either an option's value or its label selects that
                // option; if several match, the last one wins. The selection is made before the
                // listener is attached.
                for (int i = 0; i < f.options.size(); i++)
                    if (f.options.get(i)[0].equals(start) || f.options.get(i)[1].equals(start)) sp.setSelection(i);
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> pa, View v, int pos, long l) { changed[0].run(); }
                    @Override public void onNothingSelected(AdapterView<?> pa) {}
                });
                in = sp;
            } else if ("checkbox".equals(f.type)) {
                CheckBox cb = new CheckBox(a);
                cb.setText(label + (f.required ? " *" : ""));
                // Checked only when the start value is non-empty and the saved draft has an entry
                // for the field, so a prefill value alone does not tick it.
                cb.setChecked(!start.isEmpty() && saved.has(f.name));
                cb.setOnCheckedChangeListener((b, c) -> changed[0].run());
                in = cb;
            } else if ("file".equals(f.type)) {
                Button pick = Ui.btnOutline(a, "اختار ملف");
                TextView name = Ui.tv(a, "مفيش ملف متختار", 12, Ui.MUTED, false);
                pick.setOnClickListener(v -> {
                    // The callback is set just before the chooser starts, so the picked result is
                    // stored under this field's name; only the first returned uri is kept.
                    a.pickCallback = uris -> {
                        FilePick fp = new FilePick();
                        fp.uri = uris.get(0);
                        fp.name = fileName(a, fp.uri);
                        fp.mime = a.getContentResolver().getType(fp.uri);
                        // Providers that report no type fall back to a generic binary type, so the
                        // upload part always has one.
                        if (fp.mime == null) fp.mime = "application/octet-stream";
                        files.put(f.name, fp);
                        name.setText("✓ " + fp.name);
                    };
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
                    // The accept type narrows the chooser only when it is a single image type:
                    // image/png is used as is, while image/png,image/jpeg or application/pdf open
                    // the chooser to any file.
                    i.setType(f.accept != null && f.accept.startsWith("image/") && !f.accept.contains(",") ? f.accept : "*/*");
                    a.startActivityForResult(Intent.createChooser(i, label), 41);
                });
                LinearLayout col = new LinearLayout(a);
                col.setOrientation(LinearLayout.VERTICAL);
                col.addView(pick);
                col.addView(name);
                in = col;
            } else {
                // Maps the field type to a keyboard: number allows decimals to match check,
                // textarea allows several lines, and unknown types get plain text.
                int type = "tel".equals(f.type) ? InputType.TYPE_CLASS_PHONE
                        : "number".equals(f.type) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : "email".equals(f.type) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        : "textarea".equals(f.type) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        : InputType.TYPE_CLASS_TEXT;
                EditText et = Ui.input(a, f.placeholder != null ? f.placeholder : "", type);
                // Filled before the watcher is added, so setting the start value does not call the
                // change callback while it is still null.
                et.setText(start);
                et.addTextChangedListener(watcher(() -> changed[0].run()));
                in = et;
            }
            box.addView(in, new LinearLayout.LayoutParams(-1, -2));
            form.addView(box, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 6)));
            // Fields are registered even when hidden; the change callback decides visibility
            // later.
            inputs.put(f, in);
            boxes.put(f, box);
        }

        EditText amount = null;
        TextView feeView = null;
        // The amount box exists only for fees calculated from an amount, and it restores the
        // amount from the draft's transfer_amount entry.
        if (p.fee != null && p.fee.calc) {
            form.addView(Ui.label(a, p.fee.label, true));
            amount = Ui.input(a, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            amount.setText(saved.optString("transfer_amount", ""));
            form.addView(amount, new LinearLayout.LayoutParams(-1, -2));
            feeView = Ui.tv(a, "", 14, Ui.PURPLE, true);
            form.addView(feeView, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
            amount.addTextChangedListener(watcher(() -> changed[0].run()));
        }
        CheckBox termsBox = null;
        // Shown only when the page had a terms input. Its state is not part of values, so it is
        // never saved in the draft.
        if (terms != null) {
            termsBox = new CheckBox(a);
            termsBox.setText("موافق على الشروط والأحكام");
            form.addView(termsBox, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        }
        Button send = Ui.btn(a, "ابعت الطلب");
        form.addView(send, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));

        // Final copies, so the lambdas below can capture them.
        final EditText amountIn = amount;
        final TextView feeOut = feeView;
        final CheckBox termsIn = termsBox;
        // Runs after any edit: it hides fields whose condition fails, shows the fee and total for
        // a valid amount, and saves the draft.
        changed[0] = () -> {
            LinkedHashMap<String, String> values = values(inputs);
            for (Map.Entry<Models.Field, View> e : boxes.entrySet())
                e.getValue().setVisibility(visible(e.getKey(), values) ? View.VISIBLE : View.GONE);
            if (amountIn != null) {
                String t = amountIn.getText().toString().trim();
                // The amount joins values only here, so it reaches the draft but is validated
                // separately at send.
                values.put("transfer_amount", t);
                // An invalid or empty amount counts as 0 and clears the fee text. Typing 200 with
                // 2 percent plus 5 shows a fee of 9 and a total of 209.
                double v = t.matches("[0-9]+(\\.[0-9]+)?") ? Double.parseDouble(t) : 0;
                double fee = fee(p.fee, v);
                feeOut.setText(v > 0 ? "الرسوم: " + money(fee) + "\nالإجمالي: " + money(v + fee) : "");
            }
            // The draft is saved only when some text box or the amount holds text, so an untouched
            // form, or one where only spinners or checkboxes changed, writes no draft.
            boolean typed = amountIn != null && amountIn.length() > 0;
            for (View in : inputs.values()) typed |= in instanceof EditText && ((EditText) in).length() > 0;
            if (typed) saveDraft(a, id, s, values);
        };
        // One initial run applies visibility and the fee for the restored values before the screen
        // is shown.
        changed[0].run();

        send.setOnClickListener(v -> {
            LinkedHashMap<String, String> values = values(inputs);
            // Field checks run before the amount and terms checks, and each failure stops the send
            // with a dialog.
            String bad = check(p.fields, values, files);
            if (bad != null) { a.dialog("بيانات ناقصة", bad); return; }
            ArrayList<String[]> post = new ArrayList<>();
            // The CSRF token and service id go first, as plain pairs next to the field values.
            post.add(new String[]{"csrf_token", p.csrf});
            post.add(new String[]{"service_id", p.serviceId});
            if (amountIn != null) {
                String t = amountIn.getText().toString().trim();
                // At send the amount must be a plain non-negative number; unlike the preview, 0 is
                // accepted here.
                if (!t.matches("[0-9]+(\\.[0-9]+)?")) { a.dialog("بيانات ناقصة", "اكتب " + p.fee.label); return; }
                post.add(new String[]{"transfer_amount", t});
            }
            if (termsIn != null) {
                if (!termsIn.isChecked()) { a.dialog("الشروط", "لازم توافق على الشروط والأحكام."); return; }
                post.add(new String[]{"terms_agreed", terms});
            }
            ArrayList<Api.FilePart> parts = new ArrayList<>();
            // Hidden fields are not sent. Files are read only now: an unpicked optional file is
            // skipped, and an unreadable one stops the send.
            for (Models.Field f : p.fields) {
                if (!visible(f, values)) continue;
                if ("file".equals(f.type)) {
                    FilePick fp = files.get(f.name);
                    if (fp == null) continue;
                    if (!readFile(a, fp)) { a.dialog("ملف مش بيقرا", fp.name); return; }
                    parts.add(new Api.FilePart(f.name, fp.name, fp.mime, fp.bytes));
                } else if (!"checkbox".equals(f.type) || !values.get(f.name).isEmpty()) {
                    post.add(new String[]{f.name, values.get(f.name)});
                }
            }
            // The loading screen replaces the form, but shell stays referenced, so the same filled
            // form can be put back on failure.
            a.setScreenDirect(a.loading("بنبعت طلبك..."));
            a.bg(() -> {
                try {
                    String html = a.api.postFiles(Parser.absUrl(action), post, parts);
                    // A reply that holds the payment form means the order was created and still
                    // needs payment. Its code is stored and the draft dropped before the payment
                    // screen opens.
                    if (html.contains("action=\"submit-payment")) {
                        Models.PayPage pay = Parser.payPage(html);
                        saveCode(a, pay.orderCode);
                        clearDraft(a, id);
                        a.ui(() -> {
                            // currentBuilder is updated so a rebuild shows the payment page
                            // instead of fetching this form again.
                            a.currentBuilder = () -> PayScreen.show(a, pay);
                            PayScreen.show(a, pay);
                        });
                        return;
                    }
                    // Otherwise the reply is read as a tracking page; a found order with a code
                    // opens tracking in the same way.
                    Models.TrackPage tp = Parser.trackPage(html, null);
                    if (!tp.notFound && tp.code != null) {
                        saveCode(a, tp.code);
                        clearDraft(a, id);
                        a.ui(() -> {
                            a.currentBuilder = () -> TrackScreen.show(a, tp.code);
                            TrackScreen.render(a, tp);
                        });
                        return;
                    }
                    // When neither case applies, the site's error messages are shown one per line
                    // over the restored form, or a generic hint when none were parsed.
                    ArrayList<String> errs = Parser.errors(html);
                    a.ui(() -> {
                        a.setScreenDirect(shell);
                        a.dialog("الطلب ماتبعتش", errs.isEmpty() ? "راجع البيانات وجرب تاني." : join(errs));
                    });
                } catch (Exception e) {
                    // Network or parse failures also restore the form, keeping everything that was
                    // typed.
                    a.ui(() -> {
                        a.setScreenDirect(shell);
                        a.dialog("الطلب ماتبعتش", a.errText(e));
                    });
                }
            });
        });
        a.setScreenDirect(shell);
    }

    /**
     * Reads each input into a name-to-value map in field order. Spinners give the selected
     * option's value, or empty when nothing is selected. Checkboxes give their value, or 1 when
     * that is empty, only while checked. Text boxes give trimmed text, and file columns give an
     * empty string.
     */
    static LinkedHashMap<String, String> values(Map<Models.Field, View> inputs) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<Models.Field, View> e : inputs.entrySet()) {
            Models.Field f = e.getKey();
            View v = e.getValue();
            String val = "";
            if (v instanceof Spinner) {
                int i = ((Spinner) v).getSelectedItemPosition();
                val = i >= 0 && i < f.options.size() ? f.options.get(i)[0] : "";
            } else if (v instanceof CheckBox) {
                val = ((CheckBox) v).isChecked() ? (f.value.isEmpty() ? "1" : f.value) : "";
            } else if (v instanceof EditText) {
                val = ((EditText) v).getText().toString().trim();
            }
            out.put(f.name, val);
        }
        return out;
    }

    /** Keeps what was typed so home can offer to continue it. */
    static void saveDraft(MainActivity a, String id, Models.Service s, Map<String, String> values) {
        // Nothing is saved for a service without a link, since the link is stored together with
        // the draft.
        if (s.link == null) return;
        try {
            JSONObject vals = new JSONObject();
            for (Map.Entry<String, String> e : values.entrySet()) vals.put(e.getKey(), e.getValue());
            // Writes three keys per id: the service name as JSON meta, the values as a JSON
            // object, and the service link; clearDraft removes them again.
            a.prefs.edit().putString("draft_meta_" + id, new JSONObject().put("name", s.name).toString())
                    .putString("draft_vals_" + id, vals.toString()).putString("svc_link_" + id, s.link).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Wraps a Runnable as a TextWatcher that runs it once after each text change.
     */
    static TextWatcher watcher(Runnable r) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int b, int n) {}
            @Override public void onTextChanged(CharSequence c, int s, int b, int n) {}
            @Override public void afterTextChanged(Editable e) { r.run(); }
        };
    }
}
