package online.zenvolix.app;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small HTML helpers used by the parsers and screens. */
public class Html {

    /** First group of regex in text (dot matches newlines), or null. */
    public static String match(String regex, String text) {
        if (text == null) return null;
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Text without tags and with entities decoded, trimmed. */
    public static String strip(String html) {
        if (html == null) return null;
        return unesc(html.replaceAll("(?s)<[^>]*>", "")).trim();
    }

    /** Named and numeric entities decoded. */
    public static String unesc(String s) {
        if (s == null || s.indexOf('&') < 0) return s;
        Matcher m = Pattern.compile("&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), r;
            try {
                if (e.startsWith("#x") || e.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                else switch (e) {
                    case "amp": r = "&"; break;
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    case "nbsp": r = "\u00A0"; break;
                    default: r = m.group(0);
                }
            } catch (IllegalArgumentException bad) { r = m.group(0); }
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The value of attribute name in tag, as written, or null. */
    public static String attr(String tag, String name) {
        if (tag == null) return null;
        Matcher m = Pattern.compile("[\\s<]" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')",
                Pattern.CASE_INSENSITIVE).matcher(tag);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    /** The page's text lines: block tags and br break lines; trimmed, empty lines dropped. */
    public static String[] lines(String html) {
        if (html == null) return new String[0];
        String t = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", "\n")
                .replaceAll("(?is)</?(p|div|br|li|ul|ol|h[1-6]|tr|td|th|table|section|article|header|footer|main"
                        + "|nav|form|label|dl|dt|dd|blockquote|pre|hr|option|button|figure|figcaption|title)\\b[^>]*>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        ArrayList<String> out = new ArrayList<>();
        for (String l : t.split("\n")) {
            l = strip(l).replaceAll("\\s+", " ");
            if (!l.isEmpty()) out.add(l);
        }
        return out.toArray(new String[0]);
    }
}
