/*
 * Loads server pages and turns them into native screens: page shows one portal path as a text
 * card, and reviews collects customer testimonials from the home page. Both follow the same order.
 * They record themselves as currentBuilder, show a loading screen, then fetch and parse the HTML
 * inside ctx.bg. The parsed data goes to a render method through ctx.ui. Any exception replaces
 * the screen with an error whose retry action calls the same entry method again. The render
 * methods build cards from Ui helpers, put them inside ctx.shell with a title, and swap the page
 * in with setScreenDirect.
 */
package online.zenvolix.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class InfoScreens {

    public static void page(MainActivity ctx, String title, String path) {
        // Stores a callback on the activity that rebuilds this exact screen with the same title
        // and path.
        ctx.currentBuilder = () -> page(ctx, title, path);
        ctx.setScreenDirect(ctx.loading("بنحمّل الصفحة..."));
        ctx.bg(() -> {
            try {
                String html = ctx.api.get("https://portal.example/" + path);
                // خذ الـ <main> فقط لو لاقيناه
                java.util.regex.Matcher mm = java.util.regex.Pattern.compile("(?s)<main.*?</main>").matcher(html);
                String body = mm.find() ? mm.group() : html;
                // لو فيه فيديو يوتيوب خد المعرّف
                String vid = null;
                // Only the first embed is kept. For an embed URL ending in /embed/abcDEF12_-x, the
                // id is the 11 characters after embed/.
                java.util.regex.Matcher vm = java.util.regex.Pattern
                        .compile("youtube(?:-nocookie)?\\.com/embed/([A-Za-z0-9_-]{11})").matcher(body);
                if (vm.find()) vid = vm.group(1);
                // شيل الـ iframe والـ svg قبل ما نحوّل لسطور
                body = body.replaceAll("(?s)<iframe.*?</iframe>", " ")
                           .replaceAll("(?s)<svg.*?</svg>", " ");
                String[] lines = Html.lines(body);
                // vid is reassigned above, so the lambda needs this effectively final copy.
                final String vidId = vid;
                // Parsing stays on the background thread, and only the view building is posted to
                // the UI thread.
                ctx.ui(() -> renderPage(ctx, title, lines, vidId));
            } catch (Exception e) {
                ctx.showError("الصفحة مش راضية تفتح", ctx.errText(e), () -> page(ctx, title, path));
            }
        });
    }

    static void renderPage(MainActivity ctx, String title, String[] lines, String videoId) {
        ctx.secure(false);
        LinearLayout c = new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card = Ui.card(ctx);
        card.addView(Ui.tv(ctx, title, 19, Ui.TEXT, true));
        if (videoId != null) {
            Button play = Ui.btn(ctx, "شغّل الفيديو");
            play.setOnClickListener(x -> OrderScreen.playInApp(ctx, videoId));
            card.addView(play, Ui.lp(-1, -2, 0, Ui.dp(ctx, 12), 0, 0));
        }
        int shown = 0;
        for (String ln : lines) {
            if (ln.equals(title)) continue; // العنوان معروض فوق
            // Short lines of up to 28 characters that don't end in a period or an Arabic comma are
            // styled as headings: size 15, bold, and a 16dp top gap. A 12-character line such as
            // "Requirements" becomes a heading. A sentence ending in "." becomes muted size-14
            // body text with an 8dp gap.
            boolean head = ln.length() <= 28 && !ln.endsWith(".") && !ln.endsWith("،");
            TextView t = Ui.tv(ctx, ln, head ? 15 : 14, head ? Ui.TEXT : Ui.MUTED, head);
            t.setLineSpacing(0, 1.25f);
            card.addView(t, Ui.lp(-1, -2, 0, Ui.dp(ctx, head ? 16 : 8), 0, 0));
            shown++;
        }
        // The empty-page notice appears only when no line was shown and no play button was added.
        if (shown == 0 && videoId == null)
            card.addView(Ui.tv(ctx, "مفيش محتوى ظاهر في الصفحة دي دلوقتي.", 13, Ui.MUTED, false),
                    Ui.lp(-1, -2, 0, Ui.dp(ctx, 8), 0, 0));
        c.addView(card);
        LinearLayout page = ctx.shell(title);
        // A zero height with weight 1 makes the wrapped content fill the space the shell leaves
        // below its title.
        page.addView(ctx.wrap(c), new LinearLayout.LayoutParams(-1, 0, 1));
        ctx.setScreenDirect(page);
    }

    // الآراء — بتتشد من الـ testimonial-card في الصفحة الرئيسية
    public static void reviews(MainActivity ctx) {
        ctx.currentBuilder = () -> reviews(ctx);
        ctx.setScreenDirect(ctx.loading("بنحمّل الآراء..."));
        ctx.bg(() -> {
            try {
                String html = ctx.api.get("https://portal.example/");
                ArrayList<String[]> items = new ArrayList<>(); // [stars, text, author, service]
                java.util.regex.Matcher cm = java.util.regex.Pattern
                        .compile("(?s)<div class=\"testimonial-card.*?</div>").matcher(html);
                // Matches are taken in page order until 30 usable items are collected.
                while (cm.find() && items.size() < 30) {
                    String b = cm.group();
                    java.util.regex.Matcher sm = java.util.regex.Pattern.compile("★+").matcher(b);
                    String stars = sm.find() ? sm.group() : "";
                    java.util.regex.Matcher pm = java.util.regex.Pattern.compile("(?s)<p>(.*?)</p>").matcher(b);
                    String text = pm.find() ? Html.strip(pm.group(1)) : "";
                    java.util.regex.Matcher bm = java.util.regex.Pattern.compile("(?s)<b>(.*?)</b>").matcher(b);
                    String who = bm.find() ? Html.strip(bm.group(1)) : "";
                    java.util.regex.Matcher tm = java.util.regex.Pattern.compile("(?s)class=\"service-tag\">(.*?)</span>").matcher(b);
                    // Removes a leading dash or em dash and the spaces after it, so "— Design"
                    // becomes "Design".
                    String svc = tm.find() ? Html.strip(tm.group(1)).replaceFirst("^[—-]\\s*", "") : "";
                    // Cards without paragraph text are dropped and don't count toward the 30.
                    if (!text.isEmpty()) items.add(new String[]{stars, text, who, svc});
                }
                ctx.ui(() -> renderReviews(ctx, items));
            } catch (Exception e) {
                ctx.showError("الآراء مش راضية تفتح", ctx.errText(e), () -> reviews(ctx));
            }
        });
    }

    static void renderReviews(MainActivity ctx, ArrayList<String[]> items) {
        ctx.secure(false);
        LinearLayout c = new LinearLayout(ctx); c.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = Ui.card(ctx);
        head.addView(Ui.tv(ctx, "آراء العملاء", 19, Ui.TEXT, true));
        head.addView(Ui.tv(ctx, "عملاء عملوا معانا وحابين يشاركوا رأيهم.", 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(ctx, 4), 0, 0));
        c.addView(head);
        // The no-reviews notice goes inside the header card, not into a card of its own.
        if (items.isEmpty()) head.addView(Ui.tv(ctx, "مفيش آراء معروضة لسه.", 13, Ui.MUTED, false),
                Ui.lp(-1, -2, 0, Ui.dp(ctx, 8), 0, 0));
        for (String[] it : items) {
            LinearLayout card = Ui.card(ctx);
            card.addView(Ui.tv(ctx, it[0], 14, Ui.AMBER, true));
            TextView t = Ui.tv(ctx, it[1], 14, Ui.TEXT, false);
            t.setLineSpacing(0, 1.25f);
            card.addView(t, Ui.lp(-1, -2, 0, Ui.dp(ctx, 8), 0, 0));
            // Prints the author alone, or the author followed by " · " and the service when a
            // service tag was found.
            card.addView(Ui.tv(ctx, it[2] + (it[3].isEmpty() ? "" : " · " + it[3]), 12, Ui.MUTED, false),
                    Ui.lp(-1, -2, 0, Ui.dp(ctx, 8), 0, 0));
            c.addView(card);
        }
        LinearLayout page = ctx.shell("آراء العملاء");
        page.addView(ctx.wrap(c), new LinearLayout.LayoutParams(-1, 0, 1));
        ctx.setScreenDirect(page);
    }
}
