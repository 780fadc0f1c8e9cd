/*
 * Polls the account notifications endpoint on a half-hour alarm and raises system notifications
 * for unread items it has not seen before, plus reminders for orders still awaiting payment proof.
 * onReceive works on a background thread under goAsync. It stores the unread count, passes the
 * items to NotifsScreen.merge for the on-device history, and picks out new items by comparing
 * their ids with the highest id stored in "notif_last_id". post then shows those items, filtered
 * by the per-kind switches in KEYS. The finally block re-arms the alarm through schedule, so the
 * chain continues even after a failure or a logged-out run.
 */
package online.zenvolix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * فحص دوري للإشعارات. لو فيه إشعار جديد من نوع مفعّل
 * في إعدادات الإشعارات بيطلع تنبيه للمستخدم (حتى والتطبيق مش مفتوح).
 */
public class NotifReceiver extends BroadcastReceiver {
    /**
     * Indexed by the result of kind() (0 to 3); a switch missing from preferences counts as
     * enabled.
     */
    static final String[] KEYS = {"nt_status", "nt_docs", "nt_reply", "nt_delivered"};
    /**
     * Minimum gap between two payment reminders for the same order.
     */
    static final long HOURS_12 = 12 * 3600_000L;

    /**
     * All notifications built on API 26+ use this channel, so ensureChannel runs before each batch
     * of notify calls.
     */
    public static final String CHANNEL = "orders";
    /**
     * Minimum gap between two payment scans, kept in "pay_check".
     */
    static final long HOURS_2 = 2 * 3600000L;
    /**
     * How long an order must have been seen awaiting payment before its first reminder.
     */
    static final long HOURS_3 = 3 * 3600000L;

