/*
 * Unit tests for OrderScreen's static rules: the fee formula, when a conditional field is visible,
 * and which validation message check returns first. Fields are built by hand through field, with
 * the label set to the name, so each message ends with the field's name.
 */
package online.zenvolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class OrderRulesTest {
    @Test
    public void feeIsPercentPlusFixedWithinItsBounds() {
        Models.Fee f = new Models.Fee();
        f.percent = 2.5; f.fixed = 5; f.min = 10.0; f.max = 200.0;
        // 1000 × 2.5% + 5 = 30, inside 10..200. For 100 the sum is 2.5 + 5 = 7.5, raised to the
        // minimum of 10. For 100000 the sum is 2505, cut to the maximum of 200.
        assertEquals(30, OrderScreen.fee(f, 1000), 1e-9);
        assertEquals(10, OrderScreen.fee(f, 100), 1e-9);
        assertEquals(200, OrderScreen.fee(f, 100000), 1e-9);
        f.min = null; f.max = null; f.fixed = Double.NaN;
        // With no bounds and a NaN fixed part, 100 gives just the 2.5 percent, so NaN counts as no
        // fixed fee.
        assertEquals(2.5, OrderScreen.fee(f, 100), 1e-9);
    }

    static Models.Field field(String type, String name, boolean required) {
        Models.Field f = new Models.Field();
        f.type = type; f.name = name; f.label = name; f.required = required;
        return f;
    }

    @Test
    public void conditionalFieldShowsOnlyForItsValues() {
        Models.Field addr = field("textarea", "customfields[address]", true);
        // showKey holds the bare key kind, yet the values are read under customfields[kind].
        addr.showKey = "kind";
        addr.showValues.add("printed");
        HashMap<String, String> v = new HashMap<>();
        v.put("customfields[kind]", "digital");
        assertFalse(OrderScreen.visible(addr, v));
        v.put("customfields[kind]", "printed");
        assertTrue(OrderScreen.visible(addr, v));
        // A field with no showKey is visible even when no values are set.
        assertTrue(OrderScreen.visible(field("text", "name", true), new HashMap<>()));
    }

    @Test
    public void checksNameTheFirstFieldThatFails() {
        ArrayList<Models.Field> fs = new ArrayList<>();
        Models.Field hidden = field("text", "customfields[address]", true);
        hidden.showKey = "kind";
        hidden.showValues.add("printed");
        // The required address stays hidden because kind is unset, so check must skip it.
        fs.add(hidden);
        fs.add(field("email", "email", false));
        fs.add(field("tel", "phone", true));
        fs.add(field("number", "qty", false));
        fs.add(field("file", "ref", true));
        HashMap<String, String> v = new HashMap<>();
        HashMap<String, OrderScreen.FilePick> files = new HashMap<>();
        v.put("email", "");
        v.put("phone", "");
        // Failures come in field order, and each fix exposes the next one: an empty required
        // phone, a bad email, a quantity that is not a number, then a missing file. An empty
        // optional email passes.
        assertEquals("املا الخانة دي: phone", OrderScreen.check(fs, v, files));
        v.put("phone", "01012345678");
        v.put("email", "not-mail");
        assertEquals("الإيميل مش صحيح: email", OrderScreen.check(fs, v, files));
        v.put("email", "a@b.co");
        v.put("qty", "2x");
        assertEquals("اكتب رقم بس: qty", OrderScreen.check(fs, v, files));
        v.put("qty", "2");
        assertEquals("املا الخانة دي: ref", OrderScreen.check(fs, v, files));
        // Any FilePick entry under the field's name satisfies a required file field.
        files.put("ref", new OrderScreen.FilePick());
        assertNull(OrderScreen.check(fs, v, files));
    }
}
