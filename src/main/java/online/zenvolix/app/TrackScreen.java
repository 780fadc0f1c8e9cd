/*
 * Builds the order-tracking screen. A lookup form takes a typed code, a QR scan, a clipboard code
 * or a previously tracked code and passes it to load, which fetches and parses the tracking page
 * on a background thread, then hands the result to render on the UI thread. render wraps
 * buildContent's view tree in pull-to-refresh and starts a live poll that refetches every POLL_MS;
 * applyUpdate swaps in new content only when the sig fingerprint differs and the user is not
 * typing, attaching or holding a picked document. Shared static fields tie this together: gen
 * invalidates stale poll callbacks, and liveSv/liveCode/liveSig describe the polled screen.
 * buildContent resets liveBody/liveImg/livePending, and its chat and document cards fill them
 * again.
 */
package online.zenvolix.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import online.zenvolix.app.Api.FilePart;
import online.zenvolix.app.Models.Doc;
import online.zenvolix.app.Models.PayPage;
import online.zenvolix.app.Models.Service;
import online.zenvolix.app.Models.TrackPage;
import online.zenvolix.app.OrderScreen.FilePick;

/**
 * All members are static, so only one tracking screen's live state exists at a time; a new render
 * or stopPolling replaces or clears whatever the previous screen left in these fields.
 */
public class TrackScreen {
  // آخر حالات مراحل تم رسمها لكل طلب: الرسم بيشاور بس على المرحلة اللي «اتغيّرت» منذ آخر زيارة،
  // وشرط التشغيل بيفضل شغال مع كل أنيميشن جديد لأن قيمة الحالة المخزنة بتتحدّث بعد كل رسم.
  static final HashMap<String, String[]> lastStates = new HashMap<>();

  // متابعة حيّة: التتبّع بيتحدّث لوحده كل 10 ثواني طول ما الشاشة مفتوحة، والمحتوى بيتبدّل بس
  // لو فعلاً في حاجة اتغيّرت، ومن غير ما يضيّع اللي المستخدم بيكتبه أو بيرفعه.
  static final Handler pollHandler = new Handler(Looper.getMainLooper());
  /**
   * Delay in milliseconds between the end of one poll and the next tick; schedule is called with
   * it after every poll attempt, successful or not.
   */
  static final long POLL_MS = 10_000;
  /**
   * Non-null only while a rendered tracking screen is being polled; stopPolling nulls it, and
   * poll, applyUpdate and onLifecycle all return early when it is null.
   */
  static ScrollView liveSv;
  /**
   * Message box of the chat card currently on screen; applyUpdate holds off while it has focus and
   * copies its text into the rebuilt box.
   */
  static EditText liveBody;
  /**
   * The chat card's one-slot attachment holder; a non-null slot 0 means an image is picked but not
   * sent, which blocks live updates.
   */
  static FilePick[] liveImg;
  /**
   * liveCode is the order being polled, captured by poll before going to the background; liveSig
   * is the fingerprint of what is currently displayed.
   */
  static String liveCode, liveSig;
  /**
   * livePending is true between picking a document file and pressing upload; busy is true while a
   * poll's network fetch is still running, so ticks never overlap.
   */
  static boolean livePending = false, busy = false;
  /**
   * Example: a tick is posted with g = 3, the user leaves and stopPolling makes gen 4; when the
   * tick fires, poll sees 3 != 4 and returns without fetching.
   */
  static int gen = 0; // بيتزود كل ما الـ polling يبدأ أو يقف — عشان أي polling قديم يبطل لحاله

  /**
   * With a code, this skips the form entirely and goes straight to load; with null, it builds the
   * lookup screen.
   */
  public static void show(MainActivity a, String code) {
    if (code != null) { load(a, code); return; }
    // Registers a rebuild callback that redraws this lookup screen, passing null so the rebuild
    // never jumps into load.
    a.currentBuilder = () -> show(a, null);
    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);

    LinearLayout lookup = Ui.card(a);
    lookup.addView(Ui.tv(a, "فين طلبك دلوقتي؟", 18, Ui.TEXT, true));
    lookup.addView(Ui.tv(a, "اكتب رقم الطلب اللي وصلك بعد إرسال الطلب.", 13, Ui.MUTED, false),
      Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
    EditText codeInput = Ui.input(a, "مثال: 48213976", InputType.TYPE_CLASS_NUMBER);
    lookup.addView(codeInput, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
    Button go = Ui.btn(a, "تتبّع");
    go.setOnClickListener(v -> {
      String c = codeInput.getText().toString().trim();
      // Only an empty or whitespace-only entry is rejected here; anything else goes to the server,
      // whose not-found answer is handled in load.
      if (c.isEmpty()) { a.dialog("رقم ناقص", "اكتب رقم الطلب."); return; }
      load(a, c);
    });
    lookup.addView(go, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));

    Button scan = Ui.btnOutline(a, "امسح QR الطلب بالكاميرا");
    scan.setOnClickListener(v -> QrScan.start(a));
    lookup.addView(scan, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));

