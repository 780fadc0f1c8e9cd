// Stand-in for the phone (the host program) under Robolectric.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import online.zenvolix.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the phone (the host program): runs MainActivity under Robolectric against the
 * stub site, carries out steps as a person and the phone would, and prints what the screen shows.
 */
public class Host {
    public final Site site = new Site();
    public ActivityController<MainActivity> ctl;
    public MainActivity a;
    int toastsSeen;

    public Host start() throws Exception { return start(true); }

    /** Starts the site (on line or not) and then the app. */
    public Host start(boolean online) throws Exception {
        startSite();
        site.setOnline(online);
        launch(null);
        return this;
    }

    /** The site and the phone's parts, before the app starts. */
    public void startSite() throws Exception {
        site.start();
        Robolectric.setupContentProvider(Picker.class, "picker");
        Keystore.install();
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    public void launch(Intent intent) {
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = ctl.get();
        settle();
    }

    /** Runs the main looper until the app's background work and posted UI work are done. */
    public void settle() {
        if (a == null) return;
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            // idle runs only tasks already due on the looper clock, so delayed posts wait until a
            // wait step moves that clock with idleFor; on a phone, time passes by itself.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = a.bgPool.getActiveCount() > 0 || !a.bgPool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(busy ? 20 : 5); } catch (InterruptedException e) { return; }
        }
        collectEvents();
    }

    /* ---------------- what shows ---------------- */

    public String screen() {
        StringBuilder b = new StringBuilder();
        if ((a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0)
            b.append("(secure screen: hidden from recents and screenshots)\n");
        // The lock's overlay covers the screen under it.
        if (a.root.getChildCount() > 0) dump(a.root.getChildAt(a.root.getChildCount() - 1), b);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            b.append("--- dialog ---\n");
            dump(d.getWindow().getDecorView(), b);
            if (d instanceof AlertDialog) for (CharSequence it : items((AlertDialog) d)) b.append("• ").append(it).append('\n');
        }
        return b.append(events).toString();
    }

    /** What the app started and toasted since the step began (kept, so screen() can be read twice). */
    final StringBuilder events = new StringBuilder();

    void collectEvents() {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            Intent in = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : i;
            events.append("(starts) ").append(in.getAction()).append(' ')
                    .append(in.getData() != null ? in.getData() : in.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) events.append("(toast) ").append(toastText(toasts.get(toastsSeen))).append('\n');
    }

    static Object toastText(Toast t) {
        try {
            java.lang.reflect.Field f = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return f.get(shadowOf(t));
        } catch (ReflectiveOperationException e) { return "?"; }
    }

    static CharSequence[] items(AlertDialog d) {
        if (d.getListView() == null) return new CharSequence[0];
        CharSequence[] it = ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getItems();
        return it == null ? new CharSequence[0] : it;
    }