    /**
     * Channels exist only from API 26; re-creating an existing channel is allowed, so calling this
     * before every post is harmless.
     */
    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تحديثات الطلبات", NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * A one-shot alarm 30 minutes ahead that may fire in Doze; it does not repeat, which is why
     * onReceive re-arms it.
     */
    public static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pendingIntent(c);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30 * 60_000L, pi);
    }

    /**
     * Works because pendingIntent rebuilds a matching PendingIntent: same request code and same
     * target.
     */
    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(c));
    }

    /**
     * The fixed request code 7 makes every schedule call replace the pending alarm instead of
     * adding another.
     */
    private static PendingIntent pendingIntent(Context c) {
        return PendingIntent.getBroadcast(c, 7, new Intent(c, NotifReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        // goAsync keeps the broadcast alive during the network work; pr.finish() must run exactly
        // once, hence the finally.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                SharedPreferences prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
                // Returning here still runs the finally, so polling keeps going while logged out.
                if (!prefs.getBoolean("logged", false)) return;
                Api api = new Api(ctx);
                String body = api.get("https://services.example/account-notifications.php?ajax=1");
                JSONObject j = new JSONObject(body);
                int unread = j.optInt("unread", 0);
                prefs.edit().putInt("unread", unread).apply();

                JSONArray items = j.optJSONArray("items");
                // The history is merged before the freshness scan, so it is saved even when
                // nothing is posted.
                NotifsScreen.merge(prefs, items);
                // -1 marks the first run: nothing counts as fresh and only the highest id is
                // recorded. Example: ids 5 and 8 on the first run store 8; a later unread id 9 is
                // posted.
                long lastSeen = prefs.getLong("notif_last_id", -1);
                long maxId = lastSeen;
                ArrayList<JSONObject> fresh = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it == null) continue;
                        long id = it.optLong("id", -1);
                        if (id > maxId) maxId = id;
                        // An item without a "read" field counts as read and is never posted.
                        boolean isRead = it.optBoolean("read", true);
                        // بدون كده، مستخدم جديد والطابور فيه سجل قديم كامل كان يفرّغ
                        // إشعارات عالقة أفتكرت إنها جديدة وهو مش فاتح التطبيق أصلاً.
                        if (lastSeen >= 0 && id > lastSeen && !isRead) fresh.add(it);
                    }
                }
                // maxId starts at lastSeen, so the stored id never goes down.
                prefs.edit().putLong("notif_last_id", maxId).apply();

                if (!fresh.isEmpty()) post(ctx, prefs, fresh, unread);
                // Any exception here falls into the ignored catch after the regular notifications
                // are done.
                payReminders(ctx, api, prefs);
            } catch (Exception ignored) {
            } finally {
                schedule(ctx);
                pr.finish();
            }
        }).start();
    }

    /** فكرة: طلب مستني إثبات الدفع أكتر من 3 ساعات محتاج تذكير، أقصى 3 مرات، كل 12 ساعة. */
    static void payReminders(Context ctx, Api api, SharedPreferences prefs) throws Exception {
        // Payment reminders are on unless "nt_pay" is explicitly false.
        if (!prefs.getBoolean("nt_pay", true)) return;
        long now = System.currentTimeMillis();
        if (now - prefs.getLong("pay_check", 0) < HOURS_2) return; // ما فحصناش قريب، استنى
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hr < 9 || hr >= 22) return; // بره وقت مناسب (محدش يفيق بإشعار 3 الفجر)
        // The scan time is stored before any fetch, so a failed fetch still waits two hours before
        // retrying.
        prefs.edit().putLong("pay_check", now).apply();

        // نجيب كودات الطلبات الأخيرة من صفحة طلباتي.
        ArrayList<String> codes = new ArrayList<>();
        String orders = api.get("https://services.example/my-orders.php");
        // Collects up to six distinct order codes in page order; repeated links are skipped.
        Matcher lm = Pattern.compile("track\\.php\\?code=(\\d+)").matcher(orders);
        while (lm.find() && codes.size() < 6) if (!codes.contains(lm.group(1))) codes.add(lm.group(1));

        for (String code : codes) {
            Models.TrackPage p = Parser.trackPage(api.get("https://services.example/track.php?code=" + code), code);
            // A track page that is not found counts as not awaiting payment, which clears that
            // order's counters.
            boolean awaitingPay = !p.notFound && p.status != null && p.status.contains("بانتظار الدفع");
            if (!awaitingPay) { // اتعالج → امسح عدّاده
                prefs.edit().remove("pay_first_" + code).remove("pay_n_" + code).remove("pay_last_" + code).apply();
                continue;
            }
            long first = prefs.getLong("pay_first_" + code, 0);
            // The first sighting only records the time; reminders begin on a later run.
            if (first == 0) { prefs.edit().putLong("pay_first_" + code, now).apply(); continue; }
            int n = prefs.getInt("pay_n_" + code, 0);
            if (now - first < HOURS_3) continue;           // لسه مفيش داعي
            if (n >= 3) continue;                          // كفاية إزعاج
            // Example: an order first seen at T is reminded no earlier than T+3h, then at least
            // 12h after each reminder, three times at most. "pay_last" reads 0 before the first
            // reminder, so this check passes.
            if (now - prefs.getLong("pay_last_" + code, 0) < HOURS_12) continue;

            // نطلع إشعار محلي (مش من السيرفر) — يضغط يروح لصفحة التتبع.
            ensureChannel(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent open = new Intent(ctx, MainActivity.class).putExtra("go", "track:" + code).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code and the notification id are both code % 10000 + 40000, so code
            // 123456 maps to 43456. Codes sharing their last four digits share one slot.
            PendingIntent pi = PendingIntent.getActivity(ctx, (int) (Long.parseLong(code) % 10000 + 40000), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            b.setContentTitle("طلبك لسه محتاج إثبات الدفع").setContentText("طلب " + code + " مستني إثبات الدفع عشان نكمّله.")
             .setSmallIcon(ctx.getApplicationInfo().icon).setContentIntent(pi).setAutoCancel(true);
            nm.notify((int) (Long.parseLong(code) % 10000 + 40000), b.build());
            // The counter and last time are updated only after notify returns.
            prefs.edit().putInt("pay_n_" + code, n + 1).putLong("pay_last_" + code, now).apply();
        }
    }

    /** تصنيف الإشعار عشان نلاقي مفتاح الإعداد المقابل. 0=حالة,1=مستندات,2=رد,3=تسليم */
    static int kind(String text) {
        // Checks run in order and the first match wins: documents, then reply, then delivery, else
        // status (0).
        String t = Extras.norm(text);
        if (t.contains("مستند") || t.contains("وثيق") || t.contains("ارفع") || t.contains("صوره مطلوب")) return 1;
        if (t.contains("رد ") || t.contains("رسال") || t.contains("ردينا")) return 2;
        if (t.contains("تسليم") || t.contains("اتسلم")) return 3;
        return 0;
    }

    static void post(Context ctx, SharedPreferences prefs, ArrayList<JSONObject> fresh, int unread) {
        ensureChannel(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        int posted = 0;
        for (JSONObject it : fresh) {
            String title = it.optString("title", "عندك تحديث جديد");
            String body = it.optString("body", "");
            int kind = kind(title + " " + body);
            // A disabled kind is skipped and does not count toward the summary.
            if (!prefs.getBoolean(KEYS[kind], true)) continue; // المستخدم مطفي النوع ده
            long id = it.optLong("id", -1);

            // ضغط على الإشعار نفسه يفتح صفحة الإشعار المعني على طول، مش الشاشة
            // الرئيسية بس.
            Intent open = new Intent(ctx, MainActivity.class)
                    .putExtra("go", "nid:" + id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is 20000 + id % 10000 and the notification id is 30000 + id %
            // 10000. Example: id 12345 gives 22345 and 32345.
            PendingIntent pi = PendingIntent.getActivity(ctx, (int) (20000 + (id % 10000)), open, flags);

            // Kinds 0 and 3 share the "open order" label.
            String actionLabel = (kind == 1) ? "ارفع المستند" : (kind == 2) ? "اقرأ الرد" : "افتح الطلب";

            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            // The badge number is at least 1, even when the server reports 0 unread.
            b.setContentTitle(title).setContentText(body)
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setSmallIcon(ctx.getApplicationInfo().icon).setContentIntent(pi).setAutoCancel(true)
             .setGroup("orders_group").setNumber(Math.max(1, unread));
            // The action reuses the tap intent, so both open the same notification page.
            Notification.Action act = new Notification.Action.Builder(Icon.createWithResource(ctx, android.R.drawable.ic_menu_view), actionLabel, pi).build();
            b.addAction(act);
            nm.notify((int) (30000 + (id % 10000)), b.build());
            posted++;
        }
        // ملخّص للمجموعة عشان لو اتجمعت إشعارات كتير يظهر ملخّص واحد بدل ما يعمّم.
        if (posted > 1) {
            // The summary is shown only when more than one item was posted; the fixed id 1001
            // makes each summary replace the previous one.
            Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            b.setContentTitle("مركز الطلبات").setContentText(posted + " تحديثات جديدة على طلباتك")
             .setSmallIcon(ctx.getApplicationInfo().icon).setGroup("orders_group").setGroupSummary(true)
             .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(ctx, 9, open, flags)).setNumber(unread);
            nm.notify(1001, b.build());
        }
    }
}