    // لو في رقم طلب منسوخ في الحافظة، نقترح لصقه.
    String clip = Extras.clipCode(a);
    // The paste button only fills the input; the user still has to press the track button.
    if (clip != null) {
      Button use = Ui.btnOutline(a, "الصق الرقم المنسوخ: " + clip);
      use.setOnClickListener(v -> codeInput.setText(clip));
      lookup.addView(use, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
    }
    body.addView(lookup);

    // الأكواد اللي متتبعت قبل كده من الجهاز.
    Set<String> recent = a.prefs.getStringSet("codes", new HashSet<String>());
    // With no stored codes, the history card is omitted entirely rather than shown empty.
    if (!recent.isEmpty()) {
      LinearLayout hist = Ui.card(a);
      hist.addView(Ui.tv(a, "طلبات اتتبعت من الجهاز ده", 15, Ui.TEXT, true));
      // Each stored code becomes its own button that loads that order directly, bypassing the
      // input field.
      for (String c : recent) {
        Button b = Ui.btnOutline(a, c);
        b.setOnClickListener(v -> load(a, c));
        hist.addView(b, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
      }
      body.addView(hist);
    }
    a.tabbedScreen(2, a.wrap(body));
  }

  /**
   * Shows a loading screen, then fetches and parses on a.bg; every UI change goes back through
   * a.ui, and both error paths offer a retry that re-runs load with the same code.
   */
  static void load(MainActivity a, String code) {
    a.setScreenDirect(a.loading("بنجيب حالة الطلب..."));
    a.bg(() -> {
      try {
        // The code is URL-encoded here because it can come from free text, the clipboard or a QR
        // scan.
        String page = a.api.get("https://tracking.example/track.php?code="
          + URLEncoder.encode(code, "UTF-8"));
        // Gate.handle returning true means the page was an intermediate gate it has taken over;
        // the retry lambda lets it call load again for this code afterward.
        if (Gate.handle(a, page, code, "track.php", () -> load(a, code))) return;
        TrackPage t = Parser.trackPage(page, code);
        ArrayList<String[]> messages = Parser.orderMessages(page);
        String csrf = Parser.csrf(page);
        // A not-found page returns the user to the lookup form and explains why in a dialog; no
        // code is saved.
        if (t.notFound) {
          a.ui(() -> {
            show(a, null);
            a.dialog("مفيش طلب بالرقم ده", "الرقم " + code
              + " مش موجود عندنا. راجع الرقم وحاول تاني.");
          });
          return;
        }
        // Saves the code the page reports when it has one, falling back to the typed code, so the
        // history list holds the server's form.
        OrderScreen.saveCode(a, t.code != null ? t.code : code);
        a.ui(() -> render(a, t, messages, csrf));
      } catch (Exception e) {
        a.showError("مش قادرين نجيب الطلب", a.errText(e), () -> load(a, code));
      }
    });
  }

  /**
   * Entry point for callers that hold only a TrackPage; with a null csrf, buildContent omits both
   * the rating card and the chat card.
   */
  public static void render(MainActivity a, TrackPage t) {
    render(a, t, new ArrayList<>(), null);
  }

  /** بصمة للبيانات اللي بتظهر في الصفحة — عشان التتبّع الحيّ يعرف إمتى فعلاً في حاجة اتغيّرت:
   *  الحالة والتفاصيل والمراحل والرسايل والصور والمستندات المطلوبة. */
  static String sig(TrackPage t, ArrayList<String[]> messages) {
    // Example: status "A", stageColor "c", payLink null, one detail {"k","v"} and one step
    // {"s","done"} give "A|c|null|k=v|s:done"; StringBuilder writes a null field as the text
    // "null".
    StringBuilder s = new StringBuilder()
      .append(t.status).append('|').append(t.stageColor).append('|').append(t.payLink);
    for (String[] d : t.details) s.append('|').append(d[0]).append('=').append(d[1]);
    for (String[] st : t.steps) s.append('|').append(st[0]).append(':').append(st[1]);
    // Every field of every message is appended, so a new message or a changed time or image
    // changes the fingerprint.
    for (String[] m : messages) {
      for (String v : m) s.append('~').append(v);
    }
    for (String[] img : t.images) s.append('^').append(img[0]);
    // صور المراحل.
    for (String[] sm : t.stageImages) {
      s.append('~').append(sm[0]).append(sm[1]);
    }
    // المستندات المطلوبة: المعرّف والحالة والعنوان والملاحظة.
    for (Doc d : t.docs) {
      s.append('#').append(d.requestId).append(d.state).append(d.title).append(d.note);
    }
    return s.toString();
  }

  /**
   * Bumps gen first so any tick left from an earlier screen becomes stale, then schedules the
   * first tick with the new generation.
   */
  static void startPolling(MainActivity a, ScrollView sv, String code, String sig) {
    gen++;
    liveSv = sv;
    liveCode = code;
    liveSig = sig;
    schedule(a, gen, POLL_MS);
  }

  /** بيوقف الـ polling فورًا وبيلغي أي tick مستني. */
  static void stopPolling() {
    // Bumping gen also makes any tick already running in the background discard its result in
    // applyUpdate and skip rescheduling in poll's finally block.
    gen++;
    liveSv = null;
    pollHandler.removeCallbacksAndMessages(null);
  }

  static void schedule(MainActivity a, int g, long delay) {
    // Clearing before posting keeps at most one tick queued on pollHandler, so repeated schedule
    // calls never stack parallel timers.
    pollHandler.removeCallbacksAndMessages(null);
    pollHandler.postDelayed(() -> poll(a, g), delay);
  }

  /** بيتنادى مع تغيّر حالة الشاشة: لما ترجع، الإنعاش بيتجدول بعد 600ms بدل ما يستنى الدورة
   *  كاملة؛ ولما تروح، الدورة المستنية بتتلغي. */
  public static void onLifecycle(MainActivity a, boolean on) {
    // Does nothing when no tracking screen is live, so lifecycle events on other screens never
    // start a poll.
    if (liveSv == null) return;
    // Reuses the current gen, so the early tick counts as valid; leaving removes the queued tick
    // but leaves gen and liveSv as they are.
    if (on) schedule(a, gen, 600);
    else pollHandler.removeCallbacksAndMessages(null);
  }

  static void poll(MainActivity a, int g) {
    // A tick from an older generation, or one left after polling stopped, ends here without
    // rescheduling.
    if (g != gen || liveSv == null) return;
    if (!liveSv.isAttachedToWindow()) { stopPolling(); return; } // اتسابت الشاشة أو اتعمل إنعاش تاني
    if (!a.resumed) return; // await the lifecycle resume instead of firing now and again on the next tick
    // The skipped tick is rescheduled one full period later instead of being dropped, so polling
    // continues after the slow fetch finishes.
    if (busy) { schedule(a, g, POLL_MS); return; } // لسه بيجيب من دورة قبل كده، استنى الجاية
    busy = true;
    // Captures the code before going to the background so the request uses the order this tick was
    // scheduled for.
    String code = liveCode;
    a.bg(() -> {
      try {
        // Unlike load, no Gate.handle check runs here; the parsed page goes straight to
        // applyUpdate, which ignores not-found or step-less results.
        String page = a.api.get("https://tracking.example/track.php?code=" + code);
        TrackPage t = Parser.trackPage(page, code);
        ArrayList<String[]> messages = Parser.orderMessages(page);
        String csrf = Parser.csrf(page);
        // Passes g along so applyUpdate can drop the result if polling was stopped or restarted
        // while the request ran.
        a.ui(() -> applyUpdate(a, g, t, messages, csrf));
      } catch (Exception ignored) {
        // خطأ في الشبكة مش بيوقف التتبّع — الدورة الجاية بتتجدول عادي
      } finally {
        // Runs after success and failure alike; clearing busy here lets the next tick proceed.
        busy = false;
        // Reschedules on the UI thread only if this tick's generation is still current and a
        // screen is live; otherwise the poll chain ends.
        a.ui(() -> { if (g == gen && liveSv != null) schedule(a, g, POLL_MS); });
      }
    });
  }

  /** بيطبّق نتيجة الـ poll على الشاشة الحيّة لو البصمة اتغيّرت: المحتوى الجديد بيحل محل القديم
   *  بظهور تدريجي، مع الحفاظ على مكان السكرول والنص المكتوب. */
  static void applyUpdate(MainActivity a, int g, TrackPage t,
      ArrayList<String[]> messages, String csrf) {
    // Checks again on the UI thread, because the screen may have been left or re-rendered while
    // the fetch ran.
    if (g != gen || liveSv == null || !liveSv.isAttachedToWindow()) return;
    // A not-found or step-less result is never applied, so the current content stays on screen.
    if (t.notFound || t.steps.isEmpty()) return;
    String sig = sig(t, messages);
    // An identical fingerprint means nothing visible changed, so the view tree is left untouched
    // and scroll position and focus are kept.
    if (sig.equals(liveSig)) return;
    // مش هنغيّر حاجة تحت إيدين المستخدم وهو بيكتب أو بيرفع — لو واحدة شغالة، استنى الجاية.
    if (liveBody != null && liveBody.hasFocus()) return;
    if (liveImg != null && liveImg[0] != null) return;
    if (livePending) return;

    // The draft has to be read before buildContent runs, because buildContent replaces liveBody
    // with the new chat card's box.
    String draft = liveBody == null ? "" : liveBody.getText().toString();
    int scrollY = liveSv.getScrollY();

    // Builds a whole new tree; as a side effect, liveBody and liveImg now point into it.
    LinearLayout fresh = buildContent(a, t, messages, csrf);
    fresh.setPadding(Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 24));
    // Writes the draft into the new message box; an empty draft, or a page without a chat card,
    // skips this.
    if (!draft.isEmpty() && liveBody != null) liveBody.setText(draft);

    // The new content starts partly transparent and fades to opaque over 300 ms so the swap is
    // visible but not abrupt.
    fresh.setAlpha(0.55f);
    liveSv.removeAllViews();
    liveSv.addView(fresh, new FrameLayout.LayoutParams(-1, -2));
    fresh.animate().alpha(1f).setDuration(300).start();
    ScrollView sv = liveSv;
    // Posted so the scroll happens after the new content has been laid out; scrolling right away
    // would be clamped against a tree with no measured height yet.
    sv.post(() -> sv.scrollTo(0, scrollY));
    // The fingerprint is updated only after the swap, so a skipped update is retried on a later
    // tick.
    liveSig = sig;
  }

