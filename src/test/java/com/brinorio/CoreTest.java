/*
 * Unit tests of core helpers: JSON round trips, UUID text and byte forms, XML source positions and
 * error collection, identity-number checks and version ordering.
 */
package com.brinorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.util.IdUtils;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CoreTest {
    @Test
    public void jsonKeepsNullsNumbersAndOrder() throws Exception {
        Map<String, Object> map = JourneyJSON.orderedMap();
        map.put("b", null);
        map.put("a", Arrays.asList(1, 2.5, "x"));
        String json = JourneyJSON.encode(map);
        // Key order follows insertion, a null value is written rather than dropped, and the
        // integer keeps no decimal point.
        assertEquals("{\"b\":null,\"a\":[1,2.5,\"x\"]}", json);
        Map<String, Object> back = JourneyJSON.mapFrom(json);
        assertTrue(back.containsKey("b"));
        assertNull(back.get("b"));
        List<?> list = (List<?>) back.get("a");
        assertEquals(1, ((Number) list.get(0)).intValue());
        assertEquals(2.5, ((Number) list.get(1)).doubleValue(), 0);
        try {
            // A top-level array is rejected with an IOException because mapFrom needs an object.
            JourneyJSON.mapFrom("[1]");
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void uuidTextAndBytes() {
        assertNull(UUID.from((String) null));
        UUID id = UUID.create();
        assertEquals(id, UUID.from(id.getBytes()));
        assertEquals(id, UUID.from(id.toString()));
        try {
            UUID.from("not-a-uuid");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void xmlPositionsAndErrors() throws Exception {
        Document doc = XmlHelper.parse(new ByteArrayInputStream("<a>\n<b/>\n</a>".getBytes()), "views.xml");
        assertTrue(XmlHelper.getErrors(doc).isEmpty());
        Element b = new ElementIterator(doc.getDocumentElement(), "b").iterator().next();
        // While the tracer holds b's position, CodeError prefixes its message with it; clear runs
        // in finally so a failing assertion cannot leave the position on this thread for later
        // tests.
        ParseTracer.setSourcePosition(b);
        try {
            assertEquals("views.xml:2: bad", new CodeError("bad").getMessage());
        } finally {
            ParseTracer.clear();
        }
        assertEquals("bad", new CodeError("bad").getMessage());

        Document broken = XmlHelper.parse(new ByteArrayInputStream("<a><b></a>".getBytes()), "schema.xml");
        // The unclosed b is a fatal parse error, recorded once in the list instead of thrown.
        assertEquals(1, XmlHelper.getErrors(broken).size());
    }

    @Test
    public void southAfricanIdNumbers() {
        assertTrue(IdUtils.parse("8001015009087").isValid());
        assertFalse(IdUtils.parse("8001015009088").isValid()); // check digit
        // The date part fails here, since non-lenient parsing allows no month 13.
        assertFalse(IdUtils.parse("8013015009082").isValid()); // month 13
    }

    @Test
    public void versionsCompareByPart() {
        // The expected order needs parts compared as numbers (9 before 13), not as text, and a
        // missing trailing part counted as equal to 0.
        assertTrue(new Version("4.9").compareTo(new Version("4.13.0")) < 0);
        assertEquals(new Version("4.13"), new Version("4.13.0"));
    }
}
