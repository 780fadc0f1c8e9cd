/*
 * Turns whole HTML pages from the store site into model objects using regular expressions and
 * plain index searches rather than a DOM. Each public method takes a full page string and works on
 * its own, except that orderPage reuses loggedIn and csrf, and trackPage fills its TrackPage in
 * steps: status and steps are set before deliveryImages reads them. Missing markup usually leaves
 * fields null or lists empty instead of throwing, and JSON or date parse failures are swallowed.
 * Relative image URLs are made absolute against one fixed site base.
 */
package online.zenvolix.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** All HTML parsing. */
public class Parser {

    /* ----------------------------- global ----------------------------- */

    public static String csrf(String html) {
        // Matches only a lowercase hex token, and only when name comes directly before value in
        // the tag.
        return Html.match("name=\"csrf_token\" value=\"([0-9a-f]+)\"", html);
    }

    public static String userName(String html) {
        // Tries three sources in order: the heading after the greeting block, the avatar link
        // title, then the avatar aria-label. DOTALL with a lazy match lets the heading sit on a
        // later line while still taking the first h2 after the greeting.
        Matcher m = Pattern.compile("v18-home-hello.*?<h2[^>]*>(.*?)</h2>", Pattern.DOTALL).matcher(html);
        if (m.find()) {
            // Tags and the Arabic greeting word are removed so only the name is left; if nothing
            // remains, the avatar sources are tried.
            String n = m.group(1).replaceAll("<[^>]+>", "").replace("أهلاً", "").trim();
            if (!n.isEmpty()) return n;
        }
        m = Pattern.compile("v18-avatar-link[^>]*title=\"([^\"]+)\"").matcher(html);
        if (m.find()) return m.group(1).trim();
        m = Pattern.compile("class=\"v18-avatar\"[^>]*aria-label=\"([^\"]+)\"").matcher(html);
        if (m.find()) return m.group(1).trim();
        // Returns an empty string, not null, when no source matches.
        return "";
    }

    public static boolean loggedIn(String html) {
        // A logout label or a logout link id anywhere in the page is the only test for being
        // signed in.
        return html.contains("تسجيل الخروج") || html.contains("account-logout");
    }

    /* ----------------------------- catalog ----------------------------- */

    public static ArrayList<Models.Service> services(String html) {
        // Each data-name attribute starts one card, and the card's segment runs up to the next
        // data-name or the page end. For example, with names at offsets 100 and 900, the first
        // card is parsed from html[100, 900).
        ArrayList<Models.Service> list = new ArrayList<>();
        Matcher start = Pattern.compile("data-name=\"([^\"]+)\"").matcher(html);
        while (start.find()) {
            int from = start.start();
            int to = html.length();
            Matcher next = Pattern.compile("data-name=\"").matcher(html);
            if (next.find(start.end())) to = next.start();
            String seg = html.substring(from, to);
            Models.Service s = new Models.Service();
            s.name = Html.unesc(start.group(1)).trim();
            // The icon src is read from the first img tag in the segment; with no img, the whole
            // segment is searched for a src attribute.
            String img = seg.contains("<img") ? seg.substring(seg.indexOf("<img")) : seg;
            s.icon = Html.attr(img, "src");
            s.desc = Html.strip(firstGroup("<p>(.*?)</p>", seg));
            s.link = Html.match("href=\"(/service/[^\"]+)\"", seg);
            s.rating = Html.match("rating-num\">([^<]*)<", seg);
            s.badge = Html.match("service-card-badge[^>]*>([^<]*)<", seg);
            // Cuts the segment at the first nested service-card div before collecting badge spans;
            // the single badge above was already read from the uncut segment.
            int meta = seg.indexOf("<div class=\"service-card");
            if (meta > 0) seg = seg.substring(0, meta);
            Matcher b = Pattern.compile("<span class=\"service-card-badge ([^\"]*)\"([^>]*)>([^<]*)<").matcher(seg);
            while (b.find()) {
                // An inline background colour wins. Otherwise a fixed colour is chosen by badge
                // class, or an empty string for any other class. Example: class "badge-quote" with
                // no style gets the amber value.
                String color = Html.match("background:\\s*(#[0-9a-fA-F]{3,8})", b.group(2));
                String cls = b.group(1);
                if (color == null) {
                    if (cls.contains("badge-account")) color = "#1074cf";
                    else if (cls.contains("badge-quote")) color = "#b45309";
                    else color = "";
                }
                String label = Html.strip(b.group(3)).trim();
                // Badges with blank text are dropped, so a coloured but empty span adds nothing.
                if (!label.isEmpty()) s.badges.add(new String[]{label, color});
            }
            // The disabled flag comes from the nearest opening div before the attribute: the card
            // counts as disabled if the text from that div to the attribute contains is-disabled.
            int blk = html.lastIndexOf("<div", start.start());
            s.disabled = blk >= 0 && html.substring(blk, start.start()).contains("is-disabled");
            // Cards with neither a service link nor the disabled mark are discarded.
            if (s.link != null || s.disabled) list.add(s);
        }
        return list;
    }

