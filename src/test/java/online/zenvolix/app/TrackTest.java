/*
 * Exercises order tracking in the running app. It covers code lookup with the guest check of the
 * phone's last four digits, the account gate and lockout, QR scanning with camera permission and
 * release, uploads, messages and ratings on the order page, sharing and pasting the code, live
 * refresh, and the account's orders grouped by state. Orders are placed directly on the stub site;
 * openGuestOrder confirms one under the app's cookie jar so the page opens with no digit check.
 * The last test calls Extras.bucket on its own.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Site;

public class TrackTest extends AppTest {
    /** A guest order this phone may see, opened on its tracking page; its code. */
    String openGuestOrder() {
        String code = h.site.placeOrder("gift", null, "01077778888");
        // confirm ties the order to this app's session before runGo opens its tracking route, and
        // settle waits until the page has loaded.
        h.site.confirm(jar(), code);
        h.a.runGo("track:" + code);
        h.settle();
        return code;
    }

    @Test
    public void lookupChecksTheCodeAndTheGuestGate() throws Exception {
        // The first tap opens the tracking tab; the second submits an empty code.
        steps("tap:تتبّع", "tap:تتبّع");
        assertTrue(shows("اكتب رقم الطلب."));
        steps("tap:تمام", "type:مثال: 48213976=11112222", "tap:تتبّع");
        assertTrue(shows("الرقم 11112222 مش موجود عندنا"));
        String code = h.site.placeOrder("gift", null, "01077778888");
        // The guest gate wants exactly four digits: 12 is refused for its length, 0000 for the
        // mismatch, and 8888, the last four of 01077778888, opens the order and saves its code.
        steps("tap:تمام", "type:مثال: 48213976=" + code, "tap:تتبّع", "type:آخر 4 أرقام=12", "tap:متابعة");
        assertTrue(shows("اكتب آخر 4 أرقام بالظبط."));
        steps("tap:تمام", "type:آخر 4 أرقام=0000", "tap:متابعة");
        assertTrue(shows("الأرقام مش مطابقة"));
        steps("type:آخر 4 أرقام=8888", "tap:متابعة");
        assertTrue(shows("بانتظار الدفع") && shows("كروت هدايا"));
        assertTrue(h.a.prefs.getStringSet("codes", null).contains(code));
    }

    @Test
    public void accountOrderShowsTheAccountGateAndLockoutAfterWrongDigits() throws Exception {
        String mine = h.site.placeOrder("gift", "01012345678", "01012345678");
        h.a.runGo("track:" + mine);
        h.settle();
        // An order tied to an account is gated by sign-in, not by digits.
        assertTrue(shows("الطلب ده تابع لحساب"));
        String guest = h.site.placeOrder("gift", null, "01077778888");
        h.a.runGo("track:" + guest);
        h.settle();
        // After six wrong tries in a row, further attempts must be locked out.
        for (int i = 0; i < 6; i++) steps("type:آخر 4 أرقام=0000", "tap:متابعة");
        assertTrue(shows("محاولات كتير غلط"));
    }

    @Test
    public void qrScanAsksForTheCameraAndOpensTheOrder() throws Exception {
        String code = h.site.placeOrder("gift", null, "01077778888");
        h.site.confirm(jar(), code);
        // Denying the camera shows a notice; granting it opens the preview.
        steps("tap:تتبّع", "tap:امسح QR الطلب بالكاميرا", "deny");
        assertTrue(shows("الكاميرا مقفولة"));
        steps("tap:تمام", "tap:امسح QR الطلب بالكاميرا", "grant");
        assertTrue(shows("وجّه الكاميرا على كود QR الخاص بالطلب"));
        steps("qr:hello");
        // A QR whose text is not an order link is refused.
        assertTrue(shows("ده مش كود QR لطلب من خدماتنا"));
        // The camera held in QrScan.cam must be released once the app leaves.
        android.hardware.Camera cam = QrScan.cam;
        steps("leave");
        assertTrue(org.robolectric.Shadows.shadowOf(cam).isReleased());
        // After the return, a link with code=CODE opens that order and closes the scanner.
        steps("return", "qr:https://shop.example/track.php?code=" + code);
        assertTrue(shows("رقم الطلب") && shows(code) && !shows("وجّه الكاميرا"));
    }

    @Test
    public void orderPageUploadsTheDocumentSendsAMessageAndRates() throws Exception {
        String code = openGuestOrder();
        h.site.staffDoc(code, "صورة البطاقة");
        steps("tap:تحديث الحالة");
        // A .txt file is refused for its type, and 6000000 bytes is over the 5 MB limit, whether
        // that limit is 5000000 or 5242880.
        steps("tap:اختار الملف", "pick:notes.txt");
        assertTrue(shows("نوع الملف غير مدعوم"));
        steps("tap:تمام", "tap:اختار الملف", "pick:big.png*6000000", "tap:ارفع المستند");
        assertTrue(shows("الحد الأقصى 5 ميجا."));
        steps("tap:تمام", "tap:اختار الملف", "pick:id.png", "tap:ارفع المستند");
        Site.Order o = h.site.orders.get(code);
        // The site must record the uploaded file's name and the sent message text.
        assertEquals("id.png", o.docs.get(0).fileName);
        steps("tap:إرسال");
        assertTrue(shows("رسالة فاضية"));
        steps("tap:تمام", "type:اكتب رسالتك...=امتى هيوصل؟", "tap:إرسال");
        assertEquals("امتى هيوصل؟", o.msgs.get(0).text);
        assertTrue(shows("امتى هيوصل؟"));
        h.site.staffDeliver(code);
        steps("tap:تحديث الحالة", "tap:إرسال التقييم");
        // Rating needs a star first; tapping the first star sends 1, after which the delivery
        // image shows and the rating prompt goes away.
        assertTrue(shows("دوس على النجوم الأول."));
        steps("tap:تمام", "tap:☆", "tap:إرسال التقييم");
        assertEquals(Integer.valueOf(1), o.rating);
        assertTrue(shows("(image: صورة التسليم)") && !shows("إيه رأيك في الخدمة؟"));
    }

    @Test
    public void codeIsCopiedSharedAndOfferedBackToTheLookup() throws Exception {
        String code = openGuestOrder();
        steps("tap:مشاركة الطلب");
        // Share starts a SEND intent whose text holds the track link; copying the code makes the
        // lookup offer a paste button that fills it in.
        assertTrue(shows("(starts) android.intent.action.SEND") && shows("track.php?code=" + code));
        steps("tap:نسخ رقم الطلب", "back", "tap:تتبّع", "tap:الصق الرقم المنسوخ: " + code, "tap:تتبّع");
        assertTrue(shows("رقم الطلب") && shows("بانتظار الدفع"));
    }

    @Test
    public void liveUpdateShowsTheStaffReplyAndKeepsTheTypedMessage() throws Exception {
        String code = openGuestOrder();
        h.site.staffReply(code, "خلال يومين");
        // wait:11 moves the looper clock eleven seconds, enough for the page's timed refresh to
        // bring in the staff reply while the typed message stays in its field.
        steps("type:اكتب رسالتك...=تمام شكرا", "wait:11");
        assertTrue(shows("خلال يومين") && shows("[field اكتب رسالتك...: تمام شكرا]"));
    }

    @Test
    public void ordersListGroupsTheAccountOrdersByState() throws Exception {
        h.site.signIn(jar(), "01012345678");
        // logged set to true, together with the site sign-in, lets the app treat the session as
        // signed in.
        h.a.prefs.edit().putBoolean("logged", true).apply();
        String open = h.site.placeOrder("gift", "01012345678", "01012345678");
        String done = h.site.placeOrder("visa", "01012345678", "01012345678");
        String gone = h.site.placeOrder("gift", "01012345678", "01012345678");
        h.site.staffDeliver(done);
        h.site.staffCancel(gone);
        steps("tap:طلباتي");
        String s = h.screen();
        // The sections come in-progress, completed, cancelled, and each order sits under its own
        // section.
        assertTrue(s, s.indexOf("قيد التنفيذ") < s.indexOf("طلب " + open) && s.indexOf("طلب " + open) < s.indexOf("مكتملة")
                && s.indexOf("مكتملة") < s.indexOf("طلب " + done) && s.indexOf("ملغية") < s.indexOf("طلب " + gone));
        steps("tap:طلب " + done);
        assertTrue(shows("تم التسليم"));
    }

    @Test
    public void bucketSortsStatusesWhateverTheirSpelling() {
        // Waiting or null gives 0; delivered, or completed written with diacritics, gives 1;
        // cancelled gives 2, and so does a cancelled delivery, so cancellation wins over delivery.
        assertEquals(0, Extras.bucket("بانتظار الدفع"));
        assertEquals(0, Extras.bucket(null));
        assertEquals(1, Extras.bucket("تم التسليم"));
        assertEquals(1, Extras.bucket("مُكتمَل"));
        assertEquals(2, Extras.bucket("ملغى"));
        assertEquals(2, Extras.bucket("تم إلغاء التسليم"));
    }
}
