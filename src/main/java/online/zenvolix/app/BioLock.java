/*
 * Keeps the app's saved login cookies behind a biometric or screen-lock check. arm moves the plain
 * cookies in the "api" preferences to AES-GCM ciphertext made with an Android Keystore key, disarm
 * moves them back, and clear discards them. lockView builds the lock screen: showOverlay lays it
 * over the current screen, while showLock shows it as the whole screen. A successful authenticate
 * runs unlock, which either removes the overlay or decrypts the cookies and loads them. The static
 * overlay and locked fields tell the two modes apart, and a one-time dialog and a settings switch
 * turn the lock on.
 */
package online.zenvolix.app;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** قفل التطبيق بالبصمة باستخدام مفتاح Android Keystore: الكوكيز بتتخزّن مشفّرة
 *  بالـ AES-GCM ومفتاحها جوّه الكي ستور.
 *
 *  الفتح بيتطلب تأكيد (بصمة أو رمز قفل الشاشة). */
public class BioLock {

    /**
     * Alias of the single AES key; key() creates it on first use and reuses it after that.
     */
    static final String ALIAS = "bio_lock_key";
    /**
     * Lock view currently added on top of a.root; when it is non-null, unlock only removes it
     * instead of restoring the session.
     */
    static View overlay;
    /**
     * Set by lockView and cleared by unlock or the password button; showOverlay does nothing while
     * it is true.
     */
    public static boolean locked;

    // ====== الدعم والحالة ======

    public static boolean supported(Context c) {
        // BiometricPrompt needs API 28, so older devices never get the lock.
        if (Build.VERSION.SDK_INT < 28) return false;
        try {
            // On API 30+ either a weak biometric or the device PIN, pattern or password counts,
            // matching the authenticators passed to the prompt.
            if (Build.VERSION.SDK_INT >= 30) {
                BiometricManager bm = c.getSystemService(BiometricManager.class);
                if (bm == null) return false;
                return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
            }
            if (Build.VERSION.SDK_INT == 29) {
                BiometricManager bm = c.getSystemService(BiometricManager.class);
                if (bm == null) return false;
                // The API 29 no-argument canAuthenticate checks only biometrics.
                return bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            // 28: لازم قفل شاشة مُفعّل (عشان نقدر نستخدم الـ device credential كبديل)
            KeyguardManager km = c.getSystemService(KeyguardManager.class);
            FingerprintManager fp = c.getSystemService(FingerprintManager.class);
            // API 28 needs both a secure keyguard and fingerprint hardware; isHardwareDetected
            // does not check that a finger is enrolled.
            return km != null && km.isDeviceSecure() && fp != null && fp.isHardwareDetected();
        } catch (Throwable t) { return false; }
    }

    /** في كوكيز محفوظة ومشفّرة — قفل التطبيق مفعّل فعلاً */
    public static boolean isArmed(SharedPreferences ap) {
        // Only the key's presence counts; the ciphertext itself is not checked here.
        return ap.contains("bio_cookies");
    }

    public static boolean enabled(MainActivity a) {
        // Needs both the settings flag and stored ciphertext, so a leftover "bio" flag with no
        // ciphertext still reads as disabled.
        return a.prefs.getBoolean("bio", false) && isArmed(apiPrefs(a));
    }

    public static boolean needsUnlock(MainActivity a) {
        // Locking applies only while the user is marked as logged in.
        return enabled(a) && a.prefs.getBoolean("logged", false);
    }

    static SharedPreferences apiPrefs(Context c) {
        return c.getSharedPreferences("api", Context.MODE_PRIVATE);
    }

    // ====== التشفير بمفتاح الأندرويد كي ستور ======

    static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The GCM mode with no padding matches the "AES/GCM/NoPadding" transformation used by
            // encrypt and decrypt. The spec sets no user-authentication requirement, so access
            // control rests only on callers running authenticate first.
            kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            kg.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    }

