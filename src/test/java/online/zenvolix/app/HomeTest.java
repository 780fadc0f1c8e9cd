/*
 * Checks the home screen against the stub site. It covers the services and stats on and off line,
 * the right-to-left layout and loaded fonts, back navigation between tabs, a first start that
 * fails and is retried, and the signed-in greeting with the latest order. The class does not
 * extend AppTest, so each test starts its own Host, and stop shuts the site down after each test.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Host h;

    @After
    public void stop() { h.site.stop(); }

    @Test
    public void homeShowsTheSiteServicesAndStatsAndKeepsThemOffLine() throws Exception {
        h = new Host().start();
        String s = h.screen();
        assertTrue(s, s.contains("دفع فيزا أونلاين") && s.contains("طلب اتنفذ") && s.contains("تحب تعمل إيه النهارده؟"));
        assertFalse(s.contains("مفيش اتصال"));
        assertEquals(android.view.View.LAYOUT_DIRECTION_RTL, h.a.root.getLayoutDirection());
        assertTrue(Ui.CAIRO != null && Ui.CAIRO_BOLD != null);
        // Going off line and then refreshing must keep the last saved services on screen beside
        // the offline notice.
        h.step("offline");
        h.step("refresh");
        s = h.screen();
        assertTrue(s, s.contains("مفيش اتصال. بنعرض آخر حالة محفوظة") && s.contains("دفع فيزا أونلاين"));
    }

    @Test
    public void tabsComeBackHomeAndBackAtHomeLeavesTheApp() throws Exception {
        h = new Host().start();
        h.step("tap:الطلبات");
        assertTrue(h.screen().contains("فين طلبك دلوقتي؟"));
        h.step("tap:الحساب");
        // Back from another tab returns home without finishing the activity; a second back at home
        // finishes it.
        h.step("back");
        assertTrue(h.screen().contains("تحب تعمل إيه النهارده؟"));
        assertFalse(h.a.isFinishing());
        h.step("back");
        assertTrue(h.a.isFinishing());
    }

    @Test
    public void startOffLineShowsTheErrorAndRetryBringsHome() throws Exception {
        // start(false) takes the site off line before launch, so the first load fails and offers a
        // retry.
        h = new Host().start(false);
        assertTrue(h.screen().contains("حاول تاني"));
        h.step("online");
        h.step("tap:حاول تاني");
        assertTrue(h.screen().contains("دفع فيزا أونلاين"));
    }

    @Test
    public void signedInHomeGreetsByNameAndShowsTheLatestOrder() throws Exception {
        h = new Host().start();
        // Signs in on the site directly under the app's cookie jar, so the app's session is signed
        // in without the login screens.
        h.site.signIn(h.a.getSharedPreferences("api", 0).getString("cookies", ""), "01012345678");
        String code = h.site.placeOrder("gift", "01012345678", "01012345678");
        h.step("refresh");
        String s = h.screen();
        assertTrue(s, s.contains("يا أحمد") && s.contains("آخر طلب ليك") && s.contains("طلب " + code));
        h.step("tap:إخفاء");
        assertFalse(h.screen().contains("آخر طلب ليك"));
    }
}
