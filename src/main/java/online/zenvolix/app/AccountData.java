/*
 * Shows and edits the signed-in user's account contact details, avatar and data-management link on
 * a single screen. show loads the account page in the background and pulls out the CSRF token,
 * phone, email and manage link, then hands them to render, which builds the cards. The save and
 * upload actions post back with that token and, whatever the outcome, end by calling show again,
 * so the screen is always rebuilt from fresh server data. The static busy flag is shared by all
 * actions to block overlapping requests, and each render resets it.
 */
package online.zenvolix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class AccountData {
    /**
     * Set while a contact save or avatar upload is in flight; checked by every button and dialog
     * handler and cleared only when render runs again.
     */
    static boolean busy;

    /**
     * Returns the value attribute of the first input tag whose name attribute equals name, or an
     * empty string when no such tag or value exists; name is placed into the pattern as-is.
     */
    static String inputVal(String html, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "<input[^>]*name=\"" + name + "\"[^>]*>").matcher(html);
        if (!m.find()) return "";
        String v = Html.attr(m.group(), "value");
        return v != null ? v : "";
    }

    public static void show(MainActivity a) {
        // Registered as the current screen builder so the activity can rebuild this screen by
        // calling show again.
        a.currentBuilder = () -> show(a);
        a.setScreenDirect(a.loading("بنجيب بياناتك..."));
        a.bg(() -> {
            try {
                String html = a.api.get("https://portal.example/my-account.php");
                // A page that is not logged in sends the user to the login screen instead of
                // rendering empty fields.
                if (!Parser.loggedIn(html)) {
                    a.ui(() -> AuthScreens.login(a));
                    return;
                }
                String csrf = Parser.csrf(html);
                // Without a token neither form could be posted, so this is treated as a load
                // failure and the error screen offers a retry through show.
                if (csrf == null || csrf.isEmpty()) throw new Exception("csrf");
                String phone = inputVal(html, "phone");
                String email = inputVal(html, "email");
                // Finds the link whose text ends with the Arabic label for managing one's data;
                // its href is HTML-unescaped, and it is null when absent so render can fall back.
                java.util.regex.Matcher ml = java.util.regex.Pattern.compile(
                        "<a[^>]*href=\"([^\"]+)\"[^>]*>[^<]*إدارة بياناتي").matcher(html);
                String manageUrl = ml.find() ? Html.unesc(ml.group(1)) : null;
                a.ui(() -> render(a, csrf, phone, email, manageUrl));
            } catch (Exception ex) {
                a.showError("بياناتك مش راضية تفتح", a.errText(ex), () -> show(a));
            }
        });
    }

    static void render(MainActivity a, String csrf, String phone, String email, String manageUrl) {
        a.secure(true);
        // Clears any busy state left from a finished save or upload, because every outcome of
        // those paths ends by calling show, which re-renders here.
        busy = false;
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);

        // ---- بيانات التواصل ----
        LinearLayout contact = Ui.card(a);
        contact.addView(Ui.tv(a, "بيانات التواصل", 19, Ui.TEXT, true));
        contact.addView(Ui.tv(a, "الاسم والرقم القومي بيتعدّلوا من الإدارة بس. الرقم أو البريد الجديد لازم يكون مش مسجّل بحساب تاني.", 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        contact.addView(Ui.label(a, "رقم الموبايل", false));
        EditText phoneInput = Ui.input(a, "01xxxxxxxxx", InputType.TYPE_CLASS_PHONE);
        phoneInput.setText(phone);
        contact.addView(phoneInput, new LinearLayout.LayoutParams(-1, -2));
        contact.addView(Ui.label(a, "البريد الإلكتروني", false));
        EditText emailInput = Ui.input(a, "name@example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(email);
        contact.addView(emailInput, new LinearLayout.LayoutParams(-1, -2));
        contact.addView(Ui.label(a, "كلمة المرور الحالية", true));
        EditText passInput = Ui.input(a, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contact.addView(passInput, new LinearLayout.LayoutParams(-1, -2));
        contact.addView(Ui.tv(a, "كلمة المرور مطلوبة عشان نتأكد إنك صاحب الحساب.", 12, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(a, 6), 0, 0));
        Button saveBtn = Ui.btn(a, "حفظ بيانات التواصل");
        contact.addView(saveBtn, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        page.addView(contact);

        saveBtn.setOnClickListener(v -> {
            if (busy) return;
            String p = phoneInput.getText().toString().trim();
            String e = emailInput.getText().toString().trim();
            String curPass = passInput.getText().toString();
            // Checks run in order: password first, then at least one of phone or email, then the
            // email format only when an email was given. An empty phone or email is still posted
            // as an empty string.
            if (curPass.isEmpty()) {
                a.dialog("كلمة المرور ناقصة", "اكتب كلمة المرور الحالية.");
                return;
            }
            if (p.isEmpty() && e.isEmpty()) {
                a.dialog("بيانات ناقصة", "اكتب الرقم أو البريد.");
                return;
            }
            if (!e.isEmpty() && !android.util.Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                a.dialog("البريد غير صحيح", "راجع البريد الإلكتروني.");
                return;
            }
            new AlertDialog.Builder(a).setTitle("تأكيد التعديل")
                    .setMessage("هنحفظ الرقم والبريد الجديدين على حسابك.")
                    .setPositiveButton("احفظ", (d, w) -> {
                        // busy is checked and set before the screen is swapped, so a second confirm
                        // cannot start another post.
                        if (busy) return;
                        busy = true;
                        a.setScreenDirect(a.loading("بنحفظ..."));
                        a.bg(() -> {
                            ArrayList<String[]> form = new ArrayList<>();
                            form.add(new String[]{"csrf_token", csrf});
                            form.add(new String[]{"action", "update_contact"});
                            form.add(new String[]{"phone", p});
                            form.add(new String[]{"email", e});
                            form.add(new String[]{"current_password", curPass});
                            try {
                                String res = a.api.post("https://portal.example/my-account.php", form);
                                ArrayList<String> errs = Parser.errors(res);
                                // Counted as confirmed only when the response carries a success
                                // alert and no parsed errors; anything else is reported as
                                // uncertain rather than failed.
                                boolean success = res.contains("alert-success") && errs.isEmpty();
                                a.ui(() -> {
                                    if (!errs.isEmpty()) {
                                        a.dialog("التعديل متمش", OrderScreen.join(errs));
                                        show(a);
                                        return;
                                    }
                                    // The stored phone is updated only on confirmed success with a
                                    // non-empty number, so an unconfirmed save leaves the cached
                                    // value untouched.
                                    if (success && !p.isEmpty()) {
                                        a.prefs.edit().putString("cust_phone", p).apply();
                                    }
                                    a.dialog(success ? "تم الحفظ" : "مش متأكدين",
                                            success ? "اتحفظت بيانات التواصل."
                                                : "الموقع ما أكدش الحفظ. افتح الشاشة تاني وراجع الرقم والبريد قبل ما تعيد.");
                                    show(a);
                                });
                            } catch (Exception ex) {
                                // A network exception does not prove the post failed, so the user
                                // is told to recheck before retrying instead of being told it
                                // failed.
                                a.ui(() -> {
                                    a.dialog("مش متأكدين", "حصل خطأ في النت أثناء الحفظ. افتح الشاشة تاني وراجع البيانات قبل ما تعيد.");
                                    show(a);
                                });
                            }
                        });
                    })
                    .setNegativeButton("إلغاء", null).show();
        });

        // ---- صورة الحساب ----
        LinearLayout avatar = Ui.card(a);
        avatar.addView(Ui.tv(a, "صورة الحساب", 16, Ui.TEXT, true));
        avatar.addView(Ui.tv(a, "من غير صورة بنعرض أول حرف من اسمك. الصورة بتتصغّر قبل الرفع.",
                13, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        Button picBtn = Ui.btnOutline(a, "اختار صورة وارفعها");
        picBtn.setOnClickListener(v -> {
            if (busy) return;
            // The callback is installed before the picker starts so the activity result for
            // request 41 can reach it; busy is checked again because an upload may have begun
            // while the picker was open.
            a.pickCallback = uris -> {
                if (uris.isEmpty() || busy) return;
                // Only the first picked item is used.
                Uri uri = uris.get(0);
                new AlertDialog.Builder(a).setTitle("رفع صورة الحساب")
                        .setMessage("هنرفع الصورة دي كصورة لحسابك.")
                        .setPositiveButton("ارفع", (d, w) -> upload(a, csrf, uri))
                        .setNegativeButton("إلغاء", null).show();
            };
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            a.startActivityForResult(i, 41);
        });
        avatar.addView(picBtn, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        page.addView(avatar);

        // ---- بياناتي وخصوصيتي ----
        LinearLayout del = Ui.card(a);
        del.addView(Ui.tv(a, "بياناتي وخصوصيتي", 16, Ui.TEXT, true));
        del.addView(Ui.tv(a, "تحميل نسخة من بياناتك أو طلب حذف حسابك بتتم من صفحة الموقع نفسها بعد تسجيل الدخول فيها.",
                13, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
        Button manage = Ui.btnOutline(a, "افتح إدارة بياناتي في الموقع");
        manage.setOnClickListener(v -> {
            // Falls back to the account page path when no manage link was found. A relative path
            // gets the portal base prepended, with a slash added if missing, so "account/data.php"
            // becomes the base plus "/account/data.php". A link outside the portal base is not
            // opened and the click does nothing.
            String url = manageUrl != null ? manageUrl : "/my-account.php";
            if (!url.startsWith("http")) url = "https://portal.example" + (url.startsWith("/") ? "" : "/") + url;
            if (url.startsWith("https://portal.example")) Extras.open(a, url);
        });
        del.addView(manage, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
        page.addView(del);

        LinearLayout root = a.shell("بياناتي");
        root.addView(a.wrap(page), new LinearLayout.LayoutParams(-1, 0, 1));
        a.setScreenDirect(root);
    }

    // تصغير الصورة لـ 1024 بكسل قبل الرفع
    static byte[] shrink(MainActivity a, Uri uri) throws Exception {
        // The first pass reads only the image dimensions without allocating pixels; the stream is
        // then reopened because this pass consumes it.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        int sample = 1;
        // The sample size doubles until the longer side divided by it is at most 2048, using
        // integer division. For a 5000-pixel side: 5000 and 2500 are both too large, and 4 gives
        // 1250. If the bounds could not be read, the dimensions are negative and sample stays 1.
        int maxDim = Math.max(o.outWidth, o.outHeight);
        while (maxDim / sample > 2048) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, o2);
        }
        // A null bitmap means the content could not be decoded; upload reports that the image
        // cannot be read.
        if (bmp == null) throw new Exception("img");
        int w = bmp.getWidth(), h = bmp.getHeight();
        int max = Math.max(w, h);
        // Scales so the longer side is exactly 1024 while keeping the aspect ratio. For example, a
        // 1250x750 decode gets a ratio of 0.8192 and becomes 1024x614. Smaller images are left at
        // their size.
        if (max > 1024) {
            float ratio = 1024f / max;
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * ratio), Math.round(h * ratio), true);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Always re-encoded as JPEG at quality 85, matching the content type and file name
        // declared in the upload part.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, bo);
        return bo.toByteArray();
    }

    static void upload(MainActivity a, String csrf, Uri uri) {
        // Busy is set here, not in the confirm dialog, so any path that reaches upload blocks the
        // other buttons until show re-renders.
        busy = true;
        a.setScreenDirect(a.loading("بنرفع الصورة..."));
        a.bg(() -> {
            byte[] data;
            try {
                data = shrink(a, uri);
            } catch (Exception ex) {
                // A shrink failure ends before any request is sent and returns to a freshly loaded
                // screen.
                a.ui(() -> { a.dialog("الصورة مش بتتقرا", "اختار صورة تانية."); show(a); });
                return;
            }
            ArrayList<String[]> form = new ArrayList<>();
            form.add(new String[]{"csrf_token", csrf});
            ArrayList<Api.FilePart> parts = new ArrayList<>();
            parts.add(new Api.FilePart("avatar", "avatar.jpg", "image/jpeg", data));
            try {
                String res = a.api.postFiles("https://portal.example/account-avatar.php", form, parts);
                ArrayList<String> errs = Parser.errors(res);
                // Same confirmation rule as the contact save. Parsed errors take priority, then
                // confirmed success, otherwise the result is reported as uncertain.
                boolean success = res.contains("alert-success") && errs.isEmpty();
                a.ui(() -> {
                    if (!errs.isEmpty()) {
                        a.dialog("الرفع متمش", OrderScreen.join(errs));
                    } else {
                        a.dialog(success ? "تم رفع الصورة" : "مش متأكدين",
                                success ? "اتحدّثت صورة حسابك."
                                    : "الموقع ما أكدش الرفع. شوف صورتك في الموقع قبل ما تعيد.");
                    }
                    show(a);
                });
            } catch (Exception ex) {
                // As with the contact save, an exception may happen after the server received the
                // file, so the user is asked to check the site before retrying.
                a.ui(() -> {
                    a.dialog("مش متأكدين", "حصل خطأ في النت أثناء الرفع. راجع صورتك في الموقع قبل ما تعيد.");
                    show(a);
                });
            }
        });
    }
}