    /**
     * A DOTALL variant used where the captured content can span lines. It returns group 1 of the
     * first match, or null.
     */
    private static String firstGroup(String pattern, String text) {
        Matcher m = Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /* ----------------------------- service page ----------------------------- */

    public static Models.OrderPage orderPage(String html) {
        Models.OrderPage p = new Models.OrderPage();
        // Login is required only when the user is not signed in and one of the two Arabic
        // login-required phrases appears.
        p.needsLogin = !loggedIn(html) && (html.contains("تتطلب حساب") || html.contains("بتحتاج تسجيل دخول"));
        p.priceAfterReview = html.contains("السعر بيتحدد بعد");
        p.serviceName = Html.match("<title>اطلب: ([^<]*)", html);
        p.csrf = csrf(html);
        String notice = firstGroup("notice-yellow notice-service\"[^>]*>.*?<div class=\"notice-body\">(.*?)</div>", html);
        if (notice != null) p.notice = Html.strip(notice).trim();
        // Takes the embedded video id from either embed host form, requiring at least six id
        // characters.
        p.videoId = Html.match("youtube(?:-nocookie)?\\.com/embed/([A-Za-z0-9_-]{6,})", html);

        // Looks for the form by id orderForm first, then by a submit-order action. With neither,
        // it returns early, so hasForm, fee, serviceId and fields keep their defaults.
        Matcher fm = Pattern.compile("<form[^>]*id=\"orderForm\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(html);
        if (!fm.find()) {
            fm = Pattern.compile("<form[^>]*action=\"submit-order[^\"]*\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(html);
            if (!fm.find()) return p;
        }
        p.hasForm = true;
        // Group 0 keeps the opening form tag as well as its body, so later searches see the whole
        // form.
        String form = fm.group(0);

        // The fee data is read from a script element anywhere in the page, not just the form. It
        // is expected to be a JSON array, and only its first object is used.
        String feeJson = firstGroup("id=\"servicesFeeData\"[^>]*>(.*?)</script>", html);
        Models.Fee fee = new Models.Fee();
        if (feeJson != null) {
            try {
                // optBoolean and optDouble give false and NaN for missing keys. isNull is true for
                // both absent and null keys, so min, max and price keep their defaults unless
                // present. A malformed or empty array stops parsing part-way and leaves the
                // earlier values set.
                JSONObject f = new JSONArray(feeJson.trim()).getJSONObject(0);
                fee.calc = f.optBoolean("calc");
                fee.fixed = f.optDouble("fixed");
                fee.percent = f.optDouble("percent");
                if (f.has("label") && !f.isNull("label")) fee.label = f.getString("label");
                if (f.has("recipient_label") && !f.isNull("recipient_label")) fee.recipientLabel = f.getString("recipient_label");
                if (!f.isNull("min")) fee.min = f.getDouble("min");
                if (!f.isNull("max")) fee.max = f.getDouble("max");
                if (!f.isNull("price")) fee.price = f.getDouble("price");
            } catch (Exception ignored) {}
        }
        // The Fee is attached even without fee data; then calc stays false, which hides
        // recipient_info below.
        p.fee = fee;
        p.serviceId = Html.match("name=\"service_id\"[^>]*value=\"(\\d+)\"", form);

        // Visits each opening input, select and textarea tag in form order; closing tags and
        // option bodies are handled separately.
        Matcher tag = Pattern.compile("<(input|select|textarea)[^>]*>", Pattern.CASE_INSENSITIVE).matcher(form);
        while (tag.find()) {
            String t = tag.group(0);
            String tname = tag.group(1).toLowerCase();
            String type = Html.attr(t, "type");
            String name = Html.attr(t, "name");
            String id = Html.attr(t, "id");
            // Unnamed, hidden, id, token, terms and amount inputs are not shown as user fields;
            // recipient_info is shown only when the fee is calculated.
            if (name == null) continue;
            if ("hidden".equals(type)) continue;
            if ("service_id".equals(name)) continue;
            if ("csrf_token".equals(name)) continue;
            if ("terms_agreed".equals(name)) continue;
            if ("transfer_amount".equals(name)) continue;
            if ("recipient_info".equals(name) && !fee.calc) continue;

            Models.Field fld = new Models.Field();
            fld.name = name;
            // Falls back to the name so label and notice lookups still have a key.
            fld.id = id != null ? id : name;
            if ("select".equals(tname)) type = "select";
            else if ("textarea".equals(tname)) type = "textarea";
            else if (type == null) type = "text";
            fld.type = type;
            // A plain substring test on the whole tag, so any attribute text containing "required"
            // marks the field required.
            fld.required = t.contains("required");
            fld.placeholder = Html.attr(t, "placeholder");
            fld.accept = Html.attr(t, "accept");
            String value = Html.attr(t, "value");
            if (value != null) fld.value = value;
            fld.label = labelFor(form, fld.id);
            fld.notice = noticeFor(form, fld.id);

            // explicit show-condition from the form (custom fields), as JSON
            Matcher cf = Pattern.compile("^customfields\\[([^\\]]+)\\]$").matcher(name);
            if (cf.find()) {
                Matcher div = Pattern.compile(
                        "<div[^>]*data-cf-key=\"" + Pattern.quote(cf.group(1)) + "\"[^>]*>").matcher(form);
                if (div.find()) {
                    String json = Html.attr(div.group(0), "data-v18-showif");
                    if (json != null && !json.isEmpty()) {
                        try {
                            JSONObject o = new JSONObject(Html.unesc(json));
                            fld.showKey = o.optString("key", null);
                            JSONArray vs = o.optJSONArray("values");
                            if (vs != null) for (int i = 0; i < vs.length(); i++) fld.showValues.add(vs.optString(i));
                        } catch (Exception ignored) {}
                    }
                }
            }
            // Runs after the custom-field step, so an empty label falls back to the placeholder,
            // then to the field name.
            if (fld.label == null || fld.label.isEmpty()) fld.label = fld.placeholder != null ? fld.placeholder : fld.name;

            if ("select".equals(tname)) {
                // The tag loop sees only the opening select tag, so the full element is found
                // again by name to read its options. Only options with a value attribute are
                // taken, as pairs of unescaped value and stripped text.
                Matcher sel = Pattern.compile(
                        "<select[^>]*name=\"" + Pattern.quote(name) + "\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(form);
                if (sel.find()) {
                    Matcher opt = Pattern.compile("<option[^>]*value=\"([^\"]*)\"[^>]*>(.*?)</option>", Pattern.DOTALL)
                            .matcher(sel.group(1));
                    while (opt.find()) {
                        fld.options.add(new String[]{Html.unesc(opt.group(1)), Html.strip(opt.group(2))});
                    }
                }
            }
            p.fields.add(fld);
        }
        return p;
    }

    /**
     * Collects every yellow field notice between this field's label and the next label (or the
     * form end), joined by newlines. Returns null when the label or any non-empty notice is
     * missing.
     */
    private static String noticeFor(String form, String fieldId) {
        if (fieldId == null) return null;
        Matcher lab = Pattern.compile("<label[^>]*for=\"" + Pattern.quote(fieldId) + "\"").matcher(form);
        if (!lab.find()) return null;
        int start = lab.start();
        Matcher next = Pattern.compile("<label[^>]*for=\"").matcher(form);
        int end = form.length();
        // The next-label search starts after this label's for attribute, so the same label is not
        // found again.
        String region = form.substring(start, next.find(lab.end()) ? next.start() : end);
        Matcher body = Pattern.compile("notice-yellow notice-field\"[^>]*>.*?<div class=\"notice-body\">(.*?)</div>",
                Pattern.DOTALL).matcher(region);
        StringBuilder out = new StringBuilder();
        while (body.find()) {
            String t = Html.strip(body.group(1)).trim();
            if (!t.isEmpty()) {
                if (out.length() > 0) out.append("\n");
                out.append(t);
            }
        }
        return out.length() == 0 ? null : out.toString();
    }

    private static String labelFor(String form, String id) {
        if (id == null) return null;
        Matcher m = Pattern.compile("<label[^>]*for=\"" + Pattern.quote(id) + "\"[^>]*>(.*?)</label>", Pattern.DOTALL).matcher(form);
        // Asterisks are removed anywhere in the label, not only at the end.
        if (m.find()) return Html.strip(m.group(1)).replace("*", "").trim();
        return null;
    }

    /* ----------------------------- pay page ----------------------------- */

    public static Models.PayPage payPage(String html) {
        Models.PayPage p = new Models.PayPage();
        // Token, order code, amount and methods are read only inside the submit-payment form. Each
        // method option becomes a pair of unescaped value and stripped text.
        Matcher fm = Pattern.compile("<form[^>]*action=\"submit-payment[^\"]*\"[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(html);
        if (fm.find()) {
            String form = fm.group(0);
            p.csrf = Html.match("name=\"csrf_token\" value=\"([0-9a-f]+)\"", form);
            p.orderCode = Html.match("name=\"order_code\" value=\"(\\d+)\"", form);
            p.amount = Html.match("name=\"amount\"[^>]*value=\"([^\"]*)\"", form);
            Matcher sel = Pattern.compile("<select[^>]*name=\"method\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(form);
            if (sel.find()) {
                Matcher opt = Pattern.compile("<option[^>]*value=\"([^\"]+)\"[^>]*>(.*?)</option>", Pattern.DOTALL).matcher(sel.group(1));
                while (opt.find()) p.methods.add(new String[]{Html.unesc(opt.group(1)), Html.strip(opt.group(2))});
            }
        }
        // Without a form value, the order code is the first run of six or more digits in the
        // title.
        if (p.orderCode == null) p.orderCode = Html.match("<title>[^0-9]*([0-9]{6,})", html);

        // transfer targets: a 01XXXXXXXXX line preceded by a short descriptor line without long digit runs
        String[] lines = Html.lines(html);
        // Starts at 1 so every candidate has a previous line. A target is a line of exactly 11
        // digits starting with 01, with the line above it shorter than 40 characters and holding
        // no run of six digits. The pair stored is that line above, then the number.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].matches("^01\\d{9}$")) {
                String prev = lines[i - 1];
                if (prev.length() < 40 && !prev.matches(".*\\d{6,}.*")) {
                    p.targets.add(new String[]{prev, lines[i]});
                }
            }
        }
        return p;
    }

    /* ----------------------------- track page ----------------------------- */

    public static Models.TrackPage trackPage(String html, String code) {
        Models.TrackPage p = new Models.TrackPage();
        // The code passed in is kept unless the page shows its own code element.
        p.code = code;
        p.canRate = html.contains("submit-rating.php");
        String c = Html.match("class=\"code\">\\s*(\\d+)\\s*<", html);
        if (c != null) p.code = c;
        // The order counts as not found if one of three Arabic not-found phrases appears, or if
        // none of the status pill, code element or stage items are present.
        p.notFound = html.contains("مفيش طلب بالكود") || html.contains("الطلب مش موجود")
                || html.contains("لم يتم العثور") || (!html.contains("status-pill") && !html.contains("class=\"code\"") && !html.contains("stage-item"));

        // The status is the text after the pill's opening tag. Example: `<span
        // class="status-pill"><span class="dot"></span>Done</span>`: the first closing span ends
        // the inner one, and that text contains "<", so the end moves to the next closing span,
        // giving "Done". With no closing span, at most 200 characters are taken.
        int sp = html.indexOf("status-pill");
        if (sp >= 0) {
            int open = html.indexOf('>', sp);
            if (open >= 0) {
                int close = html.indexOf("</span>", open);
                // a nested tag inside the pill: extend to the following </span>
                if (close >= 0 && html.substring(open + 1, close).contains("<")) {
                    int c2 = html.indexOf("</span>", close + 7);
                    if (c2 >= 0) close = c2;
                } else if (close < 0) {
                    close = Math.min(html.length(), open + 200);
                }
                p.status = Html.strip(html.substring(open + 1, close));
            }
        }
        // Removes the bullet glyph the pill shows next to the status.
        if (p.status != null) p.status = p.status.replace("●", "").trim();

        p.payLink = Html.match("href=\"(pay\\.php\\?code=\\d+)\"", html);

        // info rows: label line then value line
        String[] labels = {"الخدمة", "الاسم", "المبلغ المطلوب", "الصافي اللي هيوصل", "تفاصيل الرسوم", "وسيلة الدفع", "رقم العملية"};
        // An info row is a line exactly equal to a known label, followed by its value on the next
        // line. The loop stops one line early so i+1 exists, and only the first value per label is
        // kept.
        String[] lines = Html.lines(html);
        for (int i = 0; i < lines.length - 1; i++) {
            for (String lab : labels) {
                if (lines[i].equals(lab)) {
                    boolean dup = false;
                    for (String[] d : p.details) if (d[0].equals(lab)) { dup = true; break; }
                    if (!dup) p.details.add(new String[]{lab, lines[i + 1]});
                }
            }
        }

        // stages (li.is-done / is-current / todo)
        Matcher li = Pattern.compile(
                "<li class=\"([^\"]*)\"[^>]*>\\s*<span class=\"ts-dot\">(.*?)</span>\\s*<span class=\"ts-txt\">(.*?)</span>",
                Pattern.DOTALL).matcher(html);
        while (li.find()) {
            String cls = li.group(1);
            String state = cls.contains("is-done") ? "done" : cls.contains("is-current") ? "current" : "todo";
            p.steps.add(new String[]{Html.strip(li.group(3)), state});
        }

        // Reads the stage colour CSS variable, accepting only 3 to 6 hex digits.
        p.stageColor = Html.match("--stage-color:\\s*(#[0-9a-fA-F]{3,6})", html);

        // Must stay after status and steps are filled, because deliveryImages uses both to decide
        // whether the order was delivered.
        p.images = deliveryImages(html, p);

        // "محتاجين منك مستند" = documents the user is asked to upload
        p.docs = requestedDocs(html);

        // images of each timeline stage, and the time shown for the stage
        p.stageImages = stageImages(html);
        // Only the first stage-time span is used. The dash is replaced by a space and whitespace
        // is collapsed so the date and 12-hour AM/PM time match the US-locale pattern; a failed
        // parse leaves createdMs unset.
        String stageTime = Html.match("class=\"stage-time\"[^>]*>(.*?)</span>", html);
        if (stageTime != null) {
            try {
                p.createdMs = new SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.US)
                        .parse(Html.strip(stageTime).replace("—", " ").replaceAll("\\s+", " ").trim()).getTime();
            } catch (Exception ignored) {}
        }
        return p;
    }

    /* ----------------------------- errors ----------------------------- */

    public static ArrayList<String> errors(String html) {
        // Field-error spans come first, then alert-class elements, without duplicates. Alert text
        // runs only up to the first closing tag, and alerts of 300 characters or more are dropped.
        ArrayList<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<span class=\"field-error\"[^>]*>(.*?)</span>", Pattern.DOTALL).matcher(html);
        while (m.find()) {
            String t = Html.strip(m.group(1));
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        m = Pattern.compile("class=\"[^\"]*alert[^\"]*\"[^>]*>(.*?)</", Pattern.DOTALL).matcher(html);
        while (m.find()) {
            String t = Html.strip(m.group(1));
            if (!t.isEmpty() && t.length() < 300 && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /**
     * Every image in the stage timeline, per stage, in page order. Falls back to
     * image links when a stage has no inline image.
     */
    public static ArrayList<String[]> stageImages(String html) {
        // Each stage block runs from one stage-item class to the next. The last block ends at the
        // footer when one follows. Only text from stage-body on is searched, and the stage name is
        // the first h4 there, or empty.
        ArrayList<String[]> out = new ArrayList<>(); // {stage, url, alt}
        int pos = 0;
        while (true) {
            int start = html.indexOf("class=\"stage-item", pos);
            if (start < 0) break;
            // Moving pos past the current marker lets the next search find the following stage,
            // even when this block is skipped by the continue below.
            pos = start + 10;
            int next = html.indexOf("class=\"stage-item", pos);
            int end = next < 0 ? html.length() : next;
            int footer = html.indexOf("<footer", start);
            if (next < 0 && footer > 0) end = footer;
            String block = html.substring(start, end);
            int body = block.indexOf("stage-body");
            if (body < 0) continue;
            String bodyPart = block.substring(body);
            String stage = Html.strip(Html.match("<h4[^>]*>(.*?)</h4>", bodyPart) == null ? ""
                    : Html.match("<h4[^>]*>(.*?)</h4>", bodyPart));
            boolean got = false;
            Matcher im = Pattern.compile("<img\\b[^>]*>", Pattern.DOTALL).matcher(bodyPart);
            while (im.find()) {
                String tag = im.group();
                String src = Html.match("src=\"([^\"]+)\"", tag);
                // A missing src or an inline data placeholder falls back to data-src; if that is
                // also absent or a data URI, the image is skipped.
                if (src == null || src.startsWith("data:")) src = Html.match("data-src=\"([^\"]+)\"", tag);
                if (src == null || src.startsWith("data:")) continue;
                String u = absUrl(Html.unesc(src));
                String alt = Html.match("alt=\"([^\"]*)\"", tag);
                // A blank alt is replaced by a fixed Arabic caption.
                out.add(new String[]{stage, u, (alt == null || alt.trim().isEmpty()) ? "صورة" : alt.trim()});
                got = true;
            }
            if (!got) {
                // Used only when the stage has no usable img: links to jpg, jpeg, png, webp or gif
                // files, with an optional query string, are listed instead.
                Matcher a = Pattern.compile("<a\\b[^>]*href=\"([^\"]+\\.(?:jpe?g|png|webp|gif)(?:\\?[^\"]*)?)\"",
                        Pattern.CASE_INSENSITIVE).matcher(bodyPart);
                while (a.find()) out.add(new String[]{stage, absUrl(Html.unesc(a.group(1))), "صورة"});
            }
        }
        return out;
    }

    /**
     * Protocol-relative URLs get https. Root-relative paths are prefixed with the site base, and
     * other relative paths are joined with a slash. Anything starting with http, including https,
     * is returned unchanged. Example: "/u/a.png" becomes base + "/u/a.png".
     */
    static String absUrl(String u) {
        if (u.startsWith("//")) return "https:" + u;
        if (u.startsWith("/")) return "https://store.example" + u;
        if (!u.startsWith("http")) return "https://store.example/" + u;
        return u;
    }

    /**
     * "محتاجين منك مستند: …" cards on the track page (v18-docs), each with an
     * optional upload form. Returns an empty list when the section is missing.
     */
    public static ArrayList<Models.Doc> requestedDocs(String html) {
        ArrayList<Models.Doc> out = new ArrayList<>();
        // The section ends at the next order-panel div, or after at most 12000 characters when no
        // panel follows.
        int s = html.indexOf("id=\"v18-docs\"");
        if (s < 0) return out;
        int e = html.indexOf("<div class=\"order-panel\"", s);
        String sec = html.substring(s, e < 0 ? Math.min(html.length(), s + 12000) : e);
        // Splitting on the card class followed by a space or quote avoids splitting at
        // v18-doc-state. Piece 0 is the text before the first card and is skipped.
        String[] cards = sec.split("<div class=\"v18-doc[ \"]", -1);
        for (int i = 1; i < cards.length; i++) {
            String c = cards[i];
            Models.Doc d = new Models.Doc();
            String h = Html.match("<h4[^>]*>(.*?)</h4>", c);
            // A card without an h4 title is ignored.
            if (h == null) continue;
            // Removes an optional clip emoji and the Arabic request prefix with its colon, leaving
            // just the document title.
            d.title = Html.strip(h).replaceFirst("^\\s*📎?\\s*محتاجين منك مستند\\s*:?\\s*", "").trim();
            String st = Html.match("class=\"v18-doc-state\"[^>]*>(.*?)</div>", c);
            d.state = st != null ? Html.strip(st) : "";
            Matcher fm = Pattern.compile("<form[^>]*>", Pattern.DOTALL).matcher(c);
            // Upload details are read only when the card has both a form tag and a file input.
            if (fm.find() && c.contains("type=\"file\"")) {
                String tag = fm.group();
                d.action = Html.match("action=\"([^\"]+)\"", tag);
                d.csrf = Html.match("name=\"csrf_token\"[^>]*value=\"([^\"]*)\"", c);
                d.orderCode = Html.match("name=\"order_code\"[^>]*value=\"([^\"]*)\"", c);
                d.requestId = Html.match("name=\"request_id\"[^>]*value=\"([^\"]*)\"", c);
                // file field name: <input type="file" name="X"> in either attr order
                String fileName = Html.match("<input[^>]*type=\"file\"[^>]*name=\"([^\"]+)\"", c);
                if (fileName == null) fileName = Html.match("<input[^>]*name=\"([^\"]+)\"[^>]*type=\"file\"", c);
                if (fileName != null) d.fileField = fileName;
                d.accept = Html.match("accept=\"([^\"]+)\"", c);
                // Upload is allowed only when action, token and request id were all found; the
                // order code and file field are not required.
                d.canUpload = d.action != null && d.csrf != null && d.requestId != null;
            }
            StringBuilder note = new StringBuilder();
            // The note is built from card lines outside the form. Blank lines, lines containing
            // the title, the state line, lines starting with JPG, and lines with no letter or
            // digit are skipped.
            for (String l : Html.lines(c.replaceAll("(?s)<form.*?</form>", " "))) {
                l = l.trim();
                if (l.isEmpty() || l.contains(d.title) || l.equals(d.state)) continue;
                if (l.startsWith("JPG") || !l.matches("(?s).*[\\p{L}\\p{N}].*")) continue;
                if (note.length() > 0) note.append("\n");
                note.append(l);
            }
            d.note = note.toString();
            out.add(d);
        }
        return out;
    }

    /**
     * Delivery images on the track page, searched in the part before
     * "رسائل الطلب" (or before the footer), skipping receipts and site graphics.
     */
    public static ArrayList<String[]> deliveryImages(String html, Models.TrackPage p) {
        ArrayList<String[]> out = new ArrayList<>();
        // The search region ends at the messages heading, else at the footer, else at the page
        // end; a marker at offset 0 is treated as absent.
        int msgStart = html.indexOf("رسائل الطلب</h3>");
        int end = html.indexOf("<footer");
        int regionStart = msgStart > 0 ? msgStart : (end > 0 ? end : html.length());
        // images after the stage ledger count as candidates even without zoom
        int ledger = html.indexOf("stage-ledger");
        // The order counts as delivered if the status has the Arabic delivered phrase, if the last
        // step is done, or if the last step is current and its text mentions delivery.
        boolean delivered = p.status != null && p.status.contains("تم التسليم");
        if (!p.steps.isEmpty()) {
            String[] last = p.steps.get(p.steps.size() - 1);
            if ("done".equals(last[1]) || ("current".equals(last[1]) && last[0].contains("التسليم"))) delivered = true;
        }
        // The matcher runs on a prefix starting at offset 0, so im.start() values are also offsets
        // into html, which lets the ledger comparison and context slice use them directly.
        Matcher im = Pattern.compile("<img\\b[^>]*>", Pattern.DOTALL).matcher(html.substring(0, regionStart));
        while (im.find()) {
            String tag = im.group();
            String src = Html.match("src=\"([^\"]+)\"", tag);
            if (src == null || src.startsWith("data:")) continue;
            String low = src.toLowerCase();
            // Site graphics are recognised only by words in the src path.
            if (low.contains("branding") || low.contains("logo") || low.contains("icon") || low.contains("avatar")) continue;
            // only zoomable images or images after the stage ledger are considered
            boolean zoomable = tag.contains("zoomable");
            boolean inLedger = ledger >= 0 && im.start() > ledger;
            if (!zoomable && !inLedger) continue;
            // Uses up to 500 characters before the tag plus the alt text as context. Receipt or
            // payment-proof wording there excludes the image even after delivery.
            String ctx = html.substring(Math.max(0, im.start() - 500), im.start());
            String alt = Html.match("alt=\"([^\"]*)\"", tag);
            String around = ctx + " " + (alt == null ? "" : alt);
            if (around.contains("إيصال") || around.contains("إثبات الدفع") || around.toLowerCase().contains("receipt")) continue;
            // Once delivered, every remaining candidate is kept; before that, the context must
            // mention delivery.
            boolean inCards = delivered
                    || around.contains("تسليم") || around.toLowerCase().contains("deliver");
            if (!inCards) continue;
            // Applies the same absolute-URL rules as absUrl.
            String u = Html.unesc(src);
            if (u.startsWith("//")) u = "https:" + u;
            else if (u.startsWith("/")) u = "https://store.example" + u;
            else if (!u.startsWith("http")) u = "https://store.example/" + u;
            boolean dup = false;
            // Duplicate URLs are dropped, keeping the first alt text.
            for (String[] d : out) if (d[0].equals(u)) { dup = true; break; }
            if (!dup) out.add(new String[]{u, alt == null || alt.trim().isEmpty() ? "صورة التسليم" : alt.trim()});
        }
        return out;
    }

    /* ----------------------------- order messages ----------------------------- */

    /**
     * The chat region inside "رسائل الطلب": {side, text, time, image} messages
     * where side is "me" (flex-end) or "them" (flex-start), in page order.
     * Scoped between the marker and the next form.
     */
    public static ArrayList<String[]> orderMessages(String html) {
        ArrayList<String[]> out = new ArrayList<>();
        int start = html.indexOf("رسائل الطلب</h3>");
        if (start < 0) return out;
        // The chat region starts at the first column flex container after the heading. It ends at
        // the next form, or the page end if there is none. A container found after that form means
        // no chat, so the list stays empty.
        int end = html.indexOf("<form", start);
        int chat = html.indexOf("flex-direction:column", start);
        if (chat < 0 || (end > 0 && chat > end)) return out;
        String region = html.substring(chat, end > 0 ? end : html.length());
        // Each bubble runs from its align-self value to the next align-self or the region end. The
        // lookahead leaves the next marker unconsumed so that bubble is matched too.
        Matcher bm = Pattern.compile("align-self:(flex-end|flex-start)[^\"]*\">(.*?)(?=align-self:|$)", Pattern.DOTALL).matcher(region);
        while (bm.find()) {
            String side = "flex-end".equals(bm.group(1)) ? "me" : "them";
            String b = bm.group(2);
            Matcher divs = Pattern.compile("<div[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(b);
            // The first div in a bubble is the text and the second is the time; the second find
            // continues after the first. A missing div gives an empty string.
            String text = divs.find() ? Html.strip(divs.group(1)) : "";
            String time = divs.find() ? Html.strip(divs.group(1)) : "";
            String img = Html.match("<img[^>]*src=\"([^\"]+)\"", b);
            // Bubbles with neither a time nor an image are skipped. The image src is stored as
            // found, not made absolute.
            if (time.isEmpty() && img == null) continue;
            out.add(new String[]{side, text, time, img == null ? "" : img});
        }
        return out;
    }

    /* ----------------------------- register ----------------------------- */

    public static ArrayList<Models.Field> registerFields(String html) {
        ArrayList<Models.Field> out = new ArrayList<>();
        int fs = html.indexOf("action=\"account-register.php\"");
        if (fs < 0) return out;
        int fe = html.indexOf("</form>", fs);
        // The form text runs from the register action attribute to the first closing form tag, or
        // the page end.
        String form = html.substring(fs, fe < 0 ? html.length() : fe);

        Matcher tag = Pattern.compile("<(input|select|textarea)\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(form);
        java.util.List<int[]> labels = new ArrayList<>(); // [pos, fieldIndex]
        java.util.List<Models.Field> fields = new ArrayList<>();
        java.util.List<Integer> tagEnd = new ArrayList<>();
        while (tag.find()) {
            String tname = tag.group(1).toLowerCase();
            String a = tag.group(2);
            String name = fattr(a, "name");
            // For select and textarea the tag name is the type. For input a missing type becomes
            // text, and all types are lowercased.
            String type = tname.equals("input") ? fattr(a, "type") : tname;
            if (type == null || type.isEmpty()) type = "text";
            type = type.toLowerCase();
            if (name == null || name.isEmpty()) continue;
            // Token, hidden, submit and button inputs are not shown as fields.
            if (name.equals("csrf_token") || type.equals("hidden") || type.equals("submit") || type.equals("button")) continue;
            Models.Field f = new Models.Field();
            f.name = name;
            f.id = fattr(a, "id");
            f.type = type;
            // Unlike orderPage, required must be a standalone attribute token, so names that only
            // contain the word do not count.
            f.required = Pattern.compile("(^|\\s)required(\\s|=|/|$)").matcher(a).find();
            f.placeholder = fattr(a, "placeholder");
            // The hint holds the raw minlength value, if any.
            f.hint = fattr(a, "minlength");
            if (tname.equals("select")) {
                int selEnd = form.indexOf("</select>", tag.end());
                String inner = form.substring(tag.end(), selEnd < 0 ? form.length() : selEnd);
                Matcher opt = Pattern.compile("<option\\b([^>]*)>(.*?)</option>", Pattern.DOTALL).matcher(inner);
                while (opt.find()) {
                    // Options are read up to the next closing select tag. An option without a
                    // value attribute gets an empty string value.
                    f.options.add(new String[]{fattr(opt.group(1), "value") == null ? "" : fattr(opt.group(1), "value"),
                            Html.strip(opt.group(2)).trim()});
                }
            }
            if (f.id != null) {
                Matcher lab = Pattern.compile("<label[^>]*for=\"" + Pattern.quote(f.id) + "\"[^>]*>(.*?)</label>", Pattern.DOTALL).matcher(form);
                if (lab.find()) {
                    f.label = Html.strip(lab.group(1)).trim();
                    // Stores the label position with the index this field is about to get, since
                    // it is added to fields below.
                    labels.add(new int[]{lab.start(), fields.size()});
                }
            }
            if (f.label == null) f.label = f.placeholder != null ? f.placeholder : name;
            // Only a trailing asterisk and the spaces around it are removed.
            f.label = f.label.replaceAll("\\s*\\*\\s*$", "");
            fields.add(f);
            tagEnd.add(tag.end());
        }
        // a field's notice sits between its label and the next label
        Collections.sort(labels, (x, y) -> Integer.compare(x[0], y[0]));
        for (int k = 0; k < labels.size(); k++) {
            int from = labels.get(k)[0];
            int to = k + 1 < labels.size() ? labels.get(k + 1)[0] : form.length();
            String seg = form.substring(from, to);
            Matcher nb = Pattern.compile("notice-body\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(seg);
            if (nb.find()) {
                String t = Html.strip(nb.group(1)).trim();
                if (!t.isEmpty()) fields.get(labels.get(k)[1]).notice = t;
            }
        }
        out.addAll(fields);
        return out;
    }

    /**
     * The attribute name must start the text or follow whitespace, so data-name does not match
     * name. Matching is case-insensitive, and null means the attribute is absent.
     */
    static String fattr(String a, String name) {
        Matcher m = Pattern.compile("(?:^|\\s)" + name + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(a);
        return m.find() ? m.group(1) : null;
    }

    public static ArrayList<String> registerExtraFields(String html) {
        ArrayList<String> out = new ArrayList<>();
        // Scans the whole page, not just the form, for names starting with ef_, keeping first-seen
        // order without duplicates.
        Matcher m = Pattern.compile("name=\"(ef_[^\"]+)\"").matcher(html);
        while (m.find()) if (!out.contains(m.group(1))) out.add(m.group(1));
        return out;
    }
}
