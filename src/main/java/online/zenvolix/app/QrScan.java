/*
 * Scans a QR code with the camera and opens order tracking for the code it contains. start checks
 * the camera permission and either opens the scanner or requests it; onPermission handles the
 * answer. open shows a full-screen dialog whose SurfaceView starts the camera when the surface is
 * created and releases it when destroyed. startCamera sizes the preview and decodes frames with
 * ZXing at most every 250 ms; parse turns the decoded text into an order code, and the first match
 * stops scanning, closes and navigates. The static fields dlg, cam, done and lastTry are shared by
 * all of these, and close is the common teardown.
 */
package online.zenvolix.app;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * مسح كود QR بالكاميرا وفتح صفحة تتبع الطلب.
 */
public class QrScan {

    /**
     * Request code passed to requestPermissions for the camera.
     */
    static final int REQ = 77;
    static Dialog dlg;
    static Camera cam;
    /**
     * True stops frame decoding; written by open, close and the preview callback and read in the
     * callback, hence volatile.
     */
    static volatile boolean done = false;
    /**
     * Time of the last decode attempt; it can be pushed into the future to pause decoding.
     */
    static long lastTry = 0;

    public static void start(MainActivity a) {
        if (a.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            open(a);
        } else {
            a.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ);
        }
    }

    public static void onPermission(MainActivity a, int[] res) {
        // An empty result array counts as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            open(a);
        } else {
            a.dialog("الكاميرا مقفولة",
                    "عشان نمسح الـ QR محتاجين إذن الكاميرا. تقدر تكتب رقم الطلب بإيدك، أو تفعّل الإذن من إعدادات الموبايل.");
        }
    }

    /**
     * استخراج رقم الطلب من محتوى الQR:
     * رقم من 4 لـ 12 خانة، أو رابط صفحة التتبع فيه code=.
     */
    static String parse(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // A bare number of 4 to 12 digits is accepted after trimming: "  123456 " gives "123456",
        // while "12" falls through to the URL check and fails.
        if (s.matches("\\d{4,12}")) return s;
        Matcher m = Pattern
                .compile("^https?://(www\\.)?shop\\.example/track\\.php\\?(?:.*&)?code=(\\d{4,12})(?:&.*)?$")
                .matcher(s);
        // Group 2 is the code because group 1 is the optional www; a query such as x=1&code=98765
        // yields "98765".
        if (m.find()) return m.group(2);
        return null;
    }

    static void open(final MainActivity a) {
        // Tears down any earlier dialog and camera first, then re-arms decoding.
        close();
        done = false;
        dlg = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(Color.BLACK);

        final SurfaceView sv = new SurfaceView(a);
        root.addView(sv, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));

        View frame = new View(a);
        frame.setBackground(Ui.outline(Color.WHITE, Ui.dp(a, 3), Ui.dp(a, 20)));
        int sz = Ui.dp(a, 240);
        // The square frame is only a visual guide; decoding uses the whole preview frame.
        root.addView(frame, new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER));

        TextView hint = Ui.tv(a, "وجّه الكاميرا على كود QR الخاص بالطلب",
                15, Color.WHITE, true);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(Ui.dp(a, 24), Ui.dp(a, 12), Ui.dp(a, 24), Ui.dp(a, 12));
        hint.setBackgroundColor(Color.argb(140, 0, 0, 0));
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        TextView close = Ui.tv(a, "إلغاء", 14, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.round(Color.argb(150, 40, 40, 40), Ui.dp(a, 20)));
        close.setPadding(Ui.dp(a, 20), Ui.dp(a, 10), Ui.dp(a, 20), Ui.dp(a, 10));
        close.setOnClickListener(v -> close());
        FrameLayout.LayoutParams lpClose = new FrameLayout.LayoutParams(
                -2, -2, Gravity.END | Gravity.TOP);
        lpClose.setMargins(Ui.dp(a, 16), Ui.dp(a, 40), Ui.dp(a, 16), 0);
        root.addView(close, lpClose);

        dlg.setContentView(root);
        // Covers dismissal by the back key while the camera is open; close nulls cam before it
        // dismisses the dialog, so this listener does not call close again.
        dlg.setOnDismissListener(d -> {
            if (cam != null) close();
        });
        dlg.show();

        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) {
                startCamera(a, h, sv);
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hgt) { }
            // The camera is released with its surface; surfaceCreated opens it again on return.
            @Override public void surfaceDestroyed(SurfaceHolder h) {
                try { if (cam != null) { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } } catch (Exception e) { }
                cam = null;
            }
        });
    }

    static void startCamera(final MainActivity a, SurfaceHolder h, final SurfaceView sv) {
        try {
            cam = Camera.open();
            Camera.Parameters p = cam.getParameters();
            // اختار أقرب size لـ 1280x720
            Camera.Size best = null; int target = 1280 * 720;
            // Keeps the size whose pixel count is nearest 921600: between 1920x1080 (off by
            // 1152000) and 640x480 (off by 614400) it picks 640x480; on a tie the earlier size
            // stays.
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (best == null || Math.abs(s.width * s.height - target)
                        < Math.abs(best.width * best.height - target)) {
                    best = s;
                }
            }
            if (best != null) p.setPreviewSize(best.width, best.height);
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            cam.setParameters(p);
            cam.setDisplayOrientation(orientation(a));
            // مقاس الـ SurfaceView مطابق لأبعاد الـ preview الممكنة عشان مايتمطّش
            if (best != null) {
                boolean portrait = a.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                int pw = a.getResources().getDisplayMetrics().widthPixels;
                // Preview sizes are landscape, so portrait uses width/height as the ratio: a
                // 1280x720 preview on a 1080-pixel-wide screen gives 1920 high in portrait and 607
                // in landscape.
                int ph = (int) (pw * (portrait ? best.width / (float) best.height
                        : best.height / (float) best.width));
                sv.setLayoutParams(new FrameLayout.LayoutParams(
                        pw, ph, Gravity.CENTER));
            }
            cam.setPreviewDisplay(h);

            // Read back from the parameters so the luminance source matches the actual frame size,
            // including the default when no size was chosen.
            final int w = p.getPreviewSize().width;
            final int hgt = p.getPreviewSize().height;
            final QRCodeReader reader = new QRCodeReader();
            final EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

            cam.setPreviewCallback((data, c) -> {
                if (done) return;
                long now = System.currentTimeMillis();
                // Frames arriving within 250 ms of the last attempt are skipped.
                if (now - lastTry < 250) return;
                if (data == null) return;
                lastTry = now;
                try {
                    // Uses the leading luminance plane of the frame, covering the full preview
                    // with no crop.
                    PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                            data, w, hgt, 0, 0, w, hgt, false);
                    Result res = null;
                    try {
                        BinaryBitmap bm = new BinaryBitmap(new HybridBinarizer(src));
                        res = reader.decode(bm, hints);
                    } catch (Exception e1) {
                        // Retries on the inverted image so light-on-dark codes can also decode; if
                        // both fail the frame is dropped.
                        try {
                            BinaryBitmap bm2 = new BinaryBitmap(new HybridBinarizer(src.invert()));
                            res = reader.decode(bm2, hints);
                        } catch (Exception e2) { res = null; }
                    }
                    if (res == null) return;
                    String code = parse(res.getText());
                    if (code == null) {
                        if (!done) a.toast("ده مش كود QR لطلب من خدماتنا");
                        // After a QR that is not an order code the next attempt waits 2750 ms
                        // (2500 plus the 250 ms throttle), so the toast is not repeated every
                        // frame.
                        lastTry = now + 2500;
                        return;
                    }
                    // Set before posting to the UI thread so frames still in flight return at once
                    // and navigation happens only once.
                    done = true;
                    a.ui(() -> {
                        close();
                        a.nav(() -> a.showTrack(code));
                    });
                } catch (Exception e) {
                } finally {
                    // Clears reader state between frames, on success and failure alike.
                    reader.reset();
                }
            });
            cam.startPreview();
        } catch (Exception e) {
            // Any failure while opening or configuring the camera closes the scanner and offers
            // manual entry.
            close();
            a.dialog("الكاميرا مش شغالة", "مقدرناش نفتح الكاميرا. اكتب رقم الطلب بإيدك.");
        }
    }

    static int orientation(MainActivity a) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rot = a.getWindowManager().getDefaultDisplay().getRotation();
        // Rotation constants 0 to 3 become 0 to 270 degrees; with a sensor orientation of 90,
        // rotation 0 gives 90 and rotation 1 gives 0.
        int deg = rot * 90;
        return (info.orientation - deg + 360) % 360;
    }

    static void close() {
        // Set first so a frame being processed stops before the camera is released; each step is
        // wrapped so later steps still run.
        done = true;
        try {
            if (cam != null) {
                cam.setPreviewCallback(null);
                cam.stopPreview();
                cam.release();
            }
        } catch (Exception e) { }
        cam = null;
        try { if (dlg != null) dlg.dismiss(); } catch (Exception e) { }
        dlg = null;
    }
}
