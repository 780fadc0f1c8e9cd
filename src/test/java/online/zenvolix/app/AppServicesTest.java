/*
 * Drives the running app through Host and the stub site to check its background services. It
 * covers the notification alarm and badge, tapped alerts and push messages, the update check and
 * the hand-off to the installer, the fingerprint lock and its relock timer, the data-saver and
 * hide-from-recents preferences, and the payment reminder's timing. Four tests first call
 * signedInWithAnOrder, which leaves code holding an order owned by the signed-in account. They
 * then mix site staff actions with steps and read the result through shows and titles. The last
 * three tests call static helpers of NotifReceiver, NotifsScreen and Updater directly, with
 * hand-set preferences and hand-built JSON.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AppServicesTest extends AppTest {
    /**
     * Code of the order placed by signedInWithAnOrder; tests that skip that call leave it null.
     */
    String code;

    void signedInWithAnOrder() throws Exception {
        // The same phone serves as both the account and the contact, so the order belongs to the
        // account the steps below sign in to.
        code = h.site.placeOrder("gift", "01012345678", "01012345678");
        // Stage 1 matters to the reminder test, which expects reminders at this stage and expects
        // the counter to be dropped once the order moves to stage 2.
        h.site.staffStatus(code, 1);
        // Signs in through the account screens with that phone; the last tap answers the screen
        // that follows a successful login.
        steps("tap:الحساب", "tap:تسجيل الدخول", "type:رقم الموبايل=01012345678", "type:كلمة المرور=secret123",
                "tap:دخول", "tap:لأ دلوقتي");
    }

    /**
     * Reads the title of every notification posted so far from the shadow NotificationManager;
     * String.valueOf turns a missing title into the text null instead of throwing.
     */
    List<String> titles() {
        NotificationManager nm = (NotificationManager) h.a.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return out;
    }

    @Test
    public void alarmPostsEnabledTypesAndTheBadgeClearsWhenSeen() throws Exception {
        signedInWithAnOrder();
        steps("alarm");
        // The first alarm is expected to post nothing, so whatever the second alarm reports comes
        // from the staff actions in between.
        assertTrue(titles().isEmpty());
        // With the documents type switched off, the document request must stay out of the system
        // tray (checked just below) yet still appear in the in-app list, as the later tap on the
        // notifications screen expects.
        h.a.prefs.edit().putBoolean("nt_docs", false).apply();
        h.site.staffDoc(code, "صورة البطاقة");
        h.site.staffReply(code, "هنبدأ بكرة");
        h.site.staffDeliver(code);
        steps("alarm");
        List<String> t = titles();
        // Besides the reply and delivery alerts, the expected titles include a third one that
        // names no order, and they must not include the document alert.
        assertTrue(t.toString(), t.contains("رد جديد على طلب " + code) && t.contains("تم تسليم طلبك " + code)
                && t.contains("مركز الطلبات") && !t.contains("مطلوب مستند لطلب " + code));
        steps("refresh");
        // Host.screen prints a clickable view by its content description in parentheses and then
        // its children, so the badge count appears on the line after the label.
        assertTrue(h.screen(), shows("(الإشعارات)\n4\n"));
        steps("tap:الإشعارات");
        assertTrue(shows("مطلوب مستند لطلب " + code));
        steps("back");
        // Opening the list once and going back is expected to clear the badge.
        assertFalse(shows("(الإشعارات)\n4\n"));
        steps("tap:الإشعارات", "tap:رد جديد على طلب " + code);
        assertTrue(shows("رقم الطلب") && shows("تم التسليم"));
        // notifLinks changes how the site answers a tapped notification; with it on, the order
        // page reached from the delivery alert must also carry the staff reply.
        h.site.notifLinks = true;
        steps("back", "tap:الإشعارات", "tap:تم تسليم طلبك " + code);
        assertTrue(shows("رقم الطلب") && shows("تم التسليم") && shows("هنبدأ بكرة"));
    }

    @Test
    public void tappedAlertAndPushOpenTheOrder() throws Exception {
        signedInWithAnOrder();
        steps("alarm");
        h.site.staffReply(code, "هنبدأ بكرة");
        // notif:1 delivers the saved intent of the first posted notification to the running
        // activity.
        steps("alarm", "notif:1");
        assertTrue(shows("رقم الطلب") && shows(code));
        // A push carries only code, title and body as data; its title must then appear among the
        // posted notifications.
        steps("back", "push:" + code + ":طلبك اتحرك:افتح وشوف");
        assertTrue(titles().contains("طلبك اتحرك"));
        // The token step calls FcmService.onNewToken, and FcmService.token must read the same
        // value back.
        steps("token:tok-1");
        assertEquals("tok-1", FcmService.token(h.a));
        // open:track:CODE sends MainActivity a new intent whose go extra is track:CODE.
        steps("back", "open:track:" + code);
        assertTrue(shows("رقم الطلب") && shows(code));
    }

    @Test
    public void updateIsFoundCheckedAndHandedToTheInstaller() throws Exception {
        // The final true publishes a file that fails the check, as the mismatch message after the
        // download shows; publishing again with false lets the hand-off go through.
        h.site.publish(2, "2.0", 1, true);
        steps("tap:الحساب", "tap:التطبيق والبيانات", "tap:دوّر على تحديث");
        assertTrue(shows("فيه نسخة جديدة 2.0"));
        steps("tap:حمّل وثبّت");
        // Installing first asks for the install-packages permission; allowinstall grants it
        // through the shadow package manager before the second try.
        assertTrue(shows("محتاجين إذن التثبيت"));
        steps("tap:تمام", "allowinstall", "tap:دوّر على تحديث", "tap:حمّل وثبّت");
        assertTrue(shows("الملف اللي نزل مش مطابق للنسخة المتوقعة"));
        h.site.publish(2, "2.0", 1, false);
        steps("tap:تمام", "tap:الحساب", "tap:التطبيق والبيانات", "tap:دوّر على تحديث", "tap:حمّل وثبّت");
        // Success shows up as a started VIEW intent on the app's own content URI for the
        // downloaded file.
        assertTrue(h.screen(), shows("(starts) android.intent.action.VIEW content://online.zenvolix.app.updates/updates/update.apk"));
        // A published minimum of 3 is expected to put the forced-update screen up on the next
        // start.
        h.site.publish(3, "3.0", 3, false);
        steps("restart");
        assertTrue(shows("لازم تحدّث التطبيق") && shows("[حدّث الآن]"));
    }

    @Test
    public void lockOpensTheKeptSessionAndRelocksAfterItsTime() throws Exception {
        signedInWithAnOrder();
        // After the fingerprint lock is turned on and the app restarts, the app must be locked
        // with no cookies under api, yet one good fingerprint brings back the signed-in home, so
        // the session is kept apart until unlock.
        steps("tap:الحساب", "tap:الدخول بالبصمة", "finger", "restart");
        assertTrue(shows("التطبيق مقفول"));
        assertFalse(h.a.getSharedPreferences("api", 0).contains("cookies"));
        steps("fingerfail");
        assertTrue(shows("التطبيق مقفول"));
        steps("finger");
        assertTrue(shows("يا أحمد") && shows("طلب " + code));
        // relock_s counts seconds: an absence of 30 stays under 60 and leaves the app open, while
        // 61 passes it and relocks.
        h.a.prefs.edit().putInt("relock_s", 60).apply();
        steps("leave", "wait:30", "return");
        assertFalse(shows("التطبيق مقفول"));
        // The track link opened while the app is locked must wait behind the lock and show once
        // the fingerprint succeeds.
        steps("leave", "wait:61", "return", "open:track:" + code);
        assertTrue(shows("التطبيق مقفول"));
        steps("finger");
        assertTrue(shows("رقم الطلب") && shows(code));
        // Choosing password login from the lock signs the user out: logged becomes false and the
        // login screen shows.
        steps("restart", "tap:الدخول بكلمة المرور");
        assertTrue(shows("تسجيل الدخول"));
        assertFalse(h.a.prefs.getBoolean("logged", true));
    }

    @Test
    public void dataSaverKeepsNewIconsAndHideFromRecentsKeepsScreensSecure() throws Exception {
        // saver_mode 1 must show the saver banner and hide images, while 2 shows images and no
        // banner; hide_recents must set FLAG_SECURE on the window and clearing it must drop the
        // flag.
        h.a.prefs.edit().putInt("saver_mode", 1).putBoolean("hide_recents", true).apply();
        steps("restart");
        assertTrue(shows("وضع توفير البيانات شغال") && !shows("(image)"));
        assertTrue((h.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        h.a.prefs.edit().putInt("saver_mode", 2).putBoolean("hide_recents", false).apply();
        steps("restart");
        assertTrue(shows("(image)") && !shows("وضع توفير البيانات شغال"));
        assertEquals(0, h.a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void payReminderWaitsThreeHoursAndTwelveBetween() throws Exception {
        signedInWithAnOrder();
        TimeZone was = TimeZone.getDefault();
        // Shifts the default zone so that local time is near noon, whatever the real clock says.
        // For example, UTC hour 9 gives %+03d of 3, so GMT+03:00; hour 0 gives GMT+12:00, and hour
        // 23 gives GMT-11:00.
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        try {
            Api api = new Api(h.a);
            NotifReceiver.payReminders(h.a, api, h.a.prefs);
            // Right after the order is placed, nothing is due yet.
            assertTrue(titles().isEmpty());
            long now = System.currentTimeMillis();
            // pay_check 0 clears the last-check time so that the next call runs again;
            // pay_first_CODE set four hours back passes the three-hour wait named in the test.
            h.a.prefs.edit().putLong("pay_check", 0).putLong("pay_first_" + code, now - 4 * 3600_000L).apply();
            NotifReceiver.payReminders(h.a, api, h.a.prefs);
            assertEquals(List.of("طلبك لسه محتاج إثبات الدفع"), titles());
            // A second run straight after must not post again, because the twelve-hour gap holds;
            // pay_n_CODE stays at 1.
            h.a.prefs.edit().putLong("pay_check", 0).apply();
            NotifReceiver.payReminders(h.a, api, h.a.prefs);
            assertEquals(1, h.a.prefs.getInt("pay_n_" + code, 0));
            // Moving the order to stage 2 must remove its reminder counter.
            h.site.staffStatus(code, 2);
            h.a.prefs.edit().putLong("pay_check", 0).apply();
            NotifReceiver.payReminders(h.a, api, h.a.prefs);
            assertFalse(h.a.prefs.contains("pay_n_" + code));
        } finally {
            TimeZone.setDefault(was);
        }
    }

    @Test
    public void historyMergeKeepsOldItemsReadAndCapsIt() throws Exception {
        JSONArray server = new JSONArray();
        // 160 unread server items go in; the merge must cap them at 150 and put the highest id,
        // 160, first.
        for (int i = 1; i <= 160; i++) server.put(new JSONObject().put("id", i).put("title", "t" + i).put("read", false));
        JSONArray all = NotifsScreen.merge(h.a.prefs, server);
        assertEquals(150, all.length());
        assertEquals(160, all.getJSONObject(0).getLong("id"));
        // A later merge with one new item puts that item first and keeps the earlier ones marked
        // both read and old.
        JSONArray later = NotifsScreen.merge(h.a.prefs, new JSONArray().put(new JSONObject().put("id", 200).put("read", false)));
        assertEquals(200, later.getJSONObject(0).getLong("id"));
        assertTrue(later.getJSONObject(1).getBoolean("read") && later.getJSONObject(1).getBoolean("old"));
    }

    @Test
    public void kindAndMustUpdateRules() throws Exception {
        // Titles map to kinds by their wording: 1 for a document request, 2 for a reply, 3 for a
        // delivery, and 0 for anything else.
        assertEquals(1, NotifReceiver.kind("مطلوب مستند لطلبك"));
        assertEquals(2, NotifReceiver.kind("رد جديد على طلب"));
        assertEquals(3, NotifReceiver.kind("تم تسليم طلبك"));
        assertEquals(0, NotifReceiver.kind("طلبك اتغيرت حالته"));
        // put returns the same object, so each call below changes m for the next one. With
        // installed version 10, a minVersionCode of 12 forces the update and 10 does not. A
        // minimum of 12 with a sha256 that is not 64 characters also gives false.
        JSONObject m = new JSONObject().put("versionCode", 13).put("minVersionCode", 12).put("url", "https://x").put("sha256", "a".repeat(64));
        assertTrue(Updater.mustUpdate(m, 10));
        assertFalse(Updater.mustUpdate(m.put("minVersionCode", 10), 10));
        assertFalse(Updater.mustUpdate(m.put("minVersionCode", 12).put("sha256", "short"), 10));
    }
}
