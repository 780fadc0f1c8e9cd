/*
 * Handles Firebase Cloud Messaging events. onNewToken saves each new registration token in the
 * "fcm" preferences with a pending flag, and token reads it back. onMessageReceived takes title
 * and body from the data payload, then from the notification block, then from defaults. It makes
 * sure the orders channel exists on API 26 and up, then posts a notification whose tap opens
 * MainActivity, with a tracking target when the payload carries a numeric code.
 */
package online.zenvolix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FcmService extends FirebaseMessagingService {
    public static final String CHANNEL = "orders";

    /**
     * Starts at 7000; the first message gets id 7001. Each message gets a new notification id and
     * PendingIntent request code, so a push does not replace the previous one.
     */
    private static final AtomicInteger IDS = new AtomicInteger(7000);

    /** Last token Firebase handed us, or null before the first onNewToken. */
    public static String token(Context c) {
        return c.getSharedPreferences("fcm", MODE_PRIVATE).getString("token", null);
    }

    @Override
    public void onNewToken(String t) {
        super.onNewToken(t);
        // Saves the token and sets pending to true in one apply, which writes in the background.
        getSharedPreferences("fcm", MODE_PRIVATE).edit()
                .putString("token", t)
                .putBoolean("pending", true)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String title = null, body = null;
        if (d != null) { title = d.get("title"); body = d.get("body"); }
        // Fall back to the notification block when the data payload has no title or body.
        RemoteMessage.Notification n = msg.getNotification();
        if (title == null && n != null) title = n.getTitle();
        if (body == null && n != null) body = n.getBody();
        // The app's label is the last fallback title; a missing body becomes an empty string.
        if (title == null) title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        if (body == null) body = "";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Re-creating an existing channel keeps the user's settings for it, so this runs on
            // every message.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "تحديثات الطلبات", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Tapping the push opens tracking for the order code, if one was sent.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String code = d == null ? null : d.get("code");
        // Only codes of 4 to 12 digits are passed on. "12345" adds go="track:12345", while "12a45"
        // or "123" adds nothing and the tap only opens the app.
        if (code != null && code.matches("\\d{4,12}")) open.putExtra("go", "track:" + code);

        // The same unique id is the PendingIntent request code, so FLAG_UPDATE_CURRENT cannot
        // overwrite another notification's extras.
        int id = IDS.incrementAndGet();
        PendingIntent pi = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Before API 26 the builder takes no channel.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // BigTextStyle lets a long body expand, and auto-cancel removes the notification once it
        // is tapped.
        b.setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(pi);
        nm.notify(id, b.build());
    }
}
