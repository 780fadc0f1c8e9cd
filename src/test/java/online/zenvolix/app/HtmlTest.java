/*
 * Unit tests for Html's text helpers on small fixed strings: first-group regex matching, entity
 * decoding and tag stripping, attribute reading, and splitting a page into its visible lines.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HtmlTest {
    @Test
    public void matchGivesTheFirstGroupAcrossLines() {
        // The expected b, newline, c shows that the match must cross line breaks; the lazy group
        // stops at the first closing tag.
        assertEquals("b\nc", Html.match("<p>(.*?)</p>", "a<p>b\nc</p><p>d</p>"));
        assertNull(Html.match("<p>(.*?)</p>", "none"));
        assertNull(Html.match("(x)", null));
    }

    @Test
    public void stripAndUnescDecodeNamedAndNumericEntities() {
        assertEquals("a & b <c> \"d\" é é", Html.unesc("a &amp; b &lt;c&gt; &quot;d&quot; &#233; &#xE9;"));
        // An entity that is not known is left exactly as written.
        assertEquals("&bogus; stays", Html.unesc("&bogus; stays"));
        assertEquals("Hi there\n & you", Html.strip(" <p>Hi <b>there</b>\n &amp; you</p>"));
        assertEquals("<b>", Html.strip("&lt;b&gt;"));
        assertNull(Html.strip(null));
    }

    @Test
    public void attrReadsOnlyTheNamedAttribute() {
        // data-src must not be taken for src; an empty value gives an empty string, while a
        // missing attribute gives null.
        String tag = "<img data-src=\"x.png\" src='y.png' alt=\"\">";
        assertEquals("y.png", Html.attr(tag, "src"));
        assertEquals("", Html.attr(tag, "alt"));
        assertNull(Html.attr(tag, "title"));
    }

    @Test
    public void linesBreakAtBlocksAndDropEmptyOnes() {
        String html = "<head><title>t</title><script>var x=1;</script></head><div>الخدمة</div><div> كروت <b>هدايا</b> </div>"
                + "<p>01012345678<br>فودافون كاش</p><span>a</span><span>b</span><div>  </div>";
        // Head, title and script text are dropped, inline tags join into their block, br breaks a
        // line, adjacent spans run together, and blank blocks vanish.
        assertArrayEquals(new String[]{"الخدمة", "كروت هدايا", "01012345678", "فودافون كاش", "ab"}, Html.lines(html));
    }
}
