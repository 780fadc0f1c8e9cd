/*
 * Static helpers that give every screen a shared look: palette constants, widget factories and a
 * recursive polish pass over finished view trees. Call initFonts first; until it has loaded both
 * Cairo faces, polish leaves typefaces alone and only snaps text sizes, adds press feedback and
 * sets labels. polish walks a tree depth-first. For each view it picks the Cairo face, snaps sp
 * sizes to fixed tiers and attaches a press-scale touch listener, tracked in the weak PRESS map.
 * Clickable groups that show only an icon get an Arabic spoken label. The factories convert sizes
 * with dp and build backgrounds from round, gradient and outline, so their output is already in
 * the style polish expects.
 */
package online.zenvolix.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared look helpers (colors, shapes, widgets) so every screen matches. */
public class Ui {

    // ===== Palette =====
    public static final int PURPLE = Color.rgb(109, 63, 226);
    public static final int VIOLET = Color.rgb(16, 116, 207);
    public static final int DARK = Color.rgb(87, 50, 180);
    public static final int CYAN = Color.rgb(48, 164, 243);
    public static final int BG   = Color.rgb(244, 245, 251);
    public static final int TEXT = Color.rgb(20, 21, 43);
    public static final int MUTED= Color.rgb(91, 95, 124);
    public static final int LINE = Color.rgb(230, 230, 233);
    public static final int GREEN= Color.rgb(22, 163, 74);
    public static final int STAR = Color.rgb(245, 166, 35);
    public static final int AMBER= Color.rgb(217, 119, 6);
    public static final int RED  = Color.rgb(220, 38, 38);
    public static final int TINT = Color.rgb(237, 232, 251);

    // ===== Typography: Cairo (bundled .ttf; loaded from raw resources) =====
    public static Typeface CAIRO, CAIRO_BOLD;

    /** Loads Cairo Regular/Bold once from the bundled raw resources.
     *  If either fails to load, both stay null (system font remains). */
    public static void initFonts(Context c) {
        // CAIRO is non-null only after both faces have loaded, so later calls return at once.
        // After a failed load both stay null, and each later call tries again.
        if (CAIRO != null) return;
        CAIRO = loadFont(c, "cairo_regular");
        CAIRO_BOLD = loadFont(c, "cairo_bold");
        // Both faces or neither, so polish never puts Cairo regular next to the system bold face.
        if (CAIRO == null || CAIRO_BOLD == null) { CAIRO = null; CAIRO_BOLD = null; }
    }
    /** Copies the raw font into the cache dir (unless already there) and loads it; null on any failure. */
    static Typeface loadFont(Context c, String base) {
        try {
            java.io.File out = new java.io.File(c.getCacheDir(), base + ".ttf");
            // A cached file under 1000 bytes counts as incomplete and is copied again over the old
            // one. A file of at least that size is reused without checking its contents.
            if (!out.exists() || out.length() < 1000) {
                // The raw resource is found by name at runtime. A missing resource makes
                // openRawResource throw, and the catch below turns that into null.
                int id = c.getResources().getIdentifier(base, "raw", c.getPackageName());
                try (java.io.InputStream in = c.getResources().openRawResource(id);
                     java.io.FileOutputStream fo = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
                }
            }
            // Any failure here or above, including a file Typeface cannot parse, is caught as
            // Throwable and returns null, so initFonts falls back to the system font.
            return Typeface.createFromFile(out);
        } catch (Throwable t) { return null; }
    }

    // ===== Global polish: set Cairo + snapped sp + press feedback rescale =====
    static final java.util.WeakHashMap<View, Boolean> PRESS = new java.util.WeakHashMap<>();

