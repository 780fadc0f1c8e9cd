package stub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the phone's part under Robolectric. Starts the stub site and
 * MainActivity, prints the screen, then carries out each argument as a step and prints again.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static void main(String[] args) {
        System.setProperty("phone.steps", String.join("\n", args));
        org.junit.runner.Result r = JUnitCore.runClasses(Phone.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println("(the app stopped) " + f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("phone.steps", "");
        // A first step "offline" takes effect before the app starts.
        boolean offline = steps.startsWith("offline");
        Host h = new Host().start(!offline);
        System.out.println("=== start" + (offline ? " (site off line)" : "") + " ===\n" + h.screen());
        for (String s : steps.isEmpty() ? new String[0] : steps.substring(offline ? 7 : 0).trim().split("\n")) {
            if (s.isEmpty()) continue;
            try {
                h.step(s);
                System.out.println("=== " + s + " ===\n" + (h.note == null ? "" : h.note + "\n") + h.screen());
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("=== " + s + " ===\n(step not possible: " + e.getMessage() + ")\n" + h.screen());
            }
        }
        h.site.stop();
    }
}
