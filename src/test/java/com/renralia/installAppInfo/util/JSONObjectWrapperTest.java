/*
 * Plain JUnit tests of JSONObjectWrapper: create returns null for text that is not JSON, and each
 * getter returns the value, or null, 0 or false when the key is missing or holds another type.
 */
package com.renralia.installAppInfo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class JSONObjectWrapperTest {

    @Test
    public void invalidJsonGivesNull() {
        assertNull(JSONObjectWrapper.create("{oops"));
    }

    @Test
    public void gettersGiveTheValueOrTheirDefault() {
        JSONObjectWrapper json = JSONObjectWrapper.create("{\"s\":\"x\",\"n\":7,\"b\":\"0\",\"t\":\"yes\",\"o\":{\"k\":\"v\"}}");
        assertEquals("x", json.getString("s"));
        assertNull(json.getString("missing"));
        assertEquals(7, json.getInt("n"));
        // "s" holds a string, so the int getter gives its default 0 and does not throw.
        assertEquals(0, json.getInt("s"));
        assertEquals(7L, json.getLong("n"));
        assertEquals(0L, json.getLong("missing"));
        // The string "0" reads as false, while "yes" reads as true.
        assertFalse(json.getStringToBoolean("b"));
        assertTrue(json.getStringToBoolean("t"));
        assertFalse(json.getStringToBoolean("missing"));
        assertEquals("v", json.getJSONObject("o").getString("k"));
        assertNull(json.getJSONObject("s"));
        // Keys come back sorted, not in the order written, where "s" came first.
        assertEquals(List.of("b", "n", "o", "s", "t"), json.getKeyList());
    }

    @Test
    public void putStoresTheValue() {
        JSONObjectWrapper json = JSONObjectWrapper.create();
        // put returns null here, and the stored pair shows up in toString.
        assertNull(json.put("k", "v"));
        assertEquals("{\"k\":\"v\"}", json.toString());
    }
}