    /** Map an Icons vector name to an Arabic content-description word. */
    static String iconLabel(String n) {
        // Unknown names give null, which callers read as "no label", so such a group keeps no
        // content description.
        switch (n) {
            case "home": return "الرئيسية"; case "receipt": return "الطلبات";
            case "bag": return "الخدمات"; case "bell": return "الإشعارات";
            case "person": return "الحساب"; case "copy": return "نسخ";
            case "check": return "تم"; case "refresh": return "تحديث";
            case "send": return "إرسال"; case "chevron": return "التالي";
            case "arrow_back": return "رجوع"; case "search": return "بحث";
            default: return null;
        }
    }
    /** Snaps a measured sp size to a fixed tier; sizes above 22.5 stay as-is. */
    static float snapSp(float sp) {
        // Example: 13sp becomes 14, 17sp becomes 16, 18.5sp becomes 20, and 24sp is returned
        // unchanged.
        if (sp <= 12.5f) return 12f;
        if (sp <= 15.5f) return 14f;
        if (sp <= 17.5f) return 16f;
        if (sp <= 22.5f) return 20f;
        return sp;
    }

    /**
     * Depth-first search for any TextView with non-empty text, EditText included. polish uses it
     * to skip labelling groups that can already be read aloud.
     */
    static boolean hasText(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View ch = g.getChildAt(i);
            if (ch instanceof TextView && ((TextView) ch).getText().length() > 0) return true;
            if (ch instanceof ViewGroup && hasText((ViewGroup) ch)) return true;
        }
        return false;
    }

    /** Label of the first icon found in the tree, or null. */
    static String firstIconLabel(ViewGroup g) {
        // Stops at the first IconView in child order, even when its name has no label, so later
        // icons in the tree are never checked.
        for (int i = 0; i < g.getChildCount(); i++) {
            View ch = g.getChildAt(i);
            if (ch instanceof Icons.IconView) return iconLabel(((Icons.IconView) ch).name);
            if (ch instanceof ViewGroup) {
                String s = firstIconLabel((ViewGroup) ch);
                if (s != null) return s;
            }
        }
        return null;
    }

    /** Polish a view tree: Cairo font, snapped sp, press-scale animation,
     *  and a spoken label for clickable groups that only show an icon. */
    public static void polish(View v) {
        // Null input is ignored, so callers may pass a view that might be missing.
        if (v == null) return;
        Context c = v.getContext();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // password fields are left untouched
            if (!(v instanceof EditText) || ((EditText) v).getInputType()
                    != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                // The password test compares the whole input type for equality, so only fields set
                // to exactly TEXT plus TEXT_VARIATION_PASSWORD are skipped here.
                if (CAIRO != null) {
                    Typeface cur = t.getTypeface();
                    // Counts the view as bold when its face reports bold or is already CAIRO_BOLD,
                    // so a second polish pass keeps bold text bold.
                    boolean bold = cur != null && (cur.isBold() || cur == CAIRO_BOLD);
                    Typeface want = bold ? CAIRO_BOLD : CAIRO;
                    // Setting the face only when it differs means re-polishing a tree leaves its
                    // typefaces as they are.
                    if (cur != want) t.setTypeface(want);
                }
                // Converts the pixel size back to sp. Example: 42px at a scaledDensity of 3 gives
                // 14sp.
                float sp = t.getTextSize() / c.getResources().getDisplayMetrics().scaledDensity;
                float snapped = snapSp(sp);
                // The 0.4 tolerance leaves sizes close to a tier alone. 14.2sp snaps to 14, a
                // difference of 0.2, so it is kept. 13sp differs from 14 by 1, so it is reset.
                // Sizes above 22.5 always pass because snapSp returns them unchanged.
                if (Math.abs(snapped - sp) > 0.4f) t.setTextSize(snapped);
            }
        } else if (v instanceof Icons.IconView && v.getContentDescription() == null) {
            // An icon with no description of its own is treated as decoration and hidden from
            // accessibility services.
            v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // Every view is offered to addPress, which filters out the kinds that must not scale.
        addPress(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recurses into every child, so one call on a screen root polishes the whole tree.
            for (int i = 0; i < g.getChildCount(); i++) polish(g.getChildAt(i));
            // Only clickable groups with no description and no visible text get a label taken from
            // their first icon.
            if (g.isClickable() && g.getContentDescription() == null && !hasText(g)) {
                String label = firstIconLabel(g);
                if (label != null) g.setContentDescription(label);
            }
        }
    }

    /** Adds a press-scale animation to clickable views (once per view). */
    static void addPress(View v) {
        // The check uses clickable and enabled state at the time of polish. A view made clickable
        // later gets no press effect unless it is polished again.
        if (!v.isClickable() || !v.isEnabled()) return;
        // Text fields, checkable buttons, list views and image views keep their own touch handling
        // and get no scale animation.
        if (v instanceof EditText || v instanceof android.widget.CompoundButton
                || v instanceof android.widget.AbsListView) return;
        if (v instanceof ImageView) return;
        // The weak map makes this run once per view without keeping detached views alive.
        if (PRESS.containsKey(v)) return;
        // Matched by class name, so any class whose name contains SwipeRefresh is skipped.
        if (v.getClass().getName().contains("SwipeRefresh")) return;
        PRESS.put(v, true);
        // A view holds a single touch listener, so this replaces any touch listener set on it
        // earlier.
        v.setOnTouchListener((view, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
            }
            // Returning false passes the event on to the view's own handling, so pressed state and
            // clicks still work.
            return false; // still let the click fire
        });
    }

    /** Section heading: small accent bar followed by a bold title. */
    public static View heading(Context c, String title) {
        // Builds a horizontal row: a 4x20dp purple bar with 2dp corners, then a bold 20sp title
        // that fills the rest of the width.
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(c);
        bar.setBackground(round(PURPLE, dp(c, 2)));
        row.addView(bar, new LinearLayout.LayoutParams(dp(c, 4), dp(c, 20)));
        TextView t = tv(c, title, 20, TEXT, true);
        t.setPaddingRelative(dp(c, 10), 0, 0, 0);
        // Width 0 with weight 1 gives the title all leftover space. -2 is WRAP_CONTENT and -1 is
        // MATCH_PARENT throughout this class.
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    public static TextView section(Context c, String title) {
        // A 12sp bold muted caption, full width, with a larger bottom margin to set it apart from
        // what follows.
        TextView t = tv(c, title, 12, MUTED, true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 8));
        t.setLayoutParams(p);
        return t;
    }

    public static LinearLayout collapsible(Context c, String title, String sub,
                                           LinearLayout content, boolean open) {
        // The open state lives only in the content's visibility. The chevron turns 90 degrees when
        // open and 0 when closed.
        LinearLayout card = card(c);
        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(c, 48));
        head.setClickable(true);
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(tv(c, title, 16, TEXT, true));
        if (sub != null) {
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
            sp.topMargin = dp(c, 2);
            texts.addView(tv(c, sub, 12, MUTED, false), sp);
        }
        head.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        View chev = Icons.view(c, "chevron", MUTED, 22);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.setMarginStart(dp(c, 12));
        head.addView(chev, cp);
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.topMargin = dp(c, 8);
        card.addView(content, clp);
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        chev.setRotation(open ? 90 : 0);
        // The spoken description adds an Arabic open or closed suffix, and the click handler keeps
        // it in step with the state.
        head.setContentDescription(title + (open ? "، مفتوح" : "، مقفول"));
        head.setOnClickListener(v -> {
            // Reads the current visibility instead of a stored flag, so a visibility change made
            // elsewhere is respected on the next tap.
            boolean nowOpen = content.getVisibility() != View.VISIBLE;
            content.setVisibility(nowOpen ? View.VISIBLE : View.GONE);
            chev.animate().rotation(nowOpen ? 90 : 0).setDuration(150).start();
            head.setContentDescription(title + (nowOpen ? "، مفتوح" : "، مقفول"));
        });
        return card;
    }

    /**
     * Centered empty-state block: a 40dp muted icon above a centered 14sp message.
     */
    public static LinearLayout empty(Context c, String icon, String msg) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setPadding(dp(c, 16), dp(c, 28), dp(c, 16), dp(c, 12));
        View ic = Icons.view(c, icon, MUTED, 40);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, -2);
        ip.bottomMargin = dp(c, 12);
        b.addView(ic, ip);
        TextView t = tv(c, msg, 14, MUTED, false);
        t.setGravity(Gravity.CENTER);
        b.addView(t);
        return b;
    }

    public static int dp(Context c, float d) {
        // Rounds to the nearest pixel. Example: 1.5dp at density 2.75 gives 4.125, plus 0.5,
        // truncated to 4.
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static GradientDrawable gradient(int from, int to, float radius) {
        int[] c;
        // The colors are compared as ints, so any call with exactly PURPLE then VIOLET gets the
        // three-stop brand gradient.
        if (from == PURPLE && to == VIOLET) {
            // 3-stop gradient for the brand color pair
            c = new int[]{PURPLE, Color.rgb(130, 91, 230), VIOLET};
        } else {
            c = new int[]{from, to};
        }
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, c);
        g.setCornerRadius(radius);
        return g;
    }

    public static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /**
     * The fill is white by default. Callers such as btnOutline may overwrite it afterwards, as the
     * pressed state does with TINT.
     */
    public static GradientDrawable outline(int stroke, int width, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.WHITE);
        g.setStroke(width, stroke);
        g.setCornerRadius(radius);
        return g;
    }

    public static TextView tv(Context c, String text, float sizeSp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        // DEFAULT_BOLD reports bold, so a later polish swaps it for CAIRO_BOLD once the fonts are
        // loaded.
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // Defaults to full width and wrapped height. Callers can replace these params when they
        // add the view.
        t.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return t;
    }

    /** Primary filled button with a horizontal gradient. */
    public static Button btn(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        // StateListDrawable uses the first state that matches. Pressed is therefore checked before
        // disabled, and the empty state set must come last as the catch-all.
        StateListDrawable st = new StateListDrawable();
        st.addState(new int[]{android.R.attr.state_pressed},
                gradient(DARK, Color.rgb(13, 95, 174), dp(c, 18)));
        st.addState(new int[]{-android.R.attr.state_enabled},
                round(Color.rgb(201, 196, 224), dp(c, 18)));
        st.addState(new int[]{}, gradient(PURPLE, VIOLET, dp(c, 18)));
        b.setBackground(st);
        b.setAllCaps(false);
        b.setElevation(dp(c, 3));
        b.setGravity(Gravity.CENTER);
        // Both minimum heights are cleared so that the padding alone sets the button's height.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        return b;
    }

    /** Outlined secondary button. */
    public static Button btnOutline(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextColor(PURPLE);
        b.setTextSize(15);
        StateListDrawable st = new StateListDrawable();
        // The pressed and normal outlines are built separately, so the TINT fill set here does not
        // reach the normal state.
        GradientDrawable pressed = outline(PURPLE, dp(c, 1.5f), dp(c, 18));
        pressed.setColor(TINT);
        st.addState(new int[]{android.R.attr.state_pressed}, pressed);
        st.addState(new int[]{}, outline(PURPLE, dp(c, 1.5f), dp(c, 18)));
        b.setBackground(st);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(c, 16), dp(c, 11), dp(c, 16), dp(c, 11));
        return b;
    }

    /** The unfocused→focused input chrome used on every edit box. */
    public static android.graphics.drawable.Drawable fieldBg(Context c) {
        GradientDrawable normal = round(Color.rgb(247, 248, 252), dp(c, 14));
        normal.setStroke(dp(c, 1.5f), Color.rgb(220, 221, 234));
        GradientDrawable focused = round(Color.WHITE, dp(c, 14));
        focused.setStroke(dp(c, 2), PURPLE);
        StateListDrawable st = new StateListDrawable();
        // Focused must be added before the empty catch-all, or the focused border would never
        // show.
        st.addState(new int[]{android.R.attr.state_focused}, focused);
        st.addState(new int[]{}, normal);
        return st;
    }

    public static EditText input(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(Color.rgb(107, 112, 143));
        e.setTextColor(TEXT);
        e.setTextSize(15);
        e.setInputType(inputType);
        e.setBackground(fieldBg(c));
        // A minimum of 48dp keeps the field tall enough to tap even with short text.
        e.setMinHeight(dp(c, 48));
        e.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        e.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        return e;
    }

    public static LinearLayout card(Context c) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        // White card with 24dp corners and a hairline border. The 16dp bottom margin spaces cards
        // stacked in a vertical LinearLayout.
        GradientDrawable bg = round(Color.WHITE, dp(c, 24));
        bg.setStroke(dp(c, 1), Color.rgb(236, 237, 246));
        b.setBackground(bg);
        b.setElevation(dp(c, 2));
        b.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(0, 0, 0, dp(c, 16));
        b.setLayoutParams(p);
        return b;
    }

    public static int color(String hex, int fallback) {
        // Any parse exception returns the fallback, so bad server or config colors cannot crash a
        // screen.
        try { return Color.parseColor(hex); } catch (Exception e) { return fallback; }
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Ui.LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(c, 1)));
        return v;
    }

    /** Set LinearLayout.LayoutParams margins on an already-built view. */
    public static void margins(View v, int l, int t, int r, int b) {
        // Only LinearLayout params are changed. A view with no params or another params type is
        // left as it is.
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) v.getLayoutParams()).setMargins(l, t, r, b);
    }

    public static LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }

    public static TextView label(Context c, String text, boolean required) {
        // A required field shows " *" after its label text.
        TextView t = tv(c, text + (required ? " *" : ""), 14, TEXT, true);
        t.setPadding(0, dp(c, 10), 0, dp(c, 6));
        return t;
    }

    public static LinearLayout screen(Context c) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackgroundColor(BG);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        return b;
    }

    /** Gradient surface with a soft large bottom corner radius (header). */
    public static class HeaderBg extends GradientDrawable {
        final float radius;
        /**
         * Corner radii come in x/y pairs in the order top-left, top-right, bottom-right,
         * bottom-left. The zeros leave the top square and round only the bottom.
         */
        HeaderBg(int[] colors, float radiusPx) {
            super(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            radius = radiusPx;
            setCornerRadii(new float[]{0, 0, 0, 0, radiusPx, radiusPx, radiusPx, radiusPx});
        }
        // Soft decorative circles across the header, clipped to its rounded shape.
        @Override public void draw(android.graphics.Canvas canvas) {
            super.draw(canvas);
            android.graphics.Rect b = getBounds();
            android.graphics.Path p = new android.graphics.Path();
            // A path with the same radii clips the circles so they never spill past the rounded
            // bottom corners.
            p.addRoundRect(new android.graphics.RectF(b), new float[]{
                    0, 0, 0, 0, radius, radius, radius, radius}, android.graphics.Path.Direction.CW);
            // Saving first and restoring to this count below removes the clip, so drawing after
            // this drawable is not clipped.
            int cs = canvas.save();
            canvas.clipPath(p);
            android.graphics.Paint ct = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            ct.setColor(Color.argb(22, 255, 255, 255));
            // Positions scale with the bounds. Example: 1000x200 bounds at the origin put the
            // first circle at (120, 30) with radius 150, and the second at (950, 200) with radius
            // 120.
            canvas.drawCircle(b.left + b.width() * 0.12f, b.top + b.height() * 0.15f,
                    b.height() * 0.75f, ct);
            ct.setColor(Color.argb(16, 255, 255, 255));
            canvas.drawCircle(b.right - b.width() * 0.05f, b.bottom,
                    b.height() * 0.6f, ct);
            canvas.restoreToCount(cs);
        }
    }

    /** Consistent service tile: white, hairline border, rounded radius. */
    public static void svcTile(ImageView v, int radiusDp, int paddingDp) {
        // Applies a white tile with a 1dp border, then equal padding on all sides, both converted
        // from dp. FIT_CENTER keeps the whole image visible inside the padding.
        Context c = v.getContext();
        GradientDrawable g = round(Color.WHITE, dp(c, radiusDp));
        g.setStroke(dp(c, 1), Color.rgb(236, 237, 246));
        v.setBackground(g);
        v.setPadding(dp(c, paddingDp), dp(c, paddingDp), dp(c, paddingDp), dp(c, paddingDp));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Outline clipping stays off, so the image is not cut to the background's rounded shape.
        v.setClipToOutline(false);
    }
}