    static void dump(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = null;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            line = "[field " + (e.getHint() == null ? "" : e.getHint()) + ": " + e.getText() + "]";
        } else if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            line = "[" + (c.isChecked() ? "x" : " ") + "] " + c.getText();
        } else if (v instanceof Button) {
            line = "[" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (off)");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) line = v.isClickable() ? "[" + t + "]" : t.toString();
        } else if (v instanceof Spinner) {
            line = "[choice: " + ((Spinner) v).getSelectedItem() + "]";
        } else if (v instanceof android.webkit.WebView) {
            line = "(web page " + ((android.webkit.WebView) v).getUrl() + ")";
        } else if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
            line = "(image" + (v.getContentDescription() == null ? "" : ": " + v.getContentDescription()) + ")";
        } else if (v.isClickable() && v.getContentDescription() != null) {
            line = "(" + v.getContentDescription() + ")";
        }
        if (line != null) b.append(line).append('\n');
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b);
    }

    /* ---------------- steps ---------------- */

    /** What the last step has to tell besides the screen (the site staff's new order), or null. */
    public String note;

    /** Carries out one step; see README for the list. "{last}" stands for the site's newest order code. */
    public void step(String s) throws Exception {
        note = null;
        events.setLength(0);
        if (s.contains("{last}")) s = s.replace("{last}", String.valueOf(site.lastCode()));
        String[] p = s.split(":", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "tap": tap(arg); break;
            case "type": { int eq = arg.indexOf('='); type(arg.substring(0, eq), arg.substring(eq + 1)); break; }
            case "choose": choose(arg); break;
            case "back": back(); break;
            case "pick": pick(arg.split(",")); break;
            case "refresh": refresh(); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg))); break;
            case "offline": site.setOnline(false); break;
            case "online": site.setOnline(true); break;
            case "restart": ctl.pause().stop().destroy(); launch(null); break;
            case "staff": staff(arg.split(":")); break;
            case "grant": case "deny": permission(p[0].equals("grant")); break;
            case "qr": qr(arg); break;
            case "otherdevice": site.otherDevice(arg, "Chrome على كمبيوتر"); break;
            case "alarm": alarm(); break;
            case "notif": tapNotification(Integer.parseInt(arg)); break;
            case "push": { String[] w = arg.split(":", 3); push(w[0], w.length > 1 ? w[1] : null, w.length > 2 ? w[2] : null); break; }
            case "token": org.robolectric.Robolectric.buildService(online.zenvolix.app.FcmService.class).create().get().onNewToken(arg); break;
            case "open": ctl.newIntent(new Intent(a, MainActivity.class).putExtra("go", arg)); break;
            case "publish": { String[] w = arg.split(":"); site.publish(Integer.parseInt(w[0]), w[1], Integer.parseInt(w[2]), w.length > 3); break; }
            case "allowinstall": shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true); break;
            case "finger": org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); break;
            case "fingerfail": org.robolectric.shadows.ShadowBiometricPrompt.failCurrentSessionOnce(); break;
            case "leave": ctl.pause().stop(); surfaces(false); break;
            case "return": ctl.restart().resume(); surfaces(true); break;
            default: throw new IllegalArgumentException("unknown step: " + s);
        }
        settle();
    }

    List<Dialog> dialogs() {
        ArrayList<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(0, d);
        return out;
    }

    public void tap(String text) {
        for (Dialog d : dialogs()) {
            if (d instanceof AlertDialog) {
                CharSequence[] it = items((AlertDialog) d);
                for (int i = 0; i < it.length; i++)
                    if (text.contentEquals(it[i])) { shadowOf((AlertDialog) d).clickOnItem(i); return; }
            }
            View v = find(d.getWindow().getDecorView(), text);
            if (v != null) { click(v); return; }
        }
        View v = find(a.root, text);
        if (v == null) throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        click(v);
    }

    static void click(View v) {
        // A label beside a switch turns the switch.
        if (!v.isClickable() && v.getParent() instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) v.getParent();
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof CompoundButton) { row.getChildAt(i).performClick(); return; }
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The view showing text: one that takes taps itself first, then one inside something that does. */
    static View find(View root, String text) {
        ArrayList<View> all = new ArrayList<>(), hits = new ArrayList<>();
        flat(root, all);
        for (View v : all)
            if ((v instanceof TextView && text.equals(((TextView) v).getText().toString()))
                    || (v.getContentDescription() != null && text.equals(v.getContentDescription().toString()))) hits.add(v);
        for (View v : hits) if (v.isClickable()) return v;
        for (View v : hits)
            for (View p = v; p.getParent() instanceof View; p = (View) p.getParent())
                if (((View) p.getParent()).isClickable()) return v;
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** Types into the field whose hint is label, or the first field after a label that reads so. */
    public void type(String label, String value) {
        ArrayList<View> all = new ArrayList<>();
        for (Dialog d : dialogs()) flat(d.getWindow().getDecorView(), all);
        flat(a.root, all);
        boolean after = false;
        for (View v : all) {
            if (v instanceof EditText && (after || label.contentEquals(((EditText) v).getHint() == null ? "" : ((EditText) v).getHint()))) {
                ((EditText) v).setText(value);
                return;
            }
            if (v instanceof TextView && !(v instanceof EditText)) {
                String t = ((TextView) v).getText().toString().replaceAll(" \\*$", "");
                if (t.equals(label)) after = true;
            }
        }
        throw new IllegalArgumentException("no field \"" + label + "\"");
    }

    /** Chooses an option, by its label, in whichever list offers it. */
    void choose(String option) {
        ArrayList<View> all = new ArrayList<>();
        flat(a.root, all);
        for (View v : all)
            if (v instanceof Spinner) {
                Spinner sp = (Spinner) v;
                for (int i = 0; i < sp.getCount(); i++)
                    if (option.equals(String.valueOf(sp.getItemAtPosition(i)))) {
                        sp.setSelection(i);
                        if (sp.getOnItemSelectedListener() != null)
                            sp.getOnItemSelectedListener().onItemSelected(sp, sp.getSelectedView(), i, i);
                        return;
                    }
            }
        throw new IllegalArgumentException("no list offers \"" + option + "\"");
    }

    static void flat(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) flat(((ViewGroup) v).getChildAt(i), out);
    }

    void back() {
        List<Dialog> ds = dialogs();
        // The newest dialog is dismissed even when it is not cancelable, and its cancel listener
        // is not called; Android's back key cancels only a cancelable dialog and leaves any other
        // one open.
        if (!ds.isEmpty()) ds.get(0).dismiss();
        else a.onBackPressed();
    }

    /** Answers the pending chooser with files the host makes: NAME, or NAME*BYTES for a size. */
    public void pick(String... names) throws Exception {
        Picker.DIR.mkdirs();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String n : names) {
            String[] ns = n.split("\\*");
            File f = new File(Picker.DIR, ns[0]);
            byte[] data = ns[0].endsWith(".png") ? Site.png(0x3366cc)
                    : ns[0].endsWith(".pdf") ? "%PDF-1.4\n% stub\n".getBytes() : ("file " + ns[0]).getBytes();
            // Arrays.copyOf pads with zero bytes or cuts, so a NAME*BYTES file is a short real
            // header followed by zeros, unlike a real file of that size.
            if (ns.length > 1) data = java.util.Arrays.copyOf(data, Integer.parseInt(ns[1]));
            Files.write(f.toPath(), data);
            Uri u = Uri.parse("content://picker/" + ns[0]);
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> {
                try { return new java.io.FileInputStream(f); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
            });
            uris.add(u);
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (uris.size() == 1) data.setData(uris.get(0));
        else {
            ClipData clip = ClipData.newRawUri("files", uris.get(0));
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            data.setClipData(clip);
        }
        if (asked == null) throw new IllegalStateException("no chooser is open");
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    void refresh() throws Exception {
        ArrayList<View> all = new ArrayList<>();
        flat(a.root, all);
        for (View v : all)
            if (v instanceof SwipeRefreshLayout) {
                java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
                f.setAccessible(true);
                ((SwipeRefreshLayout) v).setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
                return;
            }
        throw new IllegalArgumentException("nothing to pull");
    }

    /** Fires the app's next alarm and waits for the receiver to arm the one after it. */
    void alarm() throws Exception {
        android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
        if (next == null) throw new IllegalStateException("no alarm is set");
        // Every scheduled alarm is dropped and the next one fires at once, whatever its trigger
        // time; a phone fires each alarm at its own time and keeps the others.
        shadowOf(am).getScheduledAlarms().clear();
        next.operation.send();
        for (long end = System.currentTimeMillis() + 30000; shadowOf(am).getScheduledAlarms().isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        note = notifications();
    }

    /** The notifications the app has posted, numbered for notif:N. */
    String notifications() {
        android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (android.app.Notification x : shadowOf(nm).getAllNotifications())
            b.append("(notification ").append(++n).append(") ").append(x.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
                    .append(" — ").append(x.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
        return b.length() == 0 ? "(no notifications)" : b.toString().trim();
    }

    /** The person taps posted notification n: its intent reaches the running app. */
    void tapNotification(int n) {
        android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification x = shadowOf(nm).getAllNotifications().get(n - 1);
        // The saved intent goes straight to the activity as a new intent; a phone would send the
        // PendingIntent itself, with its own flags and kind of target.
        ctl.newIntent(shadowOf(x.contentIntent).getSavedIntent());
    }

    /** Firebase hands the app a push message for an order. */
    void push(String code, String title, String body) {
        java.util.HashMap<String, String> data = new java.util.HashMap<>();
        data.put("code", code);
        if (title != null) data.put("title", title);
        if (body != null) data.put("body", body);
        // Each push goes to a newly created service and is called on the test's own thread with
        // data only, unlike Firebase, which runs onMessageReceived on a worker thread.
        org.robolectric.Robolectric.buildService(online.zenvolix.app.FcmService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data, null));
        note = notifications();
    }

    /** Answers the app's pending permission request as the person would. */
    void permission(boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (req == null) throw new IllegalStateException("no permission was asked");
        if (grant) shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        try {
            java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.setBoolean(a, false);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        int[] res = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(res, grant ? 0 : -1);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
    }

    /**
     * The phone takes down the surfaces of the shown dialogs when the app leaves, and brings them back on return;
     * whether there was one.
     */
    boolean surfaces(boolean up) {
        boolean found = false;
        for (Dialog d : dialogs()) {
            ArrayList<View> all = new ArrayList<>();
            flat(d.getWindow().getDecorView(), all);
            for (View v : all)
                if (v instanceof android.view.SurfaceView) {
                    org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                            ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
                    // The surface callbacks are called by hand here; on a phone the window tears
                    // the preview's surface down and builds it again.
                    for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
                        if (up) cb.surfaceCreated(holder); else cb.surfaceDestroyed(holder);
                    found = true;
                }
        }
        return found;
    }

    /** The camera sees a QR code of text: the preview's surface comes up, then frames (NV21) until the app reacts. */
    void qr(String text) throws Exception {
        java.lang.reflect.Field camField = Class.forName("online.zenvolix.app.QrScan").getDeclaredField("cam");
        camField.setAccessible(true);
        if (camField.get(null) == null && !surfaces(true)) throw new IllegalStateException("no camera preview is open");
        android.hardware.Camera cam = (android.hardware.Camera) camField.get(null);
        if (cam == null) throw new IllegalStateException("the camera did not open");
        android.hardware.Camera.Size size = cam.getParameters().getPreviewSize();
        byte[] frame = frame(text, size.width, size.height);
        int toasts = shadowOf(a.getApplication()).getShownToasts().size();
        // Up to 12 copies of one frame are fed 300 ms apart, stopping early when the camera field
        // changes or a toast appears; a real camera streams frames for as long as the preview
        // runs.
        for (int i = 0; i < 12 && camField.get(null) == cam
                && shadowOf(a.getApplication()).getShownToasts().size() == toasts; i++) {
            shadowOf(cam).invokePreviewCallback(frame);
            settle();
            Thread.sleep(300);
        }
    }

    static byte[] frame(String text, int w, int h) throws Exception {
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, Math.min(w, h) - 40, Math.min(w, h) - 40);
        // The frame is a clean NV21 picture: white luma, neutral chroma of 128, and the code drawn
        // black in the middle at min(w, h) − 40 pixels. For 640×480 that is a 440-pixel code in a
        // 460800-byte buffer.
        byte[] out = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(out, (byte) 255);
        java.util.Arrays.fill(out, w * h, out.length, (byte) 128);
        int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) out[(oy + y) * w + ox + x] = 0;
        return out;
    }

    /**
     * The site staff's actions: status CODE STAGE, price CODE AMOUNT, doc CODE TITLE, reply CODE TEXT,
     * deliver CODE, cancel CODE, order SLUG PHONE [account] (an order taken by phone, for a guest or that account),
     * and notiflinks on|off (how the site answers a tapped notification).
     */
    void staff(String[] w) {
        String code = "last".equals(w[1]) ? site.lastCode() : w[1];
        if (w[0].equals("order")) code = null;
        switch (w[0]) {
            case "status": site.staffStatus(code, Integer.parseInt(w[2])); break;
            case "price": site.staffPrice(code, Double.parseDouble(w[2])); break;
            case "doc": site.staffDoc(code, w[2]); break;
            case "reply": site.staffReply(code, w[2]); break;
            case "deliver": site.staffDeliver(code); break;
            case "cancel": site.staffCancel(code); break;
            case "notiflinks": site.notifLinks = "on".equals(w[1]); break;
            case "order":
                note = "(site) order " + site.placeOrder(w[1], w.length > 3 ? w[2] : null, w[2]) + " placed for " + w[2];
                break;
            default: throw new IllegalArgumentException("unknown staff action " + w[0]);
        }
    }
}
