package online.zenvolix.app;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Host;

/** Tests that run the app from its start against the stub site, as README's start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Host h;

    @Before
    public void start() throws Exception { h = new Host().start(); }

    @After
    public void stop() { h.site.stop(); }

    void steps(String... s) throws Exception { for (String x : s) h.step(x); }

    boolean shows(String text) { return h.screen().contains(text); }

    /** The app's cookie jar, which names its session on the site. */
    String jar() { return h.a.getSharedPreferences("api", 0).getString("cookies", ""); }
}