    public static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the keystore picks a fresh one, which is read back with getIV.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext and its 16-byte tag. For example, a
            // 12-byte IV and 20 bytes of text give 12+20+16 = 48 bytes, which become 64 Base64
            // characters.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            // Any failure (key creation, cipher, encoding) returns null, which arm reports to the
            // user as fingerprint unavailable.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    public static String decrypt(String b64) {
        try {
            byte[] all = Base64.decode(b64, Base64.NO_WRAP);
            // Assumes the 12-byte IV prefix written by encrypt; input shorter than 12 bytes throws
            // and yields null.
            byte[] iv = new byte[12];
            System.arraycopy(all, 0, iv, 0, 12);
            byte[] ct = new byte[all.length - 12];
            System.arraycopy(all, 12, ct, 0, ct.length);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, altered data or a different key makes doFinal throw, so the
            // result is null.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    // ====== تفعيل / إيقاف ======

    /** نقل الكوكيز بعد التأكيد: من plain إلى مشفّر (plain بيتمسح) */
    public static void arm(MainActivity a) {
        SharedPreferences ap = apiPrefs(a);
        String cookies = ap.getString("cookies", "");
        // With no plain cookies there is nothing to protect, and the "bio" flag stays off.
        if (cookies.isEmpty()) return;
        String enc = encrypt(cookies);
        if (enc == null) { a.toast("البصمة مش متاحة على الجهاز ده حاليًا"); return; }
        // One editor both writes the ciphertext and removes the plain copy, and the "bio" flag is
        // set only after that succeeds.
        ap.edit().putString("bio_cookies", enc).remove("cookies").apply();
        a.prefs.edit().putBoolean("bio", true).apply();
    }

    /** إيقاف القفل: نرجع الكوكيز plain */
    public static void disarm(MainActivity a) {
        SharedPreferences ap = apiPrefs(a);
        String enc = ap.getString("bio_cookies", null);
        if (enc != null) {
            String plain = decrypt(enc);
            // If decryption fails, the plain cookies are removed as well, so the saved session is
            // lost instead of being restored.
            if (plain != null) ap.edit().putString("cookies", plain).apply();
            else ap.edit().remove("cookies").apply();
        }
        ap.edit().remove("bio_cookies").apply();
        a.prefs.edit().putBoolean("bio", false).apply();
        // Runs after both preference edits, so a.api reloads with the restored plain cookies in
        // place.
        a.api.reload();
    }

    /** مسح الكوكيز المشفّرة عند الخروج من الحساب */
    public static void clear(MainActivity a) {
        apiPrefs(a).edit().remove("bio_cookies").apply();
        // Resetting bio_asked lets maybeOffer ask again after the next login; plain cookies are
        // left untouched.
        a.prefs.edit().putBoolean("bio", false).putBoolean("bio_asked", false).apply();
    }

    // ====== التحقق ======

    /** Biometric/Credential prompt حقيقي على API 28+ */
    public static void authenticate(MainActivity a, Runnable onOk, Runnable onFail) {
        // Without BiometricPrompt the failure path runs at once.
        if (Build.VERSION.SDK_INT < 28) { onFail.run(); return; }
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
                .setTitle("الدخول بالبصمة")
                .setSubtitle("خدمات كريم منصور");
        if (Build.VERSION.SDK_INT >= 30) {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else if (Build.VERSION.SDK_INT == 29) {
            // API 29 can only allow device credential as a whole, and no negative button is set on
            // this path.
            b.setDeviceCredentialAllowed(true);
        } else {
            // API 28 has no device-credential option and needs a cancel button to build the prompt.
            b.setNegativeButton("إلغاء", a.getMainExecutor(), (d, w) -> onFail.run());
        }
        // The cancellation signal is never kept, so the code cannot dismiss the prompt; callbacks
        // run on the main thread.
        b.build().authenticate(new android.os.CancellationSignal(), a.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { onOk.run(); }
                    // Only final errors, including user cancel, call onFail; single rejected
                    // attempts are not overridden, so the prompt stays open.
                    @Override public void onAuthenticationError(int code, CharSequence msg) { onFail.run(); }
                });
    }

    // ====== شاشة القفل (overlay فوق أي شاشة) ======

    /** تغطية الشاشة الحالية بشاشة القفل */
    public static void showOverlay(MainActivity a) {
        // Stops a second overlay from being stacked while one is shown.
        if (locked) return;
        overlay = lockView(a);
        a.root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // Posting waits until the overlay is attached before prompting; a failure is a no-op,
        // leaving the lock up so the user can retry with the button.
        overlay.post(() -> authenticate(a, () -> unlock(a), () -> {}));
    }

    static void dismissOverlay(MainActivity a) {
        if (overlay != null) { a.root.removeView(overlay); overlay = null; }
    }

    /** شاشة القفل كاملة (مع خيار الدخول بكلمة المرور) */
    public static void showLock(MainActivity a) {
        View v = lockView(a);
        // The screen is replaced rather than covered, and overlay stays null, so unlock takes the
        // decrypt-and-restore branch.
        a.setScreenDirect(v);
        v.post(() -> authenticate(a, () -> unlock(a), () -> {}));
    }

    static View lockView(MainActivity a) {
        // Set here so both showOverlay and showLock mark the app as locked.
        locked = true;
        LinearLayout w = new LinearLayout(a);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setGravity(Gravity.CENTER);
        w.setBackground(Ui.gradient(Ui.DARK, Ui.PURPLE, 0));
        w.setPadding(Ui.dp(a, 32), 0, Ui.dp(a, 32), 0);

        FingerView fp = new FingerView(a);
        w.addView(fp, new LinearLayout.LayoutParams(Ui.dp(a, 120), Ui.dp(a, 120)));

        TextView title = Ui.tv(a, "التطبيق مقفول", 22, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        w.addView(title, Ui.lp(-1, -2, 0, Ui.dp(a, 20), 0, 0));

        TextView sub = Ui.tv(a, "افتح حسابك بالبصمة عشان تكمل", 14, Color.argb(255, 221, 214, 254), false);
        sub.setGravity(Gravity.CENTER);
        w.addView(sub, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));

        Button unlockBtn = Ui.btn(a, "فتح بالبصمة");
        w.addView(unlockBtn, Ui.lp(-1, -2, 0, Ui.dp(a, 28), 0, 0));

        Button passBtn = Ui.btnOutline(a, "الدخول بكلمة المرور");
        passBtn.setTextColor(Color.WHITE);
        passBtn.setTypeface(Typeface.DEFAULT_BOLD);
        android.graphics.drawable.StateListDrawable sl = new android.graphics.drawable.StateListDrawable();
        android.graphics.drawable.GradientDrawable on = new android.graphics.drawable.GradientDrawable();
        on.setColor(Color.argb(70, 255, 255, 255));
        on.setStroke(Ui.dp(a, 1.5f), Color.WHITE);
        on.setCornerRadius(Ui.dp(a, 14));
        android.graphics.drawable.GradientDrawable off = new android.graphics.drawable.GradientDrawable();
        off.setColor(Color.argb(36, 255, 255, 255));
        off.setStroke(Ui.dp(a, 1.5f), Color.argb(200, 255, 255, 255));
        off.setCornerRadius(Ui.dp(a, 14));
        // StateListDrawable uses the first matching state, so the pressed state must come before
        // the empty set, which matches everything.
        sl.addState(new int[]{android.R.attr.state_pressed}, on);
        sl.addState(new int[]{}, off);
        passBtn.setBackground(sl);
        w.addView(passBtn, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));

        // The same prompt as the automatic one, for when the user dismissed it or it failed.
        Runnable doAuth = () -> authenticate(a, () -> unlock(a), () -> {});
        unlockBtn.setOnClickListener(v -> doAuth.run());
        passBtn.setOnClickListener(v -> {
            // Password login means a full logout: drop the overlay and ciphertext, end the
            // session, wipe account data and cached profile keys, then go to login.
            dismissOverlay(a);
            locked = false;
            clear(a);
            a.api.clearSession();
            Extras.wipeAccountData(a);
            a.prefs.edit().putBoolean("logged", false).remove("dash_v1").remove("notif_hist")
                    .remove("user_name").remove("cust_name").remove("cust_phone")
                    .remove("unread").remove("unread_seen").apply();
            a.navRoot(() -> AuthScreens.login(a));
        });
        return w;
    }

