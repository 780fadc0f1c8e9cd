/*
 * Robolectric UI tests of the account area drive the app through step strings against a stub site,
 * then check both the screen text and the stub's stored accounts and sessions. login() reaches a
 * signed-in state through the login form, and several tests start with it. The tests cover the
 * sign-in and registration checks, screen customisation and logout, contact and avatar updates,
 * password and device management, the contact and help pages, the problem report, a session the
 * site has dropped, and the cleaning of a stored section order.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;

public class AccountTest extends AppTest {
    /**
     * Drops the first four characters of the cookie jar, the length of its sid= prefix, leaving
     * the session id that keys the stub's sessions.
     */
    String sid() { return jar().substring(4); }

    /**
     * Signs in with credentials the stub accepts, then taps "not now" on the prompt that follows
     * the login.
     */
    void login() throws Exception {
        steps("tap:الحساب", "tap:تسجيل الدخول", "type:رقم الموبايل=01012345678", "type:كلمة المرور=secret123",
                "tap:دخول", "tap:لأ دلوقتي");
    }

    @Test
    public void loginChecksFieldsShowsTheSiteErrorAndSignsIn() throws Exception {
        // Submitting empty fields shows the app's own message; a wrong password then shows the
        // site's reply.
        steps("tap:الحساب", "tap:تسجيل الدخول", "tap:دخول");
        assertTrue(shows("اكتب رقم الموبايل وكلمة المرور."));
        steps("tap:تمام", "type:رقم الموبايل=01012345678", "type:كلمة المرور=nope1234", "tap:دخول");
        assertTrue(shows("رقم الموبايل أو كلمة المرور غلط"));
        // Seeds a stored phone unlike the one signed in with, plus one saved order code.
        h.a.prefs.edit().putString("cust_phone", "01099999999")
                .putStringSet("codes", java.util.Set.of("55554444")).apply();
        steps("tap:تمام", "type:رقم الموبايل=01012345678", "type:كلمة المرور=secret123", "tap:دخول");
        assertTrue(shows("يا أحمد"));
        assertEquals("01012345678", h.site.sessions.get(sid()).phone);
        // Another account's phone was kept: its local data is wiped.
        assertNull(h.a.prefs.getStringSet("codes", null));
        // Signing in also schedules at least one alarm.
        AlarmManager am = (AlarmManager) h.a.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().size() > 0);
    }

    @Test
    public void registerChecksItsFieldsAndSignsTheNewAccountIn() throws Exception {
        // Every field except the governorate is filled, so the first error names that missing
        // choice. Each later step fixes one error and exposes the next: first a short password,
        // then a mismatched confirmation.
        steps("tap:الحساب", "tap:إنشاء حساب", "type:الاسم=ليلى حسن", "type:رقم الموبايل=01122223333",
                "type:كلمة المرور=longpass1", "type:تأكيد كلمة المرور=longpass1", "tap:إنشاء الحساب");
        assertTrue(shows("املا الخانة دي: المحافظة"));
        steps("tap:تمام", "choose:القاهرة", "type:كلمة المرور=short", "tap:إنشاء الحساب");
        assertTrue(shows("كلمة المرور لازم تكون 8 حروف على الأقل."));
        steps("tap:تمام", "type:كلمة المرور=longpass1", "type:تأكيد كلمة المرور=longpass2", "tap:إنشاء الحساب");
        assertTrue(shows("كلمتا المرور مختلفتان"));
        steps("tap:تمام", "type:كلمة المرور=longpass1", "type:تأكيد كلمة المرور=longpass1", "tap:إنشاء الحساب");
        assertTrue(shows("يا ليلى"));
        // The new account exists on the stub with the password that was typed.
        assertEquals("longpass1", h.site.accounts.get("01122223333").password);
    }

    @Test
    public void accountTabIsCustomizedAndLogoutWipesTheAccount() throws Exception {
        login();
        // Moves a section down and hides one, then finishes customising; the stored order and
        // hidden list are comma-separated section keys.
        steps("tap:الحساب", "tap:تخصيص الشاشة", "tap:لتحت", "tap:إخفاء", "tap:تمام، خلصت التخصيص");
        assertEquals("security,orders,notif,app,help", h.a.prefs.getString("acct_order", ""));
        assertEquals("security", h.a.prefs.getString("acct_hidden", ""));
        // The tab counts one hidden section and no longer shows the contact-data entry.
        assertTrue(shows("تخصيص الشاشة (1 مخفي)") && !shows("بياناتي (الموبايل والإيميل والصورة)"));
        // Logout ends the server session, sets the local logged flag to false and removes the
        // customisation.
        steps("tap:تسجيل الخروج");
        assertNull(h.site.sessions.get(sid()).phone);
        assertFalse(h.a.prefs.getBoolean("logged", true));
        assertFalse(h.a.prefs.contains("acct_order"));
    }

    @Test
    public void myDataSavesTheContactAfterItsChecks() throws Exception {
        login();
        // Without the current password the contact save is refused locally; a wrong password
        // reaches the site after the confirm dialog.
        steps("tap:الحساب", "tap:بياناتي (الموبايل والإيميل والصورة)", "type:name@example.com=new@mail.example",
                "tap:حفظ بيانات التواصل");
        assertTrue(shows("اكتب كلمة المرور الحالية."));
        steps("tap:تمام", "type:كلمة المرور الحالية=wrong", "tap:حفظ بيانات التواصل", "tap:احفظ");
        assertTrue(shows("كلمة المرور الحالية غلط"));
        steps("tap:تمام", "type:كلمة المرور الحالية=secret123", "type:name@example.com=new@mail.example",
                "tap:حفظ بيانات التواصل", "tap:احفظ");
        assertTrue(shows("اتحفظت بيانات التواصل."));
        assertEquals("new@mail.example", h.site.accounts.get("01012345678").email);
        // The picked image is uploaded and stored on the stub as non-empty avatar bytes.
        steps("tap:تمام", "tap:اختار صورة وارفعها", "pick:me.png", "tap:ارفع");
        assertTrue(shows("اتحدّثت صورة حسابك."));
        assertTrue(h.site.accounts.get("01012345678").avatar.length > 0);
    }

    @Test
    public void passwordChangeAndDeviceSignOut() throws Exception {
        // Creates a second session for the same account on the stub, so the device list has
        // another entry to sign out.
        String other = h.site.otherDevice("01012345678", "Chrome");
        login();
        steps("tap:الحساب", "tap:أجهزتي");
        assertTrue(shows("Android app  (الجهاز ده)") && shows("Chrome"));
        // Signing that device out clears its session on the stub and removes it from the list.
        steps("tap:اخرج من هنا", "tap:اخرج منه");
        assertNull(h.site.sessions.get(other.substring(4)).phone);
        assertFalse(shows("Chrome"));
        // Mismatched new passwords are caught before any request; the matching pair then updates
        // the stub account.
        steps("back", "tap:تغيير كلمة المرور", "type:كلمة المرور الحالية=secret123",
                "type:٦ حروف على الأقل=newpass99", "type:تأكيد كلمة المرور الجديدة=newpass98", "tap:تغيير كلمة المرور");
        assertTrue(shows("اكتب نفس كلمة المرور الجديدة في الخانتين."));
        steps("tap:تمام", "type:تأكيد كلمة المرور الجديدة=newpass99", "tap:تغيير كلمة المرور");
        assertTrue(shows("تم تغيير كلمة المرور"));
        assertEquals("newpass99", h.site.accounts.get("01012345678").password);
    }

    @Test
    public void contactFormIsSentAfterTheSiteChecks() throws Exception {
        // A too-short message is rejected by the site, and the returned screen still holds the
        // typed name.
        steps("tap:الحساب", "tap:ابعتلنا رسالة", "type:الاسم=سمير", "type:الرسالة=قصيرة", "tap:إرسال");
        assertTrue(shows("الرسالة قصيرة أوي") && shows("[field : سمير]"));
        steps("tap:تمام", "type:الرسالة=عايز أعرف مواعيد الشغل", "tap:إرسال");
        assertTrue(shows("اتبعتت رسالتك"));
        // The stub stores each message as an array whose index 3 holds the message text.
        assertEquals("عايز أعرف مواعيد الشغل", h.site.contactMessages.get(0)[3]);
    }

    @Test
    public void helpOpensContactsPagesAndTheFaq() throws Exception {
        // The contact entry starts an external view intent, which shows up as text on the screen
        // under test.
        steps("tap:الحساب", "tap:المساعدة والتواصل", "tap:واتساب");
        assertTrue(shows("(starts) android.intent.action.VIEW https://wa.me/201000000000"));
        // An FAQ answer, the services intro with its video button, and the reviews page are opened
        // in turn.
        steps("tap:الدفع بيتم إزاي؟");
        assertTrue(shows("فودافون كاش أو إنستاباي، وبعدين ترفع الإثبات."));
        steps("tap:تعريف بالخدمات");
        assertTrue(shows("شغّل الفيديو") && shows("وبعدين تابع طلبك لحد التسليم."));
        steps("back", "tap:آراء العملاء");
        assertTrue(shows("أول مرة أتعامل وكانت تجربة حلوة."));
    }

    @Test
    public void problemReportChecksTheSiteAndTheUpdateFile() throws Exception {
        steps("tap:الحساب", "tap:تقرير المشاكل (للدعم)");
        String s = h.screen();
        // The report lists the services page's HTTP status and whether the update file was read;
        // the assertion message is the whole screen text.
        assertTrue(s, s.contains("/services.php -> HTTP 200") && s.contains("update file -> OK, latest=1"));
    }

    @Test
    public void sessionTheSiteForgotGoesToLogin() throws Exception {
        login();
        // The site forgets the session while the app still believes it is signed in, so opening
        // the account tab must notice, show login and clear the flag.
        h.site.sessions.get(sid()).phone = null;
        steps("tap:الحساب");
        assertTrue(shows("تسجيل الدخول") && !h.a.prefs.getBoolean("logged", true));
    }

    @Test
    public void sectionOrderIsCleaned() {
        // The stored order has a duplicate and an unknown key: the duplicate is kept once, the
        // unknown one is dropped, and the missing sections are appended.
        h.a.prefs.edit().putString("acct_order", "help,orders,help,x").apply();
        assertEquals(java.util.List.of("help", "orders", "security", "notif", "app"), AuthScreens.secOrder(h.a));
    }
}
