/*
 * Pins down how AppletUtils parses through JUnit assertions: parseXMLTag turns one tag into a
 * Hashtable of its element name, a self-closing flag and each attribute; parseCSVLine splits a
 * line into fields; getProperties reads a numbered property list. Each test builds its own input,
 * so none depends on another.
 */
package com.melbevan.ipp.applet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

public class AppletUtilsTest {

    @Test
    public void parseXMLTagReadsElementAttributesAndSelfClosing() {
        Hashtable hTag = AppletUtils.parseXMLTag("  <Xfer typ=\"CACHED\"  file=\"SYNC\\a b.xml\">");
        assertEquals("Xfer", hTag.get(AppletUtils.PARSEXMLTAG_XML_ELEMENT));
        assertEquals(Boolean.FALSE, hTag.get(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG));
        assertEquals("CACHED", hTag.get("typ"));
        assertEquals("SYNC\\a b.xml", hTag.get("file"));
        // Four entries are the element, the flag and the two attributes; leading and repeated
        // spaces are accepted, and the backslash and space in the value come back unchanged.
        assertEquals(4, hTag.size());

        hTag = AppletUtils.parseXMLTag("<Xfer loc=\"x\"/>");
        assertEquals("Xfer", hTag.get(AppletUtils.PARSEXMLTAG_XML_ELEMENT));
        assertEquals(Boolean.TRUE, hTag.get(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG));
        assertEquals("x", hTag.get("loc"));

        hTag = AppletUtils.parseXMLTag("<Element/>");
        assertEquals("Element", hTag.get(AppletUtils.PARSEXMLTAG_XML_ELEMENT));
        assertEquals(Boolean.TRUE, hTag.get(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG));
        // With no attributes only the two fixed keys remain.
        assertEquals(2, hTag.size());

        hTag = AppletUtils.parseXMLTag("</XferList>");
        // The slash of a closing tag stays in the element name.
        assertEquals("/XferList", hTag.get(AppletUtils.PARSEXMLTAG_XML_ELEMENT));
        assertEquals(Boolean.FALSE, hTag.get(AppletUtils.PARSEXMLTAG_SELF_CLOSING_TAG));
    }

    @Test
    public void parseXMLTagRefusesMalformedTags() {
        // In order: no opening '<', no closing '>', an unclosed quote, an unquoted value and an
        // attribute without a value.
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseXMLTag("Xfer typ=\"A\">"));
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseXMLTag("<Xfer typ=\"A\""));
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseXMLTag("<Xfer typ=\"A>"));
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseXMLTag("<Xfer typ=A>"));
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseXMLTag("<Xfer my typ=\"A\">"));
    }

    @Test
    public void parseCSVLineSplitsQuotedAndDropsEmptyFields() {
        // The quoted field keeps its comma, and the spaces inside and outside the quotes are
        // trimmed.
        assertEquals(Arrays.asList("a", "b,c", "d"), AppletUtils.parseCSVLine("  a, \" b,c \" ,d"));
        // Empty fields, between commas or at the end, are left out rather than returned as "".
        assertEquals(Arrays.asList("a", "b"), AppletUtils.parseCSVLine("a,,b,"));
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseCSVLine("\"a,b"));
        assertThrows(IllegalArgumentException.class, () -> AppletUtils.parseCSVLine("a\"b\""));
    }

    @Test
    public void getPropertiesReadsTheNumberedListToTheFirstGap() {
        Properties oProperties = new Properties();
        oProperties.setProperty("env.url.001", "one");
        oProperties.setProperty("env.url.002", "two");
        oProperties.setProperty("env.url.004", "four");
        oProperties.setProperty("url.001", "bare");
        // The list stops at the missing 003, so 004 is never read.
        assertEquals(Arrays.asList("one", "two"), AppletUtils.getProperties(oProperties, "env", "url"));
        // A null prefix reads the unprefixed key.
        assertEquals(Arrays.asList("bare"), AppletUtils.getProperties(oProperties, null, "url"));
        assertEquals("two", AppletUtils.getProperty(oProperties, "env", "url.002"));
    }
}