    static void unlock(MainActivity a) {
        // In overlay mode the session is still in memory, so unlocking only removes the cover and
        // resumes any pending navigation.
        if (overlay != null) {
            dismissOverlay(a);
            locked = false;
            if (a.pendingGo != null) {
                String key = a.pendingGo;
                // Cleared before runGo so the same target is not replayed on a later unlock.
                a.pendingGo = null;
                a.runGo(key);
            }
            return;
        }
        locked = false;
        String enc = apiPrefs(a).getString("bio_cookies", null);
        String plain = enc != null ? decrypt(enc) : null;
        // Null means there is no ciphertext or decryption failed; this runs the same logout as the
        // password button, with a toast.
        if (plain == null) {
            a.toast("مفيش جلسة محفوظة — سجّل دخولك");
            clear(a);
            a.api.clearSession();
            Extras.wipeAccountData(a);
            a.prefs.edit().putBoolean("logged", false).remove("dash_v1").remove("notif_hist")
                    .remove("user_name").remove("cust_name").remove("cust_phone")
                    .remove("unread").remove("unread_seen").apply();
            a.navRoot(() -> AuthScreens.login(a));
            return;
        }
        // The decrypted cookie blob is loaded into a.api before the home screen is shown, and only
        // then is the pending target run.
        a.api.loadBlob(plain);
        a.showHome(true);
        if (a.pendingGo != null) {
            String key = a.pendingGo;
            a.pendingGo = null;
            a.runGo(key);
        }
    }

