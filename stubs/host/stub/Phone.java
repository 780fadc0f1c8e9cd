// Stand-in for the phone: the start command's entry point.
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
        java.util.ArrayDeque<String> todo = new java.util.ArrayDeque<>();
        for (String s : steps.split("\n")) if (!s.isEmpty()) todo.add(s);
        Host h = new Host();
        h.startSite();
        // Leading steps of the site alone (off line, the staff, a new version) happen before the app starts.
        StringBuilder before = new StringBuilder();
        while (!todo.isEmpty() && todo.peek().matches("(offline|online|staff|publish|otherdevice)\\b.*")) {
            String s = todo.poll();
            h.step(s);
            before.append(" ").append(s).append(h.note == null ? "" : " " + h.note);
        }
        h.launch(null);
        System.out.println("=== start" + (before.length() > 0 ? " (after" + before + ")" : "") + " ===\n" + h.screen());
        for (String s : todo) {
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
