/*
 * Builds the screen shown once an order is recorded: a card with the order code and a copy button,
 * an optional card of payment targets each with its own copy button, and a form for sending proof
 * of payment. The form's file list (picks) is shared between the picker callback, which refills
 * it, and the send handler, which reads every file into bytes and posts them with the text fields
 * as one multipart request on a background thread. The server reply either becomes a rendered
 * tracking page or, when Gate flags it, triggers a fresh tracking load for the same order. Any
 * failure offers a retry that rebuilds this screen from the same page model.
 */
package online.zenvolix.app;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class PayScreen {

    public static void show(MainActivity a, Models.PayPage p) {
        a.secure(true);
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.VERTICAL);

        // تأكيد الطلب + رقم الطلب
        LinearLayout done = Ui.card(a);
        done.setGravity(Gravity.CENTER_HORIZONTAL);
        done.addView(Ui.tv(a, "تم تسجيل طلبك بنجاح", 16, Ui.GREEN, true));
        done.addView(Ui.tv(a, "احتفظ برقم الطلب ده", 13, Ui.MUTED, false),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(a, 4), 0, 0));
        // The order code is the largest text on the card; the copy button below it copies the same
        // value.
        TextView ov = Ui.tv(a, p.orderCode, 34, Ui.PURPLE, true);
        ov.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 6));
        done.addView(ov);
        Button cp = Ui.btnOutline(a, "نسخ رقم الطلب");
        cp.setOnClickListener(v -> a.copy("رقم الطلب", p.orderCode));
        LinearLayout.LayoutParams lpCp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCp.setMargins(0, Ui.dp(a, 8), 0, 0);
        done.addView(cp, lpCp);
        r.addView(done);

        // البيانات البنكية للتحويل
        if (!p.targets.isEmpty()) {
            LinearLayout bank = Ui.card(a);
            bank.addView(Ui.tv(a, "ادفع بالطريقة اللي تريحك", 16, Ui.TEXT, true));
            for (String[] t : p.targets) {
                LinearLayout row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(a, 8), 0, 0);
                LinearLayout col = new LinearLayout(a);
                col.setOrientation(LinearLayout.VERTICAL);
                col.addView(Ui.tv(a, t[0], 14, Ui.TEXT, true));
                TextView val = Ui.tv(a, t[1], 16, Ui.DARK, true);
                val.setPadding(0, Ui.dp(a, 2), 0, 0);
                col.addView(val);
                // Width 0 with weight 1 lets the label column take all width left over after the
                // copy button, so the button sits at the row's end.
                row.addView(col, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Button b = Ui.btnOutline(a, "نسخ");
                // The lambda captures this row's array, so each button copies its own label and
                // value.
                b.setOnClickListener(v -> a.copy(t[0], t[1]));
                row.addView(b);
                bank.addView(row);
            }
            bank.addView(Ui.tv(a, "حوّل واحتفظ برسالة أو صورة تأكيد العملية.", 12,
                    Ui.MUTED, false), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(a, 10), 0, 0));
            r.addView(bank);
        }

        // إرسال إثبات الدفع
        LinearLayout proof = Ui.card(a);
        proof.addView(Ui.tv(a, "إرسال إثبات الدفع", 16, Ui.TEXT, true));

        proof.addView(Ui.label(a, "وسيلة الدفع المستخدمة", true));
        Spinner sp = new Spinner(a);
        ArrayList<String> mnames = new ArrayList<>();
        // Only index 1 of each method is shown; because the spinner list keeps the order of
        // p.methods, a spinner position maps straight back to the same method when sending.
        for (String[] m : p.methods) mnames.add(m[1]);
        ArrayAdapter<String> ad = new ArrayAdapter<>(a,
                android.R.layout.simple_spinner_item, mnames);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        sp.setBackground(Ui.fieldBg(a));
        sp.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        proof.addView(sp, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The amount is display-only here; when absent it is still sent, as an empty string.
        if (p.amount != null) {
            proof.addView(Ui.label(a, "المبلغ المدفوع (ج.م)", false));
            proof.addView(Ui.tv(a, p.amount + " ج.م", 16, Ui.TEXT, true));
        }

        proof.addView(Ui.label(a, "إثبات الدفع (صورة أو PDF)", true));
        TextView fileLbl = Ui.tv(a, "لم يتم اختيار ملف", 13, Ui.MUTED, false);
        // Holds at most three picked files and is rebuilt on every pick; the send handler reads it
        // later.
        ArrayList<OrderScreen.FilePick> picks = new ArrayList<>();
        Button pick = Ui.btnOutline(a, "اختار الملفات (لغاية 3)");
        pick.setOnClickListener(v -> {
            // The activity holds a single callback, so each tap on the button replaces whatever
            // callback an earlier tap stored.
            a.pickCallback = uris -> {
                // A new selection replaces the previous one rather than adding to it.
                picks.clear();
                StringBuilder sb = new StringBuilder();
                for (Uri u : uris) {
                    // Extra URIs are dropped: choosing five files keeps the first three.
                    if (picks.size() >= 3) break;
                    OrderScreen.FilePick f = new OrderScreen.FilePick();
                    f.uri = u;
                    f.name = OrderScreen.fileName(a, u);
                    f.mime = a.getContentResolver().getType(u);
                    // A generic binary type is used when the resolver reports no type, so each
                    // file part always carries a content type.
                    if (f.mime == null) f.mime = "application/octet-stream";
                    picks.add(f);
                    if (sb.length() > 0) sb.append("\n");
                    sb.append("✓ ").append(f.name);
                }
                // The label lists one ticked file name per line, or falls back to the muted "no
                // file" text when the list is empty.
                fileLbl.setText(picks.isEmpty() ? "لم يتم اختيار ملف" : sb.toString());
                fileLbl.setTextColor(picks.isEmpty() ? Ui.MUTED : Ui.GREEN);
            };
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            // The wildcard type plus EXTRA_MIME_TYPES narrows the picker to images and PDF while
            // still allowing several files.
            it.setType("*/*");
            it.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/*", "application/pdf"});
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            a.startActivityForResult(it, 41);
        });
        proof.addView(pick, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        fileLbl.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 4), 0);
        proof.addView(fileLbl);

        proof.addView(Ui.label(a, "رقم العملية / المرجع (اختياري)", false));
        EditText ref = Ui.input(a, "رقم العملية من رسالة التحويل", InputType.TYPE_CLASS_TEXT);
        proof.addView(ref, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        proof.addView(Ui.label(a, "ملاحظة على الدفع (اختياري)", false));
        EditText note = Ui.input(a, "", InputType.TYPE_CLASS_TEXT);
        proof.addView(note, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        r.addView(proof);

        Button send = Ui.btn(a, "إرسال إثبات الدفع");
        r.addView(send, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Button later = Ui.btnOutline(a, "هبعت الإثبات بعدين");
        // Skips sending and goes straight to tracking for this order.
        later.setOnClickListener(v -> a.nav(() -> TrackScreen.show(a, p.orderCode)));
        LinearLayout.LayoutParams lpLater = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpLater.setMargins(0, Ui.dp(a, 10), 0, 0);
        r.addView(later, lpLater);

        send.setOnClickListener(v -> {
            if (p.methods.isEmpty()) {
                a.dialog("مفيش وسيلة", "مش قادر أقرا وسائل الدفع من الصفحة.");
                return;
            }
            // getSelectedItemPosition gives -1 when nothing is selected; Math.max turns that into
            // 0, so the first method's index 0 value is sent.
            int mi = sp.getSelectedItemPosition();
            String method = p.methods.get(Math.max(mi, 0))[0];
            if (picks.isEmpty()) {
                a.dialog("إثبات ناقص", "اختار صورة أو ملف إثبات الدفع.");
                return;
            }
            // Name/value pairs for the form, including the page's CSRF token and the trimmed
            // optional reference and note.
            ArrayList<String[]> fields = new ArrayList<>();
            fields.add(new String[]{"csrf_token", p.csrf});
            fields.add(new String[]{"order_code", p.orderCode});
            fields.add(new String[]{"method", method});
            fields.add(new String[]{"amount", p.amount != null ? p.amount : ""});
            fields.add(new String[]{"reference_no", ref.getText().toString().trim()});
            fields.add(new String[]{"note", note.getText().toString().trim()});
            ArrayList<Api.FilePart> fp = new ArrayList<>();
            for (OrderScreen.FilePick f : picks) {
                // Files are read into memory before the loading screen appears; the first
                // unreadable file aborts the whole send with a dialog naming it.
                if (!OrderScreen.readFile(a, f)) {
                    a.dialog("ملف مش بيقرا", f.name);
                    return;
                }
                // Every file goes under the same repeated part name, proof[].
                fp.add(new Api.FilePart("proof[]", f.name, f.mime, f.bytes));
            }
            // The form is replaced by a loading view, so its entries are gone; the retry path
            // rebuilds an empty form via show.
            a.setScreenDirect(a.loading("بنرفع إثبات الدفع..."));
            a.bg(() -> {
                try {
                    String html = a.api.postFiles("https://shop.example/submit-payment.php", fields, fp);
                    // A reply that Gate classifies as anything but NONE is not treated as the
                    // tracking page; tracking is loaded afresh instead.
                    if (Gate.kind(html) != Gate.NONE) {
                        a.ui(() -> TrackScreen.load(a, p.orderCode));
                        return;
                    }
                    // Parsing runs on the background thread; only the toast and rendering go to
                    // the UI thread.
                    Models.TrackPage tp = Parser.trackPage(html, p.orderCode);
                    a.ui(() -> {
                        a.toast("اتبعت إثبات الدفع");
                        TrackScreen.render(a, tp);
                    });
                } catch (Exception e) {
                    a.showError("الإثبات ماتبعتش", a.errText(e), () -> show(a, p));
                }
            });
        });

        // The scrolling content gets height 0 with weight 1 so it fills the shell below its title.
        LinearLayout s = a.shell("إتمام الدفع");
        s.addView(a.wrap(r), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        a.setScreenDirect(s);
    }
}