    // ====== العرض الأول بعد تسجيل الدخول ======

    /** لو الجهاز يدعم البصمة ومفيش جلسة مشفّرة: عرض مرة واحدة */
    public static void maybeOffer(MainActivity a) {
        // Offered only on capable devices where the lock is not already on and the user was never
        // asked.
        if (!supported(a) || enabled(a) || a.prefs.getBoolean("bio_asked", false)) return;
        // Marked as asked before the dialog appears, so dismissing it still counts as the one
        // offer.
        a.prefs.edit().putBoolean("bio_asked", true).apply();
        new AlertDialog.Builder(a)
                .setTitle("الدخول بالبصمة")
                .setMessage("عايز تفتح حسابك بالبصمة من المرة الجاية بدل ما تكتب كلمة المرور كل مرة؟")
                .setPositiveButton("فعّل البصمة", (d, w) -> authenticate(a, () -> {
                    // arm runs only after a successful prompt; it returns silently when no plain
                    // cookies exist.
                    arm(a);
                    a.toast("اتفعلت البصمة — المرة الجاية هتفتح بيها");
                }, () -> a.toast("البصمة متفعلتش")))
                .setNegativeButton("لأ دلوقتي", null)
                .show();
    }

    // ====== صفوف الإعدادات ======

    /** يضيف كارد كامل "الدخول بالبصمة" عند index معيّن لو الجهاز يدعم */
    public static void addToggle(MainActivity a, LinearLayout body, int index) {
        // addRows repeats this check, so an unsupported device gets neither a card nor rows.
        if (!supported(a)) return;
        LinearLayout card = Ui.card(a);
        addRows(a, card);
        body.addView(card, index);
    }

    /** يضيف صف التبديلة (بصمة التطبيق) — يُستخدم جوّه كارد موجود */
    public static void addRows(MainActivity a, LinearLayout body) {
        if (!supported(a)) return;
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.tv(a, "الدخول بالبصمة", 15, Ui.TEXT, true), new LinearLayout.LayoutParams(0, -2, 1));
        Switch sw = new Switch(a);
        sw.setChecked(enabled(a));
        row.addView(sw);
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        TextView note = Ui.tv(a, "بعد تسجيل الدخول، التطبيق هيقفل ويفتح بالبصمة أو رمز قفل الشاشة.", 12, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(a, 6), 0, 0);
        body.addView(note);
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // arm or disarm.
        sw.setOnCheckedChangeListener((b, on) -> {
            if (on) {
                // On prompt failure, setChecked(false) fires this listener again with on=false,
                // which runs disarm and its toast.
                authenticate(a, () -> { arm(a); a.toast("اتفعلت البصمة"); }, () -> sw.setChecked(false));
            } else {
                disarm(a); a.toast("اتقفلت البصمة");
            }
        });
    }

    /** رسم رمز البصمة بالأقواس */
    static class FingerView extends View {
        /**
         * One Paint is shared by all draws; onDraw changes its style and restores it.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        FingerView(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(Color.WHITE);
        }
        @Override
        protected void onDraw(Canvas cv) {
            // u is one 24th of the width, so the icon scales. With a 360px width, u = 15 and the
            // outer arc radius is 10.4*15 = 156px, inside the 180px half-width.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, u = getWidth() / 24f;
            p.setStrokeWidth(0.85f * u);
            p.setAlpha(235);
            // Each row is radius in u, start angle and sweep in degrees; Canvas angles start at 3
            // o'clock and run clockwise, so negative starts begin above center.
            float[][] arcs = {
                    {3.2f, -150, 120}, {5.0f, -120, 150}, {6.8f, -90, 170},
                    {8.6f, -70, 160}, {10.4f, -55, 130}};
            for (float[] arc : arcs) {
                float r = arc[0] * u;
                cv.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), arc[1], arc[2], false, p);
            }
            // The center dot is filled, then STROKE is restored so the next draw's arcs are not
            // filled.
            p.setStyle(Paint.Style.FILL);
            cv.drawCircle(cx, cy, 1.3f * u, p);
            p.setStyle(Paint.Style.STROKE);
        }
    }
}
