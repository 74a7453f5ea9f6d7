/*
 * Plain JUnit tests that pin StringUtil's string helpers: splitting file names and extensions,
 * inserting suffixes before the extension, joining with separators, boolean strings and URL
 * encoding, including what each does on null.
 */
package com.renralia.installAppInfo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void extensionsAndFileNames() {
        // Only the last dot splits the name, so "a.b.png" keeps "a.b".
        assertEquals("a.b", StringUtil.cutExtention("a.b.png"));
        assertEquals("plain", StringUtil.cutExtention("plain"));
        assertEquals(".png", StringUtil.getExtention("a.b.png"));
        assertEquals("", StringUtil.getExtention("plain"));
        assertEquals("", StringUtil.getExtention(null));
        // The file name is the text after the last slash; with no slash the result is "", not the
        // whole input.
        assertEquals("c.png", StringUtil.getFileName("http://host/a/c.png"));
        assertEquals("", StringUtil.getFileName("c.png"));
        assertEquals("", StringUtil.getFileName(null));
    }

    @Test
    public void suffixesGoBeforeTheExtension() {
        // The "_on" suffix goes before ".png"; with no extension, as with "btn", the suffix goes
        // on the end.
        assertEquals("btn_on.png", StringUtil.getOnImageFileName("btn.png"));
        assertEquals("btn_cs", StringUtil.getCsImageFileName("btn"));
        assertNull(StringUtil.getOnImageFileName(null));
    }

    @Test
    public void joiningSkipsNullAndEmptyOnlyWithMarks() {
        // Plain concatenate writes null as "null" and appends a number as its digits.
        assertEquals("anull1", StringUtil.concatenate("a", null, 1));
        // The slash variant skips null and empty parts, so no doubled or stray slash appears.
        assertEquals("a/b", StringUtil.concatenateSlash("a", "", null, "b"));
        assertEquals("a_1", StringUtil.concatenateUnderScore("a", 1));
    }

    @Test
    public void booleanStringsAndEncoding() {
        // Only exact "0", exact "false" and null are false; "False" is true, so the comparison is
        // case-sensitive.
        assertFalse(StringUtil.convertStringToBoolean("0"));
        assertFalse(StringUtil.convertStringToBoolean("false"));
        assertFalse(StringUtil.convertStringToBoolean(null));
        assertTrue(StringUtil.convertStringToBoolean("False"));
        assertEquals("1", StringUtil.convertBooleanToString(true));
        assertEquals("0", StringUtil.convertBooleanToString(false));
        assertEquals("title", StringUtil.toLowerCase("TITLE"));
        // Form encoding: the space becomes "+" and "&" becomes "%26".
        assertEquals("a+b%26c", StringUtil.encode("a b&c"));
        assertNull(StringUtil.encode(null));
    }
}
