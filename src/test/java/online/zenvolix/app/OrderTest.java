/*
 * Walks the ordering flow through the running app. It covers catalog search and favourites,
 * filling the visa form, a submission that fails and one that succeeds, sending payment proof,
 * keeping and deleting drafts, a file-based service that goes to review and can be ordered again,
 * and a service that needs sign-in first. Results are read from the screen dump, from the order
 * recorded in h.site.orders and from the app's preferences.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Site;

public class OrderTest extends AppTest {
    @Test
    public void catalogSearchesAndKeepsAFavouriteForHome() throws Exception {
        steps("tap:الخدمات", "type:ابحث عن خدمة...=فيزا");
        String s = h.screen();
        // The search keeps only matching services; the next search, for a name that does not
        // exist, shows the no-match message.
        assertTrue(s.contains("دفع فيزا أونلاين") && !s.contains("كروت هدايا"));
        steps("type:ابحث عن خدمة...=مفيش كده");
        assertTrue(h.screen().contains("مفيش خدمة بالاسم ده."));
        // The search is cleared before the favourite tap, so the visa service is still listed;
        // home must then show a favourites section, and favs must hold the service name.
        steps("type:ابحث عن خدمة...=", "tap:ضيف للمفضلة", "tap:الرئيسية");
        assertTrue(h.screen().contains("المفضلة"));
        assertTrue(h.a.prefs.getStringSet("favs", null).contains("دفع فيزا أونلاين"));
    }

    void openVisaForm() throws Exception {
        steps("tap:الخدمات", "type:ابحث عن خدمة...=فيزا", "tap:اطلب", "type:الاسم=سارة",
                "type:رقم الموبايل=01098765432", "type:المبلغ اللي عايز تحوله (ج.م)=1000");
    }

    @Test
    public void orderGoesToThePaymentScreenAndTheProofToTracking() throws Exception {
        openVisaForm();
        // 1000 plus the 30 fee of 2.5% + 5 gives the 1030 total.
        assertTrue(h.screen().contains("الإجمالي: 1030 ج.م"));
        steps("tap:موافق على الشروط والأحكام", "tap:ابعت الطلب");
        // Submitting without the receiving card or account field names that field.
        assertTrue(h.screen().contains("املا الخانة دي: رقم الكارت أو الحساب اللي هيستلم"));
        // A send while off line must fail yet keep the typed values, seen as the name field still
        // filled.
        steps("tap:تمام", "type:رقم الكارت أو الحساب اللي هيستلم=4111", "offline", "tap:ابعت الطلب");
        assertTrue(shows("الطلب ماتبعتش") && shows("[field : سارة]"));
        steps("tap:تمام", "online", "tap:ابعت الطلب");
        // The code is read from the site after the successful send, so it names this order.
        String code = h.site.lastCode();
        assertTrue(h.screen().contains("تم تسجيل طلبك بنجاح") && h.screen().contains(code));
        assertTrue(h.a.prefs.getStringSet("codes", null).contains(code));
        Site.Order o = h.site.orders.get(code);
        // The site's record must hold the 30 fee and the recipient value under recipient_info.
        assertEquals(30, o.fee, 0.001);
        assertEquals("4111", o.fields.get("recipient_info"));
        steps("tap:إرسال إثبات الدفع");
        // Sending proof with no files fails; of the four files picked, only three are kept,
        // matching the up-to-3 label.
        assertTrue(h.screen().contains("إثبات ناقص"));
        steps("tap:تمام", "tap:اختار الملفات (لغاية 3)", "pick:a.png,b.pdf,c.png,d.png", "tap:إرسال إثبات الدفع");
        assertTrue(h.screen().contains("بنراجع الدفع"));
        assertEquals(3, o.proofs.size());
    }

    @Test
    public void draftIsKeptForHomeAndClearedByItsDelete() throws Exception {
        openVisaForm();
        // Leaving the form and ordering again refills it from the draft.
        steps("back", "tap:اطلب");
        assertTrue(h.screen().contains("[field : سارة]"));
        steps("back", "back");
        // Home then offers to continue the draft, and deleting it removes every draft_ preference.
        assertTrue(h.screen().contains("كمّل طلبك"));
        steps("tap:حذف");
        assertTrue(h.a.prefs.getAll().keySet().stream().noneMatch(k -> k.startsWith("draft_")));
    }

    @Test
    public void afterReviewOrderTracksAndReordersFilledFromItsDetails() throws Exception {
        steps("tap:الخدمات", "type:ابحث عن خدمة...=لوجو", "tap:اطلب", "type:الاسم=كريم",
                "type:رقم الموبايل=01044443333", "type:وصف اللوجو=مطعم", "tap:موافق على الشروط والأحكام",
                "tap:اختار ملف", "pick:ref.png", "tap:ابعت الطلب");
        // A service sent with a reference file goes to review and leaves no draft; reordering
        // refills the name, and back returns to tracking.
        assertTrue(h.screen().contains("بنراجع الطلب"));
        assertTrue(h.a.prefs.getAll().keySet().stream().noneMatch(k -> k.startsWith("draft_")));
        steps("tap:اطلب الخدمة دي تاني");
        assertTrue(h.screen(), h.screen().contains("[field : كريم]"));
        steps("back");
        assertTrue(h.screen().contains("تتبّع طلبك"));
    }

    @Test
    public void loginOnlyServiceOpensAfterLogin() throws Exception {
        steps("tap:الخدمات", "type:ابحث عن خدمة...=بريميوم", "tap:اطلب");
        // A sign-in-only service first shows the login screen, then opens its form with the price
        // once login succeeds.
        assertTrue(h.screen().contains("تسجيل الدخول"));
        steps("type:رقم الموبايل=01012345678", "type:كلمة المرور=secret123", "tap:دخول");
        assertTrue(h.screen().contains("السعر: 300 ج.م"));
    }
}