  static void render(MainActivity a, TrackPage t,
      ArrayList<String[]> messages, String csrf) {
    // buildContent also updates lastStates, so stage animations on this render compare against the
    // previous visit.
    LinearLayout root = buildContent(a, t, messages, csrf);
    LinearLayout shell = a.shell("تتبّع طلبك");
    ScrollView sv = a.wrap(root);
    // سحب-لتحديث حوالين الـ ScrollView بيعيد تحميل الطلب.
    SwipeRefreshLayout ptr = new SwipeRefreshLayout(a);
    ptr.setColorSchemeColors(Ui.PURPLE);
    ptr.addView(sv, new android.view.ViewGroup.LayoutParams(-1, -1));
    String code = t.code;
    // Pull-to-refresh runs a full load, which replaces this screen; without a code there is
    // nothing to reload, so the spinner is just stopped.
    ptr.setOnRefreshListener(() -> {
      if (code != null) load(a, code);
      else ptr.setRefreshing(false);
    });
    // Weight 1 with zero height lets the refresh layout fill the shell below the title bar.
    shell.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1));
    a.setScreenDirect(shell);

    // بينطبّق الإنعاش الحيّ لو الطلب موجود وليه مراحل، وإلا بيفضل واقف
    // (وبيبطل أي دورة مستنية من قبل) — لا بأس بتكرار الستوب/الستارت عند كل إعادة رسم.
    if (t.notFound || t.code == null || t.steps.isEmpty()) stopPolling();
    else startPolling(a, sv, t.code, sig(t, messages));
  }

  /** بيبني محتوى صفحة التتبّع كله؛ بيستخدمه الـ render والإنعاش الحيّ. */
  static LinearLayout buildContent(MainActivity a, TrackPage t,
      ArrayList<String[]> messages, String csrf) {
    // مراجع للعناصر اللي الإنعاش الحيّ لازم يحافظ على حالتها (رسالة مكتوبة/ملف مختار) —
    // بتتصفّر هنا، وكارت الرسايل والرفع بيملوها تاني.
    liveBody = null;
    // Reset before any card is built, so stale references from a replaced tree never block or feed
    // applyUpdate.
    liveImg = null;
    livePending = false;

    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);
    // On not-found, a single red line is returned; the header, stages and cards that follow are
    // skipped.
    if (t.notFound) {
      body.addView(Ui.tv(a, "الطلب ده مش موجود. اتأكد من الرقم.",
        15, Ui.RED, true));
      return body;
    }

    /* الهيدر */
    LinearLayout head = Ui.card(a);
    head.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView codeLabel = Ui.tv(a, "رقم الطلب", 13, Ui.MUTED, false);
    codeLabel.setGravity(Gravity.CENTER);
    head.addView(codeLabel, new LinearLayout.LayoutParams(-1, -2));
    TextView codeVal = Ui.tv(a, t.code, 30, Ui.PURPLE, true);
    codeVal.setGravity(Gravity.CENTER);
    head.addView(codeVal, new LinearLayout.LayoutParams(-1, -2));
    if (t.status != null && !t.status.isEmpty()) {
      // Ui.color falls back to purple when stageColor is missing or unusable; the chip text and
      // the stage accent use the same rule.
      int sc = Ui.color(t.stageColor, Ui.PURPLE);
      TextView chip = Ui.tv(a, t.status, 14, sc, true);
      // Keeps the chip colour's RGB and sets alpha to 0x1F for a faint tint; for example,
      // 0xFF7C3AED becomes 0x1F7C3AED.
      chip.setBackground(Ui.round((sc & 0x00FFFFFF) | 0x1F000000, Ui.dp(a, 18)));
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
      cp.setMargins(0, Ui.dp(a, 10), 0, Ui.dp(a, 4));
      head.addView(chip, cp);
    }
    Button copy = Ui.btnOutline(a, "نسخ رقم الطلب");
    copy.setOnClickListener(v -> a.copy("رقم الطلب", t.code));
    LinearLayout.LayoutParams cpp = new LinearLayout.LayoutParams(-1, -2);
    cpp.setMargins(0, Ui.dp(a, 8), 0, 0);
    head.addView(copy, cpp);

    // مشاركة رقم الطلب.
    Button share = Ui.btnOutline(a, "مشاركة الطلب");
    share.setOnClickListener(v -> Extras.shareOrder(a, t.code));
    head.addView(share, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));

    // «اطلبها تاني» بتظهر بس لو الخدمة لسه موجودة في الكتالوج.
    String serviceName = null;
    // The service name is taken from the detail row labelled "الخدمة"; if several rows share that
    // label, the last one wins.
    for (String[] d : t.details) if ("الخدمة".equals(d[0])) serviceName = d[1];
    Service matched = null;
    if (serviceName != null) {
      // Names are compared after Extras.norm on both sides; when several catalogue services match,
      // the last one in allServices is used.
      for (Service s : a.allServices) {
        if (Extras.norm(s.name).equals(Extras.norm(serviceName))) { matched = s; }
      }
    }
    // No button appears when the order has no service row or when no catalogue service matches its
    // name.
    if (matched != null) {
      Button reorder = Ui.btn(a, "اطلب الخدمة دي تاني");
      Service match = matched;
      // Copies the effectively final local so the lambda can capture it, and passes the order's
      // details on to the new order.
      reorder.setOnClickListener(v -> OrderScreen.reorder(a, match, t.details));
      head.addView(reorder, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
    }
    body.addView(head);

    /* المستندات المطلوبة من العميل */
    if (!t.docs.isEmpty()) body.addView(docsCard(a, t));

    /* التفاصيل */
    if (!t.details.isEmpty()) {
      LinearLayout det = Ui.card(a);
      for (String[] d : t.details) {
        LinearLayout row = new LinearLayout(a);
        row.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
        row.addView(Ui.tv(a, d[0], 13, Ui.MUTED, false),
          new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.tv(a, d[1], 14, Ui.TEXT, true),
          new LinearLayout.LayoutParams(-2, -2));
        det.addView(row);
      }
      body.addView(det);
    }

    /* المراحل — الخط بيرسم نفسه بين المحطّات وبس لما الحالة تتغيّر بين فتحة شاشة وتانية */
    if (!t.steps.isEmpty()) {
      // The same colour drives the current-stage text, its tag and the Rail pulse.
      int accent = Ui.color(t.stageColor, Ui.PURPLE);
      LinearLayout steps = Ui.card(a);
      LinearLayout sh = new LinearLayout(a);
      sh.setGravity(Gravity.CENTER_VERTICAL);
      sh.addView(Ui.tv(a, "مراحل الطلب", 16, Ui.TEXT, true),
        new LinearLayout.LayoutParams(0, -2, 1));
      int doneCount = 0;
      // Example: steps done, done, current, pending give doneCount 2 and a pill reading "2 من 4".
      for (String[] s : t.steps) if ("done".equals(s[1])) doneCount++;
      TextView progPill = Ui.tv(a, doneCount + " من " + t.steps.size(), 12, Ui.MUTED, true);
      progPill.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 10)));
      progPill.setGravity(Gravity.CENTER);
      progPill.setPadding(Ui.dp(a, 10), Ui.dp(a, 4), Ui.dp(a, 10), Ui.dp(a, 4));
      sh.addView(progPill, new LinearLayout.LayoutParams(-2, -2));
      steps.addView(sh, Ui.lp(-1, -2, 0, 0, 0, Ui.dp(a, 6)));

      // prev is the state array stored on the last render of this order, or null on the first
      // render this process sees for it.
      String[] prev = lastStates.get(t.code);
      String[] cur = new String[t.steps.size()];
      for (int i = 0; i < t.steps.size(); i++) {
        String[] st = t.steps.get(i);
        cur[i] = st[1];
        boolean done = "done".equals(st[1]);
        boolean now = "current".equals(st[1]);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.TOP);
        // A stage counts as changed when there is no history, when it is beyond the old array (new
        // stages), or when its state string differs.
        boolean changed = prev == null || i >= prev.length || !st[1].equals(prev[i]);
        // Delay rules: with no history, each stage animates staggered by 120 ms (stage index 2
        // waits 240 ms); with history, changed stages animate at once (0) and unchanged ones are
        // drawn complete (-1).
        Rail rail = new Rail(a, st[1], i == t.steps.size() - 1, accent, prev == null
          ? i * 120  // أول فتحة في الجلسة بترسم بتدرّج واحدة ورا التانية
          : (changed ? 0 : -1));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(Ui.dp(a, 30), -1);
        rlp.setMargins(0, Ui.dp(a, 2), 0, 0);
        // Set before the view is added and attached, because onAttachedToWindow reads glow to
        // decide whether to start the pulse animation.
        rail.glow = done && i == t.steps.size() - 1;
        row.addView(rail, rlp);

        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setPadding(Ui.dp(a, 10), Ui.dp(a, 4), 0,
          i == t.steps.size() - 1 ? Ui.dp(a, 4) : Ui.dp(a, 18));
        // The current stage is larger and drawn in the accent colour; done stages use normal text,
        // pending ones muted, and only current or done are bold.
        TextView name = Ui.tv(a, st[0], now ? 16 : 15,
          now ? accent : (done ? Ui.TEXT : Ui.MUTED), now || done);
        txt.addView(name, new LinearLayout.LayoutParams(-1, -2));
        if (now) {
          TextView tag = Ui.tv(a, "المرحلة الحالية", 11, Color.WHITE, true);
          tag.setBackground(Ui.round(accent, Ui.dp(a, 9)));
          tag.setGravity(Gravity.CENTER);
          tag.setPadding(Ui.dp(a, 10), Ui.dp(a, 3), Ui.dp(a, 10), Ui.dp(a, 3));
          LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
          tp.setMargins(0, Ui.dp(a, 6), 0, 0);
          txt.addView(tag, tp);
        }
        // الصور المربوطة بالمرحلة دي بالاسم.
        int stageImgs = 0;
        // Stage images are matched to stages by trimmed stage name; one stage can collect several
        // images, each with its own label.
        for (String[] si : t.stageImages) {
          if (!si[0].trim().equals(st[0].trim())) continue;
          TextView sl = Ui.tv(a,
            si[2].contains("تسليم") ? "ملف التسليم" : si[2], 12, Ui.MUTED, true);
          txt.addView(sl, Ui.lp(-1, -2, 0, Ui.dp(a, 10), 0, 0));
          txt.addView(imageBox(a, si[1]), Ui.lp(-1, -2, 0, Ui.dp(a, 6), 0, 0));
          stageImgs++;
        }
        // مرحلة التسليم (مخلصة أو حالية) من غير أي صورة مربوطة: نوضّح ده تحتها.
        if (stageImgs == 0 && st[0].contains("التسليم") && (done || now)) {
          TextView nod = Ui.tv(a,
            "مفيش صورة تسليم مرفقة في المرحلة دي (الصفحة اتقرت: "
              + t.steps.size() + " مراحل، " + t.stageImages.size() + " صور).",
            11, Ui.MUTED, false);
          txt.addView(nod, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
        }
        row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        steps.addView(row, new LinearLayout.LayoutParams(-1, -2));
      }
      // Stored after the loop, so this render compares against the previous visit and the next
      // render compares against this one.
      lastStates.put(t.code, cur);
      body.addView(steps);
    }

    // صور التسليم: كارت لوحده لو في صورة واحدة على الأقل مااتعرضتش جوّة مرحلتها.
    for (String[] img : t.images) {
      boolean inStage = false;
      for (String[] si : t.stageImages) {
        if (si[1].equals(img[0])) { inStage = true; }
      }
      if (!inStage) { body.addView(deliveryCard(a, t)); break; }
    }

    // إتمام الدفع: بيفتح صفحة الدفع جوّه التطبيق.
    if (t.payLink != null) {
      Button pay = Ui.btn(a, "إتمام الدفع الآن");
      pay.setOnClickListener(v -> {
        a.setScreenDirect(a.loading("بنجهّز صفحة الدفع..."));
        a.bg(() -> {
          try {
            String url = "https://tracking.example/" + t.payLink;
            String page = a.api.get(url);
            // If Gate.handle takes over, the retry goes through load for this order instead of
            // reopening the pay page.
            if (Gate.handle(a, page, t.code, "pay.php", () -> load(a, t.code))) return;
            PayPage p = Parser.payPage(page);
            a.ui(() -> PayScreen.show(a, p));
          } catch (Exception e) {
            a.showError("صفحة الدفع مش راضية تفتح", a.errText(e),
              () -> render(a, t, messages, csrf));
          }
        });
      });
      body.addView(pay, new LinearLayout.LayoutParams(-1, -2));
    }

    // التقييم بيظهر بس لو الصفحة بتسمح بيه.
    if (csrf != null && t.canRate) body.addView(ratingCard(a, t, csrf));

    // رسايل الطلب: العميل بيسأل أو بيضيف تفاصيل، والردود بتظهر هنا.
    if (csrf != null) body.addView(chatCard(a, t, messages, csrf));

    Button refresh = Ui.btnOutline(a, "تحديث الحالة");
    // Unlike pull-to-refresh, this button always calls load with t.code.
    refresh.setOnClickListener(v -> load(a, t.code));
    LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
    rl.setMargins(0, Ui.dp(a, 4), 0, 0);
    body.addView(refresh, rl);
    return body;
  }

  /** بطاقة المستندات المطلوبة من العميل: لكل مستند حالته وملاحظته، وزر رفع لو ممكن يترفع. */
  static View docsCard(MainActivity a, TrackPage t) {
    // The card's default background is replaced by a white rounded box with an amber border to set
    // it apart from the other cards.
    LinearLayout card = Ui.card(a);
    GradientDrawable warn = new GradientDrawable();
    warn.setColor(Color.WHITE);
    warn.setCornerRadius(Ui.dp(a, 20));
    warn.setStroke(Ui.dp(a, 2), 0xFFCA8A04);
    card.setBackground(warn);
    card.addView(Ui.tv(a, "مطلوب منك مستندات", 16, Ui.TEXT, true));
    for (Doc d : t.docs) {
      LinearLayout row = new LinearLayout(a);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 14)));
      row.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
      row.addView(Ui.tv(a, d.title, 15, Ui.TEXT, true));
      if (d.state != null && !d.state.isEmpty()) {
        // A document still open for upload shows its state in amber; one that cannot be uploaded
        // shows green.
        TextView st = Ui.tv(a, d.state, 12, d.canUpload
          ? 0xFFCA8A04 : Ui.GREEN, true);
        st.setPadding(0, Ui.dp(a, 6), 0, 0);
        row.addView(st);
      }
      if (d.note != null && !d.note.isEmpty()) {
        TextView note = Ui.tv(a, d.note, 13, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(a, 6), 0, 0);
        row.addView(note);
      }
      // The picker and upload buttons are added only for documents the page marks as uploadable.
      if (d.canUpload) addUploader(a, t, d, row);
      card.addView(row, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
    }
    return card;
  }

  /** زر اختيار الملف + زر الرفع جوّة صف المستند؛ الرفع بيبعت csrf_token · order_code ·
   *  request_id مع الملف، وبعده بنعيد تحميل صفحة التتبّع. */
  static void addUploader(MainActivity a, TrackPage t, Doc d, LinearLayout row) {
    // A one-element array so the picker callback and the upload listener can share and change the
    // chosen file.
    FilePick[] pick = {null};
    TextView picked = Ui.tv(a, "", 12, Ui.MUTED, false);
    Button choose = Ui.btnOutline(a, "اختار الملف");
    Button upload = Ui.btn(a, "ارفع المستند");
    // Upload stays disabled and dimmed until a file of an accepted type has been picked.
    upload.setEnabled(false);
    upload.setAlpha(0.5f);
    choose.setOnClickListener(v -> {
      // pickCallback is one slot on the activity; whichever card set it last receives the next
      // picker result.
      a.pickCallback = uris -> {
        if (uris.isEmpty()) return;
        FilePick f = new FilePick();
        f.uri = uris.get(0);
        f.name = OrderScreen.fileName(a, f.uri);
        f.mime = a.getContentResolver().getType(f.uri);
        // With no reported type, the file falls back to application/octet-stream, which then fails
        // the check below.
        if (f.mime == null) f.mime = "application/octet-stream";
        boolean ok = f.mime.startsWith("image/") || f.mime.equals("application/pdf");
        if (!ok) {
          a.dialog("نوع الملف غير مدعوم", "اختار صورة (JPG/PNG/WEBP) أو PDF.");
          return;
        }
        pick[0] = f;
        // Marks a picked but unsent document, which makes applyUpdate skip live refreshes that
        // would discard the choice.
        livePending = true;
        picked.setText("✓ " + f.name);
        upload.setEnabled(true);
        upload.setAlpha(1f);
      };
      // الـ picker بيعرض الأنواع المدعومة، ونوع الملف بيتفحص تاني بعد الاختيار.
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.setType("*/*");
      i.putExtra(Intent.EXTRA_MIME_TYPES,
        new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"});
      i.addCategory(Intent.CATEGORY_OPENABLE);
      // Uses request code 41, the same code the chat image picker uses; which card receives the
      // result is decided by pickCallback, set just above.
      a.startActivityForResult(i, 41);
    });
    upload.setOnClickListener(v -> {
      FilePick f = pick[0];
      if (f == null) return;
      // readFile must succeed before bytes exist; on failure, the dialog shows the file name.
      if (!OrderScreen.readFile(a, f)) {
        a.dialog("الملف مش بيتقري", f.name);
        return;
      }
      // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, checked after the file is read into
      // memory.
      if (f.bytes.length > 5 * 1024 * 1024) {
        a.dialog("الملف كبير", "الحد الأقصى 5 ميجا.");
        return;
      }
      ArrayList<String[]> fields = new ArrayList<>();
      fields.add(new String[]{"csrf_token", d.csrf});
      // Prefers the order code attached to the document and falls back to the screen's code.
      fields.add(new String[]{"order_code", d.orderCode != null ? d.orderCode : t.code});
      fields.add(new String[]{"request_id", d.requestId});
      ArrayList<FilePart> files = new ArrayList<>();
      // The part name comes from the document's own fileField, and the post target from its action
      // path.
      files.add(new FilePart(d.fileField, f.name, f.mime, f.bytes));
      // Cleared before posting, so the render that follows is not held back by a pending pick.
      livePending = false;
      a.setScreenDirect(a.loading("بنرفع المستند..."));
      a.bg(() -> {
        try {
          String result = a.api.postFiles("https://tracking.example/" + d.action,
            fields, files);
          // بعد الرفع نجيب حالة المستندات من الموقع تاني.
          String page = a.api.get("https://tracking.example/track.php?code=" + t.code);
          if (Gate.handle(a, page, t.code, "track.php", () -> load(a, t.code))) return;
          TrackPage fresh = Parser.trackPage(page, t.code);
          ArrayList<String[]> messages = Parser.orderMessages(page);
          String csrf = Parser.csrf(page);
          // Success means the same requestId is no longer uploadable on the fresh page; otherwise,
          // errors parsed from the upload response (or a generic message) are shown.
          boolean stillPending = false;
          for (Doc nd : fresh.docs) {
            if (d.requestId.equals(nd.requestId) && nd.canUpload) stillPending = true;
          }
          ArrayList<String> errs = Parser.errors(result);
          String msg = errs.isEmpty()
            ? "الموقع ما قبلش الملف. جرب تاني." : OrderScreen.join(errs);
          final boolean pendingNow = stillPending;
          a.ui(() -> {
            render(a, fresh, messages, csrf);
            if (pendingNow) a.dialog("المستند ماترفعش", msg);
            else a.toast("تم رفع المستند");
          });
        } catch (Exception e) {
          a.showError("المستند ماترفعش", a.errText(e), () -> load(a, t.code));
        }
      });
    });
    row.addView(choose, Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
    row.addView(picked, Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));
    row.addView(upload, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
    row.addView(Ui.tv(a, "JPG · PNG · WEBP · PDF — حتى 5 ميجا", 11, Ui.MUTED, false),
      Ui.lp(-1, -2, 0, Ui.dp(a, 6), 0, 0));
  }

  static View deliveryCard(MainActivity a, TrackPage t) {
    LinearLayout card = Ui.card(a);
    // The title is singular for one image and plural for more.
    card.addView(Ui.tv(a, t.images.size() > 1 ? "صور التسليم" : "صورة التسليم",
      16, Ui.TEXT, true));
    card.addView(Ui.tv(a, "اضغط على الصورة لتكبيرها.", 12, Ui.MUTED, false),
      Ui.lp(-1, -2, 0, Ui.dp(a, 2), 0, 0));
    for (String[] img : t.images) {
      card.addView(imageBox(a, img[0]), Ui.lp(-1, -2, 0, Ui.dp(a, 12), 0, 0));
    }
    return card;
  }

  /** صندوق صورة: يظهر دوّار لحد ما الصورة تجهز، وعند الفشل يظهر "اضغط للمحاولة تاني". */
  static View imageBox(MainActivity a, String url) {
    FrameLayout box = new FrameLayout(a);
    box.setBackground(Ui.round(Ui.TINT, Ui.dp(a, 14)));
    // 160 dp reserves room for the spinner before the image's height is known.
    box.setMinimumHeight(Ui.dp(a, 160));
    loadInto(a, box, url);
    return box;
  }

  static void loadInto(MainActivity a, FrameLayout box, String url) {
    // Clears any previous error view and its retry click, so a retry starts from the same state as
    // a first load.
    box.removeAllViews();
    box.setMinimumHeight(Ui.dp(a, 160));
    box.setOnClickListener(null);
    box.setClickable(false);
    android.widget.ProgressBar pb = new android.widget.ProgressBar(a);
    box.addView(pb, new FrameLayout.LayoutParams(Ui.dp(a, 32), Ui.dp(a, 32), Gravity.CENTER));
    // A cached bitmap skips both the network and the decode, and is shown synchronously.
    Bitmap cached = a.imgCache.get(url);
    if (cached != null) { showImage(a, box, url, cached); return; }
    a.bg(() -> {
      try {
        byte[] data = a.api.getBytes(url);
        // نقرا الأبعاد الأول، وبعدين نصغّر بمضاعفات 2 لحد ما العرض والطول يبقوا 2400px أو أقل.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        while (bounds.outWidth / sample > 2400 || bounds.outHeight / sample > 2400) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        // decodeByteArray returns null for undecodable data; throwing routes that case into the
        // same retry view as a network failure.
        if (bmp == null) throw new Exception("not an image");
        a.imgCache.put(url, bmp);
        a.ui(() -> {
          // The box may have left the screen (a live update or navigation) during the download; a
          // detached box is left alone.
          if (!box.isAttachedToWindow()) return;
          showImage(a, box, url, bmp);
        });
      } catch (Exception e) {
        a.ui(() -> {
          if (!box.isAttachedToWindow()) return;
          box.removeAllViews();
          // اسم الاستثناء + أول 60 حرف من الرسالة بس، عشان النص ميبقاش طويل.
          String msg = String.valueOf(e.getMessage());
          if (msg.length() > 60) msg = msg.substring(0, 60);
          TextView tap = Ui.tv(a,
            "مقدرناش نحمّل الصورة.\nاضغط هنا للمحاولة تاني.\n("
            + e.getClass().getSimpleName() + ": " + msg + ")",
            13, Ui.MUTED, false);
          tap.setGravity(Gravity.CENTER);
          box.addView(tap, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
          // Tapping the error view runs loadInto again for the same URL, which resets the box and
          // shows the spinner.
          box.setOnClickListener(v -> loadInto(a, box, url));
        });
      }
    });
  }

  static void showImage(MainActivity a, FrameLayout box, String url, Bitmap bmp) {
    box.removeAllViews();
    box.setMinimumHeight(0); // الـ 160 كانت بس مكان للدوّار
    ImageView iv = new ImageView(a);
    iv.setAdjustViewBounds(true);
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // With adjustViewBounds, the image keeps its aspect ratio and is capped at 320 dp tall inside
    // the card.
    iv.setMaxHeight(Ui.dp(a, 320));
    iv.setImageBitmap(bmp);
    iv.setContentDescription("صورة التسليم");
    box.addView(iv, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
    // Tapping opens the same bitmap full screen without reloading it.
    box.setOnClickListener(v -> openFull(a, bmp));
  }

  /** عرض الصورة بملء الشاشة مع تكبير بإصبعين وسحب بإصبع واحد؛ لمسة من غير سحب بتقفل العرض. */
  static void openFull(MainActivity a, Bitmap bmp) {
    android.app.Dialog d = new android.app.Dialog(a,
      android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout root = new FrameLayout(a);
    root.setBackgroundColor(Color.BLACK);
    ImageView iv = new ImageView(a);
    iv.setScaleType(ImageView.ScaleType.MATRIX);
    iv.setImageBitmap(bmp);
    root.addView(iv, new FrameLayout.LayoutParams(-1, -1));

    Matrix mx = new Matrix();
    // Holds the fit scale once layout is known; the pinch zoom uses it as its lower bound and six
    // times it as its upper bound.
    final float[] base = {1f};
    // Posted so root has its measured size; before layout, getWidth and getHeight would be zero.
    root.post(() -> {
      // افتح والصورة مملّية الشاشة بترتيبها صحيح (FIT_CENTER) وقابلة للتكبير من النقطة دي.
      float fit = Math.min((float) root.getWidth() / bmp.getWidth(),
        (float) root.getHeight() / bmp.getHeight());
      base[0] = fit;
      // Example: a 1080×1920 root and a 2160×1080 bitmap give fit = min(0.5, 1.78) = 0.5, a
      // 1080×540 image, and a vertical offset of (1920 − 540) / 2 = 690.
      mx.setScale(fit, fit);
      mx.postTranslate(
        (root.getWidth() - bmp.getWidth() * fit) / 2f,
        (root.getHeight() - bmp.getHeight() * fit) / 2f);
      iv.setImageMatrix(mx);
    });
    android.view.ScaleGestureDetector sgd = new android.view.ScaleGestureDetector(a,
      new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(android.view.ScaleGestureDetector det) {
          float[] v = new float[9];
          mx.getValues(v);
          float cur = v[Matrix.MSCALE_X];
          // Example: base 0.5, current 2.8, factor 1.2 gives 3.36, clamped to 3.0; f = 3.0 / 2.8
          // scales the matrix around the pinch focus.
          float next = Math.max(base[0], Math.min(base[0] * 6, cur * det.getScaleFactor()));
          float f = next / cur;
          mx.postScale(f, f, det.getFocusX(), det.getFocusY());
          iv.setImageMatrix(mx);
          return true;
        }
      });
    final float[] last = {0f, 0f};
    final boolean[] dragging = {false};
    iv.setOnTouchListener((vv, ev) -> {
      // The scale detector sees every event first; the switch below only handles panning and the
      // tap-to-close decision.
      sgd.onTouchEvent(ev);
      switch (ev.getActionMasked()) {
        case android.view.MotionEvent.ACTION_DOWN:
          last[0] = ev.getX(); last[1] = ev.getY(); dragging[0] = false; break;
        case android.view.MotionEvent.ACTION_POINTER_UP: // إصبع اترفع → السحب يكمّل من الإصبع الباقي، ومتتحسبش لمسة
          // With two fingers down, the remaining pointer is index 1 if index 0 lifted, otherwise
          // index 0; marking it a drag keeps the lift from closing the view.
          int idx = ev.getActionIndex() == 0 ? 1 : 0;
          last[0] = ev.getX(idx); last[1] = ev.getY(idx); dragging[0] = true; break;
        case android.view.MotionEvent.ACTION_MOVE:
          // Panning is ignored during a pinch or with several pointers; last is still updated
          // below, so the next single-finger move does not jump.
          if (!sgd.isInProgress() && ev.getPointerCount() == 1) {
            float dx = ev.getX() - last[0], dy = ev.getY() - last[1];
            // Movement counts as a drag once |dx| + |dy| exceeds 6 px (for example, 4 + 3 = 7);
            // smaller moves still pan but can end in a close.
            if (Math.abs(dx) + Math.abs(dy) > 6) dragging[0] = true;
            mx.postTranslate(dx, dy);
            iv.setImageMatrix(mx);
          }
          last[0] = ev.getX(); last[1] = ev.getY();
          break;
        case android.view.MotionEvent.ACTION_UP:
          if (!dragging[0]) d.dismiss(); // لمسة واحدة من غير سحب تقفل العرض
          break;
      }
      // Consumes every event so the image keeps receiving the whole gesture.
      return true;
    });
    // زر إغلاق صريح.
    TextView close = Ui.tv(a, "إغلاق", 14, Color.WHITE, true);
    close.setGravity(Gravity.CENTER);
    close.setBackground(Ui.round(0x99000000, Ui.dp(a, 20)));
    close.setPadding(Ui.dp(a, 18), Ui.dp(a, 10), Ui.dp(a, 18), Ui.dp(a, 10));
    close.setOnClickListener(v -> d.dismiss());
    root.addView(close, new FrameLayout.LayoutParams(-2, -2,
      Gravity.TOP | Gravity.END));
    ((FrameLayout.LayoutParams) close.getLayoutParams())
      .setMargins(Ui.dp(a, 16), Ui.dp(a, 36), Ui.dp(a, 16), 0);
    // With RTL layout, the close button's END gravity places it at the top-left corner.
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    d.setContentView(root);
    d.show();
  }

  static View ratingCard(MainActivity a, TrackPage t, String csrf) {
    LinearLayout rateCard = Ui.card(a);
    rateCard.setGravity(Gravity.CENTER_HORIZONTAL);
    rateCard.addView(Ui.tv(a, "إيه رأيك في الخدمة؟", 16, Ui.TEXT, true));
    // Zero means no star chosen yet; sending is refused until a star is tapped.
    final int[] rating = {0};
    final TextView[] stars = new TextView[5];
    LinearLayout starsRow = new LinearLayout(a);
    // Forced left-to-right so the first star is leftmost and tapping further right gives a higher
    // rating.
    starsRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    for (int s = 0; s < 5; s++) {
      final int v = s + 1;
      TextView star = Ui.tv(a, "☆", 34, Ui.STAR, false);
      star.setGravity(Gravity.CENTER);
      star.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
      star.setOnClickListener(sv2 -> {
        rating[0] = v;
        // Stars up to the tapped one are filled: tapping the third gives ★★★☆☆.
        for (int k = 0; k < 5; k++) stars[k].setText(k < v ? "★" : "☆");
        sv2.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      });
      stars[s] = star;
      starsRow.addView(star, new LinearLayout.LayoutParams(-2, -2));
    }
    rateCard.addView(starsRow, Ui.lp(-2, -2, 0, Ui.dp(a, 8), 0, 0));
    EditText comment = Ui.input(a, "تعليق (اختياري)",
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    rateCard.addView(comment, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
    Button sendRate = Ui.btn(a, "إرسال التقييم");
    sendRate.setOnClickListener(v -> {
      if (rating[0] == 0) { a.dialog("اختار عدد النجوم", "دوس على النجوم الأول."); return; }
      ArrayList<String[]> f = new ArrayList<>();
      f.add(new String[]{"csrf_token", csrf});
      f.add(new String[]{"order_code", t.code});
      f.add(new String[]{"rating", String.valueOf(rating[0])});
      f.add(new String[]{"rating_comment", comment.getText().toString().trim()});
      a.setScreenDirect(a.loading("بنبعت تقييمك..."));
      a.bg(() -> {
        try {
          a.api.post("https://tracking.example/submit-rating.php", f);
          a.toast("شكرًا على تقييمك");
        } catch (Exception e) {
          a.toast("التقييم ماتبعتش: " + a.errText(e));
        }
        // Reloads the order whether the post succeeded or failed, which also replaces the loading
        // screen.
        a.ui(() -> load(a, t.code));
      });
    });
    rateCard.addView(sendRate, Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
    return rateCard;
  }

  /** بطاقة رسايل الطلب: "me" = اللي العميل بعته. الإرسال بيروح send-message.php،
   *  نص أو صورة أو الاتنين. */
  static View chatCard(MainActivity a, TrackPage t,
      ArrayList<String[]> messages, String csrf) {
    LinearLayout chatCard = Ui.card(a);
    chatCard.addView(Ui.tv(a, "رسايل الطلب", 15, Ui.TEXT, true));
    chatCard.addView(Ui.tv(a,
      "عندك سؤال أو معلومة إضافية عن طلبك؟ اكتبها هنا وهنرد عليك.",
      12, Ui.MUTED, false), Ui.lp(-1, -2, 0, Ui.dp(a, 4), 0, 0));

    if (messages.isEmpty()) {
      chatCard.addView(Ui.tv(a, "مفيش رسايل لسه.", 13, Ui.MUTED, false),
        Ui.lp(-1, -2, 0, Ui.dp(a, 8), 0, 0));
    } else {
      for (String[] m : messages) {
        // Messages with side "me" are the customer's: purple gradient, white text, placed at
        // START; all others use the tinted style at END.
        boolean mine = "me".equals(m[0]);
        LinearLayout bubble = new LinearLayout(a);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setBackground(mine
          ? Ui.gradient(Ui.PURPLE, Ui.VIOLET, Ui.dp(a, 14))
          : Ui.round(Ui.TINT, Ui.dp(a, 14)));
        bubble.setPadding(Ui.dp(a, 14), Ui.dp(a, 9), Ui.dp(a, 14), Ui.dp(a, 9));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.gravity = mine ? Gravity.START : Gravity.END;
        blp.setMargins(0, Ui.dp(a, 6), 0, 0);
        bubble.setLayoutParams(blp);

        int bodyColor = mine ? Color.WHITE : Ui.TEXT;
        int dateColor = mine ? 0xCCFFFFFF : Ui.MUTED;
        // Message fields by index, as Parser.orderMessages gives them: 0 side ("me" for the
        // customer), 1 text, 2 time, 3 image. Each entry must have at least four.
        if (!m[2].isEmpty()) bubble.addView(Ui.tv(a, m[2], 10, dateColor, false));
        if (!m[1].isEmpty()) bubble.addView(Ui.tv(a, m[1], 14, bodyColor, false),
          Ui.lp(-1, -2, 0, Ui.dp(a, 2), 0, 0));
        if (!m[3].isEmpty()) {
          bubble.addView(Ui.tv(a, "صورة مرفقة", 12, mine ? Color.WHITE : Ui.PURPLE, false),
            Ui.lp(-1, -2, 0, Ui.dp(a, 2), 0, 0));
        }
        chatCard.addView(bubble);
      }
    }

    EditText body = Ui.input(a, "اكتب رسالتك...",
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    body.setGravity(Gravity.TOP | Gravity.START);
    body.setMinLines(2);
    chatCard.addView(body, Ui.lp(-1, -2, 0, Ui.dp(a, 10), 0, 0));
    // Published so applyUpdate can hold off while this box has focus and carry its draft into a
    // rebuilt card.
    liveBody = body;

    FilePick[] img = {null};
    // The same array object is published, so a pick made later through img is visible to
    // applyUpdate.
    liveImg = img;
    TextView imgPicked = Ui.tv(a, "", 12, Ui.MUTED, false);
    LinearLayout rowActions = new LinearLayout(a);
    Button pickImg = Ui.btnOutline(a, "صورة");
    pickImg.setOnClickListener(v -> {
      a.pickCallback = uris -> {
        if (uris.isEmpty()) return;
        FilePick f = new FilePick();
        f.uri = uris.get(0);
        f.name = OrderScreen.fileName(a, f.uri);
        f.mime = a.getContentResolver().getType(f.uri);
        // A missing or non-image type is replaced by image/jpeg; unlike the document uploader, no
        // file is rejected here.
        if (f.mime == null || !f.mime.startsWith("image/")) f.mime = "image/jpeg";
        img[0] = f;
        imgPicked.setText("✓ " + f.name);
      };
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.setType("image/*");
      // Shares request code 41 with the document picker; the pickCallback set just above decides
      // where the result goes.
      a.startActivityForResult(i, 41);
    });
    rowActions.addView(pickImg, new LinearLayout.LayoutParams(0, -2, 1));
    Button send = Ui.btn(a, "إرسال");
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1);
    sp.setMargins(0, 0, Ui.dp(a, 8), 0);
    rowActions.addView(send, sp);
    LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(-1, -2);
    la.setMargins(0, Ui.dp(a, 8), 0, 0);
    chatCard.addView(rowActions, la);
    chatCard.addView(imgPicked, Ui.lp(-1, -2, 0, Ui.dp(a, 6), 0, 0));

    send.setOnClickListener(v -> {
      String txt = body.getText().toString().trim();
      // Either text or an image is enough; an image-only send posts an empty message_body.
      if (txt.isEmpty() && img[0] == null) {
        a.dialog("رسالة فاضية", "اكتب رسالة أو ارفق صورة.");
        return;
      }
      ArrayList<String[]> f = new ArrayList<>();
      f.add(new String[]{"csrf_token", csrf});
      f.add(new String[]{"order_code", t.code});
      f.add(new String[]{"message_body", txt});
      ArrayList<FilePart> files = new ArrayList<>();
      if (img[0] != null) {
        // The image is read and size-checked only at send time, against the same 5 MiB limit as
        // documents.
        if (!OrderScreen.readFile(a, img[0])) {
          a.dialog("الصورة مش بتتقري", img[0].name);
          return;
        }
        if (img[0].bytes.length > 5 * 1024 * 1024) {
          a.dialog("الصورة كبيرة", "الحد الأقصى 5 ميجا.");
          return;
        }
        files.add(new FilePart("message_image", img[0].name, img[0].mime, img[0].bytes));
      }
      a.setScreenDirect(a.loading("بنبعت الرسالة..."));
      a.bg(() -> {
        try {
          // The send response is not inspected; on success, the order page is fetched again and
          // re-rendered so the new message appears.
          a.api.postFiles("https://tracking.example/send-message.php", f, files);
          String page = a.api.get("https://tracking.example/track.php?code=" + t.code);
          if (Gate.handle(a, page, t.code, "track.php", () -> load(a, t.code))) return;
          TrackPage fresh = Parser.trackPage(page, t.code);
          ArrayList<String[]> freshMessages = Parser.orderMessages(page);
          String freshCsrf = Parser.csrf(page);
          a.ui(() -> {
            a.toast("اتبعتت");
            render(a, fresh, freshMessages, freshCsrf);
          });
        } catch (Exception e) {
          a.showError("الرسالة ماتبعتتش", a.errText(e), () -> load(a, t.code));
        }
      });
    });
    return chatCard;
  }

  /** رسم خط المراحل: دايرة لكل مرحلة (تمت/الحالية/جاية) وخط تحتها بيتملّى بالأخضر للمراحل
   *  اللي تمت؛ المرحلة الحالية (وآخر مرحلة لو تمت) بتنبض. */
  static class Rail extends View {
    /**
     * Colour of the pending circle's ring and of the rule's unfilled background.
     */
    static final int GREY = 0xFFDCDDEA;
    final String state;
    final boolean last;
    boolean glow = false;
    final int stageColor;                          // لون المرحلة
    final int animDelay;                           // -1 = من غير أنيميشن دخول؛ وإلا تأخير البداية بالـ ms
    /**
     * Entry animation fraction from 0 to 1; it scales the circle size, the check mark's alpha and
     * how far the green rule is filled.
     */
    float progress = 1f;
    /**
     * Pulse fraction that runs back and forth between 0 and 1 on current or glowing stages,
     * driving the halo's size and fade.
     */
    float pulse = 0f;
    ValueAnimator enterAnim, pulseAnim;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Rail(Context c, String state, boolean last, int stageColor, int animDelay) {
      super(c);
      this.state = state; this.last = last; this.stageColor = stageColor;
      this.animDelay = animDelay;
      // Starts at 0 when an entry animation is planned, so nothing shows at full size before the
      // delayed animation begins.
      progress = animDelay >= 0 ? 0f : 1f;
    }

    /**
     * Animations start when the view reaches the window, so staggered delays count from when the
     * screen appears, not from construction.
     */
    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (animDelay >= 0) {                        // تدرّج الرسم: يبدأ لحظة وصولها للشاشة
        enterAnim = ValueAnimator.ofFloat(0f, 1f);
        enterAnim.setDuration(550);
        enterAnim.setStartDelay(animDelay);
        enterAnim.setInterpolator(new android.view.animation.DecelerateInterpolator());
        enterAnim.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
        enterAnim.start();
      }
      // The pulse runs for the current stage and for a glowing (finished last) stage, repeating
      // forward and back every 900 ms until detach.
      if ("current".equals(state) || glow) {
        pulseAnim = ValueAnimator.ofFloat(0f, 1f);
        pulseAnim.setDuration(900);
        pulseAnim.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnim.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        pulseAnim.addUpdateListener(a -> { pulse = (float) a.getAnimatedValue(); invalidate(); });
        pulseAnim.start();
      }
    }

    @Override protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Cancelled on detach so the animators stop calling invalidate on views that are no longer
      // shown.
      if (enterAnim != null) enterAnim.cancel();
      if (pulseAnim != null) pulseAnim.cancel();
    }

    /**
     * Converts dp to pixels and adds 0.5 for rounding.
     */
    float dp(float v) { return v * getResources().getDisplayMetrics().density + 0.5f; }

    @Override protected void onDraw(Canvas canvas) {
      // The circle has a 9 dp radius, centred horizontally, with its centre 17 dp from the top.
      float cx = getWidth() / 2f;
      float r = dp(9);
      float cy = dp(8) + r;
      boolean done = "done".equals(state);
      boolean current = "current".equals(state);

      // The last stage has no rule below it; the others draw a line from 3 dp under the circle to
      // the bottom of the row.
      if (!last) {
        float ruleTop = cy + r + dp(3);
        float ruleBottom = getHeight();
        float sw = dp(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // الخلفية دايمًا (حتى والأنيميشن شغال) عشان مايبقاش فراغ من البداية للنهاية.
        paint.setColor(GREY);
        canvas.drawLine(cx, ruleTop, cx, ruleBottom, paint);
        if (done) {
          paint.setColor(Ui.GREEN);
          // The green part grows with progress; for example, ruleTop 29 px, bottom 129 px and
          // progress 0.5 end the green at 79 px.
          float y = ruleTop + (ruleBottom - ruleTop) * progress;
          canvas.drawLine(cx, ruleTop, cx, y, paint);
        }
      }

      paint.setStyle(Paint.Style.FILL);
      if (done) {
        if (glow) {
          // Halo alpha falls from 0x80 to 0x18 as pulse goes from 0 to 1, using Ui.GREEN's RGB.
          paint.setColor((int) (0x80 - 0x68 * pulse) << 24 | (Ui.GREEN & 0x00FFFFFF));
          // The halo grows from r + 2 dp to r + 9 dp as pulse rises, all scaled by progress during
          // entry.
          canvas.drawCircle(cx, cy, (r + dp(2) + dp(7) * pulse) * progress, paint);
        }
        paint.setColor(Ui.GREEN);
        // The filled circle grows from 60% to 100% of r as progress goes from 0 to 1.
        canvas.drawCircle(cx, cy, r * (0.6f + 0.4f * progress), paint);
        paint.setStyle(Paint.Style.STROKE);
        // The check mark fades in with progress and is drawn as a three-point path relative to the
        // circle centre.
        paint.setColor(Color.argb((int) (255 * progress), 255, 255, 255));
        paint.setStrokeWidth(dp(2.2f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        Path p = new Path();
        p.moveTo(cx - r * 0.42f, cy + r * 0.02f);
        p.lineTo(cx - r * 0.08f, cy + r * 0.36f);
        p.lineTo(cx + r * 0.46f, cy - r * 0.32f);
        canvas.drawPath(p, paint);
      } else if (current) {
        // المرحلة الجارية: بتنبض بلون المرحلة
        paint.setColor(((int) (0x90 - 0x78 * pulse)) << 24 | (stageColor & 0x00FFFFFF));
        canvas.drawCircle(cx, cy, (r + dp(2) + dp(7) * pulse) * progress, paint);
        paint.setColor(stageColor);
        canvas.drawCircle(cx, cy, r * (0.6f + 0.4f * progress), paint);
        paint.setColor(Color.WHITE);
        // The inner white dot fades from alpha 255 to 105 and shrinks from 0.44r to 0.38r as pulse
        // rises.
        paint.setAlpha((int) (255 - 150 * pulse));
        canvas.drawCircle(cx, cy, r * (0.38f + 0.06f * (1f - pulse)), paint);
        // The alpha is reset because the same Paint is reused for every draw, and a leftover alpha
        // would dim the next frame's shapes.
        paint.setAlpha(0xFF);
      } else {
        // المرحلة الجاية: دايرة فاضية بإطار رمادي
        paint.setColor(Color.WHITE);
        // A pending stage is a white disc with a 2 dp grey ring inset by 1 dp, drawn at full size
        // with no entry scaling.
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(GREY);
        canvas.drawCircle(cx, cy, r - dp(1), paint);
      }
    }

  }
}
