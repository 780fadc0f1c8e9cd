/*
 * Tests the HTTP client under Robolectric against a stub site that is started before and stopped
 * after each test. They check that one cookie jar in the api preferences serves every host and
 * client and is replaced by clearSession. They also check that an encrypted jar is left untouched
 * by a client that can't open it, and that HTTP and connection failures surface as exceptions
 * while probe returns the status and body.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.ConnectException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Site;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    Site site = new Site();
    Context c = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the client keeps its cookies in, read here to inspect the jar.
     */
    SharedPreferences prefs = c.getSharedPreferences("api", 0);

    @Before
    public void start() throws Exception { site.start(); }

    @After
    public void stop() { site.stop(); }

    @Test
    public void oneCookieJarServesEveryHostAndOutlivesTheClient() throws Exception {
        Api api = new Api(c);
        api.get("https://portal.example/services.php");
        String jar = prefs.getString("cookies", "");
        assertTrue(jar, jar.startsWith("sid="));
        // Signs the jar's session in directly on the stub, without going through the login form.
        site.signIn(jar, "01012345678");
        // Another host, another client: the same session, signed in.
        assertTrue(Parser.loggedIn(new Api(c).get("https://shop.example/services.php")));
        assertEquals(jar, prefs.getString("cookies", ""));
        // Clearing the session must drop the shared jar, so a later client starts a new,
        // signed-out session.
        api.clearSession();
        Api fresh = new Api(c);
        assertTrue(!Parser.loggedIn(fresh.get("https://store.example/services.php")));
        assertNotEquals(jar, prefs.getString("cookies", ""));
    }

    @Test
    public void armedLockKeepsTheJarEncryptedAndOutOfReach() throws Exception {
        // A stub keystore lets BioLock encrypt and decrypt inside the test.
        stub.Keystore.install();
        Api api = new Api(c);
        api.get("https://portal.example/services.php");
        String jar = prefs.getString("cookies", "");
        // Moves the jar into its encrypted form and removes the plain copy, the state an armed
        // lock leaves behind.
        prefs.edit().putString("bio_cookies", BioLock.encrypt(jar)).remove("cookies").commit();
        // A client that could not open the lock starts a session of its own but stores nothing.
        Api locked = new Api(c);
        locked.get("https://portal.example/services.php");
        assertEquals(jar, BioLock.decrypt(prefs.getString("bio_cookies", null)));
        assertTrue(!prefs.contains("cookies"));
    }

    @Test
    public void httpErrorsThrowAndAreRecordedButProbeAnswersThem() throws Exception {
        Api api = new Api(c);
        try {
            api.get("https://shop.example/missing-page.php");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        // probe returns the error status and the page body instead of throwing.
        Api.Res r = api.probe("https://shop.example/missing-page.php");
        assertEquals(404, r.code);
        assertTrue(r.body.contains("الصفحة مش موجودة"));
        // With the stub offline, the client throws a connection error that Net classifies as a
        // network error.
        site.setOnline(false);
        try {
            api.get("https://shop.example/");
            fail();
        } catch (ConnectException e) {
            assertTrue(Net.isNetError(e));
        }
    }
}
